/*
 * Draws movable guide lines over the design area and answers snapping queries against them. Each
 * Marker stores its place as a fraction of the panel's height or width, and nearest() turns it
 * into pixels with the current size, so markers follow the panel when it is resized; snapping,
 * distance queries and touch picking all go through that one lookup. The selected marker is shared
 * state: touches set it, setCurrentMarkerPosition and remMarker act on it, and onDraw paints it in
 * its own colour. Snap calls made with highlight on remember the marker they landed on, one per
 * orientation, until clearHighlight, and the listener hears of each on/off change.
 */
package com.nordevio.imagetools.pixellab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Overlay of guide lines (markers) over the design. Marker positions are fractions (0..1) of the
 * panel's width (vertical markers) or height (horizontal markers). In selection mode a marker can be
 * picked with a tap, dragged, moved with setCurrentMarkerPosition or removed. Objects snap to the
 * markers through displayInfo while snapping is on.
 */
public class GridPanel extends View {

    /**
     * Callbacks that mirror the three on/off states so that controls can show them; toggle reports
     * all three at once when the panel is shown, and only gridToggled when it is hidden.
     */
    public interface OnGridUpdated {
        void gridSelectionToggled(boolean on);

        void gridSnapToggled(boolean on);

        void gridToggled(boolean on);
    }

    /**
     * A horizontal marker is a line across the full width at position * height; a vertical one
     * runs the full height at position * width. setCurrentMarkerPosition clamps position to 0..1,
     * and startNew only produces values strictly between 0 and 1.
     */
    static class Marker {
        boolean horizontal;
        float position;

        Marker(boolean horizontal, float position) {
            this.horizontal = horizontal;
            this.position = position;
        }
    }

    /**
     * Read by onTouchEvent: while false every touch is refused so it reaches the views underneath.
     * Assigning the field directly does not call the listener; toggleSelection does.
     */
    public boolean selectionEnabled = false;
    /**
     * Read together with the panel's visibility by displayInfo.snapEnabled, so a hidden grid never
     * snaps even with this left true.
     */
    public boolean snapEnabled = true;

    private final ArrayList<Marker> markers = new ArrayList<>();
    /**
     * The marker that touches, getCurrentMarkerPosition, setCurrentMarkerPosition and remMarker
     * act on; null means none, and those calls then do nothing or return 0.
     */
    private Marker selected = null;
    /**
     * The markers a snap call last landed on, one per orientation, drawn in highlightPaint until
     * clearHighlight or a snap call that finds nothing.
     */
    private Marker highlightedH = null, highlightedV = null;
    private OnGridUpdated listener;

    /**
     * System density turns the dp values below into pixels: the 1, 2 and 3 dp stroke widths and
     * the 16 dp touch tolerance.
     */
    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridPanel(Context context) {
        super(context);
        // Each line is drawn twice, first with the wider translucent black shadowPaint and then
        // with a thinner light paint on top, so the guide shows on light and on dark designs
        // alike.
        linePaint.setColor(Color.argb(170, 255, 255, 255));
        linePaint.setStrokeWidth(density);
        shadowPaint.setColor(Color.argb(90, 0, 0, 0));
        shadowPaint.setStrokeWidth(density * 3);
        selectedPaint.setColor(appDefault.blueHighlightColor);
        selectedPaint.setStrokeWidth(density * 2);
        highlightPaint.setColor(Color.rgb(255, 64, 129));
        highlightPaint.setStrokeWidth(density * 2);
        // A new panel starts with two markers of each orientation, which startNew places at 1/3
        // and 2/3.
        startNew(2, 2);
    }

    public void setControlsListener(OnGridUpdated listener) {
        this.listener = listener;
    }

