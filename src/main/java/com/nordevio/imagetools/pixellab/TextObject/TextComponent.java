/*
 * Draws one editable text layer and keeps the settings needed to save and restore it. Setters that
 * change the size of the words call relayout, which rebuilds the StaticLayout, the optional curve
 * mesh and textWidth/textHeight and then measures again; setters that only change the look mark
 * the cached bitmaps stale through fullRedraw. onDraw rebuilds those bitmaps in rebuildCaches when
 * they are stale and no drag is running, then paints them in a fixed order under the perspective
 * and camera transforms, followed by the selection frame and handles. OnCustomTouchEvent moves,
 * resizes, rewraps or rotates the layer and reports the change on release, while saveToBundle and
 * applyBundle carry the state, scaling pixel sizes by the change in container size.
 */
package com.nordevio.imagetools.pixellab.TextObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.LinearGradient;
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
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.nordevio.imagetools.pixellab.AbstractComponent;
import com.nordevio.imagetools.pixellab.CustomMotionEvent;
import com.nordevio.imagetools.pixellab.GradientMaker;
import com.nordevio.imagetools.pixellab.Image.CropInfo;
import com.nordevio.imagetools.pixellab.ImageInfo.ImageSource;
import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.ShapeObject.customBezier;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.controls.functions.interval;
import com.nordevio.imagetools.pixellab.controls.functions.spansIntervals;
import com.nordevio.imagetools.pixellab.font.CustomTypefaceSpan;
import com.nordevio.imagetools.pixellab.font.customTypeface;
import com.nordevio.imagetools.pixellab.textContainer;

import java.io.File;
import java.util.ArrayList;

/**
 * Text layer-object used by the text container.
 * <p>
 * The words are laid out with a StaticLayout (font intervals as spans), rendered to a cached
 * bitmap and then run through the same layer effects as ShapeComponent: stroke, shadows,
 * emboss, 3D, texture, mask, opacity and perspective. Text only effects are the background,
 * curve, reflection and the 3D (cast) shadow.
 */

public class TextComponent extends AbstractComponent {

    /**
     * Fill type codes shared by the words, the background and the 3D depth; they are stored as
     * ints in bundles and compared on load, so their values must stay as they are.
     */
    public static final int FILL_TYPE_COLOR = 1;
    public static final int FILL_TYPE_GRADIENT = 2;
    /**
     * Values compared against threeDViewType; clipAngle, onDraw and the depth drawing only know
     * these two.
     */
    public static final int threeD_TYPE_PERSPECTIVE = 1, threeD_TYPE_OBLIQUE = 3;

    /**
     * The string containing the unique id of the text layer
     */
    public String reference = "0";
    /**
     * The key of this text in textContainer.texts
     */
    public int assigned_id;

    /**
     * The size of the text layer in container pixels, equal to the measured view size
     */
    public float textWidth = 1;
    public float textHeight = 1;

    /**
     * Degrees as returned by commonFuncs.normalizeAngle and applied with setRotation; while it is
     * 0 pointer positions are snapped to the grid during handle drags.
     */
    public int angle;

    /**
     * Serialized mask as saved in bundles; recreateBezierMaskPath turns it back into paths when
     * bezierMaskPath is null.
     */
    public Bundle bezierMaskBundle = null;
    /**
     * true erases everything inside the paths from the words; false erases everything outside them
     * through the inverted path.
     */
    public boolean bezierMaskIn = true;
    public boolean bezierMaskEnabled = false;
    private ArrayList<Path> bezierMaskPath = null;
    /**
     * The layer bounds at the time the paths were set, used to stretch the paths to the current
     * size.
     */
    private RectF bezierMaskRect = new RectF();

    // content
    private String text = "Text";
    /**
     * Typeface intervals applied to the text as spans; changing this object directly has no effect
     * until the next buildLayout.
     */
    private spansIntervals fonts = new spansIntervals();
    private float textSize = 60;
    /**
     * Wrap width in container pixels; the layout is only as wide as the longest line needs, up to
     * this width.
     */
    private int maxWidth = 800;
    /**
     * Only the horizontal gravity bits are read, in getLayoutAlignment.
     */
    private int textAlign = Gravity.CENTER;
    private int letterSpacing = 0;
    private int lineSpacing = 0;
    private boolean bold = false, italic = false, underline = false, strikeThrough = false;
    /**
     * Ranges from -100 to 100; 0 keeps the words straight and any other value builds a curve mesh.
     */
    private int curve = 0;
    private int textPadding = 0;

    // fill
    private int fillType = FILL_TYPE_COLOR;
    private int textColor = Color.BLACK;
    private GradientMaker.GradientFill textGradient = new GradientMaker.GradientFill();

    // background
    private boolean bgEnabled = false;
    private int bgFillType = FILL_TYPE_COLOR;
    private int bgColor = Color.WHITE;
    private GradientMaker.GradientFill bgGradient = new GradientMaker.GradientFill();
    private int bgPadding = 10;
    private int bgRadius = 0;

    // texture
    private Bitmap textureBmp = null;
    private ImageSource textureSrc = new ImageSource();
    /**
     * Crop of the texture in percent (0..100) of the source image; in render mode the sample size
     * is chosen for the cropped part only.
     */
    RectF texturePortion = new RectF(0, 0, 100, 100);
    int textureInRot = 0;
    boolean textureFlipH = false;
    boolean textureFlipV = false;
    /**
     * 10 means 1x texture scale.
     */
    private int textureScale = 10;
    private boolean textureMaintainAspect = false;

    private int textOpacity = 100;
    private boolean textOpacityShadowInclude = false;

    private int RotationX = 0;
    private int RotationY = 0;

    /**
     * Perspective corner fractions are stored in bundles as ints multiplied by this: 0.25 is saved
     * as 250, so precision is 0.001.
     */
    private final float floatPrecision = 1000.0f;

    private boolean EmbossEnabled = false;
    private int EmbossLightAngle = 90;
    private int EmbossIntensity = 80;
    private int EmbossAmbient = 70;
    private int EmbossHardness = 20;
    private int EmbossBevel = 40;

    boolean threeDEnabled = false;
    int threeDViewType = 1;
    /**
     * In percent of the text size.
     */
    int threeDDepth = 25;
    /**
     * Either FILL_TYPE_COLOR or FILL_TYPE_GRADIENT; only read when threeDDepthColorAutomatic is
     * false.
     */
    int threeDDepthFillType = 1;
    int threeDDepthColorFill = Color.BLUE;
    GradientMaker.GradientFill threeDDepthGradientFill = new GradientMaker.GradientFill();
    boolean threeDDepthColorAutomatic = true;
    /**
     * Percent darkness of the depth slices, mapped to a black overlay of up to alpha 220: 30 gives
     * alpha 66.
     */
    int threeDDepthDarken = 30;
    /**
     * Number of depth slices per pixel of depth: quality 2 draws two slices for each pixel.
     */
    int threeDQuality = 1;
    boolean threeDStrokeInclude = true;
    int threeDObliqueAngle = 45;
    boolean threeDLightingEnabled = true;
    int threeDLightingIntensity = 80;
    int threeDLightingSpecularHardness = 80;
    int threeDLightingShadow = 10;

    private boolean threeDShadowEnabled = false;
    private int threeDShadowAngle = 30;
    private int threeDShadowLength = 60;
    private int threeDShadowBlur = 4;
    private int threeDShadowColor = Color.argb(150, 0, 0, 0);

    private boolean reflectionEnabled = false;
    private int reflectionDistance = 0;
    private int reflectionSize = 60;
    private int reflectionOpacity = 50;

    /**
     * A boxed Boolean, unboxed wherever it is tested or saved.
     */
    private Boolean shadow_enabled = false;
    private float shadow_radius = 10;
    private int shadow_dx = 0, shadow_dy = 0;
    private int shadow_color = Color.BLACK;

    private Boolean shadow_inner_enabled = false;
    private int shadow_inner_radius = 10;
    private int shadow_inner_dx = 0, shadow_inner_dy = 0;
    private int shadow_inner_color = Color.BLACK;

    private boolean strokeEnabled = false;
    private int strokeColor = Color.WHITE;
    private int strokeRadius = 2;

    private boolean perspectiveEnabled = false;
    public PointF perspectivePoint1 = new PointF(0, 0);
    public PointF perspectivePoint2 = new PointF(1, 0);
    public PointF perspectivePoint3 = new PointF(1, 1);
    public PointF perspectivePoint4 = new PointF(0, 1);

    /**
     * A hidden layer paints nothing and takes touches only while selected; a locked layer refuses
     * every touch.
     */
    private boolean hidden = false, locked = false;
    /**
     * Marks a hide made by hideTemp, so unhideTemp only undoes that hide and saveToBundle does not
     * save it as hidden.
     */
    private boolean tmpHidden = false;
    /**
     * While true the overridden invalidate, postInvalidate and requestLayout do nothing;
     * applyBundle sets it around its many setters and UnFreezeFullRedraw clears it.
     */
    private boolean frozen;
    /**
     * Set for export: caches are built at renderScaleF instead of 1 and the selection frame and
     * handles are not drawn.
     */
    boolean renderMode = false;
    float renderScaleF = 1;
    private boolean isSelected = true;
    /**
     * -1 when no gesture is running, else one of the DRAGGING_ codes; onDraw does not rebuild the
     * caches while it is set.
     */
    private int dragID = -1;
    /**
     * Set by fullRedraw, unloadBitmaps and setRenderMode; onDraw rebuilds every cached bitmap when
     * it is true and clears it afterwards.
     */
    private boolean need_redraw = true;

    // layout, in container pixels
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private StaticLayout layout;
    /**
     * The laid-out words plus marginH and marginV on each side, before any curve, in container
     * pixels.
     */
    private float flatWidth = 1, flatHeight = 1, marginH = 0, marginV = 0;
    /**
     * Size of the words after the curve is applied; equal to the flat size when the words are
     * straight.
     */
    private float contentWidth = 1, contentHeight = 1;
    /**
     * Curve mesh vertices in container pixels, shifted so their smallest x and y are 0; null when
     * the curve is 0.
     */
    private float[] curveVerts;
    /**
     * 64 columns by 2 rows give 65 x 3 vertices, so curveVerts holds 390 floats.
     */
    private static final int CURVE_MESH_W = 64, CURVE_MESH_H = 2;

    // caches, in render pixels
    private Bitmap bitmap_cache = null;
    /**
     * Each effect bitmap is derived from bitmap_cache in rebuildCaches and dropped together with
     * it.
     */
    private Bitmap bitmap_shadow = null;
    private Bitmap bitmap_inner_shadow = null;
    private Bitmap bitmap_emboss = null;
    private Bitmap bitmap_stroke = null;
    private Bitmap bitmap_3d_cache = null;
    private Bitmap bitmap_reflection = null;
    private Bitmap bitmap_3d_shadow = null;
    private RectF rect_3d_shadow = new RectF();
    /**
     * Extra pixels the stroke and shadow bitmaps add on each side of bitmap_cache, in render
     * pixels; drawing divides them by the cache rate to get layer units.
     */
    private int strokePadPx = 0, shadowPadPx = 0;
    /**
     * The scale the caches were built at; onDraw divides bitmap sizes by it to place them in layer
     * units.
     */
    private float cacheRate = 1;

    float smallBallRadius = commonFuncs.dpToPx(4);
    float bigBallRadius = commonFuncs.dpToPx(10);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintSelectedBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintHandles = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintHandlesBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintHandlesHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintHandleRotate = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint paintHandleRotateBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Handle centres in layer coordinates, recomputed from the layer size by updateHandlePos at
     * the start of each draw.
     */
    PointF resizor = new PointF();
    PointF widthor = new PointF();
    PointF rotator = new PointF();

    OnSelectEventListener_text SelectListener;
    private OnTextNotifyLayers layersListener;

    /**
     * The constructor of the TextComponent class, a default text of the given color
     *
     * @param context the context of the calling activity
     * @param color   the text color
     * @param ref     the string containing the unique id of the text layer
     */
    public TextComponent(Context context, int color, String ref) {
        super(context);
        init();
        reference = ref;
        textColor = color;

        // Defaults follow the container width: a 1000 px wide container gives text size 120 and
        // wrap width 900; before the container has a size, dp values are used.
        int cW = containerWidth();
        if (cW > 0) {
            textSize = Math.max(1, cW * 0.12f);
            maxWidth = (int) Math.max(1, cW * 0.9f);
        } else {
            textSize = commonFuncs.dpToPx(40);
            maxWidth = (int) commonFuncs.dpToPx(300);
        }
        // false keeps the top-left corner where the view is instead of re-centring.
        relayout(false);
    }

    /**
     * The constructor of the TextComponent class from a bundle
     *
     * @param context the context of the calling activity
     * @param data    the bundle of necessary data. Refer to saveToBundle()
     * @param copy    whether the bundle is applied as a copy of another layer (the reference, position, hidden and locked states are then not taken from the bundle)
     * @param ref     the string containing the unique id of the text layer
     */
    public TextComponent(Context context, Bundle data, boolean copy, String ref) {
        super(context);
        init();

        // A copy always takes the new reference, so two layers never share the id of the bundle
        // they came from.
        if (copy || data.getString("textReference") == null)
            reference = ref;
        else
            reference = data.getString("textReference");

        int cW = containerWidth();
        // Set before applyBundle, which falls back to it when the bundle holds no wrap width.
        maxWidth = (int) (cW > 0 ? cW * 0.9f : commonFuncs.dpToPx(300));
        applyBundle(data, copy);
    }

