/*
 * Draws the shape, without its frame or handles, into a new bitmap the size of the given rect
 * times an integer scale, shifting the canvas so the rect's top-left corner lands at the origin.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class ShapesCreatorRenderer {

    public static Bitmap getBitmapFromShape(ShapesCreator sc, int scale, Rect bounds){
        Bitmap bmp=Bitmap.createBitmap(bounds.width()*scale,bounds.height()*scale, Bitmap.Config.ARGB_8888);
        Canvas c=new Canvas(bmp);
        c.scale((float)scale,(float)scale);

        c.translate((float)bounds.left*-1.0f,(float)bounds.top*-1.0f);
        sc.setIsRendering(true);
        sc.draw(c);
        sc.setIsRendering(false);
        return bmp;
    }
}
