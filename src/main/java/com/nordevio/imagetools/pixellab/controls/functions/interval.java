/*
 * Describes a span between start and end indices that carries a color or a font for that range.
 * The indices live in a baseInterval, and every index accessor delegates to it. Color defaults to
 * 0 and font stays null unless a constructor or setter supplies them.
 */
package com.nordevio.imagetools.pixellab.controls.functions;

import com.nordevio.imagetools.pixellab.font.customTypeface;

public class interval {
    private baseInterval base;
    private int color = 0;
    private customTypeface font;

    public interval(int start, int end) {
        base = new baseInterval(start, end);
    }

    public interval(int startIndex, int endIndex, int color) {
        base = new baseInterval(startIndex, endIndex);
        this.color = color;
    }

    public interval(int start, int end, customTypeface font) {
        base = new baseInterval(start, end);
        this.font = font;
    }

    public int getEnd() {
        return this.base.getEnd();
    }

    public int getStart() {
        return this.base.getStart();
    }

    public baseInterval getBase() {
        return base;
    }

    public int getColor() {
        return color;
    }

    public void setBase(baseInterval base) {
        this.base = base;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public customTypeface getFont() {
        return font;
    }

    public void setFont(customTypeface font) {
        this.font = font;
    }

    public void setStart(int start) {
        this.base.setStart(start);
    }

    /**
     * Builds a fresh baseInterval, so changing the copy's start leaves this one alone, while the
     * font reference is shared between both.
     */
    interval copy() {
        interval temp = new interval(this.getStart(), this.getEnd());
        temp.setColor(this.getColor());
        temp.setFont(this.getFont());
        return temp;
    }
}
