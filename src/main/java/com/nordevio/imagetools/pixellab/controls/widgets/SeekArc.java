/*
 * Circular slider: onSizeChanged fits a ring into the padded area with room for the thumb, and
 * onDraw paints the grey track, a progress arc from 12 o'clock clockwise, the thumb at its end and
 * optionally the value with a degree sign. A touch-down outside touchIgnoreRadius claims the
 * gesture from the parents, and each down or move turns the touch angle into a value.
 * updateProgress is the one path for setProgress and touches alike: it clamps, drops unchanged
 * values, redraws and notifies. Start and stop tracking callbacks bracket each accepted gesture.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.nordevio.imagetools.pixellab.appDefault;
import com.nordevio.imagetools.pixellab.commonFuncs;

/**
 * Circular slider for an angle. The ring starts at 12 o'clock and runs clockwise; progress goes
 * from 0 to max (360 by default). Dragging around the ring sets it and reports fromUser=true.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    /**
     * Nothing here changes max, so progress stays within 0..360.
     */
    private int max = 360;
    private int progress = 0;
    private boolean progressShow = true;
    private boolean touchInside = true;
    private ScrollView ignoreTouchFor;
    private OnSeekArcChangeListener listener;

    private Paint pntArc, pntProgress, pntThumb, pntText;
    private RectF arcRect = new RectF();
    /**
     * touchIgnoreRadius depends on arcRadius and touchInside, so it is recomputed when either the
     * size or touchInside changes.
     */
    private float arcRadius, thumbRadius, touchIgnoreRadius;

    public SeekArc(Context context) {
        super(context);
        init();
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        thumbRadius = commonFuncs.dpToPx(8);
        pntArc = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntArc.setStyle(Paint.Style.STROKE);
        pntArc.setStrokeWidth(commonFuncs.dpToPx(3));
        pntArc.setColor(Color.parseColor("#bdbdbd"));

        pntProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntProgress.setStyle(Paint.Style.STROKE);
        pntProgress.setStrokeCap(Paint.Cap.ROUND);
        pntProgress.setStrokeWidth(commonFuncs.dpToPx(4));
        pntProgress.setColor(appDefault.blueHighlightColor);

        pntThumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntThumb.setColor(appDefault.blueHighlightColor);

        pntText = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntText.setTextAlign(Paint.Align.CENTER);
        pntText.setColor(Color.DKGRAY);
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Shows or hides the value in the middle of the ring.
     */
    public void setProgressShow(boolean show) {
        progressShow = show;
        invalidate();
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    /**
     * With false, touches well inside the ring are ignored; only the ring itself can be dragged.
     */
    public void setTouchInSide(boolean touchInside) {
        this.touchInside = touchInside;
        updateTouchIgnoreRadius();
    }

    /**
     * The scroll view is kept from stealing the touch while the arc is dragged.
     */
    public void setIgnoreTouchFor(ScrollView v) {
        ignoreTouchFor = v;
    }

    private void updateProgress(int value, boolean fromUser) {
        // Clamped into 0..max, e.g. 400 becomes 360. An unchanged value returns early, so setting
        // the current value notifies no one.
        value = Math.max(0, Math.min(max, value));
        if (value == progress)
            return;
        progress = value;
        invalidate();
        if (listener != null)
            listener.onProgressChanged(this, progress, fromUser);
    }

    private void updateTouchIgnoreRadius() {
        // With touchInside only the innermost quarter is dead, e.g. 25 px of a 100 px ring.
        // Without it, everything closer than two thumb radii inside the ring is dead, e.g. 100 -
        // 16 = 84 px at density 1.
        touchIgnoreRadius = touchInside ? arcRadius / 4f : arcRadius - thumbRadius * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desired = (int) commonFuncs.dpToPx(150);
        int w = resolveSize(desired, widthMeasureSpec);
        int h = resolveSize(desired, heightMeasureSpec);
        int side = Math.min(w, h);
        // A side that is not fixed exactly takes the shorter of the two, so a 150x120 result
        // becomes 120x120.
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? w : side,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? h : side);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int innerW = w - getPaddingLeft() - getPaddingRight();
        int innerH = h - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + innerW / 2f;
        float cy = getPaddingTop() + innerH / 2f;
        // Half the shorter inner side minus the thumb radius and 2dp keeps the whole thumb inside
        // the view; the floor of 1 keeps the rect from collapsing on tiny sizes.
        arcRadius = Math.max(1f, Math.min(innerW, innerH) / 2f - thumbRadius - commonFuncs.dpToPx(2));
        arcRect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
        pntText.setTextSize(arcRadius * 0.35f);
        updateTouchIgnoreRadius();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas angle 0 is 3 o'clock and runs clockwise, so starting at -90 begins at the top;
        // progress 90 of 360 sweeps 90 degrees.
        float sweep = max > 0 ? 360f * progress / max : 0;
        canvas.drawArc(arcRect, 0, 360, false, pntArc);
        canvas.drawArc(arcRect, -90, sweep, false, pntProgress);

        // Same shift for the thumb: progress 0 gives -90 degrees, the top centre.
        double angle = Math.toRadians(sweep - 90);
        float tx = arcRect.centerX() + (float) Math.cos(angle) * arcRadius;
        float ty = arcRect.centerY() + (float) Math.sin(angle) * arcRadius;
        canvas.drawCircle(tx, ty, thumbRadius, pntThumb);

        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline until the text's middle sits on the centre.
        if (progressShow)
            canvas.drawText(progress + "\u00b0", arcRect.centerX(),
                    arcRect.centerY() - (pntText.ascent() + pntText.descent()) / 2f, pntText);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on DOWN gives up the whole gesture, so no MOVE or UP follows for
                // it.
                if (ignoreTouch(event.getX(), event.getY()))
                    return false;
                setPressed(true);
                // Both the given scroll view and the direct parent are asked, as the scroll view
                // may sit higher up the tree.
                if (ignoreTouchFor != null)
                    ignoreTouchFor.requestDisallowInterceptTouchEvent(true);
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                // The value jumps to the touched angle on DOWN, not only on drag.
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (ignoreTouchFor != null)
                    ignoreTouchFor.requestDisallowInterceptTouchEvent(false);
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                return true;
        }
        // Other actions, such as an extra finger going down, are not consumed.
        return false;
    }

    private boolean ignoreTouch(float x, float y) {
        float d = (float) Math.hypot(x - arcRect.centerX(), y - arcRect.centerY());
        return d < touchIgnoreRadius;
    }

    private void updateFromTouch(float x, float y) {
        // Angle measured clockwise from 12 o'clock.
        double angle = Math.toDegrees(Math.atan2(y - arcRect.centerY(), x - arcRect.centerX())) + 90;
        if (angle < 0) angle += 360;
        // Rounded to the nearest step; 359.6 degrees gives 360, so just left of the top reaches
        // max while just right of it gives 0.
        updateProgress((int) Math.round(angle / 360.0 * max), true);
    }

}
