/*
 * Stateless singleton that routes an ad's open action. An empty deeplink goes to
 * FileCleaner.launchApp. Otherwise it sends a VIEW intent for the parsed URI, limited to the
 * package when one is given. It returns true once startActivity does not throw
 * ActivityNotFoundException.
 */
package com.miui.zeus.mimo.sdk.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.cleanup.FileCleaner;

/**
 * Opens a deeplink, in the given package when there is one; an empty deeplink opens the package
 * itself. False when nothing can open it.
 */
public class DeeplinkHandler {
    private static final String TAG = "DeeplinkHandler";
    private static final DeeplinkHandler INSTANCE = new DeeplinkHandler();

    public static DeeplinkHandler getInstance() {
        return INSTANCE;
    }

    public boolean handleDeeplink(Context context, String deeplink, String packageName) {
        if (TextUtils.isEmpty(deeplink)) {
            // If the package is empty too, launchApp starts nothing and returns false.
            return FileCleaner.launchApp(context, packageName);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        if (!TextUtils.isEmpty(packageName)) {
            // Pinning the package makes the link fail, rather than open in some other app, when
            // that package cannot handle it.
            intent.setPackage(packageName);
        }
        // Needed because the context may not be an activity, such as the application context, and
        // a non-activity context can only start activities in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "nothing opens ", deeplink);
            return false;
        }
    }
}
