/*
 * Robolectric tests that drive the AdsXiaomi plug-in as the game does: ad info tables go to
 * showAds, hideAds and preloadAds. The tests check what appears on screen, which requests reach
 * the TestAdServer and which results are logged for the host. Each test gets a fresh server,
 * launcher activity and plug-in, and settle runs pending work before each assertion. The main
 * looper's clock, moved forward by idleFor, governs the banner cooldown, the interstitial close
 * button delay and the video length.
 */
package com.cocos.sdkhub.framework.xiaomiads;

import static com.miui.zeus.mimo.sdk.TestAdServer.adsInfo;
import static com.miui.zeus.mimo.sdk.TestAdServer.findText;
import static com.miui.zeus.mimo.sdk.TestAdServer.logs;
import static com.miui.zeus.mimo.sdk.TestAdServer.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.galdetix.szds.mi.R;
import com.miui.zeus.mimo.sdk.RewardVideoAd;
import com.miui.zeus.mimo.sdk.TestAdServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Instrumenting the plug-ins puts their System.currentTimeMillis on the looper's clock.
@Config(instrumentedPackages = "com.cocos.sdkhub.framework.xiaomiads")
@RunWith(RobolectricTestRunner.class)
public class AdsXiaomiTest {
    private AppActivity activity;
    private AdsXiaomi ads;
    private TestAdServer server;

    @Before
    public void createPlugin() throws Exception {
        // Aligns the looper clock with the wall clock, so times the instrumented plug-in reads
        // through System.currentTimeMillis start from now and advance only through idleFor.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = new TestAdServer();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Built after the activity so the constructor can attach its layer and request permissions
        // on it. settle then runs anything it posted.
        ads = new AdsXiaomi(activity);
        settle();
    }

    @After
    public void stopServer() {
        // Each test starts its own server, so closing here leaves none running into the next test.
        server.close();
    }

