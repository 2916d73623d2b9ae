/*
 * Looks up resources by name and type in the app's own package through getIdentifier. Every call
 * reads AppContext, so MimoSdk.init must come first.
 */
package com.miui.zeus.mimo.sdk.utils;

/**
 * Resource ids of the app by name, since the SDK has no R class of its own; 0 when absent.
 */
public class ResourceIds {
    private static int getIdentifier(String name, String type) {
        return AppContext.getContext().getResources().getIdentifier(name, type, AppContext.getContext().getPackageName());
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static String getString(String name) {
        // An absent name gives id 0, and getString then throws Resources.NotFoundException rather
        // than returning null.
        return AppContext.getContext().getString(getIdentifier(name, "string"));
    }
}
