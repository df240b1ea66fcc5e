package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Reports light grey as its solid background colour, which the view system uses when drawing
 * fading edges on this scroll view.
 */
public class scrollViewColored extends HorizontalScrollView {
    public scrollViewColored(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getSolidColor() {
        return Color.LTGRAY;
    }
}
