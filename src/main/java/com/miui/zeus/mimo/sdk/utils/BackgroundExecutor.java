/*
 * A cached pool creates threads as needed and reuses idle ones, so concurrent requests and
 * downloads run in parallel with no fixed thread limit.
 */
package com.miui.zeus.mimo.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's one background thread pool: ad requests, resource downloads and click handling run
 * here, off the main thread.
 */
public class BackgroundExecutor {
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
}
