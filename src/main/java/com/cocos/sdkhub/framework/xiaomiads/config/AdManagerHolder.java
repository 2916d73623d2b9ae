/*
 * Turns on the Mimo SDK's debug and staging modes during init whenever the public debug flag was
 * set beforehand, and does so again on every later init call.
 */
package com.cocos.sdkhub.framework.xiaomiads.config;

import android.content.Context;

import com.miui.zeus.mimo.sdk.MimoSdk;

public class AdManagerHolder {
    private static boolean sInit;
    public static boolean debug;

    private static void doInit(Context context) {
        if (!sInit) {
            sInit = true;
        }
        if (debug){
            // 测试模式
            MimoSdk.setDebugOn(true);
            MimoSdk.setStagingOn(true);
        }

    }

    public static void init(Context context) {
        doInit(context);
    }
}
