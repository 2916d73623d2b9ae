/*
 * Returns new options on every call, asking for 32-bit ARGB_8888 bitmaps, so a caller can change
 * its copy without affecting others.
 */
package com.miui.zeus.mimo.sdk.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecodeOptions {
    public static BitmapFactory.Options create() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }
}
