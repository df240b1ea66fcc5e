/*
 * Shows an image file, downsampled and scaled to fit, centred on a gray background, and lets the
 * user drag a crop rectangle over it by its edges or its inside. onSizeChanged loads the bitmap,
 * places it in bmpArea, then creates or clamps cropArea and builds the overlay path. onTouchEvent
 * edits cropArea and rebuilds that path, and onDraw paints it all. The getters report cropArea
 * relative to bmpArea, so they need cropArea, which stays null until a bitmap has loaded at a
 * nonzero size.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.nordevio.imagetools.pixellab.commonFuncs;

public class cropView extends View {

    enum draggingSides {
        none, top, bottom, left, right
    }


    draggingSides currentlyDragged = draggingSides.none;
    Bitmap lowResBMP = null;
    private RectF bmpArea = new RectF();
    RectF cropArea = null;
    /**
     * Used both as the touch tolerance for grabbing an edge and as the smallest width or height
     * the crop may shrink to.
     */
    float draggingDist = dpToPixels(5);
    float handleRad = dpToPixels(5);
    float stroke = dpToPixels(2);
    private final Paint pntBounds;
    Paint pntBG;
    private final Paint pntBMP;
    Paint pntCropOverLay;
    Path cropOverlayPath;
    /**
     * Width in screen pixels, truncated, not image pixels; only its ratio with getAspectY is
     * meaningful as an aspect.
     */
    public int getAspectX() {
        return (int)cropArea.width();
    }
    public int getAspectY() {
        return (int)cropArea.height();
    }

    String path;

    public cropView(Context context, String path) {
        super(context);
        this.path = path;
        pntBG = new Paint();
        pntBG.setColor(Color.GRAY);
        pntBMP = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBMP.setFilterBitmap(true);
        pntBMP.setDither(true);
        pntBounds = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBounds.setStrokeWidth(stroke);
        pntBounds.setColor(Color.RED);
        pntCropOverLay = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Paint color defaults to black, so alpha 170 gives a translucent dark shade over the
        // parts of the image outside the crop oval.
        pntCropOverLay.setAlpha(170);
        cropOverlayPath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), pntBG);
        // Guards against a failed or empty load, in which case bmpArea and cropArea are unset.
        if (lowResBMP != null && lowResBMP.getWidth() != 0 && lowResBMP.getHeight() != 0) {
            canvas.drawBitmap(lowResBMP, new Rect(0, 0, lowResBMP.getWidth(), lowResBMP.getHeight()), bmpArea, pntBMP);
            canvas.drawPath(cropOverlayPath, pntCropOverLay);
            pntBounds.setStyle(Paint.Style.STROKE);
            canvas.drawRect(cropArea, pntBounds);
            pntBounds.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cropArea.centerX(), cropArea.top, handleRad, pntBounds);
            canvas.drawCircle(cropArea.left, cropArea.centerY(), handleRad, pntBounds);
            canvas.drawCircle(cropArea.centerX(), cropArea.bottom, handleRad, pntBounds);
            canvas.drawCircle(cropArea.right, cropArea.centerY(), handleRad, pntBounds);
        }

    }

    /**
     * The first call insets a sixth of bmpArea's size on each side; e.g. a 600x300 bmpArea gives a
     * centred 400x200 crop. Later calls, after a resize, only clamp the existing crop into the new
     * bmpArea.
     */
    void initOrFixCropArea() {
        if (cropArea != null) {
            cropArea.left = Math.max(bmpArea.left, cropArea.left);
            cropArea.top = Math.max(bmpArea.top, cropArea.top);
            cropArea.right = Math.min(bmpArea.right, cropArea.right);
            cropArea.bottom = Math.min(bmpArea.bottom, cropArea.bottom);
        } else {
            cropArea = new RectF(bmpArea.left, bmpArea.top, bmpArea.right, bmpArea.bottom);
            cropArea.inset(cropArea.width() / 6, cropArea.height() / 6);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != 0 && h != 0) {
            try {
                lowResBMP = commonFuncs.loadBitmap(path, commonFuncs.getInSampleFromFile(path, w, h));
                // If loadBitmap returned null, this call throws and the catch clears the field, so
                // later code sees one failure path.
                lowResBMP.getWidth();
            } catch (Exception e) {
                lowResBMP = null;
            }
            if (lowResBMP != null && lowResBMP.getWidth() != 0 && lowResBMP.getHeight() != 0) {
                float ratioX = (float) w / lowResBMP.getWidth();
                float ratioY = (float) h / lowResBMP.getHeight();
                // Taking the smaller ratio fits the whole image; e.g. view 1080x1920 with bitmap
                // 540x720 gives ratios 2 and 2.67, so ratio 2 and a 1080x1440 area, then shifted
                // down 240 to centre it.
                float ratio = Math.min(ratioX, ratioY);

                bmpArea.set(0, 0, ratio * lowResBMP.getWidth(), ratio * lowResBMP.getHeight());

                Rect totalArea = new Rect(0, 0, w, h);

                bmpArea.offset(totalArea.centerX() - bmpArea.centerX(),
                        totalArea.centerY() - bmpArea.centerY());
                initOrFixCropArea();
                cropOverlayPath.reset();
                cropOverlayPath.addRect(bmpArea, Path.Direction.CW);
                // Rect clockwise and oval counter-clockwise cancel under the default winding fill,
                // leaving a hole where the oval is, so only the area outside it is darkened.
                cropOverlayPath.addOval(cropArea, Path.Direction.CCW);
            }
        } else {
            lowResBMP = null;
        }
    }

    private float _lastX;
    private float _lastY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Deltas use raw screen coordinates and are taken before the null check so _lastX/_lastY
        // stay current; after ACTION_DOWN the first move's delta is measured from the press point.
        float dy = ev.getRawY() - _lastY;
        float dx = ev.getRawX() - _lastX;
        _lastY = ev.getRawY();
        _lastX = ev.getRawX();
        // Without a loaded image there is no crop area to drag.
        if (cropArea == null)
            return true;

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Each test checks one axis only, so a touch near the line through an edge grabs
                // it even beyond the crop's span; left and right win over top and bottom when a
                // corner is pressed.
                if (Math.abs(ev.getX() - cropArea.left) < draggingDist)
                    currentlyDragged = draggingSides.left;
                else if (Math.abs(ev.getX() - cropArea.right) < draggingDist)
                    currentlyDragged = draggingSides.right;
                else if (Math.abs(ev.getY() - cropArea.top) < draggingDist)
                    currentlyDragged = draggingSides.top;
                else if (Math.abs(ev.getY() - cropArea.bottom) < draggingDist)
                    currentlyDragged = draggingSides.bottom;
                else
                    currentlyDragged = draggingSides.none;
                break;

            case MotionEvent.ACTION_UP:
                currentlyDragged = draggingSides.none;
                break;

            case MotionEvent.ACTION_MOVE:
                switch (currentlyDragged) {
                    case left:
                        // Keeps the edge inside the image and at least draggingDist from the
                        // opposite edge; the other three cases mirror this.
                        cropArea.left = Math.min(Math.max(bmpArea.left, ev.getX()), cropArea.right - draggingDist);
                        break;
                    case top:
                        cropArea.top = Math.min(Math.max(bmpArea.top, ev.getY()), cropArea.bottom - draggingDist);
                        break;
                    case right:
                        cropArea.right = Math.max(Math.min(bmpArea.right, ev.getX()), cropArea.left + draggingDist);
                        break;
                    case bottom:
                        cropArea.bottom = Math.max(Math.min(bmpArea.bottom, ev.getY()), cropArea.top + draggingDist);
                        break;
                    case none:
                        // move the whole crop area, undoing the move if it leaves the image
                        cropArea.offset(dx, dy);
                        // contains needs full containment, so any move that would push an edge out
                        // is undone whole rather than slid along the border.
                        if (!bmpArea.contains(cropArea))
                            cropArea.offset(-dx, -dy);
                        break;
                }
                // The overlay must follow the crop, so the path is rebuilt after every move before
                // redrawing.
                cropOverlayPath.reset();
                cropOverlayPath.addRect(bmpArea, Path.Direction.CW);
                cropOverlayPath.addOval(cropArea, Path.Direction.CCW);
                invalidate();
                break;
        }

        return true;
    }

    public float getCropBoundsLeft() {
        // Fractions of the displayed image; e.g. bmpArea left 0, width 1080, and crop left 180
        // give 0.1667. The max clamps a negative offset to 0.
        return Math.max(0, cropArea.left - bmpArea.left) / bmpArea.width();
    }

    public float getCropBoundsRight() {
        return Math.max(0, cropArea.right - bmpArea.left) / bmpArea.width();
    }

    public float getCropBoundsTop() {
        return Math.max(0, cropArea.top - bmpArea.top) / bmpArea.height();
    }

    public float getCropBoundsBottom() {
        return Math.max(0, cropArea.bottom - bmpArea.top) / bmpArea.height();
    }

    /**
     * Converts density-independent units to pixels using the display metrics of this view's
     * resources.
     */
    public float dpToPixels(final int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
