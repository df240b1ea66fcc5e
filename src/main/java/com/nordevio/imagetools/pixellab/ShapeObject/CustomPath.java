/*
 * Records a path as a list of replayable actions (moves, lines, quadratic segments, circles,
 * rects, ovals) next to an android Path cache built from them, so the path can be undone step by
 * step, copied, inverted and saved. Each add method appends an action and has syncPath extend the
 * cache with that one action. Removals, set and loading rebuild the cache from the whole list.
 * toBundle writes a flat string list made of a fill-type pair followed by each action's type
 * letter and values. The Bundle constructor reads this list back through applyArrayData while
 * syncing is frozen, then rebuilds once. A listener hears the action count from reset and, while
 * the count is small, from syncPath.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;

import com.nordevio.imagetools.pixellab.commonFuncs;

import java.util.ArrayList;
import java.util.Arrays;

public class CustomPath {

    /**
     * Called by reset with 0 and by syncPath only while fewer than three actions exist.
     */
    public interface OnPathChange {
        void countChanged(int c);
    }

    /**
     * Built from actions; getPath returns this same object, so callers holding it see every later
     * rebuild.
     */
    Path cache;
    /**
     * Public and replaced wholesale by set; editing it directly does not reach cache until the
     * next full sync.
     */
    public ArrayList<PathAction> actions;

    /**
     * Direction used for circles and ovals, and for rects added without one.
     */
    Path.Direction defaultDirection;

    OnPathChange listener;

    /**
     * Kept as a Path.FillType ordinal so it can be saved as a plain number; only EVEN_ODD is told
     * apart, and any other value syncs as WINDING.
     */
    int fillType;

    /**
     * While true, syncPath returns at once, so a bulk load fills the list without touching cache
     * or the listener.
     */
    boolean syncFrozen;

    public CustomPath() {
        cache = new Path();
        actions = new ArrayList<>();

        fillType = Path.FillType.WINDING.ordinal();

        defaultDirection = Path.Direction.CW;

        syncFrozen = false;
    }

    /**
     * Rebuilds a path written by toBundle; a null bundle or one without the PtD key gives an empty
     * path. If parsing throws partway, the exception is printed and the actions read before it are
     * kept, then unfreezeSync builds cache from them.
     */
    public CustomPath(Bundle b) {
        this();

        if(b == null) {
            return;
        }

        freezeSync();

        ArrayList<String> stringsArray = b.getStringArrayList("PtD");
        if(stringsArray != null) {
            try {
                applyArrayData(stringsArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        unfreezeSync();
    }

    void freezeSync() {
        syncFrozen = true;
    }

    void unfreezeSync() {
        // Unfreezing always rebuilds fully, because actions added while frozen never reached
        // cache.
        syncFrozen = false;
        syncPath(false);
    }

    public void setOnPathChangeListener(OnPathChange l) {
        listener = l;
    }

    /**
     * Clears the list and cache directly, not through syncPath, so the listener gets 0 even while
     * sync is frozen.
     */
    public void reset() {
        cache.reset();
        actions.clear();

        if(listener != null) {
            listener.countChanged(0);
        }
    }

    /**
     * True adds only the last action to the existing cache, which matches the list only right
     * after a single append; false resets cache and replays every action in order.
     */
    private void syncPath(boolean newActionAppended) {
        if(syncFrozen) {
            return;
        }

        if(listener != null) {
            // Counts of 3 and above are not reported from here, so the listener sees only 0, 1 and
            // 2.
            if (actions.size() < 3) {
                listener.countChanged(actions.size());
            }
        }

        if(!newActionAppended) {
            cache.reset();
        }

        // Path.reset keeps the fill type, so winding is set back explicitly.
        cache.setFillType(fillType == Path.FillType.EVEN_ODD.ordinal() ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);

        if (newActionAppended) {
            if(!actions.isEmpty()) {
                addActionToPath(actions.get(actions.size() - 1));
            }
        }
        else {
            for(PathAction a : actions ) {
                addActionToPath(a);
            }
        }
    }

    /**
     * Moves, lines and quads continue the current contour, while circles, rects and ovals each add
     * a closed contour. Circles and ovals use defaultDirection, rects their stored direction, and
     * any other action type adds nothing.
     */
    private void addActionToPath(PathAction action) {
        if(action instanceof ActionLineTo) {
            ActionLineTo curr = (ActionLineTo) action;
            if(curr.isMoveTo) {
                cache.moveTo(curr.x,curr.y);
            }
            else {
                cache.lineTo(curr.x,curr.y);
            }

        }
        else if(action instanceof ActionQuadTo) {
            ActionQuadTo curr = (ActionQuadTo) action;
            cache.quadTo(curr.x1,curr.y1,curr.x2,curr.y2);
        }
        else if(action instanceof ActionCircle) {
            ActionCircle c = (ActionCircle) action;
            cache.addCircle(c.x,c.y,c.rad,defaultDirection);
        }
        else if(action instanceof ActionRect) {
            ActionRect r = (ActionRect) action;
            cache.addRect(r.left,r.top,r.right,r.bottom,r.direction);
        }
        else if(action instanceof ActionOval) {
            ActionOval o = (ActionOval) action;
            cache.addOval(o.rectF,defaultDirection);
        }
    }

    /**
     * isMoveTo true starts a new contour at (x, y) instead of drawing a line to it.
     */
    public void lineTo(float x,float y,boolean isMoveTo) {
        actions.add(new ActionLineTo(x,y,isMoveTo));

        syncPath(true);
    }

    /**
     * Appends a segment curving toward control point (x1, y1) and ending at (x2, y2).
     */
    public void quadTo(float x1,float y1,float x2,float y2,boolean isFirst) {
        actions.add(new ActionQuadTo(x1,y1,x2,y2,isFirst));

        syncPath(true);
    }

    public boolean isEmpty() {
        return actions.isEmpty();
    }

    public void addRect(RectF r) {
        addRect(r.left,r.top,r.right,r.bottom);
    }

    public void addRect(float l,float t,float r,float b) {
        addRect(l,t,r,b,defaultDirection);
    }

    public void addRect(float l,float t,float r,float b,Path.Direction direction) {
        actions.add(new ActionRect(l,t,r,b,direction));

        syncPath(true);
    }

    public void addCircle(float x,float y,float rad) {
        actions.add(new ActionCircle(x,y,rad));

        syncPath(true);
    }

    public void addOval(RectF rectF) {
        actions.add(new ActionOval(rectF));

        syncPath(true);
    }

    public Path getPath() {
        return cache;
    }

    /**
     * Copies every action deeply, so later edits to either path's actions do not reach the other;
     * the listener and freeze flag stay as they were.
     */
    public void set(CustomPath path) {
        fillType = path.fillType;
        actions = path.copyActions();
        syncPath(false);
    }

    /**
     * Only EVEN_ODD is applied to cache here; syncPath applies any stored type on its next run.
     */
    private void setFillType(int fillType) {
        this.fillType = fillType;

        if(fillType == Path.FillType.EVEN_ODD.ordinal()) {
            cache.setFillType(Path.FillType.EVEN_ODD);
        }
    }

    /**
     * Returns the end point of a trailing line or quad; with no actions, or when the last action
     * is a circle, rect or oval, it returns a new PointF at (0, 0).
     */
    public PointF getLastPoint() {
        PointF point = new PointF();

        if(actions.size() > 0) {
            if(actions.get(actions.size() - 1) instanceof ActionLineTo) {
                ActionLineTo a = (ActionLineTo)(actions.get(actions.size() - 1));
                point.set(a.x,a.y);
            }
            else if(actions.get(actions.size() - 1) instanceof ActionQuadTo) {
                ActionQuadTo a = (ActionQuadTo)(actions.get(actions.size() - 1));
                point.set(a.x2,a.y2);
            }
        }

        return point;
    }

    /**
     * Drops trailing quads whose first flag is false one by one, then removes the next action and
     * rebuilds once. For [moveTo, quad(first), quad, quad] this leaves [moveTo]; any other
     * trailing action goes alone.
     */
    public void removeLast() {
        if(actions.size() < 1) {
            return;
        }
        PathAction action = actions.get(actions.size() - 1);
        if(action instanceof ActionQuadTo && !((ActionQuadTo)action).first) {
            actions.remove(actions.size() - 1);
            removeLast();
        }
        else {
            actions.remove(actions.size() - 1);
            syncPath(false);
        }
    }

    /**
     * Builds a separate path holding copies of this one's actions plus an enlarged rect around
     * them, so filling it covers the surroundings of the shape; this path is left unchanged.
     */
    public CustomPath getInverted(RectF referenceRect,int outsideMargin) {
        CustomPath p = new CustomPath();
        // With EVEN_ODD, points inside both the rect and an original shape cross two boundaries
        // and stay unfilled, so only the rect area outside the shapes is filled.
        p.setFillType(Path.FillType.EVEN_ODD.ordinal());
        p.actions = copyActions();
        p.syncPath(false);
        // Goes through addRect, so only this rect is appended to the already rebuilt cache. A
        // reference rect (0, 0, 100, 100) with margin 10 gives (-10, -10, 110, 110).
        p.addRect(referenceRect.left - outsideMargin,referenceRect.top - outsideMargin,
                referenceRect.right + outsideMargin,referenceRect.bottom + outsideMargin,
                Path.Direction.CCW);

        return p;
    }

    /**
     * Each action's copy() creates a fresh object, and ovals also get a fresh RectF, so the two
     * lists share no mutable state.
     */
    private ArrayList<PathAction> copyActions() {
        ArrayList<PathAction> copied = new ArrayList<>(actions.size());
        for(PathAction a : actions) {
            copied.add(a.copy());
        }
        return copied;
    }

    /**
     * Type letters in the saved string list; each is followed by that action's values, and the
     * fill-type letter by the ordinal.
     */
    private static final String ACTION_TYPE_FILL_TYPE = "f";
    private static final String ACTION_TYPE_CIRCLE = "c";
    private static final String ACTION_TYPE_LINETO = "l";
    private static final String ACTION_TYPE_QUADTO = "q";
    private static final String ACTION_TYPE_RECT = "r";
    private static final String ACTION_TYPE_OVAL = "o";

    public Bundle toBundle() {
        // The capacity argument only sizes the Bundle; everything is stored under the single key
        // PtD.
        Bundle bundle = new Bundle(actions.size());

        ArrayList<String> stringsArray = new ArrayList<>();

        stringsArray.addAll(Arrays.asList(ACTION_TYPE_FILL_TYPE,String.valueOf(fillType)));

        for(PathAction action : actions) {
            action.addToArrayList(stringsArray);
        }

        bundle.putStringArrayList("PtD",stringsArray);

        return bundle;
    }

    /**
     * Tokens are read left to right as f ordinal; c x y rad; l moveFlag x y; q firstFlag x1 y1 x2
     * y2; r direction l t r b; o l t r b. Each case's skip plus the loop's own i++ lands on the
     * next letter, so an l at index 2 moves i to 6. Unknown tokens are passed over one at a time,
     * and a list cut short throws IndexOutOfBoundsException.
     */
    private void applyArrayData(ArrayList<String> stringsArray) {
        for(int i = 0;i < stringsArray.size();i++) {
            String s = stringsArray.get(i);
            switch(s) {
                case ACTION_TYPE_FILL_TYPE:
                    setFillType(Integer.parseInt(stringsArray.get(i + 1)));
                    i += 1;
                    break;
                case ACTION_TYPE_CIRCLE:
                    actions.add(new ActionCircle(Float.parseFloat(stringsArray.get(i + 1)),
                            Float.parseFloat(stringsArray.get(i + 2)),
                            Float.parseFloat(stringsArray.get(i + 3))));
                    i += 3;
                    break;
                case ACTION_TYPE_LINETO:
                    // The flag is saved before the coordinates, so x and y are read from i + 2 and
                    // i + 3.
                    actions.add(new ActionLineTo(Float.parseFloat(stringsArray.get(i + 2)),
                            Float.parseFloat(stringsArray.get(i + 3)),
                            commonFuncs.stringToBool(stringsArray.get(i + 1))));
                    i += 3;
                    break;
                case ACTION_TYPE_QUADTO:
                    actions.add(new ActionQuadTo(Float.parseFloat(stringsArray.get(i + 2)),
                            Float.parseFloat(stringsArray.get(i + 3)),
                            Float.parseFloat(stringsArray.get(i + 4)),
                            Float.parseFloat(stringsArray.get(i + 5)),
                            commonFuncs.stringToBool(stringsArray.get(i + 1))));
                    i += 5;
                    break;
                case ACTION_TYPE_RECT:
                    actions.add(new ActionRect(Float.parseFloat(stringsArray.get(i + 2)),
                            Float.parseFloat(stringsArray.get(i + 3)),
                            Float.parseFloat(stringsArray.get(i + 4)),
                            Float.parseFloat(stringsArray.get(i + 5)),
                            commonFuncs.stringToDirection(stringsArray.get(i + 1))));
                    i += 5;
                    break;
                case ACTION_TYPE_OVAL:
                    actions.add(new ActionOval(new RectF(Float.parseFloat(stringsArray.get(i + 1)),
                            Float.parseFloat(stringsArray.get(i + 2)),
                            Float.parseFloat(stringsArray.get(i + 3)),
                            Float.parseFloat(stringsArray.get(i + 4)))));
                    i += 4;
                    break;
            }
        }
    }

    /**
     * Each action can copy itself deeply and append its type letter and values in the order
     * applyArrayData reads them.
     */
    abstract class PathAction {
        abstract PathAction copy();

        abstract void addToArrayList(ArrayList<String> stringsArray);
    }

    /**
     * Unlike circles and ovals, a rect keeps its own direction, which is written right after its
     * letter and before its corners.
     */
    class ActionRect extends PathAction {
        public float left, top, right, bottom;
        public Path.Direction direction;

        public ActionRect(float left, float top, float right, float bottom, Path.Direction direction) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.direction = direction;
        }

        @Override
        PathAction copy() {
            return new ActionRect(left,top,right,bottom,direction);
        }

        @Override
        void addToArrayList(ArrayList<String> stringsArray) {
            stringsArray.addAll(Arrays.asList(ACTION_TYPE_RECT,commonFuncs.directionToString(direction)
                    ,String.valueOf(left)
                    ,String.valueOf(top)
                    ,String.valueOf(right)
                    ,String.valueOf(bottom)
            ));
        }
    }

    class ActionCircle extends PathAction {
        /**
         * Circle center and radius.
         */
        public float x, y, rad;

        public ActionCircle(float x, float y, float rad) {
            this.x = x;
            this.y = y;
            this.rad = rad;
        }

        @Override
        PathAction copy() {
            return new ActionCircle(x,y,rad);
        }

        @Override
        void addToArrayList(ArrayList<String> stringsArray) {
            stringsArray.addAll(Arrays.asList(ACTION_TYPE_CIRCLE,String.valueOf(x)
                ,String.valueOf(y)
                ,String.valueOf(rad)
                ));
        }
    }

    class ActionQuadTo extends PathAction {
        public float x1, y1, x2, y2;

        public boolean first; // removeLast drops segments back to and including the first one

        public ActionQuadTo(float x1, float y1, float x2, float y2, boolean first) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.first = first;
        }

        @Override
        PathAction copy() {
            return new ActionQuadTo(x1,y1,x2,y2,first);
        }

        @Override
        void addToArrayList(ArrayList<String> stringsArray) {
            stringsArray.addAll(Arrays.asList(ACTION_TYPE_QUADTO,commonFuncs.boolToString(first)
                    ,String.valueOf(x1)
                    ,String.valueOf(y1)
                    ,String.valueOf(x2)
                    ,String.valueOf(y2)
            ));
        }
    }

    class ActionLineTo extends PathAction {
        public float x, y;
        /**
         * Chooses moveTo over lineTo when cache is built.
         */
        public boolean isMoveTo;

        public ActionLineTo(float x, float y, boolean isMoveTo) {
            this.x = x;
            this.y = y;
            this.isMoveTo = isMoveTo;
        }

        @Override
        PathAction copy() {
            return new ActionLineTo(x,y,isMoveTo);
        }

        @Override
        void addToArrayList(ArrayList<String> stringsArray) {
            stringsArray.addAll(Arrays.asList(ACTION_TYPE_LINETO,commonFuncs.boolToString(isMoveTo)
                    ,String.valueOf(x)
                    ,String.valueOf(y)
            ));
        }
    }

    class ActionOval extends PathAction {

        public RectF rectF;

        /**
         * Keeps the RectF it is given, so changes to that rect show up in this action; copy() is
         * what makes an independent rect.
         */
        public ActionOval(RectF rectF) {
            this.rectF = rectF;
        }

        @Override
        PathAction copy() {
            return new ActionOval(new RectF(rectF.left,rectF.top,rectF.right,rectF.bottom));
        }

        @Override
        void addToArrayList(ArrayList<String> stringsArray) {
            // Written as left, top, right, bottom, the order the RectF is rebuilt from i + 1 to i
            // + 4.
            stringsArray.addAll(Arrays.asList(ACTION_TYPE_OVAL,String.valueOf(rectF.left)
                    ,String.valueOf(rectF.top)
                    ,String.valueOf(rectF.right)
                    ,String.valueOf(rectF.bottom)
            ));
        }
    }

}
