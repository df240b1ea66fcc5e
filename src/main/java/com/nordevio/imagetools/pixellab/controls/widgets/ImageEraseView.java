/*
 * A view that shows a bitmap fitted into its bounds and lets the user erase parts of it by touch.
 * Erasing works either with a freehand brush stroke or by building a selection (freehand,
 * rectangle or oval) that removeFreeSelection turns into a mask. Each erase becomes an EraserMask
 * in the shared BmpPathMasks list, together with the image area it was recorded against. drawMasks
 * replays every mask scaled onto the current area, painting either the checkerboard shader or
 * clearing pixels. onSizeChanged only sets bounds and a flag, and onDraw computes imgArea lazily,
 * so touch handling and setSelectionType need imgArea to have been set by a draw first. The
 * OnMaskChange listener hears about area, mask count, free-selection point count and selection
 * type, and OnNeedUpdatePreview is fed the brush position while a finger moves.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.BmpPathMasks;
import com.nordevio.imagetools.pixellab.ShapeObject.CustomPath;
import com.nordevio.imagetools.pixellab.ShapeObject.EraserMask;
import com.nordevio.imagetools.pixellab.commonFuncs;

public class ImageEraseView extends View
{
    /**
     * Gap in pixels, converted from dp, between the brush circle and a secondary drag handle drawn
     * below it; zero disables the handle so touches draw directly under the finger.
     */
    public float sizeUnder;
    Bitmap image;

    Paint pntImg;
    Paint pntMask;

    Paint pntEraserInd;
    Paint pntSelection;
    Paint pntSelectionFill;
    Paint pntSelectionShadow;
    Paint pntSelectionHandle;
    Paint pntSelectionHandleInv;


    BitmapShader backgroundCheckersShader;
    Paint pntBackgroundCheckers;

    /**
     * Last brush or selection point in view coordinates; starting far outside the view keeps the
     * brush indicator off screen until the first touch.
     */
    private float mX = -10000, mY = -10000;
    /**
     * A new curve segment is appended only once the finger has moved at least this many pixels on
     * either axis.
     */
    private float TOUCH_TOLERANCE = 1;
    /**
     * Default brush width, also reported to the preview listener as the width while in select
     * mode.
     */
    public static final float  defaultStrokeWidth=   commonFuncs.dpToPx(7);
    private final boolean enableStripes=false;


    enum TouchMode
    {
        drag,none
    }

    /**
     * drag while a finger is down, none otherwise; onDraw shows the free-selection end handle only
     * in none.
     */
    TouchMode currTouchMode;

    enum EraserMode
    {
        erase,select
    }
    EraserMode currEraserMode;

    enum SelectionShape
    {
        free,square,circle
    }
    SelectionShape currSelectionShape;
    /**
     * Selection outline in view coordinates; for square and circle it is rebuilt from
     * currSelectionRect by updateSelectionPathFromRect.
     */
    CustomPath currSelectionPath;
    RectF currSelectionRect;

    float currStrokeWidth;
    int currStrokeBlur;

    public BmpPathMasks masks;

    /**
     * bounds is the view rectangle inset by 5% of its smaller side; imgArea is the image fitted
     * and centered inside bounds.
     */
    Rect bounds;
    RectF imgArea;

    /**
     * Set by onSizeChanged and cleared by updateArea, so imgArea is recomputed once per size
     * change, on the next draw.
     */
    boolean needUpdateArea=false;
    Paint pntGrid;
    int gridSize ;

    /**
     * Starts in erase mode with a free selection, default width and no blur; the listener must be
     * non-null because the path callback and several methods call it without a null check.
     */
    public ImageEraseView(Context ctx,Bitmap _img,final OnMaskChange _listener)
    {
        super(ctx);
        currSelectionPath=new CustomPath();
        currSelectionRect=new RectF();
        currStrokeWidth=defaultStrokeWidth;
        currStrokeBlur=0;
        masks=new BmpPathMasks();
        image=_img;
        currTouchMode=TouchMode.none;
        currEraserMode=EraserMode.erase;
        currSelectionShape=SelectionShape.free;
        listener=_listener;

        pntGrid= new Paint ( Paint.ANTI_ALIAS_FLAG );
        gridSize   = commonFuncs.dpToPxInt(10);

        pntImg=new Paint(Paint.ANTI_ALIAS_FLAG);
        pntImg.setFilterBitmap(true);

        pntMask=new Paint(Paint.ANTI_ALIAS_FLAG);
        pntMask.setStrokeWidth(5);
        pntMask.setStyle(Paint.Style.STROKE);

        pntEraserInd=new Paint(Paint.ANTI_ALIAS_FLAG);
        pntEraserInd.setStyle(Paint.Style.FILL);

        pntSelection = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelection.setColor(Color.argb(200, 255, 255, 255));
        pntSelection.setStrokeWidth(commonFuncs.dpToPx(  1));
        pntSelection.setPathEffect(new DashPathEffect(new float[]{commonFuncs.dpToPx(5), commonFuncs.dpToPx(2)}, 0));
        pntSelection.setStyle(Paint.Style.STROKE);

        pntSelectionFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelectionShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelectionFill.setColor(Color.argb(80, 233, 30, 99));
        pntSelectionShadow.setColor(Color.argb(80, 0, 0, 0));
        pntSelectionShadow.setStyle(Paint.Style.STROKE);
        pntSelectionShadow.setStrokeWidth(commonFuncs.dpToPx( 1));


        pntSelectionHandle=new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelectionHandle.setColor(Color.argb(180,255,255,255));
        pntSelectionHandle.setStyle(Paint.Style.FILL);

        pntSelectionHandleInv=new Paint(Paint.ANTI_ALIAS_FLAG);
        pntSelectionHandleInv.setStrokeWidth(  commonFuncs.dpToPx( 1));
        pntSelectionHandleInv.setStyle(Paint.Style.STROKE);
        pntSelectionHandleInv.setColor(Color.argb(80,0,0,0));

        // Forwards each change in the free selection's point count to the listener.
        currSelectionPath.setOnPathChangeListener(new CustomPath.OnPathChange()
        {
            @Override
            public void countChanged(int count)
            {
                listener.freeSelCountChanged(count);
            }
        });

        // If the checker resource cannot be decoded, no checker background is drawn and drawMasks
        // falls back to clearing pixels with the CLEAR mode.
        Bitmap backgroundCheckers= BitmapFactory.decodeResource(ctx.getResources(), R.drawable.checkered);
        backgroundCheckersShader=backgroundCheckers==null?null:new BitmapShader(backgroundCheckers, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        if(backgroundCheckers!=null)
        {
            pntBackgroundCheckers=new Paint(Paint.ANTI_ALIAS_FLAG);
            pntBackgroundCheckers.setShader(backgroundCheckersShader);
        }
        // BlurMaskFilter is not supported by hardware-accelerated drawing on older Android
        // versions, so this view renders in software.
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
    }


    private final float secondaryHandleRad =commonFuncs.dpToPx(10);
    Paint secondaryHandlePaint=new Paint(Paint.ANTI_ALIAS_FLAG);


    {
        secondaryHandlePaint.setStrokeWidth( commonFuncs.dpToPx( 1));
    }
    /**
     * The value is in dp; passing 0 turns the secondary handle off.
     */
    public void setSizeUnder(int dp)
    {
        sizeUnder =commonFuncs.dpToPx(dp);
        invalidate();
    }

    public void setPreviewListener(OnNeedUpdatePreview previewListener)
    {
        this.previewListener = previewListener;
    }

    /**
     * update receives the image, its on-screen area, the current brush point and width; disable is
     * called when the finger lifts or the gesture is cancelled.
     */
    public interface OnNeedUpdatePreview
    {
        void disable();

        void update(Bitmap image, RectF imgArea, PointF center, float brushWidth, float extra);
    }

    OnNeedUpdatePreview previewListener;
    /**
     * Passing null keeps the current mask list.
     */
    public void setMasks(BmpPathMasks masks) {
        this.masks = masks==null?this.masks:masks;
        invalidate();
    }

    /**
     * A real mode change discards the current selection and falls back to the free shape; setting
     * the same mode keeps the selection.
     */
    public void setMode(EraserMode mode)
    {
        if(mode!=currEraserMode)
        {
            // The shape is reset here without calling listener.selTypeChanged.
            currSelectionShape=SelectionShape.free;
            currSelectionPath.reset();
            currEraserMode=mode;
            invalidate();
        }
    }
    public float getCurrentEraserWidth()
    {
        return currStrokeWidth;
    }
    /**
     * Width is in pixels and is used as the stroke diameter; the indicator circle uses half of it.
     */
    public void setCurrentEraserWidth(int width)
    {
        currStrokeWidth=width;
        invalidate();
    }
    /**
     * The blur is captured only by strokes started afterwards in touchFreeModeStart, so nothing is
     * redrawn here.
     */
    public void setCurrStrokeBlur(int currStrokeBlur)
    {
        this.currStrokeBlur = currStrokeBlur;
    }
    /**
     * The listener is told even when the shape does not change; square and circle read imgArea,
     * which must already exist.
     */
    public void setSelectionType(SelectionShape shape)
    {
        if(listener!=null) listener.selTypeChanged(shape);
        if(currSelectionShape!=shape)
        {
            currSelectionShape=shape;
            if(currSelectionShape==SelectionShape.square|| currSelectionShape ==SelectionShape.circle)
            {
                // Side is 85% of the smaller image dimension, e.g. an 800x600 area gives a 510x510
                // square centered on the image.
                float rad=Math.min(imgArea.width(),imgArea.height())*.85f;

                currSelectionRect=new RectF(0,0,rad,rad);
                currSelectionRect.offset(imgArea.centerX()-currSelectionRect.centerX(),imgArea.centerY()-currSelectionRect.centerY());
            }
            // For free the path stays empty, since updateSelectionPathFromRect only rebuilds
            // square and circle shapes.
            currSelectionPath.reset();
            updateSelectionPathFromRect();
            invalidate();
        }
    }
    /**
     * Replaces the selection path with an oval or rectangle matching currSelectionRect; it must be
     * called after every change to the rect or the drawn and committed shapes fall out of step.
     */
    private void updateSelectionPathFromRect()
    {
        if(currSelectionShape == SelectionShape.circle)
        {
            currSelectionPath.reset();
            currSelectionPath.addOval(currSelectionRect);
        }
        else if(currSelectionShape ==SelectionShape.square)
        {
            currSelectionPath.reset();
            currSelectionPath.addRect(currSelectionRect);
        }
    }
    /**
     * Removes the most recent point or segment of a free selection; rect-based shapes ignore this.
     */
    public void delLastFreeSelection()
    {
        if(currSelectionShape ==SelectionShape.free)
        {
            currSelectionPath.removeLast();
            invalidate();
        }
    }


    /**
     * oldX/oldY hold the previous raw touch point; dX/dY hold the movement since the previous
     * event, used to move and resize the selection rect.
     */
    float oldX=0,oldY=0,dX=0,dY=0;
    /**
     * Holds a touchedRectSide code for the current gesture; -2 means no handle is being dragged.
     */
    int handlesDrag =-2;
    /**
     * Offset between the finger and the secondary handle's center at touch down, subtracted on
     * every move so the brush does not jump to the finger.
     */
    PointF touchCenterDist=new PointF();

    public interface OnMaskChange
    {
        void imgAreaUpdated(Rect imgArea);

        void freeSelCountChanged(int newCount);

        void masksCountChanged(int count);

        void selTypeChanged(SelectionShape newType);


    }
    OnMaskChange listener;
    /**
     * Drops every mask, redraws and reports the new count.
     */
    public void undoAll()
    {
        masks.remAll();
        invalidate();
        listener.masksCountChanged(masks.getCount());
    }

    public void undoOp()
    {
        masks.remLast();
        invalidate();
        listener.masksCountChanged(masks.getCount());
    }

    /**
     * roundOut gives the smallest integer rect that contains the input, e.g. (1.2, 1.7, 3.1, 4.0)
     * becomes (1, 1, 4, 4).
     */
    Rect rectFToRect(RectF in)
    {
        Rect out=new Rect();
        in.roundOut(out);
        return out;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(image!=null&&bounds!=null)
        {
            // Must run before any drawing that reads imgArea, because onSizeChanged only flags the
            // change.
            updateArea();

            // The checker pattern lies under the image; masks then paint the same pattern over the
            // image so erased parts look transparent.
            if(pntBackgroundCheckers!=null)
                canvas.drawRect(imgArea,pntBackgroundCheckers);

            canvas.drawBitmap(image, null, imgArea, pntImg);

            canvas.save();

            // Clipping keeps blurred or wide strokes inside the image, and the translation makes
            // drawMasks map mask coordinates relative to the image's top-left corner.
            canvas.clipRect(imgArea);
            canvas.translate(imgArea.left,imgArea.top);
            drawMasks(canvas,pntMask,masks,imgArea,backgroundCheckersShader);
            canvas.translate(imgArea.left * -1,imgArea.top * -1);

            canvas.restore();


            if(currEraserMode== EraserMode.erase)
            {
                // The secondary handle is a line from the brush center down to a circle, drawn
                // first as a dark outline and then as a white fill.
                if(sizeUnder>0)
                {
                    secondaryHandlePaint.setStyle(Paint.Style.STROKE);
                    secondaryHandlePaint.setColor(0x75000000);

                    canvas.drawLine(mX, mY, mX, mY +getSecondaryHandleOffset(), secondaryHandlePaint);
                    canvas.drawCircle(this.mX, this.mY+getSecondaryHandleOffset(),secondaryHandleRad,secondaryHandlePaint);

                    secondaryHandlePaint.setStyle(Paint.Style.FILL);
                    secondaryHandlePaint.setColor(Color.WHITE);

                    canvas.drawLine(mX, mY, mX, mY +getSecondaryHandleOffset(), secondaryHandlePaint);
                    canvas.drawCircle(this.mX, this.mY+getSecondaryHandleOffset(),secondaryHandleRad,secondaryHandlePaint);
                }

                // Two translucent fills of the same radius, dark then light, plus a 1 px dot
                // marking the exact brush center.
                pntEraserInd.setColor(0x96000000);
                canvas.drawCircle(this.mX, this.mY, this.currStrokeWidth * .5f, pntEraserInd);

                pntEraserInd.setColor(0x96FFFFFF);
                canvas.drawCircle(this.mX, this.mY, this.currStrokeWidth * .5f, pntEraserInd);
                canvas.drawCircle(this.mX, this.mY, 1, pntBlack);
            }
            else if(currEraserMode== EraserMode.select)
            {
                canvas.drawPath(currSelectionPath.getPath(), pntSelectionFill);

                // A circle selection is outlined by its bounding rect, so the rect handles sit on
                // the drawn outline.
                if(currSelectionShape==SelectionShape.free|| currSelectionShape ==SelectionShape.square)
                {
                    canvas.drawPath(currSelectionPath.getPath(), pntSelectionShadow);
                    canvas.drawPath(currSelectionPath.getPath(), pntSelection);
                }
                else if(currSelectionShape==SelectionShape.circle)
                {
                    canvas.drawRect(currSelectionRect,pntSelectionShadow);
                    canvas.drawRect(currSelectionRect,pntSelection);
                }

                if(!currSelectionPath.isEmpty())
                {
                    // The end-point handle of a free selection shows only while no finger is down.
                    if(currSelectionShape==SelectionShape.free&& currTouchMode==TouchMode.none)
                    {
                        lastSelectionPoint=currSelectionPath.getLastPoint();
                        canvas.drawCircle(lastSelectionPoint.x,lastSelectionPoint.y,freeHandleRad/1.4f,pntSelectionHandleInv);
                        canvas.drawCircle(lastSelectionPoint.x,lastSelectionPoint.y,freeHandleRad/1.4f,pntSelectionHandle);
                    }
                    else if(currSelectionShape ==SelectionShape.circle|| currSelectionShape ==SelectionShape.square)
                    {
                        // Handles at top-center, left-center and bottom-right match the
                        // touchedRectSide codes 1, 0 and 2.
                        canvas.drawCircle(currSelectionRect.centerX(),currSelectionRect.top,rectHandleRad,pntSelectionHandleInv);
                        canvas.drawCircle(currSelectionRect.left,currSelectionRect.centerY(),rectHandleRad,pntSelectionHandleInv);
                        canvas.drawCircle(currSelectionRect.right,currSelectionRect.bottom,rectHandleRad,pntSelectionHandleInv);

                        canvas.drawCircle(currSelectionRect.centerX(),currSelectionRect.top,rectHandleRad,pntSelectionHandle);
                        canvas.drawCircle(currSelectionRect.left,currSelectionRect.centerY(),rectHandleRad,pntSelectionHandle);
                        canvas.drawCircle(currSelectionRect.right,currSelectionRect.bottom,rectHandleRad,pntSelectionHandle);
                    }
                }
            }
        }
    }

    private float getSecondaryHandleOffset() {
        // Half the brush width plus the handle radius plus the gap, so the handle circle clears
        // the brush circle by sizeUnder; e.g. width 20, radius 30, gap 45 gives 10 + 30 + 45 = 85
        // px.
        return sizeUnder >0?(currStrokeWidth *0.5f + secondaryHandleRad + sizeUnder): 0;
    }

    PointF lastSelectionPoint=new PointF();

    /**
     * Replays every mask in order on the given canvas, setting the shared paint's style, width,
     * blur and either the shader or CLEAR mode for each, and rescales from each mask's recorded
     * area onto drawBounds.
     */
    public static void drawMasks(Canvas canvas, Paint pntMask, BmpPathMasks masks, RectF drawBounds, BitmapShader shader)
    {
        // Starts as an empty rect, so the first mask with a non-empty recorded area always sets up
        // the transform.
        RectF cachedRect=new RectF() ;
        canvas.save();
        for(EraserMask mask:masks.getMasks())
        {
            pntMask.setStrokeCap(Paint.Cap.ROUND);

            pntMask.setStyle(mask.isStrokeFill()? Paint.Style.FILL: Paint.Style.STROKE);
            pntMask.setStrokeWidth(mask.getStrokeWidth());

            if(shader!=null)pntMask.setShader(shader);
            else pntMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            // A blur of 0 means no filter; otherwise a new normal blur of that radius is made for
            // each mask.
            pntMask.setMaskFilter(mask.blur==0?null:new BlurMaskFilter(mask.blur, BlurMaskFilter.Blur.NORMAL));

            // re-scale only when the mask was recorded against a different image area
            if(!commonFuncs.equalsRectF(mask.relativeArea,cachedRect))
            {
                cachedRect.set(mask.relativeArea);
                // Restoring and saving again returns to the state saved before the loop, so each
                // new scale replaces the previous one instead of stacking. E.g. recorded area
                // 400x300 at (50,100) drawn into an 800x600 area gives scale 2 after shifting by
                // (-50,-100), so point (250,250) lands at (400,300) inside the area.
                canvas.restore();
                canvas.save();
                canvas.scale(drawBounds.width()/cachedRect.width(),drawBounds.height()/cachedRect.height());
                canvas.translate(cachedRect.left*-1,cachedRect.top*-1);
            }
            canvas.drawPath(mask.getPath().getPath(), pntMask);
        }
        canvas.restore();
    }

    /**
     * Fits the image into bounds by the smaller of the two axis scales and centers it. E.g. bounds
     * 1000x800 and image 2000x1000 give scale min(0.5, 0.8) = 0.5, an area of 1000x500, centered
     * vertically.
     */
    private void updateArea()
    {
        if(needUpdateArea)
        {
            float scale=Math.min((float) bounds.width()/image.getWidth(),(float)bounds.height()/image.getHeight());
            imgArea=new RectF(0,0,image.getWidth()*scale,image.getHeight()*scale);

            imgArea.offset(bounds.exactCenterX()-imgArea.centerX(),bounds.centerY()-imgArea.centerY());
            // The listener gets the integer rect inside the area: ceil of left and top, floor of
            // right and bottom.
            if(listener!=null) listener.imgAreaUpdated(new Rect((int)Math.ceil(imgArea.left),(int)Math.ceil(imgArea.top),(int)Math.floor(imgArea.right),(int)Math.floor(imgArea.bottom)));
            needUpdateArea=false;
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds=new Rect(0,0,w,h);
        // E.g. a 1080x1920 view gives offset 54 and bounds from (54,54) to (1026,1866).
        int offset=(int)(Math.min(bounds.width(),bounds.height())*.05f);
        bounds.inset(offset,offset);

        needUpdateArea=true;

    }

    /**
     * True only until the first quadTo after a stroke or selection segment starts, and passed to
     * CustomPath with that call.
     */
    boolean firstQuadTo=false;
    /**
     * In erase mode this starts a new mask holding the current width, blur and a snapshot of
     * imgArea; in select mode it extends the existing selection path, so a free selection builds
     * up over several touches.
     */
    void touchFreeModeStart(float x, float y)
    {
        firstQuadTo = true;
        if(currEraserMode== EraserMode.erase)
        {
            masks.add(new EraserMask(currStrokeWidth, false,currStrokeBlur,imgArea));
            masks.getLast().getPath().reset();
            masks.getLast().getPath().lineTo(x, y, currSelectionPath.isEmpty());
            listener.masksCountChanged(masks.getCount());
        }
        else if(currEraserMode== EraserMode.select)
        {
            currSelectionPath.lineTo(x, y, currSelectionPath.isEmpty());
            invalidate();
        }

        mX = x;
        mY = y;
    }

    /**
     * Smooths the line with quadratic curves whose control point is the previous point and whose
     * end is the midpoint to the new one. E.g. from (10,10) to (20,30) the control point is
     * (10,10) and the end is (15,20).
     */
    void touchFreeModeMove(float x, float y)
    {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE)
        {
            CustomPath path= currSelectionPath;
            if(currEraserMode== EraserMode.erase)
            {
                EraserMask mask= masks.getLast();
                path= mask.getPath();
                // Marks the mask as moved; ACTION_UP later calls pointIfNotMoved on the same mask.
                mask.moved();
            }
            path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2, firstQuadTo);
            firstQuadTo = false;
            mX = x;
            mY = y;
        }
        // Redraws even below the tolerance so the indicator follows the finger.
        invalidate();
    }
    /**
     * Commits the selection as a filled mask recorded against imgArea, optionally inverted within
     * imgArea first. Free selections are then cleared, while square and circle shapes stay for
     * reuse.
     */
    public void removeFreeSelection(boolean invert)
    {
        CustomPath p= invert?currSelectionPath.getInverted(imgArea,3):currSelectionPath;
        masks.add(new EraserMask(p,imgArea));
        if(currSelectionShape ==SelectionShape.free)
        {
            currSelectionPath.reset();
        }
        invalidate();
        listener.masksCountChanged(masks.getCount());
    }
    /**
     * Handle radii in pixels; the free-selection handle is drawn at freeHandleRad/1.4.
     */
    float freeHandleRad=commonFuncs.dpToPx(3)*2,rectHandleRad=commonFuncs.dpToPx(5)*2;

    // -1 inside, 0 left edge, 1 top edge, 2 bottom-right corner, -2 nothing
    int touchedRectSide(PointF touchP,RectF r)
    {
        // Each hit zone reaches 2R from an edge when the rect is wider or taller than 3R,
        // otherwise R, so small rects keep an inside zone. E.g. R = 20 and width 100 give insetX
        // 40 and an inside band from left+40 to right-40.
        int insetX= (int)(currSelectionRect.width()>rectHandleRad*3?rectHandleRad*2:rectHandleRad);
        int insetY= (int)(currSelectionRect.height()>rectHandleRad*3?rectHandleRad*2:rectHandleRad);


        RectF rr=new RectF();
        rr.set(r.left+insetX,r.top+insetY,r.right-insetX,r.bottom-insetY);
        // The inside is tested first, so it wins where it overlaps an edge band.
        if(rr.contains(touchP.x,touchP.y))
        {
            return -1;
        }
        // A band of width 2*insetX centered on the left edge over the full height; the top band
        // below is built the same way across the full width.
        rr.set(r.left-insetX,r.top,r.left+insetX,r.bottom);
        if(rr.contains(touchP.x,touchP.y))
        {
            return 0;
        }
        rr.set(r.left,r.top-insetY,r.right,r.top+insetY);
        if(rr.contains(touchP.x,touchP.y))
        {
            return 1;
        }
        // A box centered on the bottom-right corner that drives the proportional resize.
        rr.set(r.right-insetX,r.bottom-insetY,r.right+insetX,r.bottom+insetY);
        if(rr.contains(touchP.x,touchP.y))
        {
            return 2;
        }
        return -2;
    }

    /**
     * True when the current gesture started on the secondary handle.
     */
    boolean draggingSecondaryHandle;
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touch points are clamped to the image area rounded outward; imgArea must already have
        // been set by a draw.
        float x = Math.max((float) Math.floor(imgArea.left), Math.min(event.getX(), (float) Math.ceil(imgArea.right)));
        float y = Math.max((float) Math.floor(imgArea.top), Math.min(event.getY(),(float)Math.ceil(imgArea.bottom)));

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if(currEraserMode== EraserMode.erase)
                {
                    if(sizeUnder >0)
                    {
                        // The handle counts as grabbed when the touch is outside the brush circle
                        // and within 1.5 handle radii of the handle center. Other touches just
                        // move the brush without erasing.
                        draggingSecondaryHandle=commonFuncs.dist(mX,mY,event.getX(),event.getY())>currStrokeWidth*.5f&&
                                commonFuncs.dist(mX,mY+getSecondaryHandleOffset(),event.getX(),event.getY())<=secondaryHandleRad*1.5f;
                        if(!draggingSecondaryHandle)
                        {
                            mX = x;
                            mY = y;
                            invalidate();
                        }
                        else
                        {
                            // The stroke starts at the current brush position, not at the finger.
                            touchCenterDist.set(event.getX()-mX,event.getY()-(mY+getSecondaryHandleOffset()));
                            touchFreeModeStart(mX,mY);
                        }
                    }
                    else touchFreeModeStart(x, y);
                }
                else if(currEraserMode== EraserMode.select)
                {
                    if(currSelectionShape ==SelectionShape.free)
                    {
                        touchFreeModeStart(x, y);
                    }
                    else
                    {
                        // Raw coordinates are used so handles lying just outside the image can
                        // still be grabbed.
                        handlesDrag=touchedRectSide(new PointF(event.getX(),event.getY()),currSelectionRect);
                    }
                }
                oldX = event.getX();
                oldY = event.getY();
                dX=0;
                dY=0;
                currTouchMode=TouchMode.drag;

                break;
            case MotionEvent.ACTION_MOVE:
                dX=event.getX()-oldX;
                dY=event.getY()-oldY;
                oldX=event.getX();
                oldY=event.getY();

                if(currEraserMode== EraserMode.select&& (currSelectionShape !=SelectionShape.free))
                {

                    // imgArea grows by 1 px on each side while clamping and shrinks back after;
                    // the pair must stay matched because imgArea is shared with drawing and touch
                    // clamping.
                    imgArea.inset(-1,-1);
                    if (handlesDrag == -1)
                    {
                        // The move is clamped to keep the rect inside the image, e.g. with the
                        // left edge 5 px from the image edge a dX of -12 becomes -5.
                        currSelectionRect.offset(
                                Math.min(imgArea.right - currSelectionRect.right,
                                        Math.max(imgArea.left - currSelectionRect.left, dX))
                                ,
                                Math.min(imgArea.bottom - currSelectionRect.bottom,
                                        Math.max(imgArea.top - currSelectionRect.top, dY))
                        );
                    }
                    else if (handlesDrag == 0)
                    {
                        // The left edge stays between the image's left edge and the rect's right
                        // edge; the top edge below is clamped the same way.
                        currSelectionRect.left =
                                Math.max(imgArea.left,
                                        Math.min(currSelectionRect.right, currSelectionRect.left + dX));
                    }
                    else if (handlesDrag == 1)
                    {
                        currSelectionRect.top =
                                Math.max(imgArea.top,
                                        Math.min(currSelectionRect.bottom, currSelectionRect.top + dY));

                    }
                    else if (handlesDrag == 2)
                    {
                        // The corner drag keeps the aspect ratio. Width and height follow the
                        // finger, with at least 2 px and capped by the image, and the smaller
                        // ratio applies to both. E.g. 100x100 with w=150 and h=120 gives ratio 1.2
                        // and 120x120.
                        float w = Math.min(imgArea.right - currSelectionRect.left, Math.max(2, event.getX() - currSelectionRect.left));
                        float h = Math.min(imgArea.bottom - currSelectionRect.top, Math.max(2, event.getY() - currSelectionRect.top));
                        float oW = currSelectionRect.width(), oH = currSelectionRect.height();
                        float minRatio = Math.min(w / oW, h / oH);


                        currSelectionRect.right =
                                currSelectionRect.left + oW * minRatio;
                        currSelectionRect.bottom =
                                currSelectionRect.top + oH * minRatio;
                    }
                    imgArea.inset(1,1);

                    // The path is rebuilt only when a handle or the inside was grabbed at touch
                    // down.
                    if (handlesDrag != -2)
                    {
                        updateSelectionPathFromRect();
                        invalidate();
                    }
                }
                else
                {
                    if(currEraserMode== EraserMode.erase)
                    {
                        // Without a handle drag the brush follows the finger and nothing is drawn.
                        // With one, the stroke point is the finger minus the grab offset and
                        // handle offset, clamped to the image.
                        if(sizeUnder >0 && !draggingSecondaryHandle)
                        {
                            mX = x;
                            mY = y;
                            invalidate();
                        }
                        else if(sizeUnder >0)
                        {
                            touchFreeModeMove(
                                    commonFuncs.clipValue(event.getX()-touchCenterDist.x,imgArea.left,imgArea.right),
                                    commonFuncs.clipValue(event.getY()-touchCenterDist.y-getSecondaryHandleOffset(),imgArea.top,imgArea.bottom)
                            );
                        }
                        else if(sizeUnder ==0)
                        {
                            touchFreeModeMove(x, y);
                        }
                    }
                    else touchFreeModeMove(x, y);


                    if(previewListener!=null)
                    {
                        // The preview gets the brush point and the brush width in erase mode, or
                        // the default width in select mode.
                        previewListener.update(image,imgArea,new PointF(mX,mY),currEraserMode== EraserMode.erase ?getCurrentEraserWidth():defaultStrokeWidth,0);
                    }
                }

                currTouchMode=TouchMode.drag;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                if(previewListener!=null)
                {
                    previewListener.disable();
                }

                // Ending the gesture releases any rect handle; for direct erasing the last mask
                // gets the lift position through pointIfNotMoved.
                handlesDrag =-2;
                if(currEraserMode== EraserMode.erase && sizeUnder ==0)
                    masks.getLast().pointIfNotMoved(x, y);
                draggingSecondaryHandle=false;
                currTouchMode=TouchMode.none;
                invalidate();
                break;
        }
        return true;
    }





    /**
     * Rotates the canvas 45° about the rect's center and draws 40 parallel lines across a square
     * whose side is the rect's diagonal, so the lines cover the whole rect after rotation. E.g. a
     * 300x400 rect gives diagonal 500, spacing 12.5, offX 100 and offY 50.
     */
    void drawStripes(Canvas canvas,RectF drawRect)
    {
        pntBlack.setAlpha(150);
        final int stripeCount = 40;
        canvas.save();
        canvas.rotate(45,drawRect.centerX(),drawRect.centerY());
        float len= (int)Math.ceil(Math.sqrt(drawRect.width()*drawRect.width()+drawRect.height()*drawRect.height()));
        float stripeSpacing=len/stripeCount;
        float offX=(len-drawRect.width())*.5f;
        float offY=(len-drawRect.height())*.5f;
        for(float x=drawRect.left-offX;x<=drawRect.right+offX;x+=stripeSpacing)
        {
            canvas.drawLine(x,drawRect.top-offY,x,drawRect.bottom+offY,pntBlack);
        }
        canvas.restore();
    }

    /**
     * Left at its default black color; used for the brush center dot and for the stripes.
     */
    Paint pntBlack=new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fills every other gridSize cell, where exactly one of the row and column indices is odd,
     * with translucent white, and clips the last row and column to the rect. E.g. gridSize 30 and
     * width 100 give columns 0 to 3, with the last cut to 10 px; a null rect draws nothing.
     */
    void drawAlphaGrid(Canvas canvas, RectF drawRect )
    {
        if(drawRect ==null)
        {
            return;
        }
        pntGrid.setColor(Color.argb(150,255,255,255));
        for ( int j = 0; gridSize * j < drawRect.height(); j ++ )
        {
            for ( int i = 0; gridSize * i < drawRect.width(); i ++ )
            {
                if ( ( i % 2 != 0 ) ^ ( j % 2 != 0 ) )
                {
                    RectF rect=new RectF(gridSize * i+ drawRect.left, gridSize * j+ drawRect.top,
                            gridSize * (i+1)+ drawRect.left, gridSize * (j+1)+ drawRect.top );

                    rect.left  =Math.max(drawRect.left  ,rect.left);
                    rect.top   =Math.max(drawRect.top   ,rect.top);
                    rect.bottom=Math.min(drawRect.bottom,rect.bottom);
                    rect.right =Math.min(drawRect.right ,rect.right);
                    canvas.drawRect ( rect, pntGrid );
                }
            }
        }
    }

}