    public void toggle() {
        // Anything other than VISIBLE counts as off, so a panel left INVISIBLE is shown by the
        // next toggle; hiding uses GONE.
        boolean on = getVisibility() != VISIBLE;
        setVisibility(on ? VISIBLE : GONE);
        if (listener != null) {
            listener.gridToggled(on);
            // When the panel is shown the current snap and selection values are reported as well,
            // so controls that changed while it was hidden match the fields again.
            if (on) {
                listener.gridSnapToggled(snapEnabled);
                listener.gridSelectionToggled(selectionEnabled);
            }
        }
    }

    public void toggleSelection(boolean on) {
        selectionEnabled = on;
        // Turning selection off drops the selected marker, so no line stays in the selected colour
        // and later position calls and remMarker ignore it.
        if (!on)
            selected = null;
        invalidate();
        if (listener != null)
            listener.gridSelectionToggled(on);
    }

    public void setSnap(boolean on) {
        snapEnabled = on;
        if (listener != null)
            listener.gridSnapToggled(on);
    }

    public void addHorizontal() {
        addMarker(new Marker(true, 0.5f));
    }

    public void addVertical() {
        addMarker(new Marker(false, 0.5f));
    }

    /**
     * The new marker (always at the middle, 0.5) becomes the selected one, so it can be moved at
     * once with setCurrentMarkerPosition or dragged.
     */
    private void addMarker(Marker m) {
        markers.add(m);
        selected = m;
        invalidate();
    }

    /**
     * Removes the selected marker.
     */
    public void remMarker() {
        if (selected != null) {
            markers.remove(selected);
            // Highlights that point at the removed marker are cleared as well, otherwise
            // setHighlight would compare against a marker no longer in the list.
            if (highlightedH == selected)
                highlightedH = null;
            if (highlightedV == selected)
                highlightedV = null;
            selected = null;
            invalidate();
        }
    }

    /**
     * Replaces all markers with h evenly spaced horizontal and v evenly spaced vertical lines.
     * Text that is not a number counts as 0.
     */
    public void startNewFromDialog(String h, String v) {
        startNew(parseCount(h), parseCount(v));
    }

    private static int parseCount(String s) {
        try {
            // Trims, parses and clamps to 0..100: " 3 " gives 3, "250" gives 100, "-4" gives 0;
            // non-numeric text and null (its trim throws) are caught and give 0.
            return Math.max(0, Math.min(100, Integer.parseInt(s.trim())));
        } catch (Exception e) {
            return 0;
        }
    }

    private void startNew(int h, int v) {
        markers.clear();
        // The old markers are gone, so selection and both highlights must not keep pointing at
        // them.
        selected = highlightedH = highlightedV = null;
        // Spacing of 1/(count + 1) leaves equal gaps at both edges: h = 3 gives 0.25, 0.5 and
        // 0.75; a count of 0 adds no markers of that orientation.
        for (int i = 1; i <= h; i++)
            markers.add(new Marker(true, i / (float) (h + 1)));
        for (int i = 1; i <= v; i++)
            markers.add(new Marker(false, i / (float) (v + 1)));
        invalidate();
    }

    /**
     * @return the selected marker's position (0..1), 0 when none is selected
     */
    public float getCurrentMarkerPosition() {
        return selected != null ? selected.position : 0;
    }

    public void setCurrentMarkerPosition(float position) {
        if (selected != null) {
            // Clamps to the panel: dragging past the bottom edge, e.g. to 1.2, leaves the marker
            // at 1.
            selected.position = Math.max(0, Math.min(1, position));
            invalidate();
        }
    }

    /**
     * Returns the position of the nearest horizontal marker (in px, panel coordinates) within
     * tolerance of y, or y itself when there is none.
     */
    public float snapY(float y, float tolerance, boolean highlight) {
        Marker m = nearest(true, y, tolerance);
        // m may be null here, which clears this orientation's highlight when nothing lies within
        // tolerance.
        if (highlight)
            setHighlight(true, m);
        // Converts the fraction back to pixels with the current height: position 0.5 on an 800 px
        // panel gives 400.
        return m != null ? m.position * getHeight() : y;
    }

