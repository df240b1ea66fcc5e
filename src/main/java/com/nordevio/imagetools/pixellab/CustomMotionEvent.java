/*
 * Snapshot of a MotionEvent with the point mapped into a view's own unrotated frame, so components
 * can hit-test in local coordinates. updateWith can refill one instance for each event; the
 * no-argument constructor leaves every field zero until it is called.
 */
package com.nordevio.imagetools.pixellab;

import android.view.MotionEvent;
import android.view.View;

public class CustomMotionEvent {
    private float rawX;
    private float rawY;
    private float relX;
    private float relY;
    private int action;
    private int actionMasked;

    public CustomMotionEvent(MotionEvent e, View v) {
        updateWith(e, v);
    }
    public CustomMotionEvent() {
    }

    public void updateWith (MotionEvent e, View v) {
        rawX = e.getRawX();
        rawY = e.getRawY();
        action = e.getAction();
        actionMasked = e.getActionMasked();
        // Subtracts the view's position from the event coordinates before any rotation is undone.
        relX = e.getX() - v.getX();
        relY = e.getY() - v.getY();
        double angle = v.getRotation();
        // Rotates the point by the negative of the view's rotation around its pivot; e.g. rotation
        // 90, pivot (0,0), point (0,10): c=0, s=-1, giving (10,0).
        if (angle != 0) {
            angle = Math.toRadians(-angle);
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            float cx = v.getPivotX();
            float cy = v.getPivotY();
            float xd = relX - cx;
            float yd = relY - cy;
            relX = (float) (xd * c - yd * s + cx);
            relY = (float) (xd * s + yd * c + cy);
        }
    }

    public float getRawX() {
        return rawX;
    }

    public float getRawY() {
        return rawY;
    }

    public float getRelX() {
        return relX;
    }

    public float getRelY() {
        return relY;
    }

    public int getAction() {
        return action;
    }

    public int getActionMasked() {
        return actionMasked;
    }
}
