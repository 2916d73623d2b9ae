/*
 * Public entry point for interstitial ads. Each method hands straight to the one
 * InterstitialAdLoader this object owns, so load, show and destroy all act on the same ad state. A
 * caller loads with a code id, waits for the load listener, then shows over an activity; the
 * interaction listener then hears display, click, close, video and render-failure events.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;

import com.miui.zeus.mimo.sdk.ad.interstitial.InterstitialAdLoader;

/**
 * An interstitial ad: load it, then show it over an activity.
 */
public class InterstitialAd {
    private final InterstitialAdLoader loader = new InterstitialAdLoader();

    public void loadAd(String codeId, InterstitialAdLoadListener listener) {
        loader.loadAd(codeId, listener);
    }

    public void show(Activity activity, InterstitialAdInteractionListener listener) {
        loader.show(activity, listener);
    }

    public void destroy() {
        loader.destroy();
    }

    public interface InterstitialAdLoadListener {
        void onAdLoadSuccess();

        void onAdLoadFailed(int errorCode, String errorMessage);
    }

    public interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClosed();

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoEnd();

        void onRenderFail(int errorCode, String errorMessage);
    }
}
