// Stand-in for the game-center sign-in service's client (a sign-in service is not rebuilt here).
// Init reports this app's process and, at once, the end of a splash it does not show; login and
// exit ask the player in a plain dialog. Codes: login 0 signed in, -12 cancelled, -18006 a login
// already open, -102 no Init; exit 10001 exit, 10002 stay.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

import java.util.Collections;
import java.util.Random;
import java.util.UUID;

public class MiCommplatform {
    private static final MiCommplatform INSTANCE = new MiCommplatform();

    /**
     * Drawn once per process, so every launch of the app signs in as a new random player, unlike
     * the real service, whose uid is the account's own fixed id.
     */
    private final String uid = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));
    private MiAppInfo appInfo;
    private Dialog loginDialog;

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public static void Init(Context context, MiAppInfo appInfo, final OnInitProcessListener listener) {
        INSTANCE.appInfo = appInfo;
        listener.finishInitProcess(Collections.singletonList(context.getApplicationInfo().processName), Process.myPid());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onMiSplashEnd();
            }
        });
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        if (appInfo == null) {
            listener.finishLoginProcess(-102, null);
            return;
        }
        if (loginDialog != null && loginDialog.isShowing()) {
            listener.finishLoginProcess(-18006, null);
            return;
        }
        loginDialog = new AlertDialog.Builder(activity)
                .setMessage("Sign in to play?")
                .setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The session id is a fresh random UUID that no server issued, where the
                        // real service returns one from its sign-in servers.
                        listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString()));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.finishLoginProcess(-12, null);
                    }
                })
                .setCancelable(false)
                .show();
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit(10001);
                    }
                })
                .setNegativeButton("Stay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit(10002);
                    }
                })
                .setCancelable(false)
                .show();
    }
}
