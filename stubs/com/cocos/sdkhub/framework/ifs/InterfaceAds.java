// Stand-in for the game's plug-in host (not served anywhere): what it calls on an ads plug-in.
package com.cocos.sdkhub.framework.ifs;

import java.util.Hashtable;

public interface InterfaceAds {
    Hashtable<String, String> getAdsStateInfo();

    String getPluginId();

    String getPluginVersion();

    String getSDKVersion();

    void hideAds(Hashtable<String, String> info);

    boolean isFunctionSupported(String functionName);

    void preloadAds(Hashtable<String, String> info);

    void showAds(Hashtable<String, String> info);
}
