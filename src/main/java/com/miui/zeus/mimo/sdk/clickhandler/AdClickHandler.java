/*
 * Decides what an ad click does and reports each stage through the FeedbackStore. onClick runs
 * handleClick on a background executor. If a download ad's app is already installed, the app is
 * launched (MSA deeplink first, then a direct deeplink, then by package name). Otherwise the click
 * goes to the market app, an in-app DownloadController or the landing page. Other ads try their
 * deeplink, then the H5 page. The adInfo field holds the most recent clicked ad and is shared with
 * DownloadCallback and PackageReceiver, so their reports always refer to the latest click. destroy
 * unregisters the two broadcast receivers that clicks may have registered.
 */
package com.miui.zeus.mimo.sdk.clickhandler;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;

import com.miui.zeus.mimo.sdk.load.model.AdInfo;
import com.miui.zeus.mimo.sdk.deeplink.DeeplinkHandler;
import com.miui.zeus.mimo.sdk.download.AdDownloadListener;
import com.miui.zeus.mimo.sdk.download.DownloadController;
import com.miui.zeus.mimo.sdk.download.DownloadControllerCache;
import com.miui.zeus.mimo.sdk.download.DownloadResultReceiver;
import com.miui.zeus.mimo.sdk.feedback.FeedbackStore;
import com.miui.zeus.mimo.sdk.utils.AppContext;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.BackgroundExecutor;
import com.miui.zeus.mimo.sdk.utils.analytics.AdAction;
import com.miui.zeus.mimo.sdk.utils.cleanup.FileCleaner;
import com.miui.zeus.mimo.sdk.utils.file.ApkUtils;
import com.miui.zeus.mimo.sdk.view.WebViewActivity;

public class AdClickHandler<T extends AdInfo> {
    private static final String TAG = "AdClickHandler";
    private Context context;
    private FeedbackStore<T> eventReporter;
    private DownloadResultReceiver downloadReceiver;
    private PackageReceiver packageReceiver;
    /**
     * Set on every handled click and read later by the download callback and package receiver, so
     * a newer click changes which ad they report on.
     */
    private T adInfo;
    private MsaDeeplinkHelper msaHelper;
    /**
     * The controller from the most recent in-app download; startDownload checks it to skip or
     * reuse work.
     */
    private DownloadController downloadTask;

    public AdClickHandler(Context context,
                          FeedbackStore<T> eventReporter) {
        // The application context is kept so that receiver registrations and activity starts do
        // not depend on an activity's lifetime.
        this.context = context.getApplicationContext();
        this.eventReporter = eventReporter;
        msaHelper = new MsaDeeplinkHelper(AppContext.getContext());

    }

    private void openWebActivity(Context context, String url, T adInfo) {
        try {
            // An empty URL silently does nothing. NEW_TASK is required because the stored context
            // is not an activity.
            if(TextUtils.isEmpty(url)) return;
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("config", "mimosdk_adfeedback");
            if (adInfo != null) {
                // The pass-back value is added only when an ad is given; the page config key is
                // fixed.
                bundle.putString("passBack", adInfo.getPassBack());
            }
            intent.putExtras(bundle);
            Logger.debug(TAG, "startWebActivity");
            context.startActivity(intent);
        } catch (Exception e) {
            // Start failures are logged and swallowed, so the click gives no further fallback.
            Logger.error(TAG, "showWebActivity", e);
        }

    }

    private void launchApp(T adInfo) {
        eventReporter.report(AdAction.APP_LAUNCH_START_PACKAGENAME, adInfo);
        // Success is reported only when a package name exists and FileCleaner manages to launch
        // it; a null package name counts as a failure.
        if (adInfo.getPackageName() != null && FileCleaner.launchApp(context, adInfo.getPackageName())) {
            eventReporter.report(AdAction.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo);
        } else {
            eventReporter.report(AdAction.APP_LAUNCH_FAIL_PACKAGENAME,adInfo);
        }
    }

    private void handleH5Click(T adInfo, boolean openInBrowser) {
        String landingPageUrl = adInfo.getLandingPageUrl();
        // Nothing happens and nothing is reported when the ad has no landing page.
        if (!TextUtils.isEmpty(landingPageUrl)) {
            eventReporter.report(AdAction.APP_H5_LAUNCH_START, adInfo);
            // http and https pages open in the in-app WebView unless the open type is "browser".
            // Other schemes, and the browser type, go through DeeplinkHandler with no package
            // name.
            if (URLUtil.isNetworkUrl(landingPageUrl) && !openInBrowser) {
                openWebActivity(context, landingPageUrl, adInfo);
            } else {
                handleOpenClick(adInfo.getLandingPageUrl(), null);
            }
        }
    }

