// Stand-in for the game's plug-in host (not served anywhere): its log helpers, written to logcat.
package com.cocos.sdkhub.framework;

import android.util.Log;

public class PluginHelper {
    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
