/*
 * Public entry point for H5-template ads: a thin wrapper whose load, show and destroy all go to
 * one TemplateAdManager held per instance. Load reports through TemplateAdLoadListener, and show
 * places the ad in the given container and reports display, click, dismissal and render failure.
 */
package com.miui.zeus.mimo.sdk;

import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.template.TemplateAdManager;

/**
 * An ad drawn by its H5 template: load it, then show it in a container.
 */
public class TemplateAd {
    private final TemplateAdManager manager = new TemplateAdManager();

    public void load(String adId, TemplateAdLoadListener listener) {
        manager.load(adId, listener);
    }

    public void show(ViewGroup container, TemplateAdInteractionListener listener) {
        manager.show(container, listener);
    }

    public void destroy() {
        manager.destroy();
    }

    public interface TemplateAdLoadListener {
        void onAdLoaded();

        void onAdLoadFailed(int errorCode, String errorMessage);
    }

    public interface TemplateAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdDismissed();

        void onAdRenderFailed(int errorCode, String errorMessage);
    }
}
