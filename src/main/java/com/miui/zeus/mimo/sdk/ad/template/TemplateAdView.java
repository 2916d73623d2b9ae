/*
 * WebView that renders an ad's H5 template from a string and exposes a bridge object to the
 * template's script. Both listener setters must be called before loadTemplate, because the bridge
 * is built from the fields' values at that moment.
 */
package com.miui.zeus.mimo.sdk.ad.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

import com.miui.zeus.mimo.sdk.TemplateAd;

/**
 * A WebView that draws an ad's H5 template; the template calls the TemplateAdJsBridge added under
 * BRIDGE_NAME.
 */
public class TemplateAdView extends WebView {
    public static final String BRIDGE_NAME = "MimoJsBridge";

    private TemplateAd.TemplateAdInteractionListener interactionListener;
    private TemplateAdRenderer.RenderCallback renderCallback;

    public TemplateAdView(Context context) {
        super(context);
    }

    public void setTemplateAdInteractionListener(TemplateAd.TemplateAdInteractionListener listener) {
        interactionListener = listener;
    }

    public void setTemplateUIControllerAdListener(TemplateAdRenderer.RenderCallback callback) {
        renderCallback = callback;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void loadTemplate(String h5Template) {
        getSettings().setJavaScriptEnabled(true);
        // The bridge is handed the listeners held right now, so setter calls made after this line
        // never reach it.
        addJavascriptInterface(new TemplateAdJsBridge(interactionListener, renderCallback), BRIDGE_NAME);
        // With a null base URL, the HTML comes from the given string and nothing is fetched to
        // start the page; the last null leaves no history URL.
        loadDataWithBaseURL(null, h5Template, "text/html", "utf-8", null);
    }
}
