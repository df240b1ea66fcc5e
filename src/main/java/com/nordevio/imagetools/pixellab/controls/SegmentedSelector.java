/*
 * Draws a row of equal-width segments inside a rounded outline and lets the user pick one by
 * tapping. Each segment shows a drawable icon, an arrow head or a text label. Touching down marks
 * the segment under the finger as hovered, and releasing on that same segment selects it and calls
 * the listener with its index. Three reused RectFs hold the layout: fullArea is set when the size
 * changes, while aChoiceArea and anIconArea are stepped across the segments both in onDraw and in
 * hit testing. addItems appends items and selects the first one.
 */
package com.nordevio.imagetools.pixellab.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.ArrowPanel;
import com.nordevio.imagetools.pixellab.commonFuncs;

import java.util.ArrayList;

public class SegmentedSelector extends View {
    public interface OnSegmentedSelect{
        public void selected(int pIndex);
    }
    OnSegmentedSelect listener=null;
    /**
     * Sizes are in pixels converted from dp: each item is 24dp, with 8dp of padding plus 8dp of
     * extra horizontal padding.
     */
    int itemWidth=commonFuncs.dpToPxInt(24),itemHeight=commonFuncs.dpToPxInt(24),padding=commonFuncs.dpToPxInt(8),additionalHorPadding=commonFuncs.dpToPxInt(8);
    int radius=commonFuncs.dpToPxInt(4);
    Paint pntStroke=new Paint(Paint.ANTI_ALIAS_FLAG),pntFill,pntArrow=new Paint(Paint.ANTI_ALIAS_FLAG),pntText=new Paint(Paint.ANTI_ALIAS_FLAG);
    ArrayList<SegmentedItem> choices=new ArrayList<>();
    SegmentedItem selectedItem=null;
    int selectedColor=Color.BLACK,unselectedColor=Color.parseColor("#f5f3f0"),hoverColor=Color.parseColor("#9d9d9d");
    RectF fullArea=new RectF(),aChoiceArea=new RectF(),anIconArea=new RectF();
    public SegmentedSelector(Context context) {
        super(context);
        init();
    }

    public SegmentedSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setListener(OnSegmentedSelect pListener){
        listener=pListener;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is (padding + extra) × (items + 1) + itemWidth × items. For 3 items that is 16×4 +
        // 24×3 = 136dp. With no items it still reserves room for one item and two paddings. Height
        // is the item plus padding above and below.
        setMeasuredDimension((padding+additionalHorPadding)*(2+Math.max(choices.size()-1,0))+itemWidth*Math.max(1,choices.size()), itemHeight+2*padding);
    }
    void init(){
        pntStroke.setColor(ContextCompat.getColor(getContext(), R.color.blue_normal));
        pntStroke.setStyle(Paint.Style.STROKE);
        pntStroke.setStrokeWidth(commonFuncs.dpToPx(1));
        // pntFill copies the stroke's blue color and width, then switches to fill style for the
        // selected segment's background.
        pntFill=new Paint(pntStroke);
        pntFill.setStyle(Paint.Style.FILL);
        pntText.setTextSize(commonFuncs.spToPx(14));
        pntText.setTextAlign(Paint.Align.CENTER);
        selectedColor=ContextCompat.getColor(getContext(), R.color.blue_normal);
    }
    void updateAreas(){
        fullArea.set(0,0,getWidth(),getHeight());
        // Insetting by the stroke width keeps the whole outline inside the view bounds.
        fullArea.inset(pntStroke.getStrokeWidth(),pntStroke.getStrokeWidth());

        // Each segment gets an equal share of the inset width. Math.max prevents division by zero
        // when there are no items.
        aChoiceArea.set(fullArea.left,fullArea.top,fullArea.left+fullArea.width()/Math.max(1,choices.size()),fullArea.bottom);
        anIconArea.set(0, 0, itemWidth, itemWidth);
        // Centers the icon box, which is itemWidth on both sides, in the first segment.
        anIconArea.offset(aChoiceArea.centerX()-anIconArea.centerX(),aChoiceArea.centerY()-anIconArea.centerY());

    }   @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateAreas();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(fullArea,radius,radius,pntStroke);//stroke full area
        // Drawing restarts from the first segment because the previous draw or hit test left
        // aChoiceArea shifted.
        aChoiceArea.offsetTo(fullArea.left,fullArea.top);
        anIconArea.offset(aChoiceArea.centerX()-anIconArea.centerX(),aChoiceArea.centerY()-anIconArea.centerY());

