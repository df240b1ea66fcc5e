/*
 * Holds gradient fills as a type and a list of colour stops, and turns them into Android shaders
 * for a rectangle or an explicit axis. A fill can be built from two colours, read from or written
 * to its v2 text form, or copied. getShader maps the type to an axis across the bounds. colorAt
 * interpolates the stops per channel, so getColorAtTopLeft can report a corner colour without
 * drawing.
 */
package com.nordevio.imagetools.pixellab;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Locale;

/**
 * Gradient definitions used by the background, shapes and 3D depth fills.
 */
public class GradientMaker {

    /**
     * A gradient: a type (its direction) and at least two colour stops.
     * <p>
     * String form (convertToStringV2): fields separated by ';' :
     * <pre>v2;&lt;type&gt;;&lt;AARRGGBB&gt;@&lt;position&gt;;&lt;AARRGGBB&gt;@&lt;position&gt;[;...]</pre>
     * e.g. "v2;1;FFCCCCCC@0.0;FF444444@1.0". Colours are 8 hex digits (a leading '#' and 6 digit
     * opaque colours are accepted when reading), positions are 0..1 in ascending order. A stop without
     * "@position" is spread evenly. Text that cannot be read gives the default gradient.
     */
    public static class GradientFill {
        public static final int TYPE_VERTICAL = 1;      //top to bottom
        public static final int TYPE_HORIZONTAL = 2;    //left to right
        public static final int TYPE_DIAGONAL_DOWN = 3; //top left to bottom right
        public static final int TYPE_DIAGONAL_UP = 4;   //bottom left to top right
        public static final int TYPE_RADIAL = 5;        //centre to corners

        static final String V2_TAG = "v2";

        private int type = TYPE_VERTICAL;
        /**
         * colors and positions are parallel arrays of equal length, at least two, with positions
         * non-decreasing within 0..1.
         */
        private int[] colors = new int[]{Color.LTGRAY, Color.DKGRAY};
        private float[] positions = new float[]{0f, 1f};

        public GradientFill() {
        }

        public GradientFill(int type, int startColor, int endColor) {
            this.type = validType(type);
            colors = new int[]{startColor, endColor};
        }

        public GradientFill(String v2) {
            // Null, a missing v2 tag, or fewer than three fields returns early and keeps the
            // default fill.
            if (v2 == null)
                return;
            try {
                String[] parts = v2.trim().split(";");
                if (parts.length < 3 || !parts[0].trim().equalsIgnoreCase(V2_TAG))
                    return;
                int newType = validType(Integer.parseInt(parts[1].trim()));
                int count = parts.length - 2;
                int[] newColors = new int[count];
                float[] newPositions = new float[count];
                for (int i = 0; i < count; i++) {
                    String stop = parts[i + 2].trim();
                    int at = stop.indexOf('@');
                    String hex = at < 0 ? stop : stop.substring(0, at).trim();
                    newColors[i] = parseColor(hex);
                    // A stop without @ is placed at i/(count-1), so three such stops fall at 0,
                    // 0.5 and 1. Explicit positions are clamped to 0..1.
                    newPositions[i] = at < 0 ? (count == 1 ? 0f : i / (float) (count - 1))
                            : Math.max(0f, Math.min(1f, Float.parseFloat(stop.substring(at + 1).trim())));
                    // A position below the previous one is raised to it; @0.6 followed by @0.4
                    // gives 0.6 and 0.6, which keeps positions non-decreasing.
                    if (i > 0 && newPositions[i] < newPositions[i - 1])
                        newPositions[i] = newPositions[i - 1];
                }
                // A single stop is doubled into a solid fill from 0 to 1, because the gradient
                // shaders take at least two colours.
                if (count == 1) {
                    newColors = new int[]{newColors[0], newColors[0]};
                    newPositions = new float[]{0f, 1f};
                }
                type = newType;
                colors = newColors;
                positions = newPositions;
            } catch (RuntimeException e) {
                type = TYPE_VERTICAL;
                colors = new int[]{Color.LTGRAY, Color.DKGRAY};
                positions = new float[]{0f, 1f};
            }
        }

        private static int validType(int type) {
            // Unknown types fall back to vertical.
            return type >= TYPE_VERTICAL && type <= TYPE_RADIAL ? type : TYPE_VERTICAL;
        }

        private static int parseColor(String hex) {
            if (hex.startsWith("#"))
                hex = hex.substring(1);
            if (hex.length() == 6)
                return (int) (0xFF000000L | Long.parseLong(hex, 16));
            if (hex.length() == 8)
                return (int) Long.parseLong(hex, 16);
            throw new IllegalArgumentException("bad colour " + hex);
        }

