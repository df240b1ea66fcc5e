/*
 * Base view for touch-driven components: subclasses take CustomMotionEvent input through
 * OnCustomTouchEvent and report rotation and resize through the two listeners set here. Either
 * listener may be null, before it is set or after clearListeners.
 */
package com.nordevio.imagetools.pixellab;

import android.content.Context;
import android.view.View;

public abstract class AbstractComponent extends View {
    protected OnHandleRotate rotationListener;
    protected OnHandleResize resizeListener;

    /**
     * Returns the first snapNear entry within 3 degrees of angle, otherwise angle unchanged; e.g.
     * 88 gives 90 (difference 2), 86 stays 86 (difference 4), and 178 matches 180 before -180 is
     * checked.
     */
    protected int snapAngle(int angle) {
        for (int v : snapNear) if (Math.abs(angle - v) <= 3) return v;
        return angle;
    }

    public AbstractComponent(Context context) {
        super(context);
    }
    public void setRotationListener(OnHandleRotate listener){
        rotationListener = listener;
    }


    public void setResizeListener(OnHandleResize listener){
        resizeListener = listener;
    }

    public void clearListeners(){
        resizeListener = null;
        rotationListener = null;
    }

    static final int[] snapNear = {0,90,180,-180,-90};

    public abstract boolean OnCustomTouchEvent(CustomMotionEvent motionEvent);

    public interface OnHandleRotate {
        void rotated(int angle);
    }
    public interface OnHandleResize {
        void resized();
    }
}
