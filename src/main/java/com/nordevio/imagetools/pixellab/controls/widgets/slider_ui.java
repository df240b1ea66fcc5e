/*
 * Pairs a DiscreteSeekBar with plus and minus buttons that move the value by a set step. Both
 * constructors inflate slider_ui through init, and only the coded one sets the range and start
 * value. Listeners and other seek bar settings are passed straight through, so callers read and
 * write the value only through this wrapper.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.appDefault;
import com.nordevio.imagetools.pixellab.controls.SeekBar.DiscreteSeekBar;

/**
 * Works in Combination of Linear Slider Discrete Seekbar
 */
public class slider_ui extends LinearLayout{

    DiscreteSeekBar seekBar;
    ImageButton plus, minus;

    /**
     * Amount each plus or minus tap adds or subtracts, 1 until setStep changes it.
     */
    private int step = 1;

    public slider_ui(Context context, int min, int max, int curr) {
        super(context);
        // init must run first so that seekBar exists; the maximum is then set before the minimum,
        // and the current value last.
        init();
        seekBar.setMax(max);
        seekBar.setMin(min);
        seekBar.setProgress(curr);
    }

    public slider_ui(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shows both step buttons when toggle is true and hides both when it is false.
     */
    void toggleStepControls(boolean toggle){
        plus.setVisibility(toggle?VISIBLE:GONE);
        minus.setVisibility(!toggle?GONE:VISIBLE);
    }

    public int getMax() {
        return seekBar.getMax();
    }

    public int getMin() {
        return seekBar.getMin();
    }


    private void init() {
        inflate(getContext(),R.layout.slider_ui,this);
        plus =findViewById(R.id.value_plus);
        minus =findViewById(R.id.value_minus);
        seekBar = findViewById(R.id.seekbar_value);
        // Both buttons take the highlight colour as a tint.
        plus.setColorFilter(appDefault.blueHighlightColor);
        minus.setColorFilter(appDefault.blueHighlightColor);

        plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the user-style setter, as setValueFromUser does, and not setProgress; with
                // step 5 and value 20 a plus tap asks for 25 and a minus tap for 15.
                seekBar.setProgressAsIfTheUserHadDoneSo(seekBar.getProgress() + step);
            }
        });
        minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                seekBar.setProgressAsIfTheUserHadDoneSo(seekBar.getProgress() - step);
            }
        });
        // The value bubble starts off and stays off until toggleBubble(true) is called.
        toggleBubble(false);
    }

    public void toggleBubble(Boolean toggle) {
        seekBar.setBubbleEnabled(toggle);
    }

    /**
     * Sets the value through plain setProgress, unlike setValueFromUser, which goes through
     * setProgressAsIfTheUserHadDoneSo.
     */
    public void setBarValue(int value) {
        seekBar.setProgress(value);
    }

    public void setValueFromUser(int value) {
        seekBar.setProgressAsIfTheUserHadDoneSo(value);
    }

    public void setBarMax(int max) {
        seekBar.setMax(max);
    }

    public void setBarMin(int min){
        seekBar.setMin(min);
    }

    public void setNotifyValueChange(DiscreteSeekBar.OnProgressChangeListener listener) {
        seekBar.setOnProgressChangeListener(listener);
    }
    /**
     * Passed to the seek bar unchanged; how it affects button taps is decided there.
     */
    public void setNotifyButtonAsStopTrack(boolean notifyButtonAsStopTrack) {
        seekBar.setNotifyButtonAsStopTrack(notifyButtonAsStopTrack);
    }
    public void setStep(int step){this.step =step;}

    public int getBarValue() {
        return seekBar.getProgress();
    }
}
