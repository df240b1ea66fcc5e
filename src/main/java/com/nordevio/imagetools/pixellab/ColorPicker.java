/*
 * Draws an HSV colour wheel and edits a colour through it. Three circles are stacked: the hue
 * sweep by angle, a white centre that lowers saturation, and a black veil whose opacity follows
 * value. A ring marker sits at the current hue and saturation. Touches on the wheel set hue and
 * saturation, while value and alpha change only through setters. Every change goes through
 * changed(), which redraws and calls the listener. onSizeChanged must run first, since it sets the
 * centre, radius and shaders that onDraw and onTouchEvent read.
 */
package com.nordevio.imagetools.pixellab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: the angle is the hue and the distance from the centre the saturation. The wheel
 * is shaded by the current value (brightness). It holds the HSV and alpha of the colour being
 * edited and tells its listener after every change, by touch or by a setter.
 */
public class ColorPicker extends View {

    public interface ColorChangedListener {
        void colorChange();
    }

    /**
     * Hue in degrees 0..360, saturation and value 0..1, in the layout Color.colorToHSV and
     * HSVToColor use; it starts as white.
     */
    private final float[] colorHSV = new float[]{0f, 0f, 1f};
    /**
     * Kept apart from colorHSV because HSV holds no alpha; getColor joins the two.
     */
    private int alpha = 255;
    private ColorChangedListener listener;

    private Paint pntHue, pntSat, pntValue, pntMarker;
    private float cx, cy, radius;
    private float markerRadius;

    public ColorPicker(Context context) {
        super(context);
        init();
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        pntHue = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSat = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntValue = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntValue.setColor(Color.BLACK);
        pntMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntMarker.setStyle(Paint.Style.STROKE);
        markerRadius = commonFuncs.dpToPx(9);
    }

    public void setOnColorChangedListener(ColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Takes hue, saturation and value from color, and alpha from the second argument.
     */
    public void setColor(int color, int alpha) {
        // colorToHSV reads only the RGB part of color, so alpha comes from the argument alone.
        Color.colorToHSV(color, colorHSV);
        this.alpha = alpha;
        changed();
    }

    /**
     * Takes hue, saturation and value from color and keeps the current alpha.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, colorHSV);
        changed();
    }

    public void setSaturation(float saturation) {
        colorHSV[1] = clamp01(saturation);
        changed();
    }

    public void setValue(float value) {
        colorHSV[2] = clamp01(value);
        changed();
    }

    public void setAlphaVal(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
        changed();
    }

    public int getColor() {
        return Color.HSVToColor(alpha, colorHSV);
    }

    public int getAlphaVal() {
        return alpha;
    }

    /**
     * A copy of hue (0..360), saturation (0..1) and value (0..1).
     */
    public float[] getColorHSV() {
        return new float[]{colorHSV[0], colorHSV[1], colorHSV[2]};
    }

    private void changed() {
        invalidate();
        if (listener != null)
            listener.colorChange();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desired = (int) commonFuncs.dpToPx(260);
        // Example: if the width resolves to 780 and the height to 400 and neither mode is EXACTLY,
        // side is 400 and the view measures 400 by 400.
        int w = resolveSize(desired, widthMeasureSpec);
        int h = resolveSize(desired, heightMeasureSpec);
        // Square, as large as both sides allow, unless the parent fixes a side exactly.
        int side = Math.min(w, h);
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? w : side,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? h : side);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int innerW = w - getPaddingLeft() - getPaddingRight();
        int innerH = h - getPaddingTop() - getPaddingBottom();
        cx = getPaddingLeft() + innerW / 2f;
        cy = getPaddingTop() + innerH / 2f;
        // The radius leaves room for the marker ring plus 2dp, so the marker stays inside the view
        // at full saturation. The floor of 1 keeps RadialGradient's radius positive and the
        // division in onTouchEvent finite.
        radius = Math.max(1f, Math.min(innerW, innerH) / 2f - markerRadius - commonFuncs.dpToPx(2));

        // SweepGradient starts at 3 o'clock and turns clockwise, matching the hue angle used in
        // the touch handler.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++)
            hues[i] = Color.HSVToColor(new float[]{(i * 60) % 360, 1f, 1f});
        hues[6] = hues[0];
        pntHue.setShader(new SweepGradient(cx, cy, hues, null));
        // White at the centre fading to transparent at the rim, so over the hue sweep saturation
        // reads 0 at the centre and 1 at the edge.
        pntSat.setShader(new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(cx, cy, radius, pntHue);
        canvas.drawCircle(cx, cy, radius, pntSat);
        // Black drawn over the wheel with opacity 1 - value: value 0.5 gives alpha 127, and value
        // 1 leaves the wheel untouched.
        pntValue.setAlpha((int) ((1f - colorHSV[2]) * 255));
        canvas.drawCircle(cx, cy, radius, pntValue);

        double angle = Math.toRadians(colorHSV[0]);
        // The marker sits at the hue angle, saturation times radius from the centre. Hue 90 with
        // saturation 1 puts it radius pixels straight below the centre, since screen y grows
        // downward.
        float mx = cx + (float) Math.cos(angle) * colorHSV[1] * radius;
        float my = cy + (float) Math.sin(angle) * colorHSV[1] * radius;

        // A wide translucent dark ring under a thin white one keeps the marker visible on both
        // light and dark colours.
        pntMarker.setStrokeWidth(commonFuncs.dpToPx(3));
        pntMarker.setColor(0x80000000);
        canvas.drawCircle(mx, my, markerRadius, pntMarker);
        pntMarker.setStrokeWidth(commonFuncs.dpToPx(1.5f));
        pntMarker.setColor(Color.WHITE);
        canvas.drawCircle(mx, my, markerRadius, pntMarker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches in the corners outside the wheel are left alone.
                if (Math.hypot(event.getX() - cx, event.getY() - cy) > radius + markerRadius)
                    return false;
                // Inside the wheel the parent is asked not to steal the drag, and DOWN falls
                // through to MOVE so the touch point is applied at once.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - cx;
                float dy = event.getY() - cy;
                // atan2 in screen coordinates: a touch straight below the centre gives 90, and one
                // straight above gives -90, which becomes 270.
                float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
                if (hue < 0) hue += 360f;
                colorHSV[0] = hue;
                // Distance over radius, clamped so that dragging past the rim keeps saturation at
                // 1.
                colorHSV[1] = clamp01((float) Math.hypot(dx, dy) / radius);
                changed();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases the hold on the parent taken on DOWN.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return false;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

}