    private void registerDownloadReceiver(String packageName, AdDownloadListener listener) {
        // Registers at most once per handler, and only when a listener is given; no listener means
        // market install results are not observed.
        if (listener == null || downloadReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xiaomi.market.DOWNLOAD_INSTALL_RESULT");
        downloadReceiver = new DownloadResultReceiver(packageName);
        downloadReceiver.setListener(listener);
        context.registerReceiver(downloadReceiver, filter);
    }

    private boolean startMarketDownload(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl) || !isMarketScheme(downloadUrl) || !isMarketInstalled(context)) {
            return false;
        }
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse(downloadUrl));
            intent.setPackage("com.xiaomi.market");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.getApplicationContext().startActivity(intent);
            // True only when the market activity was started; start exceptions are logged and give
            // false.
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "startDownloadByMiMarket", e);
        }
        return false;
    }

    private boolean handleOpenClick(String deeplink, String packageName) {
        Logger.info(TAG, "handleOpenClick url: ", deeplink);
        // The result is whatever DeeplinkHandler returns; packageName may be null for plain
        // landing pages.
        return DeeplinkHandler.getInstance().handleDeeplink(context, deeplink, packageName);
    }


    private void handleClick(@Nullable T adInfo, AdDownloadListener listener) {
        if (adInfo == null) {
            Logger.error(TAG, "no handle click, adInfo is null");
            return;
        }
        this.adInfo = adInfo;
        String landingPageUrl;
        // Only the exact open type "browser" forces an external open.
        boolean openInBrowser = TextUtils.equals("browser", adInfo.getOpenType());
        if (adInfo.isDownloadAd()) {
            // For an installed app, the deeplink is tried first. The success report names the
            // deeplink only when the ad has one; otherwise it counts as a package-name launch.
            if (FileCleaner.isAppInstalled(context, adInfo.getPackageName())) {
                if (!tryDeeplinkLaunch(adInfo)) {
                    launchApp(adInfo);
                } else {
                    if (TextUtils.isEmpty(adInfo.getDeeplink())) {
                        eventReporter.report(AdAction.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo);
                    } else {
                        eventReporter.report(AdAction.APP_LAUNCH_SUCCESS_DEEPLINK, adInfo);
                    }
                }
                return;
            }

            // The action URL takes priority over the landing page as the download target.
            if (!TextUtils.isEmpty(adInfo.getActionUrl())) {
                landingPageUrl = adInfo.getActionUrl();
            } else {
                landingPageUrl = adInfo.getLandingPageUrl();
            }

            // Registered before any download path starts, so the install broadcast is caught
            // whichever path installs the app.
            registerPackageReceiver();
            // With no URL at all, the APK is downloaded in-app.
            if (TextUtils.isEmpty(landingPageUrl)) {
                startDownload(adInfo, listener);
                return;
            } else {
                registerDownloadReceiver(adInfo.getPackageName(), listener);
                // If the market cannot be used, control falls through to handleH5Click, which uses
                // the ad's landing page rather than the action URL.
                if (startMarketDownload(landingPageUrl)) {
                    return;
                }
            }
        } else {
            // A failed deeplink for a non-download ad also falls back to the H5 page.
            if (!TextUtils.isEmpty(adInfo.getDeeplink())) {
                if (tryDeeplinkLaunch(adInfo)) {
                    eventReporter.report(AdAction.APP_LAUNCH_SUCCESS_DEEPLINK, adInfo);
                    return;
                }
            }
        }
        handleH5Click(adInfo, openInBrowser);
    }

    // Tries the system ad service first, then opens the deeplink directly.
    private boolean tryDeeplinkLaunch(AdInfo adInfo) {
        // The MSA attempt can block the calling thread for up to one second while the service
        // binds, which is one reason clicks run off the caller's thread.
        if (!msaHelper.handleDeeplinkViaMsa(adInfo.getSource(), adInfo.getPackageName(), adInfo.getDeeplink())) {
            return handleOpenClick(adInfo.getDeeplink(), adInfo.getPackageName());
        } else {
            return true;
        }
    }

    private boolean isMarketScheme(String downloadUrl) {
        return downloadUrl.startsWith("market") || downloadUrl.startsWith("mimarket");
    }

    private void startDownload(T adInfo, AdDownloadListener listener) {
        // A click during an active download is ignored, so repeated taps do not start parallel
        // downloads.
        if (downloadTask != null && downloadTask.downloading) {
            return;
        }

        // If a previous task has succeeded and its file still exists, only that file is deleted and
        // no new download starts on this click.
        if (downloadTask != null && downloadTask.status == DownloadManager.STATUS_SUCCESSFUL && ApkUtils.fileExists(downloadTask.filePath)) {
            downloadTask.deleteFile();
            return;
        }

        // The caller's listener is wrapped so each stage is first reported for adInfo and then
        // forwarded.
        downloadTask = DownloadControllerCache.getInstance().obtain(context, adInfo, new DownloadCallback(listener));
    }

    private void registerPackageReceiver() {
        if (packageReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // The package data scheme is required for ADDED and REPLACED broadcasts to match this
            // filter.
            filter.addDataScheme("package");
            packageReceiver = new PackageReceiver();
            context.registerReceiver(packageReceiver, filter);
        }
    }


    public void unregisterMarketReceiver() {
        try {
            if (downloadReceiver != null) {
                // The listener is cleared before unregistering, so a late broadcast cannot reach
                // it; unregister exceptions are logged.
                downloadReceiver.clearListener();
                context.unregisterReceiver(downloadReceiver);
                downloadReceiver = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "unRegisterMarketReceiver", e);
        }
    }

    public void onClick(@Nullable final T adInfo, final AdDownloadListener listener) {
        // Running off the caller's thread keeps PackageManager queries and the MSA bind wait away
        // from it.
        BackgroundExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                handleClick(adInfo, listener);
            }
        });
    }

    public boolean isMarketInstalled(Context context) {
        // True only when FileCleaner reports a market version code of at least 1914670.
        return FileCleaner.getVersionCode(context, "com.xiaomi.market") >= 1914670;
    }

    public void destroy() {
        try {
            if (downloadReceiver != null) {
                downloadReceiver.clearListener();
                context.unregisterReceiver(downloadReceiver);
                downloadReceiver = null;
            }

            // Each receiver field is nulled after unregistering, so a second destroy skips it.
            if (packageReceiver != null) {
                context.unregisterReceiver(packageReceiver);
                packageReceiver = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "destroy");
        }
    }


    /**
     * Reports start, failure and success for the handler's current adInfo before forwarding to the
     * optional listener. Progress and pause are forwarded without reports.
     */
    protected class DownloadCallback implements AdDownloadListener {
        AdDownloadListener listener;

        protected DownloadCallback(AdDownloadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDownloadStart(DownloadController controller) {
            eventReporter.report(AdAction.APP_START_DOWNLOAD, adInfo);
            if (listener != null) {
                listener.onDownloadStart(controller);
            }
        }

        @Override
        public void onDownloadFailed(DownloadController controller) {
            eventReporter.report(AdAction.APP_DOWNLOAD_FAIL, adInfo);
            if (listener != null) {
                listener.onDownloadFailed(controller);
            }
        }

        @Override
        public void onDownloadProgress(DownloadController controller, int percent) {
            if (listener != null) {
                listener.onDownloadProgress(controller, percent);
            }
        }

        @Override
        public void onDownloadSuccess(DownloadController controller, String filePath) {
            eventReporter.report(AdAction.APP_DOWNLOAD_SUCCESS, adInfo);
            if (listener != null) {
                listener.onDownloadSuccess(controller, filePath);
            }
            // Installation starts only if the downloaded file is still on disk; the install result
            // itself is reported later by PackageReceiver.
            if (ApkUtils.fileExists(filePath)) {
                eventReporter.report(AdAction.APP_INSTALL_START, adInfo);
                FileCleaner.installApk(context, filePath);
            }
        }

        @Override
        public void onDownloadPaused(DownloadController controller) {
            if (listener != null) {
                listener.onDownloadPaused(controller);
            }
        }
    }


    /**
     * Waits for the clicked ad's package to be added or replaced. On a match, it reports the
     * install, drops both receivers and, for auto-launch ads, tries to open the app.
     */
    private class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_REPLACED:
                case Intent.ACTION_PACKAGE_ADDED:
                    if (intent.getData() != null) {
                        // For data "package:com.example.app" the scheme-specific part is
                        // "com.example.app", which is compared with the current ad's package.
                        String packageName = intent.getData().getSchemeSpecificPart();
                        if (TextUtils.equals(adInfo.getPackageName(), packageName)) {
                            Logger.info(TAG, "onAppInstallFinished");
                            eventReporter.report(AdAction.APP_INSTALL_SUCCESS, adInfo);
                            unregisterMarketReceiver();
                            try {
                                // The handler's context is used because that is where the receiver
                                // was registered; an already-unregistered receiver throws
                                // IllegalArgumentException, which is logged.
                                AdClickHandler.this.context.unregisterReceiver(packageReceiver);
                                packageReceiver = null;
                            } catch (IllegalArgumentException e) {
                                Logger.error(TAG, "Failed to unregister receiver", e);
                            }
                            if (adInfo.isAutoLaunch()) {
                                // This runs on the broadcast thread and may wait up to one second
                                // in the MSA helper. A failed attempt reports a deeplink launch
                                // failure even when the ad has no deeplink.
                                if (tryDeeplinkLaunch(adInfo)) {
                                    if (TextUtils.isEmpty(adInfo.getDeeplink())) {
                                        eventReporter.report(AdAction.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo);
                                    } else {
                                        eventReporter.report(AdAction.APP_LAUNCH_SUCCESS_DEEPLINK, adInfo);
                                    }
                                } else {
                                    eventReporter.report(AdAction.APP_LAUNCH_FAIL_DEEPLINK,adInfo);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }
}
