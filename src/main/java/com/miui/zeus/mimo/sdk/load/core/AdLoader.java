/*
 * Singleton that fetches ads. load picks the server string on the calling thread, then on the
 * executor builds a GET URL with adId, adCount and type as query parameters. It parses the JSON
 * answer's "adInfos" array into AdInfo objects, each tagged with the answer's top-level requestId.
 * An exception at any step becomes one ERROR_2000 failure, and either result is posted to the main
 * thread.
 */
package com.miui.zeus.mimo.sdk.load.core;

import android.net.Uri;

import com.miui.zeus.mimo.sdk.load.model.AdInfo;
import com.miui.zeus.mimo.sdk.load.model.AdRequest;
import com.miui.zeus.mimo.sdk.utils.BackgroundExecutor;
import com.miui.zeus.mimo.sdk.utils.HttpUtils;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.MainThreadHelper;
import com.miui.zeus.mimo.sdk.utils.ResourceIds;
import com.miui.zeus.mimo.sdk.utils.error.AdError;
import com.miui.zeus.mimo.sdk.utils.error.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the ad server, off the main thread, for the ads of a request. The server's address is the
 * app's string mimo_server_url, or mimo_staging_server_url while staging is on. The callback hears
 * on the main thread.
 */
public class AdLoader {
    private static final String TAG = "AdLoader";
    private static final AdLoader INSTANCE = new AdLoader();

    /**
     * volatile, so a change made on one thread is seen by the next load called from another.
     */
    private volatile boolean stagingOn = false;

    public static AdLoader getInstance() {
        return INSTANCE;
    }

    public void setStagingOn(boolean on) {
        stagingOn = on;
    }

    public void load(final AdRequest request) {
        // Resolved before the background work starts, so a staging switch after load returns does
        // not affect this request. This line also reads AppContext, so init must come first.
        final String server = ResourceIds.getString(stagingOn ? "mimo_staging_server_url" : "mimo_server_url");
        BackgroundExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final List<AdInfo> adInfos = new ArrayList<>();
                try {
                    // For a server string S, adId "x", adCount 1 and type 2, this gives
                    // S?adId=x&adCount=1&type=2; the builder encodes each value.
                    String url = Uri.parse(server).buildUpon()
                            .appendQueryParameter("adId", request.adId)
                            .appendQueryParameter("adCount", String.valueOf(request.adCount))
                            .appendQueryParameter("type", String.valueOf(request.type))
                            .build().toString();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    HttpUtils.get(url, body);
                    // The whole body is decoded as UTF-8. Text that is not a JSON object throws
                    // and ends in the failure callback.
                    JSONObject answer = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                    JSONArray ads = answer.optJSONArray("adInfos");
                    // A missing "adInfos" array leaves the list empty and still leads to
                    // onSuccess, not onFailure.
                    for (int i = 0; ads != null && i < ads.length(); i++) {
                        // Every ad of one answer gets the same requestId, which is "" when absent.
                        // An element that is not an object throws and fails the whole request, and
                        // any ads already parsed are dropped.
                        adInfos.add(AdInfo.fromJson(ads.getJSONObject(i), answer.optString("requestId")));
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "ad request failed", e);
                    // The error code does not say which step failed; the exception only reaches
                    // the log.
                    MainThreadHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            request.callback.onFailure(new AdError(ErrorCode.ERROR_2000));
                        }
                    });
                    // Returning here keeps the success post below from also running after a
                    // failure.
                    return;
                }
                MainThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // adInfos is fully built before this post and not touched afterwards, so
                        // the main thread sees the finished list.
                        request.callback.onSuccess(adInfos);
                    }
                });
            }
        });
    }
}
