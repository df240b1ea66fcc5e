/*
 * Shows a color picker over a rectangular area of a shape: everything outside the area is dimmed,
 * and a draggable handle shows the color sampled under it in a larger preview circle. enable
 * copies the area, puts the handle at its center, samples a first color and calls
 * tempDisableRotations on the shape. disable hides the view, calls restoreRotations and clears the
 * area. Each touch is clamped into the area, shifted into shape-local coordinates and sampled
 * through getColorAt, and getPickedColor returns the latest sample. Until enable has run, every
 * sample is transparent.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerTool extends View {

    // This class is used for enabling user to pick colors from objects

    Point pickedColorCoordinates;
    /**
     * Pixel sizes from 10 dp and 25 dp; margin is the gap between the handle ring and the preview
     * circle.
     */
    int handleRad,previewRad;
    int margin;

    /**
     * Copy of the area passed to enable, in this view's coordinates; while null, getPixelColor
     * returns transparent and onDraw skips the dimming.
     */
    RectF shapeArea;
    ShapeComponent shapeReference;

    /**
     * White until enable takes the first sample.
     */
    int currPickedColor;


    Paint drawingPaint;

    public ColorPickerTool(Context context) {
        super(context);

        pickedColorCoordinates = new Point(0,0);
        handleRad = dpToPixels(10);
        previewRad = dpToPixels(25);
        margin = dpToPixels(10);
        currPickedColor = Color.WHITE;

        drawingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    /**
     * Copies the rect, so later changes to the caller's rect do not move the picking area; the
     * handle starts at its center, truncated to whole pixels.
     */
    public void enable(RectF shapeArea,ShapeComponent shapeReference) {
        this.shapeArea = new RectF();
        this.shapeArea.set(shapeArea);

        this.shapeReference = shapeReference;

        pickedColorCoordinates.set((int) shapeArea.centerX(),(int) shapeArea.centerY());

        currPickedColor = getPixelColor(pickedColorCoordinates.x,pickedColorCoordinates.y);

        setVisibility(View.VISIBLE);
        // With a null shape the view still shows, but samples are transparent and onDraw draws
        // only the dimming.
        if(this.shapeReference != null) {
            this.shapeReference.tempDisableRotations(true,true,true);
        }
    }

    public void disable() {
        this.shapeArea = null;
        setVisibility(View.GONE);
        if(this.shapeReference != null) {
            // Pairs with the tempDisableRotations call in enable and runs before the reference is
            // dropped.
            this.shapeReference.restoreRotations();
        }
        this.shapeReference = null;
    }

    /**
     * Converts view coordinates to shape-local ones by subtracting the area's truncated left and
     * top: with left 40.7, top 20 and a touch at (100, 50), the shape is asked for (60, 30).
     */
    int getPixelColor(int x,int y) {
        if(shapeReference != null && shapeArea != null) {
            return shapeReference.getColorAt(x - (int) shapeArea.left,
                    y - (int) shapeArea.top);
        }
        else {
            return Color.TRANSPARENT;
        }
    }

    public int getPickedColor() {
        return currPickedColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        // save/restore keeps the DIFFERENCE clip to the dimming fill only; otherwise the handle,
        // which lies inside the area, would be clipped away.
        canvas.save();
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setAlpha(100);

        if (shapeArea != null) {
            canvas.clipRect(shapeArea, Region.Op.DIFFERENCE);
            // Fills the whole view with translucent white, but the clip excludes shapeArea, so
            // only the outside is washed out.
            canvas.drawRect(0, 0, getWidth(), getHeight(), p);
        }
        canvas.restore();


        drawingPaint.setDither(true);

        if(shapeReference != null) {
            // draw point
            drawingPaint.setColor(Color.argb(150,0,0,0));
            canvas.drawPoint(pickedColorCoordinates.x,pickedColorCoordinates.y,
                    drawingPaint);

            // draw outer rings
            drawingPaint.setStyle(Paint.Style.STROKE);

            drawingPaint.setStrokeWidth( dpToPixels(3));
            // Both rings share one radius: the 3 dp dark stroke shows as a thin dark edge around
            // the 2 dp light stroke drawn on top.
            canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y,handleRad,
                    drawingPaint);
            drawingPaint.setColor(Color.argb(150,255,255,255));
            drawingPaint.setStrokeWidth( dpToPixels(2));
            canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y,handleRad,
                    drawingPaint);

            // draw colored circle
            drawingPaint.setStyle(Paint.Style.FILL);
            drawingPaint.setColor(Color.argb(100,255,255,255));
            canvas.drawCircle(pickedColorCoordinates.x,pickedColorCoordinates.y,handleRad,
                    drawingPaint);

            // draw preview circle
            if(!drawToBottom()) {
                // preview at top
                drawingPaint.setColor(Color.argb(100,0,0,0));
                drawingPaint.setStyle(Paint.Style.STROKE);
                drawingPaint.setStrokeWidth(dpToPixels(5));
                // Preview center is handleRad + margin + previewRad above the handle; at density 1
                // that is 10 + 10 + 25 = 45 px, so the two circles are exactly margin apart.
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y - handleRad -
                        margin - previewRad, previewRad, drawingPaint);

                drawingPaint.setColor(Color.argb(150,255,255,255));
                drawingPaint.setStrokeWidth(dpToPixels(2));
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y - handleRad -
                        margin - previewRad, previewRad, drawingPaint);

                drawingPaint.setStyle(Paint.Style.FILL);
                // The fill is drawn last, covering the inner half of both rings with the picked
                // color.
                drawingPaint.setColor(currPickedColor);
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y - handleRad -
                        margin - previewRad, previewRad, drawingPaint);
            }
            else {
                // preview at bottom
                drawingPaint.setStyle(Paint.Style.STROKE);
                drawingPaint.setColor(Color.argb(100,0,0,0));
                drawingPaint.setStrokeWidth(dpToPixels(5));
                // Mirrors the top preview, used when the top one would cross the view's upper
                // edge.
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y + handleRad +
                        margin + previewRad, previewRad, drawingPaint);

                drawingPaint.setColor(Color.argb(150,255,255,255));
                drawingPaint.setStrokeWidth(dpToPixels(2));
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y + handleRad +
                        margin + previewRad, previewRad, drawingPaint);

                drawingPaint.setStyle(Paint.Style.FILL);
                drawingPaint.setColor(currPickedColor);
                canvas.drawCircle(pickedColorCoordinates.x, pickedColorCoordinates.y + handleRad +
                        margin + previewRad, previewRad, drawingPaint);

            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Clamping first means a drag that leaves the area keeps the handle on the nearest edge
        // and keeps sampling inside the shape.
        Point pt = clipPointToShapeArea(event.getX(),event.getY());
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pickedColorCoordinates.set(pt.x,pt.y);
                currPickedColor = getPixelColor(pt.x,pt.y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                pickedColorCoordinates.set(pt.x,pt.y);
                currPickedColor = getPixelColor(pt.x,pt.y);
                invalidate();
                break;
        }

        // Returns true for every action so the view keeps getting the gesture; UP and other
        // actions leave the handle and color unchanged.
        return true;
    }

    boolean drawToBottom() {
        // True when the top preview's upper edge would fall above the view: at density 1 that is y
        // - 10 - 10 - 50 < 0, so any handle y below 70 draws the preview underneath.
        return pickedColorCoordinates.y - handleRad - margin - previewRad * 2 < 0;
    }

    /**
     * Clamps x into [left, right] and y into [top, bottom], truncated: for an area (10, 10, 110,
     * 60), a touch at (150, -5) gives (110, 10). Returns (0, 0) when no area is set.
     */
    Point clipPointToShapeArea(float x,float y) {
        if(shapeArea == null) {
            return new Point(0,0);
        }
        int ox = (int)
                Math.max(shapeArea.left,Math.min(shapeArea.left + shapeArea.width(),x));
        int oy = (int)
                Math.max(shapeArea.top,Math.min(shapeArea.top + shapeArea.height(),y));

        return new Point(ox,oy);
    }

    int dpToPixels(int dp) {
        // The result is truncated, so at density 2.625, 10 dp gives 26 px rather than 26.25.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
