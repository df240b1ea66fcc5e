/*
 * Shows a bitmap, rotated and mirrored as asked, with a movable, resizable crop rectangle over it,
 * and hands the crop back in the bitmap's own unrotated, unflipped percentages. setImage turns the
 * incoming crop into percentages of the shown image. imageUpdated maps those percentages to pixel
 * rectangles (imgArea, cropArea) inside the padded view bounds. Touch handling edits cropArea in
 * pixels, and updateCropAreaPercentage copies it back into the percentages. onSizeChanged must run
 * before anything is drawn or dragged, because imgArea and cropArea stay null until then.
 */
package com.nordevio.imagetools.pixellab.Image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ZoomWidget;
import com.nordevio.imagetools.pixellab.commonFuncs;

import java.util.ArrayList;

public class ImageCropPreview extends View
{

    /**
     * Raw screen coordinates of the previous touch event, used to turn each move into a delta for
     * dragging the whole crop.
     */
    float _lastY;
    float _lastX;
    /**
     * One of the objects in HandlesActive, identified by its 0, 0.5 or 1 coordinates relative to
     * the crop. Null during a move means the whole crop is dragged.
     */
    PointF currentlyDraggedPoint = null;
    /**
     * Handle positions relative to cropArea, rebuilt from activeHandles by
     * updateAvailableHandlesPos; only these are drawn and can be grabbed.
     */
    ArrayList<PointF> HandlesActive = new ArrayList<>();

    handlesToggle activeHandles = new handlesToggle();

    public boolean lockAspect = false;

    // Helper class to specify active handles on the crop control, like handles on left/right can only increase/decrease width, and not height
    class handlesToggle
    {
        /**
         * Each pair of characters gives the handle's relative x then y, with H meaning 0.5. For
         * example active_1H is the handle at (1.0, 0.5). Flag changes take effect only after
         * updateAvailableHandlesPos runs.
         */
        boolean active_00 = true;
        boolean active_10 = true;
        boolean active_11 = true;
        boolean active_01 = true;
        boolean active_H0 = true;
        boolean active_1H = true;
        boolean active_H1 = true;
        boolean active_0H = true;
        void toggleMaintain(boolean b) {
            active_00 = active_01 = active_10 = active_11 = b;
        }
        void toggleFree(boolean b) {
            active_0H = active_1H = active_H0 = active_H1 = b;
        }
        void toggleAll(boolean b) {
            active_00 = active_01 = active_10 = active_11 = b;
            active_0H = active_1H = active_H0 = active_H1 = b;
        }
    }

    public interface OnCropPreviewAction
    {
        /**
         * Width and height are percentages of the shown image; the flag is true when the rotation
         * is an odd multiple of 90 degrees.
         */
        void cropSizeChanged(float width, float height, boolean isDimensionSwapped);
    }
    public boolean circularCrop = false;
    public boolean flipH = false;
    public boolean flipV = false;

    private Bitmap image = null;

    // all values are percentages
    float left = 20;
    float top = 20;
    float right = 80;
    float bottom = 80;

    // pixel co-ordinates after transforming
    RectF cropArea = null;
    Rect bounds = null;
    RectF imgArea = null;

    // image dimensions, swapped for 90-degree rotations
    int imgWidth = 100;
    int imgHeight = 100;

    int rotation = 0;
    /**
     * These initializers run after the View constructor, so resources are available. minDim, at
     * 2.5 times the 14dp radius (35dp), is the smallest width or height a handle drag can leave.
     */
    float touchRadius = dpToPixels(14);
    int padding = (int) Math.ceil(touchRadius/2);

    private float minDim = touchRadius * 2.5f;

    /**
     * Set from the bitmap's brightness so outline and grid stay visible on bright images.
     */
    boolean shouldUseDarkOnBitmap = false;

    public int getImageRotation(){
        return rotation;
    }

    ZoomWidget zoomWidgetReference = null;

    public void setZoomWidget(ZoomWidget zoomWidget) {
        zoomWidgetReference = zoomWidget;
    }

    /**
     * Whole-crop drags divide the raw screen deltas by this value. Without a widget the factor is
     * 1.
     */
    public float getZoomFactor() {
        float zoomFactor = 1;
        if (zoomWidgetReference != null) {
            zoomFactor = zoomWidgetReference.getZoomFactor();
        }
        return zoomFactor;

    }

    OnCropPreviewAction listener;
    public void setListener(OnCropPreviewAction listener) {
        this.listener = listener;
    }

