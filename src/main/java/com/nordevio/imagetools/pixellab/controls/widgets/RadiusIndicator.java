/*
 * Draws one dark filled circle centred in the padded area, using a radius and blur set from
 * outside; setBlur installs or removes a BlurMaskFilter on the brush paint, and onDraw adds a grey
 * outline at the same radius while the blur is positive. It starts at a 10dp radius and asks for a
 * 48dp square.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.nordevio.imagetools.pixellab.commonFuncs;
import android.view.View;

/**
 * Preview of the eraser brush: a filled circle of the given radius in px, softened by the given
 * blur radius the way the eraser's BlurMaskFilter softens its strokes.
 */
public class RadiusIndicator extends View {
    /**
     * In px and not limited to the view's size.
     */
    private float radius;
    private float blur = 0;
    private Paint pntBrush, pntOutline;

    public RadiusIndicator(Context context) {
        super(context);
        init();
    }

    public RadiusIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadiusIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // BlurMaskFilter needs a software layer, as in ImageEraseView.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        radius = commonFuncs.dpToPx(10);
        pntBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBrush.setColor(Color.parseColor("#424242"));
        pntOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntOutline.setStyle(Paint.Style.STROKE);
        pntOutline.setStrokeWidth(commonFuncs.dpToPx(1));
        pntOutline.setColor(Color.parseColor("#9e9e9e"));
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setBlur(float blur) {
        this.blur = blur;
        // A blur of zero or less removes the filter, since BlurMaskFilter does not accept such a
        // radius.
        pntBrush.setMaskFilter(blur > 0 ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) : null);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desired = (int) commonFuncs.dpToPx(48);
        // 48dp on each side unless the parent's spec fixes or caps it.
        setMeasuredDimension(resolveSize(desired, widthMeasureSpec), resolveSize(desired, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The 0.5 px floor keeps a dot visible when the radius is zero.
        canvas.drawCircle(cx, cy, Math.max(radius, 0.5f), pntBrush);
        // The outline marks the nominal radius, which the blur spreads across.
        if (blur > 0)
            canvas.drawCircle(cx, cy, Math.max(radius, 0.5f), pntOutline);
    }

}
