package com.nordevio.imagetools.pixellab.ImageInfo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.nordevio.imagetools.pixellab.GridPanel;
import com.nordevio.imagetools.pixellab.Image.BackgroundImageHolder;
import com.nordevio.imagetools.pixellab.ZoomWidget;
import com.nordevio.imagetools.pixellab.textContainer;

/**
 * Gives the editor's views access to the design area (workingArea), its zoom, the layers scroll,
 * the objects container, the background and the grid snapping.
 */
public class displayInfo {
    // how close (in screen dp) a position must come to a grid marker to snap to it
    static final float SNAP_DISTANCE_DP = 8;

    private final FrameLayout workingArea;
    private final ZoomWidget zoom;
    private ScrollView layerHolderScroll;
    private textContainer textContain;
    private BackgroundImageHolder bgLayout;
    private GridPanel gridPanel;
    // During a drag, how far the unsnapped position is from the one last returned, so that small
    // steps can leave a marker again instead of being pulled back to it each time.
    private float driftX, driftY;

    public displayInfo(FrameLayout workingArea, ZoomWidget zoom) {
        this.workingArea = workingArea;
        this.zoom = zoom;
    }

    public void setLayerHolderScroll(ScrollView scroll) {
        layerHolderScroll = scroll;
    }

    public ScrollView getLayerHolderScroll() {
        return layerHolderScroll;
    }

    public void setTextContain(textContainer textContain) {
        this.textContain = textContain;
    }

    public textContainer getTextContain() {
        return textContain;
    }

    public void setBgLayout(BackgroundImageHolder bgLayout) {
        this.bgLayout = bgLayout;
    }

    public Bitmap getUsedBitmapBg() {
        return bgLayout != null ? bgLayout.getCurrentBitmap() : null;
    }

    public void setGridPanel(GridPanel gridPanel) {
        this.gridPanel = gridPanel;
    }

    public int getContainerWidth() {
        return workingArea != null ? workingArea.getWidth() : 0;
    }

    public int getContainerHeight() {
        return workingArea != null ? workingArea.getHeight() : 0;
    }

    /**
     * True when the design area exists and has a size, so a bitmap of it can be made.
     */
    public boolean safetyCheck() {
        return workingArea != null && workingArea.getWidth() > 0 && workingArea.getHeight() > 0;
    }

    public float getZoomFactor() {
        if (zoom == null)
            return 1;
        float f = zoom.getZoomFactor();
        return f > 0 ? f : 1;
    }

    public boolean snapEnabled() {
        return gridPanel != null && gridPanel.getVisibility() == View.VISIBLE && gridPanel.snapEnabled;
    }

    private float snapTolerance() {
        return SNAP_DISTANCE_DP * Resources.getSystem().getDisplayMetrics().density / getZoomFactor();
    }

    /**
     * x moved onto the nearest vertical grid marker when close enough, else x unchanged.
     *
     * @param highlight mark the marker snapped to until motionActionUp
     */
    public float snapPosX(float x, boolean highlight) {
        if (!snapEnabled())
            return x;
        return gridPanel.snapX(x, snapTolerance(), highlight);
    }

    public float snapPosY(float y, boolean highlight) {
        if (!snapEnabled())
            return y;
        return gridPanel.snapY(y, snapTolerance(), highlight);
    }

    /**
     * Snaps an object spanning [left, left + 2 * halfSize] by its left edge, centre or right edge,
     * whichever is closest to a vertical marker, and returns the new left.
     */
    public float snapPosX(float left, float halfSize, boolean highlight) {
        return snapSpan(false, left, halfSize, highlight);
    }

    public float snapPosY(float top, float halfSize, boolean highlight) {
        return snapSpan(true, top, halfSize, highlight);
    }

    private float snapSpan(boolean horizontal, float start, float halfSize, boolean highlight) {
        if (!snapEnabled())
            return start;
        float raw = start + (horizontal ? driftY : driftX);
        float result = snapSpanRaw(horizontal, raw, halfSize, highlight);
        if (horizontal)
            driftY = raw - result;
        else
            driftX = raw - result;
        return result;
    }

    private float snapSpanRaw(boolean horizontal, float start, float halfSize, boolean highlight) {
        float tolerance = snapTolerance();
        float bestCandidate = 0, bestDist = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            float candidate = start + i * halfSize;
            float d = gridPanel.distanceToMarker(horizontal, candidate);
            if (d < bestDist) {
                bestDist = d;
                bestCandidate = candidate;
            }
        }
        if (bestDist > tolerance) {
            if (highlight)
                gridPanel.clearHighlight();
            return start;
        }
        float snapped = horizontal ? gridPanel.snapY(bestCandidate, tolerance, highlight)
                : gridPanel.snapX(bestCandidate, tolerance, highlight);
        return start + (snapped - bestCandidate);
    }

    /**
     * End of a touch gesture: drop the marker highlight and the drag's drift.
     */
    public void motionActionUp() {
        driftX = driftY = 0;
        if (gridPanel != null)
            gridPanel.clearHighlight();
    }
}
