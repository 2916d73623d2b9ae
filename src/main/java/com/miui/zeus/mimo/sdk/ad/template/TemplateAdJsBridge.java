/*
 * Receives click and close events raised by the H5 template's JavaScript and passes each one to
 * two optional sinks. The renderer's RenderCallback is called first, then the app's interaction
 * listener. Either sink may be null and is then skipped.
 */
package com.miui.zeus.mimo.sdk.ad.template;

import android.webkit.JavascriptInterface;

import com.miui.zeus.mimo.sdk.TemplateAd;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.view.TemplateWebView;

public class TemplateAdJsBridge extends TemplateWebView {
    private static final String logTag = "TemplateAdJsBridge";

    private TemplateAd.TemplateAdInteractionListener interactionListener;
    private TemplateAdRenderer.RenderCallback renderCallback;

    public TemplateAdJsBridge(TemplateAd.TemplateAdInteractionListener interactionListener, TemplateAdRenderer.RenderCallback renderCallback) {
        this.interactionListener = interactionListener;
        this.renderCallback = renderCallback;
    }

    @Override
    @JavascriptInterface
    public void onClick() {
        Logger.info(logTag, "H5 ad onClick");
        // The renderer records its CLICK action before the app hears of the click. It also sends
        // the click to its click handler.
        if (renderCallback != null) {
            renderCallback.onClick();
        }
        if (interactionListener != null) {
            interactionListener.onAdClick();
        }
    }

    @Override
    @JavascriptInterface
    public void onClose() {
        Logger.info(logTag, "H5 ad onClose");
        // The renderer is told first, and it posts the view removal to the UI thread, so the app's
        // onAdDismissed can run before the view is actually removed.
        if (renderCallback != null) {
            renderCallback.onClose();
        }
        if (interactionListener != null) {
            interactionListener.onAdDismissed();
        }
    }
}
