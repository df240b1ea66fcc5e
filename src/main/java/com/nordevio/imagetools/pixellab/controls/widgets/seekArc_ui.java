/*
 * Wraps a SeekArc from the arcseek_ui layout, setting its start value, hiding its progress text
 * and connecting the caller's change listener.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nordevio.imagetools.pixellab.R;

public class seekArc_ui extends LinearLayout {
    SeekArc arc;
    public seekArc_ui(Context context,int defaultVal,SeekArc.OnSeekArcChangeListener listener) {
        super(context);
        inflate(getContext(),R.layout.arcseek_ui,this);
        arc =findViewById(R.id.seeker);
        arc.setProgress(defaultVal);
        arc.setProgressShow(false);
        arc.setOnSeekArcChangeListener(listener);
        arc.setTouchInSide(false);
    }

    /**
     * Hands a ScrollView to the arc through setIgnoreTouchFor, for use when the arc sits inside
     * that scroll view.
     */
    public void ignoreInterceptTouchFor(ScrollView v){
        arc.setIgnoreTouchFor(v);
    }
}
