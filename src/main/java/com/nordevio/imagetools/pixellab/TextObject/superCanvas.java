/*
 * A Canvas that can wrap a bitmap or start without one, and turns every clipRect overload into a
 * no-op. Drawing done through it is never limited by a clip rectangle.
 */
package com.nordevio.imagetools.pixellab.TextObject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public class superCanvas extends Canvas {
    public superCanvas(Bitmap bitmap){
        super(bitmap);
    }
    public superCanvas(){
        super();
    }
    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        // Skips the clip without calling super. False is what Canvas returns when the resulting
        // clip is empty, so a caller that tests the result sees an empty area.
        return false;
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        return false;
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        return false;
    }

    @Override
    public boolean clipRect(RectF rect) {
        return false;
    }

    @Override
    public boolean clipRect(RectF rect, Region.Op op) {
        return false;
    }

    @Override
    public boolean clipRect(Rect rect) {
        return false;
    }

    @Override
    public boolean clipRect(Rect rect, Region.Op op) {
        return false;
    }
}
