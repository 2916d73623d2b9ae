// Stand-in for the game-center sign-in service's client (a sign-in service is not rebuilt here).
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {
    void finishInitProcess(List<String> processList, int mainProcessId);

    void onMiSplashEnd();
}
