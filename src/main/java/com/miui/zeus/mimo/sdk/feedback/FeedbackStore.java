/*
 * Appends a log of reported actions per ad into SharedPreferences. Each report reads the ad's
 * stored JSON array string (an empty array if absent), adds an entry, and writes the string back
 * with apply. Locking on the class serializes reports across every instance, whatever file it
 * uses. T narrows which kind of AdInfo a store accepts.
 */
package com.miui.zeus.mimo.sdk.feedback;

import android.content.Context;
import android.content.SharedPreferences;

import com.miui.zeus.mimo.sdk.load.model.AdInfo;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.analytics.AdAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each action reported for an ad, in order, in the SharedPreferences file of the given name:
 * one JSON array per ad id, each entry the action, its time and, for a click, the touch info.
 */
public class FeedbackStore<T extends AdInfo> {
    private static final String TAG = "FeedbackStore";
    private final SharedPreferences preferences;

    public FeedbackStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void report(AdAction action, T adInfo) {
        // Same as the three-argument form with no touch info, so putOpt leaves the "viewEvent" key
        // out of the entry.
        report(action, adInfo, null);
    }

    public void report(AdAction action, T adInfo, JSONObject viewEventInfo) {
        // A null ad is dropped with no record and no log line.
        if (adInfo == null) {
            return;
        }
        // Several stores may share one file, so the read and write of an ad's list are one step.
        synchronized (FeedbackStore.class) {
            try {
                // If the stored value is not a valid JSON array, JSONException is thrown; the
                // action is only logged and the old value stays.
                JSONArray actions = new JSONArray(preferences.getString(adInfo.getId(), "[]"));
                JSONObject entry = new JSONObject();
                entry.put("action", action.name());
                // Wall-clock milliseconds when report is called.
                entry.put("time", System.currentTimeMillis());
                entry.putOpt("viewEvent", viewEventInfo);
                actions.put(entry);
                // apply writes to disk later but updates the in-memory preferences at once, so the
                // next report inside the lock already sees this entry.
                preferences.edit().putString(adInfo.getId(), actions.toString()).apply();
            } catch (JSONException e) {
                Logger.error(TAG, "report ", action, e);
            }
        }
    }
}
