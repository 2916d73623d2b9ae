// Stand-in for the game's plug-in host (not served anywhere): hands a user result to the game,
// which here is its log line: plug-in, code and message.
package com.cocos.sdkhub.framework.wrapper;

import android.util.Log;

import com.cocos.sdkhub.framework.ifs.InterfaceUser;

public class UserWrapper {
    public static void onUserResult(InterfaceUser adapter, int code, String msg) {
        Log.i("UserWrapper", adapter.getClass().getSimpleName() + " result " + code + " " + msg);
    }
}
