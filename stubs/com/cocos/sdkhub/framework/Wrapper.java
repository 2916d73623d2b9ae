// Stand-in for the game's plug-in host (not served anywhere): the parameters the host's
// configuration gives a plug-in. This host configures none.
package com.cocos.sdkhub.framework;

import java.util.Hashtable;

public class Wrapper {
    public static Hashtable<String, String> getPluginParams() {
        return new Hashtable<>();
    }
}
