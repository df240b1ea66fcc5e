/*
 * Lets the user pick a new image width and height, showing the reduced aspect ratio of whatever is
 * typed and offering fixed size presets through a spinner. Typing in either box runs commitValue
 * and then updateAspect. A preset goes through setSize, which writes both boxes and so also fires
 * their watchers. currWidth and currHeight are the shared state every path updates, and the OK
 * button hands them, with the keep-crop switch state, to imageSizeListener.
 */
package com.nordevio.imagetools.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class imageSizeDialog extends AlertDialog
{
    imageSizeListener listener = null;
    /**
     * currWidth and currHeight hold the last committed size and are what OK reports; aspectX and
     * aspectY hold that size divided by its greatest common divisor.
     */
    int currWidth = 1, currHeight = 1, aspectX = 1, aspectY = 1;
    Spinner preset_spinner;
    View dialogLayout;
    private final EditText edit_image_width, edit_image_height;
    private final TextView text_aspect_info;
    SwitchCompat keepCropSwitch;

    /**
     * One handler serves both buttons; OK does not call dismiss itself, as an AlertDialog closes
     * after a button handler set through setButton returns.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (listener != null)
                        listener.onSizePicked(currWidth, currHeight, keepCropSwitch.isChecked());
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    };

    protected imageSizeDialog(Context context, boolean showNoRecrop, int width, int height, imageSizeListener listener) {
        super(context);
        dialogLayout = getLayoutInflater().inflate(R.layout.image_size_dialog, null);
        setView(dialogLayout);
        this.listener = listener;
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);
        currWidth = width;
        currHeight = height;
        preset_spinner = (Spinner) dialogLayout.findViewById(R.id.aspectSpinner);
        text_aspect_info = (TextView) dialogLayout.findViewById(R.id.image_size_aspect);
        edit_image_width = (EditText) dialogLayout.findViewById(R.id.image_size_width);
        edit_image_height = (EditText) dialogLayout.findViewById(R.id.image_size_height);
        aspectX = width;
        aspectY = height;
        // These run before the TextWatchers below are added, so filling the boxes with the
        // starting size does not pass through commitValue.
        updateAspect();
        updateTextFieldsVal();

        preset_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                applyPreset(pos);
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        edit_image_width.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            public void afterTextChanged(Editable editable) {
                // Every edit re-commits the width, including a cleared box: empty or non-numeric
                // text becomes 100 and anything below 1 becomes 1.
                currWidth = commitValue(editable);
                updateAspect();
            }
        });
        edit_image_height.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            public void afterTextChanged(Editable editable) {
                currHeight = commitValue(editable);
                updateAspect();
            }
        });
        keepCropSwitch = (SwitchCompat) dialogLayout.findViewById(R.id.keep_crop);
        // When showNoRecrop is false the switch row is hidden, but OK still reads the switch, so
        // its layout default state is what gets reported.
        dialogLayout.findViewById(R.id.keep_crop_holder).setVisibility(showNoRecrop ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns box text into a size: null or unparsable text, such as an empty box or a number too
     * large for an int, gives 100, and the result is clamped to at least 1, so "0" and "-5" both
     * give 1.
     */
    int commitValue(Editable editable) {
        if (editable == null) return 100;
        int val;
        try {
            val = Integer.parseInt(editable.toString());
        } catch (Exception ex) {
            val = 100;
        }
        return Math.max(1, val);
    }

    void updateTextFieldsVal() {
        edit_image_width.setText(String.valueOf(currWidth));
        edit_image_height.setText(String.valueOf(currHeight));
        // Moving each cursor to the end lets the user keep typing after the digits just written.
        edit_image_height.setSelection(edit_image_height.getText().length());
        edit_image_width.setSelection(edit_image_width.getText().length());
    }

    /**
     * Each setText fires that box's TextWatcher, which re-commits the same value through
     * commitValue and runs updateAspect; the last updateAspect repeats that once both boxes hold
     * the new size.
     */
    void setSize(int width, int height) {
        currWidth = width;
        currHeight = height;
        edit_image_width.setText(String.valueOf(width));
        edit_image_height.setText(String.valueOf(height));
        edit_image_height.setSelection(edit_image_height.getText().length());
        edit_image_width.setSelection(edit_image_width.getText().length());
        updateAspect();
    }

    /**
     * Maps a spinner position to a fixed size; position 0 and any position past 7 keep the current
     * size.
     */
    private void applyPreset(int pos) {

        int sw, sh;
        switch (pos) {
            case 1:
                sw = 1024;
                sh = 1024;
                break;
            case 2:
                sw = 1024;
                sh = 1024;
                break;
            case 3:
                sw = 2560;
                sh = 1440;
                break;
            case 4:
                sw = 1280;
                sh = 720;
                break;
            case 5:
                sw = 981;
                sh = 363;
                break;
            case 6:
                sw = 2120;
                sh = 1192;
                break;
            case 7:
                sw = 1500;
                sh = 500;
                break;
            default:
                sw = currWidth;
                sh = currHeight;
                break;
        }
        // setSize runs only when the preset differs from the current size, so position 0 or a
        // matching preset leaves the typed values and cursors untouched.
        if (sw != currWidth || sh != currHeight) setSize(sw, sh);
    }

    /**
     * Reduces the current size to lowest terms for the label; for example 1500 by 500 has gcd 500
     * and shows 3:1.
     */
    void updateAspect() {
        int fraction[] = asFraction(currWidth, currHeight);
        aspectX = fraction[0];
        aspectY = fraction[1];
        text_aspect_info.setText(aspectX + ":" + aspectY);
    }


    /**
     * This is Euclid's algorithm, and gcd(a, 0) returns a. For gcd(1920, 1080) the steps are
     * (1080, 840), (840, 240), (240, 120), (120, 0), giving 120.
     */
    public static long gcd(long a, long b) { return b == 0 ? a : gcd(b, a % b); }

    /**
     * Divides both sides by their gcd and narrows them to int; 1280 by 720 gives gcd 80 and
     * returns {16, 9}.
     */
    public static int[] asFraction(long a, long b) {
        long gcd = gcd(a, b);
        return new int[] { (int)(a / gcd), (int)(b / gcd) };
    }

    public interface imageSizeListener {
        void onSizePicked(int width, int height, boolean shouldRecrop);
    }

    /**
     * The full-screen flag is set before super.onCreate, and a failure here is printed and ignored
     * so the dialog still opens.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
    }
}
