/*
 * Writes one info line per event. For example, category "load" and action "success" 150 ms after
 * startTime give "load success id=… ad=… cost=150ms" followed by the message. adInfo must not be
 * null because its id is read.
 */
package com.miui.zeus.mimo.sdk.utils.analytics;

import com.miui.zeus.mimo.sdk.load.model.AdInfo;
import com.miui.zeus.mimo.sdk.utils.Logger;

/**
 * Logs an ad's load events with the time taken since startTime.
 */
public class AdEventLogger {
    private static final String TAG = "AdEvent";

    public static void trackEvent(String id, AdInfo adInfo, String category, String action, long startTime, String message) {
        Logger.info(TAG, category, " ", action, " id=", id, " ad=", adInfo.getId(),
                " cost=", System.currentTimeMillis() - startTime, "ms ", message);
    }
}
