/*
 * FrameLayout holding a full-size VideoView with a close label on top.
 * setInterstitialMediaController must be called before any click, preparation, pause or resume,
 * because every handler calls the listener directly. setAdInfo makes the view visible and points
 * the player at the cached main resource. Playback then starts by itself once the player is
 * prepared, and release stops it.
 */
package com.miui.zeus.mimo.sdk.video.interstitial;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.miui.zeus.mimo.sdk.load.model.AdInfo;
import com.miui.zeus.mimo.sdk.utils.ResourceIds;

/**
 * Plays an interstitial ad's cached video, with a close control in its corner. Start, pause,
 * resume, end, clicks and the close control reach the listener.
 */
public class InterstitialVideoView extends FrameLayout {
    private final VideoView videoView;
    private MediaControllerListener listener;

    public InterstitialVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        TextView close = new TextView(context);
        // The text is read by name from the app's strings when the view is constructed.
        close.setText(ResourceIds.getString("mimo_close"));
        close.setTextColor(0xFFFFFFFF);
        close.setBackgroundColor(0x99000000);
        close.setPadding(16, 8, 16, 8);
        // Added after the video so it draws on top. TOP|END places it top-right in left-to-right
        // layouts and top-left in right-to-left ones.
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label takes its own clicks, so tapping it reports only close and not the
                // frame's click.
                listener.onClose();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Playback starts as soon as the player is prepared, so setting a path is enough
                // to begin, and onVideoStart follows.
                videoView.start();
                listener.onVideoStart();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                listener.onVideoEnd();
            }
        });
    }

    public void setAdInfo(AdInfo adInfo) {
        setVisibility(VISIBLE);
        // Reads the main resource path, which is the cached video for a video ad and the picture
        // for an image ad.
        videoView.setVideoPath(adInfo.getLocalImagePath());
    }

    public void setInterstitialMediaController(MediaControllerListener listener) {
        this.listener = listener;
    }

    public void pause() {
        videoView.pause();
        // The listener hears a pause whether or not the video was actually playing.
        listener.onVideoPause();
    }

    public void resume() {
        // start resumes from the position where playback was paused.
        videoView.start();
        listener.onVideoResume();
    }

    public void release() {
        // stopPlayback releases the player; to play again, the path has to be set again through
        // setAdInfo.
        videoView.stopPlayback();
    }

    public interface MediaControllerListener {
        void onClick();

        void onClose();

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoEnd();
    }
}
