/*
 * Integer slider view that draws a grey track, a highlighted part up to the thumb, and the thumb
 * itself. Touches go through onTouchEvent into startDrag, updateFromX and stopDrag. Every value
 * change, from touch or from code, ends in updateProgress, which clamps the value, stores it,
 * redraws and calls the listener. The dragging and pendingDrag flags carry a gesture from
 * ACTION_DOWN to ACTION_UP or ACTION_CANCEL. The bubble and the enlarged thumb are drawn only
 * while dragging is true.
 */
package com.nordevio.imagetools.pixellab.controls.SeekBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.nordevio.imagetools.pixellab.appDefault;
import com.nordevio.imagetools.pixellab.commonFuncs;

/**
 * Integer slider from min to max (min may be negative). A drag or a tap moves the thumb and reports
 * fromUser=true; setProgress reports fromUser=false. The listener hears only real value changes.
 * While dragging, the thumb can grow into a bubble that shows the value.
 */
public class DiscreteSeekBar extends View {

    /**
     * onProgressChanged is called only from updateProgress, after progress already holds the new
     * value. The tracking callbacks are empty defaults, so a listener overrides only what it
     * needs.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        default void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        }

        default void onStopTrackingTouch(DiscreteSeekBar seekBar) {
        }
    }

    private int min = 0;
    private int max = 100;
    private int progress = 0;
    private OnProgressChangeListener listener;
    private boolean bubbleEnabled = true;
    /**
     * False by default, so the step buttons report a bare value change with no start or stop
     * tracking calls around it.
     */
    private boolean notifyButtonAsStopTrack = false;

    /**
     * True from startDrag until stopDrag; onDraw reads it to choose between the bubble, the 1.5x
     * thumb and the normal thumb.
     */
    private boolean dragging = false;
    // A touch that starts inside a scrolling parent only becomes a drag after a sideways move.
    private boolean pendingDrag = false;
    /**
     * X of the ACTION_DOWN event; a pending drag starts once the finger has moved more than
     * touchSlop away from it sideways.
     */
    private float downX;
    private int touchSlop;

    private Paint pntTrack, pntProgress, pntThumb, pntText;
    /**
     * Sizes in pixels, set once in init from dp values.
     */
    private float trackHeight, thumbRadius, bubbleRadius, sidePadding;

