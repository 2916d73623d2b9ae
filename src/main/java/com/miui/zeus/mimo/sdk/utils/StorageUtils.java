/*
 * Finds the shared download folder, checking the external storage state first. It does not create
 * the folder.
 */
package com.miui.zeus.mimo.sdk.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
    /**
     * The public mimoDownload folder that direct APK downloads go to, or null when external storage
     * is unavailable.
     */
    public static String getDownloadDir(Context context) {
        // Any state other than mounted, such as mounted read-only, gives null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory("mimoDownload");
        return dir == null ? null : dir.getAbsolutePath();
    }
}
