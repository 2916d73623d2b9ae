/*
 * Static log whose tags all carry the "MimoSdk-" prefix. join concatenates its arguments with no
 * separator, so callers add their own spaces. error moves a trailing Throwable out of the message
 * and into Log.e, which prints its stack.
 */
package com.miui.zeus.mimo.sdk.utils;

import android.util.Log;

/**
 * The SDK's log. Each call joins its arguments into one line; debug lines are written only once
 * debug is on, and an error whose last argument is a Throwable logs it with its stack.
 */
public class Logger {
    private static final String PREFIX = "MimoSdk-";
    /**
     * volatile, so setDebugOn on one thread is seen by debug calls on others.
     */
    private static volatile boolean debugOn = false;

    public static void setDebugOn(boolean on) {
        debugOn = on;
    }

    private static String join(Object... args) {
        StringBuilder builder = new StringBuilder();
        for (Object arg : args) {
            // append(Object) writes "null" for a null argument, so join never throws on nulls.
            builder.append(arg);
        }
        return builder.toString();
    }

    public static void debug(String tag, Object... args) {
        if (debugOn) {
            Log.d(PREFIX + tag, join(args));
        }
    }

    public static void info(String tag, Object... args) {
        Log.i(PREFIX + tag, join(args));
    }

    public static void warn(String tag, Object... args) {
        Log.w(PREFIX + tag, join(args));
    }

    public static void error(String tag, Object... args) {
        // For example, error("T", "download failed: ", url, " ", e) logs "download failed: " plus
        // the url and a space, with e's stack. A Throwable in any other position is only appended
        // as text, and no arguments give an empty message.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            Object[] message = new Object[args.length - 1];
            System.arraycopy(args, 0, message, 0, message.length);
            Log.e(PREFIX + tag, join(message), (Throwable) args[args.length - 1]);
        } else {
            Log.e(PREFIX + tag, join(args));
        }
    }
}
