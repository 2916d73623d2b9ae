/*
 * True only for a non-empty path that names an existing file or directory; null and "" return
 * false without touching the disk.
 */
package com.miui.zeus.mimo.sdk.utils.file;

import android.text.TextUtils;

import java.io.File;

public class ApkUtils {
    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
