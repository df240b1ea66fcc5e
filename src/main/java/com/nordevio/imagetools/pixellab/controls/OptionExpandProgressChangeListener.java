package com.nordevio.imagetools.pixellab.controls;

import com.nordevio.imagetools.pixellab.controls.SeekBar.DiscreteSeekBar;
import com.nordevio.imagetools.pixellab.controls.widgets.option_label;
import com.nordevio.imagetools.pixellab.controls.widgets.slider_ui;

/**
 * Forwards seek bar changes to expand, passing along the label and four sliders fixed at
 * construction.
 */
public final class OptionExpandProgressChangeListener
        implements DiscreteSeekBar.OnProgressChangeListener {

    public final optionExpand expand;
    public final option_label label;
    public final slider_ui slider1, slider2, slider3, slider4;

    public OptionExpandProgressChangeListener(
            optionExpand expand,
            option_label label,
            slider_ui slider1,
            slider_ui slider2,
            slider_ui slider3,
            slider_ui slider4) {
        this.expand = expand;
        this.label = label;
        this.slider1 = slider1;
        this.slider2 = slider2;
        this.slider3 = slider3;
        this.slider4 = slider4;
    }

    /**
     * The seek bar, progress and fromUser flag are appended after the captured views, unchanged.
     */
    @Override
    public final void onProgressChanged(
            DiscreteSeekBar seekBar, int progress, boolean fromUser) {
        expand._lambda$addControlsForMessage$11$optionExpand(
                label, slider1, slider2, slider3, slider4,
                seekBar, progress, fromUser);
    }
}
