/*
 * Edits a list of customBezier paths on a transparent overlay view. It draws them, optionally
 * rotated about a masked object's centre, and turns touches into adding points, dragging points or
 * moving whole paths according to currMode. It works either as a free path editor (initiate,
 * optionally rebuilding an edited shape from its saved bundle) or as a mask editor bound to a
 * ShapeComponent or TextComponent (initiateMaskMode), in which case path changes are pushed back
 * through setBezierMaskPath. Toolbar actions from BezierTools act on the selected bezier, found by
 * scanning for a non-null selected field, and results flow to the OnBezierPanelAction listener.
 * clearMe undoes what initiateMaskMode and prepareEdit set up.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.nordevio.imagetools.pixellab.GradientMaker;
import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.ZoomWidget;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.controls.widgets.BezierTools;
import com.nordevio.imagetools.pixellab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;

public class BezierPanel extends View implements customBezier.OnBezierListener, BezierTools.OnBezierToolsAction, ZoomWidget.OnZoomListener {
    /**
     * Step in pixels used to shift copies, repeated default presets and successive mask presets so
     * new paths do not sit exactly on top of older ones.
     */
    float defaultOffset = commonFuncs.dpToPx(5);
    public ArrayList<customBezier> customBeziers;
    float prevX = 0;
    float prevY = 0;
    float dx = 0;
    float dy = 0;
    PointF fingerPos = new PointF();
    ShapeComponent shapeReference;
    TextComponent textReference;
    Paint pntBezier;
    Paint pntBezierSelected;
    /**
     * Multiplied by defaultOffset in startNewDefaultForMask, so the third mask preset is shifted
     * by 2 * defaultOffset; reset to 0 in clearMe.
     */
    int maskOffsetCounter = 0;
    /**
     * Set when a path changes during ACTION_MOVE, so the masked object is rebuilt once on finger
     * up instead of on every move event.
     */
    boolean needNotifyMaskedObject = false;
    boolean maskMode = false;
    boolean isMotionMove = false;
    /**
     * Rotation of the masked object: onDraw rotates the canvas by it and onTouchEvent rotates
     * touches back by its negative, so path points stay in the object's unrotated frame.
     */
    float objectAngle = 0;
    PointF objectPivot = new PointF();
    /**
     * When true, onDraw skips the point handles; only getBitmapFromBezierPanel turns it on, and
     * only around its draw call.
     */
    private boolean renderMode = false;
    float zoomF = 1;
