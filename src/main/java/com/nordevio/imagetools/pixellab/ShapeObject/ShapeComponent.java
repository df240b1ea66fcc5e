/*
 * A movable, resizable and rotatable image layer view. It decodes a source bitmap from assets or a
 * local file and renders it into a cached bitmap with crop, flip, rotation, masks and a chain of
 * effects. On each draw it composites, from back to front, a drop shadow, 3D slices, a stroke, the
 * face and an inner shadow. Most effect setters store their values and call fullRedraw, which
 * flags need_redraw so the next onDraw rebuilds bitmap_cache and the stroke, shadow, emboss and 3D
 * bitmaps derived from it. Perspective, opacity and visibility changes only invalidate, because
 * they are applied while drawing. OnCustomTouchEvent picks a handle or the body on ACTION_DOWN,
 * then moves, resizes or rotates the layer and reports selection and geometry through listeners.
 * saveToBundle and applyBundle serialize the state, rescaling by container size, and applyBundle
 * freezes invalidation until all its setters have run.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;

import com.nordevio.imagetools.pixellab.AbstractComponent;
import com.nordevio.imagetools.pixellab.CustomMotionEvent;
import com.nordevio.imagetools.pixellab.GradientMaker;
import com.nordevio.imagetools.pixellab.Image.CropInfo;
import com.nordevio.imagetools.pixellab.ImageInfo.ImageSource;
import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.controls.widgets.ImageEraseView;
import com.nordevio.imagetools.pixellab.effects.ColorFilterGenerator;
import com.nordevio.imagetools.pixellab.textContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Dynamic layer-object used by the shapes container.
 * <p>
 * The component draws a cached shape bitmap and applies layer effects such as
 * shadows, stroke, color overlay, textures, blur, opacity and 3D modes.
 */

public class ShapeComponent extends AbstractComponent {

    /**
     * Shape type codes passed to the constructors and editSrc and saved with the layer; within
     * this class only SHAPE_TYPE_STICKER is compared against, in isEmptySticker.
     */
    public static int SHAPE_TYPE_STICKER = 1;

    public static int SHAPE_TYPE_GALLERY = 2;

    public static int SHAPE_TYPE_DRAWING = 3;

    public static int SHAPE_TYPE_BEZIER = 4;

    public static int SHAPE_TYPE_SHAPE = 5;


    public static int SHAPE_TYPE_ARROW = 6;


    /**
     * Fill modes shared by the color overlay and the 3D depth fill: a plain color or a
     * GradientMaker gradient shader.
     */
    public static final int FILL_TYPE_COLOR = 1;
    public static final int FILL_TYPE_GRADIENT = 2;

    /**
     * Image adjustments passed to ColorFilterGenerator.adjustColor; all four at zero means no
     * color filter at all, see applyEffects.
     */
    int brightness = 0;
    int contrast = 0;
    int saturation = 0;
    int hue = 0;


    /**
     * textureBmp is decoded lazily from textureSrc on the first cache rebuild that needs it.
     * texturePortion is a crop in percent (0 to 100) of the texture image, applied together with
     * textureInRot and the flips by commonFuncs.cropRotBitmap.
     */
    private Bitmap textureBmp = null;
    private ImageSource textureSrc = new ImageSource();
    RectF texturePortion = new RectF(0, 0, 100, 100);
    int textureInRot = 0;
    boolean textureFlipH = false;
    boolean textureFlipV = false;
    /**
     * Texture zoom in tenths: 10 draws the texture at its fitted size, 20 at twice that and 5 at
     * half, through the shader matrix in onDraw.
     */
    private int textureScale = 10;
    private boolean textureMaintainAspect = false;
    /**
     * bezierMaskPath holds the mask paths in container coordinates, and bezierMaskRect the layer
     * bounds at the moment they were set. bezierMaskBundle is the serialized form from which
     * recreateBezierMaskPath rebuilds both when the path list is null.
     */
    public boolean bezierMaskIn = true;
    public boolean bezierMaskEnabled = false;
    private ArrayList<Path> bezierMaskPath = null;
    private RectF bezierMaskRect = new RectF();
    public Bundle bezierMaskBundle = null;

    /**
     * Data bundles for bezier shapes, generic shapes and arrows are stored by their setters and
     * written out by saveToBundle; nothing else in this class reads them.
     */
    public Bundle bezierShapeBundle = null;

    public Bundle shapeDataBundle = null;

    public Bundle arrowDataBundle = null;

    /**
     * Id handed to onEvent_SelectShape; it is assigned from outside and is not part of the saved
     * bundle.
     */
    public int assigned_id_shape;

    /**
     * In render mode the cache bitmaps are built at renderScaleF times the layer size, so an
     * export can be sharper than the screen; outside render mode getRenderScaleF returns 1.
     */
    boolean renderMode = false;
    float renderScaleF = 1;

    /**
     * Layer size in container units. onMeasure reports it as the view size and every cache bitmap
     * is sized from it, never below min_width and min_height.
     */
    public float width_f = 300;
    public float height_f = 300;
    private int min_width = 1, min_height = 1;

    /**
     * Rotation in degrees as set by rotateShape; it keeps the logical angle even while the
     * displayed view rotation is forced to 0.
     */
    public int angle;
    private int bitmapInRotation = 0;
    private boolean circularCrop = false;
    /**
     * Crop of the source bitmap in percent; bitmapInRotation is in degrees, and an odd multiple of
     * 90 swaps width and height in setCrop.
     */
    private RectF bitmapPortion = new RectF(0, 0, 100, 100);

    int shapeType = SHAPE_TYPE_STICKER;
    ImageSource imgSource = new ImageSource();

    /**
     * Opacity in percent, applied by the paints at draw time through applyAlphaToPaint; the drop
     * shadow gets it only when shapeOpacityShadowInclude is set.
     */
    private int shapeOpacity = 100;
    private boolean shapeOpacityShadowInclude = false;

    /**
     * 3D camera rotations in degrees about X and Y, passed through clipAngle before use in onDraw.
     */
    private int RotationX = 0;
    private int RotationY = 0;

    private ColorFilter currColorFilter;
    /**
     * Perspective points are stored in bundles as ints scaled by this factor, so 0.25 is saved as
     * 250 and read back as 0.25; finer fractions are truncated.
     */
    private final float floatPrecision = 1000.0f;

    /**
     * The small radius is for the width and height handles, the big one for the resize and rotate
     * handles; getBigRadius shrinks the big one for small layers.
     */
    float smallBallRadius = commonFuncs.dpToPx(4);
    float bigBallRadius = commonFuncs.dpToPx(10);
    boolean colorOverlayEnabled = false;
    int colorOverlayFillType = FILL_TYPE_COLOR;
    GradientMaker.GradientFill colorOverlayGradient = new GradientMaker.GradientFill();
    int colorOverlayColor = Color.RED;
    /**
     * Derived bitmaps rebuilt together in onDraw while need_redraw is set. bitmap_cache is the
     * processed layer at the render scale. bitmap_stroke and bitmap_shadow are larger by their
     * padding on each side, and the inner shadow, emboss and 3D bitmaps match bitmap_cache in
     * size.
     */
    private Bitmap bitmap_cache = null;
    private Bitmap bitmap_shadow = null;
    private Bitmap bitmap_inner_shadow = null;
    private Bitmap bitmap_emboss = null;
    private Bitmap bitmap_stroke = null;
    private Bitmap bitmap_3d_cache = null;

    /**
     * Emboss values in percent or degrees, turned into an EmbossMaskFilter by getCurrEmbossEffect;
     * EmbossLightAngle also sets the light direction for the 3D lighting.
     */
    private boolean EmbossEnabled = false;
    private int EmbossLightAngle = 90;
    private int EmbossIntensity = 80;
    private int EmbossAmbient = 70;
    private int EmbossHardness = 20;
    private int EmbossBevel = 40;
    boolean threeDEnabled = false;
    /**
     * Only these two view types are drawn. Perspective steps a Camera along Z, and oblique shifts
     * copies along the direction given by threeDObliqueAngle.
     */
    int threeDViewType = threeD_TYPE_PERSPECTIVE;
    public static final int threeD_TYPE_PERSPECTIVE = 1, threeD_TYPE_OBLIQUE = 3;
    /**
     * Depth is in dp and is converted to pixels in onDraw. Quality sets how many slices are drawn
     * per pixel of depth, and darken is the percent of black laid over the side slices.
     */
    int threeDDepth = 25;
    int threeDDepthFillType = FILL_TYPE_COLOR;
    int threeDDepthColorFill = Color.BLUE;
    GradientMaker.GradientFill threeDDepthGradientFill = new GradientMaker.GradientFill();
    boolean threeDDepthColorAutomatic = true;
    int threeDDepthDarken = 30;
    int threeDQuality = 1;
    boolean threeDStrokeInclude = true;
    int threeDObliqueAngle = 45;

    /**
     * 3D lighting inputs, mapped to an EmbossMaskFilter by getCurr3DEmbossEffect;
     * threeDLightingShadow lowers the ambient light, so 10 gives 0.9.
     */
    boolean threeDLightingEnabled = true;
    int threeDLightingIntensity = 80;
    int threeDLightingSpecularHardness = 80;
    int threeDLightingShadow = 10;

    /**
     * shadow_padding is the blur radius rounded up and sets how far the shadow bitmap reaches
     * beyond the layer on each side.
     */
    private Boolean shadow_enabled = false;
    private float shadow_radius = 10;
    private int shadow_dx = 0, shadow_dy = 0;
    private int shadow_color = Color.BLACK;
    private int shadow_padding = 0;

    /**
     * Inner shadow offsets and blur radius are in layer units and are multiplied by the render
     * scale when the bitmap is built.
     */
    private Boolean shadow_inner_enabled = false;
    private int shadow_inner_radius = 10;
    private int shadow_inner_dx = 0, shadow_inner_dy = 0;
    private int shadow_inner_color = Color.BLACK;

    /**
     * The selection frame and handle paints are configured once in init, while paint is reset at
     * the start of every onDraw.
     */
    OnSelectEventListener_shape SelectListener;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintSelectedBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintHandles = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintHandlesBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintHandlesHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintHandleRotate = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintHandleRotateBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Handle centers in view coordinates, recomputed from width_f and height_f by updateHandlePos
     * at the start of each onDraw.
     */
    PointF resizor = new PointF();
    /**
     * Geometry of the last cache build: the layer bounds, the rotated destination box for the
     * source bitmap, and the crop in source pixels.
     */
    RectF boundsToDraw;
    RectF bmpRegion;
    Rect absoluteRegion;

    public class HandleBall {

        PointF point = new PointF();

        public HandleBall(int type) {
        }

        public float getX() {
            return point.x;
        }

        public float getY() {
            return point.y;
        }

        public void setX(float x) {
            point.x = x;
        }

        public void setY(float y) {
            point.y = y;
        }
    }

    PointF widthor = new PointF();
    PointF heightor = new PointF();
    PointF rotator = new PointF();
    /**
     * dragID is -1 when no drag is in progress; while a drag runs, onDraw does not rebuild the
     * cache.
     */
    private boolean isSelected = true;
    private int dragID = -1;
    /**
     * Set by fullRedraw and cleared only after the cache bitmaps have been rebuilt in onDraw.
     */
    private boolean need_redraw = true;
    private boolean perspectiveEnabled = false;
    /**
     * Perspective target corners as fractions of the layer size; the defaults map each corner onto
     * itself, so enabling perspective with them changes nothing.
     */
    public PointF perspectivePoint1 = new PointF(0, 0);
    public PointF perspectivePoint2 = new PointF(1, 0);
    public PointF perspectivePoint3 = new PointF(1, 1);
    public PointF perspectivePoint4 = new PointF(0, 1);

    /**
     * Colors made transparent by MakeTransparent; init seeds the list with white at tolerance 100.
     */
    private boolean removeColorEnabled = false;
    private ArrayList<ColorTolerance> removeColorColors = new ArrayList<ColorTolerance>();
    private int removeColorBlur = 0;

    private boolean strokeEnabled = false;
    private int strokeColor = Color.WHITE;
    private int strokeRadius = 2;

    /**
     * While frozen, invalidate, postInvalidate and requestLayout return at once; applyBundle uses
     * this to batch many setter calls.
     */
    private boolean frozen;
    /**
     * The string containing the unique id of the shape layer
     */
    public String reference = "0";
    private boolean hidden = false, locked = false;
    /**
     * Marks a hide made by hideTemp, so unhideTemp undoes only its own hide and saveToBundle does
     * not persist it.
     */
    private boolean tmpHidden = false;

    /**
     * The constructor of the ShapeComponent class
     *
     * @param context   the context of the calling activity
     * @param typeI     the type of the shape. Example: ShapeComponent.SHAPE_TYPE_STICKER ...
     * @param sourceI   the image source
     * @param width_fI  the absolute width of the shape component
     * @param height_fI the absolute height of the shape component
     * @param ref       the string containing the unique id of the shape layer
     */
    public ShapeComponent(Context context, int typeI, ImageSource sourceI, float width_fI, float height_fI, String ref) {
        super(context);

        init();

        reference = ref;
        shapeType = typeI;
        imgSource = sourceI;
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);

