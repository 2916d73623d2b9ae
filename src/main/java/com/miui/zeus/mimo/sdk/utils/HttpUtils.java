/*
 * Blocking GET used by AdLoader and ResourceManager from background threads; Android rejects
 * network calls on the main thread. It streams the body into the caller's stream, and the caller
 * opens and closes that stream.
 */
package com.miui.zeus.mimo.sdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    /**
     * Writes the body of a GET of url to out; any answer but 200 is an IOException.
     */
    public static void get(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode sends the request. Any status other than 200, including 204 or 206,
            // throws, and nothing is written to out.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1. With a non-empty buffer, read never
                // returns 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            connection.disconnect();
        }
    }
}
