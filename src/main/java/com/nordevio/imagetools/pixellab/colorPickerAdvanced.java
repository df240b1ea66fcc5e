/*
 * Shows an alert dialog for entering a color as three 0–255 channel numbers or as a six-digit hex
 * code, and passes the result to a ColorPickedListener when OK is pressed. The three integer
 * channel fields hold the current value: each channel watcher clamps its text through
 * commitEditTextValue, stores the number, and rewrites the hex field and preview button through
 * updateHexField. Hex text typed by the user is not applied until acceptHex is pressed; that
 * parses it, pushes it back through setRGBFields and hides the button again. The
 * hexWrittenByDialog flag lets the hex watcher tell the dialog's own writes apart from user edits.
 */
package com.nordevio.imagetools.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nordevio.imagetools.pixellab.controls.widgets.colorButton;
import com.nordevio.imagetools.pixellab.controls.widgets.unifiedColor_selector;

public class colorPickerAdvanced extends AlertDialog {
    View dialogLayout;
    EditText rValue,gValue,bValue,hexValue;
    /**
     * Set just before the dialog writes the hex field, so the next onTextChanged treats that
     * change as the dialog's own, clears the flag, and leaves acceptHex hidden.
     */
    boolean hexWrittenByDialog = false;
    ImageButton acceptHex;
    /**
     * Last committed channel values, each kept in 0–255; getCurrentColor builds an opaque color
     * from them.
     */
    int currRedVal = 0;
    int currGreenVal = 0;
    int currBlueVal = 0;
    colorButton newColorButton;

    private final ColorPickedListener onColorSelectedListener;



