/*
 * Holds the fill of one image layer: a solid color, a gradient, or a photo from assets or a local
 * file, along with its shown width and height, an optional forced output size, a rotation in
 * 90-degree steps, flips, a circular flag and a crop rectangle in percent of the bitmap. Every
 * type change goes through setType, which calls an optional listener. Changing the photo source or
 * fill sets the public shouldUnloadBitmap flag. When the aspect changes and the crop is kept,
 * updatePortionFromAspect reshapes the crop around its center using the bitmap's real pixel size.
 * updateBitmapPortion goes the other way and derives width and height from a new crop.
 */
package com.nordevio.imagetools.pixellab.ImageInfo;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.nordevio.imagetools.pixellab.GradientMaker;
import com.nordevio.imagetools.pixellab.commonFuncs;

public class CurrImage {


    /**
     * Type codes; setType stores any int without checking it against these.
     */
    public static final int TYPE_COLOR = 1;
    public static final int TYPE_GRADIENT = 2;
    public static final int TYPE_PHOTO = 4;

    public interface OnChangeListener {
        void typeChanged(int newType);
    }

    public boolean isFlipV() {
        return flipV;
    }

    public boolean isFlipH() {
        return flipH;
    }

    private boolean flipH;
    private boolean flipV;

    /**
     * Package-visible; while null, type changes notify no one.
     */
    OnChangeListener changeListener;

    public void setChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private int type = TYPE_COLOR;

    /**
     * Once true, setAspect rescales actualWidth and actualHeight whenever reproportion is
     * requested.
     */
    public boolean forcedDims = false;
    /**
     * Width and height start at 1, so the width/height ratio in setAspect is defined from the
     * start.
     */
    private int width = 1;
    private int height = 1;
    private int actualWidth = 1;
    private int actualHeight = 1;



    private ImageSource imgSource = new ImageSource();

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    private int rotation = 0; //0, 90, 180, 270

    private boolean circular = false;
    /**
     * The crop is in percent of the unrotated bitmap, 0 to 100 on each axis; the default leaves a
     * 5% margin on every side.
     */
    private RectF bitmapPortion = new RectF(5, 5, 95, 95); //0-100

    private int currColor;
    private GradientMaker.GradientFill currGradient = new GradientMaker.GradientFill();