    private PopupWindow popup() {
        // The most recent popup window of this test's application; null means no popup was shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void creatingAddsTheLayerAndAsksForMissingPermissions() {
        // adsLayout is static, so this checks that the last-created plug-in put it into this
        // activity's content view.
        assertSame(activity.findViewById(android.R.id.content), AdsXiaomi.adsLayout.getParent());
        // None of the three permissions is granted at first, so all three are requested together,
        // in this order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Once all three are granted, a second plug-in built on a new activity makes no request at
        // all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        AppActivity granted = Robolectric.buildActivity(AppActivity.class).setup().get();
        new AdsXiaomi(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void bannerShowsAtTheBottomHidesAndComesBack() throws Exception {
        // The banner goes into a container that is the layer's first child, pinned to the bottom
        // by its layout gravity.
        ads.showAds(adsInfo("Banner", "banner-1"));
        settle();
        FrameLayout container = (FrameLayout) AdsXiaomi.adsLayout.getChildAt(0);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        assertNotNull(findText(container, "Banner ad"));

        // Hiding empties the container but keeps it, so the same reference can be checked after
        // showing again.
        ads.hideAds(adsInfo("Banner", "banner-1"));
        settle();
        assertEquals(0, container.getChildCount());

        ads.showAds(adsInfo("Banner", "banner-1"));
        settle();
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void closedBannerStaysAwayFor30Seconds() throws Exception {
        ads.showAds(adsInfo("Banner", "banner-1"));
        settle();
        FrameLayout container = (FrameLayout) AdsXiaomi.adsLayout.getChildAt(0);
        // Clicking the ad's close button starts a 30 second period during which showAds for a
        // banner adds nothing.
        findText(container, "Close").performClick();

        // At 29000 ms the period is still running, so the container stays empty. Another 1000 ms
        // brings it to 30000 and the banner returns.
        idleFor(29000);
        ads.showAds(adsInfo("Banner", "banner-1"));
        settle();
        assertEquals(0, container.getChildCount());

        idleFor(1000);
        ads.showAds(adsInfo("Banner", "banner-1"));
        settle();
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void interstitialShowsTheServersAdOnceItsPictureIsCached() throws Exception {
        // The answer's imgUrl points at this served picture; the ad is shown only after the
        // picture has been fetched.
        server.put("/picture.png", TestAdServer.png());
        server.answerAds("mimo_server_url", new JSONObject().put("id", "i1").put("imgUrl", server.url("/picture.png"))
                .put("adMark", "Ad").put("buttonName", "Install").put("summary", "Fun game").put("brand", "Studio"));

        ads.showAds(adsInfo("InterstitialAd", "slot-1"));
        settle();
        // Exactly one ad request, carrying the slot id, a count of one and type 1, followed by the
        // picture download.
        assertEquals(Arrays.asList("/ad?adId=slot-1&adCount=1&type=1", "/picture.png"), server.requests);
        View content = popup().getContentView();
        assertTrue(popup().isShowing());
        for (String text : new String[]{"Ad", "Install", "Fun game", "Studio"}) {
            assertNotNull(text, findText(content, text));
        }
        // The close button starts gone and becomes visible after 2000 ms of looper time.
        View close = content.findViewById(R.id.mimo_interstitial_close_img);
        assertEquals(View.GONE, close.getVisibility());
        idleFor(2000);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Closing dismisses the popup. A later show for the same slot makes a second ad request
        // instead of reusing the first ad.
        assertTrue(!popup().isShowing());

        ads.showAds(adsInfo("InterstitialAd", "slot-1"));
        settle();
        assertEquals(2, Collections.frequency(server.requests, "/ad?adId=slot-1&adCount=1&type=1"));
    }

    @Test
    public void interstitialShowsNothingWithoutAnAdAnAnswerOrItsPicture() throws Exception {
        // Three failures in turn: an answer with no ads, an ad whose picture the server lacks, and
        // a body that is not JSON. None of them may open a popup.
        server.answerAds("mimo_server_url");
        ads.showAds(adsInfo("InterstitialAd", "empty"));
        settle();

        server.answerAds("mimo_server_url", new JSONObject().put("id", "i2").put("imgUrl", server.url("/missing.png")));
        ads.showAds(adsInfo("InterstitialAd", "no-picture"));
        settle();
        // The picture download is attempted; its failure keeps the popup away.
        assertTrue(server.requests.contains("/missing.png"));

        // Serves non-JSON bytes at /ad for the next ad request.
        server.put("/ad", "not json".getBytes());
        ads.showAds(adsInfo("InterstitialAd", "bad-answer"));
        settle();
        assertNull(popup());
    }

    @Test
    public void videoPlaysReportsCompletionAndCloseThenPlaysThePreloadedNext() throws Exception {
        ads.showAds(adsInfo("VideoAd", "video-1"));
        settle();
        // Letting the video's full length pass ends playback, after which a Close control is on
        // the window.
        idleFor(RewardVideoAd.VIDEO_MILLIS);
        findText(activity.getWindow().getDecorView(), "Close").performClick();
        // The host receives result 8 first, then result 2, each with null as its message.
        assertEquals(Arrays.asList("AdsXiaomi result 8 null", "AdsXiaomi result 2 null"), logs("AdsWrapper"));

        // Settling after the close lets the next video load. The following show then plays at
        // once, making two loads in all for two plays.
        settle();
        ads.showAds(adsInfo("VideoAd", "video-1"));
        settle();
        assertNotNull(findText(activity.getWindow().getDecorView(), "Rewarded video"));
        assertEquals(2, Collections.frequency(logs("RewardVideo"), "load"));
    }

    @Test
    public void preloadedVideoPlaysAtTheNextShowWithoutANewLoad() throws Exception {
        // preloadAds loads without showing anything. The later show uses that video, so the load
        // count stays at one.
        ads.preloadAds(adsInfo("VideoAd", "video-1"));
        settle();
        assertNull(findText(activity.getWindow().getDecorView(), "Rewarded video"));

        ads.showAds(adsInfo("VideoAd", "video-1"));
        settle();
        assertNotNull(findText(activity.getWindow().getDecorView(), "Rewarded video"));
        assertEquals(1, Collections.frequency(logs("RewardVideo"), "load"));
    }

    @Test
    public void videoThatCannotShowReports13() throws Exception {
        ads.showAds(adsInfo("VideoAd", "video-1"));
        // The activity is finished before the queued work runs, so nothing can be shown and the
        // host receives result 13 alone.
        activity.finish();
        settle();
        assertEquals(Collections.singletonList("AdsXiaomi result 13 null"), logs("AdsWrapper"));
    }

    @Test
    public void unknownOrMissingAdTypeDoesNothing() throws Exception {
        // An unknown type, a table with no type, and hide with no type must neither add views,
        // open a popup nor contact the server.
        ads.showAds(adsInfo("Splash", "splash-1"));
        ads.showAds(new Hashtable<String, String>());
        ads.hideAds(new Hashtable<String, String>());
        settle();
        assertEquals(0, AdsXiaomi.adsLayout.getChildCount());
        assertNull(popup());
        assertTrue(server.requests.isEmpty());
    }
}
