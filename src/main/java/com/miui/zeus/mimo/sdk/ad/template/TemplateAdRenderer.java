/*
 * Shows one template ad's H5 content in a TemplateAdView inside a caller's container and reports
 * what happens to it. show records the start time, ad and listener, then on the UI thread clears
 * the container, builds the view and loads the template. Success records a VIEW action and a
 * load_success event; missing data or an exception reports a render failure. The view calls back
 * through RenderCallback: a click goes to the click handler and records CLICK, and a close removes
 * the view and records CLOSE. The callbacks read the fields that show set, so they always refer to
 * the most recent show.
 */
package com.miui.zeus.mimo.sdk.ad.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.TemplateAd;
import com.miui.zeus.mimo.sdk.clickhandler.AdClickHandler;
import com.miui.zeus.mimo.sdk.feedback.FeedbackStore;
import com.miui.zeus.mimo.sdk.load.model.AdInfo;
import com.miui.zeus.mimo.sdk.utils.AppContext;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.MainThreadHelper;
import com.miui.zeus.mimo.sdk.utils.analytics.AdAction;
import com.miui.zeus.mimo.sdk.utils.analytics.AdEventLogger;
import com.miui.zeus.mimo.sdk.utils.error.ErrorCode;

public class TemplateAdRenderer {
    private static final String logTag = "TemplateAdRenderer";

    private Context context;
    private FeedbackStore feedbackStore;
    private AdClickHandler clickHandler;
    private TemplateAdView webView;
    private AdInfo adInfo;
    private ViewGroup container;
    private TemplateAd.TemplateAdInteractionListener interactionListener;
    private long startTime;

    /**
     * Given to each view so that H5 clicks and closes come back here. It uses the container,
     * webView and adInfo from the last show call.
     */
    private RenderCallback callback = new RenderCallback() {
        @Override
        public void onClose() {
            Logger.info(logTag, "onAdClose");
            // Removing a view changes the view hierarchy, so the removal is posted to the UI
            // thread; the close event may arrive on another thread.
            MainThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container.removeView(webView);
                    // Dropping the reference frees the closed view; a later show builds a new one.
                    webView = null;
                    recordAction(AdAction.CLOSE);
                }
            });
        }

        @Override
        public void onClick() {
            Logger.info(logTag, "onAdClick");
            clickHandler.onClick(adInfo, null);
            recordAction(AdAction.CLICK);
        }
    };

    /**
     * One feedback store named mimosdk_adfeedback, plus a click handler sharing it, serves every
     * show of this renderer.
     */
    public TemplateAdRenderer() {
        context = AppContext.getContext();
        feedbackStore = new FeedbackStore(context, "mimosdk_adfeedback");
        clickHandler = new AdClickHandler(context, feedbackStore);
    }

    /**
     * Reports against the current adInfo, so every action is booked to the ad of the latest show.
     */
    private void recordAction(AdAction action) {
        if (feedbackStore != null) {
            feedbackStore.report(action, adInfo);
        }
    }

    /**
     * The create_view_fail event needs the ad's tag id, so it is tracked only when there is an
     * adInfo. The listener is told the error's code and message either way.
     */
    private void notifyRenderFailed(ErrorCode error) {
        Logger.info(logTag, "notifyLoadFailed error.code=" + error.code + ",error.msg=" + error.message);
        if (adInfo != null) {
            AdEventLogger.trackEvent(adInfo.getTagId(), adInfo, "LOAD", "create_view_fail", startTime, "createViewFailed");
        }
        if (interactionListener != null) {
            interactionListener.onAdRenderFailed(error.code, error.message);
        }
    }

    /**
     * Reached only with a non-null ad that has a template, so adInfo.getTagId() has an object to
     * call on.
     */
    private void notifyViewCreated() {
        Logger.info(logTag, "notifyViewCreated");
        recordAction(AdAction.VIEW);
        AdEventLogger.trackEvent(adInfo.getTagId(), adInfo, "LOAD", "load_success", startTime, "");
        if (interactionListener != null) {
            interactionListener.onAdShow();
        }
    }

    /**
     * Releases the click handler and empties the container. The feedback store and the stored ad
     * fields are left as they are.
     */
    public void destroy() {
        if (clickHandler != null) {
            clickHandler.destroy();
        }
        if (container != null) {
            container.removeAllViews();
        }
    }

    public void show(final AdInfo adInfo, final ViewGroup container, final TemplateAd.TemplateAdInteractionListener listener) {
        Logger.debug(logTag, "showAd");
        // The start time is taken before posting, so tracked durations include the wait for the UI
        // thread.
        startTime = System.currentTimeMillis();
        this.container = container;
        this.adInfo = adInfo;
        interactionListener = listener;
        MainThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any earlier ad view is cleared first, so the container is empty even if the
                    // new data turns out invalid.
                    TemplateAdRenderer.this.container.removeAllViews();
                    webView = new TemplateAdView(context);
                    if (adInfo == null || TextUtils.isEmpty(adInfo.getH5Template())) {
                        //H5广告数据为空
                        Logger.info(logTag, "baseAdInfo或H5Template信息为空");
                        // ERROR_3008 covers both a null ad and an empty template. Returning here
                        // means no view is added and no VIEW action is recorded.
                        notifyRenderFailed(ErrorCode.ERROR_3008);
                        return;
                    }
                    webView.setTemplateAdInteractionListener(listener);
                    // The app listener and this renderer's callback are both given to the view;
                    // the callback is what routes H5 clicks and closes back to this class.
                    webView.setTemplateUIControllerAdListener(callback);
                    webView.loadTemplate(adInfo.getH5Template());
                    TemplateAdRenderer.this.container.addView(webView);
                    notifyViewCreated();
                } catch (Exception e) {
                    Logger.info(logTag, "exception:", e);
                    if (interactionListener != null) {
                        interactionListener.onAdRenderFailed(ErrorCode.ERROR_3001.code, ErrorCode.ERROR_3001.message);
                    }
                }
            }
        });
    }

    /**
     * Implemented by the renderer's own callback field. TemplateAdJsBridge calls these methods
     * before it calls the app's listener.
     */
    public interface RenderCallback {
        void onClose();

        void onClick();
    }
}