    /**
     * Same as snapY for vertical markers, measured against the width and the x coordinate.
     */
    public float snapX(float x, float tolerance, boolean highlight) {
        Marker m = nearest(false, x, tolerance);
        if (highlight)
            setHighlight(false, m);
        return m != null ? m.position * getWidth() : x;
    }

    /**
     * The distance in px from value to the nearest marker of that orientation, or
     * Float.MAX_VALUE when there is no marker.
     */
    public float distanceToMarker(boolean horizontal, float value) {
        // With Float.MAX_VALUE as tolerance nearest returns the closest marker however far away it
        // is, so callers can compare several candidate positions before deciding whether to snap.
        Marker m = nearest(horizontal, value, Float.MAX_VALUE);
        return m == null ? Float.MAX_VALUE : Math.abs(m.position * (horizontal ? getHeight() : getWidth()) - value);
    }

    public void clearHighlight() {
        if (highlightedH != null || highlightedV != null) {
            highlightedH = highlightedV = null;
            invalidate();
        }
    }

    private void setHighlight(boolean horizontal, Marker m) {
        // Invalidates only when the highlighted marker really changes, so repeated snap calls
        // during a drag do not redraw on every move.
        if (horizontal ? highlightedH != m : highlightedV != m) {
            if (horizontal)
                highlightedH = m;
            else
                highlightedV = m;
            invalidate();
        }
    }

    /**
     * Linear scan over the markers of one orientation. bestDist starts at the tolerance, so only
     * markers at most that far qualify, and the <= test lets a later marker at the same distance
     * win. Before layout the size is 0, so every marker sits at 0.
     */
    private Marker nearest(boolean horizontal, float value, float tolerance) {
        float size = horizontal ? getHeight() : getWidth();
        Marker best = null;
        float bestDist = tolerance;
        for (Marker m : markers) {
            if (m.horizontal != horizontal)
                continue;
            float d = Math.abs(m.position * size - value);
            if (d <= bestDist) {
                bestDist = d;
                best = m;
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Refusing the event lets touches fall through to the design while the grid is only a
        // visual guide.
        if (!selectionEnabled)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A marker can be grabbed from up to 16 dp away on either side of its line.
                float tolerance = density * 16;
                Marker h = nearest(true, event.getY(), tolerance);
                Marker v = nearest(false, event.getX(), tolerance);
                // When a horizontal and a vertical marker are both in reach, the closer line wins;
                // at equal distance the horizontal one is taken.
                if (h != null && v != null)
                    selected = Math.abs(h.position * getHeight() - event.getY())
                            <= Math.abs(v.position * getWidth() - event.getX()) ? h : v;
                else
                    selected = h != null ? h : v;
                invalidate();
                // Claiming the DOWN only when a marker was picked is what makes the following MOVE
                // events arrive here; otherwise the touch goes to the views below.
                return selected != null;
            }
            case MotionEvent.ACTION_MOVE:
                // The size check avoids dividing by zero before the panel has been laid out.
                if (selected != null && getWidth() > 0 && getHeight() > 0) {
                    // The finger position over the panel size gives the new fraction: y = 300 on a
                    // 600 px tall panel puts a horizontal marker at 0.5.
                    setCurrentMarkerPosition(selected.horizontal ? event.getY() / getHeight() : event.getX() / getWidth());
                    return true;
                }
                return false;
            default:
                // UP, CANCEL and other actions stay claimed while a marker is selected; the
                // selection itself outlives the gesture.
                return selected != null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        for (Marker m : markers) {
            float p = m.position * (m.horizontal ? h : w);
            // The selected colour takes priority over the highlight colour when a marker is both.
            Paint paint = m == selected ? selectedPaint
                    : (m == highlightedH || m == highlightedV) ? highlightPaint : linePaint;
            if (m.horizontal) {
                canvas.drawLine(0, p, w, p, shadowPaint);
                canvas.drawLine(0, p, w, p, paint);
            } else {
                canvas.drawLine(p, 0, p, h, shadowPaint);
                canvas.drawLine(p, 0, p, h, paint);
            }
        }
    }
}
