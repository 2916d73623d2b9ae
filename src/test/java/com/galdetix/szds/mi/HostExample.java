/*
 * Passes unless something throws, since it asserts nothing and only prints. Every call is followed
 * by settle, so the work each call posts has run before the next look at the screen or the logs.
 */
package com.galdetix.szds.mi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.PopupWindow;

import com.cocos.sdkhub.framework.xiaomiads.AdsXiaomi;
import com.cocos.sdkhub.framework.xiaomiuser.UserXiaomi;
import com.miui.zeus.mimo.sdk.RewardVideoAd;
import com.miui.zeus.mimo.sdk.TestAdServer;

import java.time.Duration;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's example. It does the plug-in host's part and no more: starts the app, creates the
 * two plug-ins with the game's activity, calls them as the game would, and prints what it sees and
 * what the host receives. The ad server is TestAdServer.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void playAsTheGame() throws Exception {
        // try-with-resources closes the server even if a step throws, so no server outlives the
        // example.
        try (TestAdServer server = new TestAdServer()) {
            server.put("/picture.png", TestAdServer.png());
            // Ad requests under the mimo_server_url key are answered with this ad; its imgUrl is
            // the picture served just above.
            server.answerAds("mimo_server_url", new JSONObject().put("id", "demo").put("tagId", "demo-tag")
                    .put("imgUrl", server.url("/picture.png")).put("summary", "A game you may like")
                    .put("brand", "Demo Studio").put("adMark", "Ad").put("buttonName", "Open"));

            AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
            AdsXiaomi ads = new AdsXiaomi(activity);
            UserXiaomi user = new UserXiaomi(activity);

            ads.showAds(TestAdServer.adsInfo("Banner", "demo-banner"));
            TestAdServer.settle();
            System.out.println("banner shown: " + (TestAdServer.findText(activity.getWindow().getDecorView(), "Banner ad") != null));

            ads.showAds(TestAdServer.adsInfo("InterstitialAd", "demo-interstitial"));
            TestAdServer.settle();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // A null popup prints only false and skips the summary lookup, so a failed
            // interstitial does not throw here.
            System.out.println("interstitial shown: " + (popup != null && popup.isShowing())
                    + (popup == null ? "" : ", summary shown: " + (TestAdServer.findText(popup.getContentView(), "A game you may like") != null)));

            ads.showAds(TestAdServer.adsInfo("VideoAd", "demo-video"));
            TestAdServer.settle();
            // Letting the video's full length pass makes the plug-in report the end to the host;
            // the loop below prints that report.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardVideoAd.VIDEO_MILLIS));

            user.login();
            TestAdServer.settle();
            // The latest dialog is the sign-in one just opened. Its positive button signs in and
            // sends the account to the host.
            AlertDialog signIn = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestAdServer.settle();

            // Ad results print first, then user results, each in the order they were logged.
            for (String tag : new String[]{"AdsWrapper", "UserWrapper"}) {
                for (String message : TestAdServer.logs(tag)) {
                    System.out.println("host received: " + message);
                }
            }
        }
    }
}
