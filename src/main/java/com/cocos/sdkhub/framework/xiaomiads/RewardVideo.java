/*
 * Rewarded video ad. load requests an ad on a reused RewardVideoAd and sets mIsLoaded on success.
 * show plays a loaded ad at once, otherwise it loads with showAfterLoad set and plays on success.
 * Completion, failure and dismissal report codes 8, 13 and 2 through AdsResult. Dismissal also
 * preloads the next ad so the following show is immediate.
 */
package com.cocos.sdkhub.framework.xiaomiads;

import android.content.Context;
import android.util.Log;

import com.cocos.sdkhub.framework.xiaomiads.config.AdManagerHolder;
import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.RewardVideoAd;

public class RewardVideo extends AdInterface {

    private static final String LOG_TAG = "RewardVideo";
    /**
     * True only between a load success and the next showAd or load, so show never replays an ad
     * already played.
     */
    private boolean mIsLoaded = false;
    protected int mOrientation = 0;

    protected RewardVideoAd mRewardVideoAd = null;

    public void init(Context context, String codeId, int orientation) {
        super.init(context, codeId);

        mOrientation = orientation;
    }

    @Override
    public void load(final boolean showAfterLoad) {
        Log.i(LOG_TAG,"load");
        System.out.println("RewardVideo:load:" + mCodeId);
        // Cleared at the start so a show during a reload starts a new load instead of playing
        // stale state.
        mIsLoaded = false;
        if (mRewardVideoAd == null) {
            mRewardVideoAd = new RewardVideoAd();
        }
        if (AdManagerHolder.debug){
            // In debug mode staging is turned off here, the opposite of InteractionExpress.
            MimoSdk.setStagingOn(false);
        }
        mRewardVideoAd.loadAd(mCodeId, new RewardVideoAd.RewardVideoLoadListener() {
            @Override
            public void onAdRequestSuccess() {
                Log.i(LOG_TAG,"onAdRequestSuccess");
            }

            @Override
            public void onAdLoadSuccess() {
                Log.i(LOG_TAG,"onAdLoadSuccess");
                mIsLoaded = true;
                if (!showAfterLoad) return;
                showAd();
            }

            @Override
            public void onAdLoadFailed(int errorcode, String errorMsg) {
                Log.i(LOG_TAG,"onAdLoadFailed");
                // mIsLoaded stays false after a failure, so the next show starts a fresh load.
                Log.e("","errorcode = " + errorcode + ", errorMsg = " + errorMsg);
            }
        });
    }

    @Override
    public void show() {
        Log.i(LOG_TAG,"show");
        // Example: after a dismissal the load(false) succeeds and sets mIsLoaded, so the next show
        // plays immediately. If that load is still running, show starts another load with
        // showAfterLoad set.
        if (mIsLoaded && mRewardVideoAd != null) {
            showAd();
        } else {
            load(true);
        }
    }

    protected void showAd() {
        Log.i(LOG_TAG,"showAd");
        // Cleared before playing so that a show during playback loads a new ad.
        mIsLoaded = false;
        mRewardVideoAd.showAd(getActivity(), new RewardVideoAd.RewardVideoInteractionListener() {

            @Override
            public void onAdPresent() {
                Log.i(LOG_TAG,"onAdPresent");
            }

            @Override
            public void onAdClick() {
                Log.i(LOG_TAG,"onAdClick");
            }

            @Override
            public void onVideoStart() {
                Log.i(LOG_TAG,"onVideoStart");
            }

            @Override
            public void onVideoPause() {
                Log.i(LOG_TAG,"onVideoPause");
            }

            @Override
            public void onPicAdEnd() {
                Log.i(LOG_TAG,"onPicAdEnd");
            }

            @Override
            public void onVideoComplete() {
                Log.i(LOG_TAG,"onVideoComplete");
                // A fully watched video reports 8 and then, on dismissal, 2.
                AdsResult(8, null);
            }

            @Override
            public void onAdFailed(String s) {
                Log.i(LOG_TAG,"onAdFailed");
                AdsResult(13, null);
            }

            @Override
            public void onAdDismissed() {
                Log.i(LOG_TAG,"onAdDismissed");
                AdsResult(2, null);
                // Fetches the next ad without playing it, which sets mIsLoaded for the next show.
                load(false);//预加载下一个
            }


        });
    }

}
