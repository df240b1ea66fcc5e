/*
 * Swatch view: onSizeChanged derives the drawing area (padding plus a further 2dp inset), its
 * rounded clip path and the text size, and onDraw paints in layers: a checkerboard clipped to the
 * rounded area, the colour or gradient fill, an outline, a centred number and a dark overlay while
 * pressed. The outline is the blue highlight when selected, otherwise grey unless disabled.
 * drawableStateChanged forces a redraw so selection and press show at once. Only setDisplayColor
 * calls the notify listener; setDisplayGradient does not.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.nordevio.imagetools.pixellab.GradientMaker;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.appDefault;

/**
 * Swatch showing a colour (over a checkerboard, so translucency shows) or a gradient, with an
 * optional number in the middle and an optional outline. setDisplayColor tells the
 * colorChangeNotify listener.
 */
public class colorButton extends View {

    public interface colorChangeNotify {
        void colorDisplayChanged(int color);
    }

    /**
     * The gradient is drawn only when this is TYPE_GRADIENT and displayGradient is non-null;
     * otherwise displayColor fills the swatch.
     */
    private int displayType;
    private int displayColor;
    private GradientMaker.GradientFill displayGradient;
    private boolean showNumber;
    private int number = 1;
    private boolean strokeEnabled = true;
    private colorChangeNotify notifyListener;

    private Paint pntFill, pntStroke, pntCheckers, pntText;
    private RectF area = new RectF();
    private Rect areaInt = new Rect();
    private Path clip = new Path();
    private float corner;

    /**
     * @param type       unifiedColor_selector.TYPE_COLOR or TYPE_GRADIENT
     * @param color      colour shown for TYPE_COLOR
     * @param gradient   gradient shown for TYPE_GRADIENT, may be null
     * @param showNumber whether the number is drawn from the start
     */
    public colorButton(Context context, int type, int color, GradientMaker.GradientFill gradient, boolean showNumber) {
        super(context);
        this.displayType = type;
        this.displayColor = color;
        this.displayGradient = gradient;
        this.showNumber = showNumber;

        corner = commonFuncs.dpToPx(4);
        pntFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntStroke.setStyle(Paint.Style.STROKE);
        pntCheckers = new Paint();
        pntCheckers.setColor(Color.parseColor("#b1b1b1"));
        pntText = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntText.setTextAlign(Paint.Align.CENTER);
        pntText.setFakeBoldText(true);
    }

    public int getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(int color) {
        displayColor = color;
        displayType = unifiedColor_selector.TYPE_COLOR;
        invalidate();
        if (notifyListener != null)
            notifyListener.colorDisplayChanged(color);
    }

    /**
     * Shows the gradient instead of the colour.
     */
    public void setDisplayGradient(GradientMaker.GradientFill gradient) {
        displayGradient = gradient;
        displayType = unifiedColor_selector.TYPE_GRADIENT;
        invalidate();
    }

    public void setOnColorNotifyChange(colorChangeNotify listener) {
        notifyListener = listener;
    }

    public void toggleNumberView(boolean show) {
        showNumber = show;
        invalidate();
    }

    public void setNumberToView(int number) {
        this.number = number;
        invalidate();
    }

    public void disableStroke() {
        strokeEnabled = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desired = (int) commonFuncs.dpToPx(40);
        setMeasuredDimension(resolveSize(desired, widthMeasureSpec), resolveSize(desired, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        area.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        area.inset(commonFuncs.dpToPx(2), commonFuncs.dpToPx(2));
        // The grid needs integer bounds, rounded outward; the clip path in onDraw keeps its
        // squares inside the rounded corners.
        area.roundOut(areaInt);
        clip.reset();
        clip.addRoundRect(area, corner, corner, Path.Direction.CW);
        // Example: a 40dp view without padding has a 36dp area and 16.2dp text.
        pntText.setTextSize(Math.min(area.width(), area.height()) * 0.45f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The area is empty before the first layout or when padding exceeds the size; nothing is
        // drawn then.
        if (area.width() <= 0 || area.height() <= 0)
            return;

        canvas.save();
        canvas.clipPath(clip);
        CheckeredBgProvider.drawGrid(areaInt, canvas, Math.max(1, (int) commonFuncs.dpToPx(5)), pntCheckers);
        canvas.restore();

        boolean gradient = displayType == unifiedColor_selector.TYPE_GRADIENT && displayGradient != null;
        if (gradient) {
            // The shader replaces the paint colour but the paint's alpha still applies, so opaque
            // black leaves the gradient's own alpha untouched.
            pntFill.setColor(Color.BLACK);
            pntFill.setShader(displayGradient.getShader(area));
        } else {
            // The shader must be cleared, or a gradient from an earlier draw would cover the
            // colour.
            pntFill.setShader(null);
            pntFill.setColor(displayColor);
        }
        canvas.drawRoundRect(area, corner, corner, pntFill);

        if (isSelected()) {
            pntStroke.setStrokeWidth(commonFuncs.dpToPx(2.5f));
            pntStroke.setColor(appDefault.blueHighlightColor);
            canvas.drawRoundRect(area, corner, corner, pntStroke);
        } else if (strokeEnabled) {
            pntStroke.setStrokeWidth(commonFuncs.dpToPx(1));
            pntStroke.setColor(Color.parseColor("#9e9e9e"));
            canvas.drawRoundRect(area, corner, corner, pntStroke);
        }

        if (showNumber) {
            // Black on light or translucent swatches, white on dark ones.
            int c = gradient ? Color.GRAY : displayColor;
            boolean dark = Color.alpha(c) > 127
                    && (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) < 140;
            pntText.setColor(dark ? Color.WHITE : Color.BLACK);
            canvas.drawText(String.valueOf(number), area.centerX(),
                    area.centerY() - (pntText.ascent() + pntText.descent()) / 2f, pntText);
        }
        if (isPressed()) {
            // Shader cleared so the pressed overlay is a flat translucent black over the whole
            // swatch.
            pntFill.setShader(null);
            pntFill.setColor(0x22000000);
            canvas.drawRoundRect(area, corner, corner, pntFill);
        }
    }

    @Override
    protected void drawableStateChanged() {
        // Pressed and selected changes trigger no other redraw.
        super.drawableStateChanged();
        invalidate();
    }

}
