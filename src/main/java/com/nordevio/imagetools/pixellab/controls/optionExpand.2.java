package com.nordevio.imagetools.pixellab.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.fragment.app.Fragment;
import com.nordevio.imagetools.pixellab.ImageInfo.ImageSource;
import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.controls.SeekBar.DiscreteSeekBar;
import com.nordevio.imagetools.pixellab.controls.widgets.option_label;
import com.nordevio.imagetools.pixellab.controls.widgets.slider_ui;
import com.nordevio.imagetools.pixellab.textContainer;

public class optionExpand  extends Fragment
{

    private MainActivity callback;

    View v;
    boolean cancelled = false;

    ImageButton resetAbility;
    
    
    public void onEffectBarChanged(final option_label effectLabel, final slider_ui ShadowRadius,
            final slider_ui ShadowDistX, final slider_ui ShadowDistY, final slider_ui ShadowColor, DiscreteSeekBar effectBar, int progressValue, boolean byUser) 
    {
        effectLabel.setValue(progressValue);
        // The shape always takes all four slider values, not just the one that moved.
        // progressValue only feeds the label.
        getSelectedShape().setEffects(ShadowRadius.getBarValue(), ShadowDistX.getBarValue(),
                ShadowDistY.getBarValue(), ShadowColor.getBarValue());
    }
    public ScrollView getScroller(){
        ScrollView scrollView = (ScrollView) v.findViewById(R.id.scrollView);
        return scrollView;
    }

    private void setLParamMargin(LinearLayout.LayoutParams lpa, int margin) {
        setLParamMarginHor(lpa, margin);
        setLParamMarginVer(lpa, margin);
    }

    private void setLParamMarginHor(LinearLayout.LayoutParams lpa, int margin) {
        lpa.leftMargin = margin;
        lpa.rightMargin = margin;
    }

    private void setLParamMarginVer(LinearLayout.LayoutParams lpa, int margin) {
        lpa.topMargin = margin;
        lpa.bottomMargin = margin;
    }

    private int alphaPercentFromColor(int color8) {
        return toPercent(Color.alpha(color8), 255);
    }
    
    private TextComponent getSelectedText() {
        if (callback ==null || callback.textContain == null) {
            return null;
        }
        return callback.textContain.getCurrentText();
    }
    
    private ShapeComponent getSelectedShape() {
        if (callback ==null || callback.textContain == null) {
            return null;
        }
        return callback.textContain.getCurrentShape();
    }
    private ShapeComponent createDummyShape() {
        return new ShapeComponent(v.getContext(),ShapeComponent.SHAPE_TYPE_STICKER,new ImageSource(),2,2,"dummyS");
    }
    private TextComponent createDummyText() {
        return new TextComponent(v.getContext(),Color.BLACK,"dummyT");
    }
    private textContainer getTextContainer() {
        return callback.textContain;
    }
    
    int dpToPixels(final int dp) {
        // The cast truncates: 10 dp at density 2.75 is 27.5 px, giving 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    /**
     * Integer math truncates in both directions: 128 becomes 50 percent, and 50 percent becomes
     * 127, so a round trip can lose one step.
     */
    int colorToPercent(int color) {
        return (color * 100 / 255);
    }
    int percentToColor(int percent) {
        return percent * 255 / 100;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelled = true;
        MainActivity ma = (MainActivity)getActivity();
        if(ma!=null)
        {
            ma.doneEditing();
        }
        // Dropping the view reference means getScroller and the dummy factories must not be called
        // after this point.
        v = null;
    }

    @Override
    public void onAttach(Context activity) {
        Activity a = null;
        if (activity instanceof Activity) {
            a = (Activity) activity;
        }
        // callback stays null unless the host is a MainActivity. The selection getters then return
        // null, but getTextContainer does not check.
        if (a != null)
            callback = MainActivity.class.isAssignableFrom(a.getClass()) ? (MainActivity) a : null;
        super.onAttach(activity);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    void  setResetAbility(View.OnClickListener lis)
    {
        resetAbility.setVisibility(View.VISIBLE);
        resetAbility.setOnClickListener(lis);
    }

    // Converts a percentage of size back to an absolute value.
    public  int toNum(int num,int size)
    {
        // Multiplies before dividing in float, so small values keep precision until the final
        // truncation: toNum(33, 10) is 3.3, giving 3.
        return (int) (((float)num * (float) size ) / 100);
    }
    // Expresses num as a percentage of size.
    public  int toPercent(int num,int size)
    {
        // Float division, truncated toward zero: toPercent(128, 255) is 50.19, giving 50. A size
        // of 0 yields 0 when num is 0 and Integer.MAX_VALUE when num is positive.
        return (int) (((float)num / (float)size)* 100);
    }
}
