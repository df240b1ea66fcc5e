/*
 * Paints the tab row's decorations: a 1dp bottom border across the full width and a 3dp indicator
 * under the selected tab. SlidingTabLayout feeds onViewPagerPageChanged with the pager's page and
 * offset. onDraw then places the indicator between that tab and the next by the offset.
 */
package com.nordevio.imagetools.pixellab.GoogleTabStrip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tabs inside SlidingTabLayout. Draws a thin bottom border and, under the selected tab,
 * an indicator that slides toward the next tab by the pager's scroll offset.
 */
class SlidingTabStrip extends LinearLayout {
    private static final int BOTTOM_BORDER_THICKNESS_DIPS = 1;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

    private final int bottomBorderThickness;
    private final int selectedIndicatorThickness;
    private final Paint bottomBorderPaint = new Paint();
    private final Paint selectedIndicatorPaint = new Paint();
    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // LinearLayout skips onDraw by default; without this the indicator and border would not
        // appear.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        bottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        bottomBorderPaint.setColor(Color.parseColor("#33000000"));
        selectedIndicatorPaint.setColor(Color.parseColor("#0079ff"));
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        // A page index at or past the child count draws no indicator, for example before any tabs
        // are added.
        if (childCount > 0 && selectedPosition < childCount) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View nextTitle = getChildAt(selectedPosition + 1);
                // A linear blend of the two tabs' edges: offset 0.25 with lefts 0 and 200 gives
                // 50.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1.0f - selectionOffset) * right);
            }
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }
        // Drawn after the indicator, so the border covers the indicator's lowest
        // bottomBorderThickness pixel rows.
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }
}
