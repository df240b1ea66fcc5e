/*
 * A ScrollView that caps its own height at a size read from its layout attributes. It does this by
 * rewriting the height MeasureSpec before the normal ScrollView measurement runs.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.nordevio.imagetools.pixellab.R;

public class AdaptableScrollView extends ScrollView {

    int maxHeight = 0;
    public AdaptableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AdaptableScrollView);
        // If the attribute is absent, the cap defaults to 100 px. A value of 0 or less turns
        // clamping off.
        maxHeight = attributes.getDimensionPixelSize(R.styleable.AdaptableScrollView_asv_maxHeight,100);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            int hSize = MeasureSpec.getSize(heightMeasureSpec);
            int hMode = MeasureSpec.getMode(heightMeasureSpec);
            // Each mode keeps its meaning but is capped. With a cap of 100, AT_MOST 300 becomes
            // AT_MOST 100, and UNSPECIFIED becomes AT_MOST 100, so content can still end up
            // smaller than the cap. EXACTLY 60 stays EXACTLY 60.
            switch (hMode) {
                case MeasureSpec.AT_MOST:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight),
                            MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
                            MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight),
                            MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
