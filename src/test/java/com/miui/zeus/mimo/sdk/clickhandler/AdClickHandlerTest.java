/*
 * Drives AdClickHandler.onClick through each route an ad click can take. These are landing page in
 * WebView or browser, deeplink with fallback, launch of an installed app, the market app, a direct
 * DownloadManager download, an APK already on disk, install broadcasts and the system ad service.
 * Each click passes a recorder that appends listener calls to calls, then settles the looper and
 * background threads. The asserts then read the activities the app started, the FeedbackStore
 * actions saved under the ad id "c1", and the requests held by the shadow DownloadManager. The two
 * nested shadows make public download folders behave as on a legacy-storage phone so direct
 * downloads can be queued.
 */
package com.miui.zeus.mimo.sdk.clickhandler;

import static com.miui.zeus.mimo.sdk.TestAdServer.feedback;
import static com.miui.zeus.mimo.sdk.TestAdServer.recorder;
import static com.miui.zeus.mimo.sdk.TestAdServer.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.miui.systemAdSolution.landingPageV2.service.ILandingPageServiceV2;
import com.miui.zeus.mimo.sdk.download.AdDownloadListener;
import com.miui.zeus.mimo.sdk.feedback.FeedbackStore;
import com.miui.zeus.mimo.sdk.load.model.AdInfo;
import com.miui.zeus.mimo.sdk.utils.StorageUtils;
import com.miui.zeus.mimo.sdk.utils.UrlUtils;
import com.miui.zeus.mimo.sdk.view.WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Both shadows apply to every test here, replacing Robolectric's own for DownloadManager.Request
 * and Environment.
 */
@Config(shadows = {AdClickHandlerTest.LegacyStorageRequest.class, AdClickHandlerTest.PhoneStorage.class})
@RunWith(RobolectricTestRunner.class)
public class AdClickHandlerTest {
    private static final String GAME = "com.demo.game";
    private static final String LANDING = "https://ads.test/page";
    // Shared by every click within one test, so listener calls from successive clicks accumulate
    // in order; JUnit gives each test a fresh instance and list.
    private final List<String> calls = new ArrayList<>();
    private Application app;
    private AdClickHandler<AdInfo> handler;

    @Before
    public void createHandler() {
        app = RuntimeEnvironment.getApplication();
        // A phone with its storage mounted, in the legacy layout that apps targeting 28 get.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // The store uses the preferences name that TestAdServer.feedback reads, so its saved
        // actions are what the asserts compare.
        handler = new AdClickHandler<>(app, new FeedbackStore<>(app, "mimosdk_adfeedback"));
    }

