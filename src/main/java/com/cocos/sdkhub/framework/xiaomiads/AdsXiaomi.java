/*
 * Ads plugin behind InterfaceAds. Its constructor registers the instance as the static mAdapter,
 * starts AdManagerHolder on the main thread, lays a full-screen FrameLayout over the activity as
 * the shared ad container, and requests runtime permissions. showAds, preloadAds and hideAds read
 * "adType" and "adId" from the info table. On the main thread they create at most one
 * BannerExpress, InteractionExpress and RewardVideo each, then reuse it. The adId only matters
 * when an ad object is first created; later calls reuse the cached object with its first id.
 */
package com.cocos.sdkhub.framework.xiaomiads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cocos.sdkhub.framework.PluginHelper;
import com.cocos.sdkhub.framework.PluginWrapper;
import com.cocos.sdkhub.framework.Wrapper;
import com.cocos.sdkhub.framework.ifs.InterfaceAds;
import com.cocos.sdkhub.framework.xiaomiads.config.AdManagerHolder;

import java.util.Hashtable;

import org.cocos2dx.javascript.SDKWrapper;
import org.json.JSONObject;

public class AdsXiaomi implements InterfaceAds {

    private static final String LOG_TAG = "AdsXiaomi";
    private Context mContext;
    private static final String PLUGIN_VERSION = "1.0";
    private static final String PLUGIN_ID = "AdsXiaomi";
    /**
     * Evaluates to "xiaomiads_1.0".
     */
    private static final String SDK_VERSION =  "xiaomiads_" + PLUGIN_VERSION;
    /**
     * Set by the constructor; BannerExpress adds its banner container to it, so a banner can only
     * show after an AdsXiaomi exists.
     */
    protected static FrameLayout adsLayout;
    /**
     * Static, so AdInterface.AdsResult can find the plugin; each new AdsXiaomi replaces the
     * previous value.
     */
    public static InterfaceAds mAdapter = null;

    /**
     * The context must be an Activity, since it is cast for addContentView and requestPermissions.
     */
    public AdsXiaomi(Context context) {
        this.mAdapter = this;
        mContext = context;
        Hashtable<String, String> cfg = Wrapper.getPluginParams();
        configDeveloperInfo(context, cfg);

        // MATCH_PARENT in both directions, so the layer covers the activity's content and gives
        // child views a full-screen area to position in.
        FrameLayout launcherForegroundLayout = new FrameLayout(context);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((Activity) context).addContentView(launcherForegroundLayout, flp);
        adsLayout = launcherForegroundLayout;
        // Runtime permissions exist only from API 23. If any of the three is missing, all three
        // are requested with request code 0, and no result handling appears here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) this.mContext, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.INTERNET
                }, 0);
            }
        }
    }



    /**
     * cpInfo is only logged. The SDK init is posted to the main thread and given the application
     * context rather than the activity.
     */
    private void configDeveloperInfo(final Context context, Hashtable<String, String> cpInfo) {
        LogHashtable(cpInfo);
        PluginWrapper.runOnMainThread(new Runnable() {
            public void run() {
                AdManagerHolder.init(context.getApplicationContext());
            }
        });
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

    protected void LogHashtable(Hashtable<String, String> obj) {
        JSONObject json = new JSONObject(obj);
        LogD(json.toString());
    }

    @Override
    public Hashtable<String, String> getAdsStateInfo() {
        // Always returns null; callers get no state info.
        LogD("Hashtable");
        return null;
    }

    @Override
    public String getPluginId() {
        LogD("getPluginId " + PLUGIN_ID);
        return PLUGIN_ID;
    }

    @Override
    public String getPluginVersion() {
        LogD("getPluginVersion " + PLUGIN_VERSION);
        return PLUGIN_VERSION;
    }

    @Override
    public String getSDKVersion() {
        LogD("getSDKVersion " + SDK_VERSION);
        return SDK_VERSION;
    }

    @Override
    public void hideAds(Hashtable<String, String> info) {
        LogD("hideAds");
        LogHashtable(info);
        // A missing adType does nothing; only "Banner" can be hidden, and every other type is
        // ignored.
        String adType = info.get("adType");
        if (adType == null) {
            return;
        }
        if (adType.equals("Banner")){
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the runnable because mBanner is only assigned in main-thread
                    // runnables from showAds.
                    if (mBanner != null) {
                        mBanner.hide();
                    }
                }
            });
        }
    }

    @Override
    public boolean isFunctionSupported(String s) {
        LogD("isFunctionSupported");
        // Reports every function as unsupported.
        return false;
    }

    public void onDestroy() {

    }

    @Override
    public void preloadAds(Hashtable<String, String> info) {
        LogD("preloadAds");
        LogHashtable(info);
        final String adType = info.get("adType");
        final String adId = info.get("adId");
        // Ads are built with the context from SDKWrapper, not with the mContext passed to the
        // constructor.
        final Context context = SDKWrapper.getInstance().getContext();
        // Only "VideoAd" is preloaded, and only when no video exists yet.
        if (adType != null && adType.equals("VideoAd") && mVideo == null) {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread because a queued showAds runnable may have
                    // created the video after the outer check.
                    if (mVideo == null) {
                        RewardVideo adInterface = new RewardVideo();
                        adInterface.init(context, adId, 0);
                        mVideo = adInterface;
                    }
                    // load(false) fetches without playing, so a later RewardVideo.show can play at
                    // once.
                    mVideo.load(false);
                }
            });
        }
    }

    @Override
    public void showAds(Hashtable<String, String> info) {
        LogD("showAds");
        LogHashtable(info);
        final Context context = SDKWrapper.getInstance().getContext();

        // The sizes are the screen's physical dots per inch along x and y, truncated to int.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int DisplayWidth = (int) metrics.xdpi;
        final int DisplayHeight = (int) metrics.ydpi;


        String adType = info.get("adType");
        final String adId = info.get("adId");
        // The three checks are separate ifs, but adType can equal only one string, so at most one
        // branch runs.
        if (adType != null && adType.equals("Banner")){
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mBanner == null) {
                        BannerExpress adInterface = new BannerExpress();
                        int w = DisplayWidth;
                        // Example: xdpi 440.0 gives w = 440 and h = 440 * 90 / 600 = 39600 / 600 =
                        // 66 by integer division.
                        int h = w * 90 / 600; //留个口，一般banner广告差不多600:90的比率
                        adInterface.init(context, adId, w, h);
                        mBanner = adInterface;
                    }
                    mBanner.show();
                }
            });
        }
        if (adType != null && adType.equals("InterstitialAd")) {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mInteraction == null) {
                        InteractionExpress adInterface = new InteractionExpress();
                        adInterface.init(context, adId, DisplayWidth, DisplayHeight);
                        mInteraction = adInterface;
                    }
                    mInteraction.show();
                }
            });
        }
        if (adType != null && adType.equals("VideoAd")) {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideo == null) {
                        RewardVideo adInterface = new RewardVideo();
                        adInterface.init(context, adId, 0);
                        mVideo = adInterface;
                    }
                    mVideo.show();
                }
            });
        }

    }

    /**
     * Each is null until its first request and is only assigned inside main-thread runnables.
     */
    private BannerExpress mBanner = null;
    private InteractionExpress mInteraction = null;
    private RewardVideo mVideo = null;
}
