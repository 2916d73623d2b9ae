// Stand-in for the game's plug-in host (not served anywhere): runs plug-in work on the main thread.
package com.cocos.sdkhub.framework;

import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(Runnable runnable) {
        MAIN.post(runnable);
    }
}
