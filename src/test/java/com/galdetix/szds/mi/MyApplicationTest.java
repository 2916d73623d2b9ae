/*
 * Checks three things about the application Robolectric creates. It has registered itself with
 * AppContext. It has logged one init success line. It flags the splash end once the main looper
 * runs its pending work.
 */
package com.galdetix.szds.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.miui.zeus.mimo.sdk.TestAdServer;
import com.miui.zeus.mimo.sdk.utils.AppContext;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void startStartsTheAdSdkAndTheSignInServiceAndHearsTheSplashEnd() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        assertSame(application, AppContext.getApplication());
        // Exactly one init line under that tag shows the start ran once for this application.
        assertEquals(Collections.singletonList("Init success"), TestAdServer.logs("xmxyg"));
        // Earlier tests in this class loader may have set it; the end of this start's splash is pending.
        MyApplication.splashFinished = false;
        shadowOf(Looper.getMainLooper()).idle();
        // Only work still queued on the main looper can turn the flag back on, and idle runs that
        // work.
        assertTrue(MyApplication.splashFinished);
    }
}
