package com.galdetix.szds.mi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.miui.zeus.mimo.sdk.utils.AppContext;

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
        assertFalse(MyApplication.splashFinished);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MyApplication.splashFinished);
    }
}
