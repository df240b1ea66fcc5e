package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.nordevio.imagetools.pixellab.R;

/**
 * Wraps a horizontally scrolling LinearLayout taken from the linear_scrollview layout, so callers
 * add views to that inner row and not to the scroll view, which holds one direct child.
 */
public class scrollableLinearLayout extends HorizontalScrollView{

    LinearLayout addHere;

    public scrollableLinearLayout(Context context) {
        super(context);
        init();
    }

    public scrollableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init(){
        inflate(getContext(),R.layout.linear_scrollview,this);
        addHere=findViewById(R.id.addHere);
    }

    /**
     * Puts the view into the inner row, so it scrolls with the row's other children.
     */
    public void add(View view, LinearLayout.LayoutParams layoutparams){
        addHere.addView(view,layoutparams);
    }
}
