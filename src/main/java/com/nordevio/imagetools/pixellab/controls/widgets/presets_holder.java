/*
 * Lays out a row of preset views under a loading indicator, both taken from the presets_panel
 * layout. Callers add previews through addPreset and clear them with removeAll, and they show or
 * hide the spinner with startLoading and hideProgress, which neither add nor clear touches.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nordevio.imagetools.pixellab.R;

public class presets_holder  extends LinearLayout {
    LinearLayout space;
    ProgressBar progress;
    LinearLayout.LayoutParams layoutParams;
    public presets_holder(Context context) {
        super(context);
        inflate(getContext(),R.layout.presets_panel,this);
        space = findViewById(R.id.addingSpace);
        progress= findViewById(R.id.loading_progress);
        // One LayoutParams object is built once and reused for every preset, so all presets are
        // wrap-content and centred, with 5dp left and right margins and 2dp top and bottom
        // margins.
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin=dpToPixels(5);
        layoutParams.leftMargin =dpToPixels(5);
        layoutParams.topMargin =dpToPixels(2);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.bottomMargin = dpToPixels(2);
    }

    public void addPreset(View preset){
        space.addView(preset, layoutParams);
    }

    public void hideProgress(){
        progress.setVisibility(GONE);
    }

    public void removeAll(){
        space.removeAllViews();
    }

    /**
     * Converts dp to pixels using the display density, and the cast truncates; at density 1.5, 5dp
     * gives 7.5, stored as 7.
     */
    int dpToPixels(int val){
        return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, getResources().getDisplayMetrics());

    }

    public void startLoading() {
        progress.setVisibility(VISIBLE);
    }
}
