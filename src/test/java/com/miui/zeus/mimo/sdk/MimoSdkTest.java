/*
 * Robolectric tests of the ad SDK beneath the plug-ins: InterstitialAd and TemplateAd load against
 * a TestAdServer. recorder writes each listener call as text into calls, so whole callback
 * sequences can be compared at once. Server feedback, log lines under MimoSdk tags and the popup
 * Robolectric saw last give the remaining evidence. A new server is started before each test and
 * closed after it. The debug and staging switches are static, so they are turned off after each
 * test to keep them from reaching later ones.
 */
package com.miui.zeus.mimo.sdk;

import static com.miui.zeus.mimo.sdk.TestAdServer.feedback;
import static com.miui.zeus.mimo.sdk.TestAdServer.logs;
import static com.miui.zeus.mimo.sdk.TestAdServer.recorder;
import static com.miui.zeus.mimo.sdk.TestAdServer.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.galdetix.szds.mi.R;
import com.miui.zeus.mimo.sdk.ad.template.TemplateAdJsBridge;
import com.miui.zeus.mimo.sdk.ad.template.TemplateAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MimoSdkTest {
    /**
     * Callback names, with arguments in brackets when there are any, in the order listeners heard
     * them. Tests clear it between phases.
     */
    private final List<String> calls = new ArrayList<>();
    private TestAdServer server;

    @Before
    public void startServer() throws Exception {
        server = new TestAdServer();
    }

    @After
    public void stopServer() {
        server.close();
        MimoSdk.setDebugOn(false);
        MimoSdk.setStagingOn(false);
    }

    /**
     * With withFiles, the server gets bytes at the video, cover and icon paths. Without it, the ad
     * still names the same URLs, which then succeed only if an earlier call served them or the
     * files are already cached.
     */
    private JSONObject videoAd(String id, boolean withFiles) throws Exception {
        for (String file : withFiles ? new String[]{".mp4", ".png", "-icon.png"} : new String[0]) {
            server.put("/" + id + file, TestAdServer.png());
        }
        return new JSONObject().put("id", id).put("videoUrl", server.url("/" + id + ".mp4"))
                .put("imgUrl", server.url("/" + id + ".png")).put("iconUrl", server.url("/" + id + "-icon.png"));
    }

    /**
     * Sets the server's answer first, then loads into a fresh InterstitialAd whose load callbacks
     * go into calls. It settles so the load result has arrived by the time this returns.
     */
    private InterstitialAd loadInterstitial(JSONObject ad) throws Exception {
        server.answerAds("mimo_server_url", ad);
        InterstitialAd interstitial = new InterstitialAd();
        interstitial.loadAd("slot", recorder(InterstitialAd.InterstitialAdLoadListener.class, calls));
        settle();
        return interstitial;
    }

    private View shownContent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void videoAdLoadsOnceAllItsResourcesAreCachedBeforeOrNow() throws Exception {
        // The first load fetches the video, cover and icon before reporting success.
        loadInterstitial(videoAd("v1", true));
        assertEquals(Collections.singletonList("onAdLoadSuccess"), calls);
        assertTrue(server.requests.containsAll(Arrays.asList("/v1.mp4", "/v1.png", "/v1-icon.png")));

        calls.clear();
        server.requests.clear();
        // A second load of the same id, with the files no longer served, still succeeds from the
        // cache. The only request it makes is the ad request itself.
        loadInterstitial(videoAd("v1", false));
        assertEquals(Collections.singletonList("onAdLoadSuccess"), calls);
        assertEquals(1, server.requests.size());
    }

    @Test
    public void loadFailuresReachTheMainThreadShowNothingAndARetryLoads() throws Exception {
        // An answer with no ads fails with 2001, and the failure callback runs on the main looper.
        server.answerAds("mimo_server_url");
        new InterstitialAd().loadAd("slot", new InterstitialAd.InterstitialAdLoadListener() {
            @Override
            public void onAdLoadSuccess() {
            }

            @Override
            public void onAdLoadFailed(int errorCode, String errorMessage) {
                calls.add(errorCode + " on main " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        settle();
        assertEquals(Collections.singletonList("2001 on main true"), calls);

        calls.clear();
        // v2 fails because its files were never served, v3 because its cover URL is missing, and
        // e2 because its only picture is missing. Each gives 3000.
        loadInterstitial(videoAd("v2", false));
        loadInterstitial(videoAd("v3", true).put("imgUrl", server.url("/missing-cover.png")));
        InterstitialAd image = loadInterstitial(new JSONObject().put("id", "e2").put("imgUrl", server.url("/missing.png")));
        // Showing the ad whose load failed gives onRenderFail 3001 and opens no popup.
        image.show(Robolectric.buildActivity(AppActivity.class).setup().get(),
                recorder(InterstitialAd.InterstitialAdInteractionListener.class, calls));
        settle();
        String failed = "onAdLoadFailed[3000, resource download failed]";
        assertEquals(Arrays.asList(failed, failed, failed, "onRenderFail[3001, render failed]"), calls);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        // Once the picture exists, loading the same InterstitialAd again succeeds, so a failed
        // load leaves the object reusable.
        server.put("/missing.png", TestAdServer.png());
        image.loadAd("slot", recorder(InterstitialAd.InterstitialAdLoadListener.class, calls));
        settle();
        assertEquals("onAdLoadSuccess", calls.get(calls.size() - 1));
    }

    @Test
    public void videoAdPlaysFullScreenAndReportsItsPlayback() throws Exception {
        InterstitialAd interstitial = loadInterstitial(videoAd("v4", true));
        // ActivityController lets the test drive the host through pause, resume, stop and destroy.
        ActivityController<AppActivity> host = Robolectric.buildActivity(AppActivity.class).setup();
        calls.clear();
        interstitial.show(host.get(), recorder(InterstitialAd.InterstitialAdInteractionListener.class, calls));
        settle();
        // The VideoView is the first child of the video frame. It plays the cached file under
        // mimo_resources, named by UrlUtils.toFileName of the video URL.
        VideoView video = (VideoView) ((FrameLayout) shownContent().findViewById(R.id.mimo_interstitial_videoview)).getChildAt(0);
        assertTrue(shadowOf(video).getVideoPath().endsWith("mimo_resources/" + com.miui.zeus.mimo.sdk.utils.UrlUtils.toFileName(server.url("/v4.mp4"))));
        // Showing a video ad sets FLAG_FULLSCREEN on the host window.
        int flags = host.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Callbacks are fired by hand. Prepared gives onVideoStart, the host's pause and resume
        // give onVideoPause and onVideoResume, and completion gives onVideoEnd; onAdShow comes
        // before all of them.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        host.pause().resume();
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("onAdShow", "onVideoStart", "onVideoPause", "onVideoResume", "onVideoEnd"), calls);
        // After the end, the popup's content is made invisible rather than dismissed.
        assertEquals(View.INVISIBLE, shownContent().getVisibility());

        // destroy takes the fullscreen flag back off and stops the ad from following the host's
        // lifecycle, so the later pause, resume, stop and destroy call nothing.
        interstitial.destroy();
        assertFalse((host.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        calls.clear();
        host.pause().resume().stop().destroy();
        assertEquals(Collections.emptyList(), calls);

        // Shown again, on a window that was full screen already, it stands on it and keeps its flag.
        AppActivity fullScreen = Robolectric.buildActivity(AppActivity.class).setup().get();
        fullScreen.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // After destroy, the same InterstitialAd can be loaded and shown again.
        interstitial.loadAd("slot", recorder(InterstitialAd.InterstitialAdLoadListener.class, calls));
        settle();
        interstitial.show(fullScreen, recorder(InterstitialAd.InterstitialAdInteractionListener.class, calls));
        settle();
        // The popup's window token equals the host's decor view token, so the popup is attached to
        // that activity's window.
        assertSame(fullScreen.getWindow().getDecorView().getWindowToken(),
                ((WindowManager.LayoutParams) shownContent().getRootView().getLayoutParams()).token);
        interstitial.destroy();
        assertTrue((fullScreen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void interstitialRecordsViewClickWithItsTouchAndCloseAndLogsLoadSuccess() throws Exception {
        server.put("/e1.png", TestAdServer.png());
        InterstitialAd interstitial = loadInterstitial(new JSONObject().put("id", "e1").put("imgUrl", server.url("/e1.png")));
        interstitial.show(Robolectric.buildActivity(AppActivity.class).setup().get(),
                recorder(InterstitialAd.InterstitialAdInteractionListener.class, calls));
        settle();
        // Showing alone sends one VIEW feedback for the ad id, and the first SDK event logged is
        // load_success.
        assertEquals(Collections.singletonList("VIEW"), feedback("e1"));
        assertTrue(logs("MimoSdk-AdEvent").get(0).startsWith("LOAD load_success"));

        View layout = shownContent().findViewById(R.id.mimo_interstitial_ad_image_layout);
        // A down at (10, 20) and an up 50 ms later pass through the image layout, so its touch
        // record is filled before the click.
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 20, 0));
        // One click produces CLICK and then CLOSE feedback, so a click also closes the ad.
        layout.performClick();
        settle();
        assertEquals(Arrays.asList("VIEW", "CLICK", "CLOSE"), feedback("e1"));
        // Feedback is also kept in shared preferences under the ad id as a JSON array. Its second
        // entry, the click, carries the recorded downX of 10 inside viewEvent.
        JSONArray kept = new JSONArray(RuntimeEnvironment.getApplication().getSharedPreferences("mimosdk_adfeedback", 0).getString("e1", ""));
        assertEquals(10, kept.getJSONObject(1).getJSONObject("viewEvent").getInt("downX"));
        // onAdClosed is heard before onAdClick for the same click.
        assertEquals(Arrays.asList("onAdLoadSuccess", "onAdShow", "onAdClosed", "onAdClick"), calls);
    }

    @Test
    public void templateAdLoadsShowsClicksAndCloses() throws Exception {
        // A template ad's answer carries its HTML in h5Template, which the view loads as data.
        server.answerAds("mimo_server_url", new JSONObject().put("id", "t1").put("h5Template", "<html>ad</html>"));
        TemplateAd ad = new TemplateAd();
        ad.load("template-slot", recorder(TemplateAd.TemplateAdLoadListener.class, calls));
        settle();
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        ad.show(container, recorder(TemplateAd.TemplateAdInteractionListener.class, calls));
        settle();
        // show adds the TemplateAdView as the container's first child.
        WebView view = (TemplateAdView) container.getChildAt(0);
        assertEquals("<html>ad</html>", shadowOf(view).getLastLoadDataWithBaseURL().data);

        // Calling the bridge object registered under BRIDGE_NAME has the same effect as the page's
        // script calling click and then close.
        TemplateAdJsBridge bridge = (TemplateAdJsBridge) shadowOf(view).getJavascriptInterface(TemplateAdView.BRIDGE_NAME);
        bridge.onClick();
        bridge.onClose();
        settle();
        // Close removes the view, leaving the container empty.
        assertEquals(0, container.getChildCount());
        assertEquals(Arrays.asList("onAdLoaded", "onAdShow", "onAdClick", "onAdDismissed"), calls);
        assertEquals(Arrays.asList("VIEW", "CLICK", "CLOSE"), feedback("t1"));
    }

    @Test
    public void templateAdWithoutAnAdOrATemplateFailsAndDestroyEmptiesTheContainer() throws Exception {
        // No ad fails the load with 2001. An ad without h5Template loads, but fails at show with
        // 3008.
        server.answerAds("mimo_server_url");
        TemplateAd ad = new TemplateAd();
        ad.load("template-slot", recorder(TemplateAd.TemplateAdLoadListener.class, calls));
        settle();

        server.answerAds("mimo_server_url", new JSONObject().put("id", "t2"));
        ad.load("template-slot", recorder(TemplateAd.TemplateAdLoadListener.class, calls));
        settle();
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        ad.show(container, recorder(TemplateAd.TemplateAdInteractionListener.class, calls));
        settle();
        assertEquals(Arrays.asList("onAdLoadFailed[2001, no ad]", "onAdLoaded", "onAdRenderFailed[3008, template is empty]"), calls);

        // destroy removes every child, not only the views the ad added.
        container.addView(new View(RuntimeEnvironment.getApplication()));
        ad.destroy();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void debugTurnsOnDebugLinesAndStagingSwitchesTheServer() throws Exception {
        server.answerAds("mimo_server_url", new JSONObject().put("id", "s1"));
        server.answerAds("mimo_staging_server_url", new JSONObject().put("id", "s2"));
        TemplateAd ad = new TemplateAd();
        ad.load("a", recorder(TemplateAd.TemplateAdLoadListener.class, calls));
        settle();
        // With debug off, the template manager logs nothing.
        assertTrue(logs("MimoSdk-TemplateAdManager").isEmpty());

        MimoSdk.setDebugOn(true);
        // Staging moves requests to the /staging path, and turning it off goes back to the normal
        // path. Debug on gives one log line per successful load.
        MimoSdk.setStagingOn(true);
        ad.load("b", recorder(TemplateAd.TemplateAdLoadListener.class, calls));
        settle();
        MimoSdk.setStagingOn(false);
        ad.load("c", recorder(TemplateAd.TemplateAdLoadListener.class, calls));
        settle();
        // Template requests carry type 0, where interstitial requests carry type 1.
        assertEquals(Arrays.asList("/ad?adId=a&adCount=1&type=0", "/staging/ad?adId=b&adCount=1&type=0",
                "/ad?adId=c&adCount=1&type=0"), server.requests);
        assertEquals(Arrays.asList("onLoad() onSuccess()", "onLoad() onSuccess()"), logs("MimoSdk-TemplateAdManager"));
    }
}
