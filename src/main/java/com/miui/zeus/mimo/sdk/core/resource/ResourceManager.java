/*
 * Caches ad resource files in one folder and names each file by the MD5 hex of its URL through
 * UrlUtils. The same URL therefore always maps to the same file, and getCachedPath only has to
 * check whether that file exists. download runs save on BackgroundExecutor and then tells every
 * registered DownloadCallback whether that URL succeeded or failed. The callbacks are shared by
 * all downloads, so each callback has to compare the url it receives.
 */
package com.miui.zeus.mimo.sdk.core.resource;

import com.miui.zeus.mimo.sdk.utils.BackgroundExecutor;
import com.miui.zeus.mimo.sdk.utils.HttpUtils;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A file cache of ad resources, one file per URL. Downloads run off the main thread and every added
 * callback hears how each one ended.
 */
public class ResourceManager {
    private static final String TAG = "ResourceManager";

    private final File dir;
    /**
     * Copy-on-write, so a callback that adds or removes callbacks while a download is notifying
     * does not disturb the loop; the loop walks a snapshot.
     */
    private final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();

    ResourceManager(File dir) {
        this.dir = dir;
    }

    private File fileOf(String url) {
        return new File(dir, UrlUtils.toFileName(url));
    }

    /**
     * The cached file's path, or null when the URL is not cached.
     */
    public String getCachedPath(String url) {
        if (url == null) {
            return null;
        }
        File file = fileOf(url);
        // Only the renamed final file counts; a partial ".tmp" file is never returned as cached.
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public void addDownloadCallback(DownloadCallback callback) {
        callbacks.add(callback);
    }

    /**
     * True when the callback was added and is now removed.
     */
    public boolean removeDownloadCallback(DownloadCallback callback) {
        return callbacks.remove(callback);
    }

    public void download(final String url) {
        BackgroundExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = save(url);
                // Runs on the executor thread, not the main thread, and each callback hears the
                // outcome of every URL, including ones it did not start.
                for (DownloadCallback callback : callbacks) {
                    if (ok) {
                        callback.onDownloadSuccess(url);
                    } else {
                        callback.onDownloadFailed(url);
                    }
                }
            }
        });
    }

    // Writes to a temporary file first, so a failed download never looks cached.
    private boolean save(String url) {
        File target = fileOf(url);
        // For a cache name N, the partial file is N.tmp in the same folder, so the rename below
        // stays within one directory.
        File partial = new File(dir, target.getName() + ".tmp");
        try {
            // The result of mkdirs is not checked. If the folder is missing, the FileOutputStream
            // below throws and the catch reports a failure.
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(partial)) {
                HttpUtils.get(url, out);
            }
            // renameTo returns false instead of throwing, so a rename that fails is reported as a
            // failed download.
            return partial.renameTo(target);
        } catch (Exception e) {
            Logger.error(TAG, "download failed: ", url, " ", e);
            // By this point try-with-resources has closed the stream, so the partial file can be
            // removed before failure is reported.
            partial.delete();
            return false;
        }
    }

    public interface DownloadCallback {
        void onDownloadSuccess(String url);

        void onDownloadFailed(String url);
    }
}
