/*
 * Puts a single listener on both ends of the popup's life. showAtLocation reports onShown only
 * once the window is really showing. The dismiss listener installed in the constructor forwards
 * every dismissal, including cancel and outside touches.
 */
package com.miui.zeus.mimo.sdk.view.popup;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A PopupWindow whose listener hears when it is shown and dismissed. show and hide only show and
 * hide its content; cancel dismisses it.
 */
public class AdPopupWindow extends PopupWindow {
    private WindowListener windowListener;

    public AdPopupWindow(Context context) {
        super(context);
        // Installed once here and reading the field at dismiss time, so whichever listener is set
        // last hears the dismissal. With no listener set, nothing is called.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (windowListener != null) {
                    windowListener.onDismissed(AdPopupWindow.this);
                }
            }
        });
    }

    /**
     * One flag drives both settings, so the popup is either outside-touchable and focusable, or
     * neither.
     */
    public void setOutsideDismiss(boolean dismiss) {
        setOutsideTouchable(dismiss);
        setFocusable(dismiss);
    }

    public void setOnWindowListener(WindowListener listener) {
        windowListener = listener;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        if (isShowing() && windowListener != null) {
            windowListener.onShown(this);
        }
    }

    public void show() {
        getContentView().setVisibility(View.VISIBLE);
    }

    public void hide() {
        getContentView().setVisibility(View.INVISIBLE);
    }

    public void cancel() {
        dismiss();
    }

    public interface WindowListener {
        void onShown(AdPopupWindow popupWindow);

        void onDismissed(AdPopupWindow popupWindow);
    }
}
