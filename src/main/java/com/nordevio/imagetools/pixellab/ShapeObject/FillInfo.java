/*
 * Holds the styling of a shape: fill and stroke each have a type, a color and a GradientFill, and
 * the stroke also has a width and a cap. The copy constructor and the gradient setters store
 * GradientFill.copy() results rather than the caller's objects, while the getters return the held
 * objects directly. toBundle and fromBundle persist every field, with the cap encoded as a small
 * int. applyCapOnPaint pushes the cap, with a matching join, onto a Paint.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.os.Bundle;

import com.nordevio.imagetools.pixellab.GradientMaker.GradientFill;

public class FillInfo {
    private int fill_type,
            fill_color;

    private GradientFill fill_gradient;

    private int stroke_type,
            stroke_color;
    private GradientFill stroke_gradient;
    private int stroke_width;
    private Cap stroke_cap;

    public FillInfo(int fill_type, int fill_color, GradientFill fill_gradient, int stroke_type, int stroke_color, GradientFill stroke_gradient, int stroke_width, Cap stroke_cap) {
        this.fill_type = fill_type;
        this.fill_color = fill_color;
        this.fill_gradient = fill_gradient;
        this.stroke_type = stroke_type;
        this.stroke_color = stroke_color;
        this.stroke_gradient = stroke_gradient;
        this.stroke_width = stroke_width;
        this.stroke_cap = stroke_cap;
    }

    /**
     * Leaves the ints at 0 and the gradients and cap at null until fromBundle or the setters fill
     * them.
     */
    @Deprecated
    public FillInfo() {
    }

    /**
     * Ints and the cap are taken as they are. Each gradient is copied only when it is non-null.
     */
    public FillInfo(FillInfo in) {
        this(in.getFill_type(), in.getFill_color(), in.getFill_gradient() != null ? in.getFill_gradient().copy() : null,
                in.getStroke_type(), in.getStroke_color(), in.getStroke_gradient() != null ? in.getStroke_gradient().copy() : null
                , in.getStroke_width(), in.getStroke_cap());
    }

    /**
     * Both gradients must be non-null here, since each is converted to a string with
     * convertToStringV2.
     */
    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("NyqG", fill_type);
        bundle.putInt("9vwh", fill_color);
        bundle.putString("A67W", fill_gradient.convertToStringV2());
        bundle.putInt("JrtC", stroke_type);
        bundle.putInt("UJ3K", stroke_color);
        bundle.putString("5CVh", stroke_gradient.convertToStringV2());
        bundle.putInt("vtf8", stroke_width);
        // The cap is encoded as ROUND=0 and BUTT=1, with any other cap (SQUARE) stored as 2.
        bundle.putInt("yMR4", stroke_cap == Paint.Cap.ROUND ? 0 : stroke_cap == Paint.Cap.BUTT ? 1 : 2);
        return bundle;
    }

    /**
     * A null bundle leaves this object unchanged.
     */
    void fromBundle(Bundle bundle) {
        if (bundle == null) return;
        // A missing cap key reads as 0, which gives ROUND. Any value other than 0 or 1 decodes to
        // SQUARE.
        int savedCap = bundle.getInt("yMR4", 0);
        stroke_cap = savedCap == 0 ? Paint.Cap.ROUND : savedCap == 1 ? Paint.Cap.BUTT : Paint.Cap.SQUARE;
        fill_type = bundle.getInt("NyqG");
        fill_color = bundle.getInt("9vwh");
        // Each gradient is rebuilt from its saved string, so a new GradientFill object replaces
        // the old one.
        fill_gradient = new GradientFill(bundle.getString("A67W"));
        stroke_type = bundle.getInt("JrtC");
        stroke_color = bundle.getInt("UJ3K");
        stroke_gradient = new GradientFill(bundle.getString("5CVh"));
        stroke_width = bundle.getInt("vtf8");
    }

    public int getFill_type() {
        return fill_type;
    }

    public void setFill_type(int fill_type) {
        this.fill_type = fill_type;
    }

    public int getFill_color() {
        return fill_color;
    }

    public void setFill_color(int fill_color) {
        this.fill_color = fill_color;
    }

    public GradientFill getFill_gradient() {
        return fill_gradient;
    }

    public void setFill_gradient(GradientFill fill_gradient) {
        this.fill_gradient = fill_gradient != null ? fill_gradient.copy() : null;
    }

    public int getStroke_type() {
        return stroke_type;
    }

    public void setStroke_type(int stroke_type) {
        this.stroke_type = stroke_type;
    }

    public int getStroke_color() {
        return stroke_color;
    }

    public void setStroke_color(int stroke_color) {
        this.stroke_color = stroke_color;
    }

    public GradientFill getStroke_gradient() {
        return stroke_gradient;
    }

    public void setStroke_gradient(GradientFill stroke_gradient) {
        this.stroke_gradient = stroke_gradient != null ? stroke_gradient.copy() : null;
    }

    public int getStroke_width() {
        return stroke_width;
    }

    public void setStroke_width(int stroke_width) {
        this.stroke_width = stroke_width;
    }

    public Cap getStroke_cap() {
        return stroke_cap;
    }

    public void setStroke_cap(Cap stroke_cap) {
        this.stroke_cap = stroke_cap;
    }

    /**
     * The join is chosen to match the cap: ROUND gives a ROUND join, BUTT gives BEVEL, and any
     * other cap (SQUARE) gives MITER.
     */
    void applyCapOnPaint(Paint pnt) {
        pnt.setStrokeCap(stroke_cap);
        pnt.setStrokeJoin(stroke_cap == Paint.Cap.ROUND ? Paint.Join.ROUND : stroke_cap == Paint.Cap.BUTT ? Paint.Join.BEVEL : Paint.Join.MITER);
    }

    /**
     * Copies through the copy constructor, so the gradients are copied as well.
     */
    FillInfo copy() {
        return new FillInfo(this);
    }
}
