/*
 * Process-wide holder of one context. init overwrites it, getContext returns it, and it stays null
 * until the first init call.
 */
package org.cocos2dx.javascript;

import android.content.Context;

/**
 * Holds the game's activity for the plug-ins; AppActivity sets it when it is created.
 */
public class SDKWrapper {
    private static final SDKWrapper INSTANCE = new SDKWrapper();
    private Context context;

    public static SDKWrapper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
