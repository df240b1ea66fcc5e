/*
 * Shows an icon button with an optional caption, configured from XML styleable attributes: icon
 * drawable, square dark background, caption text or no caption, and an integer action code.
 * Callers read that code from actionDo. Clicks are attached to the icon only, and setClickEnabled
 * both dims the whole view and disables the icon.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordevio.imagetools.pixellab.R;

public class option_ui extends RelativeLayout {
    boolean square = false;
    ImageButton iconShow;
    TextView labelShow;
    /**
     * Taken from the ui_action attribute, and 0 when that attribute is absent.
     */
    public int actionDo;
    public option_ui(final Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.option_ui,this);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.option_ui);
        iconShow = findViewById(R.id.option_ui_icon);
        // The grey tint applies to any icon, including one set from ui_icon below.
        iconShow.setColorFilter(Color.parseColor("#6f6f6f"));
        labelShow = findViewById(R.id.option_ui_label);

        Drawable iconSrc = a.getDrawable(R.styleable.option_ui_ui_icon);
        square = a.getBoolean(R.styleable.option_ui_ui_square,false);
        if(square){
            iconShow.setBackgroundDrawable(getResources().getDrawable(R.drawable.dark_flat_button_style));
        }
        if(iconSrc!=null){
            iconShow.setImageDrawable(iconSrc);
        }
        // The caption is hidden when ui_noLabel is true or no ui_text is given; otherwise it shows
        // that text.
        if(a.getBoolean(R.styleable.option_ui_ui_noLabel,false) || a.getText(R.styleable.option_ui_ui_text)==null)
            labelShow.setVisibility(GONE);
        else {
            labelShow.setText(a.getText(R.styleable.option_ui_ui_text));
        }
        actionDo = a.getInt(R.styleable.option_ui_ui_action,0);
        // Comes after every attribute read, since the TypedArray must not be used once recycled.
        a.recycle();
    }
    int dpToPixels (int dips)
    {
        // Scales by screen density and truncates: 10 dp at density 1.5 gives 15 px, and 3 dp at
        // 1.5 gives 4 px.
        return (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dips,
                getResources().getDisplayMetrics()
        );
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
    public void setActionEvent(OnClickListener action){
            // Only the icon gets the listener, so taps on the caption or the rest of the layout do
            // nothing.
            iconShow.setOnClickListener(action);
    }
    public void setClickEnabled(boolean state){
        // Half alpha marks the disabled look, while disabling the icon is what stops its clicks.
        setAlpha(state?1.0f:0.5f);
        iconShow.setEnabled(state);
    }
}
