/*
 * Connects the Xiaomi game center login and exit flows to the plugin user interface. login and
 * logout both post their work to the main thread and call MiCommplatform with the stored context
 * cast to Activity. The SDK callback codes are turned into plugin result codes and passed to
 * UserWrapper through result. All other interface methods are empty or return null or false.
 */
package com.cocos.sdkhub.framework.xiaomiuser;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cocos.sdkhub.framework.PluginWrapper;
import com.cocos.sdkhub.framework.ifs.InterfaceUser;
import com.cocos.sdkhub.framework.wrapper.UserWrapper;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.Hashtable;

public class UserXiaomi implements InterfaceUser{

    private static final String LOG_TAG = "UserXiaomi";
    /**
     * Must be an Activity, because login and logout cast it; any other Context fails with a
     * ClassCastException inside the main-thread runnable.
     */
    private Context mContext;

    public UserXiaomi(Context context)
    {
        mContext = context;
        Log.i(LOG_TAG, "UserXiaomi");
    }



    @Override
    public void showToolBar(int place) {

    }

    @Override
    public void hideToolBar() {

    }

    @Override
    public void login() {
        // The SDK login is started from the main thread through PluginWrapper; the result arrives
        // later in the listener, not as a return value.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MiCommplatform.getInstance().miLogin((Activity)mContext, new OnLoginProcessListener() {
                    @Override
                    public void finishLoginProcess(int code, MiAccountInfo miAccountInfo) {
                        // SDK code 0 maps to result 2 and -12 maps to 6. -18006 produces no result
                        // at all. -102 and every unlisted code map to 5.
                        switch (code) {
                            case(0) :{
                                // 登录成功。
                                // miAccountInfo 是用户的帐户信息。
                                String uid = miAccountInfo.getUid();
                                String sessionId = miAccountInfo.getSessionId();
                                // The message joins uid and session id with an underscore, so uid
                                // "123" and session "abc" give "123_abc".
                                result(2, uid + "_" + sessionId);
                                break;

                            }
                            case(-12) : {
                                result(6, null);
                                break;
                            }
                            // The caller gets no callback for this code, so any wait for a login
                            // result stays open.
                            case(-18006) : {
                                // 此状态不回调结果
                                break;
                            }
                            case(-102) :
                            default:{
                                // 登录失败
                                result(5, null);
                                break;
                            }
                        }
                    }
                });
            }
        });

    }

    @Override
    public void submitScore(Hashtable<String, String> stringStringHashtable) {

    }

    @Override
    public void unlockAchievement(Hashtable<String, String> stringStringHashtable) {

    }

    @Override
    public void showLeaderBoard(Hashtable<String, String> stringStringHashtable) {

    }



    @Override
    public void showAchievements(Hashtable<String, String> stringStringHashtable) {

    }

    @Override
    public String getSDKVersion() {
        return null;
    }

    @Override
    public String getPluginId() {
        return null;
    }

    @Override
    public String getPluginVersion()
    {
        return null;
    }
    @Override
    public void logout() {
        // logout runs the SDK app-exit flow rather than a sign-out, and it never reports a result
        // to UserWrapper.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MiCommplatform.getInstance().miAppExit((Activity)mContext, new OnExitListner() {
                    @Override
                    public void onExit(int code) {
                        // Only code 10001 acts, and it kills the whole process; every other exit
                        // code is ignored.
                        if (code == 10001) {
                            Log.i(LOG_TAG, "logout");
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean isFunctionSupported(String s) {
        // Reports every function name as unsupported, so callers should not depend on the empty
        // methods above.
        return false;
    }

    @Override
    public void setUserInfo(Hashtable<String, String> stringStringHashtable) {

    }

    @Override
    public Hashtable<String, String> getUserStateInfo() {
        return null;
    }

    @Override
    public Hashtable<String, String> getUserInfo() {
        return null;
    }

    /**
     * Logs the code and message, then forwards them with this plugin as the source; msg is null
     * for every outcome except a successful login.
     */
    public void result(int code, final String msg)
    {
        Log.i(LOG_TAG, "result( " + code + ", " + msg + ") invoked!");
        UserWrapper.onUserResult(this, code, msg);
    }
}
