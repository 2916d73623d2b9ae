/*
 * Result interface for AdLoader. For each request AdLoader posts exactly one of these through
 * MainThreadHelper, and onSuccess can receive an empty list.
 */
package com.miui.zeus.mimo.sdk.load;

import com.miui.zeus.mimo.sdk.load.model.AdInfo;
import com.miui.zeus.mimo.sdk.utils.error.AdError;

import java.util.List;

/**
 * Told on the main thread of the ads the server gave, or of why there are none.
 */
public interface AdLoadCallback {
    void onFailure(AdError error);

    void onSuccess(List<AdInfo> list);
}
