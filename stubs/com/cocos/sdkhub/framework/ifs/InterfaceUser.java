// Stand-in for the game's plug-in host (not served anywhere): what it calls on a user plug-in.
package com.cocos.sdkhub.framework.ifs;

import java.util.Hashtable;

public interface InterfaceUser {
    void showToolBar(int place);

    void hideToolBar();

    void login();

    void logout();

    void submitScore(Hashtable<String, String> info);

    void unlockAchievement(Hashtable<String, String> info);

    void showLeaderBoard(Hashtable<String, String> info);

    void showAchievements(Hashtable<String, String> info);

    String getSDKVersion();

    String getPluginId();

    String getPluginVersion();

    boolean isFunctionSupported(String functionName);

    void setUserInfo(Hashtable<String, String> info);

    Hashtable<String, String> getUserStateInfo();

    Hashtable<String, String> getUserInfo();
}
