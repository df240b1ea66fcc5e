/*
 * Keeps an editable cubic Bézier contour as a doubly linked list of elements and turns it into an
 * Android Path for drawing and editing. Each element stores two control points and an end point.
 * The root's end point starts the path, and when the contour is closed the root's control points
 * shape the closing segment back from the tail. Editing methods change the list, set needRecreate
 * and call updatePath, which either appends only the newest segment or rebuilds the whole path,
 * then notifies the listener. Drawing first refreshes the fill and stroke paints from FillInfo and
 * caches gradient bounds until the geometry changes. Scale and rotation are held as absolute
 * values, and each new value is applied relative to the previous one around a cached pivot.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.nordevio.imagetools.pixellab.GradientMaker;
import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.controls.widgets.unifiedColor_selector;

import java.util.ArrayList;
import java.util.Arrays;

public class customBezier {
    /**
     * Default stroke width in pixels, computed once from 2 dp and passed to FillInfo in the
     * constructor.
     */
    public static final int defaultStrokeWidth = commonFuncs.dpToPxInt(2);

    /**
     * Base radius of anchor points in pixels. drawPathPoints shrinks it for the current zoom and
     * restores it afterwards. selectPoint and setDragTarget use twice this value, divided by the
     * capped scale, as their touch tolerance.
     */
    private float pointRad = commonFuncs.dpToPx(6);
    /**
     * Base radius of handle circles, shrunk and restored by drawPathPoints in the same way as
     * pointRad.
     */
    private float controlRad = commonFuncs.dpToPx(3);
    /**
     * Element whose end point is being edited. Its incoming handle is its own second control. Its
     * outgoing handle is the next element's first control, or the root's first control when it is
     * the tail of a closed contour.
     */
    public cubicToElement selected = null;
    /**
     * Ordered segments of the contour. The root adds only its start point unless the contour is
     * closed.
     */
    public cubicToList actions = new cubicToList();

    /**
     * Rendered form of actions, kept in step by updatePath and updatePathRecreate. The append
     * branch of updatePath assumes this already holds every segment before the last one.
     */
    Path path = new Path();
    private OnBezierListener listener = null;
    public boolean closedContour = false;
    /**
     * Fill alpha from 0 to 255, applied after the fill colour in updatePaint. close(false) resets
     * it to 0, so an open contour shows no fill.
     */
    public int fillAlpha = 0;
    public int strokeAlpha = 255;
    /**
     * Set whenever the geometry changes. updatePaint clears it after remeasuring PathBounds, so
     * gradient bounds are measured only once per change.
     */
    public boolean updatedGeometry = true;
    /**
     * Current scale in percent and rotation in degrees, measured from the last committed geometry.
     * scale and rotate apply only the change from these values.
     */
    int currScale = 100;
    int currRot = 0;
    /**
     * Pivot for scale and rotate. It survives successive calls because those rebuild through
     * updatePathRecreate. updatePath clears it, so the next transform after an edit uses a fresh
     * centroid.
     */
    PointF center = null;
    public DragTarget currDrag = DragTarget.none;
    public Paint pathFillPnt = new Paint(Paint.ANTI_ALIAS_FLAG), pathStrokePnt = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bounds given to the gradient shaders, padded by half the stroke width.
     */
    RectF PathBounds = new RectF(0, 0, 1, 1);
    /**
     * Reused triangle for the direction arrows, so drawing does not create a Path for every point.
     */
    private Path directionPath = new Path();
    /**
     * When true, the next updatePath rebuilds the whole path instead of appending only the last
     * segment.
     */
    boolean needRecreate = false;
    private Paint controlPnt, controlPntInverted, pntIndicator, controlPntLast, controlPntRest;
    private Paint handlePnt, handlePntInverted;
    private FillInfo fillOptions;

    /**
     * Only the listener comes from outside. All paints and the default FillInfo are built here: a
     * transparent solid fill and a dark solid stroke of defaultStrokeWidth with round caps.
     */
    customBezier(OnBezierListener listener) {
        this.listener = listener;
        controlPnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        controlPnt.setColor(Color.argb(100, 0, 0, 0));
        controlPnt.setStrokeWidth(commonFuncs.dpToPx(2));
        controlPnt.setStyle(Paint.Style.FILL);
        // Copies controlPnt's settings at this point; the copy then gets its own white fill colour
        // below.
        controlPntInverted = new Paint(controlPnt);

        pntIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntIndicator.setStyle(Paint.Style.STROKE);
        pntIndicator.setStrokeWidth(commonFuncs.dpToPx(4));
        pntIndicator.setColor(Color.argb(120, 0, 0, 0));

        controlPntInverted.setStyle(Paint.Style.FILL);
        controlPntInverted.setColor(Color.WHITE);
        controlPnt.setStrokeWidth(commonFuncs.dpToPx(2));
        controlPntInverted.setStrokeWidth(commonFuncs.dpToPx(2));

        this.controlPntLast = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.controlPntLast.setColor(Color.argb(200, 0, 0, 0));
        this.controlPntRest = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.controlPntRest.setColor(Color.parseColor("#00bcd4"));

        this.handlePnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.handlePnt.setColor(Color.WHITE);
        this.handlePnt.setStrokeWidth(commonFuncs.dpToPx(1f) * 1.5f);

        this.handlePntInverted = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.handlePntInverted.setColor(Color.argb(80, 0, 0, 0));
        this.handlePntInverted.setStrokeWidth(commonFuncs.dpToPx(3));

        this.fillOptions = new FillInfo(unifiedColor_selector.TYPE_COLOR, Color.argb(0, 255, 255, 255), new GradientMaker.GradientFill(),
                unifiedColor_selector.TYPE_COLOR, Color.parseColor("#212121"), new GradientMaker.GradientFill(), defaultStrokeWidth, Paint.Cap.ROUND);
        this.pathStrokePnt.setStyle(Paint.Style.STROKE);
        this.pathStrokePnt.setStrokeCap(Paint.Cap.ROUND);
        this.pathStrokePnt.setStrokeJoin(Paint.Join.ROUND);

        this.pathFillPnt.setStrokeCap(Paint.Cap.ROUND);
        this.pathFillPnt.setStrokeJoin(Paint.Join.ROUND);
    }

    public FillInfo getFillOptions() {
        return fillOptions;
    }

    /**
     * Closing forces fixLastPoint to recompute the root's controls from the tail's handle and the
     * handle after the root; opening clears the fill. Either way the path is rebuilt, and
     * updatePath reopens the contour if it has fewer than two elements.
     */
    public void close(boolean close) {
        this.closedContour = close;
        if (close) {
            actions.fixLastPoint(true);
        } else {
            this.fillAlpha = 0;
        }
        needRecreate = true;
        updatePath();
    }

    /**
     * Builds an independent copy in which every coordinate, x and y alike, is shifted by offset.
     * For example, offset 10 moves a point at (5, 5) to (15, 15). Style comes through
     * FillInfo.copy, while scale, rotation and selection start fresh. The copy's path is not built
     * here; needRecreate makes its next updatePath rebuild it.
     */
    public customBezier copy(OnBezierListener listener, float offset) {
        customBezier rs = new customBezier(listener);
        rs.actions = new cubicToList();
        rs.actions.copyFrom(this.actions, offset);
        rs.needRecreate = true;
        rs.closedContour = this.closedContour;
        rs.fillOptions = this.fillOptions.copy();
        rs.fillAlpha = this.fillAlpha;
        rs.strokeAlpha = this.strokeAlpha;
        return rs;
    }

    public int getCurrScale() {
        return currScale;
    }

    public int getCurrRot() {
        return currRot;
    }

    public void scale(final int newScale) {
        // The factor is relative to the current scale. Going from 100 to 150 gives 1.5, and going
        // back from 150 to 100 gives 100/150, about 0.667, which returns the points to their
        // earlier distance from center.
        final float factorF = newScale / (float) currScale;
        currScale = newScale;
        center = center == null ? actions.getCentroid() : center;
        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement item) {
                item.setControlPoint1(commonFuncs.pointAlongSegment(center, item.getControlP1(), factorF));
                item.setControlPoint2(commonFuncs.pointAlongSegment(center, item.getControlP2(), factorF));
                item.setPoint(commonFuncs.pointAlongSegment(center, item.getPoint(), factorF));
            }
        });
        // Rebuilds directly rather than through updatePath, so the cached center survives for the
        // next scale or rotate step.
        updatePathRecreate();
        if (listener != null) listener.pathChanged(this);
    }

    public void rotate(int newAngle) {
        // Only the change is applied: moving from 30 to 45 degrees turns every point by 15 degrees
        // around center.
        final int relativeAngle = newAngle - currRot;
        currRot = newAngle;
        center = center == null ? actions.getCentroid() : center;
        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement item) {
                item.setControlPoint1(commonFuncs.rotateAroundDegrees(item.getControlP1(), center, relativeAngle));
                item.setControlPoint2(commonFuncs.rotateAroundDegrees(item.getControlP2(), center, relativeAngle));
                item.setPoint(commonFuncs.rotateAroundDegrees(item.getPoint(), center, relativeAngle));
            }
        });
        updatePathRecreate();
        if (listener != null) listener.pathChanged(this);
    }

    /**
     * Committing makes the current geometry the new baseline of 100 percent and 0 degrees.
     * Cancelling undoes the pending scale and then the pending rotation through scale(100) and
     * rotate(0). Both cases mark the geometry as changed, so gradient bounds are remeasured.
     */
    public void commitTransforms(boolean commit) {
        if (commit) {
            currScale = 100;
            currRot = 0;
        } else {
            scale(100);
            rotate(0);
        }
        updatedGeometry = true;
        if (listener != null) listener.pathChanged(this);
    }

    /**
     * Checks whether both elements of the default preset for this anchor and width are still in
     * the list. Each may sit anywhere in the list but must match by exact coordinates, so any drag
     * of either one returns false.
     */
    public boolean isStillDefault(PointF anchor, float baseWidth) {
        cubicToElement[] defaultElements = getDefaultElements(anchor, baseWidth);
        return actions.contains(defaultElements[0]) && actions.contains(defaultElements[1]);
    }

    public int getSelectedIndex() {
        for (cubicToElement e = actions.root; e != null; e = e.next) {
        }
        return -1;
    }

    /**
     * Builds a path from the serialized form using a helper that has no listener and has closing
     * enabled. updatePath reopens the helper's contour if fewer than two elements are read.
     */
    public static Path getPathFromStringArrayList(ArrayList<String> arr) {
        customBezier helper = new customBezier(null);
        helper.closedContour = true;
        helper.dataFromStringArrayList(arr);
        return helper.getPath();
    }

    public void dataFromStringArrayList(ArrayList<String> arr) {
        dataFromStringArrayList(arr, 0, 0, 0, 0, 1, 1);
    }

    /**
     * Replaces the contents with elements read six strings at a time. Each x becomes (x + deltaX1)
     * * factorX + deltaX2, and each y is mapped the same way. For example, x 10 with deltaX1 -5,
     * factorX 2 and deltaX2 3 becomes 13. A null or empty list leaves the current elements
     * untouched. Otherwise the list is cleared first, so the list size must be a multiple of six
     * and every entry must parse as a float.
     */
    public void dataFromStringArrayList(ArrayList<String> arr, float deltaX1, float deltaY1, float deltaX2, float deltaY2, float factorX, float factorY) {
        if (arr == null || arr.isEmpty()) return;

        actions.clear();
        // six values per element: control point 1, control point 2, end point
        for (int i = 0; i < arr.size(); i += 6) {
            actions.add(new cubicToElement(
                    (Float.parseFloat(arr.get(i)) + deltaX1) * factorX + deltaX2,
                    (Float.parseFloat(arr.get(i + 1)) + deltaY1) * factorY + deltaY2,
                    (Float.parseFloat(arr.get(i + 2)) + deltaX1) * factorX + deltaX2,
                    (Float.parseFloat(arr.get(i + 3)) + deltaY1) * factorY + deltaY2,
                    (Float.parseFloat(arr.get(i + 4)) + deltaX1) * factorX + deltaX2,
                    (Float.parseFloat(arr.get(i + 5)) + deltaY1) * factorY + deltaY2)
            );
        }

        needRecreate = true;
        updatePath();
    }

    /**
     * Appends six strings per element in the order dataFromStringArrayList reads them, so the
     * output can be read back by it.
     */
    public void addToArrayList(final ArrayList<String> arr, boolean forStyle) {
        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement item) {
                arr.addAll(Arrays.asList(String.valueOf(item.x1), String.valueOf(item.y1),
                        String.valueOf(item.x2), String.valueOf(item.y2),
                        String.valueOf(item.x3), String.valueOf(item.y3)));
            }
        });
    }

    /**
     * Writes the fill options together with the closing flag and both alphas. The keys must match
     * the ones setStyleFromBundle reads.
     */
    Bundle styleToBundle() {
        Bundle styleBundle = fillOptions.toBundle();

        styleBundle.putString("lAc1", commonFuncs.boolToString(this.closedContour));
        styleBundle.putInt("Kzd2", this.fillAlpha);
        styleBundle.putInt("Qs16", this.strokeAlpha);

        return styleBundle;
    }

    /**
     * Reads back what styleToBundle wrote. The path is not rebuilt here, so a changed closing flag
     * shows only after the next rebuild.
     */
    customBezier setStyleFromBundle(Bundle styleBundle) {
        this.fillOptions.fromBundle(styleBundle);
        this.fillAlpha = styleBundle.getInt("Kzd2");
        this.strokeAlpha = styleBundle.getInt("Qs16");
        this.closedContour = commonFuncs.stringToBool(styleBundle.getString("lAc1"));
        return this;
    }

    /**
     * Mask style: a dark grey stroke of one dp rounded up to whole pixels, a closed contour and a
     * fully opaque stroke. The white fill colour is set but stays invisible while fillAlpha is 0.
     */
    customBezier setStyleForMask() {
        fillOptions.setStroke_width((int) Math.ceil(commonFuncs.dpToPx(1)));
        fillOptions.setStroke_color(Color.DKGRAY);
        fillOptions.setFill_color(Color.WHITE);
        fillAlpha = 0;
        strokeAlpha = 255;
        closedContour = true;
        return this;
    }

    interface OnBezierListener {
        void pathChanged(customBezier self);
    }

    /**
     * Selects the first element, in list order, whose end point lies in a square box of half-size
     * 2 * pointRad / scale around the touch. The scale is capped at 3, so with pointRad 6 dp a
     * scale of 1 gives 12 dp and a scale of 5 gives 4 dp. The listener is told only on a hit; a
     * miss keeps the current selection.
     */
    public boolean selectPoint(float x, float y, float scale) {
        scale = Math.min(scale, 3);
        for (cubicToElement e = actions.getFirst(); e != null; e = e.next) {
            if (Math.abs(e.x3 - x) <= pointRad / scale * 2 && Math.abs(e.y3 - y) <= pointRad / scale * 2) {
                selected = e;
                if (listener != null) {
                    listener.pathChanged(this);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the selection to the element after the removed one, or to the one before it when the
     * tail is removed, then rebuilds the path. Returns false once the list is empty.
     */
    public boolean removeSelected() {
        selected = actions.remove(selected);
        needRecreate = true;
        updatePath();
        return !actions.isEmpty();
    }

    /**
     * Applies a drag delta to whatever setDragTarget chose. A whole-shape drag moves all six
     * coordinates of every element; the other targets need a selected element.
     */
    void dragCurrent(float deltaX, float deltaY) {
        if (currDrag == DragTarget.whole) {
            if (MainActivity.workingAreaInfo.snapEnabled()) {
                // Snapping is applied to the centroid, not to single points. If a centroid at x
                // 100 is dragged by 7 and snapX turns 107 into 110, every element moves by 10 and
                // the shape keeps its form.
                PointF c = actions.getCentroid();
                deltaX = snapX(c.x + deltaX) - c.x;
                deltaY = snapY(c.y + deltaY) - c.y;
            }
            final float fDX = deltaX, fDY = deltaY;
            actions.iterateAndDo(new CubicAction() {
                @Override
                public void doOn(cubicToElement element) {
                    element.x1 += fDX;
                    element.x2 += fDX;
                    element.x3 += fDX;
                    element.y1 += fDY;
                    element.y2 += fDY;
                    element.y3 += fDY;
                }
            });
            needRecreate = true;
            updatePath();
            return;
        }
        if (selected == null) return;
        switch (currDrag) {
            case currP:
                // moving a point also moves its adjacent control handles
                float adjustedDX = snapX(selected.x3 + deltaX) - selected.x3;
                float adjustedDY = snapY(selected.y3 + deltaY) - selected.y3;
                selected.x3 += adjustedDX;
                selected.y3 += adjustedDY;
                // The incoming handle belongs to this element. On the root it exists only when the
                // contour is closed, where it shapes the end of the closing segment.
                if (selected.prev != null || this.closedContour) {
                    selected.x2 += adjustedDX;
                    selected.y2 += adjustedDY;
                }
                // The outgoing handle is the next element's first control. For the tail of a
                // closed contour it is the root's first control, because the closing segment
                // starts at the tail.
                if (selected.next != null) {
                    selected.next.x1 += adjustedDX;
                    selected.next.y1 += adjustedDY;
                } else if (closedContour) {
                    actions.root.x1 += adjustedDX;
                    actions.root.y1 += adjustedDY;
                }
                break;
            case prevP:
                if (selected.prev != null || closedContour) {
                    // Handles are snapped to absolute positions, unlike the end point above, which
                    // keeps its handles' offsets.
                    selected.x2 = snapX(selected.x2 + deltaX);
                    selected.y2 = snapY(selected.y2 + deltaY);
                }
                break;
            case nextP:
                if (selected.next != null) {
                    selected.next.x1 = snapX(selected.next.x1 + deltaX);
                    selected.next.y1 = snapY(selected.next.y1 + deltaY);
                } else if (closedContour) {
                    actions.root.x1 = snapX(actions.root.x1 + deltaX);
                    actions.root.y1 = snapY(actions.root.y1 + deltaY);
                }
                break;
        }
        needRecreate = true;
        updatePath();
    }

    private float snapX(float x) {
        return MainActivity.workingAreaInfo.snapPosX(x, true);
    }

    private float snapY(float y) {
        return MainActivity.workingAreaInfo.snapPosY(y, true);
    }

    public void selectMe() {
        selected = actions.tail;
    }

    public void resetDragTarget() {
        currDrag = DragTarget.none;
    }

    public void setDragWhole() {
        setDragTarget(DragTarget.whole);
    }

    public void setDragTarget(DragTarget targetType) {
        currDrag = targetType;
    }

    /**
     * Picks what the next drag moves. It picks the point when the touch lies inside the same box
     * as in selectPoint, but with a strict bound. Otherwise it picks the nearer of the two
     * handles, or the only handle that exists, or the point when there is no handle. Handles exist
     * as in dragCurrent. For example, a touch 3 px from the incoming handle and 8 px from the
     * outgoing handle picks prevP.
     */
    public void setDragTarget(float x, float y, float scale) {
        if (selected == null) return;
        PointF current = new PointF(selected.x3, selected.y3),
                prev = selected.prev == null && !closedContour ? null : new PointF(selected.x2, selected.y2),
                next = selected.next == null ? (closedContour ? new PointF(actions.root.x1, actions.root.y1) : null)
                        : new PointF(selected.next.x1, selected.next.y1);
        scale = Math.min(scale, 3);
        if ((Math.abs(current.x - x) < pointRad / scale * 2 && Math.abs(current.y - y) < pointRad / scale * 2)) {
            currDrag = DragTarget.currP;
        } else if (prev == null && next == null) {
            currDrag = DragTarget.currP;
        } else if (prev == null) {
            currDrag = DragTarget.nextP;
        } else if (next == null) {
            currDrag = DragTarget.prevP;
        } else {
            currDrag = commonFuncs.dist(prev.x, prev.y, x, y) < commonFuncs.dist(next.x, next.y, x, y) ? DragTarget.prevP : DragTarget.nextP;
        }

    }

    /**
     * Runs before each draw. Gradient bounds are remeasured only when the geometry changed and a
     * gradient is in use, padded by half the stroke width so the gradient covers the stroke. Alpha
     * is set after setColor because setColor also replaces the paint's alpha.
     */
    private void updatePaint() {
        if (updatedGeometry && (fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT ||
                fillOptions.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT)) {
            actions.getBounds(PathBounds, getFillOptions().getStroke_width() * 0.5f);
            updatedGeometry = false;
        }
        if (fillOptions.getFill_type() == unifiedColor_selector.TYPE_GRADIENT) {
            pathFillPnt.setShader(fillOptions.getFill_gradient().getShader(PathBounds));
        } else {
            pathFillPnt.setShader(null);
            pathFillPnt.setColor(fillOptions.getFill_color());
        }
        pathFillPnt.setAlpha(this.fillAlpha);

        if (fillOptions.getStroke_type() == unifiedColor_selector.TYPE_GRADIENT) {
            pathStrokePnt.setShader(fillOptions.getStroke_gradient().getShader(PathBounds));
        } else {
            pathStrokePnt.setShader(null);
            pathStrokePnt.setColor(fillOptions.getStroke_color());
        }
        pathStrokePnt.setAlpha(this.strokeAlpha);
        pathStrokePnt.setStrokeWidth(fillOptions.getStroke_width());

        fillOptions.applyCapOnPaint(pathStrokePnt);
        fillOptions.applyCapOnPaint(pathFillPnt);
    }

    /**
     * The stroke is drawn first and the fill over it. A stroke width of 0 would draw an Android
     * hairline, so that case skips the stroke.
     */
    public void drawPath(Canvas canvas) {
        updatePaint();
        if (pathStrokePnt.getStrokeWidth() != 0) {
            canvas.drawPath(path, pathStrokePnt);
        }
        canvas.drawPath(path, pathFillPnt);
    }

    /**
     * Draws editing markers sized for the current zoom. Radii and handle widths are divided by the
     * scale, capped at 3, and by a further 1.4 on the inverse pass, then restored at the end.
     * Handles appear only when something is selected and there is more than one element. Direction
     * arrows appear only on the inverse pass.
     */
    public void drawPathPoints(final Canvas canvas, final boolean drawHandles, final boolean forInverse, final float scale) {
        final float cappedScale = Math.min(scale, 3);
        if (actions.isEmpty()) return;
        float originalRad = controlRad, originalPntRad = pointRad;
        float origHandlePntSW = handlePnt.getStrokeWidth(), origHandlePntInvSW = handlePntInverted.getStrokeWidth();
        this.handlePnt.setStrokeWidth(origHandlePntSW / cappedScale);
        this.handlePntInverted.setStrokeWidth(origHandlePntInvSW / cappedScale);
        controlRad /= (forInverse ? 1.4f : 1f) * cappedScale;
        pointRad /= (cappedScale * (forInverse ? 1.4f : 1f));
        if (drawHandles && selected != null && actions.tail != actions.root) {
            if (selected.prev != null || closedContour) {
                canvas.drawLine(selected.x2, selected.y2, selected.x3, selected.y3, forInverse ? handlePnt : handlePntInverted);
                canvas.drawCircle(selected.x2, selected.y2, controlRad, forInverse ? controlPntInverted : controlPnt);
            }
            if (selected.next != null) {
                canvas.drawLine(selected.x3, selected.y3, selected.next.x1, selected.next.y1, forInverse ? handlePnt : handlePntInverted);
                canvas.drawCircle(selected.next.x1, selected.next.y1, controlRad, forInverse ? controlPntInverted : controlPnt);
            } else if (closedContour) {
                canvas.drawLine(selected.x3, selected.y3, actions.root.x1, actions.root.y1, forInverse ? handlePnt : handlePntInverted);
                canvas.drawCircle(actions.root.x1, actions.root.y1, controlRad, forInverse ? controlPntInverted : controlPnt);
            }
        }
        actions.iterateAndDo(new CubicAction() {
            @Override
            public void doOn(cubicToElement item) {
                cubicToElement toDrawFor = null;
                // An arrow is drawn at each point toward the segment that leaves it, including the
                // closing segment for the tail.
                if (forInverse && getCount() > 1 && selected != null) {
                    if (item.next != null) {
                        toDrawFor = item.next;
                    } else if (closedContour) {
                        toDrawFor = actions.root;
                    }
                }
                if (toDrawFor != null) {
                    // small arrow head showing the direction of the path at this point
                    PointF current = new PointF(item.x3, item.y3);
                    PointF[] midCurve = commonFuncs.getPointOnCurve(current, new PointF(toDrawFor.x1, toDrawFor.y1),
                            new PointF(toDrawFor.x2, toDrawFor.y2), new PointF(toDrawFor.x3, toDrawFor.y3), 0.2f);
                    // The arrow tip lies pointRad * 2.5 from the point, toward midCurve[4] taken
                    // from getPointOnCurve at 0.2. Rotating the tip by 90 and -90 degrees around
                    // the point gives the base corners of the triangle.
                    PointF directionTarget = commonFuncs.pointAlongSegment(current, midCurve[4], 0, pointRad * 2.5f);
                    PointF first = commonFuncs.rotateAroundDegrees(directionTarget, current, 90);
                    PointF last = commonFuncs.rotateAroundDegrees(directionTarget, current, -90);
                    // Over a stroke colour that is not dark the arrow turns near-white. The line
                    // after the draw restores the colour set in the constructor, which the point
                    // circles rely on.
                    if (!commonFuncs.isDarkColor(fillOptions.getStroke_color())) {
                        controlPnt.setColor(Color.argb(230, 255, 255, 255));
                    }
                    canvas.drawPath(getDirectionPointer(first, directionTarget, last, directionPath), controlPnt);
                    controlPnt.setColor(Color.argb(100, 0, 0, 0));
                }
                // Points are drawn at half size while nothing is selected. The normal pass also
                // marks the tail with a darker inner dot.
                canvas.drawCircle(item.x3, item.y3, pointRad * (selected == null ? 0.5f : 1), forInverse ? controlPntInverted : controlPnt);
                if (!forInverse && actions.tail == item && selected != null)
                    canvas.drawCircle(item.x3, item.y3, pointRad / 1.5f, controlPntLast);
            }
        });
        // Restores the base sizes shrunk above, so every call starts from the same values.
        this.handlePnt.setStrokeWidth(origHandlePntSW);
        this.handlePntInverted.setStrokeWidth(origHandlePntInvSW);
        controlRad = originalRad;
        pointRad = originalPntRad;
    }

    /**
     * Fills recycle with a closed triangle through the three points, creating a new Path only when
     * recycle is null.
     */
    private Path getDirectionPointer(PointF first, PointF second, PointF third, Path recycle) {
        if (recycle == null) recycle = new Path();
        recycle.reset();
        recycle.moveTo(first.x, first.y);
        recycle.lineTo(second.x, second.y);
        recycle.lineTo(third.x, third.y);
        recycle.close();
        return recycle;
    }

    public Path getPath() {
        return path;
    }

    public int getCount() {
        return actions.count();
    }

    /**
     * When needRecreate is set, rebuilds the whole path; otherwise appends only the last element,
     * as a move for the first point or a cubic from the previous end point. The append branch
     * stays correct only if exactly one element was added since the last update, as addPointLast
     * does. Afterwards it clears the rebuild flag and the pivot, marks the geometry changed and
     * notifies the listener.
     */
    public void updatePath() {
        // A closed contour needs at least two elements; with fewer it is reopened.
        if (actions.count() < 2) {
            closedContour = false;
        }
        if (needRecreate) {
            updatePathRecreate();
        } else if (!actions.isEmpty()) {
            // only the newly appended element needs to be added to the path
            cubicToElement action = actions.getLast();
            if (path.isEmpty()) {
                path.moveTo(action.x3, action.y3);
            } else {
                path.cubicTo(action.x1, action.y1, action.x2, action.y2, action.x3, action.y3);
            }
        }
        needRecreate = false;
        center = null;
        updatedGeometry = true;
        if (listener != null) listener.pathChanged(this);
    }

    /**
     * Starts at the root's end point and adds one cubic for each later element. When the contour
     * is closed, fixLastPoint may first fill the root's controls. The closing cubic then runs from
     * the tail back to the root's point.
     */
    private void updatePathRecreate() {
        path.reset();
        if (actions.isEmpty()) return;
        path.moveTo(actions.getFirst().x3, actions.getFirst().y3);
        actions.iterateAndDo(actions.getFirst(), new CubicAction() {
            @Override
            public void doOn(cubicToElement item) {
                path.cubicTo(item.x1, item.y1, item.x2, item.y2, item.x3, item.y3);
            }
        });
        if (closedContour) {
            // the root element's control points describe the closing segment
            actions.fixLastPoint(false);
            path.cubicTo(actions.root.x1, actions.root.y1, actions.root.x2, actions.root.y2, actions.root.x3, actions.root.y3);
            path.close();
        }
    }

    /**
     * Splits the segment that leaves the selected point at t 0.5 and selects the new middle point.
     * That segment goes to the next element, or, for the tail of a closed contour, back to the
     * root. For the tail of an open contour nothing happens. The following element keeps its end
     * point but gets new controls. The new element is linked right after the selection and becomes
     * the tail when it has no successor.
     */
    public void addPointAfterSelected() {
        if (actions.count() < 2) return;
        cubicToElement last = null;

        if (selected.next == null) {
            if (closedContour) {
                last = actions.root;
            }
        } else last = selected.next;

        if (last != null) {
            PointF p1 = new PointF(selected.x3, selected.y3),
                    p2 = new PointF(last.x3, last.y3),
                    ca1 = new PointF(last.x1, last.y1),
                    ca2 = new PointF(last.x2, last.y2);

            // split the following segment in half
            PointF[] curveInfo = commonFuncs.getPointOnCurve(p1, ca1, ca2, p2, 0.5f);

            last.setControlPoint1(curveInfo[3].x, curveInfo[3].y);
            last.setControlPoint2(curveInfo[1].x, curveInfo[1].y);

            cubicToElement newAction = new cubicToElement(new PointF(curveInfo[0].x, curveInfo[0].y),
                    new PointF(curveInfo[2].x, curveInfo[2].y),
                    new PointF(curveInfo[4].x, curveInfo[4].y));

            if (selected.next != null) {
                newAction.next = selected.next;
                selected.next.prev = newAction;
            }
            newAction.prev = selected;
            selected.next = newAction;
            selected = newAction;
            // Only the tail can change here; the root never does, because the new element always
            // follows the selection.
            if (newAction.next == null)
                actions.tail = newAction;

            needRecreate = true;
            updatePath();
        }
    }

    /**
     * Appends a point to an open contour; once the contour is closed it refuses and returns false.
     * The first point gets zero controls. The second gets controls 15% and 85% of the way along
     * the straight line from the tail to the new point. Later points mirror the tail's incoming
     * handle and put the second control 60% of the way toward the new point. The path is extended
     * by appending, since needRecreate is not set.
     */
    public boolean addPointLast(PointF in) {
        if (closedContour)
            return false;
        PointF control1, control2;
        if (actions.tail == null) {
            actions.add(in.x, in.y);
        } else {
            control1 = new PointF(actions.tail.x3, actions.tail.y3);
            if (actions.tail.prev == null) {
                control1 = commonFuncs.pointAlongSegment(control1, in, 0.15f);
                control2 = commonFuncs.pointAlongSegment(new PointF(actions.tail.x3, actions.tail.y3), in, 0.85f);
            } else {
                // mirror the previous control handle for a smooth joint
                control1 = commonFuncs.pointAlongSegment(new PointF(actions.tail.x2, actions.tail.y2), control1, 2f);
                control2 = commonFuncs.pointAlongSegment(new PointF(actions.tail.x3, actions.tail.y3), in, 0.6f);
            }
            actions.add(
                    new cubicToElement(control1, control2, in)
            );
        }
        selected = actions.tail;
        updatePath();
        return true;
    }

    /**
     * Two-element preset centred on anchor, with points 0.3 * baseWidth to its left and right and
     * controls offset by 0.2 * baseWidth. With anchor (50, 50) and width 100 the points are (20,
     * 50) and (80, 50), and the second element's controls are (40, 70) and (60, 30).
     */
    private cubicToElement[] getDefaultElements(PointF anchor, float baseWidth) {
        float step = 0.3f, controlStep = step / 1.5f;
        step *= baseWidth;
        PointF first = new PointF(anchor.x - step, anchor.y), second = new PointF(anchor.x + step, anchor.y);
        cubicToElement[] rs = new cubicToElement[2];
        // Both points share anchor.y, so second.y here equals first.y.
        rs[0] = new cubicToElement(0, 0, 0, 0, first.x, second.y);
        rs[1] = new cubicToElement(
                first.x + controlStep * baseWidth,
                first.y + controlStep * baseWidth,
                second.x - controlStep * baseWidth,
                second.y - controlStep * baseWidth,
                second.x,
                second.y
        );
        return rs;
    }

    /**
     * Replaces the contour with the preset, opens it and selects its last point.
     */
    void doDefaultPreset(PointF anchor, float baseWidth) {
        cubicToElement[] items = getDefaultElements(anchor, baseWidth);
        actions.clear();
        actions.add(items[0]);
        actions.add(items[1]);
        selected = actions.tail;
        closedContour = false;
        needRecreate = true;
        updatePath();
    }

    /**
     * The rectangle is shifted up by shiftUp. (11 * y2 - y1) * 0.1 equals y2 + 0.1 * height, so
     * with y1 = 0 and y2 = 100 the last point lies at 110, just below the bottom.
     */
    void doDefaultPresetMask(RectF objRect, float shiftUp) {
        // Starts at the bottom-left corner, rises through the centre to the bottom-right corner,
        // then dips below the bottom back to the centre. With a rectangle from 0 to 100 on both
        // axes it passes (0, 100), (50, 50) and (100, 100) and ends at (50, 110). The root's
        // controls stay zero here, so a later rebuild of a closed contour lets fixLastPoint fill
        // them.
        actions.clear();
        float x1 = objRect.left, y1 = objRect.top - shiftUp,
                x2 = objRect.right, y2 = objRect.bottom - shiftUp;
        float width = x2 - x1, height = y2 - y1;
        PointF s = new PointF(x1, y2),
                e = new PointF((x2 + x1) * 0.5f, (y1 + y2) * 0.5f);
        actions.add(s.x, s.y);

        actions.add(new cubicToElement(x1, y1 + height * 0.7f, x1 + width * 0.2f, y1 + height * 0.5f, e.x, e.y));
        actions.add(new cubicToElement(x1 + width * 0.8f, y1 + height * 0.5f, x2, y1 + height * 0.7f, x2, y2));
        actions.add(new cubicToElement(x2, y1 + height * 1.3f, x1 + width * 0.8f, (11 * y2 - y1) * 0.1f, e.x, ((11 * y2 - y1) * 0.1f)));

        // Selects the first point, while the other presets select the tail.
        selected = actions.root;
        needRecreate = true;
        updatePath();
    }

    interface CubicAction {
        void doOn(cubicToElement item);
    }

    /**
     * One segment: the curve from the previous element's end point to this element's (x3, y3),
     * with (x1, y1) and (x2, y2) as controls. It is an inner class, so each instance belongs to a
     * customBezier.
     */
    public class cubicToElement {
        public float x1, x2, x3, y1, y2, y3;
        public cubicToElement next = null, prev = null;

        public cubicToElement(float x1, float y1, float x2, float y2, float x3, float y3) {
            set(x1, y1, x2, y2, x3, y3);
        }

        public void set(float x1, float y1, float x2, float y2, float x3, float y3) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x3 = x3;
            this.y3 = y3;
        }

        /**
         * Shifts all six coordinates by the same offset on both axes; the prev and next links are
         * not copied.
         */
        public cubicToElement(cubicToElement copyFrom, float offset) {
            this(copyFrom.x1 + offset, copyFrom.y1 + offset, copyFrom.x2 + offset, copyFrom.y2 + offset, copyFrom.x3 + offset, copyFrom.y3 + offset);
        }

        public cubicToElement(PointF control1, PointF control2, PointF point) {
            this(control1.x, control1.y, control2.x, control2.y, point.x, point.y);
        }


        PointF getControlP1() {
            return new PointF(x1, y1);
        }

        PointF getPoint() {
            return new PointF(x3, y3);
        }

        PointF getControlP2() {
            return new PointF(x2, y2);
        }

        public void setPoint(PointF in) {
            setPoint(in.x, in.y);
        }

        public void setControlPoint1(PointF in) {
            setControlPoint1(in.x, in.y);
        }

        public void setControlPoint2(PointF in) {
            setControlPoint2(in.x, in.y);
        }

        public void setPoint(float x, float y) {
            this.x3 = x;
            this.y3 = y;
        }

        public void setControlPoint1(float x, float y) {
            this.x1 = x;
            this.y1 = y;
        }

        public void setControlPoint2(float x, float y) {
            this.x2 = x;
            this.y2 = y;
        }

        /**
         * Compares all six coordinates exactly, ignoring links; null gives false.
         */
        boolean compare(cubicToElement other) {
            return !(other == null || x1 != other.x1 || x2 != other.x2 || x3 != other.x3
                    || y1 != other.y1 || y2 != other.y2 || y3 != other.y3);
        }
    }

    /**
     * prevP is the selected element's incoming handle, nextP its outgoing handle, currP its end
     * point, and whole moves every element.
     */
    enum DragTarget {
        prevP, currP, nextP, whole, none
    }

    /**
     * Doubly linked list held by root and tail; the prev and next links are its only order, and
     * count walks the whole list on every call.
     */
    public class cubicToList {
        cubicToElement root = null, tail = null;

        cubicToList() {
        }

        /**
         * Appends shifted copies to this list without clearing it first.
         */
        void copyFrom(cubicToList copyFrom, final float offset) {
            if (copyFrom.isEmpty()) return;
            for (cubicToElement e = copyFrom.root; e != null; e = e.next) {
                add(new cubicToElement(e, offset));
            }
        }

        /**
         * The recursion goes one call deeper for each element.
         */
        private int recCount(cubicToElement item) {
            return item == null ? 0 : 1 + recCount(item.next);
        }

        public int count() {
            return recCount(root);
        }

        private void add(float x, float y) {
            add(new cubicToElement(
                    0, 0, 0, 0, x, y
            ));
        }

        /**
         * Appends at the tail; an item added to an empty list becomes both root and tail.
         */
        private void add(cubicToElement item) {
            if (isEmpty()) {
                root = item;
                tail = item;
            } else {
                tail.next = item;
                item.prev = tail;
                item.next = null;
                tail = item;
            }
        }

        boolean isEmpty() {
            return tail == null || root == null;
        }


        private cubicToElement getFirst() {
            return root;
        }

        private cubicToElement getLast() {
            return tail;
        }

        void clear() {
            tail = null;
            root = null;
        }

        void iterateAndDo(CubicAction action) {
            iterateAndDo(null, action);
        }

        // starts with the element after 'start', or with the root when 'start' is null
        void iterateAndDo(cubicToElement start, CubicAction action) {
            for (cubicToElement e = start == null ? root : start.next; e != null; e = e.next) {
                action.doOn(e);
            }
        }

        /**
         * Averages the end points only and ignores the controls; an empty list gives (0, 0). For
         * points (0, 0) and (10, 20) the result is (5, 10).
         */
        PointF getCentroid() {
            PointF rs = new PointF();
            if (root == null) return rs;

            float count = 0;
            for (cubicToElement e = root; e != null; e = e.next, count++) {
                rs.set(rs.x + e.x3, rs.y + e.y3);
            }
            rs.set(rs.x / count, rs.y / count);
            return rs;
        }

        /**
         * Unlinks start and returns the element to select next: its successor, or its predecessor
         * when start is the tail, or null when start was the only element. The successor inherits
         * start's first control, so the merged segment keeps the handle that left the point before
         * start. Removing the root makes its successor the new root.
         */
        public cubicToElement remove(cubicToElement start) {
            if (start == null) return null;
            if (isEmpty()) return null;
            else {
                cubicToElement selectedOnwards = start.next != null ? start.next : start.prev;
                if (start.next != null) {
                    start.next.setControlPoint1(start.x1, start.y1);
                    start.next.prev = start.prev;
                } else {
                    tail = start.prev;
                }
                if (start.prev != null) {
                    start.prev.next = start.next;
                } else {
                    root = start.next;
                }
                start.prev = null;
                start.next = null;
                return selectedOnwards;
            }

        }

        /**
         * For a list with at least two elements, sets the root's controls so the closing segment
         * mirrors the tail's incoming handle and the handle leaving the root. Without force this
         * happens only when checkEquality(0, ...) holds for the root's four control coordinates,
         * so handles already shaped are kept.
         */
        void fixLastPoint(boolean force) {
            if (isEmpty()) return;
            if (root != tail) {
                if (force || commonFuncs.checkEquality(0, root.x1, root.x2, root.y1, root.y2)) {
                    PointF controlLast = commonFuncs.pointAlongSegment(new PointF(tail.x2, tail.y2), new PointF(tail.x3, tail.y3), 2f),
                            controlFirst = commonFuncs.pointAlongSegment(new PointF(root.next.x1, root.next.y1), new PointF(root.x3, root.y3), 2f);
                    root.setControlPoint1(controlLast.x, controlLast.y);
                    root.setControlPoint2(controlFirst.x, controlFirst.y);
                }
            }
        }

        /**
         * True when any element matches e by exact coordinates, not by identity.
         */
        boolean contains(final cubicToElement e) {
            for (cubicToElement o = root; o != null;o = o.next) {
                if (e.compare(o)) return true;
            }
            return false;
        }

        /**
         * Writes into rs the box around all end points and around each segment's curve extrema,
         * including the closing segment when closed, then grows it by padding on every side. The
         * box starts as 2 by 2 around the root's point, so a single point still gives a non-empty
         * box. An empty list gives (0, 0, 1, 1).
         */
        public void getBounds(RectF rs, float padding) {
            if (root == null) {
                rs.set(0, 0, 1, 1);
                return;
            }
            rs.set(root.x3 - 1, root.y3 - 1, root.x3 + 1, root.y3 + 1);
            for (cubicToElement e = root; e != null; e = e.next) {
                rs.set(Math.min(e.x3, rs.left), Math.min(e.y3, rs.top),
                        Math.max(e.x3, rs.right), Math.max(e.y3, rs.bottom));
            }
            PointF[] extrema;
            // Starts at root.next because the root has no incoming segment unless the contour is
            // closed, which is handled below.
            for (cubicToElement e = root.next; e != null; e = e.next) {
                extrema = commonFuncs.findExtremaCubicCurve(
                        new PointF(e.prev.x3, e.prev.y3),
                        new PointF(e.x1, e.y1),
                        new PointF(e.x2, e.y2),
                        new PointF(e.x3, e.y3)
                );
                for (PointF extremum : extrema) {
                    rs.set(Math.min(extremum.x, rs.left), Math.min(extremum.y, rs.top),
                            Math.max(extremum.x, rs.right), Math.max(extremum.y, rs.bottom));
                }
            }
            if (closedContour && count() > 1) {
                extrema = commonFuncs.findExtremaCubicCurve(
                        new PointF(tail.x3, tail.y3),
                        new PointF(root.x1, root.y1),
                        new PointF(root.x2, root.y2),
                        new PointF(root.x3, root.y3)
                );
                for (PointF extremum : extrema) {
                    rs.set(Math.min(extremum.x, rs.left), Math.min(extremum.y, rs.top),
                            Math.max(extremum.x, rs.right), Math.max(extremum.y, rs.bottom));
                }
            }
            rs.inset(-padding, -padding);
        }
    }
}
