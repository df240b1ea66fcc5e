/*
 * Clickable button that previews a fixed BoundedShape. The shape is drawn as a gray shadow shifted
 * 3 dp down, with a green copy on top. The drawing area is the view inset by 10 dp on each side
 * and is recomputed on each size change; the shape path is fetched for that area on every draw.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.BoundedShape;

public class ShapePreviewButton extends View {
    int shapeId;
    BoundedShape currentShape;
    Paint pntShadow, pntFront;
    RectF area;

    public ShapePreviewButton(Context context, BoundedShape.ShapeLabel initialShape) {
        super(context);

        shapeId = 0;
        setBackgroundDrawable(getResources().getDrawable(R.drawable.lgrey_flat_button_style));
        setClickable(true);
        pntShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntShadow.setColor(Color.parseColor("#c7c7c8"));
        pntFront = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntFront.setColor(Color.parseColor("#37a56f"));
        area = new RectF();

        currentShape = new BoundedShape(initialShape,true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path shapePath = currentShape.getPath(area);

        // draw shadow
        canvas.save();
        // save and restore limit the shift to the shadow, so the front copy is drawn at the
        // unshifted position.
        canvas.translate(0,dpToPixels(3));
        canvas.drawPath(shapePath, pntShadow);
        canvas.restore();

        // draw front
        canvas.drawPath(shapePath, pntFront);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // construct preview area
        area.set(0,0,w,h);
        // Until this first runs, area is all zeros.
        area.inset(dpToPixels(10),dpToPixels(10));
    }

    float dpToPixels(int dp)
    {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
