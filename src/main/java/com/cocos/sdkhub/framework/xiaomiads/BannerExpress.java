/*
 * Banner ad that fetches a fresh ad on every show. It displays the ad in a full-width,
 * bottom-aligned FrameLayout, which it adds to AdsXiaomi.adsLayout once and then reuses. show does
 * nothing within 30 seconds of the last dismissal. hide empties the container but leaves it
 * attached.
 */
package com.cocos.sdkhub.framework.xiaomiads;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.BannerAd;

public class BannerExpress extends AdInterface {
    protected static final String LOG_TAG = "BannerExpress";

    protected int mWidth = 0;
    protected int mHeight = 0;

    protected BannerAd mBanner = null;
    protected FrameLayout mBannerView = null;

    /**
     * Set when the user dismisses the banner, not when it appears. The initial 0 lets the first
     * show through.
     */
    protected long mLastShowTime = 0;

    public void init(Context context, String codeId, int width, int height) {
        super.init(context, codeId);

        mWidth = width;
        mHeight = height;
        System.out.println("banner w:h=" + mWidth + "," + mHeight);
    }

    @Override
    public void load(final boolean showAfterLoad) {
        // One BannerAd object is reused, but every load calls loadAd again.
        if (mBanner == null) {
            mBanner = new BannerAd();
        }
        mBanner.loadAd(mCodeId, new BannerAd.BannerLoadListener() {
            @Override
            public void onAdLoadFailed(int errorCode, String errorMessage) {
                // A failure is only logged; no result is reported to the game.
                LogE("onAdLoadFailed " + errorCode + ", " + errorMessage, null);
            }

            @Override
            public void onBannerAdLoadSuccess() {
                // With showAfterLoad false the ad is fetched but no container is created and
                // nothing is shown.
                if (!showAfterLoad) return;

                // Created on the first displayed banner; needs AdsXiaomi.adsLayout to be set
                // already.
                if (mBannerView == null) {
                    mBannerView = new FrameLayout(mContext);
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    flp.gravity = Gravity.BOTTOM;
                    AdsXiaomi.adsLayout.addView(mBannerView, flp);
                }
                mBanner.showAd(mBannerView, new BannerAd.BannerInteractionListener() {
                    @Override
                    public void onAdClick() {
                    }

                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdDismiss() {
                        mLastShowTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onRenderFail(int errorCode, String errorMessage) {
                    }

                    @Override
                    public void onRenderSuccess() {
                    }
                });
            }
        });
    }

    @Override
    public void show() {
        // Example: dismissed at 100000 ms, a show at 120000 gives 20000 < 30000 and returns; a
        // show at 131000 gives 31000 and loads.
        if (System.currentTimeMillis() - mLastShowTime < 30000) return; //30秒内不重复show
        load(true);
    }

    @Override
    public void hide() {
        LogD("hide");
        if (mBannerView != null) {
            // Removes only the ad's views, so the next show reuses the same container.
            mBannerView.removeAllViews();
        }
    }
}
