/*
 * Maps a template number to a layout resource looked up by name at run time; for example, 3 looks
 * up mimo_interstitial_template_3.
 */
package com.miui.zeus.mimo.sdk.utils;

public class AdTemplateUtils {
    /**
     * The layout named for the template, mimo_interstitial_template_&lt;template&gt;, or 0 when the
     * app has none.
     */
    public static int getLayoutType(int template) {
        return ResourceIds.getLayoutId("mimo_interstitial_template_" + template);
    }
}
