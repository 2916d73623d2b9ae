// Stand-in for the game-center sign-in service's client (a sign-in service is not rebuilt here).
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {
    void onExit(int code);
}
