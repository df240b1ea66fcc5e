/*
 * View that draws the largest rectangle of the current aspect ratio that fits its measured size,
 * centered, as an amber fill with a pink 2 dp border. Each setter stores one side and invalidates,
 * so a ratio change is redrawn. The ratio starts at 1:1.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class aspect_ratio_preview extends View {
    int aspectX, aspectY;
    RectF bounds;
    public aspect_ratio_preview(Context context, AttributeSet attrs) {
        super(context, attrs);

        aspectX = aspectY = 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float height = getMeasuredHeight();

        // Fit scale: for a 200 by 100 view at 4:3, r is min(50, 33.3) = 33.3, so the rectangle is
        // 133.3 by 100 and, once centered, starts at x 33.3.
        float r = Math.min((float) getMeasuredWidth()/aspectX, height/aspectY);
        float h = r*aspectY;
        float w = r*aspectX;

        // draw ratio icon
        bounds = new RectF(0,0,w,h);
        Rect super_bounds = new Rect(0,0,getMeasuredWidth(),getMeasuredHeight());
        bounds.offset(super_bounds.centerX() - bounds.centerX(), super_bounds.centerY()-bounds.centerY());

        Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pnt.setColor(Color.parseColor("#ffc107"));

        canvas.drawRect(bounds,pnt);
        pnt.setStyle(Paint.Style.STROKE);
        pnt.setStrokeWidth(dpToPixels(2));
        pnt.setColor(Color.parseColor("#e91e63"));
        // A stroke is centered on its path, so insetting by half the stroke width keeps the whole
        // border inside the filled rectangle.
        bounds.inset(dpToPixels(2)/2f, dpToPixels(2)/2f);
        canvas.drawRect(bounds, pnt);
        pnt.setStyle(Paint.Style.FILL);
    }

    float dpToPixels(int dp)
    {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public void setAspectX(int aspectX)
    {
        this.aspectX = aspectX;
        invalidate();
    }

    public void setAspectY(int aspectY)
    {
        this.aspectY = aspectY;
        invalidate();
    }

    public int getAspectX()
    {
        return aspectX;
    }
    public int getAspectY() { return aspectY; }
}
