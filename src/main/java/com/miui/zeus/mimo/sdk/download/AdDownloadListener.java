/*
 * Callbacks for one ad's APK download, from start through progress or pause to success with the
 * saved file path, or to failure.
 */
package com.miui.zeus.mimo.sdk.download;

/**
 * Hears how an ad's APK download goes. The controller is null when the market app reports.
 */
public interface AdDownloadListener {
    void onDownloadStart(DownloadController controller);

    void onDownloadProgress(DownloadController controller, int progress);

    void onDownloadPaused(DownloadController controller);

    void onDownloadSuccess(DownloadController controller, String filePath);

    void onDownloadFailed(DownloadController controller);
}