    protected colorPickerAdvanced(Context context, int currentColor, ColorPickedListener listener) {
        super(context);

        onColorSelectedListener = listener;

        dialogLayout = getLayoutInflater().inflate(R.layout.color_picker_advanced, null);
        setView(dialogLayout);

        // Both buttons share onClickListener, which tells them apart by its which argument.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);

        rValue = ((EditText) dialogLayout.findViewById(R.id.rValue));
        gValue = ((EditText) dialogLayout.findViewById(R.id.gValue));
        bValue = ((EditText) dialogLayout.findViewById(R.id.bValue));
        hexValue = ((EditText) dialogLayout.findViewById(R.id.hexVal));

        acceptHex = ((ImageButton) dialogLayout.findViewById(R.id.acceptHex));

        //TextWatchers instances are bound to Objects.
        //I must create a new TextWatcher Object for each v.addTextChangedListener(TextWatcher) to prevent the TextWatcher callbacks behaving on more than just their intended v.
        TextWatcher redWatcher = new android.text.TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // commitEditTextValue may rewrite the field, and that setText re-enters this
                // watcher, so the nested call stores the clamped value first and this outer call
                // then finds it unchanged and skips a second hex update.
                int val = commitEditTextValue(rValue);
                // Comparing with the stored value means the setText calls in setRGBFields, which
                // stores the channels before writing them, cause no redundant hex update.
                if(currRedVal != val )
                {
                    currRedVal = val;
                    updateHexField();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };
        rValue.addTextChangedListener(redWatcher);

        TextWatcher greenWatcher =new android.text.TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                int val = commitEditTextValue(gValue);
                if(currGreenVal != val )
                {
                    currGreenVal = val;
                    updateHexField();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };
        gValue.addTextChangedListener(greenWatcher);

        TextWatcher blueWatcher =new android.text.TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                int val = commitEditTextValue(bValue);
                if(currBlueVal != val )
                {
                    currBlueVal = val;
                    updateHexField();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };
        bValue.addTextChangedListener(blueWatcher);

        hexValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A user keystroke reveals acceptHex, while a write from updateHexField only
                // consumes the flag, so one dialog write hides exactly one change event.
                if(!hexWrittenByDialog)
                    acceptHex.setVisibility(View.VISIBLE);
                else
                    hexWrittenByDialog = false;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        acceptHex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String val = hexValue.getText().toString();
                int color;
                try{

                    // Color.parseColor needs the leading '#', so "FF8000" becomes "#FF8000"; an
                    // eight-digit ARGB value also parses, but its alpha is dropped because only
                    // red, green and blue are stored.
                    if(!val.startsWith("#"))
                        val ="#"+val;
                    color = Color.parseColor(val);
                }
                catch (IllegalArgumentException iae)
                {
                    // On a parse failure the fields are reset to the last committed color, so the
                    // hex text is restored rather than left invalid.
                    color=getCurrentColor();
                    Toast.makeText(getContext(),R.string.invalid_color,Toast.LENGTH_SHORT).show();
                }

                // Channels are stored before their text is written, so the channel watchers see no
                // change and the hex is written once, below.
                setRGBFields(color);
                acceptHex.setVisibility(View.GONE);
                updateHexField(color);
            }
        });

        LinearLayout llayout  = ((LinearLayout) dialogLayout.findViewById(R.id.color_preview_layout));
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(dpToPixels(40), dpToPixels(40));
        parms.setMargins(dpToPixels(3),dpToPixels(3),dpToPixels(3),dpToPixels(3));
        parms.gravity = Gravity.CENTER;

        newColorButton = new colorButton(dialogLayout.getContext(), unifiedColor_selector.TYPE_COLOR, currentColor, null,false);
        llayout.addView(newColorButton, 0, parms);

        setRGBFields(currentColor);

        updateHexField(currentColor);
    }
    private void updateHexField(int color)
    {
        // Must be set before setText so the hex watcher's onTextChanged sees this write as the
        // dialog's own.
        hexWrittenByDialog = true;
        String hex = null;
        try{
            // Masks off alpha and prints six upper-case hex digits, e.g. 0xFF3366CC gives
            // "3366CC".
            hex =  String.format("%06X", (0xFFFFFF & color));

        }
        catch (Exception e){ }

        if(hex!=null) {
            hexValue.setText(hex);
            // Keeps the caret at the end after the text is replaced.
            hexValue.setSelection(hexValue.getText().length());
        }

        // The preview uses the stored channels, not the color argument; every caller stores the
        // channels first, so both agree.
        newColorButton.setDisplayColor(Color.rgb(currRedVal,currGreenVal,currBlueVal));
    }
    int dpToPixels(int dp){
        Resources r = dialogLayout.getResources();
        // Converts density-independent pixels to whole device pixels, truncating the fraction; at
        // a density of 2.0, 40 dp gives 80.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
    void updateHexField()
    {
        updateHexField(getCurrentColor());
    }
    void setRGBFields(int color)
    {
        currRedVal = Color.red(color);
        currGreenVal = Color.green(color);
        currBlueVal =Color.blue(color);

        // Each setText fires that field's watcher, but because the channel was already stored the
        // watcher finds no change.
        gValue.setText(String.valueOf(currGreenVal));
        bValue.setText(String.valueOf(currBlueVal));
        rValue.setText(String.valueOf(currRedVal));
    }
    int commitEditTextValue(EditText v)
    {
        int val = 0;
        if(v!=null && v.getText() != null)
        {
            boolean success = true;
            try{
                // Empty or non-numeric text throws, which leaves val at 0 and marks the field for
                // rewriting.
                val = Integer.parseInt(v.getText().toString());
            }catch (Exception e){
                success= false;
            }

            if(!success || val<0 || val>255)
            {
                // Clamps into 0–255 and writes the result back: "300" becomes 255, "-7" becomes 0,
                // and an empty field becomes 0.
                val = Math.max(Math.min(val,255),0);
                v.setText(String.valueOf(val));
                v.setSelection(v.getText().length());
            }
        }
        return val;
    }
    private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Positive hands the color to the listener, always fully opaque because it comes from
            // Color.rgb; negative just dismisses.
            switch (which){
                case BUTTON_POSITIVE:
                    onColorSelectedListener.colorPicked(getCurrentColor());
                    break;
                case BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    private int getCurrentColor()
    {
        // Alpha is fixed at 255.
        return Color.rgb(currRedVal,currGreenVal,currBlueVal);
    }
    public interface ColorPickedListener
    {
        void colorPicked(int newColor);
    }
}
