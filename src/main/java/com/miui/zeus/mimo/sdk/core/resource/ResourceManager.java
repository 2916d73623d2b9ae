package com.miui.zeus.mimo.sdk.core.resource;

import com.miui.zeus.mimo.sdk.utils.BackgroundExecutor;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A file cache of ad resources, one file per URL. Downloads run off the main thread and every added
 * callback hears how each one ended.
 */
public class ResourceManager {
    private static final String TAG = "ResourceManager";

    private final File dir;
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
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public void addDownloadCallback(DownloadCallback callback) {
        callbacks.add(callback);
    }

    public void removeDownloadCallback(DownloadCallback callback) {
        callbacks.remove(callback);
    }

    public void download(final String url) {
        BackgroundExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = save(url);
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
        File partial = new File(dir, target.getName() + ".tmp");
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return partial.renameTo(target);
        } catch (Exception e) {
            Logger.error(TAG, "download failed: ", url, " ", e);
            partial.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public interface DownloadCallback {
        void onDownloadSuccess(String url);

        void onDownloadFailed(String url);
    }
}
