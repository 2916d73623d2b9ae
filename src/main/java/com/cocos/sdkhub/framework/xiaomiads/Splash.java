/*
 * Splash ad that keeps only a code id, in its own field that hides the base class's mCodeId. show
 * calls a load that does nothing. goToMainActivity removes the splash view from
 * AdsXiaomi.adsLayout if one is set.
 */
package com.cocos.sdkhub.framework.xiaomiads;

import android.content.Context;
import android.view.View;

public class Splash extends AdInterface {

    private static final String LOG_TAG = "Splash";
    private static final int AD_TIME_OUT = 3000;
    private String mCodeId = "YOUR_SPLASH_CODE_ID";
    private final boolean mIsExpress = false;
    private View mSplashView = null;


    @Override
    public void init(Context context, String codeId) {
        // The context is not stored, so the base class's mContext stays null.
        mCodeId = codeId;
    }

    @Override
    public void show() {
        load();
    }

    private void load(){

    }

    private void goToMainActivity() {
        if (mSplashView != null) {
            AdsXiaomi.adsLayout.removeView(mSplashView);
            mSplashView = null;
        }
    }
}
