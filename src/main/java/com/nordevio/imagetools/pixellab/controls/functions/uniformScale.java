/*
 * Piecewise-linear mappings between slider positions and the values they control, each switching
 * slope at a breakpoint. Most have an Inverse that maps a value back to a position.
 */
package com.nordevio.imagetools.pixellab.controls.functions;

public class uniformScale {
    public static int removeColorTolerance(int p) {
        if (p > 75)
            return (int) ((p * 1.6F) - 90.0F);
        return (int) (p * 0.4F);
    }
    /**
     * Inverts removeColorTolerance: 100 maps to 70, and 70 gives 43.75 + 56.25 = 100. The
     * breakpoint 30 is the image of 75 (75 * 0.4).
     */
    public static int removeColorToleranceInverse(int p) {
        if(p>30)
            return (int) ((p * 0.625F) + 56.25);
        return (int) (p * 2.5F);
    }
    public static int textSize(int p) {
        if (p < 100)
            return (int) ((p * 1.6F) + 20.0F);
        return (int) ((p * 2.5F) - 70.0F);
    }
    public static int textSizeInverse(int p) {
        if (p < 180)
            return (int) ((p * 0.625F) - 12.5F);
        return (int) ((p * 0.4F) + 28.0F);
    }
    public static int scaleBezier(int p) {
        if (p <= 45)
            return p * 2 + 10;
        return p * 6 - 170;
    }
    /**
     * Integer division truncates. scaleBezier(46) = 106, and (106 + 170) / 6 = 46.
     */
    public static int scaleBezierInverse(int p) {
        if (p <= 100)
            return (p - 10) / 2;
        return (p + 170) / 6;
    }
    public static int textureSize(int p) {
        if (p < 10)
            return p * 10;
        return p * 100 - 900;
    }
    public static int textureSizeInverse(int p) {
        if (p < 100)
            return (int) (p * 0.1F);
        return (int) (p * 0.01F + 9.0F);
    }
    public static int textureSizeShape(int p) {
        if (p < 10)
            return p * 10;
        return p * 15 - 50;
    }
    public static int textureSizeShapeInverse(int p) {
        if (p < 100)
            return (int) (p * 0.1F);
        return (int) ((p + 50) / 15.0F);
    }
    /**
     * No inverse exists for this one. 19 maps to 95 and 20 maps to 100, so the two pieces meet at
     * the breakpoint.
     */
    public static int scaleObjects(int p) {
        if (p < 20)
            return p * 5;
        return p * 6 - 20;
    }
}
