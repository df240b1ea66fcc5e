package com.nordevio.imagetools.pixellab.ShapeObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.nordevio.imagetools.pixellab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A view to generate and render a shape consisting of multiple paths.<br/>
 * This control lets the user draw different parts of the arrow shape,called paths,
 * by controlling a couple of handles.<br/>
 * this control renders paths in 3 sections,each section is internally a path:<br/>
 * 1. endArrow drawn around the end handle<br/>
 * 2. startArrow drawn around the start handle<br/>
 * 3. line path which is a rectangular path along the line between handles and having a specific size.<br/> <br/>
 * The fill is set using {@link #setFill(int, int, GradientMaker.GradientFill)} and a bitmap of the view is obtained using {@link #getBitmapFromArrowPanel(int)}.<br/>
 */
public class ArrowPanel extends View
{
    /**
     * The default multiplier of the arrow heads.
     */
    public static final int defaultArrowMultiplier = 2;

    /**
     * The default arrow size for {@link #middleSize} measured in pixels.
     */
    public static final int defaultMiddleSize = (int) commonFuncs.dpToPx(7);

    /**
     * set when {@link #start} or {@link #end} points were changed by dragging.<br/>
     */
    public boolean changedGeometry;

    /**
     * Paint used to fill the shape.
     */
    Paint pntArrow;

    /**
     * Paint used for outlined shape if needed.
     */
    Paint pntBorders;

    /**
     * reference to a temporary container for rendering purposes.
     */
    Path tmpPath;

    /**
     * Read on every draw, so it must be set before the first frame.
     */
    public FillInfo fillOptions;

    /**
     * true if we're in rendering mode and not editing.
     */
    boolean renderMode = false;

    /**
     * Opacities are percentages from 0 to 100.
     */
    public int fillAlpha = 100;

    public int strokeAlpha = 50;

    private OnArrowListener listener;

    public void init() {

    }

    /**
     * A listener for notifying the views using this control about to it's changed data.<br/>
     */
    public interface OnArrowListener
    {
        /**
         * signals start head change.
         * @param newArrowHead the new start head.
         */
        void startChanged(ArrowHead newArrowHead);

        /**
         * signals end head change.
         * @param newArrowHead the new end head.
         */
        void endChanged(ArrowHead newArrowHead);
    }

    /**
     * Point of the start handle.
     */
    PointF start = new PointF();

    /**
     * Point of the end handle.
     */
    PointF end = new PointF();

    /**
     * The point in the middle of the {@link #start} and {@link #end} points.
     */
    PointF middle = new PointF();

    /**
     * A path describing the entire arrow line as a rectangle.
     */
    Path middlePath;

    /**
     * size of the path {@link #middlePath}.
     */
    float middleSize = defaultMiddleSize;

    /**
     * A path describing the end arrow.
     */
    Path endPath;

    /**
     * A path describing the start arrow.
     */
    Path startPath;

    /**
     * multiplier of {@link #middleSize} thus it represents size of the {@link #endPath} around the {@link #end} handle.
     */
    float endArrowMultiplier = 2;

    /**
     * multiplier of {@link #middleSize} thus it represents size of the {@link #startPath} around the {@link #start} handle.<br/>
     */
    float beginArrowMultiplier = 2;

    /**
     * radius of handles shown in this control.<br/>
     */
    float handleRad;

    /**
     * Paint used to draw handles.
     */
    Paint pntHandles;

    /**
     * paint stroke used to draw handles
     */
    Paint pntHandlesStroke;

    /**
     * the chosen end arrow used for drawing.
     */
    ArrowHead endArrowHead;

    /**
     * the chosen start arrow used for drawing.
     */
    ArrowHead startArrowHead;

    public ShapeComponent editShapeReference = null;

    public void prepareEdit(ShapeComponent editShapeReference)
    {
        this.editShapeReference = editShapeReference;
    }

    public ArrowPanel(Context context)
    {
        super(context);
    }

    /**
     * One end of the diagonal along which the default handles are placed.
     */
    PointF origin = new PointF();
    /**
     * The other end of the diagonal along which the default handles are placed.
     */
    PointF farthest = new PointF(100, 100);


    {
        //render this view in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        pntHandles = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntHandles.setColor(Color.WHITE);

        pntHandlesStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntHandlesStroke.setColor(Color.argb(160, 0, 0, 0));
        pntHandlesStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        pntHandlesStroke.setStrokeWidth(commonFuncs.dpToPx(2));

        pntArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntArrow.setStyle(Paint.Style.FILL);
        pntBorders = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBorders.setStyle(Paint.Style.STROKE);

        handleRad = commonFuncs.dpToPx(6);
        startArrowHead = new LineHead();
        endArrowHead = new TriangleHead();
        startPath = new Path();
        middlePath = new Path();
        endPath = new Path();
    }

    /**
     * Every geometry or size change must set the matching flag, otherwise updatePaths keeps the
     * stale path.
     */
    boolean needUpdateMiddle = true;
    boolean needUpdateStart = true;
    boolean needUpdateEnd = true;

    PointF dragged = null;
    float dx = 0;
    float dy = 0;
    /**
     * Last touch position, so deltas are per event rather than from the touch-down point.
     */
    float prevX = 0, prevY = 0;

    /**
     * bounds of all of the paths in this object used for rendering gradient color of the paths.
     */
    RectF PathBounds = new RectF();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                prevX = x;
                prevY = y;
                dx = dy = 0;
                // The hit radius is four handle radii so the small handles are easy to grab;
                // middle is never drawn, but grabbing it moves the whole arrow.
                dragged = commonFuncs.getSelected(x, y, handleRad * 4, middle, start, end, middle);
                break;
            case MotionEvent.ACTION_MOVE:
                dx = x - prevX;
                dy = y - prevY;
                prevX = x;
                prevY = y;
                if (dragged != null) {
                    // Only the dragged point is snapped; when the middle is dragged, start and end
                    // shift by the raw, unsnapped delta.
                    dragged.set(MainActivity.workingAreaInfo.snapPosX(dragged.x + dx, true), MainActivity.workingAreaInfo.snapPosY(dragged.y + dy, true));

                    if (dragged == middle) {
                        end.set(end.x + dx, end.y + dy);
                        start.set(start.x + dx, start.y + dy);
                    } else {
                        // After an endpoint drag, middle is replaced by a new point at the halfway
                        // fraction so the move grip stays centered.
                        middle = commonFuncs.pointAlongSegment(start, end, 0.5f);
                    }

                    needUpdateMiddle = true;
                    needUpdateStart = true;
                    needUpdateEnd = true;
                    changedGeometry = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                MainActivity.workingAreaInfo.motionActionUp();
                dragged = null;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * recomputes {@link #PathBounds} when the fill or the outline uses a gradient and no path update is pending.
     */
    void computeBounds()
    {
        // Bounds come from the paths, so they are only refreshed once updatePaths has cleared
        // every flag; called before that, the gradient shader would use the previous bounds.
        if (!needUpdateEnd && !needUpdateStart && !needUpdateMiddle
                && (fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT
                || fillOptions.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT))
        {
            PathBounds.set(0,0,0,0);

            commonFuncs.computePathsBounds(PathBounds,startPath,middlePath,endPath);
        }
    }

    /**
     * computes the arrow's paint style.
     */
    private void updatePaint()
    {
        computeBounds();

        //fill.
        if(fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT)
            pntArrow.setShader(fillOptions.getFill_gradient().getShader(PathBounds));
        else
        {
            pntArrow.setShader(null);
            pntArrow.setColor(fillOptions.getFill_color());
        }
        // fillAlpha is a 0–100 percentage scaled to 0–255, e.g. 100 → 255 and 50 → 127.
        pntArrow.setAlpha((int) (fillAlpha * 2.55));

        //outline.
        if(fillOptions.getStroke_type()== unifiedColor_selector.TYPE_GRADIENT)
            pntBorders.setShader(fillOptions.getStroke_gradient().getShader(PathBounds));
        else
        {
            pntBorders.setShader(null);
            pntBorders.setColor(fillOptions.getStroke_color());
        }
        pntBorders.setAlpha((int) (strokeAlpha * 2.55));

        pntBorders.setStrokeWidth(fillOptions.getStroke_width());
    }

    /**
     * recomputes path.<br>
     * this method must be called at {@link #onDraw(Canvas)}.<br>
     */
    void updatePaths()
    {
        if (needUpdateMiddle)
        {
            middlePath.reset();

            PointF endBase = commonFuncs.pointAlongSegment(start, end, 1, middleSize);
            PointF startBase = commonFuncs.pointAlongSegment(end, start, 1, middleSize);
            // Turning the base point ±90° about the handle gives corners perpendicular to the
            // line, so the strip's half-width is the base point's distance from the handle.
            PointF endLeft = commonFuncs.rotateAroundDegrees(endBase, end, 90);
            PointF endRight = commonFuncs.rotateAroundDegrees(endBase, end, -90);
            PointF startLeft = commonFuncs.rotateAroundDegrees(startBase, start, 90);
            PointF startRight = commonFuncs.rotateAroundDegrees(startBase, start, -90);

            //draw to the border of the arrow heads.
            commonFuncs.translatePointAlongVector(endLeft, start, end, 1);
            commonFuncs.translatePointAlongVector(endRight, start, end, 1);
            commonFuncs.translatePointAlongVector(startLeft, end, start, 1);
            commonFuncs.translatePointAlongVector(startRight, end, start, 1);


            middlePath.moveTo(endLeft.x, endLeft.y);
            middlePath.lineTo(endRight.x, endRight.y);
            middlePath.lineTo(startLeft.x, startLeft.y);
            middlePath.lineTo(startRight.x, startRight.y);
            middlePath.close();
        }

        // Adjustable heads reach out by multiplier × middleSize, e.g. 2 × 20 px = 40 px;
        // fixed-size heads use middleSize itself.
        if (needUpdateEnd)
            endArrowHead.getPath(endPath, end, commonFuncs.pointAlongSegment(start, end, 1, endArrowHead.isAdjustableSize() ? endArrowMultiplier * middleSize : middleSize));

        if (needUpdateStart)
            startArrowHead.getPath(startPath, start, commonFuncs.pointAlongSegment(end, start, 1, startArrowHead.isAdjustableSize() ? beginArrowMultiplier * middleSize : middleSize));

        // This is the only place the flags are cleared, and computeBounds relies on that.
        needUpdateMiddle = needUpdateEnd = needUpdateStart = false;
    }

    /**
     * A managed interface for different arrow heads size changes.<br>.
     *
     * @param pixels The size of the line part of the arrow in pixels.
     */
    public void setArrowSize(int pixels) {
        // The strip and both heads scale with middleSize, so all three are rebuilt.
        middleSize = pixels;

        needUpdateMiddle = true;
        needUpdateEnd = true;
        needUpdateStart = true;

        invalidate();
    }

    /**
     * A managed interface for {@link #beginArrowMultiplier}.<br>.
     */
    public void setBeginArrowMultiplier(float beginArrowMultiplier) {
        this.beginArrowMultiplier = beginArrowMultiplier;
        // Only the start head depends on this multiplier.
        needUpdateStart = true;
        invalidate();
    }

    /**
     * A managed interface for {@link #endArrowMultiplier}.<br>.
     */
    public void setEndArrowMultiplier(float endArrowMultiplier)
    {
        this.endArrowMultiplier = endArrowMultiplier;
        needUpdateEnd = true;
        invalidate();
    }

    /**
     * Reassigns a new {@link ArrowPanel.ArrowHead} to the control.<br>
     * No reference check is made and the new assigned ArrowHead is non-null.
     */
    public void setStartArrowHead(ArrowHead newArrowHead)
    {
        // The listener is told before the field changes.
        if (listener != null)
            listener.startChanged(newArrowHead);

        startArrowHead = newArrowHead;
        needUpdateStart = true;
        invalidate();
    }

    /**
     * see {@link #setStartArrowHead(ArrowHead)}.
     */
    public void setEndArrowHead(ArrowHead newArrowHead)
    {
        if (listener != null)
            listener.endChanged(newArrowHead);

        endArrowHead = newArrowHead;
        needUpdateEnd = true;
        invalidate();
    }

    /**
     * draws paths {@link #startPath}, {@link #endPath} and {@link #middlePath} to a canvas with the provided paint.
     */
    private void drawPaths(Canvas canvas, Paint pnt)
    {
        canvas.drawPath(startPath, pnt);
        canvas.drawPath(middlePath, pnt);
        canvas.drawPath(endPath, pnt);
    }

    /**
     * constructs the final shape path to use in other classes for clipping purposes.<br/>
     * A new Path is constructed from the paths computed at {@link #onDraw(Canvas)}.<br/>
     */
    public Path constructFinalPath()
    {
        // A new Path is built on every call, so callers never share the returned object; it
        // reflects the paths from the last updatePaths.
        tmpPath = new Path();
        // WINDING keeps overlaps between the three paths filled instead of turning them into
        // holes.
        tmpPath.setFillType(Path.FillType.WINDING);
        tmpPath.addPath(startPath);
        tmpPath.addPath(middlePath);
        tmpPath.addPath(endPath);
        return tmpPath;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Paths must be rebuilt before the paint, since computeBounds skips while any update flag
        // is still set.
        updatePaths();
        updatePaint();

        // The outline is drawn first and the fill on top, so the fill covers the inner half of the
        // centered stroke and only the outer half stays visible.
        if(fillOptions.getStroke_width()>0)
            drawPaths(canvas, pntBorders);

        drawPaths(canvas, pntArrow);

        if(!renderMode)
        {
            // The dark stroke pass goes first as a halo; FILL_AND_STROKE with a 2 dp stroke makes
            // it 1 dp wider than the white dot drawn over it.
            drawHandles(canvas, pntHandlesStroke);
            drawHandles(canvas, pntHandles);
        }
    }

    /**
     * A method to draw handles of start and end to a canvas.<br>
     * A position of a handle is the {@link android.graphics.PointF} itself.
     *
     * @param canvas the canvas to draw on.
     * @param pnt the style to use in drawing.<br>
     */
    public void drawHandles(Canvas canvas, Paint pnt) {

        canvas.drawCircle(start.x, start.y, handleRad, pnt);
        canvas.drawCircle(end.x, end.y, handleRad, pnt);
    }

    public void clearMe()
    {
        // Drops the edit link and the listener so later head changes notify no one.
        if (editShapeReference != null)
            editShapeReference.unhideTemp();

        editShapeReference = null;
        listener = null;
    }

    private void initDefaultStyle()
    {
        middleSize = ArrowPanel.defaultMiddleSize;
        beginArrowMultiplier = 2.0f;
        endArrowMultiplier = 2.0f;
        endArrowHead = new ArrowPanel.TriangleHead();
        startArrowHead = new ArrowPanel.LineHead();
        fillOptions = new FillInfo(unifiedColor_selector.TYPE_COLOR,
                Color.WHITE,
                new GradientMaker.GradientFill(),
                unifiedColor_selector.TYPE_COLOR,
                Color.parseColor("#212121"),
                new GradientMaker.GradientFill(),
                commonFuncs.dpToPxInt(3),
                Paint.Cap.ROUND);

        // Posted so getWidth and getHeight are known after layout; the view stays invisible until
        // the handles are placed.
        post(new Runnable() {
            @Override
            public void run()
            {
                // The defaults sit on the diagonal between the far corner and origin (0,0): middle
                // at the halfway fraction, the handles at 0.4 and 0.6 on either side of it.
                farthest.set(getWidth(),getHeight());
                start.set(commonFuncs.pointAlongSegment(farthest, origin, 0.4f));
                middle.set(commonFuncs.pointAlongSegment(farthest, origin, 0.5f));
                end.set(commonFuncs.pointAlongSegment(farthest, origin, 0.6f));

                needUpdateMiddle = true;
                needUpdateStart = true;
                needUpdateEnd = true;

                invalidate();
                setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Initiates a generator with a listener or a shape for edit to reload info in it.
     */
    public void initiate(final OnArrowListener listener)
    {
        // Hidden until the posted runnable has positioned the handles.
        setVisibility(INVISIBLE);

        if (editShapeReference != null && editShapeReference.arrowDataBundle != null)
        {
            fromBundle(editShapeReference.arrowDataBundle);
        }
        else
        {
            initDefaultStyle();
        }

        // The listener is set after loading so the notifications below report the loaded heads.
        this.listener = listener;

        if(listener!= null)
            listener.startChanged(startArrowHead);
        if(listener!=null)
            listener.endChanged(endArrowHead);

        // Loading or defaulting the shape does not count as a user edit.
        changedGeometry = false;
    }

    /**
     *
     * @param factor represents the rendered bitmap size as:<br/>
     * (factor*view.getWidth(), factor*view.getHeight())<br/>
     * @return gets a bitmap representing this view.
     */
    public Bitmap getBitmapFromArrowPanel(int factor) throws Exception {
        // The bitmap is factor times the view size, e.g. a 400×300 view at factor 2 gives 800×600.
        Rect bitmapBounds = new Rect(0, 0, this.getWidth(), this.getHeight());

        //then draw.
        Bitmap localBitmap = Bitmap.createBitmap(bitmapBounds.width() * factor,
                bitmapBounds.height() * factor,
                Bitmap.Config.ARGB_8888);
        Canvas renderCanvas = new Canvas(localBitmap);

        //scale.
        renderCanvas.scale(factor, factor);

        renderCanvas.translate(bitmapBounds.left * -1, bitmapBounds.top * -1);

        // renderMode is on only for this draw, so the handles are left out of the bitmap.
        renderMode = true;
        draw(renderCanvas);
        renderMode = false;


        return localBitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change invalidates all three paths.
        needUpdateMiddle = true;
        needUpdateStart = true;
        needUpdateEnd = true;
    }

    public void setFillOpacity(final int fillOpacity)
    {
        this.fillAlpha = fillOpacity;
        invalidate();
    }

    public void setFill(final int fill_type, final int fillColor, final GradientMaker.GradientFill fillGradient)
    {
        if(fill_type == unifiedColor_selector.TYPE_COLOR)
            fillAlpha = (int) (Color.alpha(fillColor)*0.39215687f);
        else
            fillAlpha = 100;

        fillOptions.setFill_color(fillColor);
        fillOptions.setFill_gradient(fillGradient);
        fillOptions.setFill_type(fill_type);
        invalidate();
    }

    public void setStrokeWidth(final int strokeWidth)
    {
        fillOptions.setStroke_width(strokeWidth);
        invalidate();
    }

    public void setStrokeOpacity(final int strokeOpacity)
    {
        this.strokeAlpha = strokeOpacity;
        invalidate();
    }

    public void setStroke(final int stroke_type, final int strokeColor, final GradientMaker.GradientFill strokeGradient)
    {
        if(stroke_type == unifiedColor_selector.TYPE_COLOR)
            strokeAlpha = (int) (Color.alpha(strokeColor)*0.39215687f);
        else
            strokeAlpha = 100;

        fillOptions.setStroke_color(strokeColor);
        fillOptions.setStroke_gradient(strokeGradient);
        fillOptions.setStroke_type(stroke_type);
        invalidate();
    }

    public Bundle toBundle()
    {
        Bundle res = new Bundle();

        int containerWidth = MainActivity.workingAreaInfo.getContainerWidth();
        int containerHeight = MainActivity.workingAreaInfo.getContainerHeight();

        res.putBundle("amVtWE",fillOptions.toBundle());

        // Handles are saved as fractions of the container, so a restore into a different container
        // size scales the shape.
        res.putStringArrayList("7fQv5", getPositions(containerWidth,containerHeight));

        // Multipliers are stored as hundredths and truncated, e.g. 2.5 becomes 250 and 2.567
        // becomes 256.
        res.putInt("KIo9", (int) (endArrowMultiplier * 100));
        res.putInt("eP5VGFx", (int) (beginArrowMultiplier * 100));
        // middleSize is saved as a fraction of container width, e.g. 20 px in a 1000 px container
        // becomes "0.02".
        res.putString("Hhkf80", String.valueOf(middleSize / containerWidth));
        // Arrow heads are saved as indices into ArrowHead.subclasses, so reordering that array
        // changes which head a saved bundle restores.
        res.putInt("tZP1b", getIdFromArrowHead(endArrowHead));
        res.putInt("OgjZ25L5", getIdFromArrowHead(startArrowHead));

        res.putInt("W1Ma0Tw",strokeAlpha);
        res.putInt("hXt84b",fillAlpha);


        return res;
    }

    public void fromBundle(final Bundle bundle)
    {
        final int containerWidth = MainActivity.workingAreaInfo.getContainerWidth();
        final int containerHeight = MainActivity.workingAreaInfo.getContainerHeight();

        endArrowMultiplier = bundle.getInt("KIo9", 200)/100f;
        beginArrowMultiplier = bundle.getInt("eP5VGFx", 200)/100f;
        // The width fraction is turned back into pixels with the current container width.
        middleSize = Float.parseFloat(bundle.getString("Hhkf80")) * containerWidth;
        endArrowHead = getArrowHeadById(bundle.getInt("tZP1b", 0));
        startArrowHead = getArrowHeadById(bundle.getInt("OgjZ25L5", 0));

        fillOptions.fromBundle(bundle.getBundle("amVtWE"));

        strokeAlpha = bundle.getInt("W1Ma0Tw",100);
        fillAlpha = bundle.getInt("hXt84b",255);

        // Positions are read now but applied only after layout, in the posted runnable.
        final ArrayList<String> positions = bundle.getStringArrayList("7fQv5");
        post(new Runnable() {
            @Override
            public void run()
            {
                updatePositions(containerWidth,containerHeight,positions);
                middle = commonFuncs.pointAlongSegment(start, end, 0.5f);
                needUpdateMiddle = true;
                needUpdateStart = true;
                needUpdateEnd = true;
                invalidate();
                setVisibility(VISIBLE);
            }
        });
    }

    private ArrayList<String> getPositions(final int containerWidth, final int containerHeight)
    {
        return new ArrayList<>(Arrays.asList(String.valueOf( start.x / containerWidth),
                String.valueOf( start.y / containerHeight),
                String.valueOf( end.x / containerWidth),
                String.valueOf( end.y / containerHeight)));
    }

    private void updatePositions(int containerWidth,int containerHeight,final ArrayList<String> positions)
    {
        // Exactly four entries are required, in the order written by getPositions: start x, start
        // y, end x, end y.
        if (positions == null || positions.size() != 4)
            return;

        try
        {
            // If parsing fails on the end pair, start has already been moved.
            start.set(Float.parseFloat(positions.get(0)) * containerWidth, Float.parseFloat(positions.get(1)) * containerHeight);
            end.set(Float.parseFloat(positions.get(2)) * containerWidth, Float.parseFloat(positions.get(3)) * containerHeight);
        }
        catch (Exception e)
        {
            //malformed positions keep the current handles.
        }
    }

    private ArrowHead getArrowHeadById(int ind)
    {
        try
        {
            // An out-of-range index or a failed instantiation falls back to LineHead;
            // newInstance relies on each listed class having a public no-arg constructor.
            return (ArrowHead) ArrowHead.subclasses[ind].newInstance();
        }
        catch (Exception ex)
        {
        }

        //default is the plain line end.
        return new LineHead();
    }

    private int getIdFromArrowHead(ArrowHead arrow)
    {
        if(arrow==null)
            return 0;

        for (int i = 0; i < ArrowHead.subclasses.length; i++)
        {
            // Matching is by exact class, so anything not listed, including a subclass of a listed
            // head, maps to 0.
            if (  arrow.getClass().equals(ArrowHead.subclasses[i]))
                return i;
        }

        return 0;
    }

    public static ArrowHead[] getArrowInstances()
    {
        final int numOfHeads = ArrowHead.subclasses.length;

        ArrowHead[] rs = new ArrowHead[numOfHeads];

        for (int i = 0; i < numOfHeads; i++)
        {
            try
            {
                // Index i here is the same id that getIdFromArrowHead returns for that head.
                rs[i] = ((ArrowHead) ArrowHead.subclasses[i].newInstance());
            }
            catch (Exception e)
            {
                rs[i] = new LineHead();
            }
        }
        return rs;
    }

    /**
     * A class that holds information to draw an arrow head position and size are included.<br>
     * only definition of the entire arrow is defined along with the rendering style,dependencies to other methods is done in the caller.
     */
    public static abstract class ArrowHead
    {
        /**
         * an array of sub classes of this global class.<br/>
         */
        static Class[] subclasses = {LineHead.class,
                TriangleHead.class,
                CircleHead.class,
                SquareHead.class,
                DiamondHead.class,
                BarbedHead.class,
                NotchedHead.class};

        /**
         * A general method to get the representing path of a shape itself.
         *
         * @param modify the representing path of the arrow part.<br>
         * @param center the start of the directed line.
         * @param outer  the end of the directed line.<br>
         */
        public void getPath(Path modify, PointF center, PointF outer)
        {
            modify.reset();
            // A zero-length direction leaves the path empty instead of rotating a zero vector.
            if (center.x == outer.x && center.y == outer.y)
                return;

            doShapeSpecific(modify,center,outer);
        }

        /**
         * A method to draw a preview of this head on a specified canvas:<br>
         * a short line with the arrow head on top of it.
         *
         * @param canvas   the canvas to draw on.<br>
         * @param pnt      paint to be used for this drawing.<br>
         * @param centralX the center of the shape to draw.<br>
         * @param desiredY vertical range of the shape to draw.<br>
         */
        public void draw(Canvas canvas, Paint pnt, PointF centralX, float desiredY)
        {
            // Preview shaft is 0.3 × desiredY wide and 0.7 × desiredY tall, centered 0.2 ×
            // desiredY below the center, e.g. 30×70 centered 20 px lower for desiredY 100.
            RectF centralRect = new RectF(0, 0, desiredY * 0.3f, desiredY * 0.7f);
            centralRect.offset(centralX.x - centralRect.centerX(),
                    centralX.y + desiredY * 0.2f - centralRect.centerY());

            canvas.drawRect(centralRect, pnt);

            Path tmp = new Path();
            // Adjustable heads get a 0.4 × desiredY reach and fixed ones 0.15 × desiredY; the head
            // is then lifted by 0.1 × desiredY.
            PointF outer = new PointF(centralX.x, centralX.y - desiredY * (isAdjustableSize() ? 0.4f : 0.15f));
            getPath(tmp, centralX, outer);
            tmp.offset(0, desiredY * -0.1f);

            canvas.drawPath(tmp, pnt);
        }

        /**
         * do your shape specific reworks on a new clear {@link Path} between center and outer points at the specified Path.
         */
        protected abstract void doShapeSpecific(Path modify,PointF center,PointF outer);

        /**
         *
         * @return a value indicating whether this shape should follow the {@link ArrowPanel#endArrowMultiplier} or {@link ArrowPanel#beginArrowMultiplier} multiplication.
         */
        public boolean isAdjustableSize() {
            return true;
        }
    }

    public static class LineHead extends ArrowHead
    {
        @Override
        protected void doShapeSpecific(Path modify, PointF center, PointF outer) {
            //line head does not actually need any thickness modification since it is already drawn in the middle path.
        }

        @Override
        public final boolean isAdjustableSize() {
            return false;
        }

    }

    public static class TriangleHead extends ArrowHead
    {
        @Override
        protected void doShapeSpecific(Path modify, PointF center, PointF outer)
        {
            // The base corners are outer turned ±90° about center, so the base is twice the head
            // length wide and the tip is at outer.
            PointF left = commonFuncs.rotateAroundDegrees(outer, center, 90);
            PointF right = commonFuncs.rotateAroundDegrees(outer, center, -90);

            modify.moveTo(left.x, left.y);
            modify.lineTo(outer.x, outer.y);
            modify.lineTo(right.x, right.y);
            modify.close();
        }
    }

    public static class CircleHead extends ArrowHead
    {
        @Override
        protected void doShapeSpecific(Path modify, PointF center, PointF outer)
        {
            //the circle shape.
            modify.addCircle(center.x, center.y, commonFuncs.dist(center, outer), Path.Direction.CCW);
        }
    }

    public static class SquareHead extends ArrowHead
    {
        @Override
        protected void doShapeSpecific(Path modify, PointF center, PointF outer)
        {
            // Turning first by 45° keeps the square's sides parallel and perpendicular to the
            // line; DiamondHead skips this and so puts its corners on the line.
            outer = commonFuncs.rotateAroundDegrees(outer, center, 45);
            PointF second = commonFuncs.rotateAroundDegrees(outer, center, 90);
            PointF third = commonFuncs.rotateAroundDegrees(second, center, 90);
            PointF fourth = commonFuncs.rotateAroundDegrees(third, center, 90);

            modify.moveTo(outer.x, outer.y);
            modify.lineTo(second.x, second.y);
            modify.lineTo(third.x, third.y);
            modify.lineTo(fourth.x, fourth.y);
            modify.close();
        }
    }

    public static class DiamondHead extends ArrowHead
    {
        @Override
        protected void doShapeSpecific(Path modify, PointF center, PointF outer)
        {
            // Copied so the rotations do not start from the caller's point.
            PointF first = new PointF(outer.x, outer.y);
            PointF second = commonFuncs.rotateAroundDegrees(first, center, 90);
            PointF third = commonFuncs.rotateAroundDegrees(second, center, 90);
            PointF fourth = commonFuncs.rotateAroundDegrees(third, center, 90);

            modify.moveTo(first.x, first.y);
            modify.lineTo(second.x, second.y);
            modify.lineTo(third.x, third.y);
            modify.lineTo(fourth.x, fourth.y);
            modify.close();
        }
    }

    public static class BarbedHead extends ArrowHead
    {
        @Override
        protected void doShapeSpecific(Path modify, PointF center, PointF outer)
        {
            //point mirrored from outer through center.
            PointF back = commonFuncs.pointAlongSegment(center, outer, -1);


            //points beyond the mirrored point.
            PointF near = commonFuncs.pointAlongSegment(center, back, 1.8f);
            PointF far = commonFuncs.pointAlongSegment(center, back, 2.2f);
            PointF nearOther = new PointF(near.x, near.y);
            PointF farOther = new PointF(far.x, far.y);

            //rotate them.
            near = commonFuncs.rotateAroundDegrees(near, back, 90);
            far = commonFuncs.rotateAroundDegrees(far, back, 90);
            nearOther = commonFuncs.rotateAroundDegrees(nearOther, back, -90);
            farOther = commonFuncs.rotateAroundDegrees(farOther, back, -90);

            modify.moveTo(outer.x, outer.y);
            modify.lineTo(far.x, far.y);
            modify.lineTo(near.x, near.y);
            modify.lineTo(center.x, center.y);
            modify.lineTo(nearOther.x, nearOther.y);
            modify.lineTo(farOther.x, farOther.y);
            modify.close();
        }
    }

    public static class NotchedHead extends ArrowHead
    {
        @Override
        public final boolean isAdjustableSize() {
            return false;
        }

        @Override
        protected void doShapeSpecific(Path modify, PointF center, PointF outer)
        {
            // This head is fixed-size, so len is the middleSize distance passed in by updatePaths.
            float len = commonFuncs.dist(center, outer);

            PointF leftBase = commonFuncs.rotateAroundDegrees(outer, center, 90);
            PointF leftTip = new PointF(leftBase.x, leftBase.y);
            commonFuncs.translatePointAlongVector(leftTip, center, outer, len * 2);

            PointF rightBase = commonFuncs.rotateAroundDegrees(outer, center, -90);
            PointF rightTip = new PointF(rightBase.x, rightBase.y);
            commonFuncs.translatePointAlongVector(rightTip, center, outer, len * 2);

            modify.moveTo(leftBase.x, leftBase.y);
            modify.lineTo(leftTip.x, leftTip.y);
            modify.lineTo(outer.x, outer.y);
            modify.lineTo(rightTip.x, rightTip.y);
            modify.lineTo(rightBase.x, rightBase.y);
        }
    }


}
