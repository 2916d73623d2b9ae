/*
 * On app startup, initializes the Xiaomi game-center SDK with the app's id and key, then the Mimo
 * SDK; a listener logs completion and flips a shared static flag when the SDK's splash ends.
 */
package com.galdetix.szds.mi;

import android.app.Application;
import android.util.Log;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.List;

/**
 * Application class.
 */
public class MyApplication extends Application {
    /**
     * Starts false and only the splash-end callback sets it; being public static, any code can
     * poll it.
     */
    public static boolean splashFinished; // 标识「启动开屏」是否已执行完毕

    @Override
    public void onCreate() {
        super.onCreate();
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_APP_ID");
        appInfo.setAppKey("YOUR_APP_KEY");
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> processList,
                                          int mainpro) {
                Log.i("xmxyg", "Init success");
            }

            @Override
            public void onMiSplashEnd() {
                // Nothing here resets the flag, so it stays true for the rest of the process.
                MyApplication.splashFinished = true;
            }
        });
        // Called as soon as MiCommplatform.Init returns, independent of the listener callbacks.
        MimoSdk.init(this);
    }

}
