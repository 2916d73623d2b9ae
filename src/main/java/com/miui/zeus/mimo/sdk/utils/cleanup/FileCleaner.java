/*
 * Static helpers for what an ad leads to on the device. delete removes a file. getVersionCode
 * returns -1 for a missing app, and isAppInstalled relies on that. launchApp starts a package's
 * launcher activity and is used by DeeplinkHandler for empty deeplinks. installApk exposes the APK
 * through a FileProvider whose authority is the app's package plus ".mimo.fileprovider", which the
 * app's manifest must declare.
 */
package com.miui.zeus.mimo.sdk.utils.cleanup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.miui.zeus.mimo.sdk.utils.Logger;

import java.io.File;

/**
 * Files and apps an ad leads to: deleting a download, installing it, and finding or launching an
 * installed app.
 */
public class FileCleaner {
    private static final String TAG = "FileCleaner";

    public static boolean delete(Context context, String path) {
        // The context is not used. The result is false when the file did not exist or could not be
        // removed.
        return new File(path).delete();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // A version code of 0 still counts as installed; only -1 means missing.
        return getVersionCode(context, packageName) >= 0;
    }

    /**
     * The installed version code, or -1 when the app is missing.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return -1;
        }
        try {
            // On Android 11 and later, apps hidden by package visibility also throw
            // NameNotFoundException here and read as missing.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean launchApp(Context context, String packageName) {
        // null when the package is empty or has no launcher activity, and then false is returned
        // without starting anything.
        Intent intent = TextUtils.isEmpty(packageName) ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // An ActivityNotFoundException thrown here is not caught and reaches the caller.
        context.startActivity(intent);
        return true;
    }

    /**
     * Hands the APK to the system installer through the app's file provider.
     */
    public static void installApk(Context context, String path) {
        try {
            // For the app package com.example.app, the authority is
            // com.example.app.mimo.fileprovider. A path outside the provider's configured roots
            // throws, and the catch below handles it.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".mimo.fileprovider", new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The grant lets the installer read the content URI; NEW_TASK covers contexts that are
            // not activities.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure is only logged, and the caller learns nothing.
            Logger.error(TAG, "installApk", e);
        }
    }
}
