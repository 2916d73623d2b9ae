/*
 * Static holder for the context. setContext keeps getApplicationContext rather than the given
 * context, so no activity is held. getContext returns null before MimoSdk.init.
 */
package com.miui.zeus.mimo.sdk.utils;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context given to MimoSdk.init.
 */
public class AppContext {
    private static Context context;

    public static void setContext(Context context) {
        AppContext.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Application getApplication() {
        // null before init, and also when the stored context is not an Application instance.
        return context instanceof Application ? (Application) context : null;
    }
}
