package com.nordevio.imagetools.pixellab.font;

import android.graphics.Typeface;

/**
 * A typeface together with the path it was loaded from (an asset path such as fonts/dir/file.ttf,
 * or an absolute file path).
 */
public class customTypeface {
    private final String path;
    private final Typeface typeface;

    public customTypeface(String path, Typeface typeface) {
        this.path = path;
        this.typeface = typeface;
    }

    public String getPath() {
        return path;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