public ShapeComponent editShapeReference = null;

    /**
     * Renders the view into a bitmap mul times its size, scaling the canvas so drawing coordinates
     * are unchanged; a 400x300 view with mul 2 gives an 800x600 bitmap with no handles drawn.
     */
    public Bitmap getBitmapFromBezierPanel(int mul) {
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        Bitmap bitmap = Bitmap.createBitmap(bounds.width() * mul, bounds.height() * mul, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(mul, mul);
        canvas.translate(-1 * bounds.left, -1 * bounds.top);
        toggleRenderMode(true);
        draw(canvas);
        toggleRenderMode(false);
        return bitmap;
    }

    /**
     * Returns at once if both references are null; if both are given, the text object's angle and
     * pivot win because its block runs second. The pivot is the object's centre, matching the
     * rotation used in onDraw and onTouchEvent.
     */
    public void initiateMaskMode(TextComponent textReference, ShapeComponent sourceReference) {
        if (textReference == null && sourceReference == null) return;
        objectAngle = 0;
        objectPivot.set(0, 0);
        setVisibility(View.VISIBLE);

        this.shapeReference = sourceReference;
        this.textReference = textReference;

        if (shapeReference != null) {
            // Rotations are temporarily disabled on the masked object here and restored by
            // clearMe, so the two calls must stay paired.
            shapeReference.tempDisableRotations(false, true, true);
            objectAngle = shapeReference.angle;
            objectPivot.set(shapeReference.getX() + 0.5f * shapeReference.width_f, shapeReference.getY() + 0.5f * shapeReference.height_f);
        }
        if (textReference != null) {
            textReference.tempDisableRotations(false, true, true);
            objectAngle = textReference.angle;
            objectPivot.set(textReference.getX() + 0.5f * textReference.textWidth, textReference.getY() + 0.5f * textReference.textHeight);
        }
        currMode = BezierMode.dragP;
        maskMode = true;
        RectF target = shapeReference != null ? shapeReference.getBoundsRect() : textReference.getBoundsRect();
        Bundle beziers = shapeReference != null ? shapeReference.bezierMaskBundle : textReference.bezierMaskBundle;
        // Stored masks are rebuilt only when the bundle holds the "BcR2" source rectangle plus at
        // least one more entry; otherwise a single default mask is created inside the object's
        // bounds.
        if (beziers == null || beziers.getStringArrayList("BcR2") == null || beziers.size() < 2) {
            startNewDefaultForMask(target);
        } else {
            // Each stored path is mapped from the rectangle it was saved in to the object's
            // current bounds; style entries (keys ending in "st") are skipped and mask styling is
            // applied instead.
            RectF source = commonFuncs.arrToRectF(beziers.getStringArrayList("BcR2"));
            for (String key : beziers.keySet()) {
                if ("BcR2".equals(key) || key.endsWith("st"))
                    continue;
                ArrayList<String> data = beziers.getStringArrayList(key);
                addFromStringArrayList(data, source, target, null);
            }
        }
        if (!customBeziers.isEmpty()) selectBezier(customBeziers.get(0));
    }


    /**
     * startNewDefault is deferred with post, so it runs later on the UI thread and reads getWidth
     * and getHeight at that time rather than during this call.
     */
    public void initiate() {
        objectAngle = 0;
        objectPivot.set(0, 0);
        setVisibility(View.VISIBLE);
        post(new Runnable() {
            @Override
            public void run() {
                startNewDefault(true);
            }
        });
    }

    public void toggleRenderMode(boolean val) {
        renderMode = val;
    }

    @Override
    public void zoomChanged(float newP) {
        zoomF = newP;
        invalidate();
    }

    public void prepareEdit(ShapeComponent sc) {
        editShapeReference = sc;
    }

    /**
     * Resets the panel to free-edit mode and releases both referenced objects, restoring their
     * rotations and unhiding an edited shape. The listener is also cleared, so setListener must be
     * called again before the next session.
     */
    public void clearMe() {
        customBeziers.clear();
        maskOffsetCounter = 0;
        maskMode = false;
        currMode = BezierMode.addP;
        listener = null;
        if (textReference != null) textReference.restoreRotations();
        if (shapeReference != null) shapeReference.restoreRotations();
        shapeReference = null;
        textReference = null;
        if (editShapeReference != null) editShapeReference.unhideTemp();
        editShapeReference = null;
        objectAngle = 0;
        objectPivot.set(0, 0);
    }

    public void restoreOptions() {
        clearMe();
    }


    //bezier tools action - operate on selected

    interface SelectedBezierAction {
        void doOnBezier(customBezier toAction);
    }

    /**
     * Returns the first bezier whose selected field is non-null, or null; the action runs only
     * when a bezier was found, so every toolbar action below is a no-op with nothing selected.
     */
    private customBezier getSelectedBezierAndDo(SelectedBezierAction toDo) {
        customBezier selectedPath = null;
        for (customBezier toCheck : customBeziers) {
            if (toCheck.selected != null) {
                selectedPath = toCheck;
                break;
            }
        }
        if (selectedPath != null && toDo != null)
            toDo.doOnBezier(selectedPath);
        return selectedPath;
    }

    private customBezier getSelectedBezier() {
        return getSelectedBezierAndDo(null);
    }


    @Override
    public void addNew() {
        if (maskMode && (shapeReference != null || textReference != null)) {
            startNewDefaultForMask(shapeReference != null ? shapeReference.getBoundsRect() : textReference.getBoundsRect());
        } else startNewDefault(false);
    }

    @Override
    public void copySelected() {
        // The copy is shifted by twice defaultOffset. The call to getSelectedBezier just after
        // this still returns src, because the copy is not yet in the list.
        customBezier src = getSelectedBezier();
        if (src == null) return;

        customBezier copy = src.copy(this, defaultOffset * 2);
        getSelectedBezier().selected = null;
        copy.selectMe();
        customBeziers.add(copy);
        copy.updatePath();

        notifySelectionChanged();
    }

    @Override
    public void selectPrevBezier() {
        // Moves selection one step toward index 0 without wrapping; with [A,B,C] and C selected, B
        // becomes selected, and with A selected nothing changes because the loop stops at index 1.
        boolean changed = false;
        for (int i = customBeziers.size() - 1; i > 0; i--) {
            if (customBeziers.get(i).selected != null) {
                changed = true;
                customBeziers.get(i).selected = null;
                customBeziers.get(i - 1).selectMe();
                break;
            }
        }
        if (changed) {
            notifySelectionChanged();
        }
    }

    @Override
    public void selectNextBezier() {
        boolean changed = false;
        // Mirror of selectPrevBezier: moves selection one step toward the end and does nothing
        // when the last bezier is selected.
        for (int i = 0; i < customBeziers.size() - 1; i++) {
            if (customBeziers.get(i).selected != null) {
                changed = true;
                customBeziers.get(i).selected = null;
                customBeziers.get(i + 1).selectMe();
                break;
            }
        }
        if (changed) {
            notifySelectionChanged();
        }
    }

    @Override
    public void removeSelectedBezier() {
        // The last remaining bezier is never removed. The neighbour is selected before removal, so
        // indices refer to the old list: removing index 0 of [A,B,C] selects B (min(2, 1)), then
        // drops A, and B is reported at index 0.
        if (customBeziers.size() < 2) return;
        int toRemoveIdx = customBeziers.indexOf(getSelectedBezier());
        if (toRemoveIdx != -1) {
            int newIdx = toRemoveIdx - 1;
            if (newIdx < 0) newIdx = Math.min(customBeziers.size() - 1, toRemoveIdx + 1);
            customBeziers.get(newIdx).selectMe();
            customBeziers.remove(toRemoveIdx);

            notifySelectionChanged();
            notifyMaskedObject();
        }
    }

    @Override
    public void setCurrMode(BezierMode newM) {
        currMode = newM;
        reportActionability();
        invalidate();
    }

    @Override
    public void removeSelectedPoint() {
        removeSelected();
        reportActionability();
    }

    @Override
    public void divideNext() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                toAction.addPointAfterSelected();
            }
        });
    }

    /**
     * Reports point count, whether the selected point is the path's tail, whether the contour is
     * closed and whether move-whole mode is active, so the toolbar can enable or disable its
     * buttons.
     */
    void reportActionability() {
        customBezier currB = getSelectedBezier();
        if (listener != null && currB != null) {
            listener.pathChanged(currB.getCount(), (currB.selected == currB.actions.tail), currB.closedContour, (currMode == BezierMode.moveB));
        }
    }

    @Override
    public void closeSelected() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                toAction.close(true);
            }
        });
        reportActionability();
        notifySelectionChanged();
    }

    @Override
    public void openSelected() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                toAction.close(false);
            }
        });
        reportActionability();
        notifySelectionChanged();
    }

    @Override
    public void setFillOpacity(final int alpha) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                toAction.fillAlpha = alpha;
                invalidate();
            }
        });
    }

    @Override
    public void setFill(final int type, final int color, final GradientMaker.GradientFill gradientFill) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                if (type == unifiedColor_selector.TYPE_COLOR) {
                    toAction.fillAlpha = Color.alpha(color);
                } else {
                    toAction.fillAlpha = 255;
                }
                toAction.getFillOptions().setFill_color(color);
                toAction.getFillOptions().setFill_gradient(gradientFill);
                toAction.getFillOptions().setFill_type(type);
                invalidate();
            }
        });
    }

    @Override
    public void setStrokeWidth(final int stroke_width) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                toAction.getFillOptions().setStroke_width(stroke_width);
                // Unlike the colour and alpha setters, a width change also flags the bezier's
                // geometry as updated.
                toAction.updatedGeometry = true;
                invalidate();
            }
        });
    }

    @Override
    public void setStrokeOpacity(final int alpha) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                toAction.strokeAlpha = alpha;
                invalidate();
            }
        });
    }

    @Override
    public void setStroke(final int type, final int color, final GradientMaker.GradientFill gradientFill) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                if (type == unifiedColor_selector.TYPE_COLOR) {
                    toAction.strokeAlpha = Color.alpha(color);
                } else {
                    toAction.strokeAlpha = 255;
                }
                toAction.getFillOptions().setStroke_color(color);
                toAction.getFillOptions().setStroke_gradient(gradientFill);
                toAction.getFillOptions().setStroke_type(type);
                invalidate();
            }
        });
    }

    @Override
    public void setStrokeCap(final Paint.Cap cap) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                toAction.getFillOptions().setStroke_cap(cap);
                invalidate();
            }
        });
    }

    @Override
    public void scaleBezier(final int toAdd) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                toAction.scale(toAdd);
            }
        });
    }

    @Override
    public void rotateBezier(final int toAdd) {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                toAction.rotate(toAdd);
            }
        });
    }

    /**
     * Applies to every bezier, not only the selected one.
     */
    @Override
    public void commitTransform(boolean transform) {
        for (customBezier toC : customBeziers) {
            toC.commitTransforms(transform);
        }
    }

    //END bezier tools action - operate on selected


    public enum BezierMode {
        /**
         * addP: a touch appends a point; dragP: a touch picks and drags a point; moveB: a touch
         * picks a bezier and drags it whole, as handled in onTouchEvent.
         */
        addP, dragP, moveB
    }

    BezierMode currMode = BezierMode.addP;

    public interface OnBezierPanelAction {
        void selectionChanged(int indexOnMasks);

        void pathChanged(int currentPointsCount, boolean tailSelected, boolean closedPath, boolean moveMode);

        void updateMode(BezierMode toSet);
    }

    OnBezierPanelAction listener = null;

    public void setListener(OnBezierPanelAction toBind) {
        listener = toBind;
    }


    /**
     * After this call only toSelect, if it is in the list, holds a selection.
     */
    void selectBezier(customBezier toSelect) {
        for (customBezier B : customBeziers) {
            if (B != toSelect) B.selected = null;
            else B.selectMe();
        }
    }

    public BezierPanel(Context c) {
        super(c);
        customBeziers = new ArrayList<>();
        pntBezier = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntBezier.setColor(Color.WHITE);
        pntBezier.setStrokeWidth(commonFuncs.dpToPx(1));
        pntBezier.setStyle(Paint.Style.STROKE);
        pntBezierSelected = new Paint(pntBezier);
        pntBezierSelected.setColor(Color.BLACK);
        // The same white stroke paint is copied for the selected variant, which differs only in
        // colour.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The canvas is saved and rotated only for a non-zero angle, and the restore at the end
        // uses the same test, so the two always match.
        if (objectAngle != 0) {
            canvas.save();
            canvas.rotate(objectAngle, objectPivot.x, objectPivot.y);
        }
        for (customBezier toDraw : customBeziers) {
            toDraw.drawPath(canvas);
            // Handles are drawn in two passes that differ only in the third argument; both are
            // skipped in render mode.
            if (!renderMode) {
                toDraw.drawPathPoints(canvas, (currMode == BezierMode.dragP), false, zoomF);
            }
            if (!renderMode) {
                toDraw.drawPathPoints(canvas, (currMode == BezierMode.dragP), true, zoomF);
            }
        }
        if (objectAngle != 0) {
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stored before any path work so that pathChanged callbacks raised while handling this
        // event know whether to defer the mask update.
        isMotionMove = (event.getActionMasked() == MotionEvent.ACTION_MOVE);
        fingerPos.set(event.getX(), event.getY());
        // The touch point is rotated by the negative object angle about the pivot, undoing the
        // canvas rotation applied in onDraw.
        if (objectAngle != 0) fingerPos =
                commonFuncs.rotateAroundDegrees(fingerPos, objectPivot, -1 * objectAngle);
        float currX = fingerPos.x;
        float currY = fingerPos.y;
        // With no paths yet, the first touch creates one at the finger, so a selected bezier
        // normally exists below.
        if (customBeziers.isEmpty()) {
            startNew(currX, currY);
        }
        customBezier selectedB = getSelectedBezier();
        if (selectedB == null) return true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {

                // In move mode, touching a point of another bezier moves the selection to it and
                // reports its index; the chosen bezier is then dragged whole.
                if (currMode == BezierMode.moveB) {
                    for (customBezier toCheck : customBeziers) {
                        if (toCheck.selectPoint(currX, currY, zoomF) && toCheck != selectedB) {
                            selectedB.selected = null;
                            if (listener != null)
                                listener.selectionChanged(customBeziers.indexOf(toCheck));
                            selectedB = toCheck;
                            break;
                        }
                    }
                    selectedB.setDragWhole();
                } else if (currMode == BezierMode.dragP) {
                    selectedB.selectPoint(currX, currY, zoomF);
                    selectedB.setDragTarget(currX, currY, zoomF);
                    reportActionability();
                } else {
                    // If the selected path refuses the new point, a new path is started at the
                    // finger; getSelectedBezier is called again because the selection may now be
                    // that new path.
                    if (selectedB.addPointLast(new PointF(currX, currY))) {
                        reportActionability();
                    } else startNew(currX, currY);
                    getSelectedBezier().setDragTarget(customBezier.DragTarget.currP);
                }
                // The previous position is reset on touch down, so the first move delta is
                // measured from the down point rather than from an earlier gesture.
                prevX = currX;
                prevY = currY;
                dx = 0;
                dy = 0;

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Deltas are per event: a finger moving from x 100 to 104 to 110 sends dragCurrent
                // 4 and then 6.
                dx = currX - prevX;
                dy = currY - prevY;
                prevX = currX;
                prevY = currY;
                selectedB.dragCurrent(dx, dy);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the drag target is cleared and any mask update that was
                // deferred during the move is delivered once.
                setX(0);
                setY(0);
                selectedB.resetDragTarget();
                MainActivity.workingAreaInfo.motionActionUp();
                if (needNotifyMaskedObject) {
                    notifyMaskedObject();
                }
                break;
        }
        return true;
    }

    /**
     * Writes each path under keys "0", "1", … and, with withStyle, its style under "0st", "1st",
     * …, the same scheme the readers skip and look up. Returns null when there are no paths. The
     * readers in this class also require a "BcR2" entry, which this method does not write.
     */
    public Bundle pathsToBundle(boolean withStyle) {

        if (customBeziers == null || customBeziers.isEmpty()) return null;
        Bundle allBundle = new Bundle(customBeziers.size());
        int currId = 0;
        for (customBezier toC : customBeziers) {
            ArrayList<String> toAdd = new ArrayList<>();
            toC.addToArrayList(toAdd, withStyle);
            if (withStyle) {
                Bundle styleData = toC.styleToBundle();
                allBundle.putBundle(String.valueOf(currId) + "st", styleData);
            }
            allBundle.putStringArrayList(String.valueOf(currId++), toAdd);
        }
        return allBundle;
    }


    /**
     * All existing beziers are deselected before the new one is appended at the end of the list.
     */
    private customBezier startEmpty() {
        for (customBezier B : customBeziers) B.selected = null;
        customBezier newPath = new customBezier(this);
        customBeziers.add(newPath);
        return newPath;
    }

    private void startNew(float cX, float cY) {
        startEmpty().addPointLast(new PointF(cX, cY));

        notifySelectionChanged();
    }

    /**
     * With viaBundle and a saved shape bundle, paths are rebuilt from the saved rectangle into the
     * full container rectangle, keeping their stored styles, and the listener is told to switch to
     * drag mode. Otherwise a preset is placed at the view centre.
     */
    public void startNewDefault(boolean viaBundle) {
        if (viaBundle && editShapeReference != null && editShapeReference.bezierShapeBundle != null) {
            RectF target = new RectF(0, 0, MainActivity.workingAreaInfo.getContainerWidth(), MainActivity.workingAreaInfo.getContainerHeight());
            RectF source;
            Bundle beziers = editShapeReference.bezierShapeBundle;
            if (beziers != null && beziers.getStringArrayList("BcR2") != null && beziers.size() >= 2) {
                source = commonFuncs.arrToRectF(beziers.getStringArrayList("BcR2"));
                for (String key : beziers.keySet()) {
                    if ("BcR2".equals(key) || key.endsWith("st"))
                        continue;
                    ArrayList<String> data = beziers.getStringArrayList(key);
                    addFromStringArrayList(data, source, target, beziers.getBundle(key + "st"));
                }
                if (!customBeziers.isEmpty()) selectBezier(customBeziers.get(0));

                if (listener != null) listener.updateMode(BezierMode.dragP);
                notifySelectionChanged();
                return;
            }
        }
        int w = getWidth();
        int h = getHeight();
        PointF initialDefault = new PointF(w * 0.5f, h * 0.5f);
        boolean ready = false;
        int attempts = 0;
        // The preset position is shifted by (defaultOffset, 3 * defaultOffset), wrapping by modulo
        // of the view size, while any existing bezier still matches the default there, for up to
        // 100 tries; with offset d the centre (500,400) becomes (500+d, 400+3d).
        while (attempts++ < 100 && !ready) {
            ready = true;
            for (customBezier B : customBeziers) {
                if (B.isStillDefault(initialDefault, w)) {
                    initialDefault.set((initialDefault.x + defaultOffset) % getWidth(),
                            (initialDefault.y + defaultOffset * 3) % getHeight());
                    ready = false;
                    break;
                }
            }
        }
        startEmpty().doDefaultPreset(initialDefault, w);
        notifySelectionChanged();
    }

    /**
     * Returns without adding anything on null input or an invalid rectangle. Each point is shifted
     * by the source rectangle's origin and scaled by target over source size; source (0,0,100,100)
     * into target (50,50,250,150) gives factors 2 and 1. Mask styling is used when no style bundle
     * is given.
     */
    public void addFromStringArrayList(ArrayList<String> toAdd, RectF source, RectF target, Bundle styling) {
        if (toAdd == null || source == null || target == null) return;
        if (!commonFuncs.isValidRect(source) || !commonFuncs.isValidRect(target)) return;

        customBezier newPath = startEmpty();
        if (styling != null) newPath.setStyleFromBundle(styling);
        else newPath.setStyleForMask();
        newPath.dataFromStringArrayList(toAdd, -1 * source.left, -1 * source.top,
                target.left, target.top, target.width() / source.width(), target.height() / source.height());
        notifySelectionChanged();
    }

    /**
     * Each call places a new mask preset inside target, shifted one step further than the previous
     * one via maskOffsetCounter.
     */
    public void startNewDefaultForMask(RectF target) {
        if (target == null) return;
        customBezier newPath = startEmpty();
        newPath.setStyleForMask().doDefaultPresetMask(target, maskOffsetCounter++ * defaultOffset);
        notifySelectionChanged();
    }

    /**
     * In mask mode a path with fewer than 3 points keeps its points. Otherwise it acts only when
     * another bezier exists or the path has at least 2 actions. When the bezier's own removal
     * returns false, the whole bezier is dropped from the list and the last remaining one is
     * selected.
     */
    public void removeSelected() {
        customBezier selectedB = getSelectedBezier();
        if (selectedB == null) return;

        if (maskMode && selectedB.getCount() < 3) return;

        if (customBeziers.size() >= 2 || selectedB.actions.count() >= 2) {
            boolean removedWhole = selectedB.removeSelected();
            if (!removedWhole) {
                customBeziers.remove(selectedB);
                if (!customBeziers.isEmpty()) {
                    selectBezier(customBeziers.get(customBeziers.size() - 1));
                }
                notifySelectionChanged();
                invalidate();
            }
        }
    }

    ArrayList<Path> getAllPaths() {
        ArrayList<Path> allPaths = new ArrayList<>(customBeziers.size());
        for (customBezier toC : customBeziers) allPaths.add(toC.getPath());
        return allPaths;
    }

    /**
     * Sends a freshly built list of every path to whichever object is being masked and clears the
     * deferred flag.
     */
    private void notifyMaskedObject() {
        if (shapeReference != null) shapeReference.setBezierMaskPath(getAllPaths());
        if (textReference != null) textReference.setBezierMaskPath(getAllPaths());
        needNotifyMaskedObject = false;
    }

    /**
     * Called back by a customBezier after it changes; during a finger move the mask rebuild waits
     * for the touch-up handler, otherwise it happens at once.
     */
    @Override
    public void pathChanged(customBezier caller) {
        invalidate();
        if (isMotionMove) needNotifyMaskedObject = true;
        else notifyMaskedObject();
    }

    /**
     * Reports the selected bezier's list index to the listener and redraws; nothing is reported
     * when nothing is selected.
     */
    public void notifySelectionChanged() {
        customBezier selectedB = getSelectedBezier();
        if (listener != null && selectedB != null)
            listener.selectionChanged(customBeziers.indexOf(selectedB));
        invalidate();
    }

    public void addAfterSelected() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                toAction.addPointAfterSelected();
            }
        });
    }

    public boolean isCurrBezierClosed() {
        customBezier toCheck = getSelectedBezier();
        return toCheck != null && toCheck.closedContour;
    }

    /**
     * Replaces the selected bezier's shape with the default preset centred in the view, sized from
     * the view width.
     */
    public void defaultOnSelected() {
        getSelectedBezierAndDo(new SelectedBezierAction() {
            @Override
            public void doOnBezier(customBezier toAction) {
                toAction.
                        doDefaultPreset(new PointF(0.5f * getWidth(), 0.5f * getHeight()), getWidth());
            }
        });
    }
}
