/*
 * Magnifier view fed by ImageEraseView through update and disable. update copies the image, its
 * on-screen rectangle, the finger point and the brush width, then asks for a redraw. onDraw clips
 * to a rounded rectangle and paints a checker grid. Over it, it draws the image scaled about the
 * finger point, then the brush rings and a white border. onSizeChanged must run before drawing,
 * because it computes the area, its whole-pixel copy and the clip path.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.nordevio.imagetools.pixellab.commonFuncs;
import android.view.View;

/**
 * Magnifier for the erase dialog: while the finger moves on the ImageEraseView it shows the part
 * of the image under the finger, enlarged, with the brush circle in the middle. It is blank
 * after disable().
 */
public class ImageErasePreviewer extends View implements ImageEraseView.OnNeedUpdatePreview {
    /**
     * Set by update and cleared by disable; while it is false, onDraw draws nothing at all.
     */
    private boolean active = false;
    private Bitmap image;
    /**
     * The image's rectangle in the erase view's coordinates; center is in the same coordinates, so
     * the two line up in onDraw.
     */
    private final RectF imgArea = new RectF();
    private final PointF center = new PointF();
    private float brushWidth;

    private Paint pntImg, pntCheckers, pntBrush, pntBorder;
    private final RectF area = new RectF();
    private final Rect areaInt = new Rect();
    private final Path clip = new Path();

    public ImageErasePreviewer(Context context) {
        super(context);
        init();
    }

    public ImageErasePreviewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageErasePreviewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        pntImg = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        pntCheckers = new Paint();
        pntCheckers.setColor(Color.parseColor("#b1b1b1"));
        pntBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBrush.setStyle(Paint.Style.STROKE);
        pntBrush.setStrokeWidth(commonFuncs.dpToPx(1.5f));
        pntBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBorder.setStyle(Paint.Style.STROKE);
        pntBorder.setStrokeWidth(commonFuncs.dpToPx(2));
        pntBorder.setColor(Color.WHITE);
    }

    @Override
    public void disable() {
        active = false;
        image = null;
        invalidate();
    }

    @Override
    public void update(Bitmap image, RectF imgArea, PointF center, float brushWidth, float extra) {
        // An update with a null argument is ignored, and the last valid state stays on screen. The
        // values are copied with set, not kept by reference.
        if (image == null || imgArea == null || center == null)
            return;
        this.image = image;
        this.imgArea.set(imgArea);
        this.center.set(center);
        this.brushWidth = brushWidth;
        active = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 110dp square; resolveSize lets the parent's spec override it.
        int desired = (int) commonFuncs.dpToPx(110);
        setMeasuredDimension(resolveSize(desired, widthMeasureSpec), resolveSize(desired, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Content area inset by 1dp, rounded outward to whole pixels for the checker grid, with a
        // clip path with 6dp corners.
        area.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        area.inset(commonFuncs.dpToPx(1), commonFuncs.dpToPx(1));
        area.roundOut(areaInt);
        float corner = commonFuncs.dpToPx(6);
        clip.reset();
        clip.addRoundRect(area, corner, corner, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!active || image == null || image.isRecycled() || area.width() <= 0 || area.height() <= 0)
            return;

        // ImageEraseView draws the brush as a circle of half brushWidth. The view shows three brush
        // radii around the finger, and at least twofold magnification.
        float side = Math.min(area.width(), area.height());
        // Example with side = 300px: brushWidth 40 gives half = max(60, 75) = 75 and scale 2;
        // brushWidth 100 gives half = 150 and scale 1.
        float half = Math.max(brushWidth * 1.5f, side / 4f);
        float scale = side / (2f * half);

        // The clip and the transform stay inside save/restore, so the brush rings and the border
        // are drawn unscaled and unclipped.
        canvas.save();
        canvas.clipPath(clip);
        CheckeredBgProvider.drawGrid(areaInt, canvas, Math.max(1, (int) commonFuncs.dpToPx(6)), pntCheckers);
        // Read from the bottom up: the finger point is moved to the origin, scaled, then placed in
        // the middle of the area.
        canvas.translate(area.centerX(), area.centerY());
        canvas.scale(scale, scale);
        canvas.translate(-center.x, -center.y);
        canvas.drawBitmap(image, null, imgArea, pntImg);
        canvas.restore();

        // Brush radius in screen pixels, never below 2dp; with brushWidth 40 and scale 2 it is
        // 40px.
        float r = Math.max(brushWidth * 0.5f * scale, commonFuncs.dpToPx(2));
        pntBrush.setColor(0x96000000);
        // Two rings one stroke width apart, in two colours, so the outline stays visible over both
        // light and dark pixels.
        canvas.drawCircle(area.centerX(), area.centerY(), r + pntBrush.getStrokeWidth(), pntBrush);
        pntBrush.setColor(0x96FFFFFF);
        canvas.drawCircle(area.centerX(), area.centerY(), r, pntBrush);

        float corner = commonFuncs.dpToPx(6);
        // The border is drawn last, on top of the image and the rings.
        canvas.drawRoundRect(area, corner, corner, pntBorder);
    }

}
