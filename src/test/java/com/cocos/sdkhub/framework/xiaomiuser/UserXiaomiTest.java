/*
 * Robolectric tests of the UserXiaomi plug-in's sign-in and sign-out dialogs. They are checked by
 * the lines logged under UserWrapper and by whether the process gets killed. Each test uses a
 * fresh plug-in on a new launcher activity. opened runs the main looper so the dialog a call posts
 * exists, and choose clicks a button and then runs whatever the click posts.
 */
package com.cocos.sdkhub.framework.xiaomiuser;

import static com.miui.zeus.mimo.sdk.TestAdServer.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.lang.reflect.Field;
import java.util.Collections;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UserXiaomiTest {
    private UserXiaomi user;

    @Before
    public void createPlugin() {
        user = new UserXiaomi(Robolectric.buildActivity(AppActivity.class).setup().get());
    }

    private AlertDialog opened() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the most recent dialog only, so a call that opens none leaves the earlier one as
        // the answer.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private void choose(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signingInSendsTheAccountAndCancellingSends6() {
        user.login();
        AlertDialog first = opened();
        // A second login while the first dialog is still open sends nothing to the host; nothing
        // is logged until a button is chosen.
        user.login();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs("UserWrapper").isEmpty());

        choose(first, DialogInterface.BUTTON_POSITIVE);
        // The positive button reports result 2 with the account text: digits, an underscore, then
        // 36 characters of lowercase hex and hyphens.
        assertTrue(logs("UserWrapper").get(0).matches("UserXiaomi result 2 \\d+_[0-9a-f-]{36}"));
        user.login();
        // Cancelling a fresh sign-in reports result 6 with a null message.
        choose(opened(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("UserXiaomi result 6 null", logs("UserWrapper").get(1));
    }

    @Test
    public void failedLoginSends5() throws Exception {
        // Clearing MiCommplatform's private appInfo by reflection makes login report result 5. The
        // finally block puts the original object back so later tests still find it set.
        Field appInfo = MiCommplatform.class.getDeclaredField("appInfo");
        appInfo.setAccessible(true);
        MiAppInfo started = (MiAppInfo) appInfo.get(MiCommplatform.getInstance());
        appInfo.set(MiCommplatform.getInstance(), null);
        try {
            user.login();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList("UserXiaomi result 5 null"), logs("UserWrapper"));
        } finally {
            appInfo.set(MiCommplatform.getInstance(), started);
        }
    }

    @Test
    public void logoutEndsTheProcessOnExitAndNothingOnStay() {
        user.logout();
        // The negative button keeps the process alive and the positive one kills it. Neither
        // choice logs anything for the host.
        choose(opened(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        user.logout();
        choose(opened(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(Collections.emptyList(), logs("UserWrapper"));
    }
}
