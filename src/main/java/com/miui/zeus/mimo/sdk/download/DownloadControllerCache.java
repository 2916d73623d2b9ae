/*
 * Keeps one DownloadController per ad for the whole process, so repeated requests for the same ad
 * share one download. obtain creates or reuses the controller, attaches the caller's listener
 * wrapped in a ListenerDelegate, and starts the download unless it is already running. On success
 * or failure the delegate removes the controller from the cache before forwarding the event. The
 * next obtain for that ad then builds a new controller.
 */
package com.miui.zeus.mimo.sdk.download;

import android.content.Context;

import androidx.annotation.NonNull;

import com.miui.zeus.mimo.sdk.load.model.AdInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadControllerCache<T extends AdInfo> {
    // Clicks obtain on the background pool; finished downloads leave from the main thread.
    private Map<T, DownloadController> controllers = new ConcurrentHashMap<>();

    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile DownloadControllerCache instance;

    private DownloadControllerCache() {

    }

    public static DownloadControllerCache getInstance() {
        if (instance == null) {
            synchronized (DownloadControllerCache.class) {
                if (instance == null) {
                    instance = new DownloadControllerCache();
                }
            }
        }
        return instance;
    }

    /**
     * Keys are AdInfo objects, so reuse depends on AdInfo's equals and hashCode. A null listener
     * keeps whatever listener the controller already had.
     */
    public DownloadController obtain(Context context, @NonNull T adInfo, AdDownloadListener listener) {
        AdDownloadListener delegate = null;
        if (listener != null) {
            delegate = new ListenerDelegate(listener);
        }
        DownloadController controller = controllers.get(adInfo);
        if (controller == null) {
            controller = new DownloadController(context);
            controllers.put(adInfo, controller);
        }
        // The latest caller's listener hears the cached controller from now on.
        if (delegate != null) {
            controller.setListener(delegate);
        }

        // A controller whose observer reports the download running is returned as is. Otherwise
        // startDownload runs, which may report success at once from a cached file.
        if (!controller.downloading) {
            controller.startDownload(adInfo.getDownloadUrl(), adInfo.getTitle());
        }
        return controller;
    }

    /**
     * An inner class, so it can remove entries from the outer cache's map.
     */
    private class ListenerDelegate implements AdDownloadListener {

        private AdDownloadListener delegate;

        public ListenerDelegate(@NonNull AdDownloadListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onDownloadFailed(DownloadController controller) {
            // A finished download leaves the cache, so neither it nor its listener is kept.
            controllers.values().remove(controller);
            delegate.onDownloadFailed(controller);
        }

        @Override
        public void onDownloadProgress(DownloadController controller, int progress) {
            delegate.onDownloadProgress(controller, progress);
        }

        @Override
        public void onDownloadSuccess(DownloadController controller, String filePath) {
            // values().remove drops one entry mapped to this controller, the same as on failure.
            controllers.values().remove(controller);
            delegate.onDownloadSuccess(controller, filePath);
        }

        @Override
        public void onDownloadPaused(DownloadController controller) {
            delegate.onDownloadPaused(controller);
        }

        @Override
        public void onDownloadStart(DownloadController controller) {
            delegate.onDownloadStart(controller);
        }
    }
}
