/*
 * Lazily builds the single ResourceManager, with its folder mimo_resources under the app's cache
 * dir. The method is synchronized so that concurrent first calls create only one instance. It
 * reads AppContext, so MimoSdk.init must already have run.
 */
package com.miui.zeus.mimo.sdk.core.resource;

import com.miui.zeus.mimo.sdk.utils.AppContext;

import java.io.File;

public class ResourceManagerFactory {
    private static ResourceManager instance;

    /**
     * The one resource cache, in the app's cache folder.
     */
    public static synchronized ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager(new File(AppContext.getContext().getCacheDir(), "mimo_resources"));
        }
        return instance;
    }
}
