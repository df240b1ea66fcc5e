/*
 * Turns four slider values into one ColorMatrixColorFilter by concatenating up to four matrices
 * onto an identity ColorMatrix: hue rotation, then saturation, then brightness offset, then
 * contrast scale. Each step clamps its input and skips itself at zero, so all zeros leave the
 * identity matrix. postConcat applies each later matrix after the earlier ones, so the order of
 * the calls is the order in which the colour changes happen.
 */
package com.nordevio.imagetools.pixellab.effects;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds the colour correction filter. 0 means no change for every value.
 * brightness, contrast, saturation: -100..100, hue: -180..180 (degrees).
 */
public class ColorFilterGenerator {

    // luminance weights used by the hue rotation
    private static final float LUM_R = 0.213f;
    private static final float LUM_G = 0.715f;
    private static final float LUM_B = 0.072f;

    /**
     * Contrast comes last, so it also scales the brightness offset about mid grey. Example:
     * brightness 20 adds 25.5 and contrast 100 gives scale 2 and translate -127.5, so a channel
     * value of 100 becomes 125.5, then 251 - 127.5 = 123.5.
     */
    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, hue);
        adjustSaturation(cm, saturation);
        adjustBrightness(cm, brightness);
        adjustContrast(cm, contrast);
        return new ColorMatrixColorFilter(cm);
    }

    private static void adjustBrightness(ColorMatrix cm, int value) {
        value = clamp(value, 100);
        if (value == 0)
            return;
        // -100..100 maps to an offset of -127.5..127.5 on every channel
        float offset = value * 1.275f;
        cm.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0}));
    }

    private static void adjustContrast(ColorMatrix cm, int value) {
        value = clamp(value, 100);
        if (value == 0)
            return;
        // -100 gives flat grey, 100 doubles the distance from mid grey
        float scale = 1 + value / 100f;
        float translate = 127.5f * (1 - scale);
        cm.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0}));
    }

    private static void adjustSaturation(ColorMatrix cm, int value) {
        value = clamp(value, 100);
        if (value == 0)
            return;
        // -100 gives grey scale, 100 doubles the saturation
        ColorMatrix sat = new ColorMatrix();
        // setSaturation takes a factor: -50 gives 0.5 and 0 gives grey scale.
        sat.setSaturation(1 + value / 100f);
        cm.postConcat(sat);
    }

    private static void adjustHue(ColorMatrix cm, int degrees) {
        degrees = clamp(degrees, 180);
        if (degrees == 0)
            return;
        // At 0 degrees, cos 1 and sin 0 turn the matrix into the identity. In every row the sin
        // terms sum to 0, and the constant and cos terms sum to 1, so greys keep their value at
        // any angle.
        double angle = Math.toRadians(degrees);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        cm.postConcat(new ColorMatrix(new float[]{
                LUM_R + cos * (1 - LUM_R) + sin * (-LUM_R), LUM_G + cos * (-LUM_G) + sin * (-LUM_G), LUM_B + cos * (-LUM_B) + sin * (1 - LUM_B), 0, 0,
                LUM_R + cos * (-LUM_R) + sin * (0.143f), LUM_G + cos * (1 - LUM_G) + sin * (0.140f), LUM_B + cos * (-LUM_B) + sin * (-0.283f), 0, 0,
                LUM_R + cos * (-LUM_R) + sin * (-(1 - LUM_R)), LUM_G + cos * (-LUM_G) + sin * (LUM_G), LUM_B + cos * (1 - LUM_B) + sin * (LUM_B), 0, 0,
                0, 0, 0, 1, 0}));
    }

    /**
     * Keeps value within -limit..limit. Example: limit 100 maps 150 to 100 and -300 to -100.
     */
    private static int clamp(int value, int limit) {
        return Math.max(-limit, Math.min(limit, value));
    }
}