        public String convertToStringV2() {
            StringBuilder sb = new StringBuilder(V2_TAG).append(';').append(type);
            for (int i = 0; i < colors.length; i++)
                sb.append(';').append(String.format(Locale.US, "%08X", colors[i]))
                        .append('@').append(Float.toString(positions[i]));
            return sb.toString();
        }

        public GradientFill copy() {
            GradientFill res = new GradientFill();
            res.type = type;
            res.colors = colors.clone();
            res.positions = positions.clone();
            return res;
        }

        public int getType() {
            return type;
        }

        public int getStartColor() {
            return colors[0];
        }

        public int getEndColor() {
            return colors[colors.length - 1];
        }

        public boolean hasAlpha() {
            for (int c : colors)
                if (Color.alpha(c) != 255)
                    return true;
            return false;
        }

        public Shader getShader(Rect bounds) {
            return getShader(new RectF(bounds));
        }

        public Shader getShader(RectF b) {
            switch (type) {
                case TYPE_HORIZONTAL:
                    return getShader(b.left, b.centerY(), b.right, b.centerY());
                case TYPE_DIAGONAL_DOWN:
                    return getShader(b.left, b.top, b.right, b.bottom);
                case TYPE_DIAGONAL_UP:
                    return getShader(b.left, b.bottom, b.right, b.top);
                case TYPE_RADIAL:
                    // A radial fill is centred in the bounds, with the radius reaching the
                    // bottom-right corner, half the diagonal.
                    return getShader(b.centerX(), b.centerY(), b.right, b.bottom);
                default:
                    return getShader(b.centerX(), b.top, b.centerX(), b.bottom);
            }
        }

        /**
         * A shader along the axis (x0,y0)-(x1,y1). For the radial type (x0,y0) is the centre and the
         * axis length the radius.
         */
        public Shader getShader(float x0, float y0, float x1, float y1) {
            if (type == TYPE_RADIAL) {
                // The floor of 1 keeps the radius positive, as RadialGradient requires, even for
                // an empty rectangle.
                float radius = Math.max(1f, (float) Math.hypot(x1 - x0, y1 - y0));
                // The shader gets copies of the arrays, never this fill's own.
                return new RadialGradient(x0, y0, radius, colors.clone(), positions.clone(), Shader.TileMode.CLAMP);
            }
            return new LinearGradient(x0, y0, x1, y1, colors.clone(), positions.clone(), Shader.TileMode.CLAMP);
        }

        /**
         * The colour the shader of getShader(RectF) shows at the top left corner of a square.
         */
        public int getColorAtTopLeft() {
            float t;
            // t is where the top-left corner falls along the axis. It is 0 for vertical,
            // horizontal and diagonal-down. In a square it is 0.5 for diagonal-up, since the
            // corner projects onto the middle of the bottom-left to top-right axis. It is 1 for
            // radial, since the corner lies exactly one radius from the centre.
            switch (type) {
                case TYPE_DIAGONAL_UP:
                    t = 0.5f;
                    break;
                case TYPE_RADIAL:
                    t = 1f;
                    break;
                default:
                    t = 0f;
                    break;
            }
            return colorAt(t);
        }

        private int colorAt(float t) {
            // Before the first stop the first colour holds; past the last stop the loop ends and
            // the last colour holds.
            if (t <= positions[0])
                return colors[0];
            for (int i = 1; i < colors.length; i++) {
                if (t <= positions[i]) {
                    float span = positions[i] - positions[i - 1];
                    // Stops at the same position give f = 1, which is the later stop's colour.
                    float f = span <= 0 ? 1f : (t - positions[i - 1]) / span;
                    int c0 = colors[i - 1], c1 = colors[i];
                    // Each channel is interpolated and rounded: between FFCCCCCC and FF444444 at f
                    // = 0.5, red is 204 + (68 - 204) * 0.5 = 136.
                    return Color.argb(
                            Math.round(Color.alpha(c0) + (Color.alpha(c1) - Color.alpha(c0)) * f),
                            Math.round(Color.red(c0) + (Color.red(c1) - Color.red(c0)) * f),
                            Math.round(Color.green(c0) + (Color.green(c1) - Color.green(c0)) * f),
                            Math.round(Color.blue(c0) + (Color.blue(c1) - Color.blue(c0)) * f));
                }
            }
            return colors[colors.length - 1];
        }
    }
}