    private void init() {
        // Makes the view call onDraw, which does all the painting of this layer.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);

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

    /**
     * 0 while no working area is known; callers treat 0 as an unknown size.
     */
    private static int containerWidth() {
        return MainActivity.workingAreaInfo != null ? MainActivity.workingAreaInfo.getContainerWidth() : 0;
    }

    private static int containerHeight() {
        return MainActivity.workingAreaInfo != null ? MainActivity.workingAreaInfo.getContainerHeight() : 0;
    }

    public interface OnSelectEventListener_text {
        void onEvent_SelectText(int assignedId);

        void onEvent_TextGeometryChanged(Bundle geometry, String reference);

        void onEvent_TextDoubleTap();
    }

    public void setTouchEventListener(OnSelectEventListener_text eventListener) {
        SelectListener = eventListener;
    }

    public interface OnTextNotifyLayers {
        void selectionChanged(boolean selected);

        void imageChanged(boolean renderMode);
    }

    public void setLayersListener(OnTextNotifyLayers layersListener) {
        this.layersListener = layersListener;
    }

    /**
     * Returns the rendered text (without effects), or null before the first draw
     */
    public Bitmap getCurrBitmap() {
        return bitmap_cache;
    }

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    /**
     * The listener, layout and redraw are only triggered when the state really changes.
     */
    public void toggleSelect(boolean select) {
        if (isSelected != select) {
            isSelected = select;

            if (layersListener != null)
                layersListener.selectionChanged(select);

            requestLayout();
            invalidate();
        }
    }

    /**
     * Only asks the listener for selection; isSelected itself changes only through toggleSelect.
     */
    public void selectMe() {
        if (SelectListener != null && !isSelected)
            SelectListener.onEvent_SelectText(assigned_id);
    }

    /**
     * Acts only on a visible layer, so unhideTemp never reveals a layer the user hid.
     */
    public void hideTemp() {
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

    public void setHidden(boolean toggle) {
        boolean before = hidden;
        this.hidden = toggle;
        if (before != toggle) {
            invalidate();
        }
    }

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

    /**
     * Every cache, the texture included, is dropped so the next draw rebuilds them at the new
     * scale; the texture's sample size depends on it.
     */
    public void setRenderMode(boolean renderModeI, float renderScaleFI) {
        this.renderMode = renderModeI;
        renderScaleF = renderScaleFI;
        unloadBitmaps();
        need_redraw = true;
    }

    float getRenderScaleF() {
        return (renderMode ? renderScaleF : 1);
    }

    /**
     * Relies on MainActivity.workingAreaInfo being set; unlike containerWidth it has no null
     * check.
     */
    public float getZoomFactor() {
        return MainActivity.workingAreaInfo.getZoomFactor();
    }

    public RectF getBoundsRect() {
        return new RectF(getX(), getY(), getX() + textWidth, getY() + textHeight);
    }

    /**
     * Pair with UnFreezeFullRedraw, which requests a layout and redraws once for all changes made
     * in between.
     */
    public void freezeFullRedraw() {
        frozen = true;
    }

    /**
     * Clears the flag first, as the overridden requestLayout and invalidate do nothing while it is
     * set.
     */
    public void UnFreezeFullRedraw() {
        frozen = false;
        requestLayout();
        fullRedraw();
    }

    /**
     * Redraws the text layer
     */
    public void fullRedraw() {
        need_redraw = true;
        invalidate();
    }

    /**
     * Also sets need_redraw, so the next onDraw rebuilds everything and reloads the texture.
     */
    void unloadBitmaps() {
        textureBmp = null;
        bitmap_cache = null;
        bitmap_shadow = null;
        bitmap_inner_shadow = null;
        bitmap_emboss = null;
        bitmap_stroke = null;
        bitmap_3d_cache = null;
        bitmap_reflection = null;
        bitmap_3d_shadow = null;
        need_redraw = true;
    }

    // ---------------------------------------------------------------- content and layout

    /**
     * Replaces the words of the text layer
     *
     * @param newText    the new words
     * @param keepCenter true: the text stays centred where it was, false: the top-left corner stays
     */
    public void setText(String newText, boolean keepCenter) {
        // null becomes an empty string, so text is never null for layout or saving.
        this.text = (newText == null ? "" : newText);
        relayout(keepCenter);
    }

    public String returnText() {
        return text;
    }

    /**
     * Returns the live font intervals of the text (never null)
     */
    public spansIntervals getFonts() {
        // The returned object is the one the layout uses; edits to it show only after the next
        // buildLayout, e.g. through setTextFont.
        return fonts;
    }

    public void setTextFont(spansIntervals fontsI) {
        // null resets to an empty interval set.
        this.fonts = (fontsI == null ? new spansIntervals() : fontsI);
        relayout(true);
    }

    /**
     * Sets the maximum width of the words before they wrap
     */
    public void setMax(int maxWidthPx) {
        this.maxWidth = Math.max(1, maxWidthPx);
        relayout(true);
    }

    public int getMax() {
        return maxWidth;
    }

    /**
     * @param gravity Gravity.LEFT, Gravity.CENTER or Gravity.RIGHT
     */
    public void setTextAlign(int gravity) {
        this.textAlign = gravity;
        relayout(true);
    }

    public int getTextAlign() {
        return textAlign;
    }

    public void setTextSize(float size) {
        this.textSize = Math.max(1, size);
        relayout(true);
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * @param value hundredths of an em, 0 meaning normal spacing
     */
    public void setTextLetterSpacing(int value) {
        this.letterSpacing = value;
        relayout(true);
    }

    public int getTextLetterSpacing() {
        return letterSpacing;
    }

    /**
     * @param value percent added to the line height, 0 meaning normal spacing
     */
    public void setTextLineSpacing(int value) {
        this.lineSpacing = value;
        relayout(true);
    }

    public int getTextLineSpacing() {
        return lineSpacing;
    }

    public void setBold(boolean toggle) {
        bold = toggle;
        relayout(true);
    }

    public boolean isBold() {
        return bold;
    }

    public void setItalic(boolean toggle) {
        italic = toggle;
        relayout(true);
    }

    public boolean isItalic() {
        return italic;
    }

    public void setUnderline(boolean toggle) {
        underline = toggle;
        relayout(true);
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setStrikeThrough(boolean toggle) {
        strikeThrough = toggle;
        relayout(true);
    }

    public boolean isStrikeThrough() {
        return strikeThrough;
    }

    /**
     * @param value -100..100, 0 is straight, 100 bends the words on a full circle (arc up), negative values bend them down
     */
    public void setCurve(int value) {
        // Values outside -100..100 are clamped: 150 becomes 100.
        this.curve = Math.max(-100, Math.min(100, value));
        relayout(true);
    }

    public int getCurve() {
        return curve;
    }

    /**
     * Empty space between the bounds of the layer and the words (with their background)
     */
    public void setTextPadding(int padding) {
        this.textPadding = Math.max(0, padding);
        relayout(true);
    }

    public int getTextPadding() {
        return textPadding;
    }

    /**
     * Scales the text size, the wrap width, the paddings and the sizes of the effects by the given factor, keeping the centre
     */
    public void relativeScale(float scalePs) {
        // Effects are scaled first, then size, wrap width and padding; relayout keeps the centre.
        // Factor 2 turns size 60, wrap 800 and padding 5 into 120, 1600 and 10.
        scaleEffects(scalePs);
        textSize = Math.max(1, textSize * scalePs);
        maxWidth = (int) Math.max(1, maxWidth * scalePs);
        textPadding = Math.round(textPadding * scalePs);
        relayout(true);
    }

    private void scaleEffects(float f) {
        bgPadding = Math.round(bgPadding * f);
        bgRadius = Math.round(bgRadius * f);
        strokeRadius = Math.round(strokeRadius * f);
        // shadow_radius stays a float while the other sizes are rounded, so small integer sizes
        // can round to 0 under strong shrinking: 1 * 0.4 gives 0.
        shadow_radius = shadow_radius * f;
        shadow_dx = Math.round(shadow_dx * f);
        shadow_dy = Math.round(shadow_dy * f);
        shadow_inner_radius = Math.round(shadow_inner_radius * f);
        shadow_inner_dx = Math.round(shadow_inner_dx * f);
        shadow_inner_dy = Math.round(shadow_inner_dy * f);
        reflectionDistance = Math.round(reflectionDistance * f);
        threeDShadowBlur = Math.round(threeDShadowBlur * f);
    }

    private Layout.Alignment getLayoutAlignment() {
        // Vertical bits are masked off; LEFT and START align left, RIGHT and END align right,
        // anything else centres.
        int horizontal = textAlign & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT || horizontal == Gravity.START)
            return Layout.Alignment.ALIGN_NORMAL;
        if (horizontal == Gravity.RIGHT || horizontal == Gravity.END)
            return Layout.Alignment.ALIGN_OPPOSITE;
        return Layout.Alignment.ALIGN_CENTER;
    }

    private CharSequence getSpannedText() {
        SpannableString spans = new SpannableString(text);
        for (interval fontInterval : fonts.getIntervals()) {
            // Intervals are clamped to the text, as textSelector does
            int start = Math.max(0, fontInterval.getStart());
            int end = Math.min(fontInterval.getEnd(), text.length());
            // Intervals that are empty after clamping, or that carry no typeface, add no span.
            if (start < text.length() && end > start && fontInterval.getFont() != null && fontInterval.getFont().getTypeface() != null)
                spans.setSpan(new CustomTypefaceSpan(fontInterval.getFont().getTypeface()), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return spans;
    }

    /**
     * Lays the words out and computes the size of the layer, in container pixels
     */
    private void buildLayout() {
        // A fresh paint each time so the StaticLayout matches the current settings; renderText
        // later sets its colour before drawing.
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(bold);
        // A skew of -0.25 slants the glyphs to the right as a synthetic italic.
        textPaint.setTextSkewX(italic ? -0.25f : 0);
        textPaint.setUnderlineText(underline);
        textPaint.setStrikeThruText(strikeThrough);
        textPaint.setSubpixelText(true);
        // setLetterSpacing exists only from API 21; older devices lay the words out with normal
        // spacing.
        if (Build.VERSION.SDK_INT >= 21)
            textPaint.setLetterSpacing(letterSpacing / 100f);

        CharSequence spanned = getSpannedText();
        // Width of the longest unwrapped line, rounded up; taking the smaller of this and maxWidth
        // keeps short words from being padded to the full wrap width.
        float desired = (float) Math.ceil(Layout.getDesiredWidth(spanned, textPaint));
        int layoutWidth = (int) Math.max(1, Math.min(maxWidth, desired));
        // Line height multiplier of 1 + lineSpacing / 100 with a floor of 0.1: 50 gives 1.5, -95
        // would give 0.05 and becomes 0.1.
        float mult = Math.max(0.1f, 1 + lineSpacing / 100f);
        layout = new StaticLayout(spanned, textPaint, layoutWidth, getLayoutAlignment(), mult, 0, true);

        // Room for glyphs reaching out of their advance (italic skew, fake bold, script fonts)
        marginH = textSize * 0.1f + (italic ? textSize * 0.25f : 0) + (bold ? textSize * 0.05f : 0);
        // Example: at size 100, italic and bold, marginH is 10 + 25 + 5 = 40 and marginV is 8.
        marginV = textSize * 0.08f;
        flatWidth = layoutWidth + 2 * marginH;
        flatHeight = Math.max(1, layout.getHeight()) + 2 * marginV;

        // The vertices' bounding box becomes the content size, and the vertices are moved so that
        // box starts at 0, 0.
        if (curve != 0) {
            curveVerts = computeCurveVerts(flatWidth, flatHeight);
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int i = 0; i < curveVerts.length; i += 2) {
                minX = Math.min(minX, curveVerts[i]);
                maxX = Math.max(maxX, curveVerts[i]);
                minY = Math.min(minY, curveVerts[i + 1]);
                maxY = Math.max(maxY, curveVerts[i + 1]);
            }
            for (int i = 0; i < curveVerts.length; i += 2) {
                curveVerts[i] -= minX;
                curveVerts[i + 1] -= minY;
            }
            contentWidth = Math.max(1, maxX - minX);
            contentHeight = Math.max(1, maxY - minY);
        } else {
            curveVerts = null;
            contentWidth = flatWidth;
            contentHeight = flatHeight;
        }

        // Padding and background padding surround the content on every side: content 300.2 wide
        // with padding 10 and no background gives textWidth ceil(320.2) = 321.
        float offset = getContentOffset();
        textWidth = (float) Math.ceil(contentWidth + 2 * offset);
        textHeight = (float) Math.ceil(contentHeight + 2 * offset);
    }

    /**
     * Maps the flat text rectangle onto an arc. The middle line of the text keeps its length, on a
     * circle of radius flatW / sweep. A positive curve keeps the top of the text outside (arc up).
     */
    private float[] computeCurveVerts(float flatW, float flatH) {
        // sweep is the angle the words cover: curve 50 gives pi, a half circle. radius = flatW /
        // sweep keeps the middle line's arc as long as the flat width: flatW 600 with curve 50
        // gives about 191.
        float sweep = (float) (Math.abs(curve) / 100f * 2 * Math.PI);
        float radius = flatW / sweep;
        // Two floats (x, y) per vertex of the 65 x 3 grid.
        float[] verts = new float[(CURVE_MESH_W + 1) * (CURVE_MESH_H + 1) * 2];
        int index = 0;
        for (int j = 0; j <= CURVE_MESH_H; j++) {
            float y = flatH * j / CURVE_MESH_H;
            for (int i = 0; i <= CURVE_MESH_W; i++) {
                float x = flatW * i / CURVE_MESH_W;
                // Each column maps to an angle from -sweep/2 at the left edge to sweep/2 at the
                // right, with the middle of the words at angle 0.
                double phi = (x / flatW - 0.5f) * sweep;
                float r;
                if (curve > 0) {
                    // For an upward arc the top row (y = 0) lies flatH/2 outside the middle radius
                    // and above the circle's centre; the radius is clamped at 0 when the words are
                    // taller than the circle.
                    r = Math.max(0, radius + (flatH / 2f - y));
                    verts[index++] = (float) (r * Math.sin(phi));
                    verts[index++] = (float) (-r * Math.cos(phi));
                } else {
                    // For a downward arc the bottom row is the outer one and the points lie below
                    // the circle's centre.
                    r = Math.max(0, radius + (y - flatH / 2f));
                    verts[index++] = (float) (r * Math.sin(phi));
                    verts[index++] = (float) (r * Math.cos(phi));
                }
            }
        }
        return verts;
    }

    /**
     * The distance between the bounds of the layer and the rendered words
     */
    private float getContentOffset() {
        return textPadding + (bgEnabled ? bgPadding : 0);
    }

    private void relayout(boolean keepCenter) {
        // The centre must be read before buildLayout changes textWidth and textHeight.
        float centerX = getX() + textWidth / 2f, centerY = getY() + textHeight / 2f;
        buildLayout();
        if (keepCenter) {
            setX(centerX - textWidth / 2f);
            setY(centerY - textHeight / 2f);
        }
        requestLayout();
        fullRedraw();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view's size is the layer size, at least 1 x 1; fractions were already rounded up in
        // buildLayout.
        setMeasuredDimension((int) Math.max(1, textWidth), (int) Math.max(1, textHeight));
    }

    // ---------------------------------------------------------------- fill and background

    public void setTextColor(int color) {
        // Choosing a colour always switches the fill back to a plain colour.
        this.fillType = FILL_TYPE_COLOR;
        this.textColor = color;
        fullRedraw();
    }

    public void setTextGradient(GradientMaker.GradientFill gradient) {
        this.fillType = FILL_TYPE_GRADIENT;
        // A null gradient still switches to gradient fill, keeping the previous gradient.
        if (gradient != null)
            this.textGradient = gradient;
        fullRedraw();
    }

    public void setTextFill(int fillTypeI, int color, GradientMaker.GradientFill gradient) {
        this.fillType = fillTypeI;
        this.textColor = color;
        if (gradient != null)
            this.textGradient = gradient;
        fullRedraw();
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextFillType() {
        return fillType;
    }

    public GradientMaker.GradientFill getTextGradient() {
        return textGradient;
    }

    /**
     * The background padding is part of the content offset, so turning it on or off changes the
     * layer size and needs a relayout.
     */
    public void setBgEnabled(boolean enabled) {
        if (bgEnabled != enabled) {
            bgEnabled = enabled;
            relayout(true);
        }
    }

    public void setBgFill(int fillTypeI, int color, GradientMaker.GradientFill gradient) {
        this.bgFillType = fillTypeI;
        this.bgColor = color;
        if (gradient != null)
            this.bgGradient = gradient;
        // The background is painted directly in onDraw, not cached, so an invalidate is enough.
        invalidate();
    }

    public void setBgPadding(int padding) {
        this.bgPadding = Math.max(0, padding);
        relayout(true);
    }

    public void setBgRadius(int radius) {
        this.bgRadius = Math.max(0, radius);
        invalidate();
    }

    public boolean isBgEnabled() {
        return bgEnabled;
    }

    public int getBgFillType() {
        return bgFillType;
    }

    public int getBgColor() {
        return bgColor;
    }

    public GradientMaker.GradientFill getBgGradient() {
        return bgGradient;
    }

    public int getBgPadding() {
        return bgPadding;
    }

    public int getBgRadius() {
        return bgRadius;
    }

    // ---------------------------------------------------------------- rotation

    /**
     * Rotates the text layer about its center by an arbitrary angle
     *
     * @param n_angle the angle in degrees
     */
    public void rotateText(int n_angle) {
        rotateText(n_angle, false);
    }

    /**
     * Handle rotation goes through snapAngle; while tempDisableRot is set the view is drawn
     * unrotated but angle keeps the value.
     */
    private void rotateText(float n_angle, boolean fromHandle) {
        int normalized = commonFuncs.normalizeAngle(n_angle);
        if (fromHandle)
            normalized = snapAngle(normalized);
        angle = normalized;
        setRotation(tempDisableRot ? 0 : normalized);

        // Only handle drags notify the rotation listener during the move; rotateText(int) stays
        // silent.
        if (fromHandle && rotationListener != null)
            rotationListener.rotated(angle);
    }

    public int getTextRotationX() {
        return RotationX;
    }

    public int getTextRotationY() {
        return RotationY;
    }

    public void rotate3d(int value_x, int value_y) {
        RotationX = value_x;
        RotationY = value_y;
        fullRedraw();
    }

    private boolean tempDisable3DRots, tempDisablePerspective, tempDisableRot;

    /**
     * Reapplying the stored angle through rotateText makes setRotation use 0 while rotation is
     * disabled.
     */
    public void tempDisableRotations(boolean rot, boolean rot3d, boolean perspective) {
        tempDisablePerspective = perspective;
        tempDisableRot = rot;
        tempDisable3DRots = rot3d;
        if (tempDisableRot)
            rotateText(angle);
        invalidate();
    }

    public void restoreRotations() {
        tempDisable3DRots = false;
        tempDisablePerspective = false;
        if (tempDisableRot) {
            tempDisableRot = false;
            rotateText(angle);
        }
        invalidate();
    }

    /**
     * Returns 0 while the matching rotation is disabled and for oblique 3D; perspective 3D clamps
     * to plus or minus 80, so 95 becomes 80.
     */
    private int clipAngle(int angle, boolean _3d) {
        if ((_3d && tempDisable3DRots) || (!_3d && tempDisableRot))
            return 0;

        int max = 80;
        if (threeDEnabled) {
            if (threeDViewType == threeD_TYPE_OBLIQUE)
                return 0;
            if (threeDViewType == threeD_TYPE_PERSPECTIVE) {
                if (angle > max)
                    angle = max;
                else if (angle < -max)
                    angle = -max;
            }
        }
        return angle;
    }

    // ---------------------------------------------------------------- perspective

    public void setPerspectivePoints(PointF p1, PointF p2, PointF p3, PointF p4) {
        // The values are copied, so callers may reuse their PointF objects.
        perspectivePoint1.set(p1.x, p1.y);
        perspectivePoint2.set(p2.x, p2.y);
        perspectivePoint3.set(p3.x, p3.y);
        perspectivePoint4.set(p4.x, p4.y);
        invalidate();
    }

    public void restorePerspectivePoints() {
        perspectivePoint1.set(0, 0);
        perspectivePoint2.set(1, 0);
        perspectivePoint3.set(1, 1);
        perspectivePoint4.set(0, 1);
        invalidate();
    }

    public boolean isPerspectiveEnabled() {
        return perspectiveEnabled;
    }

    public void setPerspectiveEnabled(boolean perspectiveEnabled) {
        this.perspectiveEnabled = perspectiveEnabled;
        invalidate();
    }

    // ---------------------------------------------------------------- opacity

    public int getTextOpacity() {
        return textOpacity;
    }

    /**
     * @param value percent opacity ranging from 0 to 100
     */
    public void setTextOpacity(int value) {
        this.textOpacity = value;
        invalidate();
    }

    public boolean isTextOpacityShadowInclude() {
        return textOpacityShadowInclude;
    }

    /**
     * Defines whether the opacity also applies to the shadow, the 3D shadow and the reflection
     */
    public void setTextOpacityShadowInclude(boolean value) {
        this.textOpacityShadowInclude = value;
        invalidate();
    }

    private void applyAlphaToPaint(Paint paint) {
        if (textOpacity != 100) {
            // Scales the paint's existing alpha by the opacity: 50 percent on alpha 200 gives 100.
            paint.setAlpha((int) ((textOpacity / 100f) * paint.getAlpha()));
        }
    }

    // ---------------------------------------------------------------- stroke and shadows

    public boolean getStrokeEnabled() {
        return strokeEnabled;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeRadius() {
        return strokeRadius;
    }

    /**
     * radius is in container pixels; when enabled the stroke is at least one render pixel wide
     * even for radius 0.
     */
    public void setStroke(boolean enabled, int radius, int color) {
        this.strokeEnabled = enabled;
        this.strokeRadius = radius;
        this.strokeColor = color;
        fullRedraw();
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

    /**
     * Disabling keeps the previous radius, offset and colour, so enabling again restores them.
     */
    public void setShadow(boolean enabledI, float radiusI, int dxI, int dyI, int colorNumI) {
        shadow_enabled = enabledI;
        if (enabledI) {
            shadow_radius = radiusI;
            shadow_color = colorNumI;
            shadow_dx = dxI;
            shadow_dy = dyI;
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

    /**
     * Like setShadow, disabling keeps the previous inner shadow values.
     */
    public void setInnerShadow(boolean enabledI, int radiusI, int dxI, int dyI, int colorNumI) {
        shadow_inner_enabled = enabledI;
        if (enabledI) {
            shadow_inner_radius = radiusI;
            shadow_inner_color = colorNumI;
            shadow_inner_dx = dxI;
            shadow_inner_dy = dyI;
        }
        fullRedraw();
    }

    // ---------------------------------------------------------------- reflection and 3D shadow

    /**
     * @param enabled  toggles the reflection
     * @param distance the gap between the text and its reflection, in pixels
     * @param size     the reflected part, in percent of the text height (10..100)
     * @param opacity  the opacity at the top of the reflection (0..100), fading to 0
     */
    public void setReflection(boolean enabled, int distance, int size, int opacity) {
        reflectionEnabled = enabled;
        reflectionDistance = distance;
        reflectionSize = size;
        reflectionOpacity = opacity;
        fullRedraw();
    }

    public boolean isReflectionEnabled() {
        return reflectionEnabled;
    }

    public int getReflectionDistance() {
        return reflectionDistance;
    }

    public int getReflectionSize() {
        return reflectionSize;
    }

    public int getReflectionOpacity() {
        return reflectionOpacity;
    }

    /**
     * A shadow cast on the ground behind the text
     *
     * @param enabled toggles the shadow
     * @param angle   the slant in degrees (-80..80)
     * @param length  the height of the shadow in percent of the text height
     * @param blur    the blur radius in pixels
     * @param color   the shadow color, with alpha
     */
    public void set3dShadow(boolean enabled, int angle, int length, int blur, int color) {
        threeDShadowEnabled = enabled;
        threeDShadowAngle = angle;
        threeDShadowLength = length;
        threeDShadowBlur = blur;
        threeDShadowColor = color;
        fullRedraw();
    }

    public boolean is3dShadowEnabled() {
        return threeDShadowEnabled;
    }

    public int get3dShadowAngle() {
        return threeDShadowAngle;
    }

    public int get3dShadowLength() {
        return threeDShadowLength;
    }

    public int get3dShadowBlur() {
        return threeDShadowBlur;
    }

    public int get3dShadowColor() {
        return threeDShadowColor;
    }

    // ---------------------------------------------------------------- emboss and 3D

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

    public int getThreeDViewType() {
        return threeDViewType;
    }

    public GradientMaker.GradientFill getThreeDDepthGradientFill() {
        return threeDDepthGradientFill;
    }

    public void set3dObliqueAngle(int angle) {
        this.threeDObliqueAngle = angle;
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

    /**
     * The lighting angle is stored in EmbossLightAngle, which the emboss effect uses as well.
     */
    public void set3dLighting(boolean threeD_lighting_enabled, int threeD_lighting_angle, int threeD_lighting_intensity, int threeD_lighting_shadow, int threeD_lighting_specular_hardness) {
        this.threeDLightingEnabled = threeD_lighting_enabled;
        this.EmbossLightAngle = threeD_lighting_angle;
        this.threeDLightingIntensity = threeD_lighting_intensity;
        this.threeDLightingShadow = threeD_lighting_shadow;
        this.threeDLightingSpecularHardness = threeD_lighting_specular_hardness;
        fullRedraw();
    }

    public void set3dDepthColor(int fill_type, int fill_color, GradientMaker.GradientFill gradient_fill, boolean automatic) {
        this.threeDDepthFillType = fill_type;
        this.threeDDepthColorFill = fill_color;
        if (gradient_fill != null)
            this.threeDDepthGradientFill = gradient_fill;
        this.threeDDepthColorAutomatic = automatic;
        fullRedraw();
    }

    public void set3dDepth(int depth, int darken, int quality, boolean includeStroke) {
        this.threeDDepth = depth;
        this.threeDDepthDarken = darken;
        this.threeDQuality = quality;
        this.threeDStrokeInclude = includeStroke;
        fullRedraw();
    }

    // ---------------------------------------------------------------- texture

    private void loadTexture() {
        // Any failure while decoding leaves textureBmp null; rebuildCaches tries to load again on
        // its next run.
        try {
            if (textureSrc.getSourceType() == ImageSource.SourceType.local_file) {
                int[] dims = commonFuncs.getDimensionsFromPath(textureSrc.getPath());
                // In render mode only the cropped part counts: a 4000 px wide image cropped to 50
                // percent is treated as 2000 wide.
                dims[0] *= (renderMode ? texturePortion.width() / 100f : 1);
                dims[1] *= (renderMode ? texturePortion.height() / 100f : 1);
                // The sample size is chosen for the layer's size at render scale, so a large image
                // is decoded at a reduced size.
                int optimumDivide = commonFuncs.getInSampleSize(dims[0], dims[1], (int) (textWidth * getRenderScaleF()), (int) (textHeight * getRenderScaleF()));
                textureBmp = commonFuncs.getBitmapFromPath(textureSrc.getPath(), optimumDivide);
            } else if (textureSrc.getSourceType() == ImageSource.SourceType.assets) {
                String path = textureSrc.getPath();
                // For an asset folder the first name listed in the folder is used.
                if (textureSrc.isAssetFolder())
                    path += "/" + getContext().getAssets().list(textureSrc.getPath())[0];
                textureBmp = commonFuncs.loadBitmapFromAsset(getContext(), path, 1);
            }
            if (textureBmp != null)
                textureBmp = commonFuncs.cropRotBitmap(textureBmp, texturePortion, textureInRot, textureFlipH, textureFlipV);
        } catch (Exception e) {
            textureBmp = null;
        }
    }

    public void setTextureScale(int textureScale) {
        this.textureScale = textureScale;
        fullRedraw();
    }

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

    /**
     * A new source resets scale and aspect setting and clears the bitmap so it is loaded from the
     * new source.
     */
    public void setNewTextureSrc(ImageSource textureSrc, int textureInRot, RectF portion, boolean flipH, boolean flipV) {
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
        this.textureBmp = null;
        this.textureSrc = new ImageSource();
        fullRedraw();
    }

    // ---------------------------------------------------------------- bezier mask

    public boolean isBezierMaskEnabled() {
        return bezierMaskEnabled;
    }

    public boolean isBezierMaskIn() {
        return bezierMaskIn;
    }

    public void setBezierMaskEnabled(boolean toggle) {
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
     * Sets the bezier mask of the text layer, in container coordinates of the current bounds
     */
    public void setBezierMaskPath(ArrayList<Path> pathList) {
        this.bezierMaskPath = pathList;
        // The current bounds are captured so rebuildCaches can stretch the paths when the layer
        // later changes size.
        bezierMaskRect.set(getX(), getY(), getX() + textWidth, getY() + textHeight);
        fullRedraw();
    }

    public void setBezierMaskBundle(Bundle data) {
        this.bezierMaskBundle = data;
    }

    private void recreateBezierMaskPath() {
        // Nothing is rebuilt unless the bundle has the bounds entry, so bezierMaskPath stays null.
        if (bezierMaskBundle == null || bezierMaskBundle.getStringArrayList("BcR2") == null)
            return;

        bezierMaskPath = new ArrayList<>();
        // Every key except the bounds key and keys ending in "st" is read as one path.
        for (String key : bezierMaskBundle.keySet()) {
            ArrayList<String> queue = bezierMaskBundle.getStringArrayList(key);
            if ("BcR2".equals(key))
                bezierMaskRect = commonFuncs.arrToRectF(queue);
            else if (!key.endsWith("st") && queue != null)
                bezierMaskPath.add(customBezier.getPathFromStringArrayList(queue));
        }
    }

    // ---------------------------------------------------------------- drawing

    boolean validImage(Bitmap bmp) {
        return (bmp != null && !bmp.isRecycled() && bmp.getWidth() > 0 && bmp.getHeight() > 0);
    }

    int solidColor(int argb) {
        // Drops the alpha so a colour filter gives the full colour; the colour's alpha is applied
        // separately through setAlpha.
        return Color.argb(255, Color.red(argb), Color.green(argb), Color.blue(argb));
    }

    Matrix mMatrix = new Matrix();

    /**
     * The camera transform pivots on the center of the layer
     */
    void applyCamera(Canvas canvas, Camera camera) {
        // Camera rotates about the origin; translating by minus half the size before and plus half
        // after makes it pivot on the layer's centre.
        camera.getMatrix(mMatrix);
        mMatrix.preTranslate(-textWidth / 2f, -textHeight / 2f);
        mMatrix.postTranslate(textWidth / 2f, textHeight / 2f);
        canvas.concat(mMatrix);
    }

    /**
     * The 3D depth in pixels: threeDDepth is a percent of the text size
     */
    private int getDepthPx() {
        // Example: depth 25 at text size 60 gives 15 px; the result is at least 1.
        return Math.max(1, (int) (threeDDepth / 100f * textSize));
    }

    private RectF getContentRect() {
        float off = getContentOffset();
        // Content sits inside the layer at the padding offset on every side.
        return new RectF(off, off, off + contentWidth, off + contentHeight);
    }

    private static RectF outset(RectF r, float by) {
        return new RectF(r.left - by, r.top - by, r.right + by, r.bottom + by);
    }

    /**
     * Renders the words (with their fill, curve applied) in render pixels
     */
    private Bitmap renderText(float rate) {
        // The flat bitmap is drawn at the cache rate and shifted by the margins so overhanging
        // glyphs stay inside.
        Bitmap flat = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(flatWidth * rate)), Math.max(1, (int) Math.ceil(flatHeight * rate)), Bitmap.Config.ARGB_8888);
        superCanvas flatCanvas = new superCanvas(flat);
        flatCanvas.save();
        flatCanvas.scale(rate, rate);
        flatCanvas.translate(marginH, marginV);
        // For a gradient the words are first drawn in black; the SRC_IN pass below replaces the
        // colour and keeps their alpha.
        textPaint.setColor(fillType == FILL_TYPE_GRADIENT ? Color.BLACK : textColor);
        layout.draw(flatCanvas);
        flatCanvas.restore();

        if (fillType == FILL_TYPE_GRADIENT) {
            // The gradient spans the laid-out words and replaces their color
            Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The gradient spans the area of the words without the margins.
            Rect area = new Rect((int) (marginH * rate), (int) (marginV * rate), (int) ((flatWidth - marginH) * rate), (int) ((flatHeight - marginV) * rate));
            gradientPaint.setShader(textGradient.getShader(area));
            gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            flatCanvas.drawRect(0, 0, flat.getWidth(), flat.getHeight(), gradientPaint);
        }

        if (curveVerts == null)
            return flat;

        // drawBitmapMesh stretches the flat bitmap over the vertices, which are scaled by the same
        // rate as the bitmaps.
        Bitmap curved = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(contentWidth * rate)), Math.max(1, (int) Math.ceil(contentHeight * rate)), Bitmap.Config.ARGB_8888);
        float[] verts = new float[curveVerts.length];
        for (int i = 0; i < verts.length; i++)
            verts[i] = curveVerts[i] * rate;
        Paint meshPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        new Canvas(curved).drawBitmapMesh(flat, CURVE_MESH_W, CURVE_MESH_H, verts, 0, null, 0, meshPaint);
        return curved;
    }

    /**
     * Rebuilds the text bitmap and every effect bitmap
     */
    private void rebuildCaches() {
        float rate = getRenderScaleF();
        // All caches are built at this one rate; onDraw reads it to place them.
        cacheRate = rate;
        RectF contentRect = getContentRect();

        bitmap_cache = renderText(rate);
        bitmap_stroke = null;
        bitmap_shadow = null;
        bitmap_inner_shadow = null;
        bitmap_emboss = null;
        bitmap_3d_cache = null;
        bitmap_reflection = null;
        bitmap_3d_shadow = null;

        // The mask and texture change bitmap_cache itself, so the stroke, shadows, emboss, 3D and
        // reflection built afterwards follow the masked, textured words.
        Canvas tmpCanvas = new Canvas(bitmap_cache);
        Paint paintErase = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintErase.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        if (bezierMaskEnabled) {
            if (bezierMaskPath == null)
                recreateBezierMaskPath();
            if (bezierMaskPath != null && commonFuncs.isValidRect(bezierMaskRect)) {
                tmpCanvas.save();
                // The paths are in container coordinates of the bounds captured in
                // bezierMaskRect; the cache starts at the content offset of the layer.
                tmpCanvas.scale(rate, rate);
                tmpCanvas.translate(-contentRect.left, -contentRect.top);
                // Stretches the saved paths to the current layer size: bounds saved 200 wide with
                // the layer now 300 wide scale x by 1.5.
                tmpCanvas.scale(textWidth / bezierMaskRect.width(), textHeight / bezierMaskRect.height());
                tmpCanvas.translate(-1 * bezierMaskRect.left, -1 * bezierMaskRect.top);
                if (bezierMaskIn) {
                    for (Path path : bezierMaskPath) {
                        tmpCanvas.drawPath(path, paintErase);
                    }
                } else
                    tmpCanvas.drawPath(commonFuncs.invertPath(bezierMaskPath, bezierMaskRect.left, bezierMaskRect.top, bezierMaskRect.right, bezierMaskRect.bottom), paintErase);
                tmpCanvas.restore();
            }
        }

        // The texture is loaded lazily, here, on the first rebuild after it was cleared.
        if (textureSrc.checkValid() && textureBmp == null)
            loadTexture();

        if (textureBmp != null && textureSrc.checkValid()) {
            BitmapShader bmpShader = new BitmapShader(textureBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Matrix newMatrix = new Matrix();
            // The texture is stretched to the content size, or fitted with the smaller factor when
            // keeping aspect, then scaled by textureScale / 10. Content 400 x 200 over a 100 x 100
            // texture gives 4 x 2, or 2 x 2 with aspect; scale 20 doubles either.
            float scaleWidth = contentWidth / textureBmp.getWidth();
            float scaleHeight = contentHeight / textureBmp.getHeight();
            if (textureMaintainAspect)
                newMatrix.preScale(Math.min(scaleWidth, scaleHeight), Math.min(scaleWidth, scaleHeight));
            else
                newMatrix.preScale(scaleWidth, scaleHeight);
            newMatrix.postScale(textureScale * rate / 10f, rate * textureScale / 10f);
            bmpShader.setLocalMatrix(newMatrix);

            // The texture replaces the fill, keeping the alpha of the words
            Paint paintTexture = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintTexture.setFilterBitmap(true);
            paintTexture.setShader(bmpShader);
            paintTexture.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            tmpCanvas.drawRect(0, 0, bitmap_cache.getWidth(), bitmap_cache.getHeight(), paintTexture);
        }

        strokePadPx = 0;
        if (strokeEnabled) {
            // Stroke width in render pixels: radius 3 at rate 2 gives 6, and radius 0 still gives
            // 1.
            strokePadPx = Math.max(1, (int) Math.ceil(strokeRadius * rate));
            bitmap_stroke = updateStroke(bitmap_cache, strokePadPx);
        }

        if (shadow_enabled) {
            // The blur needs room around the words: radius 10 at rate 1 gives 11 px. The shadow is
            // made from the stroke bitmap when there is one, so it follows the outline.
            shadowPadPx = (int) Math.ceil(shadow_radius * rate) + 1;
            bitmap_shadow = updateShadow(strokeEnabled && bitmap_stroke != null ? bitmap_stroke : bitmap_cache, rate);
        }

        // Inner shadow, emboss and the 3D face are made from the words without the stroke.
        if (shadow_inner_enabled)
            bitmap_inner_shadow = updateInnerShadow(bitmap_cache, rate);

        if (EmbossEnabled)
            bitmap_emboss = EmbossImage(bitmap_cache, rate, false);

        if (threeDEnabled)
            bitmap_3d_cache = EmbossImage(bitmap_cache, rate, true);

        // The stroke outline grows the content by the stroke padding converted back to layer
        // units; the 3D shadow is fitted to this rectangle.
        RectF outlineRect = (strokeEnabled && bitmap_stroke != null) ? outset(contentRect, strokePadPx / rate) : contentRect;

        if (reflectionEnabled)
            bitmap_reflection = updateReflection();

        if (threeDShadowEnabled)
            bitmap_3d_shadow = update3dShadow(outlineRect, rate);

        // Cleared only after every cache exists, so a failed rebuild is tried again on the next
        // draw.
        need_redraw = false;

        if (layersListener != null)
            layersListener.imageChanged(renderMode);
    }

    /**
     * @param src the text bitmap
     * @param pad the stroke radius in render pixels
     * @return the stroke bitmap, padded by pad on each side
     */
    public Bitmap updateStroke(Bitmap src, int pad) {
        // The stroke bitmap is larger by pad on every side so the dilated outline is not cut off.
        Bitmap dest = Bitmap.createBitmap(src.getWidth() + pad * 2, src.getHeight() + pad * 2, Bitmap.Config.ARGB_8888);
        Bitmap alphaBmp = src.extractAlpha();

        Canvas tmpCanvas = new Canvas(dest);
        Paint tmpPaint = new Paint();
        tmpPaint.setDither(true);
        tmpPaint.setAntiAlias(true);
        tmpCanvas.drawBitmap(alphaBmp, pad, pad, tmpPaint);

        int width = dest.getWidth(), height = dest.getHeight();
        int[] alpha = new int[width * height];
        dest.getPixels(alpha, 0, width, 0, 0, width, height);
        // Keeps only the alpha value (0..255) of each pixel for the dilation passes.
        for (int i = 0; i < alpha.length; i++)
            alpha[i] = alpha[i] >>> 24;

        // Square dilation of the alpha, in two 1-D passes (vertical, then horizontal)
        int[] vertical = new int[width * height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // A window of pad pixels above and below, clamped to the bitmap; the scan stops
                // early once it finds a fully opaque pixel.
                int upY = Math.max(y - pad, 0), downY = Math.min(y + pad, height - 1);
                int max = 0;
                for (int newY = upY; newY <= downY; newY++) {
                    max = Math.max(max, alpha[newY * width + x]);
                    if (max == 255)
                        break;
                }
                vertical[y * width + x] = max;
            }
        }

        int strokeRed = Color.red(strokeColor), strokeGreen = Color.green(strokeColor), strokeBlue = Color.blue(strokeColor);
        // The alpha array is no longer needed after the vertical pass, so it receives the final
        // pixels.
        int[] pixels_stroke = alpha;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int leftX = Math.max(x - pad, 0), rightX = Math.min(x + pad, width - 1);
                int max = 0;
                for (int newX = leftX; newX <= rightX; newX++) {
                    max = Math.max(max, vertical[y * width + newX]);
                    if (max == 255)
                        break;
                }
                // The stroke's colour goes in fully opaque with the dilated alpha; the stroke
                // colour's own alpha is applied by the paint when drawing.
                pixels_stroke[y * width + x] = Color.argb(max, strokeRed, strokeGreen, strokeBlue);
            }
        }
        dest.setPixels(pixels_stroke, 0, width, 0, 0, width, height);
        return dest;
    }

    /**
     * @param src  the text or stroke bitmap
     * @param rate the render scale factor
     * @return the blurred shadow bitmap, padded by shadowPadPx on each side
     */
    public Bitmap updateShadow(Bitmap src, float rate) {
        // Padded by shadowPadPx so the blur spreading past the words is not cut off.
        Bitmap dest = Bitmap.createBitmap(src.getWidth() + 2 * shadowPadPx, src.getHeight() + 2 * shadowPadPx, Bitmap.Config.ARGB_8888);
        Bitmap alphaBmp = src.extractAlpha();
        Canvas tmpCanvas = new Canvas(dest);
        Paint tmpPaint = new Paint();
        tmpPaint.setDither(true);
        tmpPaint.setAntiAlias(true);
        // The floor of 0.1 keeps the radius above 0, which BlurMaskFilter requires.
        float newRadius = Math.max(.1f, shadow_radius * rate);
        tmpPaint.setMaskFilter(new BlurMaskFilter(newRadius, BlurMaskFilter.Blur.NORMAL));
        tmpCanvas.drawBitmap(alphaBmp, shadowPadPx, shadowPadPx, tmpPaint);
        return dest;
    }

    /**
     * @param src  the text bitmap
     * @param rate the render scale factor
     * @return the inner shadow bitmap, of the same size as src
     */
    public Bitmap updateInnerShadow(Bitmap src, float rate) {
        // The mask is a black fill with the blurred, shifted words cut out; keeping the words only
        // where that mask is opaque leaves a band inside the edges facing away from the offset.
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
        // SRC_OUT cuts the blurred, shifted text out of the black fill
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        // The offset shifts the cut-out, so the visible band lies on the side opposite the offset
        // direction.
        maskCanvas.translate(shadow_inner_dx * rate, shadow_inner_dy * rate);
        maskCanvas.drawBitmap(alphaBmp, 0, 0, paint);

        paint.setMaskFilter(null);
        paint.setXfermode(null);
        // The inner shadow colour's alpha goes into the bitmap here; onDraw colours it with the
        // RGB part and applies the alpha once more.
        paint.setAlpha(Color.alpha(shadow_inner_color));
        destCanvas.drawBitmap(alphaBmp, 0, 0, paint);
        // DST_IN keeps the text alpha only where the mask is opaque
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        destCanvas.drawBitmap(mask, 0, 0, paint);
        return dest;
    }

    Bitmap getBitmapToDraw() {
        // The embossed bitmap replaces the plain words when emboss is on and built.
        return (EmbossEnabled && bitmap_emboss != null ? bitmap_emboss : bitmap_cache);
    }

    private EmbossMaskFilter getCurrEmbossEffect(float rate) {
        double emboss_light_angle_rad = Math.toRadians(EmbossLightAngle);
        // The light direction comes from the angle: 90 degrees gives (0, 1, intensity / 100).
        // Ambient is a fraction, hardness 20 becomes specular 1.2, and bevel 40 at rate 1 becomes
        // a blur of 10, capped at 100.
        return EmbossEnabled ?
                new EmbossMaskFilter(new float[]{(float) (-1 * Math.cos(emboss_light_angle_rad)), (float) (Math.sin(emboss_light_angle_rad)), EmbossIntensity / 100f}, EmbossAmbient / 100f, EmbossHardness * 6f / 100f, Math.min(100, EmbossBevel * rate * 25f / 100f))
                : null;
    }

    private EmbossMaskFilter getCurr3DEmbossEffect() {
        double emboss_light_angle_rad = Math.toRadians(EmbossLightAngle);
        // Shadow strength lowers the ambient light: 10 gives 0.9. Hardness 80 gives specular 4.8,
        // and the blur is fixed at 10.
        return threeDLightingEnabled ? new EmbossMaskFilter(new float[]{(float) (-1 * Math.cos(emboss_light_angle_rad)), (float) (Math.sin(emboss_light_angle_rad)), threeDLightingIntensity / 100f}, (100 - threeDLightingShadow) / 100f, threeDLightingSpecularHardness * 6f / 100f, 10) : null;
    }

    public Bitmap EmbossImage(Bitmap src, float rate, boolean threeDF) {
        Bitmap embossedImage = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the alpha-only mask with a paint fills the shape of the words with that paint's
        // colour or shader.
        Bitmap mask_bmp = src.extractAlpha(new Paint(Paint.ANTI_ALIAS_FLAG), null);
        Canvas tmpCanvas = new Canvas(embossedImage);

        Paint embossPaint = new Paint();
        embossPaint.setMaskFilter((threeDF ? getCurr3DEmbossEffect() : getCurrEmbossEffect(rate)));
        embossPaint.setDither(true);
        embossPaint.setAntiAlias(true);
        embossPaint.setFilterBitmap(true);

        // Automatic depth colour uses the words' own pixels as shader, so each slice has their
        // colours; otherwise a flat colour or a gradient over the bitmap is used.
        if (!threeDF || threeDDepthColorAutomatic) {
            embossPaint.setShader(new BitmapShader(src, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        } else {
            if (threeDDepthFillType == FILL_TYPE_COLOR)
                embossPaint.setColor(threeDDepthColorFill);
            else if (threeDDepthFillType == FILL_TYPE_GRADIENT)
                embossPaint.setShader(threeDDepthGradientFill.getShader(new Rect(0, 0, src.getWidth(), src.getHeight())));
        }

        // From Android O on, a gradient depth fill is drawn without the lighting mask filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && threeDF && !threeDDepthColorAutomatic && threeDDepthFillType == FILL_TYPE_GRADIENT)
            embossPaint.setMaskFilter(null);

        tmpCanvas.drawBitmap(mask_bmp, 0, 0, embossPaint);
        return embossedImage;
    }

    /**
     * The words (with their stroke) flipped upside down and faded out
     */
    private Bitmap updateReflection() {
        Bitmap base;
        if (strokeEnabled && bitmap_stroke != null) {
            // A mutable copy so the words can be laid over the stroke, offset by the stroke
            // padding, without changing the stroke cache.
            base = bitmap_stroke.copy(Bitmap.Config.ARGB_8888, true);
            Paint strokePaint = new Paint();
            new Canvas(base).drawBitmap(getBitmapToDraw(), strokePadPx, strokePadPx, strokePaint);
        } else
            base = getBitmapToDraw();

        // The reflected part in percent of the height, clamped to 1..100: a 200 px base with size
        // 60 gives 120 px.
        int reflectedHeight = Math.max(1, (int) (base.getHeight() * Math.max(1, Math.min(100, reflectionSize)) / 100f));
        Bitmap reflection = Bitmap.createBitmap(base.getWidth(), reflectedHeight, Bitmap.Config.ARGB_8888);
        Canvas reflectionCanvas = new Canvas(reflection);
        reflectionCanvas.save();
        // Translating by the full height and flipping puts the base's bottom row at the top of the
        // reflection, so the bottom of the words is what is mirrored.
        reflectionCanvas.translate(0, base.getHeight());
        reflectionCanvas.scale(1, -1);
        reflectionCanvas.drawBitmap(base, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        reflectionCanvas.restore();

        Paint fadePaint = new Paint();
        // Opacity percent to alpha: 50 gives 127. DST_IN fades the reflection from that alpha at
        // the top to transparent at the bottom.
        int startAlpha = (int) (Math.max(0, Math.min(100, reflectionOpacity)) * 2.55f);
        fadePaint.setShader(new LinearGradient(0, 0, 0, reflectedHeight, Color.argb(startAlpha, 0, 0, 0), Color.TRANSPARENT, Shader.TileMode.CLAMP));
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        reflectionCanvas.drawRect(0, 0, reflection.getWidth(), reflectedHeight, fadePaint);
        return reflection;
    }

    /**
     * The silhouette of the words laid on the ground: squashed toward the bottom edge, slanted by
     * the angle and blurred. Its bounds in layer units go to rect_3d_shadow.
     */
    private Bitmap update3dShadow(RectF outlineRect, float rate) {
        // The cast shadow follows the stroke outline when there is one.
        Bitmap src = (strokeEnabled && bitmap_stroke != null) ? bitmap_stroke : bitmap_cache;
        Matrix transform = get3dShadowMatrix(outlineRect);
        RectF mapped = new RectF(outlineRect);
        transform.mapRect(mapped);
        // Blur padding in layer units: blur 4 gives 9 on each side.
        float blurPad = Math.max(0, threeDShadowBlur) * 2 + 1;
        mapped.inset(-blurPad, -blurPad);
        // Bounds are kept in layer units; onDraw stretches the bitmap into them.
        rect_3d_shadow.set(mapped);

        Bitmap dest = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(mapped.width() * rate)), Math.max(1, (int) Math.ceil(mapped.height() * rate)), Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(dest);
        // The canvas maps layer units to bitmap pixels, so the shadow transform and outlineRect
        // can be used as they are.
        tmpCanvas.scale(rate, rate);
        tmpCanvas.translate(-mapped.left, -mapped.top);
        tmpCanvas.concat(transform);
        Paint tmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (threeDShadowBlur > 0)
            tmpPaint.setMaskFilter(new BlurMaskFilter(threeDShadowBlur, BlurMaskFilter.Blur.NORMAL));
        // The alpha of the source is stretched into outlineRect, and the transform flattens and
        // slants it.
        tmpCanvas.drawBitmap(src.extractAlpha(), null, outlineRect, tmpPaint);
        return dest;
    }

    private Matrix get3dShadowMatrix(RectF outlineRect) {
        Matrix transform = new Matrix();
        float bottom = outlineRect.bottom;
        // The slant is clamped to plus or minus 80 degrees, where the tangent is still finite.
        int slant = Math.max(-80, Math.min(80, threeDShadowAngle));
        // Squashes the height toward the bottom edge: length 60 gives 0.6, and the minimum is 1
        // percent.
        transform.postScale(1, Math.max(1, threeDShadowLength) / 100f, 0, bottom);
        // Skews about the bottom edge: at 30 degrees a point 100 px above the bottom moves about
        // 58 px to the right; negative angles lean left.
        transform.postSkew((float) -Math.tan(Math.toRadians(slant)), 0, 0, bottom);
        return transform;
    }

    PointF invertVector(PointF vector) {
        return new PointF(-1 * vector.x, -1 * vector.y);
    }

    PointF divideVector(PointF vector, int divisor) {
        return new PointF(vector.x / divisor, vector.y / divisor);
    }

    float dist(float x, float y, PointF p) {
        return (float) Math.sqrt((x - p.x) * (x - p.x) + (y - p.y) * (y - p.y));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clearing and setting the same flag turns anti-aliasing on for everything drawn by the
        // children.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        super.dispatchDraw(canvas);
    }

    private void drawBackground(Canvas canvas) {
        if (!bgEnabled)
            return;
        // The background fills the layer inside textPadding, so it includes the bgPadding around
        // the words, with rounded corners of bgRadius.
        RectF bgRect = new RectF(textPadding, textPadding, textWidth - textPadding, textHeight - textPadding);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (bgFillType == FILL_TYPE_GRADIENT)
            bgPaint.setShader(bgGradient.getShader(new Rect((int) bgRect.left, (int) bgRect.top, (int) bgRect.right, (int) bgRect.bottom)));
        else
            bgPaint.setColor(bgColor);
        // The layer opacity applies to the background as well.
        applyAlphaToPaint(bgPaint);
        canvas.drawRoundRect(bgRect, bgRadius, bgRadius, bgPaint);
    }

    private boolean isResizing() {
        // During resize drags the caches are not rebuilt, so the effects that would be misplaced
        // are skipped until release.
        return dragID == DRAGGING_HANDLE_RESIZOR || dragID == DRAGGING_HANDLE_WIDTHOR;
    }

    /**
     * Draws the text layer
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Handles are placed first, from the current size, before anything is drawn.
        updateHandlePos();
        int depthPx = getDepthPx();
        final RectF contentRect = getContentRect();
        float rate = cacheRate;

        canvas.save();
        // Perspective maps the layer's four corners to the four points given as fractions of the
        // size; it is applied outside the camera so it warps the 3D drawing as well.
        if (perspectiveEnabled && !tempDisablePerspective) {
            Matrix matrix = new Matrix();
            float[] src = new float[]{0, 0, textWidth, 0, textWidth, textHeight, 0, textHeight};
            float[] dst = new float[]{
                    textWidth * perspectivePoint1.x, textHeight * perspectivePoint1.y,
                    textWidth * perspectivePoint2.x, textHeight * perspectivePoint2.y,
                    textWidth * perspectivePoint3.x, textHeight * perspectivePoint3.y,
                    textWidth * perspectivePoint4.x, textHeight * perspectivePoint4.y};
            matrix.setPolyToPoly(src, 0, dst, 0, 4);
            canvas.concat(matrix);
        }
        Camera camera = new Camera();
        camera.rotateY(clipAngle(RotationY, true));
        camera.rotateX(clipAngle(RotationX, true));

        // Same rotation as the front camera, pushed back by the depth; used for the shadow and as
        // the start of the depth slices.
        Camera backCamera = new Camera();
        backCamera.rotateY(clipAngle(RotationY, true));
        backCamera.rotateX(clipAngle(RotationX, true));
        backCamera.translate(0, 0, depthPx);

        canvas.save();
        applyCamera(canvas, camera);

        // Caches are not rebuilt during a drag, so the stretched old bitmaps are shown until
        // release, when dragID is back to -1 and ACTION_UP invalidates.
        if (need_redraw && dragID == -1 && layout != null) {
            rebuildCaches();
            rate = cacheRate;
        }

        if (!hidden) {
            // The background is painted even when no text cache exists.
            drawBackground(canvas);
        }

        if (!hidden && validImage(bitmap_cache)) {
            // strokeRect is computed with the current rate, which is the rebuilt one if a rebuild
            // just happened.
            RectF strokeRect = outset(contentRect, strokePadPx / rate);
            RectF outlineRect = (strokeEnabled && bitmap_stroke != null) ? strokeRect : contentRect;

            if (threeDShadowEnabled && bitmap_3d_shadow != null && !isResizing()) {
                Paint paint3dShadow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // The colour filter paints the shadow in the colour's RGB; its alpha comes from
                // setAlpha, then optionally the layer opacity.
                paint3dShadow.setColorFilter(new PorterDuffColorFilter(solidColor(threeDShadowColor), PorterDuff.Mode.SRC_ATOP));
                paint3dShadow.setAlpha(Color.alpha(threeDShadowColor));
                if (textOpacityShadowInclude)
                    applyAlphaToPaint(paint3dShadow);
                canvas.drawBitmap(bitmap_3d_shadow, null, rect_3d_shadow, paint3dShadow);
            }

            if (reflectionEnabled && bitmap_reflection != null && !isResizing()) {
                Paint paintReflection = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                if (textOpacityShadowInclude)
                    applyAlphaToPaint(paintReflection);
                // The reflection starts reflectionDistance below the outline and is as large as
                // its bitmap divided by the rate.
                float top = outlineRect.bottom + reflectionDistance;
                canvas.drawBitmap(bitmap_reflection, null, new RectF(outlineRect.left, top, outlineRect.left + bitmap_reflection.getWidth() / rate, top + bitmap_reflection.getHeight() / rate), paintReflection);
            }

            if (shadow_enabled && bitmap_shadow != null && !isResizing()) {
                Paint paintShadow = new Paint();
                paintShadow.setColorFilter(new PorterDuffColorFilter(solidColor(shadow_color), PorterDuff.Mode.SRC_ATOP));
                paintShadow.setAlpha(Color.alpha(shadow_color));
                if (textOpacityShadowInclude)
                    applyAlphaToPaint(paintShadow);
                paintShadow.setFilterBitmap(true);
                paintShadow.setDither(true);
                paintShadow.setAntiAlias(true);

                // The shadow is cast from the back of the 3D depth
                if (threeDEnabled) {
                    // The front camera is undone and replaced by the back camera or the oblique
                    // offset, so the shadow falls from the back of the depth.
                    canvas.restore();
                    canvas.save();
                    if (threeDViewType == threeD_TYPE_PERSPECTIVE) {
                        applyCamera(canvas, backCamera);
                    } else if (threeDViewType == threeD_TYPE_OBLIQUE) {
                        // Oblique offset: angle 45 with depth 20 gives about (14.1, -14.1), i.e.
                        // up and to the right.
                        PointF offsetBy = new PointF((float) Math.cos(Math.toRadians(threeDObliqueAngle)) * depthPx, (float) Math.sin(Math.toRadians(threeDObliqueAngle)) * -1 * depthPx);
                        canvas.translate(offsetBy.x, offsetBy.y);
                    }
                }

                canvas.save();
                // The shadow offset is in layer units and is not scaled by the rate.
                canvas.translate(shadow_dx, shadow_dy);
                canvas.drawBitmap(bitmap_shadow, null, outset(outlineRect, shadowPadPx / rate), paintShadow);
                canvas.restore();

                // Brings back the front camera for the drawing that follows.
                if (threeDEnabled) {
                    canvas.restore();
                    canvas.save();
                    applyCamera(canvas, camera);
                }
            }

            if (threeDEnabled && bitmap_3d_cache != null) {
                Paint bitmapPaint = new Paint();
                bitmapPaint.setAntiAlias(true);
                bitmapPaint.setDither(true);
                bitmapPaint.setFilterBitmap(true);
                // Darkness 30 gives a black overlay of alpha 66 over each slice.
                int darkColor = Color.argb((int) ((threeDDepthDarken / 100f) * 220), 0, 0, 0);
                applyAlphaToPaint(bitmapPaint);
                bitmapPaint.setColorFilter(new PorterDuffColorFilter(darkColor, PorterDuff.Mode.SRC_ATOP));

                // quality q gives slices 1/q apart: depth 15 at quality 2 gives 30 slices; quality
                // 0 or less counts as 1.
                float deltaZ = 1.0f / Math.max(threeDQuality, 1);
                int depthSteps = (int) Math.ceil(depthPx / deltaZ);

                boolean withStroke = strokeEnabled && threeDStrokeInclude && bitmap_stroke != null;
                Paint colorPaintStroke = new Paint();
                colorPaintStroke.setAlpha(Color.alpha(strokeColor));
                applyAlphaToPaint(colorPaintStroke);
                colorPaintStroke.setFilterBitmap(true);
                colorPaintStroke.setDither(true);
                colorPaintStroke.setAntiAlias(true);

                if (threeDViewType == threeD_TYPE_PERSPECTIVE) {
                    // The front camera is dropped and each slice is drawn with the back camera
                    // moved forward by one step, from back to front, so nearer slices cover
                    // farther ones.
                    canvas.restore();
                    for (int i = 0; i < depthSteps; i++) {
                        canvas.save();
                        backCamera.translate(0, 0, -1 * deltaZ);
                        applyCamera(canvas, backCamera);
                        if (withStroke)
                            canvas.drawBitmap(bitmap_stroke, null, strokeRect, colorPaintStroke);
                        canvas.drawBitmap(bitmap_3d_cache, null, contentRect, bitmapPaint);
                        canvas.restore();
                    }
                    // Reapplies the front camera so the later restores stay balanced.
                    canvas.save();
                    applyCamera(canvas, camera);
                } else if (threeDViewType == threeD_TYPE_OBLIQUE) {
                    canvas.save();
                    // Slices start at the full offset and step back toward the front; after the
                    // last step the offset is 0, the place of the words.
                    PointF offsetBy = new PointF((float) Math.cos(Math.toRadians(threeDObliqueAngle)) * depthPx, (float) Math.sin(Math.toRadians(threeDObliqueAngle)) * -1 * depthPx);
                    // depthSteps is at least 1 because depthPx is at least 1, so the division is
                    // never by zero.
                    PointF stepOffset = invertVector(divideVector(offsetBy, depthSteps));
                    canvas.translate(offsetBy.x, offsetBy.y);
                    for (int i = 0; i < depthSteps; i++) {
                        canvas.translate(stepOffset.x, stepOffset.y);
                        if (withStroke)
                            canvas.drawBitmap(bitmap_stroke, null, strokeRect, colorPaintStroke);
                        canvas.drawBitmap(bitmap_3d_cache, null, contentRect, bitmapPaint);
                    }
                    canvas.restore();
                }
            }

            // The stroke goes under the words and on top of the depth.
            if (strokeEnabled && bitmap_stroke != null && !isResizing()) {
                Paint strokeColorPaint = new Paint();
                strokeColorPaint.setAlpha(Color.alpha(strokeColor));
                applyAlphaToPaint(strokeColorPaint);
                strokeColorPaint.setFilterBitmap(true);
                strokeColorPaint.setDither(true);
                strokeColorPaint.setAntiAlias(true);
                canvas.drawBitmap(bitmap_stroke, null, strokeRect, strokeColorPaint);
            }

            // Forces anti-aliasing and bitmap filtering on for the words and inner shadow.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            Paint paintTmp = new Paint(Paint.FILTER_BITMAP_FLAG);
            paintTmp.setFilterBitmap(true);
            paintTmp.setDither(true);
            paintTmp.setAntiAlias(true);
            applyAlphaToPaint(paintTmp);
            // The cache is drawn into contentRect, scaling it back from render pixels to layer
            // units.
            canvas.drawBitmap(getBitmapToDraw(), null, contentRect, paintTmp);

            if (shadow_inner_enabled && bitmap_inner_shadow != null && !isResizing()) {
                Paint paintInnerShadow = new Paint();
                paintInnerShadow.setColorFilter(new PorterDuffColorFilter(solidColor(shadow_inner_color), PorterDuff.Mode.SRC_ATOP));
                paintInnerShadow.setAlpha(Color.alpha(shadow_inner_color));
                applyAlphaToPaint(paintInnerShadow);
                paintInnerShadow.setFilterBitmap(true);
                paintInnerShadow.setDither(true);
                paintInnerShadow.setAntiAlias(true);
                canvas.drawBitmap(bitmap_inner_shadow, null, contentRect, paintInnerShadow);
            }
        }
        // These two restores match the saves for perspective and camera; the frame and handles
        // below are drawn without them.
        canvas.restore();
        canvas.restore();

        // Frame and handles only while editing, never in render mode or when hidden.
        if (isSelected && !renderMode && !hidden) {
            canvas.drawRect(0, 0, textWidth, textHeight, paintSelectedBorder);
            canvas.drawRect(0, 0, textWidth, textHeight, paintSelected);
            drawHandles(canvas);
        }
    }

    /**
     * Resizor at the bottom-right corner, widthor in the middle of the right edge, rotator just
     * outside the bottom-left corner.
     */
    private void updateHandlePos() {
        resizor.x = textWidth;
        resizor.y = textHeight;

        rotator.x = 0 - getBigRadius() * 0.30f;
        rotator.y = textHeight + getBigRadius() * 0.30f;

        widthor.x = textWidth;
        widthor.y = textHeight / 2f;
    }

    float getBigRadius() {
        // Small layers get smaller handles: with bigBallRadius 30 px a 40 x 20 layer gets a radius
        // of 12.
        float maxDimension = Math.max(textWidth, textHeight);
        if (maxDimension > bigBallRadius * 2) {
            return bigBallRadius;
        }
        return 0.3f * maxDimension;
    }

    boolean enoughRoomWidthor() {
        // The side handle is only shown and grabbable when the layer is at least three big radii
        // tall.
        return textHeight >= 3 * bigBallRadius;
    }

    void drawHandles(Canvas canvas) {
        canvas.drawCircle(resizor.x, resizor.y, getBigRadius(), paintHandlesBorder);
        canvas.drawCircle(resizor.x, resizor.y, getBigRadius(), dragID == DRAGGING_HANDLE_RESIZOR ? paintHandlesHighlight : paintHandles);

        RectF rotateArc = new RectF(rotator.x - getBigRadius(), rotator.y - getBigRadius(), rotator.x + getBigRadius(), rotator.y + getBigRadius());
        // Angles run clockwise from the right, so 75 to 195 degrees draws an arc around the
        // bottom-left of the rotator.
        canvas.drawArc(rotateArc, 75, 120, false, paintHandleRotateBorder);
        canvas.drawArc(rotateArc, 75, 120, false, paintHandleRotate);

        if (enoughRoomWidthor()) {
            canvas.drawCircle(widthor.x, widthor.y, smallBallRadius, paintHandlesBorder);
            canvas.drawCircle(widthor.x, widthor.y, smallBallRadius, dragID == DRAGGING_HANDLE_WIDTHOR ? paintHandlesHighlight : paintHandles);
        }
    }

    // ---------------------------------------------------------------- touch

    float dX;
    float dY;
    /**
     * Last raw pointer position, so each move adds only the step since the previous event.
     */
    float previousX;
    float previousY;

    //to detect change in geometry and send the event
    float oldPosX, oldPosY;
    /**
     * Snapshot taken on ACTION_DOWN: resizing scales from it and ACTION_UP compares against it.
     */
    float oldTextSize;
    int oldMaxWidth, oldTextPadding, oldBgPadding, oldBgRadius;
    int oldAngle;
    float oldWidth, oldHeight;
    /**
     * Double taps only count on a layer that was already selected when the touch began.
     */
    private boolean selectedOnDown;
    /**
     * Time of the last plain tap; reset to 0 after a double tap so a third tap starts over.
     */
    private long lastTapUpTime = 0;

    /**
     * Gesture codes stored in dragID; -1 is kept free for no gesture.
     */
    private static final int DRAGGING_HANDLE_RESIZOR = 0;
    private static final int DRAGGING_HANDLE_WIDTHOR = 2;
    private static final int DRAGGING_WHOLE = 4;
    private static final int DRAGGING_HANDLE_ROTATE = 5;

    float[] tmpPointPre = new float[2];
    float[] tmpPointPost = new float[2];

    @Override
    public boolean OnCustomTouchEvent(CustomMotionEvent me) {
        if (locked)
            return false;
        // A hidden layer reacts only while selected, so hidden layers below do not catch touches.
        if (isHidden() && !isSelected)
            return false;

        float absX = me.getRawX();
        float absY = me.getRawY();
        float relX = me.getRelX();
        float relY = me.getRelY();

        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Leftover deltas from an earlier gesture are cleared.
                dX = 0;
                dY = 0;
                previousX = absX;
                previousY = absY;

                float dynRadius = getBigRadius();

                oldPosX = this.getX();
                oldPosY = this.getY();
                oldTextSize = textSize;
                oldMaxWidth = maxWidth;
                oldTextPadding = textPadding;
                oldBgPadding = bgPadding;
                oldBgRadius = bgRadius;
                oldAngle = angle;
                oldWidth = textWidth;
                oldHeight = textHeight;
                selectedOnDown = isSelected;

                // The touch is inside the layer in its own coordinates.
                boolean clickedInArea = (relX <= this.textWidth && relY <= this.textHeight && relY >= 0 && relX >= 0);
                // An unselected layer only reacts to touches inside its bounds.
                if (!isSelected && !clickedInArea) {
                    return false;
                }

                // Handles within their radius win first, then the body, then the handles again
                // within twice the radius; rotation is only reached in that outer zone.
                if (dist(relX, relY, resizor) <= dynRadius)
                    dragID = DRAGGING_HANDLE_RESIZOR;
                else if (dist(relX, relY, widthor) <= dynRadius && enoughRoomWidthor())
                    dragID = DRAGGING_HANDLE_WIDTHOR;
                else if (clickedInArea)
                    dragID = DRAGGING_WHOLE;
                else if (dist(relX, relY, resizor) <= dynRadius * 2)
                    dragID = DRAGGING_HANDLE_RESIZOR;
                else if (enoughRoomWidthor() && dist(relX, relY, widthor) <= dynRadius * 2)
                    dragID = DRAGGING_HANDLE_WIDTHOR;
                else if (dist(relX, relY, rotator) <= dynRadius * 2)
                    dragID = DRAGGING_HANDLE_ROTATE;
                else
                    return false;

                // Selection is requested after the grab, so the same gesture goes on to move the
                // layer.
                if (SelectListener != null && !isSelected)
                    SelectListener.onEvent_SelectText(assigned_id);

                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                // A gesture that found nothing to grab on ACTION_DOWN is refused.
                if (dragID == -1)
                    return false;
                // Only on an unrotated layer: the pointer is snapped in container coordinates and
                // turned back into layer coordinates.
                if (dragID != DRAGGING_HANDLE_ROTATE && angle == 0) {
                    relX = MainActivity.workingAreaInfo.snapPosX(relX + getX(), false) - getX();
                    relY = MainActivity.workingAreaInfo.snapPosY(relY + getY(), false) - getY();
                }

                if (dragID == DRAGGING_WHOLE) {
                    // Screen movement divided by zoom gives container units: 30 px at zoom 2 moves
                    // 15.
                    dX = (absX - previousX) / getZoomFactor();
                    dY = (absY - previousY) / getZoomFactor();
                    previousX = absX;
                    previousY = absY;

                    // Snaps by the left edge, centre or right edge, whichever is closest, and
                    // highlights the marker until the drag ends.
                    float final_x = MainActivity.workingAreaInfo.snapPosX(this.getX() + dX, textWidth * 0.5f, true);
                    this.setX(final_x);
                    float final_y = MainActivity.workingAreaInfo.snapPosY(this.getY() + dY, textHeight * 0.5f, true);
                    this.setY(final_y);
                    return true;
                }

                if (dragID == DRAGGING_HANDLE_ROTATE) {
                    float deltaAngle = commonFuncs.getAngleThreePoints(rotator.x, rotator.y, textWidth / 2f, textHeight / 2f, relX, relY);
                    // Steps under one degree are ignored.
                    if (Math.abs(deltaAngle) >= 1) {
                        rotateText(angle - deltaAngle, true);
                    }
                    return true;
                }

                // The rotated top-left corner is kept in place while the size changes
                commonFuncs.rotateAroundFloat(0, 0, textWidth * 0.5f, textHeight * 0.5f, angle, tmpPointPre);

                if (dragID == DRAGGING_HANDLE_RESIZOR) {
                    // The corner scales the words, keeping the ratio, from the size at ACTION_DOWN
                    float resultWidth = Math.max(1, relX);
                    float resultHeight = Math.max(1, relY);
                    float factor;
                    // The side that dominates relative to the start aspect sets the factor: from
                    // 200 x 100, a pointer at 300, 120 has ratio 2.5 > 2, so the factor is 120 /
                    // 100 = 1.2.
                    if (resultWidth / resultHeight > oldWidth / oldHeight)
                        factor = resultHeight / oldHeight;
                    else
                        factor = resultWidth / oldWidth;

                    // Everything scales from the ACTION_DOWN values, so steps do not compound.
                    textSize = Math.max(1, oldTextSize * factor);
                    maxWidth = (int) Math.max(1, oldMaxWidth * factor);
                    textPadding = Math.round(oldTextPadding * factor);
                    bgPadding = Math.round(oldBgPadding * factor);
                    bgRadius = Math.round(oldBgRadius * factor);
                } else if (dragID == DRAGGING_HANDLE_WIDTHOR) {
                    // The side handle changes the wrap width of the words
                    maxWidth = (int) Math.max(1, relX - 2 * (getContentOffset() + marginH));
                }
                // The layout is rebuilt at once so the new size is known for the corner correction
                // below; only the cache rebuild waits until the drag ends.
                buildLayout();
                requestLayout();
                fullRedraw();

                commonFuncs.rotateAroundFloat(0, 0, textWidth * 0.5f, textHeight * 0.5f, angle, tmpPointPost);
                // Moving by the difference between the rotated corner before and after keeps the
                // top-left corner in place on screen.
                this.setX(this.getX() + (tmpPointPre[0] - tmpPointPost[0]));
                this.setY(this.getY() + (tmpPointPre[1] - tmpPointPost[1]));
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Clears the grid highlight and snapping drift of the ended gesture.
                MainActivity.workingAreaInfo.motionActionUp();

                // Padding and background changes only happen together with a change in size, so
                // these values are enough.
                boolean geometryChanged = (this.getX() != oldPosX || this.getY() != oldPosY || oldTextSize != textSize || oldMaxWidth != maxWidth || oldAngle != angle);
                if (geometryChanged) {
                    // A rotation is reported only to the rotation listener; the other changes go
                    // to the geometry listener with the values from before the gesture.
                    if (dragID == DRAGGING_HANDLE_ROTATE && rotationListener != null) {
                        rotationListener.rotated(angle);
                    } else {
                        if (SelectListener != null)
                            SelectListener.onEvent_TextGeometryChanged(geometryToBundle(oldPosX, oldPosY, oldTextSize, oldMaxWidth, oldTextPadding, oldBgPadding, oldBgRadius, oldAngle), reference);
                        if ((dragID == DRAGGING_HANDLE_RESIZOR || dragID == DRAGGING_HANDLE_WIDTHOR) && resizeListener != null)
                            resizeListener.resized();
                    }
                } else if (dragID == DRAGGING_WHOLE && selectedOnDown && me.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap without change on an already selected layer; a second one within the
                    // double tap timeout fires onEvent_TextDoubleTap.
                    long now = SystemClock.uptimeMillis();
                    if (now - lastTapUpTime <= ViewConfiguration.getDoubleTapTimeout()) {
                        lastTapUpTime = 0;
                        if (SelectListener != null)
                            SelectListener.onEvent_TextDoubleTap();
                    } else
                        lastTapUpTime = now;
                }

                // Ending the gesture lets the invalidate below rebuild the caches if a resize made
                // them stale.
                dragID = -1;
                invalidate();
                break;
            }
        }
        // Every event of a grabbed gesture is consumed.
        return true;
    }

    // ---------------------------------------------------------------- container

    boolean isNotVisible() {
        // Without a known container size nothing counts as off-screen.
        if (MainActivity.workingAreaInfo == null || !MainActivity.workingAreaInfo.safetyCheck())
            return false;

        Rect visibleArea = new Rect(0, 0, MainActivity.workingAreaInfo.getContainerWidth(), MainActivity.workingAreaInfo.getContainerHeight());
        Point topLeft = new Point(getLeft(), getTop());
        Point bottomLeft = new Point(getLeft(), getBottom());
        Point topRight = new Point(getRight(), getTop());
        Point bottomRight = new Point(getRight(), getBottom());
        // Off-screen only when all four corners of the layout bounds are outside the container.
        return (!visibleArea.contains(topLeft.x, topLeft.y) && !visibleArea.contains(bottomLeft.x, bottomLeft.y) && !visibleArea.contains(topRight.x, topRight.y) && !visibleArea.contains(bottomRight.x, bottomRight.y));
    }

    /**
     * Moves the text layer back to the origin when it lies completely outside the container
     */
    public void visibilityCheck() {
        if (isNotVisible()) {
            setX(0);
            setY(0);
        }
    }

    /**
     * rearrange the object with respect to the new container size and the previous one
     */
    public void rearrange(int nX, int nY, int prevX, int prevY) {
        // Any zero size is ignored so no division by zero happens.
        if (nX == 0 || nY == 0 || prevX == 0 || prevY == 0)
            return;
        // Proportional position: x = 100 in a 500 px container becomes 200 in a 1000 px one.
        setX(getX() / prevX * nX);
        setY(getY() / prevY * nY);
    }

    // ---------------------------------------------------------------- bundles

    private static float parseFloat(String value, float def) {
        // A missing or unparsable string gives the default.
        if (value == null)
            return def;
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private Bundle geometryToBundle(float prevX, float prevY, float prevTextSize, int prevMaxWidth, int prevTextPadding, int prevBgPadding, int prevBgRadius, int prevAngle) {
        Bundle tmpBundle = new Bundle();
        // Marks the bundle as geometry only; applyBundle then skips text, style and mask.
        tmpBundle.putBoolean("8PDnq", true);
        tmpBundle.putString("textReference", reference);
        putGeometry(tmpBundle, prevX, prevY, prevTextSize, prevMaxWidth, prevTextPadding, prevBgPadding, prevBgRadius, prevAngle);
        return tmpBundle;
    }

    private void putGeometry(Bundle tmpBundle, float x, float y, float size, int max, int padding, int bgPad, int bgRad, int rotation) {
        // Rotation and text size are saved as strings to keep their exact values, x and y are cut
        // to ints, and the container size is saved so applyBundle can scale to a different one.
        tmpBundle.putString("textRotation", String.valueOf(rotation));
        tmpBundle.putInt("textX", (int) x);
        tmpBundle.putInt("textY", (int) y);
        tmpBundle.putString("textSize", String.valueOf(size));
        tmpBundle.putInt("textMaxWidth", max);
        tmpBundle.putInt("textPadding", padding);
        tmpBundle.putInt("textBgPadding", bgPad);
        tmpBundle.putInt("textBgRadius", bgRad);
        tmpBundle.putInt("textOldContainerWidth", containerWidth());
        tmpBundle.putInt("textOldContainerHeight", containerHeight());
    }

    public Bundle saveToBundle() {
        Bundle tmpBundle = new Bundle();
        tmpBundle.putString("textReference", reference);
        putGeometry(tmpBundle, getX(), getY(), textSize, maxWidth, textPadding, bgPadding, bgRadius, angle);

        // A temporary hide is not saved as hidden.
        tmpBundle.putBoolean("objectHidden", (hidden && !tmpHidden));
        tmpBundle.putBoolean("objectLocked", locked);

        tmpBundle.putString("textValue", text);
        tmpBundle.putBundle("textsIntervals", intervalsToBundle(fonts));
        tmpBundle.putInt("textAlign", textAlign);

        tmpBundle.putInt("textFillType", fillType);
        tmpBundle.putInt("textColor", textColor);
        tmpBundle.putString("textGradientV2", textGradient.convertToStringV2());

        tmpBundle.putBoolean("textBgEnabled", bgEnabled);
        tmpBundle.putInt("textBgFillType", bgFillType);
        tmpBundle.putInt("textBgColor", bgColor);
        tmpBundle.putString("textBgGradientV2", bgGradient.convertToStringV2());

        tmpBundle.putInt("textLetterSpacing", letterSpacing);
        tmpBundle.putInt("textLineSpacing", lineSpacing);
        tmpBundle.putBoolean("textBold", bold);
        tmpBundle.putBoolean("textItalic", italic);
        tmpBundle.putBoolean("textUnderline", underline);
        tmpBundle.putBoolean("textStrike", strikeThrough);
        tmpBundle.putInt("textCurve", curve);

        tmpBundle.putBoolean("textStrokeEnabled", strokeEnabled);
        tmpBundle.putInt("textStrokeWidth", strokeRadius);
        tmpBundle.putInt("textStrokeColor", strokeColor);

        tmpBundle.putBoolean("textShadowEnabled", shadow_enabled);
        tmpBundle.putString("textShadowRadius", String.valueOf(shadow_radius));
        tmpBundle.putInt("textShadowDx", shadow_dx);
        tmpBundle.putInt("textShadowDy", shadow_dy);
        tmpBundle.putInt("textShadowColor", shadow_color);

        tmpBundle.putBoolean("textInnerEnabled", shadow_inner_enabled);
        tmpBundle.putInt("textInnerRadius", shadow_inner_radius);
        tmpBundle.putInt("textInnerDx", shadow_inner_dx);
        tmpBundle.putInt("textInnerDy", shadow_inner_dy);
        tmpBundle.putInt("textInnerColor", shadow_inner_color);

        tmpBundle.putBoolean("textEmbossEnabled", EmbossEnabled);
        tmpBundle.putInt("textEmbossLightAngle", EmbossLightAngle);
        tmpBundle.putInt("textEmbossIntensity", EmbossIntensity);
        tmpBundle.putInt("textEmbossAmbient", EmbossAmbient);
        tmpBundle.putInt("textEmbossHardness", EmbossHardness);
        tmpBundle.putInt("textEmbossBevel", EmbossBevel);

        tmpBundle.putInt("textRotationX", RotationX);
        tmpBundle.putInt("textRotationY", RotationY);

        tmpBundle.putInt("textOpacity", textOpacity);
        tmpBundle.putBoolean("textOpacityShadowInclude", textOpacityShadowInclude);

        tmpBundle.putBoolean("textPerspectiveEnabled", perspectiveEnabled);
        // Each corner fraction is saved times floatPrecision: 0.5 becomes 500.
        tmpBundle.putInt("textPerspectiveP1X", (int) (perspectivePoint1.x * floatPrecision));
        tmpBundle.putInt("textPerspectiveP2X", (int) (perspectivePoint2.x * floatPrecision));
        tmpBundle.putInt("textPerspectiveP3X", (int) (perspectivePoint3.x * floatPrecision));
        tmpBundle.putInt("textPerspectiveP4X", (int) (perspectivePoint4.x * floatPrecision));
        tmpBundle.putInt("textPerspectiveP1Y", (int) (perspectivePoint1.y * floatPrecision));
        tmpBundle.putInt("textPerspectiveP2Y", (int) (perspectivePoint2.y * floatPrecision));
        tmpBundle.putInt("textPerspectiveP3Y", (int) (perspectivePoint3.y * floatPrecision));
        tmpBundle.putInt("textPerspectiveP4Y", (int) (perspectivePoint4.y * floatPrecision));

        tmpBundle.putBoolean("textThreeDEnabled", threeDEnabled);
        tmpBundle.putInt("textThreeDViewType", threeDViewType);
        tmpBundle.putInt("textThreeDDepth", threeDDepth);
        tmpBundle.putInt("textThreeDDepthFillType", threeDDepthFillType);
        tmpBundle.putInt("textThreeDDepthColorFill", threeDDepthColorFill);
        tmpBundle.putString("textThreeDDepthGradientFillV2", threeDDepthGradientFill.convertToStringV2());
        tmpBundle.putBoolean("textThreeDDepthColorAutomatic", threeDDepthColorAutomatic);
        tmpBundle.putInt("textThreeDDepthDarken", threeDDepthDarken);
        tmpBundle.putInt("textThreeDQuality", threeDQuality);
        // applyStyleValues reads this key with the same spelling, so both must change together.
        tmpBundle.putBoolean("textThreeDStokeInclude", threeDStrokeInclude);
        tmpBundle.putInt("textThreeDObliqueAngle", threeDObliqueAngle);
        tmpBundle.putBoolean("textThreeDLightingEnabled", threeDLightingEnabled);
        tmpBundle.putInt("textThreeDLightingIntensity", threeDLightingIntensity);
        tmpBundle.putInt("textThreeDLightingShadow", threeDLightingShadow);
        tmpBundle.putInt("textThreeDLightingSpecularHardness", threeDLightingSpecularHardness);

        tmpBundle.putBoolean("textThreeDShadowEnabled", threeDShadowEnabled);
        tmpBundle.putInt("textThreeDShadowAngle", threeDShadowAngle);
        tmpBundle.putInt("textThreeDShadowLength", threeDShadowLength);
        tmpBundle.putInt("textThreeDShadowBlur", threeDShadowBlur);
        tmpBundle.putInt("textThreeDShadowColor", threeDShadowColor);

        tmpBundle.putBoolean("textReflectionEnabled", reflectionEnabled);
        tmpBundle.putInt("textReflectionDistance", reflectionDistance);
        tmpBundle.putInt("textReflectionSize", reflectionSize);
        tmpBundle.putInt("textReflectionOpacity", reflectionOpacity);

        tmpBundle.putBoolean("textMaskEnabled", bezierMaskEnabled);
        // The mask data is only saved while the mask is enabled.
        if (bezierMaskEnabled && bezierMaskBundle != null) {
            tmpBundle.putBoolean("textMaskIn", bezierMaskIn);
            tmpBundle.putBundle("textMaskData", bezierMaskBundle);
        }

        tmpBundle.putBundle("textTextureSrc", textureSrc.toBundle());
        tmpBundle.putBundle("textTextureCrop", CropInfo.makeBundle(texturePortion, textureInRot, false, textureFlipH, textureFlipV));
        tmpBundle.putBoolean("textTextureAspect", textureMaintainAspect);
        tmpBundle.putInt("textTextureScale", textureScale);

        return tmpBundle;
    }

    /**
     * Every interval goes in its own nested bundle, its font path under "textsIntervalsFont"
     */
    private static Bundle intervalsToBundle(spansIntervals intervals) {
        // Keys are "0", "1", ... in order; intervalsFromBundle stops at the first missing number.
        Bundle result = new Bundle();
        int index = 0;
        for (interval fontInterval : intervals.getIntervals()) {
            Bundle item = new Bundle();
            item.putInt("textsIntervalsStart", fontInterval.getStart());
            item.putInt("textsIntervalsEnd", fontInterval.getEnd());
            item.putInt("textsIntervalsColor", fontInterval.getColor());
            if (fontInterval.getFont() != null && fontInterval.getFont().getPath() != null)
                item.putString("textsIntervalsFont", fontInterval.getFont().getPath());
            result.putBundle(String.valueOf(index), item);
            index++;
        }
        return result;
    }

    private spansIntervals intervalsFromBundle(Bundle data) {
        spansIntervals result = new spansIntervals();
        if (data == null)
            return result;
        // Reads consecutive numbered entries until one is missing.
        for (int index = 0; data.getBundle(String.valueOf(index)) != null; index++) {
            Bundle item = data.getBundle(String.valueOf(index));
            String path = item.getString("textsIntervalsFont");
            // An entry with a font path gets its typeface loaded from that path.
            interval fontInterval = (path == null ? new interval(item.getInt("textsIntervalsStart"), item.getInt("textsIntervalsEnd"))
                    : new interval(item.getInt("textsIntervalsStart"), item.getInt("textsIntervalsEnd"), new customTypeface(path, loadTypeface(getContext(), path))));
            fontInterval.setColor(item.getInt("textsIntervalsColor"));
            result.addInterval(fontInterval);
        }
        return result;
    }

    /**
     * Asset fonts (paths starting with "fonts") first, then font files. Failures give Typeface.DEFAULT.
     */
    private static Typeface loadTypeface(Context context, String path) {
        Typeface typeface = null;
        try {
            // Only paths starting with "fonts" are tried as assets; a failed asset load goes on to
            // the file.
            if (path.startsWith("fonts"))
                typeface = Typeface.createFromAsset(context.getAssets(), path);
        } catch (Exception e) {
            typeface = null;
        }
        if (typeface == null) {
            try {
                if (new File(path).exists())
                    typeface = Typeface.createFromFile(path);
            } catch (Exception e) {
                typeface = null;
            }
        }
        return typeface == null ? Typeface.DEFAULT : typeface;
    }

    /**
     * Applies the given bundle to the layer. Bundles holding only the geometry restore only position, size and rotation.
     *
     * @param tmpBundle the bundle to apply the text parameters from. @see {@link #saveToBundle()}
     * @param copy      true: the parameters are applied to a copy of another text layer, keeping the current position and leaving it unhidden and unlocked
     */
    public void applyBundle(Bundle tmpBundle, boolean copy) {
        applyBundle(tmpBundle, copy, false);
    }

    /**
     * @param styleOnly true: only the look is applied (a text style), keeping the words, position, size, wrap width, alignment, rotation and mask of this text
     */
    public void applyBundle(Bundle tmpBundle, boolean copy, boolean styleOnly) {
        // Freezing keeps every setter below from laying out and redrawing on its own; both return
        // paths unfreeze with one full redraw.
        freezeFullRedraw();

        // Missing container sizes read as 0, which makes the ratios below 1.
        int oldContainerWidth = tmpBundle.getInt("textOldContainerWidth"),
                oldContainerHeight = tmpBundle.getInt("textOldContainerHeight"),
                newContainerWidth = containerWidth(),
                newContainerHeight = containerHeight();
        // New container size over saved one: saved at 1000 wide, now 500, gives 0.5.
        float wRatio = (oldContainerWidth > 0 && newContainerWidth > 0) ? newContainerWidth / (float) oldContainerWidth : 1;
        float hRatio = (oldContainerHeight > 0 && newContainerHeight > 0) ? newContainerHeight / (float) oldContainerHeight : 1;

        // The text size follows the width ratio only.
        float savedSize = parseFloat(tmpBundle.getString("textSize"), textSize) * wRatio;

        if (styleOnly) {
            float centerX = getX() + textWidth / 2f, centerY = getY() + textHeight / 2f;
            // The sizes of the style follow the ratio between this text and the styled one
            float ratio = textSize / Math.max(1, savedSize);
            // Style sizes follow this text's size: a style saved at size 100 with padding 10,
            // applied to text at size 50, gives padding 5 (times wRatio).
            textPadding = Math.round(tmpBundle.getInt("textPadding", textPadding) * wRatio * ratio);
            bgPadding = Math.round(tmpBundle.getInt("textBgPadding", bgPadding) * wRatio * ratio);
            bgRadius = Math.round(tmpBundle.getInt("textBgRadius", bgRadius) * wRatio * ratio);
            applyStyleValues(tmpBundle, wRatio * ratio);

            // Only the first interval that has a font is kept, and it is applied over the whole
            // text.
            spansIntervals styleFonts = intervalsFromBundle(tmpBundle.getBundle("textsIntervals"));
            fonts = new spansIntervals();
            for (interval fontInterval : styleFonts.getIntervals()) {
                if (fontInterval.getFont() != null) {
                    fonts.addInterval(new interval(0, text.length(), fontInterval.getFont()));
                    break;
                }
            }
            buildLayout();
            // The centre is kept while the new style changes the size.
            setX(centerX - textWidth / 2f);
            setY(centerY - textHeight / 2f);
            UnFreezeFullRedraw();
            return;
        }

        textSize = Math.max(1, savedSize);
        maxWidth = (int) Math.max(1, tmpBundle.getInt("textMaxWidth", maxWidth) * wRatio);
        textPadding = Math.round(tmpBundle.getInt("textPadding", textPadding) * wRatio);
        bgPadding = Math.round(tmpBundle.getInt("textBgPadding", bgPadding) * wRatio);
        bgRadius = Math.round(tmpBundle.getInt("textBgRadius", bgRadius) * wRatio);

        // A bundle without the geometry-only flag restores hidden and locked state, words, fonts,
        // alignment, style and mask.
        if (!tmpBundle.getBoolean("8PDnq")) {
            // Copies are never hidden or locked.
            this.hidden = (!copy && tmpBundle.getBoolean("objectHidden"));
            this.locked = (!copy && tmpBundle.getBoolean("objectLocked"));

            String savedText = tmpBundle.getString("textValue");
            if (savedText != null)
                text = savedText;
            fonts = intervalsFromBundle(tmpBundle.getBundle("textsIntervals"));
            textAlign = tmpBundle.getInt("textAlign", textAlign);

            applyStyleValues(tmpBundle, wRatio);

            this.bezierMaskEnabled = tmpBundle.getBoolean("textMaskEnabled");
            // Its redraw is suppressed while frozen.
            setBezierMaskIn(tmpBundle.getBoolean("textMaskIn", true));
            setBezierMaskBundle(tmpBundle.getBundle("textMaskData"));
            // Dropped so rebuildCaches recreates the paths from the new bundle.
            this.bezierMaskPath = null;
        }

        // Layout is rebuilt with the new values before the position is set.
        buildLayout();

        // A copy keeps its own position.
        if (!copy) {
            // x follows the width ratio and y the height ratio.
            setX(tmpBundle.getInt("textX") * wRatio);
            setY(tmpBundle.getInt("textY") * hRatio);
        }
        // Fractional angles are cut to int; a missing or bad value keeps the current angle.
        rotateText((int) parseFloat(tmpBundle.getString("textRotation"), angle));

        UnFreezeFullRedraw();
    }

    /**
     * Applies every look-related value of the bundle; pixel sizes are multiplied by sizeRatio
     */
    private void applyStyleValues(Bundle tmpBundle, float sizeRatio) {
        fillType = tmpBundle.getInt("textFillType", fillType);
        textColor = tmpBundle.getInt("textColor", textColor);
        // Gradients are always rebuilt from the bundle's strings.
        textGradient = new GradientMaker.GradientFill(tmpBundle.getString("textGradientV2"));

        bgEnabled = tmpBundle.getBoolean("textBgEnabled", bgEnabled);
        bgFillType = tmpBundle.getInt("textBgFillType", bgFillType);
        bgColor = tmpBundle.getInt("textBgColor", bgColor);
        bgGradient = new GradientMaker.GradientFill(tmpBundle.getString("textBgGradientV2"));

        letterSpacing = tmpBundle.getInt("textLetterSpacing", letterSpacing);
        lineSpacing = tmpBundle.getInt("textLineSpacing", lineSpacing);
        bold = tmpBundle.getBoolean("textBold", bold);
        italic = tmpBundle.getBoolean("textItalic", italic);
        underline = tmpBundle.getBoolean("textUnderline", underline);
        strikeThrough = tmpBundle.getBoolean("textStrike", strikeThrough);
        curve = tmpBundle.getInt("textCurve", curve);

        // Stroke width is scaled like the other pixel sizes.
        setStroke(tmpBundle.getBoolean("textStrokeEnabled", strokeEnabled),
                Math.round(tmpBundle.getInt("textStrokeWidth", strokeRadius) * sizeRatio),
                tmpBundle.getInt("textStrokeColor", strokeColor));

        // setShadow keeps the old values when disabled, so they are set directly
        shadow_enabled = tmpBundle.getBoolean("textShadowEnabled", shadow_enabled);
        // The radius is parsed from its string and scaled.
        shadow_radius = parseFloat(tmpBundle.getString("textShadowRadius"), shadow_radius) * sizeRatio;
        shadow_dx = Math.round(tmpBundle.getInt("textShadowDx", shadow_dx) * sizeRatio);
        shadow_dy = Math.round(tmpBundle.getInt("textShadowDy", shadow_dy) * sizeRatio);
        shadow_color = tmpBundle.getInt("textShadowColor", shadow_color);

        shadow_inner_enabled = tmpBundle.getBoolean("textInnerEnabled", shadow_inner_enabled);
        shadow_inner_radius = Math.round(tmpBundle.getInt("textInnerRadius", shadow_inner_radius) * sizeRatio);
        shadow_inner_dx = Math.round(tmpBundle.getInt("textInnerDx", shadow_inner_dx) * sizeRatio);
        shadow_inner_dy = Math.round(tmpBundle.getInt("textInnerDy", shadow_inner_dy) * sizeRatio);
        shadow_inner_color = tmpBundle.getInt("textInnerColor", shadow_inner_color);

        setEmboss(tmpBundle.getBoolean("textEmbossEnabled", EmbossEnabled),
                tmpBundle.getInt("textEmbossLightAngle", EmbossLightAngle),
                tmpBundle.getInt("textEmbossIntensity", EmbossIntensity),
                tmpBundle.getInt("textEmbossAmbient", EmbossAmbient),
                tmpBundle.getInt("textEmbossHardness", EmbossHardness),
                tmpBundle.getInt("textEmbossBevel", EmbossBevel));

        // Missing 3D rotations default to 0, not to the current values.
        rotate3d(tmpBundle.getInt("textRotationX", 0), tmpBundle.getInt("textRotationY", 0));

        setTextOpacity(tmpBundle.getInt("textOpacity", textOpacity));
        setTextOpacityShadowInclude(tmpBundle.getBoolean("textOpacityShadowInclude", textOpacityShadowInclude));

        // Perspective, 3D, the 3D shadow and the reflection default to off when missing from the
        // bundle.
        setPerspectiveEnabled(tmpBundle.getBoolean("textPerspectiveEnabled", false));
        if (perspectiveEnabled) {
            setPerspectivePoints(
                    new PointF(tmpBundle.getInt("textPerspectiveP1X", 0) / floatPrecision, tmpBundle.getInt("textPerspectiveP1Y", 0) / floatPrecision),
                    new PointF(tmpBundle.getInt("textPerspectiveP2X", (int) floatPrecision) / floatPrecision, tmpBundle.getInt("textPerspectiveP2Y", 0) / floatPrecision),
                    new PointF(tmpBundle.getInt("textPerspectiveP3X", (int) floatPrecision) / floatPrecision, tmpBundle.getInt("textPerspectiveP3Y", (int) floatPrecision) / floatPrecision),
                    new PointF(tmpBundle.getInt("textPerspectiveP4X", 0) / floatPrecision, tmpBundle.getInt("textPerspectiveP4Y", (int) floatPrecision) / floatPrecision));
        } else
            restorePerspectivePoints();

        set3dEnabled(tmpBundle.getBoolean("textThreeDEnabled", false));
        set3dViewType(tmpBundle.getInt("textThreeDViewType", threeDViewType));
        set3dDepth(tmpBundle.getInt("textThreeDDepth", threeDDepth), tmpBundle.getInt("textThreeDDepthDarken", threeDDepthDarken),
                tmpBundle.getInt("textThreeDQuality", threeDQuality), tmpBundle.getBoolean("textThreeDStokeInclude", threeDStrokeInclude));
        set3dDepthColor(tmpBundle.getInt("textThreeDDepthFillType", threeDDepthFillType),
                tmpBundle.getInt("textThreeDDepthColorFill", threeDDepthColorFill),
                new GradientMaker.GradientFill(tmpBundle.getString("textThreeDDepthGradientFillV2")),
                tmpBundle.getBoolean("textThreeDDepthColorAutomatic", threeDDepthColorAutomatic));
        set3dLighting(tmpBundle.getBoolean("textThreeDLightingEnabled", threeDLightingEnabled),
                tmpBundle.getInt("textEmbossLightAngle", EmbossLightAngle),
                tmpBundle.getInt("textThreeDLightingIntensity", threeDLightingIntensity),
                tmpBundle.getInt("textThreeDLightingShadow", threeDLightingShadow),
                tmpBundle.getInt("textThreeDLightingSpecularHardness", threeDLightingSpecularHardness));
        set3dObliqueAngle(tmpBundle.getInt("textThreeDObliqueAngle", threeDObliqueAngle));

        set3dShadow(tmpBundle.getBoolean("textThreeDShadowEnabled", false),
                tmpBundle.getInt("textThreeDShadowAngle", threeDShadowAngle),
                tmpBundle.getInt("textThreeDShadowLength", threeDShadowLength),
                Math.round(tmpBundle.getInt("textThreeDShadowBlur", threeDShadowBlur) * sizeRatio),
                tmpBundle.getInt("textThreeDShadowColor", threeDShadowColor));

        setReflection(tmpBundle.getBoolean("textReflectionEnabled", false),
                Math.round(tmpBundle.getInt("textReflectionDistance", reflectionDistance) * sizeRatio),
                tmpBundle.getInt("textReflectionSize", reflectionSize),
                tmpBundle.getInt("textReflectionOpacity", reflectionOpacity));

        // The texture is always replaced, with an empty source when the bundle has none.
        CropInfo textureCrop = new CropInfo(tmpBundle.getBundle("textTextureCrop"));
        setNewTextureSrc(new ImageSource(tmpBundle.getBundle("textTextureSrc")), textureCrop.getRot(), textureCrop.getPortion(), textureCrop.isFlipH(), textureCrop.isFlipV());
        setTextureMaintainAspect(tmpBundle.getBoolean("textTextureAspect", false));
        setTextureScale(tmpBundle.getInt("textTextureScale", 10));
    }

    /**
     * Renders the text described by the bundle (a saveToBundle() of a text) at the given text size, for style thumbnails
     *
     * @param data    the text bundle
     * @param context any context
     * @param sizePx  the text size of the preview, in pixels
     * @return the preview, cropped to its visible pixels
     */
    public static Bitmap renderPreview(Bundle data, Context context, int sizePx) {
        // Built as a copy so it takes the "preview" reference and is neither hidden nor locked.
        TextComponent preview = new TextComponent(context, data, true, "preview");
        // Only the first line, trimmed and cut to 12 characters, or "Text" when that is empty.
        String words = preview.text.trim();
        int lineEnd = words.indexOf('\n');
        if (lineEnd >= 0)
            words = words.substring(0, lineEnd).trim();
        if (words.length() > 12)
            words = words.substring(0, 12);
        if (words.isEmpty())
            words = "Text";
        preview.text = words;
        // The mask is ignored in previews.
        preview.bezierMaskEnabled = false;
        // Scales size and effects so the size becomes sizePx: size 120 with sizePx 40 uses factor
        // 1/3.
        preview.relativeScale(sizePx / Math.max(1, preview.textSize));
        // A very wide wrap keeps the preview on one line.
        preview.maxWidth = 100000;
        preview.buildLayout();
        preview.isSelected = false;
        // Render mode hides the frame and handles; rate 1 builds the caches at layer size.
        preview.renderMode = true;
        preview.renderScaleF = 1;
        preview.need_redraw = true;

        // Margin of the larger side on every edge, so shadows, reflection and 3D drawn outside the
        // bounds are not cut off before cropping.
        int extra = (int) Math.max(preview.textWidth, preview.textHeight);
        Bitmap full = Bitmap.createBitmap((int) preview.textWidth + 2 * extra, (int) preview.textHeight + 2 * extra, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(full);
        canvas.translate(extra, extra);
        // onDraw is called directly; need_redraw is set and no drag runs, so it builds the caches
        // first.
        preview.onDraw(canvas);

        // Crops the transparent margins
        int width = full.getWidth(), height = full.getHeight();
        int[] pixels = new int[width * height];
        full.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Any pixel with non-zero alpha widens the box of visible content.
                if ((pixels[y * width + x] >>> 24) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // A fully transparent preview is returned uncropped.
        if (right < left || bottom < top)
            return full;
        return Bitmap.createBitmap(full, left, top, right - left + 1, bottom - top + 1);
    }

    // ---------------------------------------------------------------- frozen redraws

    @Override
    public void requestLayout() {
        // While frozen, layout requests are dropped; UnFreezeFullRedraw asks for one afterwards.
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
        // Below API 19 the parent container is invalidated as well; it is expected to be a
        // textContainer.
        if (Build.VERSION.SDK_INT < 19 && getParent() != null)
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