    /**
     * crop arrives in percentages of the unrotated, unflipped bitmap and is changed in place. It
     * is rotated first, then flipped, which is the reverse of getCropBounds. rotation %= 360 keeps
     * its sign, so -90 stays -90.
     */
    public void setImage(Bitmap bm, RectF crop, int rotation, boolean circularCrop, boolean flipH, boolean flipV) {
        imgWidth = bm.getWidth();
        imgHeight = bm.getHeight();
        image = bm;

        shouldUseDarkOnBitmap = useDark(bm);

        rotation %= 360;
        this.rotation = rotation;

        // For example 270 gives 3, which is odd, and -90 gives -1; both swap the width and height.
        boolean ninetyDegRotated = (rotation / 90) % 2 != 0;
        if (ninetyDegRotated) {
            int ref = imgWidth; imgWidth = imgHeight; imgHeight=ref;
        }

        cyclicRotateRect(crop, rotation);
        commonFuncs.flipPortion(crop, flipH, flipV);

        left = crop.left;
        top = crop.top;
        bottom = crop.bottom;
        right = crop.right;

        this.circularCrop = circularCrop;
        this.flipH = flipH;
        this.flipV = flipV;

        imageUpdated();
    }

    public void rotateImg(boolean clockwise) {
        // With exactly one flip active the mirrored image turns the opposite way on screen, so the
        // stored step is inverted. With no flips or both flips (a 180° turn) it matches the
        // requested direction. The crop percentages are in shown space, so they turn as requested.
        boolean storedClockwise = (flipH == flipV) == clockwise;
        this.rotation = (this.rotation + (storedClockwise? 90 : -90)) % 360;

        // A quarter turn always swaps the fitted dimensions.
        int ref = imgWidth; imgWidth = imgHeight; imgHeight=ref;

        // Pending pixel edits are saved into the percentages before they are turned, and
        // imageUpdated then rebuilds cropArea from them.
        updateCropAreaPercentage();
        cyclicRotate(clockwise);

        imageUpdated();
    }

    /**
     * The image is fitted into bounds, keeping its ratio, and centred. For example bounds of
     * 1000x800 and an image of 2000x1000 give scale min(0.5, 0.8) = 0.5, so imgArea is 1000x500
     * with 150px above and below. A left of 20% then puts cropArea.left 200px from imgArea.left.
     */
    void imageUpdated() {
        // Before the first onSizeChanged bounds is null, so only a redraw is requested and imgArea
        // and cropArea are not built; onSizeChanged builds them.
        if (bounds != null) {
            if (listener != null) {
                listener.cropSizeChanged(right-left, bottom-top, (rotation/90)%2!=0);
            }

            float scale = Math.min((float) bounds.width() / imgWidth,  (float) bounds.height() / imgHeight);
            imgArea = new RectF(0,0,imgWidth * scale,imgHeight * scale);
            imgArea.offset(bounds.centerX() - imgArea.centerX(), bounds.centerY() - imgArea.centerY());

            cropArea = new RectF(imgArea.width() *left/100 + imgArea.left, imgArea.height() *top/100 + imgArea.top, imgArea.width() *right/100 + imgArea.left, imgArea.height() *bottom/100 + imgArea.top);
        }
        invalidate();
    }

    /**
     * Turns rect about imgArea's centre. For 90 degrees a w x h rect becomes h x w on the same
     * centre, so the bitmap's rect lines up with imgArea again once the canvas itself is rotated.
     * imgArea must not be null.
     */
    void rotateRect(RectF rect, int rotation) {
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.setRotate(rotation, imgArea.centerX(), imgArea.centerY());
        rotationMatrix.mapRect(rect);
    }

    private Paint pntImage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint pntCrop;
    private Paint pntCropDark;
    private Paint pntOval; // For 'Circular Crop'
    private Paint pntDarken;
    private Paint pntBorder;

    /**
     * Rounds inward, so the checkered background never extends past imgArea.
     */
    Rect rectFToRect(RectF rect) {
        return new Rect((int) Math.ceil(rect.left),(int) Math.ceil(rect.top),(int) Math.floor(rect.right),(int) Math.floor(rect.bottom));
    }

