/*
 * Mutable start and end pair; the setters change either bound freely, with no check that start
 * stays at or below end.
 */
package com.nordevio.imagetools.pixellab.controls.functions;

/**
 * A half-open character range [start, end).
 */
public class baseInterval {
    private int start;
    private int end;

    public baseInterval(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
