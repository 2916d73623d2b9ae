/*
 * Shows a loaded interstitial AdInfo in a full-screen popup window over an activity and reports
 * its lifecycle to the caller's interaction listener. show registers activity lifecycle callbacks.
 * setupAd then builds the popup, inflates the template layout, fills it as a video or image ad and
 * binds click handlers, after which the popup is placed over the activity's content view. Popup
 * show and dismiss, clicks and video state changes feed the listener, the feedback store and an
 * event logger, and videoPlaying drives pause and resume on activity lifecycle. destroy releases
 * the video, closes the popup, cancels delayed work, unregisters callbacks and restores the
 * fullscreen flag if this class set it.
 */
package com.miui.zeus.mimo.sdk.ad.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.InterstitialAd;
import com.miui.zeus.mimo.sdk.clickhandler.AdClickHandler;
import com.miui.zeus.mimo.sdk.load.model.AdInfo;
import com.miui.zeus.mimo.sdk.feedback.FeedbackStore;
import com.miui.zeus.mimo.sdk.utils.analytics.AdAction;
import com.miui.zeus.mimo.sdk.utils.analytics.AdEventLogger;
import com.miui.zeus.mimo.sdk.utils.AdTemplateUtils;
import com.miui.zeus.mimo.sdk.utils.AppContext;
import com.miui.zeus.mimo.sdk.utils.image.BitmapDecodeOptions;
import com.miui.zeus.mimo.sdk.utils.error.ErrorCode;
import com.miui.zeus.mimo.sdk.utils.Logger;
import com.miui.zeus.mimo.sdk.utils.MainThreadHelper;
import com.miui.zeus.mimo.sdk.utils.ResourceIds;
import com.miui.zeus.mimo.sdk.video.interstitial.InterstitialVideoView;
import com.miui.zeus.mimo.sdk.view.EventRecordRelativeLayout;
import com.miui.zeus.mimo.sdk.view.popup.AdPopupWindow;

public class InterstitialAdPresenter {
    private static final String TAG = "InterstitialAdPresenter";
    private Context context;
    /**
     * Main-looper handler used only for the delayed reveal of the close button, so destroy can
     * cancel that reveal with removeCallbacksAndMessages.
     */
    private Handler handler;

    private AdInfo adInfo;
    private View contentView;
    private AdPopupWindow dialog;
    private View adView;
    /**
     * True between onVideoStart or onVideoResume and onVideoPause or onVideoEnd. The lifecycle
     * callbacks read it to decide whether to pause or resume.
     */
    private boolean videoPlaying = false;

    private EventRecordRelativeLayout eventRecordLayout;

    private InterstitialVideoView videoView;
    private Activity activity;
    /**
     * Set only when setupVideo itself turned on FLAG_FULLSCREEN. destroy therefore clears the flag
     * only if this class added it, and leaves an activity that was already fullscreen unchanged.
     */
    private boolean fullScreenFlagSet = false;

    private InterstitialAd.InterstitialAdInteractionListener listener;

