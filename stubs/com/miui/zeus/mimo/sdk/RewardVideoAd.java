// Stand-in for the ad service's rewarded video format, which this project holds no code for (an
// ad service is not rebuilt here). It loads at once (an empty code id fails); a show covers the
// activity with a plain layer that "plays" for VIDEO_MILLIS and then completes, and whose "Close"
// control dismisses it. A show with no loaded ad, or over a finishing activity, fails.
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class RewardVideoAd {
    public static final long VIDEO_MILLIS = 5000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public void loadAd(final String codeId, final RewardVideoLoadListener listener) {
        loaded = false;
        // The outcome is posted to the main thread, so listeners always hear back after loadAd
        // returns, but no request is made, unlike the real service, which fetches an ad from its
        // servers.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(codeId)) {
                    listener.onAdLoadFailed(-1, "empty code id");
                    return;
                }
                listener.onAdRequestSuccess();
                loaded = true;
                listener.onAdLoadSuccess();
            }
        });
    }

    public void showAd(Activity activity, final RewardVideoInteractionListener listener) {
        if (!loaded || activity == null || activity.isFinishing()) {
            listener.onAdFailed("no ad to show");
            return;
        }
        loaded = false;
        final FrameLayout layer = new FrameLayout(activity);
        layer.setBackgroundColor(Color.BLACK);
        TextView video = new TextView(activity);
        video.setText("Rewarded video");
        video.setTextColor(Color.WHITE);
        layer.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        TextView close = new TextView(activity);
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.DKGRAY);
        close.setPadding(24, 24, 24, 24);
        layer.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final Runnable completion = new Runnable() {
            @Override
            public void run() {
                listener.onVideoComplete();
            }
        };
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClick();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MAIN.removeCallbacks(completion);
                ((ViewGroup) layer.getParent()).removeView(layer);
                listener.onAdDismissed();
            }
        });
        listener.onAdPresent();
        listener.onVideoStart();
        MAIN.postDelayed(completion, VIDEO_MILLIS);
    }

    public interface RewardVideoLoadListener {
        void onAdRequestSuccess();

        void onAdLoadSuccess();

        void onAdLoadFailed(int errorCode, String errorMessage);
    }

    public interface RewardVideoInteractionListener {
        void onAdPresent();

        void onAdClick();

        void onVideoStart();

        void onVideoPause();

        void onPicAdEnd();

        void onVideoComplete();

        void onAdFailed(String message);

        void onAdDismissed();
    }
}
