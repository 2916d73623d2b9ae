/*
 * Interstitial ad that makes a new request on every show. load destroys any previous
 * InterstitialAd, creates and loads a new one, and shows it over the activity if it is still
 * current when loading finishes. In debug mode it turns the SDK's staging switch on before each
 * request. The width and height from init are stored.
 */
package com.cocos.sdkhub.framework.xiaomiads;

import android.content.Context;

import com.cocos.sdkhub.framework.xiaomiads.config.AdManagerHolder;
import com.miui.zeus.mimo.sdk.InterstitialAd;
import com.miui.zeus.mimo.sdk.MimoSdk;

public class InteractionExpress extends AdInterface {

    private static final String LOG_TAG = "InteractionExpress";
    private boolean mHasShowDownloadActive = false;

    protected int mWidth = 0;
    protected int mHeight = 0;

    protected InterstitialAd mInterstitialAd = null;

    public void init(Context context, String codeId, int width, int height) {
        super.init(context, codeId);

        mWidth = width;
        mHeight = height;
    }

    @Override
    public void load(final boolean showAfterLoad) {
        // Staging is a global SDK setting; RewardVideo turns it off in debug mode, so whichever ad
        // loaded last sets it.
        if (AdManagerHolder.debug){
            MimoSdk.setStagingOn(true);
        }
        // Each load destroys the previous ad object and replaces the field with a new one, so
        // every show makes a new request.
        hide();
        // A final local is kept so the load callback can compare it with the field and tell
        // whether it is still current.
        final InterstitialAd interstitialAd = new InterstitialAd();
        mInterstitialAd = interstitialAd;
        mInterstitialAd.loadAd(mCodeId, new InterstitialAd.InterstitialAdLoadListener() {
            @Override
            public void onAdLoadSuccess() {
                // When called as a preload, or once a newer load or hide() has replaced this ad,
                // the ad is loaded but not shown.
                if (!showAfterLoad || mInterstitialAd != interstitialAd) return;
                // getActivity needs the context from init to be an Activity.
                mInterstitialAd.show(getActivity(), new InterstitialAd.InterstitialAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdClick() {
                    }

                    @Override
                    public void onAdClosed() {
                    }

                    @Override
                    public void onVideoStart() {
                    }

                    @Override
                    public void onVideoPause() {
                    }

                    @Override
                    public void onVideoResume() {
                    }

                    @Override
                    public void onVideoEnd() {
                    }

                    @Override
                    public void onRenderFail(int errorCode, String errorMessage) {
                    }
                });
            }

            @Override
            public void onAdLoadFailed(int errorCode, String errorMessage) {
            }
        });
    }

    @Override
    public void show() {
        // A preloaded interstitial is never reused, because load destroys the previous object
        // first.
        load(true);
    }

    @Override
    public void hide() {
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
            // Clearing the field also makes any pending load success for the destroyed ad skip
            // showing; a second hide does nothing.
            mInterstitialAd = null;
        }
    }

}
