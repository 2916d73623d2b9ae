/*
 * Loads one interstitial ad for a slot and makes its media files available locally before it
 * reports success. loadAd resets three readiness flags and asks the shared AdLoader for ads. On
 * success the first AdInfo is handled on a background executor: cached paths are filled in
 * directly, and missing files are queued on the shared ResourceManager. A single
 * CacheDownloadListener flips the matching flag as each download finishes, and checkResourcesReady
 * fires success once all three flags are true. show hands the loaded AdInfo to the presenter.
 */
package com.miui.zeus.mimo.sdk.ad.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.InterstitialAd;
import com.miui.zeus.mimo.sdk.load.AdLoadCallback;
import com.miui.zeus.mimo.sdk.load.model.AdInfo;
import com.miui.zeus.mimo.sdk.load.model.AdRequest;
import com.miui.zeus.mimo.sdk.core.resource.ResourceManager;
import com.miui.zeus.mimo.sdk.core.resource.ResourceManagerFactory;
import com.miui.zeus.mimo.sdk.load.core.AdLoader;
import com.miui.zeus.mimo.sdk.utils.error.AdError;
import com.miui.zeus.mimo.sdk.utils.BackgroundExecutor;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.MainThreadHelper;
import com.miui.zeus.mimo.sdk.utils.error.ErrorCode;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;

public class InterstitialAdLoader {
    private static final String TAG = "InterstitialAdLoader";

    /**
     * There is one readiness flag per resource slot. A slot the ad does not use is marked true at
     * once, so checkResourcesReady only waits on resources that exist. The main slot always has to
     * come from the cache or a download.
     */
    private boolean mainResourceReady = false;
    private boolean secondaryResourceReady = false;
    private boolean tertiaryResourceReady = false;

    private AdInfo adInfo;
    private ResourceManager resourceManager;
    private InterstitialAdPresenter presenter;
    private InterstitialAd.InterstitialAdLoadListener adLoadListener;
    /**
     * Stays null until the first download of a load is needed, so every download of that ad
     * reports to one listener. removeDownloadListener clears it.
     */
    private CacheDownloadListener downloadListener;

    public InterstitialAdLoader() {
        resourceManager = ResourceManagerFactory.getInstance();
        presenter = new InterstitialAdPresenter();
    }

    // Hands the DSP weights to the mediation adapter's listener via reflection
    private void callBackDataToMediation(AdInfo adInfo) {
        if (adInfo.getDspWeights() == null)
        {
            Logger.debug(TAG, "callBackDataToMediation:  jsonArray is null");
            return;
        }
        try {
            // Only listeners whose runtime class name contains one of these two strings get the
            // weights.
            if (adLoadListener.getClass().toString().contains("MiMoAdFullScreenInterstitialAdapter")||
                    adLoadListener.getClass().toString().contains("MiMoAdInterstitialAdapter")
            ){
                Class<?> mediationInterstitialAdLoadListener= Class.forName("com.xiaomi.ad.mediation.mimo.MediationInterstitialAdLoadListener");
                Method setDspWeight = mediationInterstitialAdLoadListener.getMethod("setDspWeight", JSONArray.class);
                setDspWeight.setAccessible(true);
                setDspWeight.invoke(adLoadListener, adInfo.getDspWeights());
            }
        } catch (Exception e) {
            // Any reflection failure, such as the class or method being absent, is only logged,
            // and resource loading still goes ahead.
            Logger.debug(TAG, "callBackDataToMediation:", e);
        }
    }

