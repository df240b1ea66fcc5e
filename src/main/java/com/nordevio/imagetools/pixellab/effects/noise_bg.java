/*
 * Draws a noise texture over the whole view, loaded once from the app assets. Each onDraw first
 * lays a translucent dark base, then tiles the noise bitmap over it through a scaled, repeating
 * shader. The two setters change the tile count and the opacity and call invalidate, so the next
 * onDraw uses the new values.
 */
package com.nordevio.imagetools.pixellab.effects;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class noise_bg extends View {

    /**
     * How many tile widths span the longer side of the view; onDraw divides by it.
     */
    int numberToRepeat = 7;
    /**
     * Alpha from 0 to 255 for the noise layer; the base under it uses 1.5 times this value, capped
     * at 255.
     */
    int effectAlpha = 50;
    Bitmap originalRes;

    public noise_bg(Context context) {
        super(context);
        init();
    }

    public noise_bg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    void init() {
        // Loaded once here and reused by every onDraw; null if the asset can't be read.
        originalRes = getBitmapFromAsset(getContext(), "effects/noise.png");

    }

    public int getEffectAlpha() {
        return effectAlpha;
    }

    public void setEffectAlpha(int effectAlpha) {
        this.effectAlpha = effectAlpha;
        invalidate();
    }

    public int getNumberToRepeat() {
        return numberToRepeat;
    }

    public void setNumberToRepeat(int numberToRepeat) {
        this.numberToRepeat = numberToRepeat;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        // scale the noise tile so it repeats numberToRepeat times across the longer side
        float scaleFactor = Math.max(getWidth(), getHeight()) / (float) numberToRepeat / originalRes.getWidth();




        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(Math.min(255, (int) (effectAlpha * 1.5f)));

        // No shader is set yet, so this lays the paint's default black under the noise at 1.5
        // times effectAlpha, at most 255, e.g. 50 gives 75.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);


        // REPEAT on both axes lets one tile fill the whole rect.
        BitmapShader shader = new BitmapShader(originalRes,
                Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT);


        Matrix newMatrix = new Matrix();

        // A uniform scale keeps the bitmap's proportions; e.g. a 700x400 view with 7 repeats and a
        // 50-px tile gives 700/7/50 = 2.
        newMatrix.setScale(scaleFactor, scaleFactor);

        shader.setLocalMatrix(newMatrix);
        paint.setShader(shader);

        // Switches to the unscaled alpha so the noise draws fainter than the base under it.
        paint.setAlpha(effectAlpha);
        canvas.drawRect(0, 0, getWidth(), getHeight(),
                paint);
    }


    /**
     * Opens the path relative to the assets folder and decodes it; returns null on IOException,
     * and decodeStream also gives null for data it can't decode.
     */
    private static Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            return null;
        }

        return bitmap;
    }

}
