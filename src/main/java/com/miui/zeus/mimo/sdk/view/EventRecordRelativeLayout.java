/*
 * Keeps the coordinates and event times of the latest touch's down and up as the touch passes
 * through. getViewEventInfo hands them, with the layout's current size, to whoever builds the
 * report. A new down clears the map first, so values from an earlier gesture never mix with the
 * current one.
 */
package com.miui.zeus.mimo.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Records where the last touch on it went down and up, for the click report.
 */
public class EventRecordRelativeLayout extends RelativeLayout {
    /**
     * Shared between dispatchTouchEvent and getViewEventInfo. After a down with no up yet, it
     * holds only the three down keys.
     */
    private final Map<String, Object> touch = new HashMap<>();

    public EventRecordRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touch.clear();
            touch.put("downX", event.getX());
            touch.put("downY", event.getY());
            touch.put("downTime", event.getEventTime());
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            touch.put("upX", event.getX());
            touch.put("upY", event.getY());
            touch.put("upTime", event.getEventTime());
        }
        // Recording happens before the event is passed on, and the parent's result is returned
        // unchanged, so children still receive and handle the touch.
        return super.dispatchTouchEvent(event);
    }

    public JSONObject getViewEventInfo() {
        JSONObject info = new JSONObject(touch);
        try {
            info.put("width", getWidth());
            info.put("height", getHeight());
        } catch (Exception e) {
            // Only non-finite numbers fail, and these are whole numbers.
        }
        return info;
    }
}
