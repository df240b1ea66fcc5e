/*
 * Builds the bezier editing panel and forwards every user action to an OnBezierToolsAction
 * listener. The constructor inflates the layout, fills the mode selector, adds fill and stroke
 * sections outside mask mode, and routes the navigation and action buttons to onClick. updateFor
 * pushes the selected curve's state back into the controls, and updateActionsVisibility shows or
 * hides actions for the current editing state. Scale and rotate swap the primary controls for a
 * secondary panel built on first use. OK or Cancel swap back, restore the saved scroll offset and
 * ask the listener to commit or discard the transform.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.nordevio.imagetools.pixellab.GradientMaker;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.BezierPanel;
import com.nordevio.imagetools.pixellab.ShapeObject.FillInfo;
import com.nordevio.imagetools.pixellab.ShapeObject.customBezier;
import com.nordevio.imagetools.pixellab.appDefault;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.controls.SeekBar.DiscreteSeekBar;
import com.nordevio.imagetools.pixellab.controls.SegmentedSelector;
import com.nordevio.imagetools.pixellab.controls.functions.uniformScale;

import java.util.ArrayList;

public class BezierTools extends LinearLayout implements View.OnClickListener {

    /**
     * Shows the 1-based number of the selected curve, which updateFor sets.
     */
    colorButton currBezierButton;
    ViewGroup primaryOptions, navigationOptions, secondaryOptions;
    SegmentedSelector bezierMode;
    SegmentedSelector capSelector;
    /**
     * rotSlider and scaleSlider stay null until their panel is first opened. The fill and stroke
     * sliders stay null in mask mode, which is why updateFor checks each one before use.
     */
    slider_ui rotSlider,scaleSlider,fill_opacity, stroke_width, stroke_opacity;
    LinearLayout rotateOptions, scaleOptions;
    View strokeOptions, fillOptions, openPathButton, closePathButton, removePButton,
            divideButton, scaleButton, rotButton;
    /**
     * Like the fill and stroke sliders, these selectors are created only when maskMode is false.
     */
    unifiedColor_selector fill_color_selector, stroke_color_selector;
    /**
     * Set once in the constructor. When it is true, the add-node mode, the close-path action and
     * the fill and stroke sections are left out.
     */
    boolean maskMode;
    public interface OnBezierToolsAction{
        void addNew();
        void selectPrevBezier();
        void selectNextBezier();
        void removeSelectedPoint();
        void removeSelectedBezier();
        void closeSelected();
        void openSelected();
        void copySelected();
        void divideNext();
        void setCurrMode(BezierPanel.BezierMode currMode);
        void setFill(int type, int color, GradientMaker.GradientFill fillInfo);
        void setFillOpacity(int alpha);
        void setStroke(int type, int color, GradientMaker.GradientFill fillInfo);
        void setStrokeOpacity(int alpha);
        void setStrokeWidth(int width);
        void setStrokeCap(Paint.Cap cap);
        void scaleBezier(int scale);
        void rotateBezier(int rot);
        void commitTransform(boolean apply);
    }
    /**
     * Every outgoing action checks this for null first, so the panel works without a receiver.
     */
    OnBezierToolsAction listener=null;
    /**
     * Scroll offset of the enclosing ScrollView. It is captured when the scale or rotate panel
     * opens and reused when that panel closes.
     */
    int oldScroll=0;
    public BezierTools(Context context,final OnBezierToolsAction l,boolean isMaskMode) {
        super(context);
        maskMode=isMaskMode;
        inflate(context, R.layout.bezier_tools, this);
        listener=l;
        currBezierButton=new colorButton(context,unifiedColor_selector.TYPE_COLOR, ContextCompat.getColor(context,R.color.blue_normal),null,false);
        currBezierButton.disableStroke();
        currBezierButton.toggleNumberView(true);
        ((ViewGroup)findViewById(R.id.bezier_cHolder)).addView(currBezierButton);
        ((ViewGroup)findViewById(R.id.mode_labelH)).
                addView(new option_label(context,getContext().getString(R.string.bezier_mode),
                        false,0,option_label.SUFFIX_TYPE_NOTHING));
        ((ViewGroup)findViewById(R.id.actions_labelH)).
                addView(new option_label(context,getContext().getString(R.string.actions_option),
                        false,0,option_label.SUFFIX_TYPE_NOTHING));
        bezierMode=findViewById(R.id.bezierModes);
        // Mask mode gets two segments (drag, move) instead of three (add, drag, move), so the
        // index mappings below and in setMode depend on this flag.
        if(maskMode)
        {
            bezierMode.addItems(new int[]{R.drawable.drag, R.drawable.move24});
        }
        else {
            bezierMode.addItems(new int[]{R.drawable.add_node, R.drawable.drag, R.drawable.move24});
        }
        bezierMode.setListener(new SegmentedSelector.OnSegmentedSelect() {
            @Override
            public void selected(int index) {
                if(listener!=null)
                {
                    if(!maskMode)
                    {
                        // Index 0 maps to addP and 2 to moveB; index 1, and any other index, maps
                        // to dragP.
                        listener.setCurrMode(
                                (index==2)? BezierPanel.BezierMode.moveB:
                                ((index==0)? BezierPanel.BezierMode.addP : BezierPanel.BezierMode.dragP));
                    }
                    else
                    {
                        // Index 1 maps to moveB; 0 and every other index map to dragP.
                        listener.setCurrMode(
                                (index==1)? BezierPanel.BezierMode.moveB:BezierPanel.BezierMode.dragP);
                    }
                }
            }
        });
        // The fill and stroke sections are made visible and populated only here. In mask mode they
        // keep the layout's visibility, except that updateFor still sets the fill section from
        // closedContour.
        if(!maskMode) {
            addFillOptions(findViewById(R.id.bezier_fillH));
            addStrokeOptions(findViewById(R.id.bezier_strokeH));
        }
        openPathButton=findViewById(R.id.bezier_unclose);
        closePathButton=findViewById(R.id.bezier_close);
        if(maskMode)
        {
            closePathButton.setVisibility(GONE);
        }
        fillOptions=findViewById(R.id.bezier_fillH);
        strokeOptions=findViewById(R.id.bezier_strokeH);
        navigationOptions=findViewById(R.id.bezier_navigationH);
        removePButton=findViewById(R.id.bezier_n_delete);
        divideButton=findViewById(R.id.bezier_divide);
        scaleButton=findViewById(R.id.bezier_scale);
        rotButton=findViewById(R.id.bezier_rotate);
        // Every ImageButton directly inside the navigation group, plus each listed view, reports
        // to onClick, which dispatches by view id.
        addButtonsListeners(navigationOptions,removePButton,divideButton,closePathButton,openPathButton,
                scaleButton,rotButton);
        ImageButton okButton=findViewById(R.id.bezierActionOK);
        ImageButton cancelButton=findViewById(R.id.bezierActionCancel);
        okButton.setColorFilter(appDefault.blueHighlightColor);
        cancelButton.setColorFilter(appDefault.blueHighlightColor);
        // primaryOptions and secondaryOptions are assigned further down. This works because the
        // handler reads them only when tapped, after the constructor has finished.
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                primaryOptions.setVisibility(VISIBLE);
                secondaryOptions.setVisibility(GONE);
                restoreScroll();
                if(listener!=null) {
                    listener.commitTransform(true);
                }
            }
        });
        // Cancel restores the layout exactly as OK does; it differs only by calling
        // commitTransform(false) instead of true.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                primaryOptions.setVisibility(VISIBLE);
                secondaryOptions.setVisibility(GONE);
                restoreScroll();
                if(listener!=null) {
                    listener.commitTransform(false);
                }
            }
        });
        primaryOptions=findViewById(R.id.bezierMainControls);
        secondaryOptions=findViewById(R.id.bezierSecondControls);
        rotateOptions=findViewById(R.id.bezierRotateControls);
        scaleOptions=findViewById(R.id.bezierScaleControls);
    }
    /**
     * Refreshes the controls from beziers.get(currBezierID). An index outside the list, such as 3
     * for a list of three, leaves everything unchanged. Open and close are offered only when the
     * curve has more than one action and mask mode is off, and only the one matching the curve's
     * current closed state is shown.
     */
    public void updateFor(int currBezierID, ArrayList<customBezier> beziers)
    {
        if(currBezierID<0||currBezierID>beziers.size()-1){
            return;
        }
        customBezier currentBezier=beziers.get(currBezierID);
        currBezierButton.setNumberToView(currBezierID+1);
        openPathButton.setVisibility(
                (currentBezier.actions.count()>1&&
                        currentBezier.closedContour && !maskMode)?
                        VISIBLE:GONE);
        closePathButton.setVisibility(
                (currentBezier.actions.count()>1&&
                        !currentBezier.closedContour && !maskMode)?
                        VISIBLE:GONE);
        // Fill applies only to closed contours, so the whole fill section follows closedContour.
        // The fill controls are refreshed only when the section ends up visible.
        fillOptions.setVisibility((currentBezier.closedContour)?VISIBLE:GONE);
        FillInfo fillInfo=currentBezier.getFillOptions();
        if(fillOptions.getVisibility()==VISIBLE)
        {
            if(fill_color_selector!=null)
                fill_color_selector.setParamsQuietly(
                        fillInfo.getFill_type(),
                        fillInfo.getFill_color(),
                        fillInfo.getFill_gradient());
            // Alpha 0–255 is shown as a truncated percentage: alpha 128 gives (128/255)*100 =
            // 50.19, shown as 50.
            if(fill_opacity!=null)
                fill_opacity.setBarValue((int)((currentBezier.fillAlpha/255f)*100));
        }
        if(strokeOptions.getVisibility()==VISIBLE)
        {
            if(stroke_color_selector!=null)
                stroke_color_selector.setParamsQuietly(
                        fillInfo.getStroke_type(),
                        fillInfo.getStroke_color(),
                        fillInfo.getStroke_gradient());
            if(stroke_opacity!=null)
                stroke_opacity.setBarValue((int)((currentBezier.strokeAlpha/255f)*100));
            if(stroke_width!=null)
                stroke_width.setBarValue(currentBezier.getFillOptions().getStroke_width());
            if(capSelector!=null)
            {
                Paint.Cap cap=currentBezier.getFillOptions().getStroke_cap();
                // Follows the segment order built in addStrokeOptions (round, butt, square).
                // ROUND, and any cap other than SQUARE or BUTT, selects index 0.
                capSelector.setSelected((cap==Paint.Cap.SQUARE)? 2:
                        (cap==Paint.Cap.BUTT)? 1: 0);
            }
        }
        if(scaleSlider!=null){
            // Converts the stored scale back to a slider position using the inverse of the
            // uniformScale.scaleBezier mapping that the slider listener applies.
            scaleSlider.setBarValue(uniformScale.scaleBezierInverse(currentBezier.getCurrScale()));
        }
        if(rotSlider!=null)
        {
            rotSlider.setBarValue(currentBezier.getCurrRot());
        }
    }
    /**
     * Sets actions from the overall editing state rather than from one curve. Divide is hidden in
     * move mode, or when onLast is true and prevClosed is false. Rotate and scale need more than
     * one curve, and prevClosed chooses between open and close. updateFor also sets the open and
     * close buttons, so whichever of the two methods runs last decides their visibility.
     */
    public void updateActionsVisibility(int totalBeziers, boolean onLast,boolean prevClosed,boolean moveMode){
        divideButton.setVisibility((moveMode||(onLast&&!prevClosed))?
                GONE:VISIBLE );
        rotButton.setVisibility((totalBeziers>1)?VISIBLE:GONE);
        scaleButton.setVisibility((totalBeziers>1)?VISIBLE:GONE);
        closePathButton.setVisibility((totalBeziers>1&&!prevClosed&&!maskMode)?VISIBLE:GONE);
        openPathButton.setVisibility((totalBeziers>1&&prevClosed&&!maskMode)?VISIBLE:GONE);
    }
    public void setMode(BezierPanel.BezierMode currMode){
        // These indices follow the items added in the constructor; in mask mode there is no add
        // item. The listener is also called directly with currMode.
        if(maskMode)
            bezierMode.setSelected((currMode== BezierPanel.BezierMode.moveB)?1:0);
        else
            bezierMode.setSelected((currMode== BezierPanel.BezierMode.addP)?0:
                    ((currMode== BezierPanel.BezierMode.dragP)?1:2));
        if(listener!=null)
            listener.setCurrMode(currMode);
    }
    /**
     * Only direct children are scanned, so an ImageButton nested inside another group must be
     * passed in the varargs list to get this listener.
     */
    private void addButtonsListeners(ViewGroup navigationOptions,View... other)
    {
        for (int i=0;i<navigationOptions.getChildCount();i++)
        {
            if(navigationOptions.getChildAt(i) instanceof ImageButton)
            {
                navigationOptions.getChildAt(i).setOnClickListener(this);
            }
        }
        for (View t :other) {
            t.setOnClickListener(this);
        }
    }

    /**
     * With no listener nothing happens at all, not even opening the scale or rotate panel.
     */
    @Override
    public void onClick(View view) {
        if(listener==null)
            return;
        switch (view.getId())
        {
            case R.id.bezier_prev:
                listener.selectPrevBezier();
                break;
            case R.id.bezier_add:
                listener.addNew();
                break;
            case R.id.bezier_next:
                listener.selectNextBezier();
                break;
            case R.id.bezier_n_delete:
                listener.removeSelectedPoint();
                break;
            case R.id.bezier_remove:
                listener.removeSelectedBezier();
                break;
            case R.id.bezier_divide:
                listener.divideNext();
                break;
            case R.id.bezier_duplicate:
                listener.copySelected();
                break;
            case R.id.bezier_unclose:
                listener.openSelected();
                break;
            case R.id.bezier_close:
                listener.closeSelected();
                break;
            // The scroll offset is saved before the primary controls are hidden, so OK or Cancel
            // can return to the same position.
            case R.id.bezier_scale:
                saveScroll();
                scaleOptions.setVisibility(VISIBLE);
                rotateOptions.setVisibility(GONE);
                primaryOptions.setVisibility(GONE);
                secondaryOptions.setVisibility(VISIBLE);
                // Builds the slider on the first call; on later calls it only resets the slider to
                // 45.
                addScaleOptions(scaleOptions);
                break;
            case R.id.bezier_rotate:
                saveScroll();
                scaleOptions.setVisibility(GONE);
                rotateOptions.setVisibility(VISIBLE);
                primaryOptions.setVisibility(GONE);
                secondaryOptions.setVisibility(VISIBLE);
                addRotOptions(rotateOptions);
                break;
        }
    }
    /**
     * Looks for the ScrollView three parents up, then four. A missing parent or a parent of
     * another type throws, and the exception is swallowed. If both lookups fail, oldScroll keeps
     * its previous value.
     */
    private void saveScroll()
    {
        try {
            oldScroll=((ScrollView)getParent().getParent().getParent()).getScrollY();
        }
        catch (Exception e)
        {
            try {
                oldScroll=((ScrollView)getParent().getParent().getParent().getParent()).getScrollY();
            }
            catch (Exception e1)
            {

            }
        }
    }
    /**
     * Uses the same three-then-four parent lookup as saveScroll and does nothing if no ScrollView
     * is found. The scroll is posted to the ScrollView's queue, so it runs only after the current
     * click handling has returned.
     */
    private void restoreScroll()
    {
        ScrollView s=null;
        try {
            s=((ScrollView)getParent().getParent().getParent());
        }
        catch (Exception e)
        {
            try {
                s=((ScrollView)getParent().getParent().getParent().getParent());
            }
            catch (Exception e1)
            {

            }
        }
        if(s==null)return;
        final ScrollView finalScroller = s;
        s.post(new Runnable() {
            @Override
            public void run() {
                finalScroller.smoothScrollTo(0,oldScroll);
            }
        });
    }
    /**
     * Adds, in this order, the opacity label, the opacity slider, the fill color title and the
     * color selector.
     */
    private void addFillOptions(LinearLayout fillLayout){
        fillLayout.setVisibility(VISIBLE);
        final option_label fill_opacity_label=new option_label(getContext(),getContext().getString(R.string.controls_opacity),true,100,option_label.SUFFIX_TYPE_PERCENTAGE);
        fill_opacity=new slider_ui(getContext(),0,100,100);
        fill_color_selector=new unifiedColor_selector(getContext(),true, unifiedColor_selector.TYPE_COLOR,
                -1,new GradientMaker.GradientFill());
        fill_color_selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
            @Override
            public void colorChanged(int type, int color, GradientMaker.GradientFill fill) {
                // A plain color carries its own alpha, which becomes the slider value: alpha 64
                // gives 25. Any other fill type resets the slider to 100. setFill is then sent
                // with the selector's values.
                if(type== unifiedColor_selector.TYPE_COLOR)
                {
                    fill_opacity.setBarValue((int)((Color.alpha(color)/255f)*100));
                }
                else
                {
                    fill_opacity.setBarValue(100);
                }
                if(listener!=null)
                    listener.setFill(type, color, fill);
            }
        });
        fill_opacity.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                fill_opacity_label.setValue(value);
                // Changes not flagged fromUser only refresh the label. A user value of 50 sends
                // (50/100f)*255, truncated to 127.
                if(!fromUser)return;
                if(listener!=null)
                    listener.setFillOpacity((int)((value/100f)*255));
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        fillLayout.addView(fill_opacity_label);
        fillLayout.addView(fill_opacity);
        fillLayout.addView(new option_label(getContext(),getContext().getString(R.string.fill_color),false,0,option_label.SUFFIX_TYPE_NOTHING));
        fillLayout.addView(fill_color_selector);
    }
    /**
     * The slider is built with range 0 to 95 and starts at 45. Each raw position passes through
     * uniformScale.scaleBezier, so both the label and listener.scaleBezier receive the converted
     * value, not the slider position. removeAllViews runs only on the first build and clears
     * whatever the layout held.
     */
    private void addScaleOptions(LinearLayout scaleLayout){
        if(scaleSlider!=null)
        {
            scaleSlider.setBarValue(45);
            return;
        }
        scaleLayout.removeAllViews();
        final option_label label=new option_label(getContext(),getContext().
                getString(R.string.action_resize),true,100,option_label.SUFFIX_TYPE_PERCENTAGE);
        scaleSlider=new slider_ui(getContext(),0, 95,45
        );
        scaleSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                value=uniformScale.scaleBezier(value);
                label.setValue(value);
                if(listener!=null && fromUser)
                    listener.scaleBezier(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        scaleLayout.addView(label);
        scaleLayout.addView(scaleSlider);
    }
    /**
     * Rotation uses raw degrees from -180 to 180 with no conversion. Reopening the panel only
     * resets the existing slider to 0.
     */
    private void addRotOptions(LinearLayout rotLayout){
        if(rotSlider!=null)
        {
            rotSlider.setBarValue(0);
            return;
        }
        rotLayout.removeAllViews();
        final option_label label=new option_label(getContext(),getContext().
                getString(R.string.controls_rotate),true,0,option_label.SUFFIX_TYPE_DEGREE);
        rotSlider=new slider_ui(getContext(),-180,180,0
        );
        rotSlider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                label.setValue(value);
                if(listener!=null && fromUser)
                    listener.rotateBezier(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        rotLayout.addView(label);
        rotLayout.addView(rotSlider);
    }
    /**
     * Stroke width runs from 0 to 20 dp converted to pixels and starts at
     * customBezier.defaultStrokeWidth. The section is laid out as width, cap selector, opacity,
     * color title and color selector.
     */
    private void addStrokeOptions(LinearLayout strokeLayout){
        strokeLayout.setVisibility(VISIBLE);
        final option_label stroke_width_label=new option_label(getContext(),getContext().getString(R.string.option_label_stroke_width),true,customBezier.defaultStrokeWidth,option_label.SUFFIX_TYPE_NOTHING);
        stroke_width=new slider_ui(getContext(),0, commonFuncs.dpToPxInt(20),customBezier.defaultStrokeWidth);
        final option_label stroke_op_label=new option_label(getContext(),getContext().getString(R.string.controls_opacity),true,100,option_label.SUFFIX_TYPE_PERCENTAGE);
        stroke_opacity=new slider_ui(getContext(),0,100,100);
        stroke_color_selector=new unifiedColor_selector(getContext(),true,unifiedColor_selector.TYPE_COLOR,-1,new GradientMaker.GradientFill());
        stroke_width.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                stroke_width_label.setValue(value);
                // As with fill opacity, only user-driven changes reach setStrokeWidth; other
                // updates just move the label.
                if(!fromUser)return;
                if(listener!=null)
                    listener.setStrokeWidth(value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        // Works like the fill selector: a plain color sets the opacity slider from its alpha,
        // other types reset the slider to 100, and then setStroke is sent.
        stroke_color_selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
            @Override
            public void colorChanged(int type, int color, GradientMaker.GradientFill fill) {
                if(type== unifiedColor_selector.TYPE_COLOR)
                {
                    stroke_opacity.setBarValue((int)((Color.alpha(color)/255f)*100));
                }
                else
                {
                    stroke_opacity.setBarValue(100);
                }
                if(listener!=null)
                    listener.setStroke(type, color, fill);
            }
        });
        stroke_opacity.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                stroke_op_label.setValue(value);
                if(!fromUser)return;
                if(listener!=null)
                    listener.setStrokeOpacity((int)((value/100f)*255));
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });
        // The segment order (round, butt, square) must stay in step with the index mapping in
        // updateFor and in the handler below.
        capSelector=new SegmentedSelector(getContext());
        capSelector.addItems(new int[]{R.drawable.round_cap24,R.drawable.butt_cap24,
                R.drawable.square_cap24});
        capSelector.setListener(new SegmentedSelector.OnSegmentedSelect() {
            @Override
            public void selected(int index) {
                // Any index other than 1 or 2 falls back to ROUND.
                Paint.Cap outCap= Paint.Cap.ROUND;
                switch (index)
                {
                    case 2:
                        outCap= Paint.Cap.SQUARE;
                        break;
                    case 1:
                        outCap= Paint.Cap.BUTT;
                        break;
                }
                if(listener!=null)
                    listener.setStrokeCap(outCap);
            }
        });
        strokeLayout.addView(stroke_width_label);
        strokeLayout.addView(stroke_width);
        LinearLayout.LayoutParams capParams=new LayoutParams(LayoutParams.
                WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The cap selector is centered, with a 10 dp gap before the opacity label.
        capParams.gravity= Gravity.CENTER;
        capParams.bottomMargin= commonFuncs.dpToPxInt(10);
        strokeLayout.addView(capSelector,capParams);
        strokeLayout.addView(stroke_op_label);
        strokeLayout.addView(stroke_opacity);
        strokeLayout.addView(new option_label(getContext(),getContext().getString(R.string.stroke_fill_color),false,0,option_label.SUFFIX_TYPE_NOTHING));
        strokeLayout.addView(stroke_color_selector);
    }
}