        width_f = width_fI;
        height_f = height_fI;
        // No bitmap is loaded here; the first onDraw sees need_redraw with a null currBitmap and
        // calls loadResources.
        currBitmap = null;

    }

    /**
     * The constructor of the ShapeComponent class from a bundle
     *
     * @param context the context of the calling activity
     * @param data    the bundle of necessary data. Refer to saveToBundle()
     * @param copy    whether the bundle is applied as a copy of another layer (the reference, position, hidden and locked states are then not taken from the bundle)
     * @param ref     the string containing the unique id of the shape layer
     */
    public ShapeComponent(Context context, Bundle data, boolean copy, String ref) {
        super(context);

        init();

        // A copy always takes the given reference. Otherwise the saved reference is kept, falling
        // back to ref when the bundle has none.
        if (copy || data.getString("shapeReference") == null)
            reference = ref;
        else
            reference = data.getString("shapeReference");

        setWillNotDraw(false);
        setDrawingCacheEnabled(false);
        mMatrix = new Matrix();
        // applyBundle sets size, effects and source; with copy it leaves the position unchanged
        // and the layer unhidden and unlocked.
        applyBundle(data, copy);

    }

    /**
     * Switches render mode on or off with the given render scale and unloads all cached bitmaps
     */
    public void setRenderMode(boolean renderModeI, float renderScaleFI) {
        // A new scale makes every cached bitmap the wrong size, so all are dropped, the source
        // included, because its sampling depends on the target size. With renderScaleF 3, a 300 by
        // 200 layer is cached at 900 by 600 pixels.
        this.renderMode = renderModeI;
        renderScaleF = renderScaleFI;
        unloadBitmaps();
        need_redraw = true;
    }

    /**
     * returns the current source bitmap of the shape layer (possibly the scaled-down version of the original bitmap)
     */
    public Bitmap getCurrBitmap() {
        return this.currBitmap;
    }


    /**
     * Scales the width and height of the shape layer by the given factor
     */
    public void relativeScale(float scalePs) {
        // setDims clamps and redraws; a factor of 1.5 turns 200 by 100 into 300 by 150.
        setDims(width_f * (scalePs), height_f * (scalePs));
    }

    private BmpPathMasks bmpMasks;

    /**
     * Sets/Replaces the custom erase/restore masks
     */
    public void setBmpPathMasks(BmpPathMasks bmpMasks) {
        // An empty mask set is stored as null, so a non-null bmpMasks always has something to
        // draw; the getter hands out a copy.
        this.bmpMasks = (bmpMasks == null || bmpMasks.isEmpty() ? null : bmpMasks);
        fullRedraw();
    }

    public BmpPathMasks getBmpPathMasks() {
        return (bmpMasks == null ? null : bmpMasks.copy());
    }

    /**
     * Returns the bounds of the shape layer in the coordinates of its container
     *
     * @return the bounds
     */
    public RectF getBoundsRect() {
        // The rectangle is unrotated: it ignores angle, perspective and 3D.
        return new RectF(getX(), getY(), getX() + width_f, getY() + height_f);
    }

    /**
     * Sets the arrow data
     *
     * @param data the bundle containing the arrow data
     */
    public void setArrowData(Bundle data) {
        arrowDataBundle = data;
    }

    private OnShapeNotifyLayers layersListener;

    public void setLayersListener(OnShapeNotifyLayers layersListener) {
        this.layersListener = layersListener;
    }

    /**
     * Mirror (horizontal flip) and vertical flip states of the image
     */
    private boolean flipHor = false, flipVer = false;

    public boolean isFlipHor() {
        return flipHor;
    }

    /**
     * Mirrors the image (horizontal flip)
     */
    public void setFlipHor(boolean flipHorI) {
        this.flipHor = flipHorI;
        fullRedraw();
    }

    /**
     * Checks whether the image has been flipped (vertical flip)
     */
    public boolean isFlipVer() {
        return flipVer;
    }

    /**
     * Flips the image (vertical flip)
     */
    public void setFlipVer(boolean flipVerI) {
        this.flipVer = flipVerI;
        fullRedraw();
    }

    public int getThreeDDepth() {
        return threeDDepth;
    }

    public boolean isThreeDDepthColorAutomatic() {
        return threeDDepthColorAutomatic;
    }

    public int getThreeDDepthColorFill() {
        return threeDDepthColorFill;
    }

    public int getThreeDDepthDarken() {
        return threeDDepthDarken;
    }

    public int getThreeDDepthFillType() {
        return threeDDepthFillType;
    }

    public boolean isThreeDEnabled() {
        return threeDEnabled;
    }

    public boolean isThreeDLightingEnabled() {
        return threeDLightingEnabled;
    }

    public int getThreeDLightingSpecularHardness() {
        return threeDLightingSpecularHardness;
    }

    public int getThreeDLightingIntensity() {
        return threeDLightingIntensity;
    }

    public int getThreeDLightingShadow() {
        return threeDLightingShadow;
    }

    public int getThreeDQuality() {
        return threeDQuality;
    }

    public boolean isThreeDStrokeInclude() {
        return threeDStrokeInclude;
    }

    public int getThreeDObliqueAngle() {
        return threeDObliqueAngle;
    }

    public void set3dObliqueAngle(int angle) {
        this.threeDObliqueAngle = angle;
        fullRedraw();
    }

    public int getThreeDViewType() {
        return threeDViewType;
    }

    public GradientMaker.GradientFill getThreeDDepthGradientFill() {
        return threeDDepthGradientFill;
    }

    /**
     * Pairs with UnFreezeFullRedraw; while frozen the overridden invalidate and requestLayout do
     * nothing.
     */
    public void freezeFullRedraw() {
        frozen = true;
    }

    public void UnFreezeFullRedraw() {
        // frozen is cleared first, so the layout and redraw requested next are not swallowed.
        frozen = false;
        requestLayout();
        fullRedraw();
    }

    public void set3dViewType(int viewType) {
        this.threeDViewType = viewType;
        fullRedraw();
    }

    public void set3dEnabled(boolean threeD_enabled) {
        this.threeDEnabled = threeD_enabled;
        fullRedraw();
    }

    public void set3dLighting(boolean threeD_lighting_enabled, int threeD_lighting_angle, int threeD_lighting_intensity, int threeD_lighting_shadow, int threeD_lighting_specular_hardness) {
        this.threeDLightingEnabled = threeD_lighting_enabled;
        // The 3D light angle is written into EmbossLightAngle, so it also moves the emboss light.
        this.EmbossLightAngle = threeD_lighting_angle;
        this.threeDLightingIntensity = threeD_lighting_intensity;
        this.threeDLightingShadow = threeD_lighting_shadow;
        this.threeDLightingSpecularHardness = threeD_lighting_specular_hardness;
        fullRedraw();
    }

    public void set3dDepthColor(int fill_type, int fill_color, GradientMaker.GradientFill gradient_fill, boolean automatic) {
        this.threeDDepthFillType = fill_type;
        this.threeDDepthColorFill = fill_color;
        this.threeDDepthGradientFill = gradient_fill;
        this.threeDDepthColorAutomatic = automatic;
        fullRedraw();
    }

    public void set3dDepth(int depth, int darken, int quality, boolean inc_stroke) {
        this.threeDDepth = depth;
        this.threeDDepthDarken = darken;
        this.threeDQuality = quality;
        this.threeDStrokeInclude = inc_stroke;
        fullRedraw();
    }


    /**
     * Only local-file textures are decoded; any other source type leaves textureBmp null. Any
     * failure also leaves textureBmp null, and onDraw then skips the texture.
     */
    private void loadTexture() {
        if (textureSrc.getSourceType() == ImageSource.SourceType.local_file) {
            try {
                int[] dims = commonFuncs.getDimensionsFromPath(textureSrc.getPath());
                // In render mode only the cropped share counts against the target size: a 2000 px
                // wide texture cropped to 50 percent counts as 1000 px.
                dims[0] *= (renderMode ? texturePortion.width() / 100f : 1);
                dims[1] *= (renderMode ? texturePortion.height() / 100f : 1);

                // The sampling divisor comes from commonFuncs.getInSampleSize, which compares the
                // source size with the layer size at the current render scale.
                int optimumDivide = commonFuncs.getInSampleSize(dims[0], dims[1], (int) (width_f * getRenderScaleF()), (int) (height_f * getRenderScaleF()));
                textureBmp = commonFuncs.getBitmapFromPath(textureSrc.getPath(), optimumDivide);

                textureBmp = commonFuncs.cropRotBitmap(textureBmp, texturePortion, textureInRot, textureFlipH, textureFlipV);

            } catch (Exception e) {
                textureBmp = null;
            }
        }
    }

    /**
     * Sets the global scale (i.e. zoom) of the texture
     */
    public void setTextureScale(int textureScale) {
        this.textureScale = textureScale;
        fullRedraw();
    }

    /**
     * Decides how the texture is scaled to the bounds of the shape layer
     */
    public void setTextureMaintainAspect(boolean textureMaintainAspect) {
        this.textureMaintainAspect = textureMaintainAspect;
        fullRedraw();
    }

    public int getTextureScale() {
        return textureScale;
    }

    public boolean isTextureMaintainAspect() {
        return textureMaintainAspect;
    }

    public ImageSource getTextureSrc() {
        return textureSrc.copy();
    }

    public void setNewTextureSrc(ImageSource textureSrc, int textureInRot, RectF portion, boolean flipH, boolean flipV) {
        // Replacing the texture resets the scale to 10 and clears the aspect flag. It also drops
        // the decoded bitmap, so the next rebuild loads the new texture. applyBundle therefore
        // sets scale and aspect after this call.
        this.textureSrc = textureSrc;
        this.textureInRot = textureInRot;
        this.texturePortion = portion;
        this.textureFlipH = flipH;
        this.textureFlipV = flipV;

        this.textureScale = 10;
        this.textureMaintainAspect = false;

        textureBmp = null;
        fullRedraw();
    }

    public void removeTexture() {
        // Clears both the decoded texture and its source, then rebuilds the cache.
        this.textureBmp = null;
        this.textureSrc = new ImageSource();
        fullRedraw();
    }

    /**
     * Returns the brightness value of the layer bitmap
     *
     * @return the brightness value
     */

    public int getBrightness() {
        return brightness;
    }

    /**
     * Returns the contrast value of the layer bitmap
     *
     * @return the contrast value
     */
    public int getContrast() {
        return contrast;
    }

    /**
     * Returns the saturation value of the layer bitmap
     *
     * @return the saturation value
     */
    public int getSaturation() {
        return saturation;
    }

    /**
     * Returns the hue value of the layer bitmap, 0 meaning no change in color
     *
     * @return the hue value
     */
    public int getHue() {
        return hue;
    }

    /**
     * @param hue        hue value, 0 meaning no change in color
     * @param saturation saturation value
     * @param brightness brightness value
     * @param contrast   contrast value
     */
    public void setEffects(int hue, int saturation, int brightness, int contrast) {

        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;

        applyEffects();
    }

    /**
     * Applies the current image effect parameters (i.e. hue, contrast, brightness, saturation) to the layer. Similar to {@link #setEffects(int, int, int, int)} but considers only the current parameter values.
     */
    public void applyEffects() {
        // All four at zero clears the filter, so the source is drawn unchanged instead of through
        // a generated filter.
        if (brightness == 0 && contrast == 0 && saturation == 0 && hue == 0)
            currColorFilter = null;
        else
            currColorFilter = ColorFilterGenerator.adjustColor(brightness, contrast, saturation, hue);
        fullRedraw();
    }

    public ArrayList<ColorTolerance> getRemoveColorsTolerances(boolean deepCopy) {
        // Without deepCopy the live list is returned, and changes to it affect the next
        // MakeTransparent pass; with deepCopy each ColorTolerance is copied.
        if (!deepCopy)
            return removeColorColors;
        else {
            ArrayList<ColorTolerance> list = new ArrayList<>(removeColorColors.size());
            for (ColorTolerance tolerance : removeColorColors) {
                list.add(tolerance.copy());
            }
            return list;
        }

    }

    public void setRemoveColorOptions(boolean enabled, int blur, ArrayList<ColorTolerance> colorsT) {
        this.removeColorEnabled = enabled;
        this.removeColorBlur = blur;
        // The list is stored as given, not copied, so later changes by the caller reach this
        // layer.
        this.removeColorColors = colorsT;
        fullRedraw();
    }

    public void setRemoveColorOptionsPacked(boolean enabled, int blur, ArrayList<String> colorsT) {
        this.removeColorEnabled = enabled;
        this.removeColorBlur = blur;
        // colorsT holds flattened pairs of decimal strings, color then tolerance. For
        // ["5","10","7"] one pair (5, 10) is added and the odd trailing entry is ignored. A string
        // that fails to parse stops the loop but keeps the pairs added so far.
        removeColorColors.clear();

        int i = 0;
        while (colorsT != null) {
            try {
                if (i + 1 < colorsT.size())
                    removeColorColors.add(new ColorTolerance(Integer.parseInt(colorsT.get(i)), Integer.parseInt(colorsT.get(i + 1))));
                else
                    break;
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }

            i += 2;
        }

        // A null or empty list, or one with no valid pair, falls back to white at tolerance 100.
        if (removeColorColors.isEmpty())
            this.removeColorColors.add(new ColorTolerance(Color.WHITE, 100));

        fullRedraw();
    }

    public boolean isRemoveColorEnabled() {
        return removeColorEnabled;
    }

    public void setRemoveColorEnabled(boolean enabled) {
        this.removeColorEnabled = enabled;
        fullRedraw();
    }

    public int getRemoveColorBlur() {
        return removeColorBlur;
    }

    /**
     * Set the blur of the transparent object region, i.e. make the transparent region blend with the neighboring color
     *
     * @param removeColorBlur the blur radius in pixels
     */
    public void setRemoveColorBlur(int removeColorBlur) {
        // Blur only takes part in the remove-color pass, so the cache is rebuilt only while that
        // pass is on.
        this.removeColorBlur = removeColorBlur;
        if (removeColorEnabled)
            fullRedraw();
    }

    /**
     * Sets 3D perspective coordinates with respect to each corner point of the shape layer (i.e. the top-right point of the layer is computed at perspectivePoint2 * new PointF(width_f, height_f))
     *
     * @param p1 the relative coordinates of the top-left corner
     * @param p2 the relative coordinates of the top-right corner
     * @param p3 the relative coordinates of the bottom-right corner
     * @param p4 the relative coordinates of the bottom-left corner
     */
    public void setPerspectivePoints(PointF p1, PointF p2, PointF p3, PointF p4) {
        // Only invalidate is needed, because perspective is applied as a canvas matrix in onDraw
        // and does not touch the cache. For a 200 by 100 layer, p2 = (0.9, 0.1) moves the
        // top-right corner to (180, 10).
        perspectivePoint1.set(p1.x, p1.y);
        perspectivePoint2.set(p2.x, p2.y);
        perspectivePoint3.set(p3.x, p3.y);
        perspectivePoint4.set(p4.x, p4.y);
        invalidate();
    }

    /**
     * Restores the distortion of the layer shape to the default state (i.e. disables)
     */
    public void restorePerspectivePoints() {
        perspectivePoint1.set(0, 0);
        perspectivePoint2.set(1, 0);
        perspectivePoint3.set(1, 1);
        perspectivePoint4.set(0, 1);
        invalidate();
    }

    public int getShapeOpacity() {
        return shapeOpacity;
    }

    /**
     * Sets the global opacity percent of the shape layer
     *
     * @param value percent opacity ranging from 0 to 100, i.e. 50 halves the opacity
     */
    public void setShapeOpacity(int value) {
        // Opacity is applied by the paints at draw time, so no cache rebuild is needed.
        this.shapeOpacity = value;
        invalidate();
    }

    public boolean isShapeOpacityShadowInclude() {
        return shapeOpacityShadowInclude;
    }

    /**
     * Defines whether the shape opacity should also be applied to the shadow or only the main shape (i.e. false)
     */
    public void setShapeOpacityShadowInclude(boolean value) {
        this.shapeOpacityShadowInclude = value;
        invalidate();
    }

    private void applyAlphaToPaint(Paint paint) {
        // At 100 the paint keeps its current alpha. Otherwise the alpha is replaced by the percent
        // scaled to 0..255, so 50 gives 127.
        if (shapeOpacity != 100) {
            paint.setAlpha((int) ((shapeOpacity / 100f) * 255.0f));
        }
    }


    public boolean isPerspectiveEnabled() {
        return perspectiveEnabled;
    }

    public void setPerspectiveEnabled(boolean perspectiveEnabled) {
        this.perspectiveEnabled = perspectiveEnabled;
        invalidate();
    }

    public int getColorAt(int x, int y) {
        // Reads from the processed cache, so x and y are cache pixels (layer units times the
        // render scale); only the upper bound is clamped, and without a valid cache the result is
        // 0.
        if (validImage(bitmap_cache))
            return bitmap_cache.getPixel(Math.min(x, bitmap_cache.getWidth() - 1), Math.min(y, bitmap_cache.getHeight() - 1));
        else
            return 0;
    }


    public boolean getStrokeEnabled() {
        return strokeEnabled;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeRadius() {
        return strokeRadius;
    }

    public void setStroke(boolean enabled, int radius, int color) {
        // The radius is in layer units; updateStroke grows the silhouette by the radius times the
        // render scale, in pixels.
        this.strokeEnabled = enabled;
        this.strokeRadius = radius;
        this.strokeColor = color;
        fullRedraw();
    }


    public ImageSource getImageSource() {
        return imgSource.copy();
    }

    public RectF getBitmapPortion(boolean copy) {
        // Without copy the live rectangle is returned, so changing it alters the crop used by the
        // next rebuild.
        return (copy ? new RectF(bitmapPortion) : bitmapPortion);
    }

    public int getBitmapInRotation() {
        return bitmapInRotation;
    }

    public boolean isBitmapCircularCrop() {
        return circularCrop;
    }


    public void resetCropPortion() {
        // Resets the crop without a redraw; the new portion takes effect at the next rebuild.
        bitmapPortion = new RectF(0, 0, 100, 100);
    }


    /**
     * Returns the pixel dimensions of the current source bitmap
     *
     * @return the dimensions
     */
    int[] getCurrBitmapDimensions() {
        // Prefers the loaded bitmap, which may be downsampled. Otherwise it reads the size from
        // the source, using the first listed file of an asset folder. Any failure yields 1 by 1.
        if (currBitmap != null)
            return new int[]{currBitmap.getWidth(), currBitmap.getHeight()};
        else {
            try {
                if (imgSource.getSourceType() == ImageSource.SourceType.assets) {
                    String path = imgSource.getPath();
                    if (imgSource.isAssetFolder())
                        path += "/" + getContext().getAssets().list(imgSource.getPath())[0];
                    return commonFuncs.getDimensionsFromAssets(path, getContext());
                } else {
                    return commonFuncs.getDimensionsFromPath(imgSource.getPath());
                }
            } catch (Exception e) {
                return new int[]{1, 1};
            }

        }
    }

    /**
     * Applies the cropping parameters to the layer
     *
     * @param portion    the crop portion
     * @param rot        the rotation in degrees
     * @param isCircular whether the bitmap should be clipped in circular shape (e.g for a profile picture)
     * @param flipH      the mirror status
     * @param flipV      the vertical flip status
     */
    public void setCrop(RectF portion, int rot, boolean isCircular, boolean flipH, boolean flipV) {

        // The cropped part is fitted into the current box, measured in its unrotated orientation.
        // A 300 by 200 layer at rotation 0, fully cropping a 1000 by 500 bitmap, gives scaleF =
        // min(0.3, 0.4) = 0.3. With a new rotation of 90, the size becomes 150 by 300.
        int[] originalDimensions = getCurrBitmapDimensions();
        Rect absPor = absolutePortion(portion, originalDimensions[0], originalDimensions[1]);


        // An odd multiple of 90 swaps the axes: 90, 270 and -90 do, while 0 and 180 do not.
        boolean newSwaps = (((rot / 90) % 2 != 0));
        boolean oldSwaps = (((bitmapInRotation / 90) % 2 != 0));

        float boxWidth = (!oldSwaps ? width_f : height_f), boxHeight = (!oldSwaps ? height_f : width_f), newWidth = 0, newHeight = 0;
        int itemW = absPor.width(), itemH = absPor.height();

        float scaleF = Math.min(boxWidth / itemW, boxHeight / itemH);
        newWidth = (!newSwaps ? scaleF * itemW : scaleF * itemH);
        newHeight = (!newSwaps ? scaleF * itemH : scaleF * itemW);

        width_f = Math.max(newWidth, min_width);
        height_f = Math.max(newHeight, min_height);

        bitmapPortion = portion;
        circularCrop = isCircular;

        bitmapInRotation = rot;

        this.flipHor = flipH;
        this.flipVer = flipV;

        fullRedraw();
        // requestLayout lets onMeasure pick up the new width_f and height_f.
        requestLayout();
    }

    /**
     * Compares the given cropping parameters with the current parameters and returns whether they match
     *
     * @param portion    the crop portion
     * @param rot        the rotation in degrees
     * @param isCircular whether the bitmap should be clipped in circular shape (e.g for a profile picture)
     * @param flipH      the mirror status
     * @param flipV      the vertical flip status
     * @return the match status. True: parameters match
     */
    public boolean compareCrop(RectF portion, int rot, boolean isCircular, boolean flipH, boolean flipV) {
        // RectF.equals compares the four floats exactly, so a portion that differs only by
        // rounding counts as a change.
        return (bitmapPortion.equals(portion) &&
                bitmapInRotation == rot &&
                isBitmapCircularCrop() == isCircular &&
                flipHor == flipH &&
                flipVer == flipV);
    }

    public float getZoomFactor() {
        return MainActivity.workingAreaInfo.getZoomFactor();
    }

    public void setTouchEventListener(OnSelectEventListener_shape eventListener) {
        SelectListener = eventListener;

    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    public void toggleSelect(boolean select) {

        // Listeners and layout run only on an actual change; selection also decides whether onDraw
        // draws the frame and handles.
        if (isSelected != select) {
            isSelected = select;

            if (layersListener != null)
                layersListener.selectionChanged(select);

            requestLayout();
            invalidate();
        }

    }

    /**
     * Returns the height of the shape layer
     *
     * @return the height
     */
    public float getShapeHeight() {
        return height_f;
    }

    public float getShapeWidth() {
        return width_f;
    }


    public void hideTemp() {
        // Hides only a visible layer and records it, so a layer the user hid stays hidden after
        // unhideTemp.
        if (!hidden) {
            setHidden(true);
            tmpHidden = true;
        }
    }

    public void unhideTemp() {
        if (tmpHidden) {
            setHidden(false);
            tmpHidden = false;
        }
    }

    /**
     * Hides the layer, i.e. it will not be rendered to the canvas
     */
    public void setHidden(boolean toggle) {
        boolean before = hidden;
        this.hidden = toggle;
        // Redraws only on change. A hidden layer skips its content in onDraw, and
        // OnCustomTouchEvent ignores it unless it is selected.
        if (before != toggle) {
            invalidate();
        }
    }

    /**
     * Locks the layer from further editing by touch
     */
    public void setLocked(boolean toggle) {
        boolean before = locked;
        this.locked = toggle;
        if (before != toggle) {
            invalidate();
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocked() {
        return locked;
    }


    private void init() {

        // Seeds the remove-color list with white at tolerance 100 and sets up the frame and handle
        // paints. The rotate-handle border copies the rotate paint, then widens it and takes the
        // border color.
        removeColorColors.add(new ColorTolerance(Color.WHITE, 100));
        paintSelected.setColor(Color.WHITE);
        paintSelected.setStyle(Paint.Style.STROKE);
        paintSelected.setStrokeWidth(commonFuncs.dpToPx(1));

        paintSelectedBorder.setColor(Color.argb(70, 0, 0, 0));
        paintSelectedBorder.setStyle(Paint.Style.STROKE);
        paintSelectedBorder.setStrokeWidth(commonFuncs.dpToPx(2));

        paintHandles.setColor(Color.WHITE);
        paintHandlesBorder.setColor(Color.argb(60, 0, 0, 0));
        paintHandlesBorder.setStyle(Paint.Style.FILL_AND_STROKE);
        paintHandlesBorder.setStrokeWidth(commonFuncs.dpToPx(1));
        paintHandlesHighlight.setColor(Color.parseColor("#4db8f3"));

        paintHandleRotate.setColor(paintHandles.getColor());
        paintHandleRotate.setStyle(Paint.Style.STROKE);
        paintHandleRotate.setStrokeWidth(commonFuncs.dpToPx(3));
        paintHandleRotate.setStrokeJoin(Paint.Join.ROUND);
        paintHandleRotate.setStrokeCap(Paint.Cap.ROUND);
        paintHandleRotateBorder.set(paintHandleRotate);
        paintHandleRotateBorder.setStrokeWidth(commonFuncs.dpToPx(4));
        paintHandleRotateBorder.setColor(paintHandlesBorder.getColor());
    }


    public void editSrc(int typeI, ImageSource sourceI, boolean autoSize, float commonWidth, float commonHeight) {
        // Switching the source resets the crop and circular clipping and drops the loaded bitmap
        // and erase masks; the flips are kept. autoSize replaces the layer size, clamped to the
        // minimum.
        shapeType = typeI;
        imgSource = sourceI;
        bitmapPortion = new RectF(0, 0, 100, 100);
        circularCrop = false;

        currBitmap = null;
        bmpMasks = null;

        if (autoSize) {
            width_f = Math.max(commonWidth, min_width);
            height_f = Math.max(commonHeight, min_height);
            requestLayout();
        }

        fullRedraw();
    }

    public int getColorOverlayColor() {
        return colorOverlayColor;
    }

    public int getColorOverlayFillType() {
        return colorOverlayFillType;
    }

    public GradientMaker.GradientFill getColorOverlayGradient() {
        return colorOverlayGradient;
    }

    public void setColorOverlay(boolean enabledI, int fillTypeI, int colorI, GradientMaker.GradientFill gradientI) {
        // The gradient object is stored as passed; the fill type decides in onDraw whether the
        // color or the gradient is used.
        colorOverlayEnabled = enabledI;
        colorOverlayColor = colorI;
        colorOverlayFillType = fillTypeI;
        colorOverlayGradient = gradientI;
        fullRedraw();
    }

    public void setColorOverlayEnabled(boolean toggle) {
        colorOverlayEnabled = toggle;
        fullRedraw();
    }

    public boolean isColorOverlayEnabled() {
        return colorOverlayEnabled;
    }

    public int getShadowColor() {
        return shadow_color;
    }

    public boolean getShadowEnabled() {
        return shadow_enabled;
    }

    public int getShadow_dy() {
        return shadow_dy;
    }

    public int getShadow_radius() {
        return (int) shadow_radius;
    }

    public int getShadow_dx() {
        return shadow_dx;
    }

    public void setShadow(boolean enabledI, float radiusI, int dxI, int dyI, int colorNumI) {
        shadow_enabled = enabledI;
        // When disabled, the previous radius, offsets and color are kept, so re-enabling restores
        // them. shadow_padding is the radius rounded up, so 7.5 gives 8.
        if (enabledI) {
            shadow_radius = radiusI;
            shadow_color = colorNumI;
            shadow_dx = dxI;
            shadow_dy = dyI;
            shadow_padding = (int) Math.ceil(shadow_radius);
        }
        fullRedraw();
    }

    public int getInnerShadowColor() {
        return shadow_inner_color;
    }

    public boolean getInnerShadowEnabled() {
        return shadow_inner_enabled;
    }

    public int getInnerShadow_dy() {
        return shadow_inner_dy;
    }

    public int getInnerShadow_radius() {
        return shadow_inner_radius;
    }

    public int getInnerShadow_dx() {
        return shadow_inner_dx;
    }

    public void setInnerShadow(boolean enabledI, int radiusI, int dxI, int dyI, int colorNumI) {
        shadow_inner_enabled = enabledI;
        // Parameters change only when enabling; disabling keeps them for later.
        if (enabledI) {
            shadow_inner_radius = radiusI;
            shadow_inner_color = colorNumI;
            shadow_inner_dx = dxI;
            shadow_inner_dy = dyI;
        }
        fullRedraw();
    }


    /**
     * Rotates the shape layer about its center by an arbitrary angle
     *
     * @param n_angle the angle in degrees
     */
    public void rotateShape(int n_angle) {
        rotateShape(n_angle, false);
    }


    private void rotateShape(float n_angle, boolean fromHandle) {
        // The angle is normalized and, for the rotate handle, snapped before the view rotation is
        // set. The rotation listener is told only for handle rotations.
        int normalized = commonFuncs.normalizeAngle(n_angle);
        angle = normalized;

        if (fromHandle)
            normalized = snapAngle(normalized);
        angle = normalized;

        // while rotation is temporarily disabled the view is shown unrotated, but the angle is kept
        int displayed = tempDisableRot ? 0 : normalized;
        angle = displayed;
        setRotation(displayed);
        angle = normalized;


        if (fromHandle && rotationListener != null)
            rotationListener.rotated(angle);
    }

    /**
     * Updates the handle positions in the view's own coordinates
     */
    private void updateHandlePos() {
        // Handle positions in view coordinates: resize at the bottom-right corner, width at the
        // middle of the right edge, height at the middle of the bottom edge, and rotate just
        // outside the bottom-left corner by 30 percent of the big radius.
        resizor.x = width_f;
        resizor.y = height_f;

        rotator.x = 0 - getBigRadius() * 0.30f;
        rotator.y = height_f + getBigRadius() * 0.30f;


        widthor.x = width_f;
        widthor.y = height_f / 2f;

        heightor.x = width_f / 2f;
        heightor.y = height_f;

    }


    float getBigRadius() {
        // Full-size handles are used only when the layer's larger side exceeds two big radii;
        // below that the radius is 30 percent of the larger side. If bigBallRadius is 30 px, a 50
        // px layer gets 15 px handles, while a 100 px layer keeps 30 px.
        float maxDimension = Math.max(width_f, height_f);
        if (maxDimension > bigBallRadius * 2) {
            return bigBallRadius;
        }

        return 0.3f * maxDimension;
    }

    boolean enoughRoomWidthor() {
        // The width handle sits midway down the right edge, so it is drawn and hit-tested only
        // when the height is at least three big radii; enoughRoomHeightor applies the same rule to
        // the width.
        return height_f >= 3 * bigBallRadius;
    }

    boolean enoughRoomHeightor() {
        return width_f >= 3 * bigBallRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is exactly the layer size, truncated to whole pixels and at least 1 by 1.
        setMeasuredDimension((int) Math.max(min_width, width_f), (int) Math.max(min_height, height_f));

    }

    public void selectMe() {
        // Asks the listener to select this layer and does nothing if the layer is already
        // selected.
        if (SelectListener != null && !isSelected)
            SelectListener.onEvent_SelectShape(assigned_id_shape);
    }

    /**
     * onEvent_SelectShape receives assigned_id_shape. onEvent_ShapeGeometryChanged receives the
     * geometry from before the gesture, built by geometryToBundle, together with the layer
     * reference.
     */
    public interface OnSelectEventListener_shape {
        void onEvent_SelectShape(int assignedId);

        void onEvent_ShapeGeometryChanged(Bundle geometry, String reference);
    }


    /**
     * selectionChanged fires from toggleSelect on each actual change. imageChanged fires after
     * every loadResources call, successful or not, with the current render mode.
     */
    public interface OnShapeNotifyLayers {
        void selectionChanged(boolean selected);

        void imageChanged(boolean renderMode);
    }

    /**
     * previousX and previousY hold the last raw screen position during body drags. The old values
     * below are captured on ACTION_DOWN so ACTION_UP can tell whether anything changed.
     */
    float dX;
    float dY;
    float previousX;
    float previousY;

    //to detect change in geometry (X,Y, Width, Height) and send the event
    float oldPosX, oldPosY;
    float oldWidth, oldHeight;
    int oldAngle;

    /**
     * Values of dragID besides -1 for none; the resize value 0 is declared below.
     */
    private static final int DRAGGING_HANDLE_WIDTHOR = 2;
    private static final int DRAGGING_HANDLE_HEIGHTOR = 3;
    private static final int DRAGGING_WHOLE = 4;
    private static final int DRAGGING_HANDLE_ROTATE = 5;

    /**
     * Set by tempDisableRotations: they suppress the view rotation, the 3D camera angles and the
     * perspective matrix while the stored values stay unchanged.
     */
    private  boolean tempDisable3DRots, tempDisablePerspective, tempDisableRot;

    private static final int DRAGGING_HANDLE_RESIZOR = 0;

    @Override
    public boolean OnCustomTouchEvent(CustomMotionEvent me) {

        // Locked layers never take touches, and hidden ones only while selected; returning false
        // reports the event as not handled.
        if (locked)
            return false;
        if (isHidden() && !isSelected)
            return false;

        float absX = me.getRawX();
        float absY = me.getRawY();
        float relX = me.getRelX();
        float relY = me.getRelY();

        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //relX and relY are relative to this view, absX and absY to the screen
                dX = 0;
                dY = 0;
                previousX = absX;
                previousY = absY;

                // The hit radius follows the drawn size of the big handles.
                float dynRadius = getBigRadius();

                oldPosX = this.getX();
                oldPosY = this.getY();
                oldWidth = this.width_f;
                oldHeight = this.height_f;
                oldAngle = angle;
                // relX and relY are view coordinates, so this tests the unrotated layer rectangle.
                boolean clickedInArea = (relX <= this.width_f && relY <= this.height_f && relY >= 0 && relX >= 0);
                // An unselected layer only reacts inside its rectangle. Handles are then tried at
                // their drawn radius, the body next, and handles again at twice the radius; the
                // rotate handle only matches with the wider radius. A touch inside the layer near
                // a handle therefore drags the body unless it hits the handle's own circle.
                if (!isSelected && !clickedInArea) {//touched outside of the layer while it is not selected
                    return false;
                }

                //check which handle corresponds to the touch point
                if (dist(relX, relY, resizor) <= dynRadius)
                    dragID = DRAGGING_HANDLE_RESIZOR;

                else if (dist(relX, relY, widthor) <= dynRadius && enoughRoomWidthor())
                    dragID = DRAGGING_HANDLE_WIDTHOR;

                else if (dist(relX, relY, heightor) <= dynRadius && enoughRoomHeightor())
                    dragID = DRAGGING_HANDLE_HEIGHTOR;

                else if (clickedInArea)
                    dragID = DRAGGING_WHOLE;
                else if (dist(relX, relY, resizor) <= dynRadius * 2)
                    dragID = DRAGGING_HANDLE_RESIZOR;

                else if (enoughRoomWidthor() && dist(relX, relY, widthor) <= dynRadius * 2)
                    dragID = DRAGGING_HANDLE_WIDTHOR;

                else if (enoughRoomHeightor() && dist(relX, relY, heightor) <= dynRadius * 2)
                    dragID = DRAGGING_HANDLE_HEIGHTOR;

                else if (dist(relX, relY, rotator) <= dynRadius * 2)
                    dragID = DRAGGING_HANDLE_ROTATE;

                else
                    return false;

                // A touch on an unselected layer both selects it and starts the chosen drag in the
                // same gesture.
                if (SelectListener != null && !isSelected)
                    SelectListener.onEvent_SelectShape(assigned_id_shape);

                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                // Snapping applies only to unrotated layers and never while rotating: the touch
                // point is moved into container coordinates, snapped and moved back.
                if (dragID != DRAGGING_HANDLE_ROTATE && angle == 0) {
                    relX = MainActivity.workingAreaInfo.snapPosX(relX + getX(), false) - getX();
                }
                if (dragID != DRAGGING_HANDLE_ROTATE && angle == 0) {
                    relY = MainActivity.workingAreaInfo.snapPosY(relY + getY(), false) - getY();
                }

                if (dragID == DRAGGING_WHOLE) {
                    // Body drags use raw screen deltas divided by the zoom factor, so a 20 px
                    // finger move at zoom 2 moves the layer 10 container units. The position is
                    // snapped with half the layer size passed along, and the method returns at
                    // once, skipping the resize code below.
                    dX = (absX - previousX) / getZoomFactor();
                    dY = (absY - previousY) / getZoomFactor();
                    previousX = absX;
                    previousY = absY;

                    float final_x = MainActivity.workingAreaInfo.snapPosX(this.getX() + dX, width_f * 0.5f, true);
                    this.setX(final_x);
                    float final_y = MainActivity.workingAreaInfo.snapPosY(this.getY() + dY, height_f * 0.5f, true);
                    this.setY(final_y);
                    return true;
                }

                if (dragID == DRAGGING_HANDLE_ROTATE) {
                    // The angle between the rotate handle and the touch point, seen from the layer
                    // center, is subtracted from the current angle; changes under one degree are
                    // ignored.
                    float deltaAngle = commonFuncs.getAngleThreePoints(rotator.x, rotator.y, width_f / 2f, height_f / 2f, relX, relY);
                    float currentAngle = angle;


                    if (Math.abs(deltaAngle) >= 1) {
                        rotateShape(currentAngle - deltaAngle, true);
                    }

                    return true;
                }

                //view position before resize
                float centerX = 0;

                float centerY = 0;
                float cornerX = 0;
                float cornerY = 0;

                // The top-left corner is rotated about the center before and after the resize.
                // Resizing moves the center, so the view is then shifted by the difference and
                // that corner stays in place on screen.
                centerX = width_f * 0.5f;
                centerY = height_f * 0.5f;
                commonFuncs.rotateAroundFloat(cornerX, cornerY, centerX, centerY, angle, tmpPointPre);


                // The corner handle keeps the aspect ratio by taking the smaller relative change,
                // so the new size stays within the touched point. Dragging 200 by 100 to (300,
                // 120) compares ratios 2.5 and 2, so the factor is 120 / 100 = 1.2 and the result
                // is 240 by 120.
                if (dragID == DRAGGING_HANDLE_RESIZOR) {
                    // The corner handle lies at (width_f, height_f), so the touch point is the
                    // requested size.
                    relX = Math.max(min_width, relX);
                    relY = Math.max(min_height, relY);

                    float ratioFactor = 1.0f;

                    float resultWidth = relX;
                    float resultHeight = relY;

                    float latestViewRatio = resultWidth / resultHeight;
                    float currentViewRatio = width_f / height_f;
                    if (latestViewRatio > currentViewRatio)//width is more changed than the height
                        ratioFactor = resultHeight / height_f;
                    else
                        ratioFactor = resultWidth / width_f;

                    width_f = Math.max(width_f * ratioFactor, min_width);
                    height_f = Math.max(height_f * ratioFactor, min_height);
                } else if (dragID == DRAGGING_HANDLE_HEIGHTOR) {
                    height_f = Math.max(min_height, relY);
                } else if (dragID == DRAGGING_HANDLE_WIDTHOR) {
                    width_f = Math.max(min_width, relX);
                }
                // fullRedraw during a drag only flags need_redraw. onDraw skips the rebuild while
                // dragID is set and stretches the old cache to the new size. The real rebuild
                // follows on release.
                requestLayout();
                fullRedraw();

                centerX = width_f * 0.5f;
                centerY = height_f * 0.5f;
                commonFuncs.rotateAroundFloat(cornerX, cornerY, centerX, centerY, angle, tmpPointPost);
                //shift the view so that the rotated top-left corner keeps its place

                float move_dx = (tmpPointPre[0] - tmpPointPost[0]);
                float move_dy = (tmpPointPre[1] - tmpPointPost[1]);


                float absolute_final_x = this.getX() + move_dx;
                float absolute_final_y = this.getY() + move_dy;
                this.setX(absolute_final_x);
                this.setY(absolute_final_y);

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {

                // ACTION_CANCEL is handled exactly like ACTION_UP.
                MainActivity.workingAreaInfo.motionActionUp();

                // A rotation is reported to the rotation listener; any other change sends the
                // geometry from before the gesture to the select listener.
                boolean geometryChanged = (this.getX() != oldPosX || this.getY() != oldPosY || oldWidth != this.width_f || oldHeight != this.height_f || oldAngle != angle);
                if (geometryChanged) {
                    if (dragID == DRAGGING_HANDLE_ROTATE && rotationListener != null) {
                        rotationListener.rotated(angle);
                    } else {
                        if (SelectListener != null) {
                            SelectListener.onEvent_ShapeGeometryChanged(geometryToBundle(oldPosX, oldPosY, oldWidth, oldHeight, oldAngle), reference);
                        }
                    }
                }

                // Clearing dragID and invalidating lets onDraw run the rebuild skipped during the
                // drag and draw shadow and stroke again.
                dragID = -1;
                invalidate();
                break;
            }

        }
        return true;
    }

    public boolean isBezierMaskEnabled() {
        return bezierMaskEnabled;
    }

    public boolean isBezierMaskIn() {
        return bezierMaskIn;
    }

    /**
     * Toggles the bezier mask of the shape layer
     *
     * @param toggle true to enable the mask
     */
    public void setBezierMaskEnabled(boolean toggle) {
        // Redraws only on an actual change.
        if (bezierMaskEnabled != toggle) {
            bezierMaskEnabled = toggle;
            fullRedraw();
        }
    }

    public void setBezierMaskIn(boolean toggle) {
        if (bezierMaskIn != toggle) {
            bezierMaskIn = toggle;
            fullRedraw();
        }
    }

    /**
     * Sets the bezier mask of the shape layer. Also see: customBezier.java
     *
     * @param pathList the list of mask paths
     */
    public void setBezierMaskPath(ArrayList<Path> pathList) {
        this.bezierMaskPath = pathList;
        // The current layer bounds in container coordinates are stored with the paths; onDraw maps
        // that rectangle onto the layer, so the mask moves and scales with it.
        bezierMaskRect.set(getX(), getY(), getX() + width_f, getY() + height_f);
        fullRedraw();
    }


    public void setBezierShapeData(Bundle data) {
        this.bezierShapeBundle = data;
    }

    public void setShapeData(Bundle data) {
        this.shapeDataBundle = data;
    }

    public void setBezierMaskBundle(Bundle data) {
        this.bezierMaskBundle = data;
    }


    /**
     * Tries to restore the bezier mask path of the shape layer from the bundle, in case the path is lost or was not previously generated
     */
    private void recreateBezierMaskPath() {
        // The rectangle entry of the mask bundle must exist; every other key is read as one
        // serialized path. Without the rectangle nothing is rebuilt and onDraw skips the mask.
        if (bezierMaskBundle == null || bezierMaskBundle.getStringArrayList("BcR2") == null)//rect has not been stored!
            return;

        bezierMaskPath = new ArrayList<>();
        for (String key : bezierMaskBundle.keySet()) {
            ArrayList<String> queue = bezierMaskBundle.getStringArrayList(key);
            if ("BcR2".equals(key))
                bezierMaskRect = commonFuncs.arrToRectF(queue);
            else
                bezierMaskPath.add(customBezier.getPathFromStringArrayList(queue));

        }
    }


    /**
     * Redraws the shape layer
     */
    public void fullRedraw() {
        // Only flags the rebuild and invalidates; the heavy work happens in the next onDraw, so
        // several calls in a row cost one rebuild.
        need_redraw = true;
        invalidate();
    }

    float dist(float x, float y, PointF p) {
        return (float) Math.sqrt((x - p.x) * (x - p.x) + (y - p.y) * (y - p.y));
    }

    /**
     * Smoothens the edges
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The filter clears and then sets the anti-alias flag, so every paint used by the children
        // draws anti-aliased.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        super.dispatchDraw(canvas);
    }


    private void MakeTransparent(Bitmap bmp) {
        // Each pixel is tested against every tolerance in list order, and a later match can lower
        // the alpha further, since each result keeps the smaller of the computed and current
        // alpha. The work is done in place on one pixel array read and written back in single
        // calls.
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;


                int pixel = pixels[index];
                for (ColorTolerance tolerance : removeColorColors) {

                    int r = Color.red(pixel);
                    int g = Color.green(pixel);
                    int b = Color.blue(pixel);
                    int a = Color.alpha(pixel);

                    int r2 = Color.red(tolerance.color);
                    int g2 = Color.green(tolerance.color);
                    int b2 = Color.blue(tolerance.color);
                    // The tolerance is compared in squared form because colorDist2 returns a
                    // squared distance. For example, a tolerance of 100 gives a threshold of 10000.
                    int threshold = tolerance.tolerance * tolerance.tolerance;
                    int diff = colorDist2(r, g, b, r2, g2, b2);
                    if (diff <= threshold) {
                        // Alpha scales linearly with distance. An exact color match gives 0 (fully
                        // transparent), and a distance of 2500 with tolerance 100 gives (2500 /
                        // 10000) * 255 = 63. With tolerance 0 only exact matches pass, and 0/0 in
                        // float becomes NaN, which casts to 0.
                        int modif = (int) (((float) diff / threshold) * 255);
                        pixel = Color.argb(Math.min(modif, a), r, g, b);
                    }
                }
                pixels[index] = pixel;
            }
        }

        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public Bitmap blurMask(Bitmap src, int radius) {
        // The source alpha is drawn blurred, then the source is painted over it with SRC_IN, so
        // colors stay those of the source while the edges take the blurred alpha. The result is a
        // new bitmap of the same size; onDraw replaces bitmap_cache with it and rebinds tmpCanvas.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);

        Canvas tmpCanvas = new Canvas();
        tmpCanvas.setBitmap(result);

        paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));

        tmpCanvas.drawBitmap(src.extractAlpha(), 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        tmpCanvas.drawBitmap(src, 0, 0, paint);

        return result;
    }

    Path getOvalPath(RectF rect) {
        // The rectangle is added clockwise and the oval counter-clockwise. With the default
        // winding fill the oval interior cancels out, so only the corners outside the circle are
        // filled, and onDraw erases them. The oval is shrunk inward to whole pixels.
        Path resultPath = new Path();
        resultPath.addRect(rect, Path.Direction.CW);

        int l = (int) Math.ceil(rect.left);
        int t = (int) Math.ceil(rect.top);
        int r = (int) Math.floor(rect.right);
        int b = (int) Math.floor(rect.bottom);

        RectF transparentRect = new RectF(l, t, r, b);

        resultPath.addOval(transparentRect, Path.Direction.CCW);
        return resultPath;
    }

    Rect absolutePortion(RectF relativePortion, int originalWidth, int originalHeight) {
        // Maps a percent crop to source pixels, truncating: (10, 20, 60, 80) on a 1000 by 500
        // bitmap gives (100, 100, 600, 400).
        int left = (int) ((relativePortion.left / 100f) * originalWidth);
        int top = (int) ((relativePortion.top / 100f) * originalHeight);
        int right = (int) ((relativePortion.right / 100f) * originalWidth);
        int bottom = (int) ((relativePortion.bottom / 100f) * originalHeight);
        return new Rect(left, top, right, bottom);
    }

    RectF rotateRect(RectF inputRect, int angle) {
        // Returns the bounding box of the rectangle rotated about its center: at 90 degrees, (0,
        // 0, 300, 200) becomes (50, -50, 250, 250), with the same center and swapped axes.
        RectF tmpRect = new RectF(inputRect);
        Matrix tmpMatrix = new Matrix();
        tmpMatrix.setRotate(angle, inputRect.centerX(), inputRect.centerY());
        tmpMatrix.mapRect(tmpRect);
        return tmpRect;
    }

    /**
     * Unloads all cached bitmaps
     */
    void unloadBitmaps() {
        // Drops references only; nothing is recycled here. need_redraw makes the next onDraw
        // reload the source and rebuild everything.
        textureBmp = null;
        bitmap_cache = null;
        bitmap_shadow = null;
        bitmap_inner_shadow = null;
        bitmap_emboss = null;
        bitmap_stroke = null;
        bitmap_3d_cache = null;

        currBitmap = null;
        need_redraw = true;
    }

    /**
     * Scratch state reused across calls: corner positions for the resize shift and the canvas that
     * builds bitmap_cache.
     */
    float[] tmpPointPre = new float[2];
    float[] tmpPointPost = new float[2];
    Canvas tmpCanvas = new Canvas();
    /**
     * The decoded source, possibly downsampled by loadResources; in render mode it is released
     * after each cache rebuild.
     */
    Bitmap currBitmap;

    /**
     * Draws the shape layer
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Handles are repositioned, then the canvas gets the perspective matrix and the 3D camera.
        // The cache is rebuilt if flagged and no drag is running. The layers are then drawn back
        // to front, and the selection frame comes last, outside those transforms.
        updateHandlePos();
        // Depth in pixels, at least 1, so the slice count below is never zero.
        int depth_f = Math.max(1, commonFuncs.dpToPxInt(threeDDepth));

        final RectF rect = new RectF(0, 0, width_f, height_f);
        // This save and the one after the cameras are undone by the two restores at the end; the
        // 3D code in between restores and re-saves the inner level to switch cameras.
        canvas.save();

        // setPolyToPoly with four points maps the layer corners onto the perspective points scaled
        // by the layer size; the matrix only affects this draw, so the cache stays valid.
        if (perspectiveEnabled && !tempDisablePerspective) {//apply the perspective distortion
            Matrix matrix = new Matrix();
            float[] src = new float[8];
            src[0] = 0;
            src[1] = 0;
            src[2] = width_f;
            src[3] = 0;
            src[4] = width_f;
            src[5] = height_f;
            src[6] = 0;
            src[7] = height_f;

            float[] dst = new float[8];
            dst[0] = width_f * perspectivePoint1.x;
            dst[1] = height_f * perspectivePoint1.y;
            dst[2] = width_f * perspectivePoint2.x;
            dst[3] = height_f * perspectivePoint2.y;
            dst[4] = width_f * perspectivePoint3.x;
            dst[5] = height_f * perspectivePoint3.y;
            dst[6] = width_f * perspectivePoint4.x;
            dst[7] = height_f * perspectivePoint4.y;

            matrix.setPolyToPoly(src, 0, dst, 0, 4);
            canvas.concat(matrix);

        }
        // camera shows the front face. camera2 has the same rotation pushed back by the depth and
        // is stepped forward slice by slice in the perspective loop.
        Camera camera = new Camera();
        camera.rotateY(clipAngle(RotationY, true));
        camera.rotateX(clipAngle(RotationX, true));

        Camera camera2 = new Camera();
        camera2.rotateY(clipAngle(RotationY, true));
        camera2.rotateX(clipAngle(RotationX, true));
        camera2.translate(0, 0, depth_f);


        canvas.save();
        applyCamera(canvas, camera);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);

        // The source is loaded only when a rebuild is flagged; if loading fails, currBitmap stays
        // null and the red placeholder is drawn.
        if (need_redraw && currBitmap == null) {//loads the bitmap from the image source
            loadResources();
        }

        if (validImage(currBitmap)) {//has bitmap to display

            // Rebuilding waits until no drag runs; during a drag the previous cache is drawn
            // stretched to the current size.
            if (need_redraw && dragID == -1) {
                // The cache is width_f by height_f times the render scale, truncated; the scale
                // set on tmpCanvas lets the drawing below work in layer units.
                bitmap_cache = Bitmap.createBitmap((int) (width_f * getRenderScaleF()), (int) (height_f * getRenderScaleF()), Bitmap.Config.ARGB_8888);

                tmpCanvas = new Canvas();
                tmpCanvas.setBitmap(bitmap_cache);
                tmpCanvas.save();
                tmpCanvas.scale(getRenderScaleF(), getRenderScaleF());
                paint.setFilterBitmap(true);
                paint.setDither(true);
                boundsToDraw = new RectF(0, 0, width_f, height_f);
                RectF inputPortion = bitmapPortion; //relative portion in percent

                // The source is drawn into the rotated bounding box while the canvas is rotated by
                // the same angle, so the result fills the layer. The flip scale is set before the
                // rotation, so points are rotated first and then mirrored about the layer's center
                // lines.
                bmpRegion = rotateRect(boundsToDraw, bitmapInRotation);
                absoluteRegion = absolutePortion(inputPortion, currBitmap.getWidth(), currBitmap.getHeight());
                tmpCanvas.save();
                tmpCanvas.scale((flipHor ? -1 : 1), (flipVer ? -1 : 1), boundsToDraw.centerX(), boundsToDraw.centerY());
                tmpCanvas.rotate(bitmapInRotation, boundsToDraw.centerX(), boundsToDraw.centerY());
                paint.setColorFilter(currColorFilter);
                // The color filter from applyEffects is set only for this draw, so later passes
                // over the cache do not apply it again.
                tmpCanvas.drawBitmap(currBitmap, absoluteRegion, bmpRegion, paint);
                paint.setColorFilter(null);

                Paint paintErase = new Paint(Paint.ANTI_ALIAS_FLAG);
                paintErase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));


                // Circular crop erases the corners of an oval fitted to the rotated box, in the
                // same flipped and rotated frame as the source.
                if (circularCrop) {
                    tmpCanvas.drawPath(getOvalPath(rotateRect(boundsToDraw, bitmapInRotation)), paintErase);
                }

                // Erase and restore masks are laid out over the whole uncropped image. With a
                // 200-unit wide bmpRegion and a crop from 25 to 75 percent, the scale is 2. The
                // full image then spans 400 units and starts 100 units left of the region, which
                // is 25 percent of 400.
                if (bmpMasks != null) {

                    tmpCanvas.save();//for custom erase and restore masks
                    tmpCanvas.translate(bmpRegion.left, bmpRegion.top);
                    tmpCanvas.scale(100f / inputPortion.width(), 100f / inputPortion.height());//scaling the portion to be masked
                    tmpCanvas.translate((inputPortion.left / 100f) * (-1) * bmpRegion.width(), (inputPortion.top / 100f) * (-1) * bmpRegion.height());//translating the portion to be masked

                    Paint paintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paintMask.setStyle(Paint.Style.STROKE);
                    ImageEraseView.drawMasks(tmpCanvas, paintMask, bmpMasks, bmpRegion, null);
                    tmpCanvas.restore();

                }

                // Pops the flip and rotation, so the bezier mask is drawn in plain layer units.
                tmpCanvas.restore();

                if (bezierMaskEnabled) {
                    if (bezierMaskPath == null)
                        recreateBezierMaskPath();
                    // The stored rectangle is mapped onto the layer: a path point p lands at (p
                    // minus the rectangle corner) times layer size over rectangle size. A layer
                    // whose width has doubled since the mask was set stretches the mask to match.
                    if (bezierMaskPath != null && commonFuncs.isValidRect(bezierMaskRect)) {
                        tmpCanvas.save();
                        tmpCanvas.scale(width_f / bezierMaskRect.width(), height_f / bezierMaskRect.height());
                        tmpCanvas.translate(-1 * bezierMaskRect.left, -1 * bezierMaskRect.top);

                        // With bezierMaskIn the path interiors are erased. Otherwise everything inside
                        // bezierMaskRect but outside the paths is erased.
                        if (bezierMaskIn) {
                            for (Path path : bezierMaskPath) {
                                tmpCanvas.drawPath(path, paintErase);
                            }
                        } else
                            tmpCanvas.drawPath(commonFuncs.invertPath(bezierMaskPath, bezierMaskRect.left, bezierMaskRect.top, bezierMaskRect.right, bezierMaskRect.bottom), paintErase);
                        tmpCanvas.restore();
                    }
                }

                // Pops the render-scale transform from the start of the rebuild. From here on
                // tmpCanvas draws in cache pixels, which is why the texture matrix multiplies by
                // renderScaleF.
                try {
                    tmpCanvas.restore();
                } catch (IllegalStateException ex) {

                }

                // Once the cache exists the source is not needed for drawing; the next rebuild
                // reloads it because currBitmap is null.
                if (renderMode)//free up memory from the full-size original bitmap!
                    currBitmap = null;


                if (textureSrc.checkValid() && textureBmp == null)
                    loadTexture();

                // The texture is painted through the alpha of the cache, so it covers the shape's
                // own pixels and nothing outside its silhouette.
                if (textureBmp != null && textureSrc.checkValid()) {
                    tmpCanvas.setBitmap(null);
                    tmpCanvas = new Canvas();
                    Bitmap shapeMask = bitmap_cache.extractAlpha();
                    BitmapShader bmpShader = new BitmapShader(textureBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    Matrix newMatrix = new Matrix();
                    float scaleWidth = width_f / (float) textureBmp.getWidth();
                    float scaleHeight = height_f / (float) textureBmp.getHeight();
                    // The base scale fits the texture bitmap to the layer size. With the aspect kept
                    // both axes take the smaller scale; otherwise each axis is stretched.
                    if (textureMaintainAspect)
                        newMatrix.preScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight));
                    else
                        newMatrix.preScale(scaleWidth, scaleHeight);
                    // textureScale 10 gives a factor of 1; with renderScaleF 2 and textureScale 15
                    // the texture is enlarged 3 times on top of the fit.
                    newMatrix.postScale(textureScale * renderScaleF / 10f, renderScaleF * textureScale / 10f);
                    bmpShader.setLocalMatrix(newMatrix);


                    Paint paintTexture = new Paint(paint);
                    paintTexture.setFilterBitmap(true);
                    paintTexture.setShader(bmpShader);
                    tmpCanvas.setBitmap(bitmap_cache);
                    tmpCanvas.drawBitmap(shapeMask, 0, 0, paintTexture);
                }

                // The remove-color pass runs after texturing, so it tests the textured colors.
                if (removeColorEnabled) {

                    MakeTransparent(bitmap_cache);

                    // The blur radius is scaled like the rest of the cache: 4 at render scale 2
                    // becomes 8 pixels.
                    if (removeColorBlur != 0) {
                        bitmap_cache = blurMask(bitmap_cache, (int) (removeColorBlur * getRenderScaleF()));
                        tmpCanvas.setBitmap(bitmap_cache);
                    }

                }

                // Stroke and shadow are built before the color overlay; both use only alpha, so
                // the overlay does not change them.
                if (getStrokeEnabled()) {
                    bitmap_stroke = updateStroke(bitmap_cache, getRenderScaleF());
                }

                if (shadow_enabled) {
                    // With a stroke, the shadow is cast from the stroke bitmap, which already
                    // holds the whole dilated silhouette.
                    if (getStrokeEnabled() && bitmap_stroke != null) {
                        bitmap_shadow = updateShadow(bitmap_stroke, getRenderScaleF());
                    } else
                        bitmap_shadow = updateShadow(bitmap_cache, getRenderScaleF());
                }

                if (colorOverlayEnabled) {
                    Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                    Rect src = new Rect(0, 0, bitmap_cache.getWidth(), bitmap_cache.getHeight());

                    // SRC_ATOP draws the overlay only where the cache already has alpha and keeps
                    // that alpha, so the shape is recolored without growing.
                    if (colorOverlayFillType == FILL_TYPE_COLOR) {
                        colorPaint.setColor(colorOverlayColor);
                    } else if (colorOverlayFillType == FILL_TYPE_GRADIENT) {
                        colorPaint.setShader(colorOverlayGradient.getShader(src));
                    }

                    colorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    tmpCanvas.drawRect(src, colorPaint);

                }

                // Emboss and the automatic 3D fill sample the cache after the overlay, so they
                // carry its colors; the inner shadow only uses its alpha.
                if (shadow_inner_enabled) {
                    bitmap_inner_shadow = updateInnerShadow(bitmap_cache, getRenderScaleF());
                }

                if (EmbossEnabled) {
                    bitmap_emboss = EmbossImage(bitmap_cache, getRenderScaleF(), false);
                }

                if (threeDEnabled) {
                    bitmap_3d_cache = EmbossImage(bitmap_cache, getRenderScaleF(), true);
                }


                // Cleared only after a full rebuild; while dragging it stays set, so the rebuild
                // happens on release.
                need_redraw = false;
            }


            if (!hidden && validImage(bitmap_cache)) {
                paint.setFilterBitmap(true);
                paint.setDither(true);


                //draw the shadow
                if (shadow_enabled && dragID != DRAGGING_HANDLE_RESIZOR && dragID != DRAGGING_HANDLE_HEIGHTOR && dragID != DRAGGING_HANDLE_WIDTHOR) {

                    // The shadow is skipped during resize drags. The color filter replaces its
                    // colors with the opaque shadow color, and the paint alpha carries the shadow
                    // color's alpha. When opacity is included and not 100, applyAlphaToPaint
                    // replaces that alpha.
                    Paint paintShadow = new Paint();
                    paintShadow.setColorFilter(new PorterDuffColorFilter(solidColor(shadow_color), PorterDuff.Mode.SRC_ATOP));
                    paintShadow.setAlpha(Color.alpha(shadow_color));

                    if (isShapeOpacityShadowInclude()) {
                        applyAlphaToPaint(paintShadow);
                    }
                    paintShadow.setFilterBitmap(true);
                    paintShadow.setDither(true);
                    paintShadow.setAntiAlias(true);

                    // With 3D on, the shadow is drawn from behind the extrusion: camera2 for
                    // perspective or the full oblique offset for oblique. The front camera is set
                    // again after the shadow.
                    if (threeDEnabled) {//the shadow is cast from the back of the 3D depth
                        canvas.restore();
                        canvas.save();
                        if (threeDViewType == threeD_TYPE_PERSPECTIVE) {
                            applyCamera(canvas, camera2);
                        } else if (threeDViewType == threeD_TYPE_OBLIQUE) {
                            PointF offsetBy = new PointF((float) Math.cos(Math.toRadians(threeDObliqueAngle)) * depth_f, (float) Math.sin(Math.toRadians(threeDObliqueAngle)) * -1 * depth_f);
                            canvas.translate(offsetBy.x, offsetBy.y);
                        }
                    }

                    canvas.save();

                    canvas.translate(shadow_dx, shadow_dy);

                    // The shadow bitmap is padded by the shadow padding plus the stroke radius
                    // when a stroke exists, so its destination grows by the same amount on each
                    // side.
                    int newPaddingShadow = strokeEnabled ? shadow_padding + strokeRadius : shadow_padding;

                    Rect shadowSrc = new Rect(0, 0, bitmap_shadow.getWidth(), bitmap_shadow.getHeight());
                    final RectF shadowDst = new RectF(-newPaddingShadow, -newPaddingShadow, width_f + newPaddingShadow, height_f + newPaddingShadow);

                    canvas.drawBitmap(bitmap_shadow, shadowSrc, shadowDst, paintShadow);
                    canvas.restore();

                    if (threeDEnabled) {
                        canvas.restore();
                        canvas.save();
                        applyCamera(canvas, camera);
                    }


                }

                if (threeDEnabled) {
                    // Side slices use bitmap_3d_cache darkened by a black SRC_ATOP filter; darken
                    // 30 gives alpha 66 of 255.
                    Paint bitmapPaint = new Paint();
                    bitmapPaint.setAntiAlias(true);
                    bitmapPaint.setDither(true);
                    bitmapPaint.setFilterBitmap(true);
                    int darkColor = Color.argb((int) ((threeDDepthDarken / 100f) * 220), 0, 0, 0);

                    applyAlphaToPaint(bitmapPaint);

                    bitmapPaint.setColorFilter(new PorterDuffColorFilter(darkColor, PorterDuff.Mode.SRC_ATOP));


                    // deltaZ is the step per slice and count_cam the slice count: with a 50 px
                    // depth, quality 1 gives 50 slices and quality 2 gives 100 at half-pixel
                    // steps.
                    float deltaZ = 1.0f / Math.max(threeDQuality, 1);
                    int count_cam = (int) Math.ceil(depth_f / deltaZ);

                    Rect sliceSrc = new Rect(0, 0, bitmap_3d_cache.getWidth(), bitmap_3d_cache.getHeight());
                    final RectF sliceDst = new RectF(0, 0, width_f, height_f);

                    final Rect strokeSrc = (!strokeEnabled ? null : new Rect(0, 0, bitmap_stroke.getWidth(), bitmap_stroke.getHeight()));
                    RectF strokeDst = (!strokeEnabled ? null : new RectF(-strokeRadius, -strokeRadius, width_f + strokeRadius, height_f + strokeRadius));

                    Paint colorPaintStroke = new Paint();
                    colorPaintStroke.setAlpha(Color.alpha(strokeColor));
                    applyAlphaToPaint(colorPaintStroke);
                    colorPaintStroke.setFilterBitmap(true);
                    colorPaintStroke.setDither(true);
                    colorPaintStroke.setAntiAlias(true);

                    if (threeDViewType == threeD_TYPE_PERSPECTIVE) {
                        // Drops the front camera. Before every slice camera2 moves forward by
                        // deltaZ, so the slices go from the back toward the front and the last one
                        // lands near depth zero.
                        canvas.restore();

                        for (int i = 0; i < count_cam; i++) {//step the camera towards the front layer
                            canvas.save();
                            camera2.translate(0, 0, -1 * deltaZ);
                            applyCamera(canvas, camera2);

                            if (strokeEnabled && threeDStrokeInclude && strokeDst != null)
                                canvas.drawBitmap(bitmap_stroke, strokeSrc, strokeDst, colorPaintStroke);

                            canvas.drawBitmap(bitmap_3d_cache, sliceSrc, sliceDst, bitmapPaint);
                            canvas.restore();
                        }

                        // The front camera is reapplied for the stroke, face and inner shadow.
                        canvas.save();
                        applyCamera(canvas, camera);

                    } else if (threeDViewType == threeD_TYPE_OBLIQUE) {
                        canvas.save();
                        // offsetBy is the back of the extrusion: angle 45 and depth 50 give about
                        // (35.4, -35.4), up and to the right. The canvas starts there and moves
                        // back by one share per slice, so the last slice sits at the origin under
                        // the face.
                        PointF offsetBy = new PointF((float) Math.cos(Math.toRadians(threeDObliqueAngle)) * depth_f, (float) Math.sin(Math.toRadians(threeDObliqueAngle)) * -1 * depth_f);
                        PointF deltaPointf = invertVector(divideVector(offsetBy, count_cam));
                        canvas.translate(offsetBy.x, offsetBy.y);

                        for (int i = 0; i < count_cam; i++) { //draw in reverse i.e. bottom first
                            canvas.translate(deltaPointf.x, deltaPointf.y);
                            if (strokeEnabled && threeDStrokeInclude && strokeDst != null)
                                canvas.drawBitmap(bitmap_stroke, strokeSrc, strokeDst, colorPaintStroke);

                            canvas.drawBitmap(bitmap_3d_cache, sliceSrc, sliceDst, bitmapPaint);
                        }
                        canvas.restore();

                    }


                }


                // The stroke is drawn under the face, so only the part beyond the silhouette
                // shows, and it is skipped during resize drags. At full opacity it uses the stroke
                // color's alpha; otherwise applyAlphaToPaint sets the layer opacity instead.
                if (strokeEnabled && dragID != DRAGGING_HANDLE_RESIZOR && dragID != DRAGGING_HANDLE_HEIGHTOR && dragID != DRAGGING_HANDLE_WIDTHOR) {
                    Paint strokeColorPaint = new Paint();
                    if (shapeOpacity == 100)
                        strokeColorPaint.setAlpha(Color.alpha(strokeColor));
                    else
                        applyAlphaToPaint(strokeColorPaint);
                    strokeColorPaint.setFilterBitmap(true);
                    strokeColorPaint.setDither(true);
                    strokeColorPaint.setAntiAlias(true);

                    final RectF strokeDst = new RectF(-strokeRadius, -strokeRadius, width_f + strokeRadius, height_f + strokeRadius);
                    canvas.drawBitmap(bitmap_stroke, null, strokeDst, strokeColorPaint);
                }

                // From here every paint draws with anti-aliasing and bitmap filtering forced on.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

                Paint paintTmp = new Paint(Paint.FILTER_BITMAP_FLAG);
                paintTmp.setFilterBitmap(true);
                paintTmp.setDither(true);
                paintTmp.setAntiAlias(true);
                applyAlphaToPaint(paintTmp);

                // The face is the embossed bitmap when emboss is on, otherwise the cache,
                // stretched into the layer rectangle; during a drag this shows the old cache at
                // the new size.
                canvas.drawBitmap(getBitmapToDraw(), null, rect, paintTmp);

                if (shadow_inner_enabled && dragID != DRAGGING_HANDLE_RESIZOR && dragID != DRAGGING_HANDLE_HEIGHTOR && dragID != DRAGGING_HANDLE_WIDTHOR) {

                    // The inner shadow is recolored with the inner color made opaque;
                    // applyAlphaToPaint then applies the layer opacity when it is not 100.
                    Paint paintInnerShadow = new Paint();
                    paintInnerShadow.setColorFilter(new PorterDuffColorFilter(solidColor(shadow_inner_color), PorterDuff.Mode.SRC_ATOP));
                    paintInnerShadow.setAlpha(Color.alpha(shadow_inner_color));

                    applyAlphaToPaint(paintInnerShadow);

                    paintInnerShadow.setFilterBitmap(true);
                    paintInnerShadow.setDither(true);
                    paintInnerShadow.setAntiAlias(true);

                    canvas.drawBitmap(bitmap_inner_shadow, null, rect, paintInnerShadow);
                }
            }

        } else if (!hidden) {

            // Without a usable source, a red box with a white cross is drawn in place of the
            // layer.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#f44336"));
            canvas.drawRect(rect, paint);

            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(3);
            canvas.drawLine(width_f * 0.3f, height_f * 0.3f, width_f * 0.7f, height_f * 0.7f, paint);
            canvas.drawLine(width_f * 0.3f, height_f * 0.7f, width_f * 0.7f, height_f * 0.3f, paint);

        }
        // These restores pop the camera level and then the outer perspective level.
        canvas.restore();
        canvas.restore();

        // The frame and handles are drawn after the restores, in plain view coordinates, and never
        // in render mode.
        if (isSelected && !renderMode && !hidden) {
            canvas.drawRect(0, 0, width_f, height_f, paintSelectedBorder);
            canvas.drawRect(0, 0, width_f, height_f, paintSelected);
            drawHandles(canvas);
        }


    }


    /**
     * Counts fully transparent rows from the bottom: a bitmap of height 100 whose lowest visible
     * row is 89 gives 10. A bitmap with no visible pixel gives 0.
     */
    private int getBitmapBottomPadding(Bitmap src) {
        int width = src.getWidth(), height = src.getHeight();
        int[] rowPixels = new int[width];
        for (int y = height - 1; y >= 0; y--) {
            src.getPixels(rowPixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (Color.alpha(rowPixels[x]) != 0) {
                    return height - (y + 1);
                }
            }
        }

        return 0;

    }

    /**
     * Forces full alpha, so the shadow color filters recolor without fading; the shadow's alpha is
     * applied separately through the paint.
     */
    int solidColor(int argb) {
        return Color.argb(255, Color.red(argb), Color.green(argb), Color.blue(argb));
    }

    /**
     * Index of the first row with any visible pixel, or 0 when there is none; together with
     * getBitmapBottomPadding it bounds the 3D gradient to the visible content.
     */
    private int getBitmapTopPadding(Bitmap src) {
        int width = src.getWidth(), height = src.getHeight();
        int[] rowPixels = new int[width];
        for (int y = 0; y < height; y++) {
            src.getPixels(rowPixels, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (Color.alpha(rowPixels[x]) != 0) {
                    return y;
                }
            }
        }

        return 0;

    }

    /**
     * Reused by applyCamera so no matrix is allocated per call; the bundle constructor replaces it
     * with a fresh one.
     */
    Matrix mMatrix = new Matrix();

    void applyCamera(Canvas canvas, Camera camera) {
        // Turns the camera rotation into a matrix pivoted on the view center: the content is moved
        // so the center sits at the origin, rotated, and moved back. The offsets use integer
        // division, so a 301 px wide view pivots at 150.
        camera.getMatrix(mMatrix);
        mMatrix.preTranslate(-(getWidth() - getPaddingLeft() - getPaddingRight()) / 2,
                -(getHeight() - getPaddingTop() - getPaddingBottom()) / 2);
        mMatrix.postTranslate((getWidth() - getPaddingLeft() - getPaddingRight()) / 2,
                (getHeight() - getPaddingTop() - getPaddingBottom()) / 2);
        canvas.concat(mMatrix);
    }

    PointF invertVector(PointF vector) {
        return new PointF(-1 * vector.x, -1 * vector.y);
    }

    PointF divideVector(PointF vector, int divisor) {
        // onDraw passes count_cam here, which is at least 1.
        return new PointF(vector.x / divisor, vector.y / divisor);
    }

    private int clipAngle(int angle, boolean _3d) {
        // A temporary disable returns 0 first. Oblique 3D ignores camera rotations entirely, and
        // perspective 3D limits them to plus or minus 80, so 95 becomes 80. Without 3D the angle
        // passes unchanged.
        if((_3d && tempDisable3DRots) || (!_3d && tempDisableRot))
            return 0;

        int max = 80;
        if (threeDEnabled) {
            if (threeDViewType == threeD_TYPE_OBLIQUE)
                return 0;
            if (threeDViewType == threeD_TYPE_PERSPECTIVE) {

                if (angle > max) {
                    angle = max;
                } else if (angle < -max) {
                    angle = -max;
                }
            }
        }

        return angle;
    }

    boolean validImage(Bitmap bmp) {
        // A recycled or zero-sized bitmap counts as missing, which sends onDraw to the
        // placeholder.
        return (bmp != null && !bmp.isRecycled() && bmp.getWidth() > 0 && bmp.getHeight() > 0);
    }

    public int get3dRotationX() {
        return RotationX;
    }

    public int get3dRotationY() {
        return RotationY;
    }


    public void rotate3d(int value_x, int value_y) {
        // Stores the camera angles; clipAngle limits them when they are drawn.
        RotationX = value_x;
        RotationY = value_y;
        fullRedraw();
    }

    /**
     * @param src  the shape bitmap
     * @param rate the render scale factor
     * @return the stroke bitmap, padded by the stroke radius on each side
     */
    public Bitmap updateStroke(Bitmap src, float rate) {
        // The stroke bitmap is the silhouette grown by the stroke radius and filled with one
        // color; onDraw places it under the face. Its size adds the radius on each side: width_f
        // 100, radius 5 and rate 2 give 220 pixels.
        Bitmap dest = Bitmap.createBitmap((int) ((width_f + strokeRadius * 2) * rate), (int) ((height_f + strokeRadius * 2) * rate), Bitmap.Config.ARGB_8888);
        Bitmap alphaBmp = src.extractAlpha();

        Canvas tmpCanvas = new Canvas(dest);
        tmpCanvas.save();

        Paint tmpPaint = new Paint();
        tmpPaint.setDither(true);
        tmpPaint.setAntiAlias(true);
        // The shape's alpha is copied in, offset by the radius, so the growth has room on every
        // side.
        tmpCanvas.translate(strokeRadius * rate, strokeRadius * rate);
        tmpCanvas.drawBitmap(alphaBmp, new Rect(0, 0, alphaBmp.getWidth(), alphaBmp.getHeight()), new Rect(0, 0, src.getWidth(), src.getHeight()), tmpPaint);

        int width = dest.getWidth(), height = dest.getHeight();

        int[] pixels_stroke = new int[width * height];
        dest.getPixels(pixels_stroke, 0, width, 0, 0, width, height);
        // The dilation is separable: a vertical maximum followed by a horizontal one equals the
        // maximum over a square window, so corners come out square. iterate is the half-width in
        // pixels; radius 2 at rate 1 reads 2 pixels each way, a 5 by 5 window.
        int iterate = (int) Math.max(1, strokeRadius * rate);
        //pass 1: vertical dilation of the alpha, kept in the red channel


        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int startAlpha = Color.alpha(pixels_stroke[index]);
                int startG = 255;
                int startB = 255;

                int upY = Math.max(y - iterate, 0), downY = Math.min(y + iterate, height - 1);

                int maxAlpha = startAlpha;
                for (int newY = upY; newY <= downY; newY++) {
                    maxAlpha = Math.max(maxAlpha, Color.alpha(pixels_stroke[newY * width + x]));
                    // Stops early once full alpha is found, since no larger value exists.
                    if (maxAlpha == 255)
                        break;
                }
                // Alpha keeps the original alpha (startAlpha), red holds the vertical maximum, and
                // green and blue are filler.
                pixels_stroke[index] = Color.argb(startAlpha, maxAlpha, startG, startB);
            }

        }

        //pass 2: horizontal dilation of the red channel, kept in the green channel
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int startR = Color.red(pixels_stroke[index]), startA = 255, startB = 255;

                int leftX = Math.max(x - iterate, 0), rightX = Math.min(x + iterate, width - 1);
                int maxR = startR;
                for (int newX = leftX; newX <= rightX; newX++) {
                    maxR = Math.max(maxR, Color.red(pixels_stroke[y * width + newX]));

                    if (maxR == 255)
                        break;
                }


                // Red keeps the result of pass 1 unchanged, so pixels later in the row still read
                // vertical maxima; the new value goes into green.
                pixels_stroke[index] = Color.argb(startA, startR, maxR, startB);
            }

        }

        //pass 3: stroke color with the dilated alpha
        int strokeR = Color.red(strokeColor), strokeG = Color.green(strokeColor), strokeB = Color.blue(strokeColor);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;

                // Every pixel gets the stroke color with the dilated alpha from green; the stroke
                // color's own alpha is applied later by the paint in onDraw.
                pixels_stroke[index] = Color.argb(Color.green(pixels_stroke[index]), strokeR, strokeG, strokeB);

            }

        }
        dest.setPixels(pixels_stroke, 0, width, 0, 0, width, height);
        return dest;
    }


    /**
     * @param src  the shape or stroke bitmap
     * @param rate the render scale factor
     * @return the blurred shadow bitmap, padded by the shadow padding on each side
     */
    public Bitmap updateShadow(Bitmap src, float rate) {
        // The padding grows by the stroke radius when a stroke exists, because src is then the
        // stroke bitmap, which is already larger by that radius on each side. The offset is only
        // the shadow padding, which puts that inner padding in the right place.
        int newPaddingShadow = strokeEnabled ? shadow_padding + strokeRadius : shadow_padding;


        Bitmap dest = Bitmap.createBitmap((int) ((width_f + 2 * newPaddingShadow) * rate), (int) ((height_f + 2 * newPaddingShadow) * rate), Bitmap.Config.ARGB_8888);
        Bitmap alphaBmp = src.extractAlpha();

        Canvas tmpCanvas = new Canvas(dest);
        tmpCanvas.save();

        tmpCanvas.translate(shadow_padding * rate, shadow_padding * rate);
        Paint tmpPaint = new Paint();
        tmpPaint.setDither(true);
        tmpPaint.setAntiAlias(true);


        // The radius is kept above zero. The blur comes from a BlurMaskFilter on the alpha, and
        // the paint's default color is replaced at draw time by the shadow color filter.
        float newRadius = Math.max(.1f, shadow_radius * rate);
        tmpPaint.setMaskFilter(new BlurMaskFilter(newRadius, BlurMaskFilter.Blur.NORMAL));
        tmpCanvas.drawBitmap(alphaBmp, new Rect(0, 0, alphaBmp.getWidth(), alphaBmp.getHeight()), new Rect(0, 0, src.getWidth(), src.getHeight()), tmpPaint);
        return dest;
    }

    /**
     * @param src  the shape bitmap
     * @param rate the render scale factor
     * @return the inner shadow bitmap, of the same size as src
     */
    public Bitmap updateInnerShadow(Bitmap src, float rate) {
        // The mask starts black, and the shape's alpha, shifted by the offset and blurred, is cut
        // out of it. It is therefore opaque outside the shifted shape and fades near its edges.
        Bitmap mask = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888),
                dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888),
                alphaBmp = src.extractAlpha();

        Canvas maskCanvas = new Canvas(mask), destCanvas = new Canvas(dest);

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        float newRadius = Math.max(.1f, shadow_inner_radius * rate);
        maskCanvas.drawColor(Color.BLACK);
        paint.setMaskFilter(new BlurMaskFilter(newRadius, BlurMaskFilter.Blur.NORMAL));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        maskCanvas.translate(shadow_inner_dx * rate, shadow_inner_dy * rate);
        maskCanvas.drawBitmap(alphaBmp, new Rect(0, 0, alphaBmp.getWidth(), alphaBmp.getHeight()), new Rect(0, 0, src.getWidth(), src.getHeight()), paint);

        //now compose the shadow and the actual "alpha" bitmap
        paint.setMaskFilter(null);

        // The result is the shape's alpha, weighted by the inner color's alpha, kept only where
        // the mask remains, along the edges the offset uncovers. With dx = 5 the band shows at the
        // left edge, since the cut-out moved right.
        paint.setAlpha(Color.alpha(shadow_inner_color));
        destCanvas.drawBitmap(alphaBmp, new Rect(0, 0, alphaBmp.getWidth(), alphaBmp.getHeight()), new Rect(0, 0, src.getWidth(), src.getHeight()), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        destCanvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect(0, 0, src.getWidth(), src.getHeight()), paint);

        return dest;
    }


    Bitmap getBitmapToDraw() {
        // Emboss replaces the cache as the face only when its bitmap exists.
        return (EmbossEnabled && bitmap_emboss != null ? bitmap_emboss : bitmap_cache);
    }

    private EmbossMaskFilter getCurrEmbossEffect(float rate) {
        // The light direction comes from the angle: 90 degrees gives about (0, 1). Ambient 70
        // gives 0.7, hardness 20 gives a specular exponent of 1.2, and bevel 40 at rate 1 gives a
        // blur radius of 10, capped at 100.
        double emboss_light_angle_rad = Math.toRadians(EmbossLightAngle);
        return EmbossEnabled ?
                new EmbossMaskFilter(new float[]{(float) (-1 * Math.cos(emboss_light_angle_rad)), (float) (Math.sin(emboss_light_angle_rad)), EmbossIntensity / 100f}, EmbossAmbient / 100f, EmbossHardness * 6f / 100f, Math.min(100, EmbossBevel * rate * 25f / 100f))
                : null;
    }


    private EmbossMaskFilter getCurr3DEmbossEffect() {
        // Uses the same light direction; lighting shadow 10 gives ambient 0.9, and the blur radius
        // is fixed at 10 regardless of the render scale.
        double emboss_light_angle_rad = Math.toRadians(EmbossLightAngle);

        return threeDLightingEnabled ? new EmbossMaskFilter(new float[]{(float) (-1 * Math.cos(emboss_light_angle_rad)), (float) (Math.sin(emboss_light_angle_rad)), threeDLightingIntensity / 100f}, (100 - threeDLightingShadow) / 100f, threeDLightingSpecularHardness * 6f / 100f, 10) : null;

    }

    public Bitmap EmbossImage(Bitmap src, float rate, boolean threeDF) {
        // Paints the shape's alpha mask through an emboss filter. The shader is the source itself,
        // so colors stay as in the cache. For 3D slices with a manual color, the fill is a plain
        // color or a gradient spanning only the visible rows.
        Bitmap embossedImage = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Bitmap mask_bmp = src.extractAlpha(new Paint(Paint.ANTI_ALIAS_FLAG), null);
        Canvas tmpCanvas = new Canvas(embossedImage);

        Paint embossPaint = new Paint();
        embossPaint.setMaskFilter((threeDF ? getCurr3DEmbossEffect() : getCurrEmbossEffect(rate)));
        embossPaint.setDither(true);
        embossPaint.setAntiAlias(true);
        embossPaint.setFilterBitmap(true);

        if (!threeDF || threeDDepthColorAutomatic) {
            embossPaint.setShader(new BitmapShader(src, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        } else {
            if (threeDDepthFillType == FILL_TYPE_COLOR)
                embossPaint.setColor(threeDDepthColorFill);
            else if (threeDDepthFillType == FILL_TYPE_GRADIENT) {
                Rect src_fill = new Rect(0, getBitmapTopPadding(src), src.getWidth(), src.getHeight() - getBitmapBottomPadding(src));
                embossPaint.setShader(threeDDepthGradientFill.getShader(src_fill));
            }
        }

        // On Android O and later the lighting filter is removed for a manual gradient 3D fill, so
        // those slices are a flat gradient.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && threeDF && !threeDDepthColorAutomatic && threeDDepthFillType == FILL_TYPE_GRADIENT)
            embossPaint.setMaskFilter(null);

        tmpCanvas.drawBitmap(mask_bmp, 0, 0, embossPaint);

        return embossedImage;
    }

    Bitmap screenBlend(Bitmap src1, Bitmap src2) {

        int width = src1.getWidth(), height = src1.getHeight();
        int r1, g1, b1;

        Bitmap outp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int p1 = src1.getPixel(x, y);
                int p2 = src2.getPixel(x, y);

                r1 = Color.red(p1);
                g1 = Color.green(p1);
                b1 = Color.blue(p1);
                int sR = 255 - ((255 - r1) * (255 - Color.red(p2))) / 255;
                int sG = 255 - ((255 - g1) * (255 - Color.green(p2))) / 255;
                int sB = 255 - ((255 - b1) * (255 - Color.blue(p2))) / 255;
                pixels[y * width + x] = Color.argb(Color.alpha(p2), sR, sG, sB);
            }

        outp.setPixels(pixels, 0, width, 0, 0, width, height);
        return outp;
    }


    public int getEmbossAmbient() {
        return EmbossAmbient;
    }

    public int getEmbossBevel() {
        return EmbossBevel;
    }

    public boolean isEmbossEnabled() {
        return EmbossEnabled;
    }

    public int getEmbossHardness() {
        return EmbossHardness;
    }

    public int getEmbossIntensity() {
        return EmbossIntensity;
    }

    public int getEmbossLightAngle() {
        return EmbossLightAngle;
    }


    public void setEmboss(boolean enabled, int lightAngle, int intensity, int ambient, int hardness, int bevel) {
        EmbossEnabled = enabled;
        EmbossLightAngle = lightAngle;
        EmbossIntensity = intensity;
        EmbossAmbient = ambient;
        EmbossHardness = hardness;
        EmbossBevel = bevel;
        fullRedraw();
    }


    public boolean isEmptySticker() {
        return (imgSource.checkValid() && imgSource.getPath().equals("misc/empty") && getShapeType() == ShapeComponent.SHAPE_TYPE_STICKER);
    }

    public int getShapeType() {
        return shapeType;
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    /**
     * Loads the source bitmap from the assets or from a local file
     */
    void loadResources() {

        // An asset folder is searched in listing order for the first file not containing thumb
        // whose longer side reaches the required length; if none does, the first listed file is
        // used. A 300 by 200 layer at render scale 2 needs 600 px, so with 400 and 800 px files
        // listed in that order the 800 px one is taken.
        if (imgSource.checkValid()) {
            if (imgSource.getSourceType() == ImageSource.SourceType.assets) {
                try {

                    String[] listOfFiles = getContext().getAssets().list(imgSource.getPath());
                    int minLengthThreshold = (int) (Math.max(this.width_f, this.height_f) * getRenderScaleF());

                    String path = listOfFiles[0];
                    for (String item : listOfFiles) {
                        if (item.contains("thumb"))
                            continue;

                        int[] dims = commonFuncs.getDimensionsFromAssets(imgSource.getPath() + "/" + item, getContext());

                        // In render mode only the cropped share of the file counts, so a 1000 px
                        // image cropped to 50 percent counts as 500 px.
                        dims[0] *= (renderMode ? bitmapPortion.width() / 100f : 1);
                        dims[1] *= (renderMode ? bitmapPortion.height() / 100f : 1);
                        int maxLength = Math.max(dims[0], dims[1]);
                        if (maxLength >= minLengthThreshold) {
                            path = item;
                            break;
                        }

                    }

                    currBitmap = commonFuncs.loadBitmapFromAsset(getContext(), imgSource.getPath() + "/" + path, 1);

                } catch (Exception e) {
                    // Any failure, including an empty folder, leaves no bitmap, and the
                    // placeholder is drawn.
                    currBitmap = null;
                }
            } else if (imgSource.getSourceType() == ImageSource.SourceType.local_file) {
                try {
                    int[] dims = commonFuncs.getDimensionsFromPath(imgSource.getPath());

                    dims[0] *= (renderMode ? bitmapPortion.width() / 100f : 1);
                    dims[1] *= (renderMode ? bitmapPortion.height() / 100f : 1);

                    // Local files are decoded with a sampling divisor from
                    // commonFuncs.getInSampleSize, comparing the source size (cropped, in render
                    // mode) with the layer size at the render scale.
                    int optimumDivide = commonFuncs.getInSampleSize(dims[0], dims[1], (int) (width_f * getRenderScaleF()), (int) (height_f * getRenderScaleF()));
                    currBitmap = commonFuncs.getBitmapFromPath(imgSource.getPath(), optimumDivide);
                } catch (Exception e) {
                    currBitmap = null;
                }
            }
        } else {
            currBitmap = null;
        }

        // The listener hears about every attempt, successful or not.
        if (layersListener != null)
            layersListener.imageChanged(renderMode);

    }

    float getRenderScaleF() {
        return (renderMode ? renderScaleF : 1);
    }

    //detects whether none of the corners lies inside the container
    boolean isNotVisible() {
        // Without valid working-area info the layer counts as visible. The corners come from the
        // layout bounds and rotation is not considered; Rect.contains treats the right and bottom
        // edges as outside.
        if (!MainActivity.workingAreaInfo.safetyCheck())
            return false;

        Rect visibleArea = new Rect(0, 0, MainActivity.workingAreaInfo.getContainerWidth(), MainActivity.workingAreaInfo.getContainerHeight());

        //check each of the four corners
        Point topLeft = new Point(getLeft(), getTop());
        Point bottomLeft = new Point(getLeft(), getBottom());
        Point topRight = new Point(getRight(), getTop());
        Point bottomRight = new Point(getRight(), getBottom());

        return (!visibleArea.contains(topLeft.x, topLeft.y) && !visibleArea.contains(bottomLeft.x, bottomLeft.y) && !visibleArea.contains(topRight.x, topRight.y) && !visibleArea.contains(bottomRight.x, bottomRight.y));
    }

    /**
     * Moves the shape layer back to the origin when it lies completely outside the container
     */
    public void visibilityCheck() {
        // Only a layer with no corner inside the container is moved, to its origin.
        if (isNotVisible())
            makeMeVisible();
    }

    //make me visible
    private void makeMeVisible() {
        setX(0);
        setY(0);
    }

    /**
     * rearrange the object with respect to the new container size and the previous one
     *
     * @param nX    the current width
     * @param nY    the current height
     * @param prevX the previous width
     * @param prevY the previous height
     */
    public void rearrange(int nX, int nY, int prevX, int prevY) {
        // Zero sizes are rejected before dividing. The position scales with the container: x = 100
        // in a 500 wide container becomes 200 at 1000. The size is left unchanged.
        if (nX == 0 || nY == 0 || prevX == 0 || prevY == 0)
            return;

        float valX = getX();
        float valY = getY();

        float newX = (valX / (prevX) * (nX));
        float newY = (valY / (prevY) * (nY));
        setX(newX);
        setY(newY);
    }

    //draws the handles
    void drawHandles(Canvas canvas) {

        //draw the resize ball
        canvas.drawCircle(resizor.x, resizor.y, getBigRadius(), paintHandlesBorder);
        // The handle being dragged is drawn in the highlight color.
        canvas.drawCircle(resizor.x, resizor.y, getBigRadius(), dragID == DRAGGING_HANDLE_RESIZOR ? paintHandlesHighlight : paintHandles);

        //draw the rotation handle

        canvas.drawArc(new RectF(rotator.x - getBigRadius(), rotator.y - getBigRadius(), rotator.x + getBigRadius(), rotator.y + getBigRadius()), 75, 120, false, paintHandleRotateBorder);
        // Drawn over the wider border arc just before it; both start at 75 degrees and sweep 120.
        canvas.drawArc(new RectF(rotator.x - getBigRadius(), rotator.y - getBigRadius(), rotator.x + getBigRadius(), rotator.y + getBigRadius()), 75, 120, false, paintHandleRotate);

        // The small handles appear only when the layer has room for them, matching the hit test in
        // OnCustomTouchEvent.
        if (enoughRoomWidthor()) {
            canvas.drawCircle(widthor.x, widthor.y, smallBallRadius, paintHandlesBorder);
            canvas.drawCircle(widthor.x, widthor.y, smallBallRadius, dragID == DRAGGING_HANDLE_WIDTHOR ? paintHandlesHighlight : paintHandles);
        }
        if (enoughRoomHeightor()) {
            canvas.drawCircle(heightor.x, heightor.y, smallBallRadius, paintHandlesBorder);
            canvas.drawCircle(heightor.x, heightor.y, smallBallRadius, dragID == DRAGGING_HANDLE_HEIGHTOR ? paintHandlesHighlight : paintHandles);
        }


    }

    public void tempDisableRotations(boolean rot,boolean rot3d, boolean perspective){
        // Reapplying the current angle makes rotateShape show the view at 0 while keeping angle;
        // the 3D and perspective switches take effect at the next onDraw.
        tempDisablePerspective = perspective;
        tempDisableRot = rot;
        tempDisable3DRots = rot3d;
        if(tempDisableRot)
            rotateShape(angle);
        invalidate();

    }

    public void restoreRotations(){
        // Only the view rotation needs reapplying; the other switches are read again in onDraw.
        tempDisable3DRots = false;
        tempDisablePerspective = false;
        if(tempDisableRot ){
            tempDisableRot = false;
            rotateShape(angle);
        }

        invalidate();
    }

    private static Bitmap getBitmapFromAsset(Context context, String strName) {

        AssetManager assetManager = context.getAssets();
        try {
            InputStream istr = assetManager.open(strName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            istr.close();

            return bitmap;
        } catch (IOException e) {
            return null;
        }

    }

    private int colorDist(int r1, int g1, int b1, int r2, int g2, int b2) {
        int Y1 = (int) (0.299 * r1 + 0.587 * g1 + 0.114 * b1);
        int U1 = (int) (128 - 0.169 * r1 - 0.331 * g1 + 0.5 * b1);
        int V1 = (int) (128 + 0.5 * r1 - 0.419 * g1 - 0.081 * b1);

        int Y2 = (int) (0.299 * r2 + 0.587 * g2 + 0.114 * b2);
        int U2 = (int) (128 - 0.169 * r2 - 0.331 * g2 + 0.5 * b2);
        int V2 = (int) (128 + 0.5 * r2 - 0.419 * g2 - 0.081 * b2);
        float wY = 1.4f, wU = 0.8f;
        double wV = 0.8;

        int dist = (int) (wY * (Y1 - Y2) * (Y1 - Y2) + wU * (U1 - U2) * (U1 - U2) + wV * (V1 - V2) * (V1 - V2));
        return dist;
    }

    private int colorDist2(int r1, int g1, int b1, int r2, int g2, int b2) {
        // Squared, weighted RGB distance whose red and blue weights depend on the mean red level;
        // MakeTransparent compares it with the squared tolerance. Pure red against (245, 0, 0) has
        // mean 250 and red difference 10, giving (2 + 250/256) * 100 = 297, well within tolerance
        // 100 (10000).
        float rmean = (r1 + r2) / 2.0f;
        int r = r1 - r2;
        int g = g1 - g2;
        int b = b1 - b2;
        return (int) ((2 + rmean / 256f) * (r * r) + 4 * g * g + (2 + (255f - rmean) / 256f) * b * b);
    }

    /**
     * color is an ARGB color. tolerance is compared squared against colorDist2, so a tolerance of
     * 100 accepts a distance of up to 10000.
     */
    public static class ColorTolerance {
        public int color, tolerance;

        public ColorTolerance(int color, int tolerance) {
            this.color = color;
            this.tolerance = tolerance;
        }

        ColorTolerance copy() {
            return new ColorTolerance(color, tolerance);
        }
    }

    /**
     * Sets the width and height of the shape layer, at least the minimum width and height.
     *
     * @param new_width_f  the width of the shape layer
     * @param new_height_f the height of the shape layer
     */
    public void setDims(float new_width_f, float new_height_f) {
        // Clamping and the rebuild happen only when a value differs; requestLayout lets onMeasure
        // report the new size.
        if (this.width_f != new_width_f || this.height_f != new_height_f) {
            this.width_f = Math.max(min_width, new_width_f);
            this.height_f = Math.max(min_height, new_height_f);
            requestLayout();

            fullRedraw();
        }
    }


    void setNewImgSrc(ImageSource sourceI, int typeI) { //set the new image source

        // Erase masks are always dropped. The loaded bitmap is kept when the path and asset-folder
        // flag match, so re-applying the same source does not reload it. Only need_redraw is set;
        // no invalidate is issued here.
        ImageSource prevSrc = imgSource.copy();
        bmpMasks = null;

        imgSource = sourceI; //set new image source

        shapeType = typeI;

        if (!commonFuncs.compareStrings(prevSrc.getPath(), sourceI.getPath()) || prevSrc.isAssetFolder() != sourceI.isAssetFolder())
            currBitmap = null;


        need_redraw = true;
    }

    void setNewImgCropFromBundle(Bundle cropInfoI) {
        // Crop, rotation, circular flag and flips all come from the bundle; like setNewImgSrc,
        // this only flags a rebuild.
        CropInfo info = new CropInfo(cropInfoI);
        bitmapPortion = info.getPortion();
        bitmapInRotation = info.getRot();
        circularCrop = info.isCircular();
        flipHor = info.isFlipH();
        flipVer = info.isFlipV();

        need_redraw = true;
    }


    @Deprecated
    void setNewImgSrc(int fileTypeI, String fileSrcI, int typeI) { //with old data (data without src id)
        // A null or empty name gives an empty source and keeps the current shape type. Types 1 and
        // 2 build the source with the two ImageSource constructors, and any other type changes
        // nothing.
        if (fileSrcI == null || fileSrcI.isEmpty()) {

            setNewImgSrc(new ImageSource(), shapeType);
            return;
        }

        if (fileTypeI == 1)
            setNewImgSrc(new ImageSource(fileSrcI, true), typeI);
        else if (fileTypeI == 2)
            setNewImgSrc(new ImageSource(fileSrcI), typeI);


    }

    private Bundle geometryToBundle(float prevX, float prevY, float prevWidth, float prevHeight, int prevAngle) {
        // Writes the same position, size, rotation and container keys as saveToBundle, plus a
        // marker that makes applyBundle restore only the geometry. The values passed in are those
        // from before the gesture.
        Bundle tmpBundle = new Bundle();
        tmpBundle.putBoolean("8PDnq", true);
        tmpBundle.putString("shapeReference", reference);

        tmpBundle.putString("shapeRotation", String.valueOf(prevAngle));
        tmpBundle.putInt("shapeX", (int) prevX);
        tmpBundle.putInt("shapeY", (int) prevY);
        tmpBundle.putString("shapeWidth", String.valueOf(prevWidth));
        tmpBundle.putString("shapeHeight", String.valueOf(prevHeight));

        tmpBundle.putInt("shapeOldContainerWidth", MainActivity.workingAreaInfo.getContainerWidth());
        tmpBundle.putInt("shapeOldContainerHeight", MainActivity.workingAreaInfo.getContainerHeight());
        return tmpBundle;
    }

    public Bundle saveToBundle() {
        // Width, height and rotation are stored as strings and the position as truncated ints. The
        // container size is saved so applyBundle can rescale.
        Bundle tmpBundle = new Bundle();
        tmpBundle.putString("shapeReference", reference);

        tmpBundle.putString("shapeRotation", String.valueOf(angle));
        tmpBundle.putInt("shapeX", (int) this.getX());
        tmpBundle.putInt("shapeY", (int) this.getY());
        tmpBundle.putString("shapeWidth", String.valueOf(this.width_f));
        tmpBundle.putString("shapeHeight", String.valueOf(this.height_f));

        tmpBundle.putInt("shapeOldContainerWidth", MainActivity.workingAreaInfo.getContainerWidth());
        tmpBundle.putInt("shapeOldContainerHeight", MainActivity.workingAreaInfo.getContainerHeight());
        tmpBundle.putInt("shapeImageShapeType", shapeType);

        // A hide made by hideTemp is saved as visible.
        tmpBundle.putBoolean("objectHidden", (hidden && !tmpHidden));
        tmpBundle.putBoolean("objectLocked", locked);

        tmpBundle.putBoolean("shapeImageSrcV2", true);
        tmpBundle.putBundle("shapeImageSrc", imgSource.toBundle());
        tmpBundle.putBundle("shapeImageCropInfo", CropInfo.makeBundle(getBitmapPortion(false), getBitmapInRotation(), isBitmapCircularCrop(), flipHor, flipVer));
        tmpBundle.putInt("shapeShadowColor", shadow_color);
        tmpBundle.putString("shapeShadowRadius", String.valueOf(shadow_radius));

        tmpBundle.putInt("shapeShadowDx", shadow_dx);
        tmpBundle.putInt("shapeShadowDy", shadow_dy);
        tmpBundle.putBoolean("shapeShadowEnabled", shadow_enabled);

        tmpBundle.putInt("shapeInnerColor", shadow_inner_color);
        tmpBundle.putInt("shapeInnerRadius", shadow_inner_radius);

        tmpBundle.putInt("shapeInnerDx", shadow_inner_dx);
        tmpBundle.putInt("shapeInnerDy", shadow_inner_dy);
        tmpBundle.putBoolean("shapeInnerEnabled", shadow_inner_enabled);

        tmpBundle.putBoolean("shapeEmbossEnabled", isEmbossEnabled());
        tmpBundle.putInt("shapeEmbossLightAngle", getEmbossLightAngle());
        tmpBundle.putInt("shapeEmbossIntensity", getEmbossIntensity());
        tmpBundle.putInt("shapeEmbossAmbient", getEmbossAmbient());
        tmpBundle.putInt("shapeEmbossHardness", getEmbossHardness());
        tmpBundle.putInt("shapeEmbossBevel", getEmbossBevel());

        tmpBundle.putBoolean("shapeStrokeEnabled", strokeEnabled);
        tmpBundle.putInt("shapeStrokeWidth", strokeRadius);
        tmpBundle.putInt("shapeStrokeColor", strokeColor);

        tmpBundle.putBoolean("shapeColorOverlayEnabled", colorOverlayEnabled);
        tmpBundle.putInt("shapeColorOverlayColor", colorOverlayColor);
        tmpBundle.putInt("sCOfT", colorOverlayFillType);
        tmpBundle.putString("sCOG", colorOverlayGradient.convertToStringV2());

        tmpBundle.putInt("shapeRotationX", RotationX);
        tmpBundle.putInt("shapeRotationY", RotationY);
        tmpBundle.putBoolean("shapeRemoveColorEnabled", isRemoveColorEnabled());
        // Tolerances are flattened into alternating color and tolerance strings, the format
        // setRemoveColorOptionsPacked reads.
        ArrayList<String> colors = new ArrayList<>();
        for (ColorTolerance tolerance : removeColorColors) {
            colors.add(String.valueOf(tolerance.color));
            colors.add(String.valueOf(tolerance.tolerance));
        }
        tmpBundle.putStringArrayList("shapeRemoveColorCT", colors);
        tmpBundle.putInt("shapeRemoveColorBlur", getRemoveColorBlur());

        tmpBundle.putInt("shapeOpacity", getShapeOpacity());
        tmpBundle.putBoolean("shapeOpacityShadowInclude", isShapeOpacityShadowInclude());

        tmpBundle.putBoolean("shapePerspectiveEnabled", isPerspectiveEnabled());
        tmpBundle.putInt("shapePerspectiveP1X", (int) (perspectivePoint1.x * floatPrecision));
        tmpBundle.putInt("shapePerspectiveP2X", (int) (perspectivePoint2.x * floatPrecision));
        tmpBundle.putInt("shapePerspectiveP3X", (int) (perspectivePoint3.x * floatPrecision));
        tmpBundle.putInt("shapePerspectiveP4X", (int) (perspectivePoint4.x * floatPrecision));

        tmpBundle.putInt("shapePerspectiveP1Y", (int) (perspectivePoint1.y * floatPrecision));
        tmpBundle.putInt("shapePerspectiveP2Y", (int) (perspectivePoint2.y * floatPrecision));
        tmpBundle.putInt("shapePerspectiveP3Y", (int) (perspectivePoint3.y * floatPrecision));
        tmpBundle.putInt("shapePerspectiveP4Y", (int) (perspectivePoint4.y * floatPrecision));


        tmpBundle.putBoolean("shapeThreeDEnabled", isThreeDEnabled());
        tmpBundle.putInt("shapeThreeDViewType", getThreeDViewType());
        tmpBundle.putInt("shapeThreeDDepth", getThreeDDepth());
        tmpBundle.putInt("shapeThreeDDepthFillType", getThreeDDepthFillType());
        tmpBundle.putInt("shapeThreeDDepthColorFill", getThreeDDepthColorFill());
        tmpBundle.putString("shapeThreeDDepthGradientFillV2", getThreeDDepthGradientFill().convertToStringV2());

        tmpBundle.putBoolean("shapeThreeDDepthColorAutomatic", isThreeDDepthColorAutomatic());
        tmpBundle.putInt("shapeThreeDDepthDarken", getThreeDDepthDarken());
        tmpBundle.putBoolean("shapeThreeDStokeInclude", isThreeDStrokeInclude());

        tmpBundle.putInt("ShpThObAng", getThreeDObliqueAngle());

        tmpBundle.putBoolean("shapeThreeDLightingEnabled", isThreeDLightingEnabled());
        tmpBundle.putInt("shapeThreeDLightingIntensity", getThreeDLightingIntensity());
        tmpBundle.putInt("shapeThreeDLightingShadow", getThreeDLightingShadow());
        tmpBundle.putInt("shapeThreeDLightingSpecularHardness", getThreeDLightingSpecularHardness());

        tmpBundle.putBoolean("sBmE43", bezierMaskEnabled);
        // The mask is saved only through its bundle, and only while enabled; the path list itself
        // is rebuilt after loading.
        if (bezierMaskEnabled && bezierMaskBundle != null) {
            tmpBundle.putBoolean("sBmI9O", bezierMaskIn);
            tmpBundle.putBundle("sBmD21", bezierMaskBundle);
        }

        if (bmpMasks != null)
            tmpBundle.putBundle("shapeBmpErMa", bmpMasks.toBundle());

        if (bezierShapeBundle != null)
            tmpBundle.putBundle("DtF6Vu", bezierShapeBundle);

        if (arrowDataBundle != null)
            tmpBundle.putBundle("cowrL", arrowDataBundle);

        if (shapeDataBundle != null)
            tmpBundle.putBundle("qUDmYrz", shapeDataBundle);

        // Texture source and crop are always written, even with no texture set.
        tmpBundle.putBundle("sDFkd3", textureSrc.toBundle());
        tmpBundle.putBundle("J4lv1", CropInfo.makeBundle(texturePortion, textureInRot, false, textureFlipH, textureFlipV));

        tmpBundle.putBoolean("5cAUm", isTextureMaintainAspect());
        tmpBundle.putInt("M3XGT", getTextureScale());


        tmpBundle.putInt("DL4VOEC", getHue());
        tmpBundle.putInt("Erasi", getSaturation());
        tmpBundle.putInt("wYdWdLnz", getBrightness());
        tmpBundle.putInt("gnnMUtYI", getContrast());

        return tmpBundle;
    }

    /**
     * Applies the given bundle to the layer. Bundles holding only the geometry (see geometryToBundle) restore only position, size and rotation.
     *
     * @param tmpBundle the bundle to apply the shape parameters from. @see {@link #saveToBundle()}
     * @param copy      true: the parameters are applied to a copy of another shape layer, keeping the current position and leaving it unhidden and unlocked
     */
    public void applyBundle(Bundle tmpBundle, boolean copy) {
        // Freezing suppresses invalidate and requestLayout while the setters below run;
        // UnFreezeFullRedraw at the end triggers a single layout and rebuild.
        freezeFullRedraw();

        int oldWidth = tmpBundle.getInt("shapeOldContainerWidth"),
                oldHeight = tmpBundle.getInt("shapeOldContainerHeight"),
                newWidth = MainActivity.workingAreaInfo.getContainerWidth(),
                newHeight = MainActivity.workingAreaInfo.getContainerHeight();
        // Size and position scale by the ratio of the current to the saved container size, each
        // axis separately: a width of 300 saved in a 600 wide container becomes 450 in a 900 wide
        // one.
        float wRatio = newWidth / (float) oldWidth;
        float hRatio = newHeight / (float) oldHeight;

        float baseWidth = Float.parseFloat(tmpBundle.getString("shapeWidth")),
                baseHeight = Float.parseFloat(tmpBundle.getString("shapeHeight"));

        width_f = Math.max(baseWidth * wRatio, min_width);
        height_f = Math.max(baseHeight * hRatio, min_height);

        // A copy keeps its current position.
        if (!copy) {
            setX(tmpBundle.getInt("shapeX") * wRatio);
            setY(tmpBundle.getInt("shapeY") * hRatio);
        }


        // Rotation is applied for every bundle; a fractional saved value is truncated.
        rotateShape((int) Float.parseFloat(tmpBundle.getString("shapeRotation")));

        // Geometry-only bundles from geometryToBundle stop here, keeping every effect as it is.
        if (!tmpBundle.getBoolean("8PDnq")) {

            // A copy is always visible and unlocked.
            this.hidden = (!copy && tmpBundle.getBoolean("objectHidden"));
            this.locked = (!copy && tmpBundle.getBoolean("objectLocked"));

            setShadow(tmpBundle.getBoolean("shapeShadowEnabled"),
                    Float.valueOf(tmpBundle.getString("shapeShadowRadius")),
                    tmpBundle.getInt("shapeShadowDx"),
                    tmpBundle.getInt("shapeShadowDy"),
                    tmpBundle.getInt("shapeShadowColor"));

            setInnerShadow(tmpBundle.getBoolean("shapeInnerEnabled"),
                    tmpBundle.getInt("shapeInnerRadius"),
                    tmpBundle.getInt("shapeInnerDx"),
                    tmpBundle.getInt("shapeInnerDy"),
                    tmpBundle.getInt("shapeInnerColor"));

            // Keys missing from the bundle fall back to the layer's current values.
            setEmboss(tmpBundle.getBoolean("shapeEmbossEnabled", isEmbossEnabled()),
                    tmpBundle.getInt("shapeEmbossLightAngle", getEmbossLightAngle()),
                    tmpBundle.getInt("shapeEmbossIntensity", getEmbossIntensity()),
                    tmpBundle.getInt("shapeEmbossAmbient", getEmbossAmbient()),
                    tmpBundle.getInt("shapeEmbossHardness", getEmbossHardness()),
                    tmpBundle.getInt("shapeEmbossBevel", getEmbossBevel()));

            rotate3d(tmpBundle.getInt("shapeRotationX", 0),
                    tmpBundle.getInt("shapeRotationY", 0));

            setColorOverlay(tmpBundle.getBoolean("shapeColorOverlayEnabled", false),
                    tmpBundle.getInt("sCOfT", FILL_TYPE_COLOR),
                    tmpBundle.getInt("shapeColorOverlayColor", Color.WHITE),
                    new GradientMaker.GradientFill(tmpBundle.getString("sCOG"))
            );


            setStroke(tmpBundle.getBoolean("shapeStrokeEnabled", strokeEnabled),
                    tmpBundle.getInt("shapeStrokeWidth", strokeRadius),
                    tmpBundle.getInt("shapeStrokeColor", strokeColor)
            );


            setShapeOpacity(tmpBundle.getInt("shapeOpacity", getShapeOpacity()));
            setShapeOpacityShadowInclude(tmpBundle.getBoolean("shapeOpacityShadowInclude", isShapeOpacityShadowInclude()));


            ArrayList<String> colors = null;
            if (tmpBundle.getIntegerArrayList("shapeRemoveColorCT") != null)
                colors = tmpBundle.getStringArrayList("shapeRemoveColorCT");
            else if (tmpBundle.getInt("shapeRemoveColorColor") != 0 && tmpBundle.getInt("shapeRemoveColorTolerance") != 0) {//old bundles
                colors = new ArrayList<>();
                colors.add(tmpBundle.getString("shapeRemoveColorColor"));
                colors.add(tmpBundle.getString("shapeRemoveColorTolerance"));
            }

            setRemoveColorOptionsPacked(tmpBundle.getBoolean("shapeRemoveColorEnabled", isRemoveColorEnabled()), tmpBundle.getInt("shapeRemoveColorBlur", getRemoveColorBlur()), colors);

            // Points are read only when perspective is on, and each missing coordinate keeps its
            // current value; a saved 250 becomes 0.25.
            setPerspectiveEnabled(tmpBundle.getBoolean("shapePerspectiveEnabled", isPerspectiveEnabled()));

            if (this.isPerspectiveEnabled()) {
                setPerspectivePoints(
                        new PointF((tmpBundle.getInt("shapePerspectiveP1X", (int) (perspectivePoint1.x * floatPrecision))) / floatPrecision, (tmpBundle.getInt("shapePerspectiveP1Y", (int) (perspectivePoint1.y * floatPrecision))) / floatPrecision),
                        new PointF((tmpBundle.getInt("shapePerspectiveP2X", (int) (perspectivePoint2.x * floatPrecision))) / floatPrecision, (tmpBundle.getInt("shapePerspectiveP2Y", (int) (perspectivePoint2.y * floatPrecision))) / floatPrecision),
                        new PointF((tmpBundle.getInt("shapePerspectiveP3X", (int) (perspectivePoint3.x * floatPrecision))) / floatPrecision, (tmpBundle.getInt("shapePerspectiveP3Y", (int) (perspectivePoint3.y * floatPrecision))) / floatPrecision),
                        new PointF((tmpBundle.getInt("shapePerspectiveP4X", (int) (perspectivePoint4.x * floatPrecision))) / floatPrecision, (tmpBundle.getInt("shapePerspectiveP4Y", (int) (perspectivePoint4.y * floatPrecision))) / floatPrecision));

            }


            // The remaining 3D settings are read only when 3D is on. Quality is not stored in
            // bundles and keeps its current value.
            set3dEnabled(tmpBundle.getBoolean("shapeThreeDEnabled", isThreeDEnabled()));
            if (isThreeDEnabled()) {
                set3dViewType(tmpBundle.getInt("shapeThreeDViewType", getThreeDViewType()));
                set3dDepth(tmpBundle.getInt("shapeThreeDDepth"), tmpBundle.getInt("shapeThreeDDepthDarken", getThreeDDepthDarken()), getThreeDQuality(), tmpBundle.getBoolean("shapeThreeDStokeInclude", isThreeDStrokeInclude()));

                GradientMaker.GradientFill gradient = null;
                // A gradient saved as one string is preferred; otherwise it is rebuilt from
                // separate type and color keys, each falling back to the current gradient.
                if (tmpBundle.getString("shapeThreeDDepthGradientFillV2") != null) {
                    gradient = new GradientMaker.GradientFill(tmpBundle.getString("shapeThreeDDepthGradientFillV2"));
                } else {
                    int type = tmpBundle.getInt("shapeThreeDDepthGradientFillType", getThreeDDepthGradientFill().getType());
                    int startColor = tmpBundle.getInt("shapeThreeDDepthGradientFillStart", getThreeDDepthGradientFill().getStartColor());
                    int endColor = tmpBundle.getInt("shapeThreeDDepthGradientFillEnd", getThreeDDepthGradientFill().getEndColor());
                    gradient = new GradientMaker.GradientFill(type, startColor, endColor);
                }

                set3dDepthColor(tmpBundle.getInt("shapeThreeDDepthFillType", getThreeDDepthFillType()),
                        tmpBundle.getInt("shapeThreeDDepthColorFill", getThreeDDepthColorFill()),
                        gradient,
                        tmpBundle.getBoolean("shapeThreeDDepthColorAutomatic", isThreeDDepthColorAutomatic())
                );

                // The lighting angle is read from the emboss angle key, since 3D lighting shares
                // EmbossLightAngle.
                set3dLighting(tmpBundle.getBoolean("shapeThreeDLightingEnabled", isThreeDLightingEnabled()),
                        tmpBundle.getInt("shapeEmbossLightAngle", getEmbossLightAngle()),
                        tmpBundle.getInt("shapeThreeDLightingIntensity", getThreeDLightingIntensity()),
                        tmpBundle.getInt("shapeThreeDLightingShadow", getThreeDLightingShadow()),
                        tmpBundle.getInt("shapeThreeDLightingSpecularHardness", getThreeDLightingSpecularHardness()));

                // A missing oblique angle yields -1, which switches to deriving the angle with
                // atan2 from two offset values.
                int angle = tmpBundle.getInt("ShpThObAng", -1);
                if (angle == -1)//old bundle!
                    angle = (int) Math.toDegrees(Math.atan2(tmpBundle.getInt("shapeThreeDOffsetX", 1), tmpBundle.getInt("shapeThreeDOffsetY", 1)));
                set3dObliqueAngle(angle);
            }


            // setNewTextureSrc resets scale and aspect, so those are applied after it.
            CropInfo textureCrop = new CropInfo(tmpBundle.getBundle("J4lv1"));
            setNewTextureSrc(new ImageSource(tmpBundle.getBundle("sDFkd3")), textureCrop.getRot(), textureCrop.getPortion(), textureCrop.isFlipH(), textureCrop.isFlipV());
            setTextureMaintainAspect(tmpBundle.getBoolean("5cAUm", false));
            setTextureScale(tmpBundle.getInt("M3XGT", 10));

            // Bundles without the source version flag use the older file type and file name keys.
            if (!tmpBundle.getBoolean("shapeImageSrcV2"))
                setNewImgSrc(tmpBundle.getInt("shapeImageFileType"), tmpBundle.getString("shapeImageFileSrc"), tmpBundle.getInt("shapeImageShapeType"));
            else {
                setNewImgSrc(new ImageSource(tmpBundle.getBundle("shapeImageSrc")), tmpBundle.getInt("shapeImageShapeType"));
                setNewImgCropFromBundle(tmpBundle.getBundle("shapeImageCropInfo"));

            }

            Bundle eraseMaskBundle = tmpBundle.getBundle("shapeBmpErMa");
            setBmpPathMasks(eraseMaskBundle != null ? new BmpPathMasks(eraseMaskBundle) : null);
            setBezierShapeData(tmpBundle.getBundle("DtF6Vu"));
            setArrowData(tmpBundle.getBundle("cowrL"));
            setShapeData(tmpBundle.getBundle("qUDmYrz"));


            // The enabled flag is set directly and the path list cleared, so the next rebuild
            // recreates the paths from the mask bundle.
            this.bezierMaskEnabled = tmpBundle.getBoolean("sBmE43");
            setBezierMaskIn(tmpBundle.getBoolean("sBmI9O", true));
            setBezierMaskBundle(tmpBundle.getBundle("sBmD21"));
            this.bezierMaskPath = null;

            // Effects go last; setEffects builds the color filter through applyEffects.
            setEffects(tmpBundle.getInt("DL4VOEC"), tmpBundle.getInt("Erasi"), tmpBundle.getInt("wYdWdLnz"), tmpBundle.getInt("gnnMUtYI"));

        }

        UnFreezeFullRedraw();

    }


    @Override
    public void requestLayout() {
        // While frozen, layout requests and invalidations are dropped, not queued;
        // UnFreezeFullRedraw issues fresh ones.
        if (frozen)
            return;
        super.requestLayout();
    }

    @Override
    public void postInvalidate() {
        if (frozen)
            return;
        super.postInvalidate();
    }

    @Override
    public void postInvalidate(int left, int top, int right, int bottom) {
        if (frozen)
            return;
        super.postInvalidate(left, top, right, bottom);
    }

    private void invalidateParent() {
        // Below KitKat the parent is invalidated too; the cast requires the parent to be a
        // textContainer on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && getParent() != null)
            ((textContainer) getParent()).invalidate();
    }

    @Override
    public void invalidate() {
        if (frozen)
            return;
        super.invalidate();
        invalidateParent();
    }

    @Override
    public void invalidate(Rect dirty) {
        if (frozen)
            return;
        super.invalidate(dirty);
        invalidateParent();
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (frozen)
            return;
        super.invalidate(l, t, r, b);
        invalidateParent();
    }
}
