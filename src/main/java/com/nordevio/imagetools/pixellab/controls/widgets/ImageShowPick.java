/*
 * Displays a bitmap scaled to fit and centred in the view, and on touch-down or drag maps the
 * touch point back through the inverse of the draw matrix to read the pixel under the finger.
 * imageSelected and onSizeChanged both rebuild drawMatrix, which onDraw and onTouchEvent share.
 * The picked colour is kept in currColor, drawn as a ringed marker at the touch point and passed
 * to the OnColorChange listener.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.nordevio.imagetools.pixellab.commonFuncs;

/**
 * Shows an image fitted to the view and picks the color of the pixel under the finger. currColor
 * holds the last picked color (white until something is picked).
 */
public class ImageShowPick extends View implements ImportedImageList.OnImageSelect {
    public interface OnColorChange {
        void colorChanged(int newColor);
    }

    int currColor = Color.WHITE;
    OnColorChange listener;
    Bitmap bmp;
    Matrix drawMatrix = new Matrix();
    Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cleared on every new image so a marker from the previous bitmap is not drawn over the new
     * one.
     */
    boolean hasMark = false;
    float markX, markY;

    public ImageShowPick(Context context) {
        super(context);
    }

    public ImageShowPick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnColorChange listener) {
        this.listener = listener;
    }

    @Override
    public void imageSelected(Bitmap newBmp) {
        bmp = newBmp;
        hasMark = false;
        updateMatrix();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /**
     * Fit-centre: scale by the smaller ratio so the whole bitmap fits, then split the leftover
     * space evenly. Example: a 400x200 view and a 100x100 bitmap give scale min(4, 2) = 2, a
     * 200x200 image and an offset of (100, 0). With no bitmap or no size yet the matrix stays
     * identity; onSizeChanged calls this again once the view is laid out.
     */
    void updateMatrix() {
        drawMatrix.reset();
        if (bmp == null || getWidth() == 0 || getHeight() == 0)
            return;
        float scale = Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate((getWidth() - bmp.getWidth() * scale) / 2f,
                (getHeight() - bmp.getHeight() * scale) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bmp == null)
            return;
        canvas.drawBitmap(bmp, drawMatrix, bmpPaint);
        if (hasMark) {
            // Marker: a disc of the picked colour, a white 3dp ring over its edge and a thin black
            // ring 2dp outside it, so it stands out on light and dark images alike.
            float r = commonFuncs.dpToPxInt(14);
            markPaint.setStyle(Paint.Style.FILL);
            markPaint.setColor(currColor);
            canvas.drawCircle(markX, markY, r, markPaint);
            markPaint.setStyle(Paint.Style.STROKE);
            markPaint.setStrokeWidth(commonFuncs.dpToPxInt(3));
            markPaint.setColor(Color.WHITE);
            canvas.drawCircle(markX, markY, r, markPaint);
            markPaint.setStrokeWidth(commonFuncs.dpToPxInt(1));
            markPaint.setColor(Color.BLACK);
            canvas.drawCircle(markX, markY, r + commonFuncs.dpToPxInt(2), markPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bmp == null)
            return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // View point back to a bitmap pixel.
            Matrix inverse = new Matrix();
            drawMatrix.invert(inverse);
            float[] pt = {event.getX(), event.getY()};
            inverse.mapPoints(pt);
            // The int cast truncates toward zero, so -0.5 would become 0; the bounds check
            // therefore tests the float values for negatives.
            int px = (int) pt[0], py = (int) pt[1];
            if (pt[0] >= 0 && pt[1] >= 0 && px < bmp.getWidth() && py < bmp.getHeight()) {
                currColor = bmp.getPixel(px, py);
                markX = event.getX();
                markY = event.getY();
                hasMark = true;
                if (listener != null)
                    listener.colorChanged(currColor);
                invalidate();
            }
        }
        // Every event is consumed while a bitmap is shown so MOVE events keep arriving after DOWN;
        // touches outside the image simply change nothing.
        return true;
    }
}
