/*
 * Shows a dialog whose grid holds one preview button for each BoundedShape.ShapeLabel value, over
 * a painted gradient background. Tapping a button passes its label to the shapePickEvent callback
 * and closes the dialog, while the cancel button only closes it. All views are built in the
 * constructor, so the dialog is complete before it is shown.
 */
package com.nordevio.imagetools.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

import com.nordevio.imagetools.pixellab.ShapeObject.BoundedShape;
import com.nordevio.imagetools.pixellab.controls.widgets.ShapePreviewButton;

public class shapesPickerDialog extends AlertDialog {
    /**
     * Callback for the picked shape; when it is null, shape taps do nothing and do not close the
     * dialog.
     */
    shapePickEvent shapeEvent;
    View dialogLayout;

    public shapesPickerDialog(Context context, final shapePickEvent shapeEvent) {
        super(context);
        this.shapeEvent = shapeEvent;

        dialogLayout = getLayoutInflater().inflate(R.layout.shapes_picker_dialog, null);
        this.setView(dialogLayout);

        dialogLayout.setBackgroundDrawable(new Drawable() {
            Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                // The gradient is centered at the top middle with a radius equal to the canvas
                // height, fading from near white to light grey; CLAMP keeps the outer color beyond
                // that radius. The shader is rebuilt on each draw so it follows the current canvas
                // size.
                Shader shader = new RadialGradient(canvas.getWidth() * 0.5f, 0, canvas.getHeight(), Color.parseColor("#fefefe"), Color.parseColor("#dfdfdf"), Shader.TileMode.CLAMP);
                pnt.setShader(shader);
                canvas.drawPaint(pnt);
            }

            // Alpha and color filters are ignored, and the drawable reports itself opaque, since
            // drawPaint fills the whole canvas.
            @Override
            public void setAlpha(int i) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }
        });

        GridLayout insertShapes = (GridLayout) dialogLayout.findViewById(R.id.insertShapes);
        View cancelButton = dialogLayout.findViewById(R.id.shape_picker_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Buttons are added in the enum's declared order, each 70dp square with a 5dp margin on
        // every side.
        for (final BoundedShape.ShapeLabel label : BoundedShape.ShapeLabel.values()) {
            final ShapePreviewButton shapeSelector = new ShapePreviewButton(getContext(), label);
            GridLayout.LayoutParams prms = new GridLayout.LayoutParams();
            prms.height = prms.width = dpToPixels(70);
            int margin = dpToPixels(5);
            prms.bottomMargin = margin;
            prms.topMargin = margin;
            prms.rightMargin = margin;
            prms.leftMargin = margin;
            shapeSelector.setLayoutParams(prms);
            shapeSelector.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (shapeEvent != null) {
                        shapeEvent.onShapePicked(label);
                        dismiss();
                    }
                }
            });
            insertShapes.addView(shapeSelector);
        }
    }

    int dpToPixels(int dp) {
        // Uses the inflated layout's resources, so it works only after dialogLayout is set in the
        // constructor.
        Resources r = dialogLayout.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Implemented by the caller to receive the chosen shape label.
     */
    public interface shapePickEvent {
        void onShapePicked(BoundedShape.ShapeLabel label);
    }
}