    private Drawable backgroundCheckers;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds == null || imgArea == null) return;
        if (image == null || image.isRecycled()) return;

        if(backgroundCheckers!=null)
        {
            backgroundCheckers.setBounds(rectFToRect(imgArea));
            backgroundCheckers.draw(canvas);
        }

        canvas.save();

        // Transformations on Image
        RectF imgRect = new RectF(imgArea);
        rotateRect(imgRect, rotation);
        float sx = flipH? -1:1;
        float sy = flipV? -1:1;
        canvas.scale(sx, sy, imgArea.centerX(), imgArea.centerY());
        canvas.rotate(rotation, imgArea.centerX(), imgArea.centerY());
        canvas.drawBitmap(image, null, imgRect, pntImage);

        canvas.restore();

        if (cropArea != null){

            // The outer rect is wound clockwise and the crop shape counter-clockwise, so the crop
            // becomes a hole and only the area around it is darkened.
            Path ph = new Path();
            ph.addRect(imgArea, Path.Direction.CW);
            if (!circularCrop)
                ph.addRect(cropArea, Path.Direction.CCW);
            else
                ph.addOval(cropArea, Path.Direction.CCW);
            canvas.drawPath(ph, pntDarken);

            drawCropper(canvas);
        }
    }

    /**
     * Outline and grid switch to the dark paint on bright images, while the handles always use the
     * white paint over a translucent black disc.
     */
    private void drawCropper(Canvas canvas){
        Paint painter = pntCrop;
        if(shouldUseDarkOnBitmap)
            painter = pntCropDark;
        if (!circularCrop) {
            drawGrid(canvas, cropArea, 3, painter);
        } else {
            canvas.drawOval(cropArea, pntOval);
        }
        canvas.drawRect(cropArea, painter);
        drawAvailableHandles(canvas, pntCrop);
    }

    /**
     * A grid of 3 gives two lines in each direction; a direction is skipped when its cells are
     * 10px or narrower. Line positions are offset from cropArea's edges, and the stroke width is
     * restored afterwards.
     */
    void drawGrid(Canvas canvas, RectF rect, int grid, Paint paint) {
        float originalStrokeWidth = paint.getStrokeWidth();
        paint.setStrokeWidth(dpToPixels(1));

        float deltaX = rect.width() / grid;
        float deltaY = rect.height() / grid;

        if (deltaX > 10) {
            for (float i = 0; deltaX + i < rect.width(); i += deltaX) {
                float posX = deltaX + i + cropArea.left;
                canvas.drawLine(posX, rect.top, posX, rect.bottom, paint);
            }
        }

        if (deltaY > 10) {
            for (float i = 0; deltaY + i < rect.height(); i += deltaY) {
                float posY = deltaY + i + cropArea.top;
                canvas.drawLine(rect.left, posY, rect.right, posY, paint);
            }
        }
        paint.setStrokeWidth(originalStrokeWidth);
    }

    // get absolute position of a relative point
    PointF getAbsolutePoint(PointF relP, RectF area) {
        return new PointF(relP.x * area.width() + area.left, relP.y * area.height() + area.top);
    }

    /**
     * Corners are tested first, by distance within twice touchRadius. Edge handles are then tested
     * on one axis only, so a touch anywhere along an edge's line is enough. If nothing matches,
     * the pointer stays null and the gesture moves the whole crop.
     */
    void updateCurrentlyDraggedPoint(PointF eventPos) {
        currentlyDraggedPoint = null;
        // Check Corners
        for (PointF point : HandlesActive) {
            if (!(point.x == 0.5f || point.y == 0.5f)) {
                float distanceFromPoint = dist(getAbsolutePoint(point, cropArea), eventPos);
                if (distanceFromPoint <= touchRadius*2) {
                    currentlyDraggedPoint = point;
                    return;
                }
            }
        }

        // Check Middle, only if corners were not grabbed
        for (PointF point : HandlesActive) {
            if (point.x == 0.5f){
                if (Math.abs(getAbsolutePoint(point, cropArea).y - eventPos.y) <= touchRadius*2) {
                    currentlyDraggedPoint = point;
                    return;
                }
            }else if (point.y == 0.5f) {
                if (Math.abs(getAbsolutePoint(point, cropArea).x - eventPos.x) <= touchRadius*2) {
                    currentlyDraggedPoint = point;
                    return;
                }
            }
        }

    }

    /**
     * Locking keeps only the corner handles, which always resize in proportion, so the ratio
     * cannot change. Unlocking enables all eight handles.
     */
    public void toggleLockAspect(boolean lock)
    {
        lockAspect = lock;
        if(lockAspect) activeHandles.toggleFree(false);
        else activeHandles.toggleAll(true);
        updateAvailableHandlesPos();
        invalidate();
    }

    void drawAvailableHandles(Canvas canvas, Paint paint)
    {
        Paint.Style originalStyle = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        for (PointF point: HandlesActive) {

            PointF absEqPoint = getAbsolutePoint(point, cropArea);
            // Corner discs have radius touchRadius/2 and edge discs touchRadius/3. The translucent
            // disc is drawn first as a border under the fill.
            boolean isCorner = ((point.x!=0.5f) && (point.y!=0.5f));
            canvas.drawCircle(absEqPoint.x,  absEqPoint.y, touchRadius / (isCorner? 2 : 3), pntBorder);
            canvas.drawCircle(absEqPoint.x,  absEqPoint.y, touchRadius / (isCorner? 2 : 3), paint);
        }
        paint.setStyle(originalStyle);
    }

    float dist (PointF p1, PointF p2) {
        return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * The deltas are computed before the action switch and _last* is updated on every event.
     * ACTION_DOWN therefore resets the origin, and the first move measures from the touch-down
     * point. Events are consumed only once cropArea exists.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean ret = false;
        float curY = e.getRawY();
        float curX = e.getRawX();

        float yDelta = curY - _lastY;
        float xDelta = curX - _lastX;
        _lastY = e.getRawY();
        _lastX = e.getRawX();

        if (cropArea != null) {
            PointF ep = new PointF(e.getX(), e.getY());

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // First Finger Down
                    updateCurrentlyDraggedPoint(ep);
                    break;

                case MotionEvent.ACTION_UP:
                    currentlyDraggedPoint = null;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (currentlyDraggedPoint != null) {
                        // Crop Rect Resize code

                        final boolean onLeftEdge = currentlyDraggedPoint.x == 0.0f;
                        final boolean onTopEdge = currentlyDraggedPoint.y == 0.0f;

                        // 1. Limit finger positions
                        PointF constrainedEvent = new PointF(putInBounds(e.getX(), imgArea.left,imgArea.right),
                                                             putInBounds(e.getY(), imgArea.top, imgArea.bottom));
                        // 2. Create (Atleast partial) representation of new desired rectangle's possible dimensions
                        float maxWidth = Math.max(minDim, onLeftEdge? (cropArea.right - constrainedEvent.x) : (constrainedEvent.x - cropArea.left));
                        float maxHeight = Math.max(minDim, onTopEdge? (cropArea.bottom - constrainedEvent.y) : (constrainedEvent.y - cropArea.top));

                        // 3.1 If both width and height required, reducing the question: which is min
                        if (currentlyDraggedPoint.x != 0.5f && currentlyDraggedPoint.y != 0.5f) {
                            float width = cropArea.width();
                            float height = cropArea.height();
                            float minRatio = Math.min(maxWidth / width, maxHeight / height);
                            width = minRatio * width;
                            height = minRatio * height;

                            // (rect space calc)
                            cropArea.right = onLeftEdge? cropArea.right : (cropArea.left + width);
                            cropArea.bottom = onTopEdge? cropArea.bottom : (cropArea.top + height);
                            cropArea.left = onLeftEdge? (cropArea.right - width) : cropArea.left;
                            cropArea.top = onTopEdge? (cropArea.bottom - height) : (cropArea.top);
                        }

                        // 3.2 If only one is required in this case, its just a simple assignment
                        if (currentlyDraggedPoint.x == 0.5f) {
                            cropArea.top = onTopEdge? (cropArea.bottom - maxHeight) : (cropArea.top);
                            cropArea.bottom = onTopEdge? (cropArea.bottom) : (cropArea.top + maxHeight);
                        }
                        // 3.2 ... same here too
                        if (currentlyDraggedPoint.y == 0.5f) {
                            cropArea.right = onLeftEdge? (cropArea.right) : (cropArea.left + maxWidth);
                            cropArea.left = onLeftEdge? (cropArea.right - maxWidth) : (cropArea.left);
                        }

                        // Crop area has been modified, time to inform parent about it
                        if (listener != null) {
                            updateCropAreaPercentage();
                            listener.cropSizeChanged(right - left, bottom - top, (rotation / 90) % 2 != 0);
                        }
                    } else {
                        // Crop Rect (wildcard, so yDelta, xDelta) moving code
                        cropArea.offset(xDelta/getZoomFactor(), yDelta/getZoomFactor());
                        fixCropArea();
                    }
                    invalidate();
            }

            ret = true;
        }
        return ret;
    }

    /**
     * Shifts the crop back inside imgArea while keeping its size. For example, with imgArea
     * spanning 0..1000, a crop at 950..1150 becomes 800..1000. If the crop overflows both sides on
     * one axis, it is clamped to the image on that axis.
     */
    private void fixCropArea() {

        boolean fixL = cropArea.left < imgArea.left;
        boolean fixT = cropArea.top < imgArea.top;

        boolean fixR = cropArea.right > imgArea.right;
        boolean fixB = cropArea.bottom > imgArea.bottom;

        if (fixL || fixT || fixB || fixR) {
            float w = cropArea.width();
            float h = cropArea.height();

            if (fixR && fixL) {
                cropArea.left = imgArea.left;
                cropArea.right = imgArea.right;
            } else {
                if (fixR) {
                    cropArea.right = imgArea.right;
                    cropArea.left = cropArea.right - w;
                } else if (fixL) {
                    cropArea.left = imgArea.left;
                    cropArea.right = cropArea.left + w;
                }
            }

            if (fixT && fixB) {
                cropArea.top = imgArea.top;
                cropArea.bottom = imgArea.bottom;
            } else {
                if (fixT) {
                    cropArea.top = imgArea.top;
                    cropArea.bottom = cropArea.top + h;
                } else if (fixB) {
                    cropArea.bottom = imgArea.bottom;
                    cropArea.top = cropArea.bottom - h;
                }
            }

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The padding inset keeps the handles on the image edge from being clipped.
        bounds = new Rect();
        bounds.set(0, 0, w, h);
        bounds.inset(padding, padding);
        // Percentages are synced from the old areas first, as a whole-crop drag only moves cropArea.
        updateCropAreaPercentage();
        imageUpdated();
    }

    float dpToPixels(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    int dpToPixelsInt(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * pntDarken keeps the default black at alpha 100 of 255. The dark crop paint is a thinner copy
     * of the white one. All handle flags start true, so eight handles are built here.
     */
    public ImageCropPreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        pntImage.setFilterBitmap(true);

        pntCrop = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntCrop.setStyle(Paint.Style.STROKE);
        pntCrop.setColor(Color.WHITE);
        pntCrop.setStrokeWidth(dpToPixels(2));

        pntCropDark = new Paint(pntCrop);
        pntCropDark.setStrokeWidth(dpToPixels(1));
        pntCropDark.setColor(Color.parseColor("#2a2a2a"));

        pntOval = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntOval.setStyle(Paint.Style.STROKE);
        pntOval.setColor(0x80ff1744);
        pntOval.setStrokeWidth(dpToPixels(1));

        pntDarken = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntDarken.setAlpha(100);

        pntBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBorder.setColor(Color.argb(60, 0, 0, 0));
        pntBorder.setStyle(Paint.Style.FILL_AND_STROKE);
        pntBorder.setStrokeWidth(commonFuncs.dpToPx(1));

        updateAvailableHandlesPos();

        backgroundCheckers = getResources().getDrawable(R.drawable.checkered_bg);
    }

    /**
     * The reverse of imageUpdated's mapping, clamped to 0..100. Before the first layout the areas
     * are null, so the exception is swallowed and the previous percentages remain.
     */
    void updateCropAreaPercentage() {
        try {
            left = (cropArea.left - imgArea.left) * 100 / imgArea.width();
            top = (cropArea.top - imgArea.top) * 100 / imgArea.height();
            right = (cropArea.right - imgArea.left) * 100 / imgArea.width();
            bottom = (cropArea.bottom - imgArea.top) * 100 / imgArea.height();

            left = putInBounds(left, 0, 100);
            top = putInBounds(top, 0, 100);
            right = putInBounds(right, 0, 100);
            bottom = putInBounds(bottom, 0, 100);
        }catch (Exception | Error e)
        {
            // ignored
        }
    }
    float putInBounds(float value, float min, float max) {
        if (value > max) return max;
        else if (value < min) return min;
        else return value;
    }

    /**
     * Turns the crop a quarter turn inside the 0..100 square. Clockwise, (20,10,50,30) becomes
     * left 100-30=70, top 20, right 100-10=90, bottom 50.
     */
    void cyclicRotate(boolean clockwise) {
        float tmp;
        if (clockwise) {
            tmp = bottom;
            bottom = right;
            right = 100 - top;
            top = left;
            left = 100 - tmp;
        } else {
            tmp = left;
            left = top;
            top = 100 - right;
            right = bottom;
            bottom = 100 - tmp;
        }
    }

    /**
     * Same quarter turn as cyclicRotate, applied to a RectF in percentages.
     */
    void cyclicRotateRect(RectF rect, boolean clockwise) {
        float tmp;
        if (clockwise) {
            tmp = rect.bottom;
            rect.bottom = rect.right;
            rect.right = 100 - rect.top;
            rect.top = rect.left;
            rect.left = 100 - tmp;
        } else {
            tmp = rect.left;
            rect.left = rect.top;
            rect.top = 100 - rect.right;
            rect.right = rect.bottom;
            rect.bottom = 100 - tmp;
        }
    }

    /**
     * The sign picks the direction and each 90 degrees is one step. For example -90 is one
     * counter-clockwise step and 270 is three clockwise steps.
     */
    void cyclicRotateRect(RectF rect, int degrees) {
        if (degrees == 0) return;
        boolean clockwise = degrees > 0;
        degrees = Math.abs(degrees % 360);
        while (degrees > 0) {
            cyclicRotateRect(rect, clockwise);
            degrees -= 90;
        }
    }

    /**
     * Returns the crop in the bitmap's own percentages by undoing setImage: it flips first, then
     * rotates by -rotation. Before the first layout it returns null.
     */
    public RectF getCropBounds() {
        if (cropArea == null) {
            return null;
        }

        updateCropAreaPercentage();
        RectF resultRect = new RectF(left, top, right, bottom);

        commonFuncs.flipPortion(resultRect, flipH, flipV);
        cyclicRotateRect(resultRect, -rotation);

        return resultRect;
    }

    /**
     * Builds the largest centred crop with the given ratio. For example, a 1000x500 imgArea with
     * 1:1 gives scale min(1000, 500) = 500, so a 500x500 crop. Aspect locking is then switched on.
     */
    public void setAspectAndLock(int width, int height) {
        if (cropArea == null || imgArea == null) return;

        float scale = Math.min(imgArea.width() / width, imgArea.height() / height);

        cropArea.set(0, 0, width * scale, height * scale);
        cropArea.offset(imgArea.centerX() - cropArea.centerX(), imgArea.centerY() - cropArea.centerY());

        updateCropAreaPercentage();

        if (listener != null) {
            listener.cropSizeChanged(right - left, bottom - top, (rotation / 90) % 2 != 0);
        }

        toggleLockAspect(true);
    }

    /**
     * Sets the crop to the whole image. Before layout the null areas throw, the exception is
     * swallowed, and the listener still gets the old percentages.
     */
    public void maximize() {
        Log.d("Test","mylog imagecroppreview maximize");
        try {
            cropArea.set(imgArea);
            updateCropAreaPercentage();
        }
        catch (Exception | Error e)
        {
            // ignored
        }
        if (listener != null) {
            listener.cropSizeChanged(right - left, bottom - top, (rotation / 90) % 2 != 0);
        }
        invalidate();
    }

    /**
     * Edge handles are added before corners, so corners are drawn on top. Corner lookups in
     * updateCurrentlyDraggedPoint run in their own pass anyway.
     */
    private void updateAvailableHandlesPos() {
        HandlesActive.clear();
        if (activeHandles.active_H0) HandlesActive.add(new PointF(0.5f, 0.0f));
        if (activeHandles.active_1H) HandlesActive.add(new PointF(1.0f, 0.5f));
        if (activeHandles.active_H1) HandlesActive.add(new PointF(0.5f, 1.0f));
        if (activeHandles.active_0H) HandlesActive.add(new PointF(0.0f, 0.5f));
        if (activeHandles.active_00) HandlesActive.add(new PointF(0.0f, 0.0f));
        if (activeHandles.active_10) HandlesActive.add(new PointF(1.0f, 0.0f));
        if (activeHandles.active_11) HandlesActive.add(new PointF(1.0f, 1.0f));
        if (activeHandles.active_01) HandlesActive.add(new PointF(0.0f, 1.0f));
    }

    /**
     * Scales the bitmap to one filtered pixel to get a rough average colour, then weighs it with
     * the Rec. 601 luma weights. Above 186 of 255 counts as bright. If scaling fails, the colour
     * stays black and the result is false.
     */
    private boolean useDark(Bitmap bitmap) {
        int pixelColor = Color.BLACK;
        try
        {
            Bitmap onePixel = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
            pixelColor = onePixel.getPixel(0, 0);
            onePixel.recycle();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        float bitmapLuma = Color.red(pixelColor) * .299f
                + Color.green(pixelColor) * .587f
                + Color.blue(pixelColor) * .114f;
        return bitmapLuma > 186;
    }
}
