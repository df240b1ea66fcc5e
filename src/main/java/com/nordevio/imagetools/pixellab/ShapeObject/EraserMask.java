/*
 * Holds one eraser stroke as a CustomPath together with its width, blur, fill flag and a
 * relativeArea rectangle, and saves these to and restores them from a Bundle. A tap with no
 * movement becomes a filled circle through pointIfNotMoved, which acts only until moved() has been
 * called.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.graphics.RectF;
import android.os.Bundle;

import com.nordevio.imagetools.pixellab.commonFuncs;

public class EraserMask {
    CustomPath path;
    public float strokeWidth = 1;
    public boolean strokeFill = false;
    public RectF relativeArea = new RectF();
    public boolean moved = false;
    public int blur = 0;

    public EraserMask(float strokeWidth, boolean strokeFill, int blur, RectF relativeArea) {
        this.path = new CustomPath();
        this.strokeWidth = strokeWidth;
        this.strokeFill = strokeFill;
        this.blur = blur;
        this.relativeArea.set(relativeArea);
    }

    /**
     * strokeFill starts as true here. strokeWidth and blur keep their defaults of 1 and 0 unless
     * they are set afterward.
     */
    public EraserMask(CustomPath path, RectF relativeArea) {
        strokeFill = true;
        this.path = new CustomPath();
        this.path.set(path);
        this.relativeArea.set(relativeArea);
    }

    public CustomPath getPath() {
        return path;
    }

    public void setPath(CustomPath path) {
        this.path = path;
    }

    public boolean isStrokeFill() {
        return strokeFill;
    }

    public void setStrokeFill(boolean strokeFill) {
        this.strokeFill = strokeFill;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setBlur(int blur) {
        this.blur = blur;
    }

    public int getBlur() {
        return blur;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * For example, a strokeWidth of 20 adds a circle of radius 10 at the tap point, and fill is
     * forced on so the circle is painted solid.
     */
    public void pointIfNotMoved(float x, float y) {
        if (!moved) {
            path.addCircle(x, y, strokeWidth * 0.5f);
            strokeFill = true;
        }
    }

    public void moved() {
        moved = true;
    }

    /**
     * The width is stored as a String and parsed back with Float.valueOf. The moved flag is not
     * saved.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBundle("PtD", path.toBundle());
        bundle.putStringArrayList("Ea", commonFuncs.rectFToArr(relativeArea));
        bundle.putString("Ew", String.valueOf(getStrokeWidth()));
        bundle.putInt("Eb", blur);
        bundle.putBoolean("Ef", isStrokeFill());
        return bundle;
    }

    /**
     * This constructor delegates to the path constructor, then overrides width, blur and fill with
     * the saved values, so the saved fill replaces the true set by the delegate.
     */
    public EraserMask(Bundle bundle) {
        this(new CustomPath(bundle != null ? bundle.getBundle("PtD") : null), commonFuncs.arrToRectF(bundle.getStringArrayList("Ea")));
        setStrokeWidth(Float.valueOf(bundle.getString("Ew")));
        setBlur(bundle.getInt("Eb"));
        setStrokeFill(bundle.getBoolean("Ef"));
    }
}
