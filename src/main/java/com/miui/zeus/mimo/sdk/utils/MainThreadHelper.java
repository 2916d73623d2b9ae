/*
 * One Handler bound to the main looper; every post goes to the back of the main queue, which is
 * how AdLoader delivers its callbacks.
 */
package com.miui.zeus.mimo.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHelper {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Posts to the main thread, also when called there, so the work runs after the caller's own.
     */
    public static void runOnUiThread(Runnable runnable) {
        HANDLER.post(runnable);
    }
}
