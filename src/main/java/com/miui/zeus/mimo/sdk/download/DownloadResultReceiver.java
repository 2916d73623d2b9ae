/*
 * Turns download-install result broadcasts for one package into AdDownloadListener callbacks.
 * onReceive drops intents that have no action, another action, or another packageName extra. It
 * then reads errorCode, progress and status on the background executor and maps them: 1 is start,
 * 2 is success, -2 is failure, and 5 means progress when status is -2 or a pause when status is
 * -3. Callbacks pass null for the controller, and on success also for the path.
 */
package com.miui.zeus.mimo.sdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.utils.BackgroundExecutor;
import com.miui.zeus.mimo.sdk.utils.Logger;

public class DownloadResultReceiver extends BroadcastReceiver {
    private static final String logTag = "DownloadResultReceiver";
    /**
     * Only one listener at a time. setListener ignores null, so clearListener is the only way to
     * detach one.
     */
    private AdDownloadListener listener;
    private String packageName;

    public DownloadResultReceiver(String packageName) {
        this.packageName = packageName;
    }

    private void notifyProgress(int progress) {
        Logger.debug(logTag, "onDownloadingProgress");
        if (listener != null) {
            listener.onDownloadProgress(null, progress);
        }
    }

    private void notifyStart() {
        Logger.debug(logTag, "onDownloadStart");
        if (listener != null) {
            listener.onDownloadStart(null);
        }
    }

    private void notifySuccess() {
        Logger.debug(logTag, "onDownloadSuccess");
        if (listener != null) {
            listener.onDownloadSuccess(null, null);
        }
    }

    private void notifyFail() {
        Logger.debug(logTag, "onDownloadFail");
        if (listener != null) {
            listener.onDownloadFailed(null);
        }
    }

    private void notifyPause() {
        Logger.debug(logTag, "onDownloadPause");
        if (listener != null) {
            listener.onDownloadPaused(null);
        }
    }

    public void clearListener() {
        listener = null;
    }

    public void setListener(AdDownloadListener listener) {
        if (listener == null) {
            return;
        }
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        if (!"com.xiaomi.market.DOWNLOAD_INSTALL_RESULT".equals(intent.getAction())) {
            return;
        }
        // Compares exactly, and a null packageName matches only intents that lack the extra.
        if (!TextUtils.equals(packageName, intent.getStringExtra("packageName"))) {
            return;
        }
        // Extras are read and listeners are called on the background pool, not on the main thread.
        // The intent is final so the task can read it.
        BackgroundExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A missing extra defaults to Integer.MIN_VALUE, which matches no case and so is
                // ignored.
                int errorCode = intent.getIntExtra("errorCode", Integer.MIN_VALUE);
                int progress = intent.getIntExtra("progress", Integer.MIN_VALUE);
                int status = intent.getIntExtra("status", Integer.MIN_VALUE);
                // Codes not listed here, and statuses other than -2 and -3 under code 5, produce
                // no callback.
                switch (errorCode) {
                    // code 5 carries the download state in "status"
                    case 5:
                        switch (status) {
                            case -2:
                                // progress is forwarded as received; if the extra is missing,
                                // listeners get Integer.MIN_VALUE.
                                notifyProgress(progress);
                                break;
                            case -3:
                                notifyPause();
                                break;
                        }
                        break;
                    case 1:
                        notifyStart();
                        break;
                    case 2:
                        notifySuccess();
                        break;
                    case -2:
                        notifyFail();
                        break;
                }
            }
        });
    }
}
