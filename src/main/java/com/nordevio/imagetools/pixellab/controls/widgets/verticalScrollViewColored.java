/*
 * A ScrollView that reports light gray as its solid background color, so its fading edges are
 * drawn in that color.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class verticalScrollViewColored extends ScrollView {




    public verticalScrollViewColored(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * A non-zero value here makes the view system draw the fading edges in this solid color.
     */
    @Override
    public int getSolidColor() {
        return Color.LTGRAY;
    }

}
