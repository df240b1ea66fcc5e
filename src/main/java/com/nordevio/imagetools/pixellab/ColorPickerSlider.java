/*
 * Draws a rounded track holding a gradient from the colour at component 0 to the colour at
 * component 1, with a round thumb at the current fraction, and turns horizontal drags into that
 * fraction. mode picks the component; hsv and alpha are the colour the track is built from.
 * colorAt maps a fraction to a colour for both the track ends and the thumb. initialize and
 * setColor refresh position and track from a colour. A drag moves only position and leaves hsv and
 * alpha unchanged until the next setColor.
 */
package com.nordevio.imagetools.pixellab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar that edits one component of a colour: mode 1 saturation, 2 value (brightness),
 * 3 alpha. The track shows the colour across that component's range. Only a drag reports to the
 * listener, as a fraction from 0 to 1; setColor just follows the colour.
 */
public class ColorPickerSlider extends View {

    public interface colorSliderEvent {
        void onColorChanged(float v);
    }

    static final int MODE_SATURATION = 1;
    static final int MODE_VALUE = 2;
    static final int MODE_ALPHA = 3;

    private int mode = MODE_SATURATION;
    private float[] hsv = new float[]{0f, 0f, 1f};
    private int alpha = 255;
    /**
     * Thumb place as a fraction 0..1 of the track width.
     */
    private float position = 0f;
    private colorSliderEvent listener;

    private Paint pntTrack, pntCheckers, pntThumb, pntThumbBorder;
    private RectF trackRect = new RectF();
    private float thumbRadius;

    public ColorPickerSlider(Context context) {
        super(context);
        init();
    }

    public ColorPickerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        thumbRadius = commonFuncs.dpToPx(10);
        pntTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntThumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntThumbBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntThumbBorder.setStyle(Paint.Style.STROKE);
        pntThumbBorder.setStrokeWidth(commonFuncs.dpToPx(2));
        pntThumbBorder.setColor(Color.WHITE);

        // 2x2 checker tile for showing transparency under the alpha track.
        int sqr = Math.max(1, (int) commonFuncs.dpToPx(5));
        // sqr is at least 1 so the bitmap never has zero size. Grey fills the top-left and
        // bottom-right quarters, and REPEAT tiles the pattern wherever pntCheckers paints.
        Bitmap tile = Bitmap.createBitmap(sqr * 2, sqr * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tile);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(Color.parseColor("#b1b1b1"));
        c.drawRect(0, 0, sqr, sqr, p);
        c.drawRect(sqr, sqr, sqr * 2, sqr * 2, p);
        pntCheckers = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntCheckers.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    public void initialize(int color, int mode) {
        this.mode = mode;
        Color.colorToHSV(color, hsv);
        // Alpha is taken from the colour's own alpha byte, since colorToHSV reads only RGB.
        alpha = Color.alpha(color);
        updatePosition();
        updateTrack();
        invalidate();
    }

    public void setColorListener(colorSliderEvent listener) {
        this.listener = listener;
    }

    /**
     * Follows the picker's colour without notifying the listener.
     */
    public void setColor(int alpha, float[] hsv) {
        this.alpha = alpha;
        // Copies the array so later changes to the caller's array don't move this slider.
        this.hsv = new float[]{hsv[0], hsv[1], hsv[2]};
        updatePosition();
        updateTrack();
        invalidate();
    }

    private void updatePosition() {
        switch (mode) {
            case MODE_VALUE:
                position = hsv[2];
                break;
            case MODE_ALPHA:
                position = alpha / 255f;
                break;
            // Any mode other than value or alpha is treated as saturation, here and in colorAt.
            default:
                position = hsv[1];
                break;
        }
    }

    private int colorAt(float fraction) {
        switch (mode) {
            case MODE_VALUE:
                // Fraction 0 is black whatever the hue in value mode, and fully transparent in
                // alpha mode.
                return Color.HSVToColor(new float[]{hsv[0], hsv[1], fraction});
            case MODE_ALPHA:
                return Color.HSVToColor((int) (fraction * 255), hsv);
            default:
                return Color.HSVToColor(new float[]{hsv[0], fraction, hsv[2]});
        }
    }

    private void updateTrack() {
        // Before the first layout the track has no width, so the shader is built later in
        // onSizeChanged.
        if (trackRect.width() <= 0)
            return;
        pntTrack.setShader(new LinearGradient(trackRect.left, 0, trackRect.right, 0,
                colorAt(0f), colorAt(1f), Shader.TileMode.CLAMP));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredW = (int) commonFuncs.dpToPx(200);
        // Tall enough for the thumb's diameter plus 8dp and the vertical padding.
        int desiredH = (int) (thumbRadius * 2 + commonFuncs.dpToPx(8)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredW, widthMeasureSpec), resolveSize(desiredH, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cy = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        float half = commonFuncs.dpToPx(6);
        // The track is inset by thumbRadius on each side so the thumb at 0 or 1 stays inside the
        // view. It is 12dp tall and centred vertically.
        trackRect.set(getPaddingLeft() + thumbRadius, cy - half,
                w - getPaddingRight() - thumbRadius, cy + half);
        updateTrack();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float corner = trackRect.height() / 2f;
        // In alpha mode the checkers are drawn first, so the translucent gradient over them shows
        // transparency.
        if (mode == MODE_ALPHA)
            canvas.drawRoundRect(trackRect, corner, corner, pntCheckers);
        canvas.drawRoundRect(trackRect, corner, corner, pntTrack);

        // Example: left 30, width 300 and position 0.5 put the thumb centre at 180.
        float x = trackRect.left + position * trackRect.width();
        float cy = trackRect.centerY();
        if (mode == MODE_ALPHA)
            canvas.drawCircle(x, cy, thumbRadius, pntCheckers);
        pntThumb.setColor(colorAt(position));
        canvas.drawCircle(x, cy, thumbRadius, pntThumb);
        // A dark ring 1dp outside the white one outlines the thumb on light tracks.
        pntThumbBorder.setColor(0x60000000);
        canvas.drawCircle(x, cy, thumbRadius + commonFuncs.dpToPx(1), pntThumbBorder);
        pntThumbBorder.setColor(Color.WHITE);
        canvas.drawCircle(x, cy, thumbRadius, pntThumbBorder);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN falls through to MOVE so a tap jumps the thumb to the touch point.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                // Touches past either end clamp to 0 or 1, and with no track width yet the
                // fraction is 0. The listener hears every DOWN and MOVE.
                float fraction = trackRect.width() > 0 ? (event.getX() - trackRect.left) / trackRect.width() : 0f;
                position = Math.max(0f, Math.min(1f, fraction));
                invalidate();
                if (listener != null)
                    listener.onColorChanged(position);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return false;
    }

}