    public DiscreteSeekBar(Context context) {
        super(context);
        init();
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        trackHeight = commonFuncs.dpToPx(2);
        thumbRadius = commonFuncs.dpToPx(6);
        bubbleRadius = commonFuncs.dpToPx(14);
        // The track ends inset by the bubble radius plus 2dp, so a bubble at either end of the
        // track still fits inside the view.
        sidePadding = bubbleRadius + commonFuncs.dpToPx(2);

        pntTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntTrack.setColor(Color.parseColor("#bdbdbd"));
        pntTrack.setStrokeCap(Paint.Cap.ROUND);
        pntTrack.setStrokeWidth(trackHeight);

        pntProgress = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntProgress.setColor(appDefault.blueHighlightColor);
        pntProgress.setStrokeCap(Paint.Cap.ROUND);
        // Twice the track's stroke width, so the filled part looks thicker than the empty part.
        pntProgress.setStrokeWidth(trackHeight * 2);

        pntThumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntThumb.setColor(appDefault.blueHighlightColor);

        pntText = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntText.setColor(Color.WHITE);
        pntText.setTextAlign(Paint.Align.CENTER);
        pntText.setTextSize(commonFuncs.dpToPx(11));

        setFocusable(true);
        setClickable(true);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public void setMin(int min) {
        this.min = min;
        // Keeps the value inside the new range; reported as a change from code.
        setProgress(progress);
        invalidate();
    }

    /**
     * Like setMin: lowering max from 100 to 50 while progress is 80 moves progress to 50 and calls
     * the listener with (50, false).
     */
    public void setMax(int max) {
        this.max = max;
        setProgress(progress);
        invalidate();
    }

    /**
     * Clamped into [min, max]; a value equal to the current one triggers neither a redraw nor a
     * callback.
     */
    public void setProgress(int value) {
        updateProgress(value, false);
    }

    /**
     * Used by the step buttons: clamps, then reports fromUser=true. With notifyButtonAsStopTrack
     * set, the change is wrapped in start and stop tracking calls as if it were a short drag.
     */
    public void setProgressAsIfTheUserHadDoneSo(int value) {
        if (notifyButtonAsStopTrack && listener != null)
            listener.onStartTrackingTouch(this);
        updateProgress(value, true);
        if (notifyButtonAsStopTrack && listener != null)
            listener.onStopTrackingTouch(this);
    }

    public void setBubbleEnabled(boolean enabled) {
        bubbleEnabled = enabled;
        invalidate();
    }

    public void setNotifyButtonAsStopTrack(boolean notifyButtonAsStopTrack) {
        this.notifyButtonAsStopTrack = notifyButtonAsStopTrack;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    /**
     * With min -10 and max 10, -15 becomes -10, 12 becomes 10 and 3 stays 3.
     */
    private int clamp(int value) {
        if (value < min) value = min;
        if (value > max) value = max;
        return value;
    }

    private void updateProgress(int value, boolean fromUser) {
        value = clamp(value);
        // The early return keeps drags from flooding the listener: many move events that land on
        // the same integer give one callback.
        if (value == progress)
            return;
        progress = value;
        invalidate();
        if (listener != null)
            listener.onProgressChanged(this, progress, fromUser);
    }

    private float trackLeft() {
        return getPaddingLeft() + sidePadding;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - sidePadding;
    }

    /**
     * Maps progress onto the track; with min -50, max 50 and progress 0 the fraction is 0.5, so
     * the thumb sits mid-track. When max equals min the fraction is 0, which avoids dividing by
     * zero.
     */
    private float thumbX() {
        float fraction = (max > min) ? (float) (progress - min) / (max - min) : 0;
        return trackLeft() + fraction * (trackRight() - trackLeft());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wants 200dp of width and enough height for the bubble's diameter plus 4dp and the
        // padding; resolveSize lets an exact or smaller parent spec win.
        int desiredWidth = (int) (commonFuncs.dpToPx(200));
        int desiredHeight = (int) (bubbleRadius * 2 + commonFuncs.dpToPx(4)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Vertical middle of the area inside the padding; the track, thumb and bubble are all
        // centred on it.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float left = trackLeft();
        float right = trackRight();
        float x = thumbX();

        canvas.drawLine(left, cy, right, cy, pntTrack);
        if (isEnabled())
            canvas.drawLine(left, cy, x, cy, pntProgress);

        // The thumb is drawn dimmer when the view is disabled, and the highlighted part is then
        // left out.
        pntThumb.setAlpha(isEnabled() ? 255 : 120);
        if (dragging && bubbleEnabled) {
            canvas.drawCircle(x, cy, bubbleRadius, pntThumb);
            // Shifting the baseline down by half of ascent plus descent centres the digits
            // vertically on cy.
            canvas.drawText(String.valueOf(progress), x,
                    cy - (pntText.ascent() + pntText.descent()) / 2f, pntText);
        } else {
            canvas.drawCircle(x, cy, dragging ? thumbRadius * 1.5f : thumbRadius, pntThumb);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled hands the whole gesture to the parent.
        if (!isEnabled())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // Inside a scrolling parent the drag waits, so a vertical swipe can still scroll
                // the parent.
                if (inScrollingContainer()) {
                    pendingDrag = true;
                } else {
                    startDrag(event.getX());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    updateFromX(event.getX());
                } else if (pendingDrag && Math.abs(event.getX() - downX) > touchSlop) {
                    pendingDrag = false;
                    startDrag(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pendingDrag) {
                    // A tap without a drag still moves the thumb there.
                    pendingDrag = false;
                    startDrag(event.getX());
                }
                if (dragging)
                    stopDrag();
                return true;
            // Unlike ACTION_UP, a cancel drops a pending touch without moving the thumb.
            case MotionEvent.ACTION_CANCEL:
                pendingDrag = false;
                if (dragging)
                    stopDrag();
                return true;
        }
        return false;
    }

    /**
     * Stops ancestors from intercepting the rest of the gesture. The start callback fires before
     * the first value update, so the listener always hears start before the change.
     */
    private void startDrag(float x) {
        dragging = true;
        setPressed(true);
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(true);
        if (listener != null)
            listener.onStartTrackingTouch(this);
        updateFromX(x);
        invalidate();
    }

    /**
     * Gives interception back to the parents and reports the end of tracking.
     */
    private void stopDrag() {
        dragging = false;
        setPressed(false);
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(false);
        if (listener != null)
            listener.onStopTrackingTouch(this);
        invalidate();
    }

    /**
     * Example: the track starts at x=20 and is 200px wide, with min 0 and max 10; a touch at x=70
     * gives a fraction of 0.25 and round(2.5)=3. Touches beyond either end are clamped to the
     * fraction 0 or 1.
     */
    private void updateFromX(float x) {
        float width = trackRight() - trackLeft();
        float fraction = width > 0 ? (x - trackLeft()) / width : 0;
        fraction = Math.max(0, Math.min(1, fraction));
        updateProgress(min + Math.round(fraction * (max - min)), true);
    }

    /**
     * Walks up every ancestor ViewGroup; any one that asks to delay its children's pressed state,
     * as scrolling containers do, counts.
     */
    private boolean inScrollingContainer() {
        ViewParent p = getParent();
        while (p instanceof ViewGroup) {
            if (((ViewGroup) p).shouldDelayChildPressedState())
                return true;
            p = p.getParent();
        }
        return false;
    }

}