    private AdClickHandler clickHandler;
    private FeedbackStore feedbackStore;
    /**
     * Kept so that a later show, or destroy, can unregister the previous callbacks.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    public InterstitialAdPresenter() {
        context = AppContext.getContext();
        feedbackStore = new FeedbackStore<>(context, "mimosdk_adfeedback");
        clickHandler = new AdClickHandler<>(context, feedbackStore);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Callbacks match on the canonical class name, so any instance of the same activity class
     * triggers them. Video resumes only when not playing and pauses only when playing. Destroying
     * a matching activity runs destroy(). One set of callbacks is registered at a time, and
     * destroy() unregisters it.
     */
    private void registerLifecycleCallbacks(Activity activity) {
        // Without an application no callbacks are registered, and the ad still shows without pause
        // or resume handling.
        Application application = AppContext.getApplication();
        if (application == null) {
            Logger.error(TAG, "application == null");
            return;
        }
        final String activityName = activity.getClass().getCanonicalName();
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (TextUtils.equals(activityName, activity.getClass().getCanonicalName())) {
                    if (videoView != null && !videoPlaying && adInfo.isVideo()) {
                        videoView.resume();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (TextUtils.equals(activityName, activity.getClass().getCanonicalName())) {
                    if (videoView != null && videoPlaying && adInfo.isVideo()) {
                        videoView.pause();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (TextUtils.equals(activityName, activity.getClass().getCanonicalName())) {
                    destroy();
                }
            }
        });
    }

    /**
     * Only clicks carry the touch info gathered by eventRecordLayout, which setupVideo or
     * setupImage assigns. Other actions report just the ad.
     */
    private void reportEvent(AdAction action) {
        if (action == AdAction.CLICK) {
            feedbackStore.report(action, adInfo, eventRecordLayout.getViewEventInfo());
        } else {
            feedbackStore.report(action, adInfo);
        }
    }

    /**
     * The order matters. The popup must exist before inflateLayout, because setupVideo shows it
     * and the video end handler hides it, and adView must be inflated before click listeners are
     * bound.
     */
    private void setupAd() {
        createDialog();
        inflateLayout();
        bindClickListeners();
    }

    /**
     * The popup is created once per presenter and reused across shows. Its window listener turns
     * each show into onAdShown plus a VIEW report, and each dismissal into onAdDismissed plus a
     * CLOSE report. Touches outside the popup do not dismiss it.
     */
    private void createDialog() {
        if (dialog == null) {
            dialog = new AdPopupWindow(context);
            dialog.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setOutsideDismiss(false);
            dialog.setOnWindowListener(new AdPopupWindow.WindowListener() {
                @Override
                public void onShown(AdPopupWindow popupWindow) {
                    onAdShown();
                    reportEvent(AdAction.VIEW);
                }

                @Override
                public void onDismissed(AdPopupWindow popupWindow) {
                    onAdDismissed();
                    reportEvent(AdAction.CLOSE);
                }
            });
        }
    }

    private void inflateLayout() {
        int layout = AdTemplateUtils.getLayoutType(adInfo.getTemplate());
        // A template that maps to layout id 0 falls back to the horizontal interstitial layout.
        if (layout == 0) {
            layout = ResourceIds.getLayoutId("mimo_interstitial_view_horizontal");
        }
        adView = LayoutInflater.from(context).inflate(layout, null);
        if (adInfo.isVideo()) {
            setupVideo();
        } else {
            setupImage();
        }
    }

    private boolean isFullScreen(){
        // True only when all bits of FLAG_FULLSCREEN are set in the activity window's flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Runs on the UI thread because it touches the activity window and views. If the activity is
     * not already fullscreen, it switches it and records that in fullScreenFlagSet. The media
     * controller then maps playback events onto videoPlaying and the listener, before the popup is
     * shown.
     */
    private void setupVideo() {
        MainThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eventRecordLayout = adView.findViewById(ResourceIds.getId("mimo_interstitial_ad_image_layout"));
                videoView = adView.findViewById(ResourceIds.getId("mimo_interstitial_videoview"));
                videoView.setAdInfo(adInfo);
                if (!isFullScreen()){
                    fullScreenFlagSet = true;
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                videoView.setInterstitialMediaController(new InterstitialVideoView.MediaControllerListener() {
                    @Override
                    public void onClick() {
                        onAdClicked();
                    }

                    @Override
                    public void onClose() {
                        dismissDialog();
                    }

                    @Override
                    public void onVideoStart() {
                        videoPlaying = true;
                        if (listener != null) {
                            listener.onVideoStart();
                        }
                    }

                    @Override
                    public void onVideoPause() {
                        videoPlaying = false;
                        if (listener != null) {
                            listener.onVideoPause();
                        }
                    }

                    @Override
                    public void onVideoResume() {
                        videoPlaying = true;
                        if (listener != null) {
                            listener.onVideoResume();
                        }
                    }

                    @Override
                    public void onVideoEnd() {
                        videoPlaying = false;
                        dialog.hide();
                        if (listener != null) {
                            listener.onVideoEnd();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    private void setupImage() {
        final String imagePath = adInfo.getLocalImagePath();
        // An empty local image path fails the show, which reports render failure 3001 and shows
        // nothing.
        if (!TextUtils.isEmpty(imagePath)) {
            MainThreadHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Decodes the local file with the shared decode options. The label views are
                    // optional in a layout and are only filled when present, while the image view
                    // is set without a check.
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath, BitmapDecodeOptions.create());
                    eventRecordLayout = adView.findViewById(ResourceIds.getId("mimo_interstitial_ad_image_layout"));
                    ImageView imageView = adView.findViewById(ResourceIds.getId("mimo_interstitial_ad_picture_view"));
                    TextView adMark = adView.findViewById(ResourceIds.getId("mimo_interstitial_tv_adMark"));
                    TextView downloadBtn = adView.findViewById(ResourceIds.getId("mimo_interstitial_download_btn"));
                    TextView summary = adView.findViewById(ResourceIds.getId("mimo_interstitial_summary"));
                    TextView brand = adView.findViewById(ResourceIds.getId("mimo_interstitial_brand"));
                    if (adMark != null) {
                        adMark.setText(adInfo.getAdMarkText());
                    }
                    if (downloadBtn != null) {
                        downloadBtn.setText(adInfo.getButtonText());
                    }
                    if (summary != null) {
                        summary.setText(adInfo.getSummary());
                    }
                    if (brand != null) {
                        brand.setText(adInfo.getBrand());
                    }
                    imageView.setImageBitmap(bitmap);
                }
            });

            // The close image appears 2000 ms after setup, so an image ad cannot be closed during
            // its first two seconds. destroy cancels the reveal if it has not run yet.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adView.findViewById(ResourceIds.getId("mimo_interstitial_close_img")).setVisibility(View.VISIBLE);
                }
            }, 2000);
        } else {
            throw new IllegalStateException("local image path is empty");
        }
    }

    /**
     * The ad area is clickable for both kinds of ad. Only image ads bind the close image here;
     * video ads close through the media controller's onClose.
     */
    private void bindClickListeners() {
        adView.findViewById(ResourceIds.getId("mimo_interstitial_ad_image_layout")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClicked();
            }
        });

