// Stand-in for the game-center sign-in service's client (a sign-in service is not rebuilt here):
// the app's id and key, which the real service checks and this one only keeps.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {
    private String appId;
    private String appKey;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
