/*
 * A text view that marks a character range with two draggable bitmap handles, paints that range
 * with a light-blue background span and stores per-range fonts. On touch-down a handle is picked
 * by hit-testing a widened box around it. Each move shifts that handle by the finger's delta,
 * snaps it to the nearest character on the line below it through the text Layout, and keeps the
 * start before the end. Font ranges live in a spansIntervals object and are re-applied as
 * CustomTypefaceSpans by updateFonts, which then calls setSelection to place the handles after
 * layout. Span methods cast getText() to SpannableString, so text is expected to be set with
 * BufferType.SPANNABLE, as updateText does.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.controls.functions.interval;
import com.nordevio.imagetools.pixellab.controls.functions.spansIntervals;
import com.nordevio.imagetools.pixellab.font.CustomTypefaceSpan;
import com.nordevio.imagetools.pixellab.font.customTypeface;

import java.util.List;

public class textSelector extends AppCompatTextView {

    Bitmap endHandleBitmap;
    Bitmap startHandleBitmap;
    /**
     * Which handle the current gesture drags: -1 for none, otherwise DRAG_END_HANDLE or
     * DRAG_START_HANDLE. Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
     */
    int dragId = -1;
    int DRAG_END_HANDLE = 1;
    int DRAG_START_HANDLE = 2;
    /**
     * Point half a line above the handle's bottom edge. It is used to find the line the handle
     * sits under.
     */
    PointF endProbe;
    PointF startProbe;

    int handleMargin = 0;

    /**
     * Handle anchors in layout coordinates: x is the horizontal position of the selection offset
     * and y is the bottom of its line. onDraw shifts them right by the handle width to match the
     * left padding.
     */
    PointF endHandle = new PointF(0,0);
    PointF startHandle = new PointF(0,0);
    /**
     * Last touch point, corrected after each snap so the next move delta is measured against the
     * snapped handle.
     */
    PointF previousPos = null;

    /**
     * Handle size: a 25dp square. It also sets the left, right and bottom padding in init.
     */
    Rect handle = new Rect(0,0,dpToPixels(25),dpToPixels(25));
    int paddingSides = dpToPixels(4);

    /**
     * Character offsets of the selection. setSelection orders them, and updateSelection clamps
     * them to the text length before highlighting.
     */
    public int selectionStart = 0;
    public int selectionEnd = 1;

    boolean showBackground = false;

    ScrollView escapeTouchFor = null;

    spansIntervals fontsIds = new spansIntervals();
    String currText = "new text";

    public void init(){
        endProbe = new PointF(0,0);
        startProbe = new PointF(0,0);

        setGravity(Gravity.CENTER);
        // The left and right padding equal the handle width, so a start handle hanging left of the
        // first character or an end handle right of the last one still fits inside the view. The
        // bottom padding leaves room for handles under the last line.
        int px = handle.height() + handleMargin;
        setPadding(handle.width(),0,handle.width(),px);

        Resources res = getResources();
        endHandleBitmap = BitmapFactory.decodeResource(res, R.drawable.handle_blue);
        startHandleBitmap = BitmapFactory.decodeResource(res, R.drawable.handle_r_blue);

    }

    public void setFontToSelected(String fontPath){
        // Records the current selection range with a typeface loaded from fontPath, then rebuilds
        // every font span from the stored intervals.
        fontsIds.addInterval(new interval(selectionStart,selectionEnd,new customTypeface(fontPath, createFontFromPath(fontPath))));
        updateFonts();
    }

    public spansIntervals getFontsIds() {
        return fontsIds;
    }

    public void setParentTouchInterceptor(ScrollView parent){
        escapeTouchFor = parent;
    }

    /**
     * Removes every CustomTypefaceSpan, then adds one per stored interval, clamped to the text.
     * With length 5, an interval 3..9 becomes 3..5, an interval 6..8 is skipped because it starts
     * past the end, and a negative start becomes 0. SPAN_EXCLUSIVE_INCLUSIVE makes text typed at a
     * span's end take its font. The closing setSelection repositions the handles, because new
     * fonts move the glyphs.
     */
    private void updateFonts() {
        SpannableString spans = ((SpannableString) getText());
        CustomTypefaceSpan[] fontSpans = spans.getSpans(0, getText().length(), CustomTypefaceSpan.class);
        for(CustomTypefaceSpan cs:fontSpans)
        {
            spans.removeSpan(cs);
        }
        List<interval> fontIntervals = fontsIds.getIntervals();
        for(interval l:fontIntervals){
            int start = Math.max(0,l.getStart());
            int end = Math.min(l.getEnd(),getText().length());
            if(start<getText().length()) {
                customTypeface t = l.getFont();
                spans.setSpan(new CustomTypefaceSpan(t.getTypeface()), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        setSelection(selectionStart, selectionEnd);
    }

    /**
     * Tries the path as an asset first, then as a file. If both throw, Typeface.DEFAULT is
     * returned.
     */
    public Typeface createFontFromPath(String path){
        Typeface temp = Typeface.DEFAULT;
        try{
            temp = Typeface.createFromAsset(getContext().getAssets(),path);
        }catch (Exception e){
            try{
                temp = Typeface.createFromFile(path);
            }catch (Exception e1){}
        }
        return temp;
    }

    public textSelector(Context context) {
        super(context);
        init();
    }

    public textSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setShowBackground(boolean bshowBackground){
        showBackground = bshowBackground;
    }

    public void updateText(String str){
        setText(str, TextView.BufferType.SPANNABLE);
        updateBackgroundColor();
        // The selection is reset to the whole text. The highlight and handles appear only when
        // updateFonts calls setSelection after the next layout.
        selectionEnd = getText().length();
        selectionStart = 0;
        // Fonts are applied once a layout exists. Only once: re-applying the spans requests a new
        // layout, so a listener left registered relaid the text on every frame.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateFonts();
            }
        });
    }

    public void updateBackgroundColor(){
        // Nothing happens when showBackground is false, so any drawable installed earlier stays.
        if(showBackground){
            setBackgroundDrawable(new Drawable(){
                @Override
                public void draw(Canvas canvas) {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPixels(1));
                    paint.setColor(Color.rgb(141,139,141));
                    // Content area widened by paddingSides on each side. The top is pushed down by
                    // the stroke width so the 1dp grey border is not clipped.
                    RectF line = new RectF(getPaddingLeft()-paddingSides,getPaddingTop()+ paint.getStrokeWidth(),
                            getWidth()-getPaddingRight() +paddingSides,getHeight()-getPaddingBottom());
                    // The white fill goes first, so the border stays on top of it.
                    Paint fillPaint = new Paint();
                    fillPaint.setColor(Color.WHITE);
                    canvas.drawRect(line,fillPaint);
                    // Reads the field at draw time: after setShowBackground(false), the installed
                    // drawable keeps the white fill but drops the border.
                    if(showBackground)
                        canvas.drawRect(line,paint);
                }

                @Override
                public void setAlpha(int alpha) {

                }

                @Override
                public void setColorFilter(ColorFilter colorFilter) {

                }

                @Override
                public int getOpacity() {
                    return PixelFormat.UNKNOWN;
                }
            });
        }
    }

    /**
     * Orders the bounds, so setSelection(7,2) gives 2..7, and updates the highlight at once.
     * Handle positions are computed in a posted runnable, so any pending layout reflects the new
     * text first. If a layout lookup throws, the handles stay where they were, but the view is
     * still redrawn.
     */
    public void setSelection(int start, int end) {
        this.selectionStart = Math.min(start,end);
        this.selectionEnd = Math.max(start,end);
        updateSelection();
        post(new Runnable() {
            @Override
            public void run() {
                if(getLayout()!=null) {
                    try {
                        endHandle.set(getLayout().getPrimaryHorizontal(selectionEnd),
                                getLayout().getLineBottom(getLayout().getLineForOffset(selectionEnd)));
                        startHandle.set(getLayout().getPrimaryHorizontal(selectionStart),
                                getLayout().getLineBottom(getLayout().getLineForOffset(selectionStart)));
                    }catch (Exception e){}
                }
                postInvalidate();
            }
        });

    }
    float dist(PointF p1, PointF p2){
        PointF diff = new PointF(p2.x-p1.x, p2.y-p1.y);
        return (float)(Math.sqrt(diff.x*diff.x + diff.y*diff.y));
    }

    /**
     * Handle box with its top-left corner at the point, so the end handle hangs right of and below
     * the end offset.
     */
    private RectF getRectToRight(PointF point) {
        RectF temp = new RectF(handle);
        temp.offsetTo(point.x, point.y);
        return temp;
    }

    /**
     * Handle box with its top-right corner at the point, so the start handle hangs left of and
     * below the start offset.
     */
    private RectF getRectToLeft(PointF point) {
        RectF temp = new RectF(handle);
        temp.offsetTo(point.x - handle.width(), point.y);
        return temp;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF newPosition;
        PointF deltaPosition;
        // Subtracts the left padding (the handle width) to turn view x into the layout x used by
        // the handle anchors.
        PointF pos = new PointF(event.getX()- handle.width(),event.getY());
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch(action) {
            case MotionEvent.ACTION_DOWN:

                // Each hit box is widened by 10dp on each side and raised by one line height, so
                // touching the text just above a handle also grabs it. The end test runs second,
                // so where both boxes cover the touch, the end handle wins.
                RectF endHitArea = getRectToRight(endHandle);
                endHitArea.top-=getLineHeight();
                endHitArea.right+=dpToPixels(10);
                endHitArea.left-=dpToPixels(10);

                RectF startHitArea = getRectToLeft(startHandle);
                startHitArea.top-=getLineHeight();
                startHitArea.left-=dpToPixels(10);
                startHitArea.right+=dpToPixels(10);

                if(startHitArea.contains(pos.x,pos.y)){
                    dragId = DRAG_START_HANDLE;
                    previousPos = new PointF(pos.x,pos.y);
                    if(escapeTouchFor!=null)
                        escapeTouchFor.requestDisallowInterceptTouchEvent(true);
                }
                if(endHitArea.contains(pos.x,pos.y)){
                    dragId = DRAG_END_HANDLE;
                    previousPos = new PointF(pos.x,pos.y);
                    if(escapeTouchFor!=null)
                        escapeTouchFor.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(dragId == DRAG_END_HANDLE){
                    newPosition = pos;
                    deltaPosition = new PointF(newPosition.x-previousPos.x,newPosition.y-previousPos.y);
                    endHandle.offset(deltaPosition.x,deltaPosition.y);
                    // The probe sits half a line above the handle's y (a line bottom), so
                    // getLineForVertical lands inside the handle's own line rather than the line
                    // below.
                    endProbe = new PointF(endHandle.x, endHandle.y - handleMargin - getLineHeight()/2);
                    float targ_x = endProbe.x;
                    int targ_ind = getLayout().getLineForVertical((int)endProbe.y);
                    float targ_y = getLayout().getLineBottom(targ_ind) + handleMargin;
                    // Snaps to a character: finds the nearest offset to the raw x, takes that
                    // offset's exact x, and converts it back to an offset.
                    int index = getLayout().getOffsetForHorizontal(targ_ind,targ_x);
                    float offset = getLayout().getPrimaryHorizontal(index);
                    selectionEnd = getLayout().getOffsetForHorizontal(targ_ind,offset);
                    if(selectionEnd>selectionStart) {
                        updateSelection();
                        // The handle jumps to the snapped spot, and previousPos moves by the same
                        // correction. The next delta therefore restores the unsnapped position, so
                        // the handle tracks the finger's raw travel and snapping error does not
                        // build up.
                        PointF offsetAfter = new PointF(offset - endHandle.x, targ_y - endHandle.y);
                        endHandle.set(offset,targ_y);
                        previousPos = new PointF(pos.x, pos.y);
                        previousPos.offset(offsetAfter.x, offsetAfter.y);
                    }else{
                        // keep the end handle at or after the start handle
                        targ_ind = Math.max(targ_ind,getLayout().getLineForVertical((int)startHandle.y - handleMargin - getLineHeight()/2));
                        targ_y = getLayout().getLineBottom(targ_ind) + handleMargin;
                        targ_x = Math.max(startHandle.x,endHandle.x);
                        index = getLayout().getOffsetForHorizontal(targ_ind,targ_x);
                        selectionEnd = index;
                        if(selectionEnd==selectionStart){
                            selectionEnd+=1;
                            targ_x = getLayout().getPrimaryHorizontal(selectionEnd);

                        }
                        updateSelection();
                        PointF offsetAfter = new PointF(targ_x- endHandle.x, targ_y - endHandle.y);
                        endHandle.set(targ_x,targ_y);
                        previousPos = new PointF(pos.x, pos.y);
                        previousPos.offset(offsetAfter.x, offsetAfter.y);
                    }
                }else if(dragId == DRAG_START_HANDLE){
                    newPosition = pos;
                    deltaPosition = new PointF(newPosition.x-previousPos.x,newPosition.y-previousPos.y);
                    startHandle.offset(deltaPosition.x,deltaPosition.y);
                    startProbe = new PointF(startHandle.x, startHandle.y - handleMargin - getLineHeight()/2);
                    float targ_x = startProbe.x;
                    int targ_ind = getLayout().getLineForVertical((int)startProbe.y);
                    float targ_y = getLayout().getLineBottom(targ_ind) + handleMargin;
                    int index = getLayout().getOffsetForHorizontal(targ_ind,targ_x);
                    float offset = getLayout().getPrimaryHorizontal(index);
                    selectionStart = getLayout().getOffsetForHorizontal(targ_ind,offset);

                    if(selectionStart<selectionEnd) {
                        updateSelection();
                        PointF offsetAfter = new PointF(offset - startHandle.x, targ_y - startHandle.y);
                        startHandle.set(offset,targ_y);
                        previousPos = new PointF(pos.x, pos.y);
                        previousPos.offset(offsetAfter.x, offsetAfter.y);
                    }else{
                        // keep the start handle at or before the end handle
                        targ_ind = Math.min(targ_ind,getLayout().getLineForVertical((int)endHandle.y - handleMargin - getLineHeight()/2));
                        targ_y = getLayout().getLineBottom(targ_ind) + handleMargin;
                        targ_x = Math.min(startHandle.x,endHandle.x);
                        index = getLayout().getOffsetForHorizontal(targ_ind,targ_x);
                        selectionStart = index;
                        if(selectionStart==selectionEnd){
                            selectionStart-=1;
                            targ_x = getLayout().getPrimaryHorizontal(selectionStart);

                        }
                        updateSelection();
                        PointF offsetAfter = new PointF(targ_x - startHandle.x, targ_y - startHandle.y);
                        startHandle.set(targ_x,targ_y);
                        previousPos = new PointF(pos.x, pos.y);
                        previousPos.offset(offsetAfter.x, offsetAfter.y);
                    }

                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Dragging stops on release or cancel. A later MOVE without a DOWN inside a handle
                // does nothing.
                dragId  = -1;
                previousPos = null;
                break;
        }
        // Every event redraws and is consumed, so this view receives the whole gesture, including
        // moves and ups after the down.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);



        canvas.save();

        // Shifts drawing by the left padding so layout-space handle anchors line up with the drawn
        // text.
        canvas.translate(handle.width(),0);


        Paint handlePaint = new Paint();
        handlePaint.setDither(true);
        handlePaint.setAntiAlias(true);
        handlePaint.setFilterBitmap(true);

        // With empty text, no handles are drawn.
        if(getText().length() != 0) {
            canvas.drawBitmap(startHandleBitmap, null, getRectToLeft(startHandle), handlePaint);
            canvas.drawBitmap(endHandleBitmap, null, getRectToRight(endHandle), handlePaint);
        }
        canvas.restore();
    }

    /**
     * Half the rectangle's diagonal, the radius of its circumscribing circle: a 30×40 rectangle
     * gives 25.
     */
    public float rectRad(Rect rect){
        return (float)(Math.sqrt(rect.width()*rect.width() + rect.height() * rect.height())/2.0);
    }

    /**
     * A center and radius. The Rect constructor builds the circle around the rectangle. offset
     * moves the stored PointF in place, which is the caller's own object when the first
     * constructor was used. offsetCopy works on a copy instead.
     */
    class circle{
        PointF center = new PointF(0,0);
        float rad = 0;
        public circle(PointF center, float rad) {
            this.center = center;
            this.rad = rad;
        }
        public circle(Rect rect){
            center = new PointF(rect.centerX(),rect.centerY());
            rad = rectRad(rect);
        }
        circle offsetCopy(float x, float y){
            PointF offset = new PointF(center.x,center.y);
            offset.offset(x,y);
            return new circle(offset,rad);
        }
        void offset(float x, float y){
            center.offset(x,y);
        }

        public PointF getCenter() {
            return center;
        }

        public void setCenter(PointF center) {
            this.center = center;
        }

        public float getRad() {
            return rad;
        }

        public void setRad(float rad) {
            this.rad = rad;
        }
    }



    public void updateSelection() {
        SpannableString spans = ((SpannableString) getText());
        // Removes every BackgroundColorSpan first, so only one highlight exists at a time.
        BackgroundColorSpan[] bspans = spans.getSpans(0, getText().length(), BackgroundColorSpan.class);
        for(BackgroundColorSpan cs: bspans){
            spans.removeSpan(cs);
        }
        // The end is capped at the text length and the start floored at 0, then the two are
        // ordered. With start -2 and end 4 the span is 0..4. With start 3, end 10 and length 6 it
        // is 3..6.
        int start = Math.min(Math.max(selectionStart,0),Math.min(selectionEnd,getText().length()));
        int end = Math.max(Math.max(selectionStart,0),Math.min(selectionEnd,getText().length()));
        spans.setSpan(new BackgroundColorSpan(Color.rgb(156, 206, 255)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    }

    /**
     * Coordinates are in layout space, so pass view x minus the left padding. Returns -1 before
     * the first layout.
     */
    public int getCharIndexFromCoordinate(float x, float y){
        if(getLayout()!=null) {
            int targ_ind = getLayout().getLineForVertical((int) y);
            return getLayout().getOffsetForHorizontal(targ_ind, x);
        }
        return -1;
    }

    int dpToPixels(int dp){
        // Truncates: 25dp at density 2.625 is 65.625, which becomes 65 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        return (int) px;
    }

    public void setFonts(spansIntervals spanners){
        // A null argument becomes an empty set. No spans are rebuilt here: the intervals take
        // effect at the next updateFonts, run by setFontToSelected or after updateText's layout.
        fontsIds = spanners==null?new spansIntervals():spanners;
    }

    // while frozen, layout and redraw requests are ignored
    private boolean frozen = false;

    public void freezeRedraw(){
        frozen = true;
    }
    public void unfreezeRedraw(){
        // Requests one layout and one redraw to cover the requests dropped while frozen.
        frozen = false;
        requestLayout();
        invalidate();
    }

    /**
     * This and the following overrides drop requests while frozen, including the postInvalidate
     * posted by setSelection.
     */
    @Override
    public void requestLayout() {
        if (!frozen)
            super.requestLayout();
    }

    @Override
    public void postInvalidate() {
        if (!frozen)
            super.postInvalidate();
    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom) {
        if (!frozen)
            super.postInvalidate(left, top, right, bottom);
    }

    @Override
    public void invalidate() {
        if (!frozen)
            super.invalidate();
    }

    @Override
    public void invalidate(Rect dirty) {
        if (!frozen)
            super.invalidate(dirty);
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (!frozen)
            super.invalidate(l, t, r, b);
    }
}
