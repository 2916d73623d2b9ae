// Stand-in for the game's plug-in host (not served anywhere): hands an ads result to the game,
// which here is its log line: plug-in, code and message.
package com.cocos.sdkhub.framework.wrapper;

import android.util.Log;

import com.cocos.sdkhub.framework.ifs.InterfaceAds;

public class AdsWrapper {
    public static void onAdsResult(InterfaceAds adapter, int code, String msg) {
        Log.i("AdsWrapper", adapter.getClass().getSimpleName() + " result " + code + " " + msg);
    }
}