    /**
     * A download request as a phone makes it for an app targeting 28, whose storage is legacy: any
     * public folder will do. Robolectric's own shadow takes only the standard ones, as for 29 and up.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * The Request being shadowed, on which the destination is actually set.
         */
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            // The mkdirs result is ignored; it only makes sure the folder exists before the
            // destination points into it.
            dir.mkdirs();
            // Returns the request, as the real method does, so calls can be chained.
            return request.setDestinationUri(Uri.fromFile(new File(dir, subPath)));
        }
    }

    /** A phone's public folders lie in its storage root; Robolectric puts them elsewhere. */
    @Implements(Environment.class)
    public static class PhoneStorage extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // Each type becomes a folder directly under the storage root; for example, the
            // download type maps to <root>/Download.
            return new File(getExternalStorageDirectory(), type);
        }
    }

    // Every ad has id "c1" unless a pair overrides it, and request id "request-1"; feedback("c1")
    // depends on that id. Arguments must come in key, value pairs: an odd count throws on the
    // missing value.
    private static AdInfo ad(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject().put("id", "c1");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return AdInfo.fromJson(json, "request-1");
    }

    private void click(AdInfo adInfo) throws Exception {
        // A new recorder for each click, all writing into the same calls list.
        handler.onClick(adInfo, recorder(AdDownloadListener.class, calls));
        settle();
    }

    private Intent started() {
        // Pops the next started activity, or gives null if none is left; each call consumes one,
        // so a test reads them in the order they were started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A launcher activity <package>.Main with a MAIN/LAUNCHER filter is added so the package
        // manager can resolve a launch intent for the package.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void landingPageOpensInTheWebViewUnlessItIsForTheBrowser() throws Exception {
        click(ad("landingPageUrl", LANDING, "passBack", "pass-1"));
        Intent web = started();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(LANDING, web.getStringExtra("url"));
        assertEquals("pass-1", web.getStringExtra("passBack"));

        // openType "browser" makes the handler hand the page to any viewer through ACTION_VIEW,
        // with no component set, instead of WebViewActivity.
        click(ad("landingPageUrl", LANDING, "openType", "browser"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(LANDING), browser.getData());
        assertNull(browser.getComponent());
    }

    @Test
    public void deeplinkOpensAndOneThatNothingOpensFallsBackToTheLandingPage() throws Exception {
        click(ad("deeplink", "game://open", "landingPageUrl", LANDING));
        assertEquals(Uri.parse("game://open"), started().getData());
        assertEquals(Arrays.asList("APP_LAUNCH_SUCCESS_DEEPLINK"), feedback("c1"));

        shadowOf(app).checkActivities(true);
        click(ad("deeplink", "game://open", "landingPageUrl", LANDING));
        assertEquals(WebViewActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void installedAppIsLaunchedByItsDeeplinkOrPackageAndNotDownloaded() throws Exception {
        install(GAME, 1);
        // The installed package wins over the download URL: the app is launched and nothing is
        // queued, as the request count of 0 confirms.
        click(ad("downloadAd", true, "packageName", GAME, "downloadUrl", "http://127.0.0.1/game.apk"));
        assertEquals(GAME, started().getComponent().getPackageName());

        click(ad("downloadAd", true, "packageName", GAME, "deeplink", "game://level/2"));
        Intent deeplink = started();
        assertEquals(Uri.parse("game://level/2"), deeplink.getData());
        // The deeplink is limited to the installed package, and each launch adds its own feedback
        // action in click order.
        assertEquals(GAME, deeplink.getPackage());
        assertEquals(Arrays.asList("APP_LAUNCH_SUCCESS_PACKAGENAME", "APP_LAUNCH_SUCCESS_DEEPLINK"), feedback("c1"));
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    private void marketReports(String packageName, int errorCode, int status) throws Exception {
        // Broadcasts the market's install result with fixed progress 40; the handler picks reports
        // by package name and maps errorCode and status to listener calls.
        app.sendBroadcast(new Intent("com.xiaomi.market.DOWNLOAD_INSTALL_RESULT").putExtra("packageName", packageName)
                .putExtra("errorCode", errorCode).putExtra("status", status).putExtra("progress", 40));
        settle();
    }

    @Test
    public void marketUrlOpensARecentMarketWhoseResultsReachTheListener() throws Exception {
        AdInfo adInfo = ad("downloadAd", true, "packageName", GAME, "actionUrl", "market://details?id=" + GAME, "landingPageUrl", LANDING);
        // Market version 1914669 is too old: the click falls back to the landing page. Version
        // 1914670, installed below, is accepted and opened.
        install("com.xiaomi.market", 1914669);
        click(adInfo);
        assertEquals(LANDING, started().getStringExtra("url"));

        install("com.xiaomi.market", 1914670);
        click(adInfo);
        Intent market = started();
        assertEquals("com.xiaomi.market", market.getPackage());
        assertEquals(Uri.parse("market://details?id=" + GAME), market.getData());

        // A report for another package yields no call. The five reports for GAME map in order: 1/0
        // to start, 5/-2 to progress 40, 5/-3 to paused, 2/0 to success and -2/0 to failed. No
        // download controller exists on this route, so every controller argument is null, as is
        // the success file.
        marketReports("com.other.app", 1, 0);
        marketReports(GAME, 1, 0);
        marketReports(GAME, 5, -2);
        marketReports(GAME, 5, -3);
        marketReports(GAME, 2, 0);
        marketReports(GAME, -2, 0);
        assertEquals(Arrays.asList("onDownloadStart[null]", "onDownloadProgress[null, 40]", "onDownloadPaused[null]",
                "onDownloadSuccess[null, null]", "onDownloadFailed[null]"), calls);
    }

    private DownloadManager downloads() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void downloadReaches(long id, int status, long bytesSoFar) throws Exception {
        // Sets the shadow request's state, with a total size of 200 bytes. The change notification
        // on the downloads URI then makes the handler query again. Progress is bytesSoFar out of
        // 200, so 50 bytes reports 25 and 100 reports 50.
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(status);
        shadowOf(shadowOf(downloads()).getRequest(id)).setBytesSoFar(bytesSoFar);
        shadowOf(shadowOf(downloads()).getRequest(id)).setTotalSize(200);
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        settle();
    }

    private static File apkOf(String url) {
        // The file the handler downloads to and checks for: the download folder plus
        // UrlUtils.toFileName(url) plus ".apk".
        return new File(StorageUtils.getDownloadDir(RuntimeEnvironment.getApplication()), UrlUtils.toFileName(url) + ".apk");
    }

    @Test
    public void directDownloadReportsItsProgressAndInstallsOnSuccess() throws Exception {
        click(ad("downloadAd", true, "packageName", GAME, "downloadUrl", "http://127.0.0.1/broken.apk"));
        // Shadow DownloadManager ids start at 0, so this first download is request 0 and the next
        // one request 1. Running at 0 bytes adds no progress call, as the expected calls show.
        downloadReaches(0, DownloadManager.STATUS_RUNNING, 0);
        downloadReaches(0, DownloadManager.STATUS_FAILED, 0);

        String url = "http://127.0.0.1/game.apk";
        click(ad("downloadAd", true, "packageName", GAME, "downloadUrl", url, "title", "Game"));
        assertEquals("Game", shadowOf(shadowOf(downloads()).getRequest(1)).getTitle());
        assertEquals(Uri.fromFile(apkOf(url)), shadowOf(shadowOf(downloads()).getRequest(1)).getDestination());
        downloadReaches(1, DownloadManager.STATUS_RUNNING, 0);
        downloadReaches(1, DownloadManager.STATUS_RUNNING, 50);
        // A click on the URL already downloading queues nothing new: only requests 0 and 1 exist,
        // and no second start is recorded.
        click(ad("downloadAd", true, "packageName", GAME, "downloadUrl", url));
        assertEquals(2, shadowOf(downloads()).getRequestCount());

        // The shadow manager writes no file, so the APK is created here before success is
        // reported, and success hands over its path.
        apkOf(url).createNewFile();
        downloadReaches(1, DownloadManager.STATUS_SUCCESSFUL, 200);
        // Success starts the installer with the APK MIME type, which adds APP_INSTALL_START;
        // progress updates add no feedback action.
        assertEquals("application/vnd.android.package-archive", started().getType());
        assertEquals(Arrays.asList("onDownloadStart[DownloadController]", "onDownloadFailed[DownloadController]",
                "onDownloadStart[DownloadController]", "onDownloadProgress[DownloadController, 25]",
                "onDownloadSuccess[DownloadController, " + apkOf(url).getPath() + "]"), calls);
        assertEquals(Arrays.asList("APP_START_DOWNLOAD", "APP_DOWNLOAD_FAIL", "APP_START_DOWNLOAD", "APP_DOWNLOAD_SUCCESS",
                "APP_INSTALL_START"), feedback("c1"));
    }

    @Test
    public void anotherScreenClickingTheDownloadingAdHearsItsProgress() throws Exception {
        AdInfo adInfo = ad("downloadAd", true, "packageName", GAME, "downloadUrl", "http://127.0.0.1/shared.apk");
        click(adInfo);
        downloadReaches(0, DownloadManager.STATUS_RUNNING, 0);
        List<String> second = new ArrayList<>();
        // A second handler with its own listener joins the running download of the same ad. It
        // queues no second request, gets no start call, and then hears the 100-byte update as
        // progress 50.
        new AdClickHandler<>(app, new FeedbackStore<>(app, "mimosdk_adfeedback")).onClick(adInfo, recorder(AdDownloadListener.class, second));
        settle();
        downloadReaches(0, DownloadManager.STATUS_RUNNING, 100);
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        assertEquals(Collections.singletonList("onDownloadProgress[DownloadController, 50]"), second);
    }

    @Test
    public void apkAlreadyDownloadedCountsAsSuccessAtOnce() throws Exception {
        String url = "http://127.0.0.1/kept.apk";
        // The APK is in place before the click, so the handler reports success and starts the
        // install without queuing any request.
        apkOf(url).getParentFile().mkdirs();
        apkOf(url).createNewFile();
        click(ad("downloadAd", true, "packageName", GAME, "downloadUrl", url));
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        assertEquals(Arrays.asList("APP_DOWNLOAD_SUCCESS", "APP_INSTALL_START"), feedback("c1"));
    }

    @Test
    public void installOfTheAdsPackageIsReportedAndLaunchesAnAutoLaunchAd() throws Exception {
        click(ad("downloadAd", true, "packageName", GAME, "actionUrl", "market://details?id=" + GAME, "autoLaunch", true));
        // The click leaves two receivers registered, one of them listening for package installs.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        // Installed with a launcher activity before the broadcast, so the auto-launch that follows
        // can resolve the package.
        install(GAME, 1);

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        settle();
        // An install of another package changes nothing: both receivers stay registered.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        settle();
        // The ad's own install unregisters both receivers, launches the app because autoLaunch is
        // set, and saves install then launch feedback.
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(GAME, started().getComponent().getPackageName());
        assertEquals(Arrays.asList("APP_INSTALL_SUCCESS", "APP_LAUNCH_SUCCESS_PACKAGENAME"), feedback("c1"));
    }

    @Test
    public void systemAdServiceOpensTheDeeplinkWhenPresent() throws Exception {
        final List<String> handed = new ArrayList<>();
        ComponentName service = new ComponentName("com.miui.systemAdSolution", "com.miui.systemAdSolution.LandingPageService");
        Intent bind = new Intent("miui.intent.action.ad.LANDING_PAGE_SERVICEV2").setPackage("com.miui.systemAdSolution");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        // Binding the landing-page intent yields this local Stub, so asInterface returns it
        // directly and the call needs no parcel round trip. It records the arguments and reports
        // the deeplink as handled.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new ILandingPageServiceV2.Stub() {
            @Override
            public boolean handleDeeplinkViaMsa(String from, String packageName, String deeplinkUrl) {
                handed.add(from + " " + packageName + " " + deeplinkUrl);
                return true;
            }
        });

        // With the service present, the deeplink goes to it as (source, package, deeplink) instead
        // of an activity start. The connection is unbound afterwards, and launch feedback is saved
        // as for a direct deeplink.
        click(ad("deeplink", "game://open", "packageName", GAME, "source", "mimo"));
        assertEquals(Collections.singletonList("mimo " + GAME + " game://open"), handed);
        assertNull(started());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(Arrays.asList("APP_LAUNCH_SUCCESS_DEEPLINK"), feedback("c1"));
    }
}
