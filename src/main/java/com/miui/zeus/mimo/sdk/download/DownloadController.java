/*
 * Downloads one APK through the system DownloadManager and reports how it goes to a single
 * AdDownloadListener. startDownload fails at once if there is no download directory or URL, and
 * succeeds at once if a file with the URL-derived name already exists. Otherwise it enqueues a
 * request and registers a DownloadProgressObserver. The observer runs on the main thread and
 * queries its download's row on every change to the downloads provider. It turns status changes
 * into start, progress, pause, success or failure callbacks and updates the public status,
 * downloading and filePath fields, which DownloadControllerCache reads.
 */
package com.miui.zeus.mimo.sdk.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.StorageUtils;
import com.miui.zeus.mimo.sdk.utils.UrlUtils;
import com.miui.zeus.mimo.sdk.utils.cleanup.FileCleaner;
import com.miui.zeus.mimo.sdk.utils.file.ApkUtils;

public class DownloadController {
    private static final String logTag = "DownloadController";
    private DownloadManager downloadManager;

    /**
     * Holds the last DownloadManager status the observer read. It reads as pending before any
     * query.
     */
    public int status = DownloadManager.STATUS_PENDING;
    /**
     * Set only once the observer sees the download running, and cleared when observing stops.
     * DownloadControllerCache checks it before starting a download.
     */
    public boolean downloading;
    /**
     * Set only when the observer sees a successful download; a cached-file hit reports its path
     * without setting this field.
     */
    public String filePath;

    private Context context;
    private AdDownloadListener listener;
    private Handler handler;
    private long downloadId;

    public DownloadController(Context context) {
        // Keeping the application context means the controller never holds on to the shorter-lived
        // context it was given.
        this.context = context.getApplicationContext();
        downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloading = false;
        // Observers are built with this main-looper handler, so their onChange calls, status
        // updates and listener calls all run on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    private void notifyProgress(int progress) {
        if (listener != null) {
            listener.onDownloadProgress(this, progress);
        }
    }

    /**
     * Uses the same file name that startDownload gives the request: the URL-derived name plus
     * .apk, looked up in the download directory. If that file exists, it reports success with its
     * path and returns true, and nothing is downloaded.
     */
    private boolean useCachedFile(String adUrl) {
        String fileName = UrlUtils.toFileName(adUrl) + ".apk";
        String downloadPath = StorageUtils.getDownloadDir(context);
        if (downloadPath != null) {
            String fileNamePath = downloadPath + "/" + fileName;
            if (ApkUtils.fileExists(fileNamePath)) {
                notifySuccess(fileNamePath);
                return true;
            }
        }
        return false;
    }

    private void notifySuccess(String fileNamePath) {
        if (listener != null) {
            listener.onDownloadSuccess(this, fileNamePath);
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onDownloadStart(this);
        }
    }

    private void notifyPaused() {
        if (listener != null) {
            listener.onDownloadPaused(this);
        }
    }

    private void notifyFailed() {
        if (listener != null) {
            listener.onDownloadFailed(this);
        }
    }

    /**
     * Works on filePath, which only the observer's success branch sets.
     */
    public void deleteFile() {
        if (ApkUtils.fileExists(filePath)) {
            FileCleaner.delete(context, filePath);
        }
    }

    public void setListener(AdDownloadListener listener) {
        this.listener = listener;
    }

    public void startDownload(String url, String title) {

        // Both checks come first, so a missing directory or empty URL is reported as a failure
        // without touching DownloadManager.
        if (StorageUtils.getDownloadDir(context) == null || TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onDownloadFailed(this);
            }
            return;
        }

        if (useCachedFile(url)) {
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // When there is no title, the current time in milliseconds becomes the notification title.
        request.setTitle(TextUtils.isEmpty(title) ? String.valueOf(System.currentTimeMillis()) : title);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setDestinationInExternalPublicDir("mimoDownload", UrlUtils.toFileName(url) + ".apk");
        // The returned id names the row the observer will query.
        downloadId = downloadManager.enqueue(request);
        // The observer watches the whole downloads tree, including descendants, and filters by id
        // when it queries. The id and name are passed in, so each observer keeps its own even if
        // this method is called again.
        context.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true,
                new DownloadProgressObserver(downloadId, UrlUtils.toFileName(url) + ".apk"));
    }

    /**
     * An inner class, so it can use the controller's handler, manager, context, listener and
     * public fields.
     */
    public class DownloadProgressObserver extends ContentObserver {

        private long downloadId;
        private String fileName;

        public DownloadProgressObserver(long downloadId, String fileName) {
            super(handler);
            this.downloadId = downloadId;
            this.fileName = fileName;
        }

        /**
         * Clears the running flag and this observer's own id, then unregisters it. Called on
         * success, on failure and when the row is gone, so no more updates arrive after a final
         * state.
         */
        private void stopObserving() {
            downloading = false;
            downloadId = 0;
            context.getContentResolver().unregisterContentObserver(this);
        }

        private void updateStatus() {
            Cursor cursor = null;
            try {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                cursor = downloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    Logger.debug(logTag, "downloadStatus: ", downloadStatus);
                    // Final states stop observing before notifying, so the listener gets no
                    // further updates from this observer.
                    if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        stopObserving();
                        Logger.warn(logTag, "STATUS_SUCCESSFUL in");
                        String downloadPath = StorageUtils.getDownloadDir(context);
                        // With no download directory, success goes unreported and filePath stays
                        // unset.
                        if (downloadPath != null) {
                            filePath = downloadPath + "/" + fileName;
                            notifySuccess(filePath);
                        }
                    } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                        stopObserving();
                        notifyFailed();
                    } else if (downloadStatus == DownloadManager.STATUS_RUNNING) {
                        Logger.debug(logTag, "STATUS_RUNNING");
                        // The first running update only sets downloading and reports the start.
                        // Progress is reported from the next running update on.
                        if (downloading) {
                            Logger.debug(logTag, "downloadedBytes: ", downloadedBytes, " totalBytes: ", totalBytes);
                            // The total size may not be known at first, so progress waits for a
                            // positive total. Multiplying in long before dividing keeps the
                            // integer result exact: 2,500,000 of 10,000,000 bytes gives
                            // 250,000,000 / 10,000,000 = 25.
                            if (totalBytes > 0) {
                                int progress = (int) ((downloadedBytes * 100) / totalBytes);
                                notifyProgress(progress);
                            }
                        } else {
                            downloading = true;
                            notifyStart();
                        }
                    } else if (downloadStatus == DownloadManager.STATUS_PAUSED) {
                        notifyPaused();
                    }
                    // Records every status read, including pending, which triggers no callback.
                    status = downloadStatus;
                } else if (cursor != null) {
                    // The row is gone: the user cancelled or removed the download.
                    stopObserving();
                }
            } catch (Exception e) {
                // Query errors are logged and swallowed; the next change notification queries
                // again.
                Logger.warn(logTag, "updateDownloadStatus e : ", e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        Logger.warn(logTag, "updateDownloadStatus close exception e : ", e);
                    }
                }
            }
        }

        /**
         * Any change under the downloads tree triggers a new query, including changes to other
         * downloads.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            updateStatus();
        }
    }
}
