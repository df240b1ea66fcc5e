/*
 * A freehand drawing view that records each touch stroke as a drawing entry and repaints all
 * entries in order in onDraw. Each entry holds a Path plus the pen settings current at touch-down.
 * onTouch drives the stroke: touch_start appends a new entry, touch_move extends the last entry's
 * path with smoothed curves once the finger has moved past touchTolerance, and touch_up ends it
 * with a line and marks it done. The curr* setters only change strokes started after the call,
 * because touch_start copies them into each new entry. Eraser strokes paint with CLEAR mode, and a
 * circle cursor follows the finger while erasing.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.commonFuncs;

import java.util.LinkedList;

public class DrawingPanel extends View implements View.OnTouchListener {

    private static final float MAXP = 0.75f;
    private static final float MINP = 0.25f;
    private static final String TAG = "DrawView";
    /**
     * setSmoothness maps 0..100 linearly from minTolerance to maxTolerance (in pixels), and
     * getSmoothness maps a tolerance back to that scale.
     */
    private static final float minTolerance = 0.1f;
    private static final float DEFAULT_TOUCH_TOLERANCE = commonFuncs.dpToPx(3);
    private static final float maxTolerance = commonFuncs.dpToPx(12);
    /**
     * Strokes in paint order. The last element is the stroke in progress, and undo removes from
     * this end.
     */
    private LinkedList<drawing> drawings = new LinkedList<>();
    /**
     * The minimum movement in pixels, on either axis, before touch_move adds a segment. Larger
     * values give fewer, smoother segments.
     */
    private float touchTolerance = DEFAULT_TOUCH_TOLERANCE;

    private PenType currPenType = PenType.default_pen;

    private int currColor;
    private int currStrokeWidth;
    private int currBlur;
    private boolean currDashed;
    private boolean currFill;
    private boolean currNeon;
    /**
     * True only between ACTION_DOWN and ACTION_UP/CANCEL, and read only to show the eraser cursor.
     * This is separate from the isDrawing() method, which reports whether any strokes exist.
     */
    boolean isDrawing = false;
    /**
     * The raw touch position, kept unsnapped, where the eraser cursor is drawn.
     */
    float currX, currY;

    /**
     * The last point accepted into the current path (snapped during moves). It is the control
     * point of the next quad segment and the end point of the final line.
     */
    private float mX, mY;
    /**
     * One Paint shared by every stroke. onDraw reconfigures it per entry, so each setting changed
     * there must be reset before the next entry.
     */
    private Paint mPaint;


    public DrawingPanel(Context context, int defaultColor, int defaultWidth) {
        super(context);
        // The software layer is needed for BlurMaskFilter (blur and neon) to render. It also gives
        // CLEAR eraser strokes an offscreen buffer, so they erase only this view's pixels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.currColor = defaultColor;
        this.currStrokeWidth = defaultWidth;

        this.setOnTouchListener(this);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(defaultColor);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(defaultWidth);

        pntEraser = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntEraser.setColor(Color.argb(180, 255, 255, 255));
        pntEraserBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntEraserBorder.setColor(Color.argb(64, 0, 0, 0));
        pntEraserBorder.setStyle(Style.STROKE);
    }

    public boolean drawingsEmpty() {
        return drawings.isEmpty();
    }

    public boolean isDrawing() {
        // True when there is at least one stroke and the view is visible, regardless of whether a
        // finger is down.
        return !drawingsEmpty() && this.getVisibility() == View.VISIBLE;
    }

    public void clearMe() {
        if (!drawings.isEmpty()) {
            drawings.clear();
            invalidate();
        }
    }

    /**
     * The eraser cursor: a translucent white disc drawn over a faint dark outline.
     */
    Paint pntEraser, pntEraserBorder;

    @Override
    protected void onDraw(Canvas canvas) {
        for (drawing d : drawings) {
            // CLEAR removes pixels from strokes drawn earlier in the list. Later strokes still
            // paint over the erased area, so list order decides what an eraser removes.
            mPaint.setXfermode(d.type == PenType.eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
            mPaint.setStyle(Style.STROKE);
            // A fill stroke is shown as an outline while the finger is down, and becomes filled
            // only after touch_up calls doneDrawing.
            if (d.isFill() && !d.stillDrawing) {
                mPaint.setStyle(Style.FILL);
            }
            // The dash pattern grows with width. For example, width 8 gives 18 px on and 28 px
            // off.
            if (d.isDashed())
                mPaint.setPathEffect(new DashPathEffect(new float[]{d.getStrokeWidth() + 10, d.getStrokeWidth() + 20}, 0));
            // Fill strokes always use a 4 px width, both in the outline preview and in the filled
            // shape.
            mPaint.setStrokeWidth(d.isFill() ? 4 : d.getStrokeWidth());
            mPaint.setColor(d.getColor());
            // Neon draws an extra pass blurred with radius 11 beneath the normal pass, in the same
            // color, which produces a glow.
            if (d.isNeon()) {
                mPaint.setMaskFilter(new BlurMaskFilter(11, BlurMaskFilter.Blur.NORMAL));
                canvas.drawPath(d.getPath(), mPaint);
            }
            // A blur of 0 means no mask filter. Any other value becomes the blur radius of the
            // main pass.
            mPaint.setMaskFilter(d.getBlur() == 0 ? null : new BlurMaskFilter(d.getBlur(), BlurMaskFilter.Blur.NORMAL));
            canvas.drawPath(d.getPath(), mPaint);
            // Clearing the mask filter and path effect stops them leaking into the next stroke.
            // Style and Xfermode are reset at the top of the loop instead.
            mPaint.setMaskFilter(null);
            mPaint.setPathEffect(null);
        }

        // The cursor diameter equals the current stroke width.
        if (isDrawing && currPenType == PenType.eraser) {
            canvas.drawCircle(currX, currY, currStrokeWidth * 0.5f, pntEraserBorder);
            canvas.drawCircle(currX, currY, currStrokeWidth * 0.5f, pntEraser);
        }
    }

    public void setSmoothness(int val) {
        touchTolerance = ((maxTolerance - minTolerance) * val / 100) + minTolerance;
    }

    public int getSmoothness() {
        return (int) (((touchTolerance - minTolerance) / (maxTolerance - minTolerance)) * 100);
    }

    /**
     * A snapshot of the pen settings taken at touch-down, together with the path that touch_move
     * keeps extending.
     */
    class drawing {

        int blur;
        int color;
        boolean dashed;
        boolean fill;
        boolean neon;
        Path path;
        int strokeWidth;
        PenType type = PenType.default_pen;
        private float initY = 0;
        private float initX = 0;

        public drawing(int blur, int color, boolean dashed, boolean fill, boolean neon, Path path, int strokeWidth, PenType type, float initX, float initY) {
            this.blur = blur;
            this.color = color;
            this.dashed = dashed;
            this.fill = fill;
            this.neon = neon;
            this.path = path;
            this.strokeWidth = strokeWidth;
            this.type = type;
            this.initX = initX;
            this.initY = initY;
        }

        /**
         * True from creation until touch_up. onDraw reads it to delay filling.
         */
        public boolean stillDrawing = true;

        public void doneDrawing() {
            stillDrawing = false;
        }

        public int getBlur() {
            return blur;
        }

        public int getColor() {
            return color;
        }

        public boolean isDashed() {
            return dashed;
        }

        public boolean isFill() {
            return fill;
        }

        public boolean isNeon() {
            return neon;
        }

        public Path getPath() {
            return path;
        }

        public int getStrokeWidth() {
            return strokeWidth;
        }

    }

    /**
     * The new entry is added first, so getCurrPath returns its fresh path. The down point is used
     * raw; only later moves are snapped.
     */
    private void touch_start(float x, float y) {
        drawings.add(new drawing(currBlur, currColor, currDashed, currFill, currNeon, new Path(), currStrokeWidth, currPenType, x, y));
        if (getCurrPath() != null) {
            getCurrPath().reset();
            getCurrPath().moveTo(x, y);
            mX = x;
            mY = y;
        }
    }

    public void setCurrPenType(PenType type) {
        currPenType = type;
    }

    /**
     * The previous point is the control point and the midpoint is the end point, which smooths
     * corners. For example, with mX,mY = 0,0, tolerance 9 and a new point of (12,4): dx is 12,
     * which is at least 9, so quadTo(0,0,6,2) is added and mX,mY becomes 12,4.
     */
    private void touch_move(float x, float y) {
        if (getCurrPath() != null) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= touchTolerance || dy >= touchTolerance) {
                getCurrPath().quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }
    }

    /**
     * lineTo closes the gap from the last midpoint to the last accepted point. doneDrawing then
     * lets a fill stroke render filled. On an empty list, both steps are skipped.
     */
    private void touch_up() {
        if (getCurrPath() != null)
            getCurrPath().lineTo(mX, mY);
        if (getCurrDrawing() != null) {
            getCurrDrawing().doneDrawing();
        }
    }

    /**
     * Returns the path of the stroke in progress (the last entry), or null when there are no
     * strokes.
     */
    private Path getCurrPath() {
        if (drawings == null || drawings.isEmpty()) return null;
        return drawings.getLast().getPath();
    }

    private drawing getCurrDrawing() {
        if (drawings == null || drawings.isEmpty()) return null;
        return drawings.getLast();
    }

    public int getCurrStrokeWidth() {
        return currStrokeWidth;
    }

    /**
     * These setters change only strokes begun afterward; existing entries keep their snapshot.
     */
    public void setCurrColor(int val) {
        currColor = val;
    }

    public void setCurrBlur(int val) {
        currBlur = val;
    }

    public void setCurrDashed(boolean val) {
        currDashed = val;
    }

    public void setCurrFill(boolean val) {
        currFill = val;
    }

    public void setCurrNeon(boolean val) {
        currNeon = val;
    }

    /**
     * The new width also resizes the eraser cursor at once, because onDraw reads this field.
     */
    public void setCurrStrokeWidth(int val) {
        currStrokeWidth = val;

    }

    /**
     * Removes the most recent stroke. It invalidates even when the list is empty.
     */
    public void undo() {
        if (!drawings.isEmpty()) {
            drawings.removeLast();
        }
        invalidate();
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        float x = event.getX();
        currX = x;
        float y = event.getY();
        currY = y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                isDrawing = true;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Both coordinates are snapped by workingAreaInfo and the snapped values are
                // assigned back to x and y. currX and currY were already set to the raw values.
                touch_move(x = MainActivity.workingAreaInfo.snapPosX(x, false), y = MainActivity.workingAreaInfo.snapPosY(y, false));
                invalidate();
                break;
            // ACTION_UP and ACTION_CANCEL are handled the same way: the stroke is finished, the
            // cursor is hidden and workingAreaInfo is notified.
            case MotionEvent.ACTION_UP:
                touch_up();
                isDrawing = false;
                MainActivity.workingAreaInfo.motionActionUp();
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                touch_up();
                isDrawing = false;
                MainActivity.workingAreaInfo.motionActionUp();
                invalidate();
                break;
            default:
                break;
        }
        // Returning true consumes every event, which is required for this view to go on receiving
        // MOVE and UP after DOWN.
        return true;
    }

    /**
     * Resets only smoothness and pen type. Color, width, blur, dash, fill and neon keep their
     * values.
     */
    public void restoreOptions() {
        touchTolerance = DEFAULT_TOUCH_TOLERANCE;
        currPenType = PenType.default_pen;
    }

    public enum PenType {
        default_pen,
        eraser
    }
}
