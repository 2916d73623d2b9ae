/*
 * Static setup for the SDK. init stores the application context that ResourceIds, the resource
 * cache and other helpers read later, so it has to run first. Debug turns on verbose logging.
 * Staging picks which server string AdLoader reads at each load.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;

import com.miui.zeus.mimo.sdk.load.core.AdLoader;
import com.miui.zeus.mimo.sdk.utils.AppContext;
import com.miui.zeus.mimo.sdk.utils.Logger;

public class MimoSdk {
    /**
     * Gives the SDK the application; call it before any ad is created.
     */
    public static void init(Context context) {
        AppContext.setContext(context);
    }

    /**
     * Only Logger.debug lines depend on this flag; info, warn and error lines are always written.
     */
    public static void setDebugOn(boolean on) {
        Logger.setDebugOn(on);
    }

    /**
     * Sends later ad requests to the staging server setting, or back to the normal one.
     */
    public static void setStagingOn(boolean on) {
        AdLoader.getInstance().setStagingOn(on);
    }
}
