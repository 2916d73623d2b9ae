/*
 * Turns a URL into a fixed-length file name. The 16 MD5 bytes become 32 characters drawn only from
 * 0-9 and a-f. The same URL always gives the same name.
 */
package com.miui.zeus.mimo.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UrlUtils {
    /**
     * A file name that stands for the URL: the hex MD5 of it.
     */
    public static String toFileName(String url) {
        try {
            // A null url throws here, which is why getCachedPath checks for null first.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // %02x pads to two digits and treats a negative byte as unsigned: 10 gives "0a"
                // and -1 gives "ff".
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is among the digests every Java platform is required to provide, so this branch
            // is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