    public boolean shouldUnloadBitmap = false;
    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }
    public void setFlipV(boolean flipV) {
        this.flipV = flipV;
    }

    public void setFlipH(boolean flipH) {
        this.flipH = flipH;
    }



    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getType() {
        return type;
    }

    public int getCurrColor() {
        return currColor;
    }

    public GradientMaker.GradientFill getCurrGradient() {
        return currGradient.copy();
    }

    public void setType(int newType) {
        type = newType;
        if (changeListener != null) {
            changeListener.typeChanged(newType);
        }
    }

    /**
     * Returns {width, height} in bitmap pixels, read from assets or from a file path depending on
     * the source type.
     */
    int[] getCurrBitmapDimensions(Context context) {
        //falls back to the image's own size when the bitmap dimensions can't be read
        int[] dims;
        try {
            if (imgSource.getSourceType() == ImageSource.SourceType.assets) {
                dims = commonFuncs.getDimensionsFromAssets(imgSource.getPath(), context);
            } else {
                dims = commonFuncs.getDimensionsFromPath(imgSource.getPath());
            }
        } catch (Exception e) {
            dims = new int[]{width, height};
        }
        return dims;

    }

    void updatePortionFromAspect(Context context) {
        if (imgSource.checkValid() && type == TYPE_PHOTO && bitmapPortion != null) {
            int[] bitmapDims = getCurrBitmapDimensions(context);
            // largest portion with the new aspect that keeps the current center inside the bitmap
            PointF center = new PointF(bitmapPortion.centerX(), bitmapPortion.centerY());
            // With the center at 30% and a bitmap 1000 px wide, maxWidth = 2 * 0.3 * 1000 = 600,
            // so the portion spans 300 px on each side of the center at 300.
            float maxWidth = 2 * (Math.min(center.x, 100 - center.x) / 100) * bitmapDims[0];
            float maxHeight = 2 * (Math.min(center.y, 100 - center.y) / 100) * bitmapDims[1];

            // width and height are as shown; a quarter turn swaps them in the bitmap's own axes.
            boolean turned = (rotation / 90) % 2 != 0;
            float w = turned ? height : width, h = turned ? width : height;
            // Largest scale at which w:h fits both limits, so the new portion keeps the target
            // aspect exactly.
            float totalCoef = Math.min(maxWidth / w, maxHeight / h);

            // Converts the pixel size back to percent, then moves the rectangle so its center
            // matches the old one.
            bitmapPortion.set(0, 0, totalCoef * w * 100 / bitmapDims[0], totalCoef * h * 100 / bitmapDims[1]);
            bitmapPortion.offset(center.x - bitmapPortion.centerX(), center.y - bitmapPortion.centerY());

            // Clamping keeps rounding error from pushing an edge below 0 or above 100.
            bitmapPortion.left = Math.max(0, bitmapPortion.left);
            bitmapPortion.top = Math.max(0, bitmapPortion.top);
            bitmapPortion.right = Math.min(100, bitmapPortion.right);
            bitmapPortion.bottom = Math.min(100, bitmapPortion.bottom);
        }
    }
    /**
     * The crop is reshaped to the new aspect only when preserveCrop is false; reproportion is off,
     * so actualWidth and actualHeight keep the values just set.
     */
    public void setForcedDims(int newWidth, int newHeight, boolean preserveCrop, Context context) {
        actualWidth = newWidth;
        actualHeight = newHeight;
        setAspect(newWidth,newHeight,!preserveCrop,false,context);
        forcedDims = true;
    }


    public void setAspect(int newWidth, int newHeight, boolean preserveCrop,boolean reproportion, Context context) {
        // The ratios are compared as floats, so 1920x1080 and 16x9 count as unchanged and the crop
        // is not touched.
        boolean changed = (((float)width/height) != ((float)newWidth/newHeight));
        width = newWidth;
        height = newHeight;
        if ((forcedDims)&&(reproportion)) {
            // The longer side keeps its length. For actual 2000x1000 and new aspect 3x4:
            // actualWidth = ceil(2000*3/4) = 1500 and actualHeight = ceil(2000*4/4) = 2000.
            int maxDim = Math.max(actualWidth,actualHeight);
            actualWidth = (int) Math.ceil((float) (maxDim * newWidth) / Math.max(newWidth, newHeight));
            actualHeight = (int) Math.ceil((float) (maxDim * newHeight) / Math.max(newWidth, newHeight));
        }
        if ((preserveCrop)&&(changed)) {
            updatePortionFromAspect(context);
        }
    }


    /**
     * Does nothing when the source is invalid. The new crop is stored before the shown size is
     * derived from its pixel size; preserveCrop is false, so the crop just given is not reshaped,
     * and rotation is stored only after setAspect.
     */
    public void updateBitmapPortion(RectF newBitmapPortion, int newRotation, Context context) {
        if (imgSource.checkValid()) {
            bitmapPortion = newBitmapPortion;
            int[] originalDims = getCurrBitmapDimensions(context);
            int originalWidth = originalDims[0];
            int originalHeight = originalDims[1];
            boolean switchedDims = ((newRotation / 90) % 2 != 0);

            // Truncates; for example, a crop 50 wide on a 4000 px bitmap gives 2000, and a quarter
            // turn then swaps width and height.
            int newImgWidth = (int)(newBitmapPortion.width()/100 * originalWidth);
            int newImgHeight = (int)(newBitmapPortion.height()/100* originalHeight);
            setAspect(switchedDims?newImgHeight:newImgWidth, switchedDims?newImgWidth:newImgHeight, false,true,context);
            rotation = newRotation;
        }
    }
    /**
     * Rotation resets to 0 first. Without forced dims the crop becomes the whole bitmap and the
     * size follows it; with forced dims the current crop is reshaped to the forced aspect.
     */
    public void setAsBitmapAssets(Context context,String assetsPath) {
        imgSource.setAssetsPath(assetsPath,false);
        requestUnloadBitmap();
        setType(TYPE_PHOTO);
        rotation = 0;
        if (!forcedDims) {
            updateBitmapPortion(new RectF(0,0,100,100),0,context);
        } else {
            updatePortionFromAspect(context);
        }
    }
    /**
     * Unlike the asset path, the crop and rotation come from the caller.
     */
    public void setAsBitmap(Context context,String localImgPath, RectF newBitmapPortion, int newRotation) {

        imgSource.setLocalFilePath(localImgPath);
        requestUnloadBitmap();
        setType(TYPE_PHOTO);
        updateBitmapPortion(newBitmapPortion, newRotation,context);

    }

    private void requestUnloadBitmap() {
        shouldUnloadBitmap = true;
    }

    public void setAsColor(int newColor) {
        setType(TYPE_COLOR);
        currColor = newColor;
    }
    public RectF getBitmapPortion() {
        return getBitmapPortion(false);
    }
    /**
     * With copy false, the live rectangle is returned and edits to it change this object's crop.
     */
    public RectF getBitmapPortion(boolean copy) {
        return copy?new RectF(bitmapPortion):bitmapPortion;
    }
    public void setAsGradient(GradientMaker.GradientFill newGradient) {
        setType(TYPE_GRADIENT);
        currGradient = (newGradient==null)?null:(newGradient.copy());
    }

    /**
     * Swaps width and height but leaves the crop unchanged; 270 wraps back to 0.
     */
    public void rotate90() {
        rotation = (rotation + 90)%360;
        int temp = width;
        width = height;
        height = temp;
    }

    public ImageSource getImageSource() {return imgSource.copy();}

    public int getActualWidth() {
        return actualWidth;
    }

    public int getActualHeight() {
        return actualHeight;
    }

    /**
     * Changes no crop or size, and sets the unload flag whatever the new type is.
     */
    public void setFillOptionsNoUpdate(int type,int color, GradientMaker.GradientFill gradient) {
        setType(type);
        currColor = color;
        currGradient = gradient;
        requestUnloadBitmap();
    }

    /**
     * The listener is not carried over, so setType on the new object notifies no one.
     */
    public CurrImage copy () {
        CurrImage newObj = new CurrImage();
        newObj.imgSource = imgSource.copy();
        newObj.currColor = currColor;
        newObj.currGradient = (currGradient==null)?null:currGradient.copy();
        newObj.setType(type);
        newObj.rotation = rotation;
        newObj.bitmapPortion.set(bitmapPortion);
        newObj.circular = circular;
        newObj.width = width;
        newObj.height = height;
        newObj.actualWidth = actualWidth;
        newObj.actualHeight = actualHeight;
        newObj.forcedDims = forcedDims;
        newObj.flipH = flipH;
        newObj.flipV= flipV;
        return newObj;
    }

    /**
     * Only copy uses this constructor and then fills every field itself.
     */
    private CurrImage() {

    }

    public CurrImage(int width, int height, int color) {
        this.width = width;
        this.height = height;
        setType(TYPE_COLOR);
        currColor = color;
    }

    /**
     * The portion and gradient are stored as given, not copied; the source is applied last and
     * only marks the bitmap for unloading when it differs from the current one.
     */
    public void setOptions(ImageSource source, int color, GradientMaker.GradientFill gradient, int type, int width, int height, int actualWidth, int actualHeight,boolean forcedDims, int rotation, RectF portion, boolean circular,boolean flipH, boolean flipV) {

        currColor = color;
        currGradient = gradient;
        setType(type);
        this.rotation = rotation;
        bitmapPortion = portion;
        this.circular = circular;
        this.width = width;
        this.height = height;
        this.actualWidth = actualWidth;
        this.actualHeight = actualHeight;
        this.forcedDims = forcedDims;
        this.flipH = flipH;
        this.flipV = flipV;
        setImageSrc(source);
    }

    private void setImageSrc(ImageSource newSrc) {
        // Keeping an equal source avoids a needless reload of the bitmap.
        if (!newSrc.compare(imgSource)) {
            imgSource = newSrc;
            requestUnloadBitmap();
        }
    }
    /**
     * Resets the crop to the full bitmap, clears the circular flag and forced dims, and sets the
     * actual size to 1x1.
     */
    @Deprecated
    public void setOptions(String imagePath, int color, GradientMaker.GradientFill gradient, int type, int width, int height, int rotation) {
        // legacy type 3 is a photo from assets
        int targetType = (type == TYPE_PHOTO -1)? TYPE_PHOTO :type;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        currColor = color;
        currGradient = gradient;
        setType(targetType);
        bitmapPortion = new RectF(0,0,100,100);
        circular = false;
        actualWidth = 1;
        actualHeight = 1;
        forcedDims = false;
        // A missing or empty path gives a default source; with a path and a type that is neither 4
        // nor 3, the current source is kept.
        if ((imagePath== null) || (imagePath.isEmpty()) ) {
            setImageSrc(new ImageSource());
        } else {
            if (type == TYPE_PHOTO) {
                setImageSrc(new ImageSource(imagePath));
            } else if (type == TYPE_PHOTO -1) {
                setImageSrc(new ImageSource(imagePath,false));
            }
        }

    }



}
