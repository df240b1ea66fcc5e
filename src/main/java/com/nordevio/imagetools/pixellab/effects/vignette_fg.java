/*
 * Paints a radial gradient over the whole view that is fully transparent from the centre out to
 * CLEAR_PART of the half diagonal and then fades to vignetteColor at vignetteAlpha exactly at the
 * corners. The setters store the value and invalidate the view, and each onDraw builds a new
 * shader from the current fields and size, so changes show on the next frame.
 */
package com.nordevio.imagetools.pixellab.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Darkens the edges of its area: transparent in the middle, vignetteColor at vignetteAlpha in the
 * corners.
 */
public class vignette_fg extends View {
    int vignetteColor = Color.BLACK;
    int vignetteAlpha = 170;
    /**
     * This single Paint is reused by every draw, and only its shader changes.
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // where, as a fraction of the half diagonal, the darkening starts
    static final float CLEAR_PART = 0.45f;

    public vignette_fg(Context context) {
        super(context);
    }

    public vignette_fg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getVignetteColor() {
        return vignetteColor;
    }

    public void setVignetteColor(int vignetteColor) {
        this.vignetteColor = vignetteColor;
        invalidate();
    }

    public int getVignetteAlpha() {
        return vignetteAlpha;
    }

    public void setVignetteAlpha(int vignetteAlpha) {
        // Color.argb expects 0..255, so out-of-range alpha is clamped first.
        this.vignetteAlpha = Math.max(0, Math.min(255, vignetteAlpha));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // RadialGradient rejects a radius of 0, which is what an unmeasured view would give.
        if (w <= 0 || h <= 0)
            return;
        // The half diagonal puts the gradient's end on the corners. Example: 300 x 400 gives hypot
        // 500 and radius 250, so the area stays clear out to 112.5 px from the centre.
        float radius = (float) Math.hypot(w, h) / 2f;
        int edge = Color.argb(vignetteAlpha, Color.red(vignetteColor), Color.green(vignetteColor), Color.blue(vignetteColor));
        // Same RGB with alpha 0, so along the gradient only the alpha changes and the hue does not
        // shift.
        int clear = edge & 0x00FFFFFF;
        paint.setShader(new RadialGradient(w / 2f, h / 2f, radius,
                new int[]{clear, clear, edge}, new float[]{0, CLEAR_PART, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
    }
}
