/*
 * Compact shape selector: a square swatch on the left shows the current BoundedShape over a radial
 * gray gradient, and a downward arrow fills the remaining width on the right. Tapping opens a
 * shapesPickerDialog; a pick updates the shape, notifies the optional shapeChangeEvent listener
 * and redraws. onSizeChanged works out every area, the shader and the arrow path from the view
 * size, so onDraw only paints them. setCurrShape changes the shape without calling the listener.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.View;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.BoundedShape;
import com.nordevio.imagetools.pixellab.shapesPickerDialog;

public class ShapeChoiceId extends View{
    /// internal ///
    float shapeAreaPadding;
    /**
     * Square whose side equals the view height, inset by shapeAreaPadding; it holds the gradient
     * background.
     */
    RectF shapeArea;
    /**
     * shapeArea shrunk further, so the shape path has room inside the swatch.
     */
    RectF shapePathArea;
    Paint pntSquare;
    BoundedShape currentShape;
    /**
     * Strip to the right of the swatch that holds the arrow; its width is the view width minus the
     * height plus one padding, so it can be zero or negative.
     */
    RectF indicatorArea;
    Path indicatorPath;
    Paint pntIndicator;
    Paint pntShape;

    public ShapeChoiceId(final Context context, BoundedShape.ShapeLabel defaultShape)
    {
        super(context);

        // cosmetic
        shapeAreaPadding = dpToPixels(2);
        shapeArea = new RectF();
        shapePathArea = new RectF();
        indicatorArea = new RectF();
        pntSquare = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntIndicator.setColor(Color.parseColor("#575757"));
        pntShape = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntShape.setColor(Color.parseColor("#4a8eab"));
        pntShape.setAlpha(190);
        indicatorPath = new Path();
        currentShape = new BoundedShape(defaultShape, true);

        // on click event
        setClickable(true);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_choice_bg));
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                new shapesPickerDialog(context, new shapesPickerDialog.shapePickEvent() {
                    @Override
                    public void onShapePicked(BoundedShape.ShapeLabel shape) {
                        // The shape is updated before the listener runs, so a listener that reads
                        // this view sees the new shape.
                        currentShape.setShape(shape);
                        if( changeListener != null )
                            changeListener.onShapeChanged(shape);
                        invalidate();
                    }
                }).show();
            }
        });
    }

    public void setCurrShape(BoundedShape.ShapeLabel shape)
    {
        currentShape.setShape(shape);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if( shapeArea != null )
            canvas.drawRect(shapeArea, pntSquare);

        // Skips the arrow when the view leaves no room to the right of the swatch.
        if( indicatorArea != null && indicatorArea.width() > 0 )
            canvas.drawPath(indicatorPath,pntIndicator);

        canvas.drawPath(currentShape.getPath(shapePathArea), pntShape);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // calculate bounds
        shapeArea.set(0,0,getHeight(),getHeight());
        shapeArea.inset(shapeAreaPadding, shapeAreaPadding);

        // The gradient radius is the distance from the swatch center to the view's top-left
        // corner, which is farther than the swatch's own corners, so the whole square gets the
        // blend.
        pntSquare.setShader(new RadialGradient(shapeArea.centerX(), shapeArea.centerY(),
                dist(shapeArea.centerX(),shapeArea.centerY(),0,0),
                Color.parseColor("#f0f0f0"), Color.parseColor("#d2d2d2"), Shader.TileMode.CLAMP));
        shapePathArea.set(shapeArea);
        // The extra inset is three paddings on the sides and two on the top and bottom.
        shapePathArea.inset(shapeAreaPadding*3, shapeAreaPadding*2);

        // indicator bounds
        indicatorArea.set(shapeArea.right,0,getWidth(),getHeight());
        indicatorPath.reset();

        // Arrow width is 3/5 of the strip width and its height is 3/4 of that. With a 100 by 40 px
        // view and 2 px padding, shapeArea spans 2..38 and the strip spans 38..100 (62 wide). The
        // arrow is then 37.2 by 27.9, and the offset below moves its top-left corner to (50.4,
        // 6.05), centering it in the strip.
        float arrowWidth = (indicatorArea.width()/5f)*3,
            arrowHeight = (arrowWidth/4f)*3;

        // The triangle is built at the origin pointing down, then moved as a whole.
        indicatorPath.moveTo(0,0);
        indicatorPath.lineTo(arrowWidth,0);
        indicatorPath.lineTo(arrowWidth/2f, arrowHeight);
        indicatorPath.close();

        indicatorPath.offset(indicatorArea.centerX() - arrowWidth/2f, indicatorArea.centerY() - arrowHeight/2f);
    }

    float dist(float x0, float y0, float x1, float y1)
    {
        float a = x0 - x1, b= y0 - y1;
        return (float)Math.sqrt(a*a + b*b);
    }

    /**
     * Converts dp to pixels using the display density; the result is a float and is not rounded.
     */
    float dpToPixels(int dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public interface shapeChangeEvent
    {
        void onShapeChanged(BoundedShape.ShapeLabel shape);
    }

    /**
     * Optional; while it is null, a pick only updates the view.
     */
    shapeChangeEvent changeListener;
    public void setChangeListener(shapeChangeEvent listener )
    {
        changeListener = listener;
    }
}
