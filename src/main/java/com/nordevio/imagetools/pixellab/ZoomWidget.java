package com.nordevio.imagetools.pixellab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.nordevio.imagetools.pixellab.controls.widgets.ZoomButton;

import java.util.ArrayList;

/**
 * Pinch and pan zoom of one descendant view. The child keeps its own size and coordinates: only its
 * scale (about its centre) and translation change, so a touch reaching it is mapped back to its own
 * coordinates by the normal dispatch, and raw finger deltas divided by getZoomFactor are child units.
 * While zoom mode is off every touch goes to the children; while on, the widget takes them all.
 */
public class ZoomWidget extends FrameLayout {
    public interface OnZoomListener {
        void zoomChanged(float newZoom);
    }

    static final float MIN_ZOOM = 0.2f, MAX_ZOOM = 10f;

    View child;
    ZoomButton notifyButton;
    ArrayList<OnZoomListener> listeners = new ArrayList<>();
    boolean zoomOn = false;
    float zoom = 1, panX = 0, panY = 0;
    float lastFocusX, lastFocusY, lastSpan;

    public ZoomWidget(Context context) {
        super(context);
    }

    public ZoomWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChild(View v) {
        child = v;
        // Groups between the widget and the child would clip the zoomed child to their own bounds.
        ViewParent p = v.getParent();
        while (p instanceof ViewGroup && p != this) {
            ((ViewGroup) p).setClipChildren(false);
            p = p.getParent();
        }
        applyTransform();
    }

    public void setNotifyOnChange(ZoomButton button) {
        notifyButton = button;
        notifyButton();
    }

    public void addListener(OnZoomListener listener) {
        listeners.add(listener);
    }

    public float getZoomFactor() {
        return zoom;
    }

    public void toggleZoom(boolean on) {
        zoomOn = on;
        notifyButton();
    }

    /**
     * Back to scale 1 with no pan. With leaveZoomMode the gesture mode is turned off as well, so the
     * content takes touches again (used after loading a new design).
     */
    public void resetZoom(boolean leaveZoomMode) {
        if (leaveZoomMode)
            zoomOn = false;
        setTransform(1, 0, 0);
    }

    /**
     * Scales the child about its centre, without pan. Values below 1 shrink it.
     */
    public void setZoomLevel(float newZoom) {
        setTransform(newZoom, 0, 0);
    }

    void setTransform(float newZoom, float newPanX, float newPanY) {
        boolean zoomChanged = newZoom != zoom;
        zoom = newZoom;
        panX = newPanX;
        panY = newPanY;
        applyTransform();
        if (zoomChanged) {
            for (OnZoomListener l : listeners)
                l.zoomChanged(zoom);
        }
        notifyButton();
    }

    void applyTransform() {
        if (child == null)
            return;
        child.setScaleX(zoom);
        child.setScaleY(zoom);
        child.setTranslationX(panX);
        child.setTranslationY(panY);
    }

    void notifyButton() {
        if (notifyButton != null)
            notifyButton.updateState(zoomOn, zoom != 1 || panX != 0 || panY != 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return zoomOn || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!zoomOn || child == null)
            return super.onTouchEvent(ev);

        int action = ev.getActionMasked();
        // A lifting pointer no longer counts for the focus and span.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        int count = 0;
        float fx = 0, fy = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i == skip)
                continue;
            fx += ev.getX(i);
            fy += ev.getY(i);
            count++;
        }
        if (count == 0)
            return true;
        fx /= count;
        fy /= count;
        float span = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i == skip)
                continue;
            span += (float) Math.hypot(ev.getX(i) - fx, ev.getY(i) - fy);
        }
        span /= count;

        if (action == MotionEvent.ACTION_MOVE) {
            float newZoom = zoom;
            if (count > 1 && lastSpan > 0)
                newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * span / lastSpan));
            // The pan follows the focus, then the zoom keeps the point under the focus in place.
            float tx = panX + fx - lastFocusX;
            float ty = panY + fy - lastFocusY;
            float cx = fx - childCenterX();
            float cy = fy - childCenterY();
            setTransform(newZoom, cx - (cx - tx) * newZoom / zoom, cy - (cy - ty) * newZoom / zoom);
        }
        lastFocusX = fx;
        lastFocusY = fy;
        lastSpan = span;
        return true;
    }

    // The child's untransformed centre in this widget's coordinates.
    float childCenterX() {
        float x = child.getLeft() + child.getWidth() / 2f;
        ViewParent p = child.getParent();
        while (p instanceof View && p != this) {
            x += ((View) p).getLeft() - ((View) p).getScrollX();
            p = p.getParent();
        }
        return x;
    }

    float childCenterY() {
        float y = child.getTop() + child.getHeight() / 2f;
        ViewParent p = child.getParent();
        while (p instanceof View && p != this) {
            y += ((View) p).getTop() - ((View) p).getScrollY();
            p = p.getParent();
        }
        return y;
    }
}
