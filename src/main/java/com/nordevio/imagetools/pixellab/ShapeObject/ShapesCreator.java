/*
 * Lets the user place, resize and style one shape over the working area, and draws it in software.
 * The shape's frame is kept in bounds, in view pixels, and a BoundedShape turns it into a path.
 * Drag handles are stored as fractions of that frame and are converted to pixels on every draw and
 * touch. A touch either drags a handle to resize the frame or moves the whole frame, with
 * positions snapped through MainActivity.workingAreaInfo. Styles live in fillInfo and the alpha,
 * stroke_alpha and stroke_blur fields; they are saved and restored through toBundle and
 * fromBundle, with the frame stored relative to the container size.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.nordevio.imagetools.pixellab.GradientMaker;
import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.controls.SegmentedSelector;
import com.nordevio.imagetools.pixellab.controls.widgets.ShapeChoiceId;
import com.nordevio.imagetools.pixellab.controls.widgets.option_label;
import com.nordevio.imagetools.pixellab.controls.widgets.slider_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;

public class ShapesCreator extends View {

    /**
     * Frame of the shape in view pixels. It stays null until setShape's posted task or fromBundle
     * sets it, and onDraw and onTouchEvent do nothing while it is null.
     */
    RectF bounds;



    BoundedShape shapeObject;

    /**
     * Each entry is 0, 0.5 or 1 on each axis of bounds. A 0.5 on one axis marks an edge-midpoint
     * handle, and any other entry is a corner handle. The list is rebuilt by
     * updateAvailableHandlesPos.
     */
    ArrayList<PointF> HandlesActive = new ArrayList<PointF>(); //relative  positions
    /**
     * Holds one of the HandlesActive entries while it is being dragged, and null when the whole
     * shape is being moved.
     */
    PointF currentlyDraggedPoint = null;

    /**
     * touchRadius is the hit distance for picking a handle and also sets the dot size: half of it
     * for corner handles, a third for edge handles. minDim is the smallest width or height a
     * handle drag can produce.
     */
    int touchRadius = commonFuncs.dpToPxInt(18), minDim = 3;

    Paint pntFrame;
    Paint pntHandles;

    /**
     * When true, onDraw leaves out the dashed frame and the handles, so that only the shape
     * reaches an exported bitmap.
     */
    private boolean isRendering=false;

    public ShapesCreator(Context context) {
        super(context);

        // BlurMaskFilter, used for the stroke blur, is not drawn on hardware-accelerated canvases,
        // so this view is drawn in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        pntFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntFrame.setStyle(Paint.Style.STROKE);
        // Dashes are 10dp long with 10dp gaps.
        pntFrame.setPathEffect(new DashPathEffect(new float[]{commonFuncs.dpToPxInt(10), commonFuncs.dpToPxInt(10)}, 0));
        pntFrame.setStrokeWidth(commonFuncs.dpToPxInt(2));
        pntFrame.setColor(Color.DKGRAY);
        pntFrame.setAlpha(200);

        pntHandles = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntHandles.setColor(Color.DKGRAY);

        shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillInfo=new FillInfo();
        // fillInfo must exist before this call, because restoreStyles writes all of its defaults
        // into it.
        restoreStyles();
    }

    public void setIsRendering(boolean isRendering){
        this.isRendering=isRendering;
    }

    public void setBorderRadius(int radius) {
        if (shapeObject != null) {
            // The value is applied only while a shape exists; otherwise it is dropped.
            shapeObject.rect_roundedCorners = radius;
            postInvalidate();
        }
    }

    public ShapeComponent editShapeReference = null;//to get control over Edit

    /**
     * Ends the session. If an existing component was being edited, it is shown again, since it was
     * hidden while this view drew its copy.
     */
    public void clearMe() {
        shapeObject = null;
        bounds = null;
        if (editShapeReference != null)
            editShapeReference.unhideTemp(); //un-hide the original

        editShapeReference = null;

    }

    public void prepareEdit(ShapeComponent sc) {
        editShapeReference = sc;
    }

    /**
     * Call prepareEdit first when editing an existing component, so that its saved bundle is
     * loaded; otherwise a rectangle is created with default styles and a default size.
     * changedGeometry is reset afterwards so that it reports only moves and resizes made by the
     * user.
     */
    public void init() {
        setVisibility(View.VISIBLE);
        if (editShapeReference != null && editShapeReference.shapeDataBundle != null)
            fromBundle(editShapeReference.shapeDataBundle);
        else
            setShape(BoundedShape.ShapeLabel.rect, true, true);

        changedGeometry = false;
    }


    int stroke_blur;
    public void setStroke_blur(int stroke_blur) {
        this.stroke_blur = stroke_blur;
        invalidate();
    }
    public void setStroke_width(int stroke_width) {
        fillInfo.setStroke_width(stroke_width);
        invalidate();
    }
    public Rect getBoundingBox() {
        if (bounds == null) return null;
        // Rounds the frame outward, then grows it on every side by half the stroke width, plus the
        // blur, plus 1, so the stroke and its blur stay inside. Example: stroke width 10 and blur
        // 4 give an inset of -(5+4+1) = -10 on each side.
        Rect r = new Rect((int) Math.floor(bounds.left), (int) Math.floor(bounds.top), (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom));
        r.inset((fillInfo.getStroke_width() / 2 + stroke_blur + 1) * -1, (fillInfo.getStroke_width() / 2 + stroke_blur + 1) * -1);
        return r;
    }

    int stroke_alpha = 255;

    public void setStroke_alpha(int stroke_alpha) {
        // Converts a percentage to 0–255, rounding up: 50 gives ceil(127.5) = 128.
        this.stroke_alpha = (int) Math.ceil(stroke_alpha / 100.f * 255.0f);
        invalidate();
    }

    public void setStroke_colorFill(int stroke_colorFill) {
        fillInfo.setStroke_type(unifiedColor_selector.TYPE_COLOR);
        fillInfo.setStroke_color( stroke_colorFill);
        invalidate();
    }

    public void setStroke_gradientFill(GradientMaker.GradientFill stroke_gradientFill) {
        fillInfo.setStroke_type(unifiedColor_selector.TYPE_GRADIENT);
        fillInfo.setStroke_gradient( stroke_gradientFill);
        invalidate();
    }

    public void setFillColor(int color) {
        fillInfo.setFill_type(unifiedColor_selector.TYPE_COLOR);
        fillInfo.setFill_color( color);
        invalidate();
    }

    public void setFillGradient(GradientMaker.GradientFill gradient) {
        fillInfo.setFill_type(unifiedColor_selector.TYPE_GRADIENT);
        fillInfo.setFill_gradient( gradient);
        invalidate();
    }

    int alpha=255;

    public void setOpacity(int opacity) {
        this.alpha = (int) Math.ceil(opacity / 100.f * 255.0f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (bounds == null || shapeObject == null)
            return;

        drawShape(canvas);
        if(!isRendering) {

            canvas.drawRect(bounds, pntFrame);
            drawAvailableHandles(canvas, pntHandles);
        }
    }

    Paint shapePaint;

    Paint strokePaint;
    private FillInfo fillInfo;

    void drawShape(Canvas canvas) {
        if (shapeObject == null || bounds == null) return;

        Path shapePath = shapeObject.getPath(bounds);
        // A stroke width of zero skips the stroke. The stroke is drawn before the fill, so the
        // fill covers the inner half of the stroke.
        if(fillInfo.getStroke_width()!=0) {
            fillInfo.applyCapOnPaint(strokePaint); //set cap

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth( fillInfo.getStroke_width());
            if (fillInfo.getStroke_type() == unifiedColor_selector.TYPE_COLOR) {
                strokePaint.setShader(null);
                strokePaint.setColor(fillInfo.getStroke_color());
            } else if (fillInfo.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT) {
                // The gradient shader is mapped onto the frame. The colour is set to opaque black
                // so that only setAlpha below changes the shader's opacity.
                strokePaint.setShader(fillInfo.getStroke_gradient().getShader(bounds));
                strokePaint.setColor(Color.BLACK);
            }
            strokePaint.setAlpha(stroke_alpha);
            // A new filter is built on every draw, with the blur radius in pixels; 0 removes it.
            strokePaint.setMaskFilter(stroke_blur != 0 ? new BlurMaskFilter(stroke_blur, BlurMaskFilter.Blur.NORMAL) : null);
            canvas.drawPath(shapePath, strokePaint);
        }

        if (fillInfo.getFill_type() == unifiedColor_selector.TYPE_COLOR) {
            shapePaint.setShader(null);
            shapePaint.setColor(fillInfo.getFill_color());
        } else if (fillInfo.getFill_type() == unifiedColor_selector.TYPE_GRADIENT) {
            shapePaint.setShader(fillInfo.getFill_gradient().getShader(bounds));
            shapePaint.setColor(Color.BLACK);
        }
        shapePaint.setAlpha(alpha);

        canvas.drawPath(shapePath, shapePaint);
    }


    /**
     * Resets to the default styles: opaque white fill, no stroke (width 0), black stroke colour,
     * round caps, no blur, empty gradients and square corners.
     */
    void restoreStyles() {
        //******Fill settings*******
        alpha=255;

        fillInfo.setStroke_cap(Paint.Cap.ROUND);

        fillInfo.setFill_color(Color.WHITE);
        fillInfo.setFill_type(unifiedColor_selector.TYPE_COLOR);
        fillInfo.setFill_gradient(new GradientMaker.GradientFill());
        //empty gradient

        //*****Stroke Settings*****
        fillInfo.setStroke_width(0);

        stroke_alpha = 255;

        fillInfo.setStroke_color( Color.BLACK);
        fillInfo.setStroke_type( unifiedColor_selector.TYPE_COLOR);
        fillInfo.setStroke_gradient( new GradientMaker.GradientFill());

        stroke_blur = 0;

        //reset corner rounding
        if (shapeObject != null)
            shapeObject.rect_roundedCorners = 0;

    }

    /**
     * The handles are rebuilt from the new shape's active handles, so a handle that was being
     * dragged is not kept.
     */
    public void setShape(final BoundedShape.ShapeLabel shapeLabel, boolean changeStyle, boolean changeSize) {
        // Always builds a new shape object. When changeStyle is false, the existing styles are
        // kept.
        shapeObject = new BoundedShape(shapeLabel, false);

        if (changeStyle)
            restoreStyles();
        updateAvailableHandlesPos();
        if (changeSize) {

            // getWidth and getHeight are 0 until the view has been laid out, so the initial frame
            // is worked out later, in a posted task. The null check covers a clearMe call that
            // runs before the task does.
            post(new Runnable() {
                @Override
                public void run() {
                    if (shapeObject != null) {
                        bounds = shapeObject.getInitialArea(getWidth(), getHeight(), true);
                        invalidate();
                    }
                }
            });
        }
    }

    PointF getAbsolutePoint(PointF relP) {
        // Converts a fraction into view pixels. Example: (1, 0.5) in a frame (100,50)-(300,150)
        // gives (300, 100).
        return new PointF(relP.x * bounds.width() + bounds.left, relP.y * bounds.height() + bounds.top);
    }

    void drawAvailableHandles(Canvas canvas, Paint pnt) {

        for (PointF p : HandlesActive) {
            PointF shiftedP = getAbsolutePoint(p); //scale according to boundary and shift according to bounds
            boolean isCorner=(p.x != 0.5f && p.y != 0.5f);
            canvas.drawCircle(shiftedP.x,
                    shiftedP.y,
                    touchRadius / (isCorner?2:3),
                    pnt);
        }
    }

    void updateCurrentlyDraggedPoint(PointF touchP) {

        currentlyDraggedPoint = null;
            for (PointF p : HandlesActive) {
                // The first handle within touchRadius wins, in list order, so edge handles are
                // tried before corners when the dots overlap on a small shape.
                if (dist(getAbsolutePoint(p), touchP) <= touchRadius) {
                    currentlyDraggedPoint = p;
                    break;
                }
            }
    }

    float dist(PointF a, PointF b) {
        return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
    }

    float previousX = 0, previousY = 0;
    float dX = 0, dY = 0;

    public boolean changedGeometry;

    public boolean onTouchEvent(MotionEvent event) {
        // Returns true even when nothing is set up, so the view keeps receiving the rest of the
        // gesture.
        if (bounds == null || shapeObject == null) return true; //unInitialized
        PointF event_pos = new PointF(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dY = 0;
                dX = 0;
                previousX = event.getX();
                previousY = event.getY();


                updateCurrentlyDraggedPoint(event_pos);

                break;
            case MotionEvent.ACTION_UP:

                MainActivity.workingAreaInfo.motionActionUp();

                currentlyDraggedPoint = null;
                break;
            case MotionEvent.ACTION_MOVE:

                dX = event.getX() - previousX;
                dY = event.getY() - previousY;

                previousX = event.getX();
                previousY = event.getY();

                if (currentlyDraggedPoint != null) {

                    changedGeometry = true;
                    // A handle on the left or top moves that edge and keeps the opposite edge
                    // fixed; any other handle moves the right or bottom edge.
                    boolean dragLeftEdge = currentlyDraggedPoint.x == 0, dragTopEdge = currentlyDraggedPoint.y == 0;

                    float proposedX = MainActivity.workingAreaInfo.snapPosX(event.getX(), false), proposedY = MainActivity.workingAreaInfo.snapPosY(event.getY(), false);

                    // The size is clamped to minDim, so dragging past the opposite edge never
                    // turns the frame inside out. Example: with left 100 and right 300, dragging
                    // the left handle to x=350 gives newW = max(3, -50) = 3, so left becomes 297.
                    float newW = Math.max(minDim, dragLeftEdge ? (bounds.right - proposedX) : (proposedX - bounds.left)),
                            newH = Math.max(minDim, dragTopEdge ? (bounds.bottom - proposedY) : (proposedY - bounds.top));

                    // Top-middle and bottom-middle handles change only the height.
                    if (currentlyDraggedPoint.x == 0.5f) {    //vertical resize only
                        bounds.top = (dragTopEdge ? (bounds.bottom - newH) : bounds.top);
                        bounds.bottom = (dragTopEdge ? bounds.bottom : (bounds.top + newH));

                    } else if (currentlyDraggedPoint.y == 0.5f) {  //horizontal resize only
                        // The fixed edge is read before the moving edge is written. For a left
                        // drag, right is unchanged and left is worked out from it.
                        bounds.right = (dragLeftEdge ? bounds.right : (bounds.left + newW));
                        bounds.left = (dragLeftEdge ? (bounds.right - newW) : bounds.left);
                    } else {

                        //corner handle: scale keeping the aspect ratio
                        float scale = Math.min(newW / bounds.width(), newH / bounds.height());

                        float newWidth = bounds.width() * scale, newHeight = bounds.height() * scale;

                        // right and bottom are set first, so that left and top can be worked out
                        // from the fixed far edges.
                        bounds.right = (dragLeftEdge ? bounds.right : (bounds.left + newWidth));
                        bounds.bottom = (dragTopEdge ? bounds.bottom : (bounds.top + newHeight));

                        bounds.left = (dragLeftEdge ? (bounds.right - newWidth) : bounds.left);
                        bounds.top = (dragTopEdge ? (bounds.bottom - newHeight) : bounds.top);
                    }

                    invalidate();

                } else {//move the whole shape
                    changedGeometry = true;
                    // Applies the finger's movement, then snaps the top-left corner, passing half
                    // of the frame size to the snapping calls.
                    bounds.offset(dX, dY);
                    bounds.offsetTo(MainActivity.workingAreaInfo.snapPosX(bounds.left, bounds.width() * 0.5f, true), MainActivity.workingAreaInfo.snapPosY(bounds.top, bounds.height() * 0.5f, true));
                    invalidate();
                }

                break;
            default:
                break;
        }

        return true;
    }


    /**
     * The four edge handles are added before the four corners; updateCurrentlyDraggedPoint depends
     * on this order when choosing between handles.
     */
    private void updateAvailableHandlesPos() {

        if (shapeObject == null)
            return;

        HandlesActive.clear();
        if (shapeObject.activeHandles.active_H0)
            HandlesActive.add(new PointF(.5f, 0));
        if (shapeObject.activeHandles.active_1H)
            HandlesActive.add(new PointF(1f, 0.5f));
        if (shapeObject.activeHandles.active_H1)
            HandlesActive.add(new PointF(.5f, 1f));
        if (shapeObject.activeHandles.active_0H)
            HandlesActive.add(new PointF(0, .5f));

        if (shapeObject.activeHandles.active_00)
            HandlesActive.add(new PointF(0, 0));
        if (shapeObject.activeHandles.active_10)
            HandlesActive.add(new PointF(1f, 0));
        if (shapeObject.activeHandles.active_11)
            HandlesActive.add(new PointF(1f, 1f));
        if (shapeObject.activeHandles.active_01)
            HandlesActive.add(new PointF(0f, 1f));
    }


    /**
     * Returns an empty bundle when there is no shape. The keys here must match the ones fromBundle
     * reads. The frame is stored as percentages of the container, so it can be placed again at a
     * different container size; for example, left 270 in a container 1080 wide is stored as 25.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();

        if (shapeObject != null) {

            b.putBundle("mrdCt2Pon", fillInfo.toBundle());

            b.putInt("3GsP", alpha);


            b.putInt("3JaWTe", stroke_alpha);


            b.putInt("UTRQ", stroke_blur);


            //use relative bound so that it can be properly positioned according to current container height
            int containerw = MainActivity.workingAreaInfo.getContainerWidth(), containerh = MainActivity.workingAreaInfo.getContainerHeight();

            //relative to percentage
            RectF rel_box = new RectF(bounds.left * 100.f / containerw, bounds.top * 100.0f / containerh, bounds.right * 100f / containerw, bounds.bottom * 100f / containerh);

            b.putStringArrayList("vCScn1x", commonFuncs.rectFToArr(rel_box));


            b.putString("mfp2JbFB", shapeObject.currShapeLabel.name());
            b.putInt("2Xskb7", shapeObject.rect_roundedCorners);
        }

        return b;
    }

    /**
     * A missing or unknown shape name falls back to rect, because valueOf throws and the exception
     * is swallowed. setShape is called without a style reset or a posted resize, and the frame is
     * then rebuilt by scaling the stored percentages to the current container size.
     */
    public void fromBundle(Bundle b) {
        if (b == null) return;

        BoundedShape.ShapeLabel shapeLabel = BoundedShape.ShapeLabel.rect;
        try {
            shapeLabel = BoundedShape.ShapeLabel.valueOf(b.getString("mfp2JbFB"));
        } catch (Exception ex) {
        }
        setShape(shapeLabel, false, false);
        bounds = commonFuncs.absolutePortionF(
                commonFuncs.arrToRectF(b.getStringArrayList("vCScn1x")),
                MainActivity.workingAreaInfo.getContainerWidth(),
                MainActivity.workingAreaInfo.getContainerHeight());


        fillInfo.fromBundle( b.getBundle("mrdCt2Pon"));
        alpha=b.getInt("3GsP",255);

        stroke_alpha=b.getInt("3JaWTe",255);
        // A missing blur or corner value reads as 0, while a missing alpha reads as 255.
        stroke_blur=b.getInt("UTRQ");

        shapeObject.rect_roundedCorners=b.getInt("2Xskb7");


        invalidate();
    }


    public void setStrokeCap(Paint.Cap b) {
        fillInfo.setStroke_cap(b);
        invalidate();
    }

    /**
     * Runs only when editing a saved component. It copies the current state into the controls,
     * turning alpha back into a percentage (128 gives 128*100/255 = 50). The labels are then
     * filled from the sliders, and the corner-rounding controls are shown only for rectangles.
     */
    public void updateControlsFromBundle(ShapeChoiceId shapesBox,
                                         option_label rounded_option,
                                         slider_ui rounded_baseSlider,
                                         option_label shape_opacity_option,
                                         slider_ui shape_opacity_baseSlider,
                                         unifiedColor_selector shape_color_selector,
                                         option_label stroke_width_option,
                                         slider_ui stroke_width_baseSlider,
                                         option_label stroke_opacity_option,
                                         slider_ui stroke_opacity_baseSlider,
                                         unifiedColor_selector stroke_color_selector,
                                         SegmentedSelector cap_selector,
                                         option_label stroke_blur_option,
                                         slider_ui stroke_blur_baseSlider) {


        if (editShapeReference == null || editShapeReference.shapeDataBundle == null)
            return;

        shapesBox.setCurrShape(shapeObject.currShapeLabel);

        rounded_baseSlider.setBarValue(shapeObject.rect_roundedCorners);
        shape_opacity_baseSlider.setBarValue((int) (alpha * 100 / 255.0f));

        shape_color_selector.setParamsQuietly(fillInfo.getFill_type(), fillInfo.getFill_color(), fillInfo.getFill_gradient());


        stroke_opacity_baseSlider.setBarValue((int) (stroke_alpha * 100 / 255.0f));


        stroke_width_baseSlider.setBarValue(fillInfo.getStroke_width());

        stroke_color_selector.setParamsQuietly(fillInfo.getStroke_type(), fillInfo.getStroke_color(), fillInfo.getStroke_gradient());

        // Maps the cap to a segment: SQUARE is 2, BUTT is 1 and any other cap is 0.
        cap_selector.setSelected(fillInfo.getStroke_cap() == Paint.Cap.SQUARE ? 2 : (fillInfo.getStroke_cap() == Paint.Cap.BUTT ? 1 : 0));
        stroke_blur_baseSlider.setBarValue(stroke_blur);



        //update labels
        rounded_option.setValue(rounded_baseSlider.getBarValue());
        shape_opacity_option.setValue(shape_opacity_baseSlider.getBarValue());

        stroke_width_option.setValue(stroke_width_baseSlider.getBarValue());
        stroke_opacity_option.setValue(stroke_opacity_baseSlider.getBarValue());
        stroke_blur_option.setValue(stroke_blur_baseSlider.getBarValue());

        rounded_option.setVisibility(shapeObject.currShapeLabel == BoundedShape.ShapeLabel.rect?View.VISIBLE:View.GONE);
        rounded_baseSlider.setVisibility(rounded_option.getVisibility());

    }
}
