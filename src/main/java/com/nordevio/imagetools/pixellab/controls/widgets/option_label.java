/*
 * Builds one horizontal row showing an option's name, its whole-number value and a unit suffix.
 * The constructor picks the suffix text from the type constant, hides value and suffix as asked,
 * and orders the children by the label's text direction. setValue and setDisplayText later change
 * the value or the label text in place.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordevio.imagetools.pixellab.appDefault;

import java.text.Bidi;

public class option_label extends LinearLayout{
    /**
     * Type 1 gives a degree sign, 2 a percent sign and 5 "px"; 3 hides the suffix view, and any
     * other number shows an empty suffix.
     */
    public static final int SUFFIX_TYPE_DEGREE = 1;
    public static final int SUFFIX_TYPE_PERCENTAGE = 2;
    public static final int SUFFIX_TYPE_NOTHING = 3;
    public static final int SUFFIX_TYPE_PX = 5;

    TextView label;
    TextView value;
    TextView valueSuffix;
    slider_ui associatedSlider = null;
    public option_label(Context context, final String optionLabel, boolean showVal, int val, int suffixType) {
        super(context);
        label = new TextView(context);value = new TextView(context);valueSuffix=new TextView(context);
        label.setTextColor(Color.parseColor("#757575"));
        value.setTextColor(appDefault.blueHighlightColor);
        valueSuffix.setTextColor(appDefault.blueHighlightColor);
        // The suffix is visible only when the value is shown and the type is not
        // SUFFIX_TYPE_NOTHING.
        value.setVisibility(showVal?VISIBLE:GONE);valueSuffix.setVisibility(showVal && suffixType!=SUFFIX_TYPE_NOTHING?VISIBLE:GONE);
        label.setText(optionLabel+" : ");value.setText(String.valueOf(val));String suffix="";
        suffix = suffixType==SUFFIX_TYPE_DEGREE ? ("°") : (suffixType==SUFFIX_TYPE_PERCENTAGE?"%":(suffixType==SUFFIX_TYPE_PX?"px":""));
        valueSuffix.setText(suffix);
        setOrientation(LinearLayout.HORIZONTAL);
        //fix rtl
        boolean labelLtr = new Bidi(optionLabel, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
        if(labelLtr){addView(label);}
        addView(value);addView(valueSuffix);
        if(!labelLtr){addView(label);}
    }

    public void setValue(int val){
        value.setText(String.valueOf(val));
    }
    public void setDisplayText(String text){
        // Replaces the whole label text, so the " : " separator added by the constructor is lost
        // unless the caller includes it.
        label.setText(text);
    }
}
