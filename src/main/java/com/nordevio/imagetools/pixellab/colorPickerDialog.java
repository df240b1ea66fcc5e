/*
 * Shows a full-screen color chooser built around a ColorPicker view, with saturation, value and
 * alpha sliders, a preview button and a text readout. Each slider pushes its fraction into the
 * picker, and the picker's change listener pushes alpha and HSV back to all three sliders and
 * refreshes the preview and text, so the picker holds the current color. Two side paths also feed
 * it: sampling a color from the background, and the numeric colorPickerAdvanced dialog. OK passes
 * the picker's color to the OnColorSelectedListener.
 */
package com.nordevio.imagetools.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordevio.imagetools.pixellab.controls.widgets.PickFromBgDialog;
import com.nordevio.imagetools.pixellab.controls.widgets.colorButton;
import com.nordevio.imagetools.pixellab.controls.widgets.unifiedColor_selector;

public class colorPickerDialog extends AlertDialog {
    View dialogLayout;
    private ColorPicker colorPickerView;

    private final OnColorSelectedListener onColorSelectedListener;

    public colorPickerDialog(Context context, int currentColor, OnColorSelectedListener listener) {
        super(context);

        onColorSelectedListener = listener;

        dialogLayout = getLayoutInflater().inflate(R.layout.color_picker_layout, null);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);
        setView(dialogLayout);


        // setup color picker view
        colorPickerView = (ColorPicker) dialogLayout.findViewById(R.id.color_picker_view);

        // The picker gets the color's alpha separately, so a translucent starting color keeps its
        // transparency.
        colorPickerView.setColor(currentColor, Color.alpha(currentColor));

        LinearLayout llayout  = ((LinearLayout) dialogLayout.findViewById(R.id.colorPicker_layout));
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(dpToPixels(40), dpToPixels(40));
        parms.setMargins(dpToPixels(3),dpToPixels(3),dpToPixels(3),dpToPixels(3));

        // Preview swatch inserted at index 0, ahead of the layout's other children, and refreshed
        // from the picker's change listener.
        final colorButton newColorButton = new colorButton(dialogLayout.getContext(), unifiedColor_selector.TYPE_COLOR, currentColor, null,false);
        llayout.addView(newColorButton, 0, parms);

        final TextView textInfo = (TextView) dialogLayout.findViewById(R.id.color_info_text);
        textInfo.setText(describeColor(currentColor));


        final ColorPickerSlider saturationControl = ((ColorPickerSlider) dialogLayout.findViewById(R.id.saturation_control));

        // Each slider starts from the same color but with its own mode, which decides which
        // channel its fraction drives.
        saturationControl.initialize(currentColor, ColorPickerSlider.MODE_SATURATION);
        saturationControl.setColorListener(new ColorPickerSlider.colorSliderEvent() {
            @Override
            public void onColorChanged(float fraction) {
                colorPickerView.setSaturation(fraction);
            }
        });

        final ColorPickerSlider valueControl = ((ColorPickerSlider) dialogLayout.findViewById(R.id.value_control));

        valueControl.initialize(currentColor, ColorPickerSlider.MODE_VALUE);
        valueControl.setColorListener(new ColorPickerSlider.colorSliderEvent() {
            @Override
            public void onColorChanged(float fraction) {
                colorPickerView.setValue(fraction);
            }
        });

        final ColorPickerSlider alphaControl = ((ColorPickerSlider) dialogLayout.findViewById(R.id.alpha_control));

        alphaControl.initialize(currentColor, ColorPickerSlider.MODE_ALPHA);
        alphaControl.setColorListener(new ColorPickerSlider.colorSliderEvent() {
            @Override
            public void onColorChanged(float fraction) {
                // The alpha fraction 0–1 is scaled to 0–255 and truncated, so 0.5 gives 127.
                colorPickerView.setAlphaVal((int)(fraction*255));
            }
        });

        View pickFromBgBtn = dialogLayout.findViewById(R.id.pickFromBg);
        pickFromBgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new PickFromBgDialog(dialogLayout.getContext(), new PickFromBgDialog.OnColorPickedBg() {
                    @Override
                    public void colorPicked(int color) {
                        // Keeps the sampled color's alpha, unlike the advanced dialog path below.
                        colorPickerView.setColor(color,Color.alpha(color));
                    }
                }).show();
            }
        });

        colorPickerView.setOnColorChangedListener(new ColorPicker.ColorChangedListener() {
            @Override
            public void colorChange() {
                int color = colorPickerView.getColor();
                // All three sliders are refreshed from the picker's state, so they stay in step
                // after a change from any source, including a slider itself.
                saturationControl.setColor(colorPickerView.getAlphaVal(),colorPickerView.getColorHSV());
                valueControl.setColor(colorPickerView.getAlphaVal(),colorPickerView.getColorHSV());
                alphaControl.setColor(colorPickerView.getAlphaVal(),colorPickerView.getColorHSV());
                newColorButton.setDisplayColor(color);
                textInfo.setText(describeColor(color));
            }
        });

        View advancedButton = dialogLayout.findViewById(R.id.color_advanced);
        advancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The advanced dialog starts from the picker's color; the color it returns is
                // built by Color.rgb and so is always opaque.
                new colorPickerAdvanced(dialogLayout.getContext(), colorPickerView.getColor(), new colorPickerAdvanced.ColorPickedListener() {
                    @Override
                    public void colorPicked(int color) {
                        // Single-argument setColor, unlike the sampled-color path, which passes
                        // alpha explicitly.
                        colorPickerView.setColor(color);
                    }
                }).show();
            }
        });
    }
    private String describeColor(int color)
    {
        try {
            // Prints the RGB part as hex and then the channels in ARGB order, e.g. 0x80FF0000
            // gives "#FF0000 - (128,255,0,0)".
            String colorHex = String.format("#%06X", (0xFFFFFF & color));
            colorHex+=" - (" + (Color.alpha(color)) + "," + (Color.red(color)) + "," + (Color.green(color)) + "," + (Color.blue(color)) + ")";
            return colorHex;
        }
        catch (Exception e)
        {
            return "error";
        }
    }
    @Override
    public void onStart()
    {
        super.onStart();
        if(getWindow()!=null) {
            // Sizing happens in onStart, once the window exists, so the dialog fills the screen
            // and hides the status bar.
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Both buttons share this listener: positive reports the picker's current color and
            // negative dismisses.
            switch (which){
                case BUTTON_POSITIVE:
                    onColorSelectedListener.onColorSelected(colorPickerView.getColor());
                    break;
                case BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };
    int dpToPixels(int dp){
        Resources r = dialogLayout.getResources();
        // Same dp-to-pixel conversion as the advanced dialog, truncating toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Interface for OnSelectEvent
     *
     */
    public interface OnColorSelectedListener {

        void onColorSelected(int color);

    }
}