    private void postLoadFailed(final AdError error) {
        MainThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchLoadFailed(error);
            }
        });
    }

    /**
     * The listener is created against the current adInfo, which prepareResources sets before any
     * download. Later downloads in the same load reuse that listener rather than adding another.
     */
    private void downloadResource(String resourceUrl) {
        if (downloadListener == null) {
            downloadListener = new CacheDownloadListener(adInfo);
            resourceManager.addDownloadCallback(downloadListener);
        }

        resourceManager.download(resourceUrl);
    }

    private void handleAdInfoList(final List<AdInfo> adInfoList) {
        // This runs on the background executor, so an empty-list failure is posted to the main
        // thread like every other callback.
        BackgroundExecutor.EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                // Only the first AdInfo is used and the rest of the list is ignored.
                if (adInfoList == null || adInfoList.size() == 0) {
                    postLoadFailed(new AdError(ErrorCode.ERROR_2001));
                } else {
                    callBackDataToMediation(adInfoList.get(0));
                    prepareResources(adInfoList.get(0));
                }
            }
        });
    }

    /**
     * Each of the three slots ends either ready (cached, or not used) or with a download in
     * flight. Example: for an image ad whose main file is cached, main is set from the cache,
     * secondary and tertiary are set true as unused, and checkResourcesReady reports success at
     * once with no listener. A video ad with nothing cached starts two or three downloads and
     * waits on the listener.
     */
    private void prepareResources(AdInfo adInfo) {
        this.adInfo = adInfo;
        String mainUrl = adInfo.getMainResourceUrl();
        String mainLocalPath = resourceManager.getCachedPath(mainUrl);
        if (!TextUtils.isEmpty(mainLocalPath)) {
            Logger.debug(TAG, "Resource is cached: ", mainUrl);
            adInfo.setMainResourcePath(mainLocalPath);
            mainResourceReady = true;
        } else {
            Logger.debug(TAG, "Start download resource: ", mainUrl);
            downloadResource(mainUrl);
        }

        if (adInfo.isVideo()) {
            String secondaryUrl = adInfo.getSecondaryResourceUrl();
            String secondaryLocalPath = resourceManager.getCachedPath(secondaryUrl);
            if (!TextUtils.isEmpty(secondaryLocalPath)) {
                Logger.debug(TAG, "Resource is cached: ", secondaryUrl);
                adInfo.setSecondaryResourcePath(secondaryLocalPath);
                secondaryResourceReady = true;
            } else {
                Logger.debug(TAG, "Start download resource: ", secondaryUrl);
                downloadResource(secondaryUrl);
            }

            String tertiaryUrl = adInfo.getTertiaryResourceUrl();
            // The tertiary URL is optional for video ads, and an empty one counts as ready; the
            // secondary URL is always looked up.
            if (!TextUtils.isEmpty(tertiaryUrl)) {
                String tertiaryLocalPath = resourceManager.getCachedPath(tertiaryUrl);
                if (TextUtils.isEmpty(tertiaryLocalPath)) {
                    Logger.debug(TAG, "Start download resource: ", tertiaryUrl);
                    downloadResource(tertiaryUrl);
                } else {
                    Logger.debug(TAG, "Resource is cached: ", tertiaryUrl);
                    adInfo.setTertiaryResourcePath(tertiaryLocalPath);
                    tertiaryResourceReady = true;
                }
            } else {
                tertiaryResourceReady = true;
            }
        } else {
            secondaryResourceReady = true;
            tertiaryResourceReady = true;
        }

        // This call succeeds here only when nothing is pending. Otherwise it does nothing, and the
        // listener calls it again after each download.
        checkResourcesReady();
    }

    private void dispatchLoadFailed(AdError error) {
        if (adLoadListener != null) {
            adLoadListener.onAdLoadFailed(error.getErrorCode(), error.getErrorMessage());
        }
    }

    /**
     * After success is posted, the download listener is detached, so later completions for the
     * same URLs no longer set flags.
     */
    private void checkResourcesReady() {
        if (mainResourceReady && secondaryResourceReady && tertiaryResourceReady) {
            notifyLoadSuccess();
            removeDownloadListener();
        }
    }

    /**
     * The field is reset so that the next download creates a fresh listener.
     */
    private void removeDownloadListener() {
        resourceManager.removeDownloadCallback(downloadListener);
        downloadListener = null;
    }

    private void notifyLoadSuccess() {
        MainThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adLoadListener.onAdLoadSuccess();
            }
        });
    }

    public void destroy() {
        presenter.destroy();
        removeDownloadListener();
    }

    public void show(Activity activity, InterstitialAd.InterstitialAdInteractionListener listener) {
        presenter.show(activity, adInfo, listener);
    }

    /**
     * Each call replaces the load listener, so only the latest caller hears the result. The
     * request carries type 1 with slotId as adId. Failures from AdLoader are dispatched on the
     * reporting thread rather than posted.
     */
    public void loadAd(String slotId, InterstitialAd.InterstitialAdLoadListener listener) {
        // Flags are cleared, and an earlier load's download listener is dropped, so readiness left
        // over from that load cannot count toward this one.
        mainResourceReady = false;
        secondaryResourceReady = false;
        tertiaryResourceReady = false;
        removeDownloadListener();
        adLoadListener = listener;
        AdRequest request = new AdRequest();
        request.type = 1;
        request.adId = slotId;
        request.callback = new AdLoadCallback() {
            @Override
            public void onFailure(AdError error) {
                dispatchLoadFailed(error);
            }

            @Override
            public void onSuccess(List<AdInfo> adInfoList) {
                handleAdInfoList(adInfoList);
            }
        };
        AdLoader.getInstance().load(request);
    }

    /**
     * The listener is bound to one AdInfo and matches each URL against that ad's three resource
     * URLs. A URL that matches none sets no flag but still triggers a readiness check. Example: if
     * main and tertiary are ready, the secondary download sets its flag and path, and the check
     * then reports success.
     */
    private class CacheDownloadListener implements ResourceManager.DownloadCallback {
        private AdInfo adInfo;

        private CacheDownloadListener(AdInfo adInfo) {
            this.adInfo = adInfo;
        }

        @Override
        public void onDownloadSuccess(String url) {
            Logger.debug(TAG, "Resource download successful: ", url);
            if (adInfo != null) {
                // Slots are tested in the order main, secondary, tertiary, so a URL shared by two
                // slots only marks the first.
                if (TextUtils.equals(url, adInfo.getMainResourceUrl())) {
                    mainResourceReady = true;
                    adInfo.setMainResourcePath(resourceManager.getCachedPath(url));
                } else if (TextUtils.equals(url, adInfo.getSecondaryResourceUrl())) {
                    secondaryResourceReady = true;
                    adInfo.setSecondaryResourcePath(resourceManager.getCachedPath(url));
                } else if (TextUtils.equals(url, adInfo.getTertiaryResourceUrl())) {
                    tertiaryResourceReady = true;
                    adInfo.setTertiaryResourcePath(resourceManager.getCachedPath(url));
                }
            }

            checkResourcesReady();
        }

        @Override
        public void onDownloadFailed(String url) {
            Logger.error(TAG, "Resource download failed: " + url);
            // A failed resource of this ad reports a load error once and detaches the listener, since
            // its flag can never become true. The listener stays set, so the load's other downloads
            // add no new one; the next load drops it.
            if (adInfo != null && (TextUtils.equals(url, adInfo.getMainResourceUrl())
                    || TextUtils.equals(url, adInfo.getSecondaryResourceUrl())
                    || TextUtils.equals(url, adInfo.getTertiaryResourceUrl()))
                    && resourceManager.removeDownloadCallback(this)) {
                postLoadFailed(new AdError(ErrorCode.ERROR_3000));
            }
        }
    }
}