        if (adInfo.isVideo()) {
            return;
        }
        adView.findViewById(ResourceIds.getId("mimo_interstitial_close_img")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }

    private void dismissDialog() {
        // cancel runs only while the popup is showing, so a repeated close does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    private void onAdShown() {
        Logger.debug(TAG, "onAdShow");
        if (listener != null) {
            listener.onAdShow();
        }
        // The display is logged as a LOAD / load_success event with the ad's request id and the
        // current time.
        AdEventLogger.trackEvent(adInfo.getRequestId(), adInfo, "LOAD", "load_success",
                System.currentTimeMillis(), "");
    }

    private void onAdDismissed() {
        Logger.debug(TAG, "onAdDismiss");
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    /**
     * The click handler runs first, then a CLICK report with touch info. An image ad's popup
     * closes after a click, while a video ad's stays open. The listener hears onAdClick last.
     */
    private void onAdClicked() {
        clickHandler.onClick(adInfo, null);
        reportEvent(AdAction.CLICK);
        if (dialog.isShowing() && !adInfo.isVideo()) {
            dialog.cancel();
        }
        if (listener != null) {
            listener.onAdClick();
        }
    }

    private void onRenderFailed() {
        if (listener != null) {
            listener.onRenderFail(ErrorCode.ERROR_3001.code, ErrorCode.ERROR_3001.message);
        }
    }

    /**
     * Each step is guarded by a null or state check. destroy also runs from the lifecycle
     * callbacks when an activity of the tracked class is destroyed.
     */
    public void destroy() {
        videoPlaying = false;
        if (videoView != null) {
            videoView.release();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (clickHandler != null) {
            clickHandler.destroy();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (lifecycleCallbacks != null && AppContext.getApplication() != null) {
            AppContext.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }

        // Clears the fullscreen flag only if setupVideo set it. Dropping activity and contentView
        // makes the next show look them up again.
        if (fullScreenFlagSet && activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        activity = null;
        contentView = null;
    }

    /**
     * The listener is stored before validation, so a null ad or activity can still report render
     * failure 3001. Example: show(activity, null, l) logs the problem and calls l.onRenderFail
     * with ERROR_3001, without registering any callbacks. fullScreenFlagSet is reset on every show
     * that passes this check.
     */
    public void show(Activity activity, AdInfo adInfo, InterstitialAd.InterstitialAdInteractionListener listener) {
        this.listener = listener;
        if (adInfo == null || activity == null) {
            Logger.error(TAG, "adinfo is null = " + (adInfo == null) + ", activity is null = " + (activity == null));
            onRenderFailed();
            return;
        }

        fullScreenFlagSet = false;
        this.activity = activity;
        registerLifecycleCallbacks(activity);
        this.adInfo = adInfo;
        try {
            setupAd();
            // The content view is looked up on the first show after creation or destroy(). Later
            // shows reuse it even if a different activity is passed.
            if (contentView == null) {
                contentView = activity.findViewById(android.R.id.content);
            }
            // If either view is missing, render failure is reported instead of showing the popup.
            if (contentView != null && adView != null) {
                dialog.setContentView(adView);
                dialog.showAtLocation(contentView, Gravity.CENTER, 0, 0);
            } else {
                onRenderFailed();
            }
        } catch (Exception e) {
            onRenderFailed();
            Logger.error(TAG, "onCreateFailed", e);
        }
    }
}
