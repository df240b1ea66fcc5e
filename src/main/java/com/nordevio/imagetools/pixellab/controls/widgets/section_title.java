/*
 * Shows a section heading from the section_title_ui layout. The heading text comes from the
 * constructor argument when the view is built in code, or from the st_name attribute when it is
 * inflated from XML.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordevio.imagetools.pixellab.R;

public class section_title extends LinearLayout {
    public section_title(Context context,String name ) {
        super(context);
        init(name);
    }

    public section_title(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without attributes the heading stays empty.
        String name = "";
        if(attrs!=null){
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.section_title);

            // The TypedArray is a pooled object, so it is recycled right after reading.
            name = typedArray.getString(R.styleable.section_title_st_name);
            typedArray.recycle();
        }
        init(name);
    }

    void init(String name){
        inflate(getContext(),R.layout.section_title_ui,this);
        ((TextView)findViewById(R.id.section_name)).setText(name);
    }
}
