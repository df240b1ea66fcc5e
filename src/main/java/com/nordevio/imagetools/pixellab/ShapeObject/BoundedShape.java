/*
 * Builds an Android Path for one of a fixed set of labelled shapes fitted to a rectangle, and
 * tracks which resize handles the shape allows. Choosing a shape, in the constructor or through
 * setShape, sets the width-to-height ratio in aspectX and aspectY and sets the flags in
 * activeHandles. getInitialArea uses that ratio to centre a starting rectangle in a view, and
 * getPath draws the current shape into a given rectangle. getPath reuses and resets one Path
 * field, so each call overwrites the path returned by the call before.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

public class BoundedShape {
    public enum ShapeLabel {
        rect, oval, arc, arrow, tri1, tri2, star, heart, lightning, diamond, pent, hex, bubble1, bubble2, bubble3, darrow, varrow, oct, exit, post, cpost, drop
    }

    /**
     * Read by getPath for rect only, as a percentage of half the longer side. For example, 20 on a
     * 200x100 area gives a corner radius of 0.2*200*0.5 = 20.
     */
    public int rect_roundedCorners=0;
    public ShapeLabel currShapeLabel=ShapeLabel.rect;

    //Drawing related parameters
    Path currentPath;
    /**
     * Width-to-height ratio of the current shape. It is reset to 1:1 for each shape that setAspect
     * does not list.
     */
    public int aspectX=1, aspectY=1;

    /**
     * One flag per handle named by its suffix. The main group is 00, 10, 11 and 01, and the
     * secondary group is H0, 1H, H1 and 0H.
     */
    class handlesToggle {
        boolean
                active_00=true, active_10=true, active_11=true, active_01=true,
                active_H0=true,
                active_1H=true, active_H1=true,
                active_0H=true;

        void toggleMain(boolean tog) {
            active_00 = tog;
            active_10 = tog;
            active_11 = tog;
            active_01 = tog;
        }

        void toggleSecondary(boolean tog) {
            active_H0 = tog;
            active_1H = tog;
            active_H1 = tog;
            active_0H = tog;
        }

        void toggleAll(boolean tog) {
            toggleMain(tog);
            toggleSecondary(tog);
        }

        /**
         * Leaves only active_11, active_0H and active_H0 on.
         */
        public void applyPreset1() {
            active_00 = false;
            active_10 = false;
            active_01 = false;
            active_11 = true;
            active_H1 = false;
            active_1H = false;
            active_0H = true;
            active_H0 = true;
        }
    }

    public handlesToggle activeHandles = new handlesToggle();
    /**
     * When true, getPath keeps the shape's aspect ratio inside the given rectangle instead of
     * stretching the shape to fill it.
     */
    boolean isPreview =false;

    /**
     * currShapeLabel has to be set first because setAspect and setHandles both switch on it.
     */
    public BoundedShape(ShapeLabel shape, boolean isPreview) {
        currShapeLabel = shape;
        this.isPreview=isPreview;
        setAspect();
        setHandles();
        currentPath = new Path();
    }

    /**
     * All flags are turned back on before setHandles. The rect group of shapes only clears three
     * flags, so flags switched off by an earlier shape, such as an arrow, would otherwise stay
     * off.
     */
    public void setShape(ShapeLabel shape) {
        currShapeLabel = shape;
        setAspect();
        activeHandles.toggleAll(true);
        setHandles();
        currentPath.reset();

    }

    /**
     * Fits the largest rectangle of the current aspect into w x h, halves it if asked, then
     * centres it. For example, an arrow (26:5) in 260x100 gives low = min(10, 20) = 10 and a
     * 260x50 box, which moves to 0,25,260,75. With halfSize it becomes 130x25, placed at
     * 65,37.5,195,62.5. A zero width or height is replaced by a 1x1 view.
     */
    public RectF getInitialArea(int w, int h, boolean halfSize) {
        float low;
        if (w==0 || h==0){
            w=1;
            h=1;
        }
        low = Math.min((w * 1f) / aspectX, (h * 1f) / aspectY);
        RectF dst = new RectF(0, 0, low * aspectX, low * aspectY);
        if(halfSize) {
            dst.right=dst.right/2;
            dst.bottom=dst.bottom/2;
        }
        // Integer division truncates the centre for odd sizes. For example, w = 101 gives x = 50.
        Point c = new Point(w / 2, h / 2);
        float diffX = c.x - dst.centerX();
        float diffY = c.y - dst.centerY();
        dst.offset(diffX, diffY);
        return dst;

    }

    /**
     * Coordinates are fractions of w and h in local space starting at 0,0, and getPath moves the
     * result afterwards. Only as many points as the shorter array holds are used, and fewer than
     * two points add nothing.
     */
    private void addPointsToPath(float[] xS, float[] yS, float w, float h, boolean closePath) {
        int n = Math.min(xS.length, yS.length);
        if (n > 1) {
            for (int i = 0; i < n; i++) {
                if (i == 0) {
                    currentPath.moveTo((xS[i] * w), (yS[i] * h));
                } else {
                    currentPath.lineTo((xS[i] * w), (yS[i] * h));
                }
            }
            if (closePath) {
                currentPath.close();
            }
        }
    }
    private void addPointsToPath(float[] xS, float[] yS, float w, float h) {
        addPointsToPath(xS, yS, w, h, true);
    }

    /**
     * Shapes not listed keep the 1:1 reset. darrow shares the 26:5 ratio of arrow, and varrow uses
     * the transposed 5:26.
     */
    private void setAspect(){
        aspectX=1; aspectY=1;
        switch (currShapeLabel) {
            case arrow:
            case darrow:
                aspectX = 26;
                aspectY = 5;
                break;
            case varrow:
                aspectX = 5;
                aspectY = 26;
                break;
            case arc:
                aspectX = 2;aspectY = 1;
                break;
            case post:
            case cpost:
                aspectX = 3;aspectY = 1;
                break;
            case bubble1:
                aspectX = 9;aspectY = 7;
                break;
            case bubble2:
                aspectX = 19;aspectY = 17;
                break;
            default:
                break;
        }

    }
    /**
     * Arrows allow only the 1H and H1 handles. rect, oval, arc and the triangles clear 00, 01 and
     * 10 and leave the rest as they were. All other shapes use applyPreset1.
     */
    private void setHandles() {
        switch (currShapeLabel) {
            case arrow:case darrow:case varrow:
                activeHandles.toggleAll(false);
                activeHandles.active_1H = true;
                activeHandles.active_H1 = true;
                break;
            case rect:case oval:case arc:case tri1:case tri2:
                activeHandles.active_00 = false;
                activeHandles.active_01 = false;
                activeHandles.active_10 = false;
                break;
            default:
                activeHandles.applyPreset1();
                break;
        }
    }

    /**
     * rect, oval, arc and the default case draw straight into area and turn offsetToArea off.
     * Every other shape is drawn from 0,0 with size w x h and shifted to area's corner at the end.
     */
    public Path getPath(RectF src) {
        currentPath.reset();
        RectF area;
        boolean offsetToArea = true;
        if (isPreview){
            // For example, a 100x100 src with an arrow (26:5) gives fact = min(3.85, 20) = 3.85,
            // so the area is 100x19.2 and is centred vertically in src.
            float fact = Math.min(src.width()/aspectX,src.height()/aspectY);
            area = new RectF(0,0, fact*aspectX, fact*aspectY);
            area.offset(src.centerX()-area.centerX(),src.centerY()-area.centerY());
        } else {
            area = src;
        }
        float w = area.width();
        float h = area.height();
        switch (currShapeLabel) {
            case rect:
                float r = (rect_roundedCorners / 100f) * (Math.max(area.width(), area.height()))*0.5f;
                currentPath.addRoundRect(area,r,r,Path.Direction.CW);offsetToArea=false;
                break;
            case oval:
                currentPath.addOval(area, Path.Direction.CW);offsetToArea=false;
                break;
            case arc:
                // The bounding oval is twice the area's height, so its upper half fills the area.
                // Starting at 180 degrees and sweeping 180 traces that top half from left to
                // right.
                currentPath.addArc(new RectF(area.left, area.top, area.right, area.top + 2 * area.height()), 180, 180);offsetToArea=false;
                break;
            case arrow:
                // The shaft ends h before the tip, but never left of the middle. For example,
                // 260x50 gives 210, while 60x50 gives max(10, 30) = 30.
                float shaftEndX = Math.max(w - h, w / 2f);
                currentPath.moveTo(0, h * 0.25f);
                currentPath.lineTo(shaftEndX, h * 0.25f);
                currentPath.lineTo(shaftEndX, 0);
                currentPath.lineTo(w, h * 0.5f);
                currentPath.lineTo(shaftEndX, h);
                currentPath.lineTo(shaftEndX, h * 0.75f);
                currentPath.lineTo(0, h * 0.75f);
                currentPath.close();
                break;
            case lightning:
                addPointsToPath(
                        new float[]{0, 0.39f, 0.58f, 0.52f, 0.76f, 0.67f, 1, .48f, .57f, .24f, .37f, 0},
                        new float[]{0.18f, 0, .28f, .32f, .55f, .6f, 1, .69f, .65f, .45f, .39f, .18f}, w, h);
                break;
            case diamond:
                addPointsToPath(
                        new float[]{0.5f, 1, 0.5f, 0},
                        new float[]{0f, 0.5f, 1, 0.5f}, w, h);
                break;
            case tri1:
                // Isosceles triangle with its apex at the top centre.
                currentPath.moveTo(w * 0.5f, 0);
                currentPath.lineTo(w, h);
                currentPath.lineTo(0, h);
                currentPath.close();
                break;
            case tri2:
                // Right triangle with its right angle at the bottom-left corner.
                currentPath.moveTo(0, 0);
                currentPath.lineTo(0, h);
                currentPath.lineTo(w, h);
                currentPath.close();
                break;
            case star:
                addPointsToPath(
                        new float[]{0.5f, .61f, 1, .7f, .8f, .5f, .2f, .3f, 0, .39f},
                        new float[]{0, .38f, .38f, .61f, 1, .76f, 1, .61f, .38f, .38f}, w, h);
                break;
            case oct:
                addPointsToPath(
                        new float[]{.3f, .7f, 1, 1, .7f, .3f, 0, 0},
                        new float[]{0, 0, .3f, .7f, 1, 1, .7f, .3f}, w, h);
                break;
            case exit:
                addPointsToPath(
                        new float[]{.1f, .5f, .9f, 1, .6f,1, .9f,.5f,.1f,0,.4f,0},
                        new float[]{0f, .4f, 0,.1f,.5f,.9f,1,.6f,1,.9f,.5f,.1f}, w, h);
                break;
            case hex:
                addPointsToPath(
                        new float[]{1 / 4f, 3 / 4f, 1, 3 / 4f, 1 / 4f, 0},
                        new float[]{0f, 0f, 1 / 2f, 1f, 1f, 1 / 2f}, w, h);
                break;
            case pent:
                addPointsToPath(
                        new float[]{1 / 2f, 1f, 0.8f, 1 / 5f, 0},
                        new float[]{0f, 0.38f, 1f,1f,0.38f},w,h);
                break;
            case heart:
                currentPath.moveTo(w * .5f, h);
                // The control points at 1.32w and -0.32w lie outside the box so that the two lobes
                // bulge out to near its sides.
                currentPath.cubicTo(w * .75f, h * .875f, w * 1.32f, 0, w * .75f, 0);
                currentPath.cubicTo(w * .625f, 0, w * .5f, h * .1f, w * .5f, h * .2f);
                currentPath.cubicTo(w * .5f, h * .1f, w * .375f, 0, w * .25f, 0);
                currentPath.cubicTo(w * -.32f, 0, w * .25f, h * .875f, w * .5f, h);
                currentPath.close();
                break;
            case bubble1:
                addPointsToPath(
                        new float[]{0, 1, 1, .41f, .13f, .17f, 0},
                        new float[]{0, 0, .8f, .80f, 1, .80f, .80f}, w, h);
                break;
            case bubble2:
                // No close() here, because the last curve ends at the start point (0.1w, 0.8h).
                currentPath.moveTo(w * .1f, h * .8f);
                currentPath.cubicTo(w * .1f, h * .73f, w * .05f, h * .67f, w * .03f, h * .6f);
                currentPath.cubicTo(w * -.02f, h * .47f, w * .02f, h * .3f, w * .08f, h * .21f);
                currentPath.cubicTo(w*.23f, h * .00f, w*.56f, h*-.04f, w*.73f, h*.05f);
                currentPath.cubicTo(w*.88f, h*.12f, w*1, h*.27f, w*1, h*.47f);
                currentPath.cubicTo(w*1, h*.67f, w*.86f, h*.83f, w*.69f, h*.89f);
                currentPath.cubicTo(w*.51f, h*.95f, w*.34f, h*.9f, w*.23f, h*.92f);
                currentPath.cubicTo(w*.14f, h*.93f, w*.09f, h*.97f, w*.02f, h*.99f);
                currentPath.cubicTo(w*.04f, h*.94f, w*.1f, h*.86f, w*.1f, h*.8f);
                break;
            case darrow:
                // Each head is h long, capped at 37.5% of the width. For example, 260x50 gives
                // headLength 50.
                float headLength = Math.min(h, w * 0.375f);
                currentPath.moveTo(0, h * 0.5f);
                currentPath.lineTo(headLength, 0);
                currentPath.lineTo(headLength, h * 0.25f);
                currentPath.lineTo(w - headLength, h * 0.25f);
                currentPath.lineTo(w - headLength, 0);
                currentPath.lineTo(w, h * 0.5f);
                currentPath.lineTo(w - headLength, h);
                currentPath.lineTo(w - headLength, h * 0.75f);
                currentPath.lineTo(headLength, h * 0.75f);
                currentPath.lineTo(headLength, h);
                currentPath.close();
                break;
            case varrow:
                // Vertical form of arrow. For example, 50x260 gives a shaftEndY of 210, with the
                // tip at the bottom centre.
                float shaftEndY = Math.max(h - w, h / 2f);
                currentPath.moveTo(0.25f * w, 0);
                currentPath.lineTo(0.25f * w,  shaftEndY);
                currentPath.lineTo( 0, shaftEndY);
                currentPath.lineTo(w * 0.5f, h);
                currentPath.lineTo( w,shaftEndY);
                currentPath.lineTo(w * 0.75f, shaftEndY);
                currentPath.lineTo(w * 0.75f, 0);
                currentPath.close();
                break;
            case post:
                // Point depth is a fraction of w, which makes the head h/2 wide. For example,
                // 300x100 gives pointDepth 1/6 and the point starts at x 250. The cap of 0.375 applies to
                // narrow shapes.
                float pointDepth = Math.min((h / (2f * w)), 0.375f);
                addPointsToPath(
                        new float[]{0, 1 - (pointDepth), 1, 1 - (pointDepth), 0},
                        new float[]{0, 0,0.5f, 1,1},w, h);
                break;
            case cpost:
                // Same depth as post. For example, 300x100 gives 1/6, so the flat edges are inset
                // by 50 at each end and the left arc is 100 wide.
                float endDepth = Math.min((h / (2f * w)), 0.375f);
                // Left open so the arc starts at the last point (endDepth*w, h), sweeps round the left
                // side and ends at the first point. close() then seals the outline.
                addPointsToPath(
                        new float[]{endDepth, 1 - (endDepth), 1, 1 - (endDepth), endDepth},
                        new float[]{0, 0,0.5f, 1,1},w, h,false);
                currentPath.addArc(new RectF(0,0,2*endDepth*w, h),90,180);
                currentPath.close();
                break;
            case bubble3:
                // Three separate contours: an oval over the top 66% and two small circles whose
                // radii scale with w.
                currentPath.addOval(new RectF(0f, 0f, w, 0.66f * (h)), Path.Direction.CW);
                currentPath.addCircle(w * 0.75f, h * 0.8f, w * 0.09f, Path.Direction.CW);
                currentPath.addCircle(w * 0.92f, h * 0.92f, w * 0.051f, Path.Direction.CW);
                break;
            case drop:
                // These corner points are added without closePath, and the full-size oval is then
                // added as its own contour.
                addPointsToPath(
                        new float[]{1, 1, .5f},
                        new float[]{0,0.5f, 0},w, h, false);
                currentPath.addOval(new RectF(0,0, w, h), Path.Direction.CW);
                currentPath.close();
                break;
            // Any label without its own case is drawn as a plain rectangle filling the area.
            default:
                currentPath.addRect(area, Path.Direction.CW);offsetToArea=false;
                break;
           }
        // Moves the shapes drawn from 0,0 onto the area. Without this step they would sit at the
        // origin.
        if (offsetToArea){
            currentPath.offset(area.left, area.top);
        }
        return currentPath;
    }
}
