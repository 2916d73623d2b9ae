/*
 * Every request holds lock while it binds if needed. It waits for onServiceConnected to store the
 * interface and notify, calls the remote method, and then unbinds in finally if this helper bound.
 * The service field is shared between the binder callbacks and callers under lock. The bound field
 * records whether an unbind is owed.
 */
package com.miui.zeus.mimo.sdk.clickhandler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.miui.systemAdSolution.landingPageV2.service.ILandingPageServiceV2;
import com.miui.zeus.mimo.sdk.utils.Logger;

import java.util.List;

/**
 * Hands deeplinks to the system ad service through a bound interface, binding on demand and
 * unbinding after each request that bound it.
 */
public class MsaDeeplinkHelper {
    /**
     * Written by the connection callbacks and read by requests; null means no usable remote
     * interface.
     */
    private ILandingPageServiceV2 service;
    private Object lock = new Object();
    public static final String TAG = "MsaDeeplinkHelper";
    private Context context;
    /**
     * True only after bindService returned true and before the next request's finally block
     * unbinds.
     */
    private boolean bound;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                synchronized (lock) {
                    service = ILandingPageServiceV2.Stub.asInterface(iBinder);
                    // Wakes a request that is waiting in waitForService so it can recheck
                    // readiness.
                    lock.notifyAll();
                }
            } catch (Exception e) {
                Logger.error(TAG, "onServiceConnected", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.info(TAG, "onServiceDisconnected");
            synchronized (lock) {
                // A disconnect clears the interface, so a later request binds again.
                service = null;
            }
        }
    };

    public MsaDeeplinkHelper(Context context) {
        this.context = context;
    }

    private boolean isSystemAdInstalled(Context context) {
        try {
            if (context != null &&
                    context.getPackageManager() != null) {
                List<ResolveInfo> list = context.getPackageManager().queryIntentServices(buildServiceIntent(), 0);
                // True only when PackageManager resolves at least one service for the intent; any
                // exception counts as not installed.
                if (list != null && list.size() > 0) {
                    Logger.info(TAG, "find the ad service in systemAdSolution.");
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "some exceptions occur when judge if there is the system ad app.", e);
        }
        Logger.error(TAG, "there is no a systemAdSolution app.");
        return false;
    }

    private Intent buildServiceIntent() {
        Intent intentService = new Intent();
        intentService.setAction("miui.intent.action.ad.LANDING_PAGE_SERVICEV2");
        intentService.setPackage("com.miui.systemAdSolution");
        return intentService;
    }

    private void ensureBound() {
        // Binds only when no interface is held.
        if (service == null) {
            bindService();
        }
    }

    private boolean isServiceReady() {
        // Each check queries PackageManager again, so readiness also needs the system ad app to
        // still be present.
        return this.isSystemAdInstalled(context) && service != null;
    }

    // Must be called while holding lock; waits up to one second for the connection.
    private boolean waitForService() throws Exception {
        ensureBound();
        if (!isServiceReady()) {
            // wait releases lock, which lets onServiceConnected enter; after a timeout or early
            // wakeup, readiness is checked once more.
            lock.wait(1000L);
            if (!isServiceReady()) return false;
        }
        return true;
    }

    public void bindService() {
        // Does nothing when the system ad service cannot be resolved, leaving bound unchanged.
        if (this.isSystemAdInstalled(context)) {
            try {
                Intent intent = buildServiceIntent();
                // BIND_AUTO_CREATE starts the service if needed; the returned flag says whether a
                // binding now has to be released.
                bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                Logger.info(TAG, String.valueOf(bound));
            } catch (Exception e) {
                Logger.error(TAG, "could not bind the service.", e);
            }
        }
    }

    public boolean handleDeeplinkViaMsa(String from, String packageName, String deeplinkUrl) {
        try {
            synchronized (lock) {
                // If the service is not ready within the wait, the method returns false so the
                // caller can fall back to opening the deeplink directly.
                if (waitForService()) {
                    Logger.info(TAG, "ready to launch", packageName, "via msa");
                    return service.handleDeeplinkViaMsa(from, packageName, deeplinkUrl);
                }
            }
            return false;
        } catch (Exception e) {
            Logger.error(TAG, "remote handle e : ", e);
            return false;
        } finally {
            // The service is unbound again after every request, also when it has disconnected.
            if (bound) {
                context.unbindService(connection);
                bound = false;
                // Dropping the interface here means the next request binds afresh rather than
                // reusing it.
                service = null;
            }
        }
    }
}
