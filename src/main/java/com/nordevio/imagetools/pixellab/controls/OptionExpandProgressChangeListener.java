/*
 * Turns each seek bar progress change into one call on expand, handing over the label and the four
 * sliders captured at construction along with the seek bar, its new progress and the fromUser
 * flag.
 */
package com.nordevio.imagetools.pixellab.controls;

import com.nordevio.imagetools.pixellab.controls.SeekBar.DiscreteSeekBar;
import com.nordevio.imagetools.pixellab.controls.widgets.option_label;
import com.nordevio.imagetools.pixellab.controls.widgets.slider_ui;

/**
 * Forwards seek bar changes to expand, passing along the label and the hue, saturation, brightness
 * and contrast sliders fixed at construction.
 */
public final class OptionExpandProgressChangeListener
        implements DiscreteSeekBar.OnProgressChangeListener {

    public final optionExpand expand;
    public final option_label label;
    public final slider_ui hueSlider, saturationSlider, brightnessSlider, contrastSlider;

    /**
     * The sliders must be given in hue, saturation, brightness, contrast order, because they are
     * forwarded positionally and a swapped pair would reach expand in the wrong slots.
     */
    public OptionExpandProgressChangeListener(
            optionExpand expand,
            option_label label,
            slider_ui hueSlider,
            slider_ui saturationSlider,
            slider_ui brightnessSlider,
            slider_ui contrastSlider) {
        this.expand = expand;
        this.label = label;
        this.hueSlider = hueSlider;
        this.saturationSlider = saturationSlider;
        this.brightnessSlider = brightnessSlider;
        this.contrastSlider = contrastSlider;
    }

    @Override
    public final void onProgressChanged(
            DiscreteSeekBar seekBar, int progress, boolean fromUser) {
        // Nothing is filtered, so programmatic changes (fromUser false) reach expand too, and it
        // alone decides how to react.
        expand.onEffectBarChanged(
                label, hueSlider, saturationSlider, brightnessSlider, contrastSlider,
                seekBar, progress, fromUser);
    }
}
