/*
 * Fills a view with a tiled stripe image decoded once from the app assets at construction. Each
 * onDraw builds a repeating bitmap shader, scales it so numberToRepeat tiles span the view's
 * width, and paints the whole view at effectAlpha; both setters store the value and call
 * invalidate so the next draw uses it.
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

public class stripes_bg extends View
{
    /**
     * Decoded in init from effects/stripe.png; getBitmapFromAsset gives null when the asset can't
     * be opened.
     */
    Bitmap originalRes;
    int numberToRepeat = 10;
    /**
     * Paint alpha on the 0 to 255 scale, so 90 draws the stripes at roughly a third opacity.
     */
    int effectAlpha = 90;

    public stripes_bg(Context context)
    {
        super(context);
        init();
    }

    public stripes_bg(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    void init()
    {
        originalRes = getBitmapFromAsset(getContext(), "effects/stripe.png");
    }

    public int getEffectAlpha()
    {
        return effectAlpha;
    }

    public void setEffectAlpha(int effectAlpha)
    {
        this.effectAlpha = effectAlpha;
        invalidate();
    }

    public int getNumberToRepeat()
    {
        return numberToRepeat;
    }

    public void setNumberToRepeat(int numberToRepeat)
    {
        this.numberToRepeat = numberToRepeat;
        invalidate();
    }

    protected void onDraw(Canvas canvas)
    {
        // Float division keeps fractions: a 1080 px wide view, 10 repeats and a 54 px image give
        // 1080 / 10 / 54 = 2, so each tile is drawn 108 px wide.
        float scale = (float)getWidth() / numberToRepeat / originalRes.getWidth() ;

        Paint patternagainstdarkback = new Paint(Paint.FILTER_BITMAP_FLAG);
        patternagainstdarkback.setAlpha(effectAlpha);
        BitmapShader shader = new BitmapShader(originalRes,Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        // The same factor on both axes keeps the tile's aspect ratio, and REPEAT on both axes lets
        // the tiles fill the height too.
        matrix.setScale(scale,scale);
        shader.setLocalMatrix(matrix);

        patternagainstdarkback.setShader(shader);
        canvas.drawRect(0, 0, getWidth(), getHeight(), patternagainstdarkback);
    }

    private static Bitmap getBitmapFromAsset(Context context, String filePath)
    {
        AssetManager assetManager = context.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        try
        {
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        }
        catch (IOException e)
        {
            return null;
        }

        return bitmap;
    }
}
