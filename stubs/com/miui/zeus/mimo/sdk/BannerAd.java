// Stand-in for the ad service's banner format, which this project holds no code for (an ad
// service is not rebuilt here). It loads at once (an empty code id fails) and shows a plain banner
// whose text is the ad and whose "Close" control dismisses it.
package com.miui.zeus.mimo.sdk;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BannerAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void loadAd(final String codeId, final BannerLoadListener listener) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(codeId)) {
                    listener.onAdLoadFailed(-1, "empty code id");
                } else {
                    listener.onBannerAdLoadSuccess();
                }
            }
        });
    }

    public void showAd(final ViewGroup container, final BannerInteractionListener listener) {
        final LinearLayout banner = new LinearLayout(container.getContext());
        banner.setBackgroundColor(Color.rgb(0x1E, 0x88, 0xE5));
        banner.setMinimumHeight(120);
        TextView ad = new TextView(container.getContext());
        ad.setText("Banner ad");
        ad.setTextColor(Color.WHITE);
        ad.setPadding(24, 24, 24, 24);
        TextView close = new TextView(container.getContext());
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(Color.rgb(0x0D, 0x47, 0xA1));
        close.setPadding(24, 24, 24, 24);
        banner.addView(ad, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        banner.addView(close);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click here only reports onAdClick, while the ad service's real banner also
                // opens the ad's landing page.
                listener.onAdClick();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(banner);
                listener.onAdDismiss();
            }
        });
        container.addView(banner);
        // Rendering cannot fail in this stub, so onRenderFail is never called, unlike the ad
        // service's real banner, which reports a failed render through it.
        listener.onRenderSuccess();
        listener.onAdShow();
    }

    public interface BannerLoadListener {
        void onAdLoadFailed(int errorCode, String errorMessage);

        void onBannerAdLoadSuccess();
    }

    public interface BannerInteractionListener {
        void onAdClick();

        void onAdShow();

        void onAdDismiss();

        void onRenderFail(int errorCode, String errorMessage);

        void onRenderSuccess();
    }
}
