/*
 * Button that shows an aspect ratio as an "x:y" label in its bottom fifth, with an outlined
 * rectangle of that ratio above it. onSizeChanged derives the text size and every rectangle from
 * the view size. onDraw paints nothing until those exist.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

public class aspectButton extends View {
    public int aspectX;
    public int aspectY;
    Paint pnt, pntIcon;
    String aspectText;
    float iconPadding;
    RectF bounds;
    RectF textBounds;
    RectF iconBounds;
    RectF iconRect;
    int drawColor;

    public aspectButton(Context context, int x, int y, View.OnClickListener listener) {
        super(context);

        // The -1 defaults are overwritten with x and y a few lines down; -1 is also one of the
        // values for which no icon is built.
        aspectX = aspectY = -1;
        iconPadding = dpToPixels(4f);
        bounds = textBounds = iconBounds = iconRect = null;
        drawColor = Color.parseColor("#d5d5d5");

        setOnClickListener(listener);
        aspectX = x; aspectY = y;
        pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pnt.setColor(drawColor);

        pntIcon = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntIcon.setColor(drawColor);
        pntIcon.setStyle(Paint.Style.STROKE);
        pntIcon.setStrokeWidth(dpToPixels(1f));

        aspectText = x+":"+y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( bounds != null )
        {
            // draw the texts
            pnt.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(aspectText,
                    textBounds.centerX(), textBounds.centerY() - (pnt.ascent() + pnt.descent())/2f,
                    pnt);
            // draw the icons
            if( iconRect != null )
            {
                canvas.drawRect(iconRect, pntIcon);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds = new RectF(0,0,w,h);

        // Text size scales with the view: the view height divided by 4.2.
        pnt.setTextSize(bounds.height()/4.2f);

        // extract text & icon bounds
        textBounds = new RectF(0,bounds.height() - bounds.height()/5f, bounds.width(), bounds.height());
        // The icon square takes the smaller of the width and the space above the text, and is
        // centered in that space. For a 100 by 100 view, textBounds starts at y 80, so iconBounds
        // is an 80 px square from (10,0) to (90,80).
        float iconSize = Math.min(bounds.width(), textBounds.top);
        iconBounds = new RectF(0,0,iconSize,iconSize);
        iconBounds.offset(bounds.width()/2f - iconBounds.centerX(),
                textBounds.top/2f - iconBounds.centerY());

        // Zero and -1 are excluded, so the division below never uses them. Otherwise iconRect
        // stays as it was and only the text is drawn.
        if( aspectX != -1 && aspectY != -1 && aspectX != 0 && aspectY != 0 )
        {
            // r is the largest scale at which both sides fit. For 16:9 in the 80 px square, r is
            // min(5, 8.9) = 5, giving 80 by 45 before the 4 dp inset, and the result is centered
            // on iconBounds.
            float r = Math.min(iconBounds.width()/aspectX, iconBounds.height()/aspectY);
            iconRect = new RectF(0,0,r*aspectX,r*aspectY);
            iconRect.inset(iconPadding,iconPadding);
            iconRect.offset(iconBounds.centerX() - iconRect.centerX(),
                    iconBounds.centerY() - iconRect.centerY());
        }
    }

    float dpToPixels(float dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
