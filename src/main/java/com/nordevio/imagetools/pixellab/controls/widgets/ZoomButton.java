/*
 * Horizontal pair of 40dp image buttons: a reset button, hidden at first, and a zoom toggle.
 * Tapping the toggle flips zoomOn, recolours it and tells the listener; reset only tells the
 * listener. updateState lets the zoom side push its state back in, setting the toggle's look and
 * the reset button's visibility without calling the listener, so the two sides do not keep
 * triggering each other.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nordevio.imagetools.pixellab.commonFuncs;

/**
 * Zoom mode switch plus a reset button. The reset button shows only while the zoom widget it is
 * tied to (ZoomWidget.setNotifyOnChange) is zoomed or panned.
 */
public class ZoomButton extends LinearLayout {
    public interface OnZoomEvent {
        void zoomToggle(boolean on);

        void zoomReset();
    }

    ImageButton toggleButton, resetButton;
    OnZoomEvent listener;
    /**
     * Mirrors what the toggle shows; only showState writes it.
     */
    boolean zoomOn = false;
    int offColor = Color.parseColor("#6f6f6f"), onColor = Color.parseColor("#0079ff");

    public ZoomButton(Context context) {
        super(context);
        init();
    }

    public ZoomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        setOrientation(HORIZONTAL);
        int size = commonFuncs.dpToPxInt(40);

        resetButton = new ImageButton(getContext());
        resetButton.setImageResource(android.R.drawable.ic_menu_revert);
        resetButton.setBackgroundColor(Color.TRANSPARENT);
        resetButton.setColorFilter(offColor);
        // GONE rather than INVISIBLE, so the row shrinks and the toggle takes the free space.
        resetButton.setVisibility(GONE);
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.zoomReset();
            }
        });
        addView(resetButton, new LayoutParams(size, size));

        toggleButton = new ImageButton(getContext());
        toggleButton.setImageResource(android.R.drawable.ic_menu_zoom);
        toggleButton.setBackgroundColor(Color.TRANSPARENT);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips before the callback, so the listener receives the new value.
                showState(!zoomOn);
                if (listener != null)
                    listener.zoomToggle(zoomOn);
            }
        });
        addView(toggleButton, new LayoutParams(size, size));
        // Gives the toggle its first colour filter and selected state.
        showState(false);
    }

    public void setZoomListener(OnZoomEvent listener) {
        this.listener = listener;
    }

    /**
     * Called by the zoom widget on every change; fires no listener.
     */
    public void updateState(boolean zoomModeOn, boolean transformed) {
        showState(zoomModeOn);
        resetButton.setVisibility(transformed ? VISIBLE : GONE);
    }

    void showState(boolean on) {
        zoomOn = on;
        toggleButton.setSelected(on);
        toggleButton.setColorFilter(on ? onColor : offColor);
    }
}
