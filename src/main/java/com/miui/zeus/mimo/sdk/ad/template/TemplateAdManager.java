/*
 * Loads a single template ad and later hands it to a renderer for display. load stores the load
 * listener, builds a one-ad request and passes it to AdLoader; its callback either keeps the first
 * AdInfo returned or reports a failure. show passes that stored AdInfo to the renderer, so it only
 * has content after a successful load. Before then the field is null, and the renderer reports
 * ERROR_3008 through the interaction listener. destroy releases the renderer's click handler and
 * empties its container.
 */
package com.miui.zeus.mimo.sdk.ad.template;

import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.TemplateAd;
import com.miui.zeus.mimo.sdk.load.AdLoadCallback;
import com.miui.zeus.mimo.sdk.load.core.AdLoader;
import com.miui.zeus.mimo.sdk.load.model.AdInfo;
import com.miui.zeus.mimo.sdk.load.model.AdRequest;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.error.AdError;
import com.miui.zeus.mimo.sdk.utils.error.ErrorCode;

import java.util.List;

public class TemplateAdManager {
    private static final String logTag = "TemplateAdManager";

    private TemplateAdRenderer renderer = new TemplateAdRenderer();
    private AdInfo adInfo;
    private TemplateAd.TemplateAdLoadListener loadListener;
    private TemplateAd.TemplateAdInteractionListener interactionListener;

    /**
     * The ad is stored before the listener is told, so the app may call show from inside
     * onAdLoaded.
     */
    private void handleAdLoaded(AdInfo adInfo) {
        this.adInfo = adInfo;
        if (loadListener != null) {
            loadListener.onAdLoaded();
        }
    }

    private void notifyLoadFailed(AdError error) {
        Logger.info(logTag, "notifyLoadFailed error.code=" + error.getErrorCode() + ",error.msg=" + error.getErrorMessage());
        if (loadListener != null) {
            loadListener.onAdLoadFailed(error.getErrorCode(), error.getErrorMessage());
        }
    }

    public void destroy() {
        if (renderer != null) {
            renderer.destroy();
        }
    }

    /**
     * The renderer takes the latest listener on every call, and show can be repeated with the same
     * loaded adInfo.
     */
    public void show(final ViewGroup container, TemplateAd.TemplateAdInteractionListener listener) {
        interactionListener = listener;
        renderer.show(adInfo, container, interactionListener);
    }

    public void load(String adId, TemplateAd.TemplateAdLoadListener listener) {
        loadListener = listener;

        AdRequest request = new AdRequest();
        // Only the first returned ad is used, so one is requested.
        request.adCount = 1;
        request.adId = adId;

        request.callback = new AdLoadCallback() {
            @Override
            public void onFailure(AdError error) {
                Logger.info(logTag, "loadAndShow onFailure errorCode=" + error.getErrorCode());
                notifyLoadFailed(error);
            }

            @Override
            public void onSuccess(List<AdInfo> list) {
                // A null or empty result counts as failure ERROR_2001, not a load. adInfo then
                // keeps whatever an earlier successful load stored.
                if (list == null || list.size() == 0) {
                    notifyLoadFailed(new AdError(ErrorCode.ERROR_2001));
                    return;
                }
                Logger.debug(logTag, "onLoad() onSuccess()");
                handleAdLoaded(list.get(0));
            }
        };

        AdLoader.getInstance().load(request);
    }
}