        for(int i=0;i<choices.size();i++) {
            if (choices.get(i).isSelected()) {
                // The two flags tell the helper whether this is the first or the last segment.
                commonFuncs.drawRoundedRectCustom(aChoiceArea, radius,i==0,i==choices.size()-1,pntFill, canvas);
            }else{
                // Each unselected segment gets a divider on its right edge, except the last one,
                // whose right edge is the outline.
                if(i!=choices.size()-1)//no drawing on the last
                    canvas.drawLine(aChoiceArea.right,aChoiceArea.top,aChoiceArea.right,aChoiceArea.bottom,pntStroke);
            }
            choices.get(i).drawIcon(canvas,anIconArea);
            // Moves both boxes one segment width to the right, ready for the next item.
            aChoiceArea.offset(aChoiceArea.width(),0);
            anIconArea.offset(aChoiceArea.centerX()-anIconArea.centerX(),aChoiceArea.centerY()-anIconArea.centerY());

        }
    }

    SegmentedItem getItemAtPos( float pxX,float pxY){

        // Touches outside the outline, including the inset margin, hit nothing.
        if(fullArea.contains(pxX,pxY)){
            aChoiceArea.offsetTo(fullArea.left,fullArea.top);
            // Steps the shared aChoiceArea from left to right and leaves it moved; onDraw resets
            // it before using it.
            for (int i=0;i<choices.size();i++){
                SegmentedItem ig=choices.get(i);
                if(aChoiceArea.contains(pxX,pxY))
                    return ig;
                aChoiceArea.offset(aChoiceArea.width(),0);
            }
            return null;
        }
        return null;
    }
    private void actionClick(float x, float y) {
        // A release counts only if it lands on the segment pressed at touch down, so dragging onto
        // another segment selects nothing.
        if(pressedItem!=null){
            SegmentedItem pressedOnNow=getItemAtPos(x,y);
            if(pressedOnNow!=pressedItem){
                return;
            }
            int selIndex=choices.indexOf(pressedItem);
            // The selection changes before the listener runs, so the listener sees the new state.
            setSelected(selIndex);
            if(listener!=null){
                listener.selected(selIndex);
            }
        }
    }
    SegmentedItem pressedItem=null;
    private void actionPress(float x, float y) {
        // A press outside every segment leaves pressedItem null, so the release that follows
        // selects nothing.
        SegmentedItem pressedOnNow=getItemAtPos(x,y);
        if(pressedOnNow!=null){
            playSoundEffect(SoundEffectConstants.CLICK);
            pressedOnNow.setHovered(true);
            pressedItem=pressedOnNow;
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float px_x=event.getX();
        float px_y=event.getY();
        // Only a release selects; a cancel (the parent took the gesture) just clears the press.
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                actionPress(px_x,px_y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(event.getActionMasked()==MotionEvent.ACTION_UP)
                    actionClick(px_x,px_y);
                if(pressedItem!=null)
                    pressedItem.setHovered(false);
                pressedItem=null;
                invalidate();
                break;

        }
        // Always consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    public void addItems(int ...items){
        for(int i:items)
            choices.add(new SegmentedItem(i));
        // Relayout is needed because onMeasure depends on the item count. Any earlier selection is
        // reset to the first item.
        requestLayout();
        setSelected(0);
    }
    public void addItems(String ...items){
        for(String i:items)
            choices.add(new SegmentedItem(i));
        requestLayout();
        setSelected(0);
    }
    public void addItems(ArrowPanel.ArrowHead ...items){
        for(ArrowPanel.ArrowHead i:items)
            choices.add(new SegmentedItem(i));
        requestLayout();
        setSelected(0);
    }
    public void setSelected(int pIndex){
        if(choices.isEmpty())
            return;
        // Clamps the index into range: -3 becomes 0, and 10 with 4 items becomes 3.
        pIndex=Math.min(choices.size()-1,Math.max(0,pIndex));
        selectedItem=choices.get(pIndex);
        for(SegmentedItem iter:choices){
            iter.setSelected(iter==selectedItem);
        }
        invalidate();
    }
    private class SegmentedItem{
        int iconRes=0;
        String text=null;
        Drawable iconD=null;
        ArrowPanel.ArrowHead arrowHead=null;
        SegmentedItem(int iconRes){
            this.iconRes=iconRes;
            try {
                // If the resource cannot be loaded, iconD stays null, and with no arrow head or
                // text the segment draws nothing.
                iconD = ContextCompat.getDrawable(getContext(),iconRes);
            }catch (Exception x){
                iconD=null;
            }
        }
        SegmentedItem(ArrowPanel.ArrowHead pAH){
           arrowHead=pAH;
        }
        SegmentedItem(String iconText){
            text=iconText;
        }
        boolean selected=false,hovered=false;

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isHovered() {
            return hovered;
        }

        public void setHovered(boolean hovered) {
            this.hovered = hovered;
        }
        public void drawIcon(Canvas canvas,RectF pArea){
            // The selected segment draws its content in the light unselectedColor over the blue
            // fill. Other segments use blue, or grey while pressed.
            int colorToDraw=!selected?(!hovered?selectedColor:hoverColor):unselectedColor;
            if(iconD!=null){
                iconD.setBounds((int)pArea.left,(int)pArea.top,(int)pArea.right,(int)pArea.bottom);
                // SRC_ATOP tints only the icon's opaque pixels. The filter is cleared afterwards
                // so the drawable is left untinted.
                iconD.setColorFilter(colorToDraw, PorterDuff.Mode.SRC_ATOP);
                iconD.draw(canvas);
                iconD.setColorFilter(null);
            }else {
                if(arrowHead!=null){
                    pntArrow.setColor(colorToDraw);
                    arrowHead.draw(canvas,pntArrow,new PointF(pArea.centerX(),pArea.centerY()),pArea.width());
                }else{
                    if(text!=null){
                        pntText.setColor(colorToDraw);
                        pntText.setTextSize(pArea.height()*0.8f);
                        // Centers the text vertically by subtracting half of ascent + descent from
                        // centerY. Example: ascent -15 and descent 4 give a baseline 5.5px below
                        // the center.
                        float textY=pArea.centerY()-(pntText.getFontMetrics().ascent+pntText.getFontMetrics().descent)*0.5f;
                        canvas.drawText(text,pArea.centerX(),textY,pntText);
                    }
                }
            }
        }
        float getTextWidth(){
            if(text==null)
                return 0;
            return pntText.measureText(text);
        }

    }

    /**
     * Items not built from an arrow head fall back to LineHead. An index out of range throws.
     */
    public ArrowPanel.ArrowHead getArrowHeadFromId(int pIndex) {
        ArrowPanel.ArrowHead ah = choices.get(pIndex).arrowHead;

        if(ah==null){
            ah=new ArrowPanel.LineHead();
        }
        return ah;
    }


}
