/*
 * Draws a background that is a solid color, a gradient or a photo filling the whole view, using
 * the CurrImage passed to setUsedImage. onDraw picks a branch by image type. For photos it loads a
 * downsampled bitmap on demand through loadBitmap, mirrors and rotates the canvas about the view
 * center, maps the stored percent crop to bitmap pixels, and can erase the corners outside an
 * oval. Brightness, contrast, saturation and hue become one color filter shared by the drawing
 * paints. currBitmap is a cache that several paths clear, and contrastColorIsDark reads it to
 * choose a readable overlay color.
 */
package com.nordevio.imagetools.pixellab.Image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.nordevio.imagetools.pixellab.ImageInfo.CurrImage;
import com.nordevio.imagetools.pixellab.ImageInfo.ImageSource;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.effects.ColorFilterGenerator;

public class BackgroundImageHolder extends View {
    /**
     * When true the view draws for export: the bitmap is loaded at renderScaleF times the view
     * size, sized by the crop portion, and dropped after every draw.
     */
    boolean renderMode =false;
    float renderScaleF=1.0f;
    private Bitmap currBitmap =null;
    /**
     * Effect amounts; all four at zero means no color filter at all.
     */
    int brightness=0,contrast=0,saturation=0,hue=0;
    Paint pntColor,pntGradient,pntImage,pntImageCircle;
    /**
     * Drawing area; it stays 100 by 100 until onSizeChanged sets it to the view size.
     */
    Rect bounds = new Rect(0,0,100,100);
    private CurrImage usedImage;
    public BackgroundImageHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A software layer gives this view its own offscreen bitmap, so the CLEAR path drawn for
        // circular photos erases only this view's pixels.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        pntColor =new Paint();
        pntGradient =new Paint(Paint.ANTI_ALIAS_FLAG);
        pntGradient.setDither(true);
        pntImage =new Paint(Paint.ANTI_ALIAS_FLAG);
        pntImage.setFilterBitmap(true);
        pntImageCircle =new Paint(Paint.ANTI_ALIAS_FLAG);
        pntImageCircle.setFilterBitmap(true);
    }
    public void setRenderMode(boolean mode,float scaleF) {
        renderMode =mode;
        renderScaleF =scaleF;
        // Drops the cached bitmap so the next draw or contrast query reloads it at the new target
        // size.
        currBitmap =null;
    }
    float getRenderScaleF() {
        return renderMode ? renderScaleF :1;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        applyEffects();
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
        applyEffects();
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
        applyEffects();
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
        applyEffects();
    }

    public void setEffectsNoUpdate(int brightness, int contrast, int saturation, int hue) {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;
        applyEffects();
    }
    public void applyEffects() {
        // The filter is built once here and shared by the color, gradient and image paints; the
        // circle paint gets none because it only erases.
        ColorFilter colorFilter= (brightness == 0 && contrast == 0 && saturation == 0 && hue == 0) ? null : ColorFilterGenerator.adjustColor(brightness, contrast, saturation, hue);
        pntColor.setColorFilter(colorFilter);
        pntGradient.setColorFilter(colorFilter);
        pntImage.setColorFilter(colorFilter);
        invalidate();
    }

    public void setUsedImage(CurrImage usedImage) {
        this.usedImage = usedImage;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isInEditMode()){
            canvas.drawColor(Color.parseColor("#f44336"));
            return;
        }
        // The image model can ask for a reload; the flag is reset here so the bitmap is dropped
        // only once per request.
        if(usedImage.shouldUnloadBitmap) {
            currBitmap =null;
            usedImage.shouldUnloadBitmap =false;
        }
        if(usedImage.getType() == CurrImage.TYPE_COLOR) {
            // Color and gradient modes hold no bitmap, so a later switch back to photo reloads it.
            currBitmap = null;
                pntColor.setColor(usedImage.getCurrColor());
                canvas.drawRect(bounds, pntColor);
        } else if(usedImage.getType() == CurrImage.TYPE_GRADIENT) {
            currBitmap = null;
                // The shader is rebuilt for the current bounds on every draw, so it follows size
                // changes.
                pntGradient.setShader(usedImage.getCurrGradient().getShader(bounds));
            canvas.drawRect(bounds, pntGradient);
        } else if(usedImage.getType() == CurrImage.TYPE_PHOTO) {
            if (currBitmap == null) {
                loadBitmap();
            }
            // If loading fails or the source is invalid, nothing is drawn for the photo.
            if(currBitmap !=null) {
                canvas.save();
                // Flip and rotation both pivot on the view center. The source portion is flipped
                // to match, so the same region of the picture stays visible. The destination is
                // the rotated bounds' enclosing box, so after the canvas rotation the image covers
                // the view.
                canvas.scale(usedImage.isFlipH() ? -1 : 1, usedImage.isFlipV() ? -1 : 1, bounds.exactCenterX(), bounds.exactCenterY());
                canvas.rotate(usedImage.getRotation(), bounds.exactCenterX(), bounds.exactCenterY());
                canvas.drawBitmap(currBitmap, absolutePortion(flipPortion(usedImage.getBitmapPortion(), usedImage.isFlipH(), usedImage.isFlipV()), currBitmap.getWidth(), currBitmap.getHeight()), rotateRect(bounds, usedImage.getRotation()), pntImage);
                // The CLEAR path is drawn inside the same save/restore, so it follows the flip and
                // rotation and removes everything outside the oval.
                pntImageCircle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                if (usedImage.isCircular()) {
                    canvas.drawPath(getOvalPath(rotateRect(bounds, usedImage.getRotation())), pntImageCircle);
                }
                canvas.restore();
            }
        }
        // In render mode each draw reloads the bitmap, so nothing stays cached between exports.
        if(renderMode)
            currBitmap =null;
    }

    /**
     * A clockwise rect plus a counter-clockwise oval gives, under the default winding fill, only
     * the corners between them. The oval edges are rounded inward to whole pixels: for r =
     * (0,0,100.5,80.5) the oval is (0,0,100,80).
     */
    Path getOvalPath(RectF r) {
        Path path = new Path();
        path.addRect(r,Path.Direction.CW);
        path.addOval(new RectF(
                (int) Math.ceil(r.left),
                (int) Math.ceil(r.top),
                (int) Math.floor(r.right),
                (int) Math.floor(r.bottom)
        ),Path.Direction.CCW);
        return path;
    }

    /**
     * Portion is in percent of the bitmap size. Example: (10,20,60,80) on a 400x300 bitmap gives
     * Rect(40,60,240,240); fractions truncate.
     */
    Rect absolutePortion(RectF portion, int width, int height) {
        return  new Rect((int)((portion.left/100f)*width),(int)((portion.top/100f)*height),(int)((portion.right/100f)*width),(int)((portion.bottom/100f)*height));
    }

    /**
     * Mirrors a percent portion across the 50 line on each flipped axis, keeping left below right;
     * a horizontal flip of 10..60 gives 40..90.
     */
    RectF flipPortion(RectF original,boolean flipH,boolean flipV) {
        return new RectF(flipH ? 100-original.right : original.left,flipV? 100-original.bottom : original.top,flipH? 100-original.left : original.right,flipV? 100-original.top : original.bottom);
    }

    /**
     * Returns the axis-aligned box around original rotated about its center. For a 400x200 rect at
     * 90 degrees the center is (200,100) and the result is (100,-100,300,300), i.e. 200 wide and
     * 400 tall.
     */
    RectF rotateRect(Rect original,int rotation) {
        RectF rotated =new RectF(original);
        Matrix rotMatrix=new Matrix();
        rotMatrix.setRotate(rotation,original.exactCenterX(),original.exactCenterY());
        rotMatrix.mapRect(rotated);
        return rotated;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0,0,w,h);
    }
    /**
     * Fully transparent colors count as black. Luma weights red, green and blue by 0.299, 0.587
     * and 0.114; white gives 255 (bright), pure red about 76 (not bright).
     */
    private boolean isBrightColor(int backgroundColor){
        float luma;
        backgroundColor =Color.alpha(backgroundColor)==0 ? Color.BLACK : backgroundColor;
        luma = Color.red(backgroundColor)*0.299f+Color.green(backgroundColor)*0.587f+Color.blue(backgroundColor)*0.114f;
        return luma > 186;
    }
    /**
     * True when the background is bright and so needs a dark overlay. Gradients sample their
     * top-left color and fall back to black on error. Photos sample pixel (0,0), loading the
     * bitmap if needed. Any other type uses the current color. A photo that cannot be loaded or
     * read yields false.
     */
    public boolean contrastColorIsDark() {
        if(usedImage.getType() == CurrImage.TYPE_GRADIENT) {
            int backgroundColor = Color.BLACK;
            try {
                backgroundColor = usedImage.getCurrGradient().getColorAtTopLeft();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return isBrightColor(backgroundColor);
        }
        else if(usedImage.getType() == CurrImage.TYPE_PHOTO) {
            if(currBitmap ==null)
                loadBitmap();
            if(currBitmap !=null) {
                try {
                    int backgroundColor = currBitmap.getPixel(0, 0);
                    return isBrightColor(backgroundColor);
                } catch (Exception ignored) {

                }
            }
        }
        else {
            return isBrightColor(usedImage.getCurrColor());
        }
        return false;
    }
    public int getContrastColor(){
        return contrastColorIsDark() ? Color.DKGRAY : Color.WHITE;
    }
    /**
     * Only valid sources are loaded; otherwise currBitmap is left as it was. The target size is
     * the view size, scaled in render mode. Example: in render mode, a 4000x3000 file with a 50 by
     * 50 percent portion is sized as 2000x1500 when picking the sample size, since only that part
     * is drawn. Any exception leaves currBitmap null.
     */
    public void loadBitmap() {
        try {
            if(usedImage.getImageSource().checkValid()){
                boolean cropPortionFlag=renderMode;
                int targetSizeW=(int)(getWidth()*getRenderScaleF());
                int targetSizeH=(int)(getHeight()*getRenderScaleF());

                if(usedImage.getImageSource().getSourceType()== ImageSource.SourceType.local_file){
                    int[] dim=commonFuncs.getDimensionsFromPath(usedImage.getImageSource().getPath());
                    int w=(int)(dim[0]*(cropPortionFlag ? usedImage.getBitmapPortion().width()/100 : 1));
                    int h=(int)(dim[1]*(cropPortionFlag ? usedImage.getBitmapPortion().height()/100 : 1));
                    currBitmap =commonFuncs.getBitmapFromPath(usedImage.getImageSource().getPath(),commonFuncs.getInSampleSize(w,h,targetSizeW,targetSizeH));
                }
                else if(usedImage.getImageSource().getSourceType()== ImageSource.SourceType.assets){
                    int[] dim=commonFuncs.getDimensionsFromAssets(usedImage.getImageSource().getPath(),getContext());
                    int w=(int)(dim[0]*(cropPortionFlag ? usedImage.getBitmapPortion().width()/100 : 1));
                    int h=(int)(dim[1]*(cropPortionFlag ? usedImage.getBitmapPortion().height()/100 : 1));
                    currBitmap =commonFuncs.loadBitmapFromAsset(getContext(),usedImage.getImageSource().getPath(),commonFuncs.getInSampleSize(w,h,targetSizeW,targetSizeH));
                }
            }
        } catch (Exception e) {
            currBitmap =null;
            e.printStackTrace();
        }
    }

    private void unloadImage() {
        currBitmap =null;
    }

    /**
     * Circular photos always count as transparent because their corners are erased; a photo not
     * yet loaded counts as opaque unless it is circular.
     */
    public boolean hasTransparency(){
        if(usedImage.getType() == CurrImage.TYPE_COLOR) {
            return Color.alpha(usedImage.getCurrColor()) != 255;
        }
        else if(usedImage.getType() == CurrImage.TYPE_GRADIENT) {
            return usedImage.getCurrGradient().hasAlpha();
        }
        else if(usedImage.getType() == CurrImage.TYPE_PHOTO) {
            return usedImage.isCircular() || (currBitmap !=null && currBitmap.hasAlpha());
        }
        return false;
    }

    /**
     * Returns null for any non-photo type, for an unloaded bitmap, or for one with zero width or
     * height.
     */
    public Bitmap getCurrentBitmap() {
        if(usedImage.getType() == CurrImage.TYPE_PHOTO){
            if(currBitmap != null && currBitmap.getWidth() > 0 && currBitmap.getHeight()> 0) {
                return currBitmap;
            }
            else
                return null;
        }
        else
            return null;
    }

    public CurrImage getUsedImage() {
        return usedImage;
    }
}
