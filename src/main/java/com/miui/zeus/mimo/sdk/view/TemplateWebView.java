/*
 * Two callbacks a template page triggers: a click and a close.
 */
package com.miui.zeus.mimo.sdk.view;

/**
 * What an H5 template can call on the page's JS bridge.
 */
public abstract class TemplateWebView {
    public abstract void onClick();

    public abstract void onClose();
}
