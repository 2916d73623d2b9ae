/*
 * Mutable parameters that AdLoader reads. adCount starts at 1, and callback has to be set because
 * AdLoader calls it without a null check.
 */
package com.miui.zeus.mimo.sdk.load.model;

import com.miui.zeus.mimo.sdk.load.AdLoadCallback;

public class AdRequest {
    public String adId;
    public int adCount = 1;
    public int type;
    public AdLoadCallback callback;
}
