/*
 * Base class for the ad formats, holding the ad unit code id and context given to init. It reports
 * result codes to AdsWrapper against the shared AdsXiaomi.mAdapter and logs through PluginHelper.
 * Its load, show and hide do nothing until a subclass overrides them.
 */
package com.cocos.sdkhub.framework.xiaomiads;

import android.app.Activity;
import android.content.Context;

import com.cocos.sdkhub.framework.PluginHelper;
import com.cocos.sdkhub.framework.wrapper.AdsWrapper;

/**
 * 实际广告接口
 */
class AdInterface {

    private static final String LOG_TAG = "AdInterface";
    protected String mCodeId = null;
    protected Context mContext = null;

    public void init(Context context, String codeId) {
        mCodeId = codeId;
        mContext = context;
    }

    /**
     * Reports through the static AdsXiaomi.mAdapter, so an AdsXiaomi must have been constructed
     * first.
     */
    public void AdsResult(int resultCode, String message) {
        LogD("adsResult( " + resultCode + ", " + message + ") invoked!");
        AdsWrapper.onAdsResult(AdsXiaomi.mAdapter, resultCode, message);
    }

    public void load(boolean show) {

    }

    public void show() {

    }

    public void hide() {

    }

    protected void showToast(String message) {
        LogD(message);
    }

    protected void LogD(String msg) {
        try {
            PluginHelper.logD(LOG_TAG, msg);
        } catch (Exception e) {
            LogE(LOG_TAG, e);
        }
    }

    protected void LogE(String msg, Exception e) {
        if (e != null) {
            PluginHelper.logE(LOG_TAG, msg, e);
        } else {
            PluginHelper.logE(LOG_TAG, msg);
        }
    }

    /**
     * The cast throws ClassCastException if init was given a non-Activity context, and returns
     * null if init was never called.
     */
    protected Activity getActivity() {
        return (Activity) mContext;
    }
}
