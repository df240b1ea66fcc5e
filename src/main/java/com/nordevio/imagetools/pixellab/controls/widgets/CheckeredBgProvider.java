/*
 * A view that paints a checkered background drawable only inside a rectangle the caller supplies;
 * until setBounds receives a non-null rectangle, onDraw paints nothing. A static helper can also
 * paint a checkerboard straight onto any canvas, clipped to a given rectangle.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.nordevio.imagetools.pixellab.R;

public class CheckeredBgProvider extends View {
    Paint pntCheckers = new Paint();
    private Drawable backgroundCheckers;
    private Rect bounds;

    public CheckeredBgProvider(Context context) {
        super(context);
        init();
    }

    public CheckeredBgProvider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setBounds(Rect rect) {
        if (rect != null) {
            // The rectangle is copied, so later changes to the caller's Rect do not move the drawn
            // area. A null argument is ignored and keeps the previous bounds.
            this.bounds = new Rect(rect);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {


        super.onDraw(canvas);
        if (isInEditMode()) return;
        if (bounds == null) return;

        // The drawable is stretched or tiled to whatever bounds were last set.
        backgroundCheckers.setBounds(bounds);
        backgroundCheckers.draw(canvas);

    }

    static void drawGrid(Rect pixelsToFill, Canvas c, int sqrWidth, Paint pntSqrs) {
        c.save();
        c.clipRect(pixelsToFill);
        c.drawColor(Color.WHITE);
        c.translate(pixelsToFill.left, pixelsToFill.top);
        // Squares whose row and column parity match are painted, and the rest stay white. With
        // sqrWidth 10, squares (0,0) and (1,1) are painted and (1,0) is not. The last row and
        // column may be partial and are cut by the clip.
        for (int j = 0; j * sqrWidth < pixelsToFill.height(); j++) {
            for (int i = 0; i * sqrWidth < pixelsToFill.width(); i++) {
                boolean isPosI = (i % 2 == 0);
                boolean isPosJ = (j % 2 == 0);
                boolean isPos = isPosI == isPosJ;
                if (isPos)
                    c.drawRect(i * sqrWidth, j * sqrWidth, i * sqrWidth + sqrWidth, j * sqrWidth + sqrWidth, pntSqrs);
            }
        }
        // Restoring here undoes both the clip and the translate, so the caller's canvas state is
        // unchanged.
        c.restore();
    }


    void init() {
        backgroundCheckers = getResources().getDrawable(R.drawable.checkered_bg);
        pntCheckers.setColor(Color.parseColor("#b1b1b1"));
    }
}
