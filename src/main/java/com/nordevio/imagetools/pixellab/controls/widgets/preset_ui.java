/*
 * Shows a preset as a tile: an image inside a holder frame, a clickable overlay, an optional label
 * and optional delete and share buttons, all inflated from one layout. Both constructors go
 * through init, which sizes and pads the holder. Callers then use setContent for the image and
 * click, and the label and action setters reveal their hidden parts when called. ForStyle swaps
 * the image background for a horizontal gradient drawn at the size recorded in onSizeChanged.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nordevio.imagetools.pixellab.GradientMaker;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.commonFuncs;

public class preset_ui extends LinearLayout {
    ImageButton clickableArea;
    TextView labelView;
    ImageView imageDisplay;

    public preset_ui(Context context) {
        super(context);
        // Zeros keep the holder size from the layout, add no padding and add no highlight.
        init(0,0,0,false);
    }

    public preset_ui(Context context, int width, int height,int padding, boolean highlightable) {
        super(context);
        init(width,height,padding,highlightable);
    }
    void init(int width, int height,int padding, boolean highlightable){
        inflate(getContext(), R.layout.preset_ui, this);
        imageDisplay = findViewById(R.id.preset_imageShow);
        clickableArea = findViewById(R.id.preset_clickable);
        clickableArea.setClickable(true);
        labelView = findViewById(R.id.preset_label);
        // Both sizes must be nonzero to override the layout; if either is zero, the holder keeps
        // both of its layout sizes.
        if(width!=0 && height!=0){
            ((FrameLayout)findViewById(R.id.preset_image_holder)).getLayoutParams().width=width;
            ((FrameLayout)findViewById(R.id.preset_image_holder)).getLayoutParams().height=height;
        }
        // The same padding goes on all four sides, and only when positive.
        if(padding>0)imageDisplay.setPadding(padding,padding,padding,padding);
        if(highlightable) {
            ((FrameLayout)findViewById(R.id.preset_image_holder)).setForeground(ContextCompat.getDrawable(getContext(), R.drawable.preset_bg_hl1));
        }
    }
    public void setContent(Bitmap bitmap, OnClickListener clickAction){
        // A null bitmap keeps the current image, but the click listener is always replaced.
        if(bitmap!=null)
            imageDisplay.setImageBitmap(bitmap);
        clickableArea.setOnClickListener(clickAction);
    }
    public void setDeleteAction(final Runnable todo){
        // The delete button stays hidden until this is called; each call replaces the runnable it
        // runs.
        findViewById(R.id.preset_delete).setVisibility(VISIBLE);
        findViewById(R.id.preset_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                todo.run();
            }
        });
    }
    public void setShareAction(final Runnable todo){
        findViewById(R.id.preset_share).setVisibility(VISIBLE);
        findViewById(R.id.preset_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                todo.run();
            }
        });
    }
    public void setLabel(String label){
        // The label view stays hidden until some text is set.
        labelView.setVisibility(VISIBLE);
        labelView.setText(label);
    }
    public void ForStyle(){
        imageDisplay.setBackgroundDrawable(new Drawable() {
            // The gradient runs between two fixed colours and is built once for each ForStyle
            // call.
            GradientMaker.GradientFill bgGrad = new GradientMaker.GradientFill(GradientMaker.GradientFill.TYPE_HORIZONTAL, commonFuncs.fromHex("#b5bb7b"),commonFuncs.fromHex("#3a6367"));
            Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override
            public void draw(Canvas canvas) {
                // The shader is rebuilt on each draw along the vertical middle: a 200x100 tile
                // gives a gradient from (0,50) to (200,50).
                pnt.setShader(bgGrad.getShader(0.0f,currHeight*.5f,currWidth,currHeight*.5f));
                canvas.drawRect(0,0,currWidth,currHeight,pnt);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter cf) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }
        });
        ((FrameLayout)findViewById(R.id.preset_image_holder)).setForeground(null);
        findViewById(R.id.preset_highlight_holder).setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.preset_bg_inshadow1));
    }
    /**
     * Both stay 1 until the first onSizeChanged, so a draw before layout uses a 1 by 1 area.
     */
    private int currHeight = 1;
    private int currWidth = 1;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Records the whole tile's size, which ForStyle's gradient uses even though it is drawn as
        // the image view's background.
        currWidth = w;
        currHeight = h;
    }
}
