/*
 * FrameLayout that owns every text and shape of a design. It intercepts all touches and hands each
 * gesture to one object through OnCustomTouchEvent, keeps a single selection across texts and
 * shapes, and adds, copies, reorders, removes, saves, restores and merges objects. Objects join
 * through putText/putShape (new id, event listener, SparseArray entry, child view) and leave
 * through removeText/removeShape, which keeps the arrays and the children in step.
 * OnSelectionChangedListener hears of creations, deletions with saved state and index, geometry,
 * selection and z-order changes, and OnLayersListener is told when the layer rows need a refresh.
 */
package com.nordevio.imagetools.pixellab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.nordevio.imagetools.pixellab.ImageInfo.ImageSource;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.undo.History;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds the text and shape layers as direct children, in z-order (index 0 is the bottom layer).
 * Texts and shapes are also kept by their assigned id in texts and shapes; curr_id and
 * curr_id_shape hold the selected one (-1 = none, at most one of the two is set).
 * <p>
 * Saved state: "objectsBundle" maps each id of "objectsIds" (child order, "t" + index for texts
 * and "s" + index for shapes) to the object's saveToBundle().
 */
public class textContainer extends FrameLayout {

    /**
     * Keyed by ids from the one shared lastAssignedId counter, so a text and a shape never get the
     * same id.
     */
    public SparseArray<TextComponent> texts = new SparseArray<TextComponent>();
    public SparseArray<ShapeComponent> shapes = new SparseArray<ShapeComponent>();
    public int curr_id = -1;
    public int curr_id_shape = -1;
    /**
     * Set before the container changes size: the next size change moves the objects along.
     */
    public boolean willResize = false;

    /**
     * Pre-incremented, so the first id is 1 and no id is ever -1. resetAll and recreateObjects
     * leave it as it is, so ids are not reused.
     */
    private int lastAssignedId = 0;
    private OnSelectionChangedListener selectionListener;
    private OnLayersListener layersListener;

    /**
     * A single instance is updated for every dispatch, so it holds only the current event's data.
     */
    private final CustomMotionEvent customEvent = new CustomMotionEvent();
    // the object that took the current gesture's ACTION_DOWN
    private AbstractComponent touchedObject;

    /**
     * Objects report through this: selection requests go through selectShapeId so the
     * single-selection rule holds, and geometry changes are forwarded unchanged.
     */
    private final ShapeComponent.OnSelectEventListener_shape shapeEvents = new ShapeComponent.OnSelectEventListener_shape() {
        @Override
        public void onEvent_SelectShape(int assignedId) {
            selectShapeId(assignedId);
        }

        @Override
        public void onEvent_ShapeGeometryChanged(Bundle geometry, String reference) {
            if (selectionListener != null)
                selectionListener.onShapeGeometryChanged(geometry, reference);
        }
    };

    /**
     * Text counterpart of shapeEvents, which also forwards double taps.
     */
    private final TextComponent.OnSelectEventListener_text textEvents = new TextComponent.OnSelectEventListener_text() {
        @Override
        public void onEvent_SelectText(int assignedId) {
            selectTextId(assignedId);
        }

        @Override
        public void onEvent_TextGeometryChanged(Bundle geometry, String reference) {
            if (selectionListener != null)
                selectionListener.onTextGeometryChanged(geometry, reference);
        }

        @Override
        public void onEvent_TextDoubleTap() {
            if (selectionListener != null)
                selectionListener.onTextDoubleTap();
        }
    };

    public textContainer(Context context) {
        super(context);
        // the selection handles are drawn outside the objects' bounds
        setClipChildren(false);
    }

    public void setSelectionListener(OnSelectionChangedListener listener) {
        selectionListener = listener;
    }

    public void setLayersListener(OnLayersListener listener) {
        layersListener = listener;
    }

    /**
     * References are random UUID strings. New objects, copies, merges and restored designs get
     * fresh ones, while undo of a deletion keeps the old one.
     */
    private static String newReference() {
        return UUID.randomUUID().toString();
    }

    private void notifyCountChanged() {
        if (layersListener != null)
            layersListener.objectCountChanged();
    }

    // ---------------------------------------------------------------------------------------
    // touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // the objects are plain views: every gesture goes through OnCustomTouchEvent
        return true;
    }

    /**
     * updateWith fills the shared event for this object before the object decides whether it
     * claims the event.
     */
    private boolean dispatchToObject(AbstractComponent object, MotionEvent event) {
        customEvent.updateWith(event, object);
        return object.OnCustomTouchEvent(customEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The object that claims ACTION_DOWN receives every later event of the same gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchedObject = null;
            // The selected object goes first, since its handles lie outside its bounds; then the
            // others from the top.
            AbstractComponent selected = getSelectedComponent();
            if (selected != null && dispatchToObject(selected, event)) {
                touchedObject = selected;
            } else {
                // Children are tried from the top down, so where objects overlap the upper one
                // wins.
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    View child = getChildAt(i);
                    if (child instanceof AbstractComponent && child != selected
                            && dispatchToObject((AbstractComponent) child, event)) {
                        touchedObject = (AbstractComponent) child;
                        break;
                    }
                }
            }
            // An unclaimed down clears both selections. Returning false means this container gets
            // no more events of the gesture.
            if (touchedObject == null) {
                selectShapeId(-1);
                selectTextId(-1);
                return false;
            }
            if (selectionListener != null)
                selectionListener.objectTouch();
            return true;
        }

        // Events of a gesture whose down nobody claimed are dropped.
        if (touchedObject == null)
            return false;
        dispatchToObject(touchedObject, event);
        int action = event.getActionMasked();
        // The gesture has ended, so the next one starts without a claimed object.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            touchedObject = null;
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // size

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The flag is used up by one change. oldw and oldh of 0 (the first layout) never move
        // anything.
        if (willResize && oldw > 0 && oldh > 0) {
            willResize = false;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof TextComponent) {
                    ((TextComponent) child).rearrange(w, h, oldw, oldh);
                    ((TextComponent) child).visibilityCheck();
                } else if (child instanceof ShapeComponent) {
                    ((ShapeComponent) child).rearrange(w, h, oldw, oldh);
                    ((ShapeComponent) child).visibilityCheck();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // lookup

    public TextComponent getTextByRef(String ref) {
        // Linear search by reference over the ids in key order, returning null when there is no
        // match.
        for (int i = 0; i < texts.size(); i++) {
            if (texts.valueAt(i).reference.equals(ref))
                return texts.valueAt(i);
        }
        return null;
    }

    public ShapeComponent getShapeByRef(String ref) {
        for (int i = 0; i < shapes.size(); i++) {
            if (shapes.valueAt(i).reference.equals(ref))
                return shapes.valueAt(i);
        }
        return null;
    }

    public AbstractComponent getObjectByRef(String ref) {
        // Texts are searched before shapes.
        TextComponent text = getTextByRef(ref);
        if (text != null)
            return text;
        return getShapeByRef(ref);
    }

    public TextComponent getCurrentText() {
        // SparseArray.get gives null for an id that is no longer stored.
        return curr_id != -1 ? texts.get(curr_id) : null;
    }

    public ShapeComponent getCurrentShape() {
        return curr_id_shape != -1 ? shapes.get(curr_id_shape) : null;
    }

    public AbstractComponent getSelectedComponent() {
        TextComponent text = getCurrentText();
        if (text != null)
            return text;
        return getCurrentShape();
    }

    public History.ComponentType getCurrentSelectedType() {
        // Decided from the ids alone, even if the id no longer maps to an object.
        if (curr_id != -1)
            return History.ComponentType.text;
        if (curr_id_shape != -1)
            return History.ComponentType.shape;
        return null;
    }

    /**
     * @return the reference of the selected object, "0" when nothing is selected
     */
    public String getSelectedReference() {
        AbstractComponent selected = getSelectedComponent();
        if (selected instanceof TextComponent)
            return ((TextComponent) selected).reference;
        if (selected instanceof ShapeComponent)
            return ((ShapeComponent) selected).reference;
        return "0";
    }

    // ---------------------------------------------------------------------------------------
    // selection

    /**
     * Selects the text with this id; -1 (or an unknown id) deselects the current text. The
     * listener hears only of actual changes, a deselected shape before the selected text.
     */
    public void selectTextId(int id) {
        // An unknown id is treated like -1. Example: with shape 3 selected, selectTextId(5) first
        // reports that the shape was deselected, then selects text 5 and reports true.
        TextComponent text = id != -1 ? texts.get(id) : null;
        int newId = text != null ? id : -1;
        if (newId != -1 && curr_id_shape != -1)
            deselectShape();
        // Selecting the current text again, or -1 with nothing selected, sends no callbacks.
        if (newId == curr_id)
            return;
        TextComponent old = getCurrentText();
        if (old != null)
            old.toggleSelect(false);
        curr_id = newId;
        if (text != null)
            text.toggleSelect(true);
        if (selectionListener != null)
            selectionListener.onTextSelectionChanged(newId != -1);
    }

    /**
     * Selects the shape with this id; -1 (or an unknown id) deselects the current shape.
     */
    public void selectShapeId(int id) {
        ShapeComponent shape = id != -1 ? shapes.get(id) : null;
        int newId = shape != null ? id : -1;
        if (newId != -1 && curr_id != -1)
            deselectText();
        if (newId == curr_id_shape)
            return;
        // -1 goes through deselectShape, which reports false with the old shape's type.
        if (newId == -1) {
            deselectShape();
            return;
        }
        ShapeComponent old = getCurrentShape();
        if (old != null)
            old.toggleSelect(false);
        curr_id_shape = newId;
        // shape is not null here, because newId is only kept when the lookup found it.
        shape.toggleSelect(true);
        if (selectionListener != null)
            selectionListener.onShapeSelectionChanged(true, shape.getShapeType());
    }

    private void deselectText() {
        if (curr_id == -1)
            return;
        TextComponent old = getCurrentText();
        if (old != null)
            old.toggleSelect(false);
        curr_id = -1;
        if (selectionListener != null)
            selectionListener.onTextSelectionChanged(false);
    }

    private void deselectShape() {
        if (curr_id_shape == -1)
            return;
        ShapeComponent old = getCurrentShape();
        // When the id no longer maps to a shape, type 0 is reported.
        int type = 0;
        if (old != null) {
            old.toggleSelect(false);
            type = old.getShapeType();
        }
        curr_id_shape = -1;
        if (selectionListener != null)
            selectionListener.onShapeSelectionChanged(false, type);
    }

    public void selectByReference(String ref) {
        // An unknown reference changes nothing.
        AbstractComponent object = getObjectByRef(ref);
        if (object instanceof TextComponent)
            selectTextId(((TextComponent) object).assigned_id);
        else if (object instanceof ShapeComponent)
            selectShapeId(((ShapeComponent) object).assigned_id_shape);
    }

    // ---------------------------------------------------------------------------------------
    // adding

    private LayoutParams objectParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Registers a text: a new id, container callbacks, an unselected state and a child view. An
     * index below 0 or past the end appends it on top; a valid index inserts it there and moves
     * the higher children up.
     */
    private int putText(TextComponent text, int index) {
        int id = ++lastAssignedId;
        text.assigned_id = id;
        text.setTouchEventListener(textEvents);
        text.toggleSelect(false);
        texts.put(id, text);
        if (index < 0 || index > getChildCount())
            addView(text, objectParams());
        else
            addView(text, index, objectParams());
        return id;
    }

    /**
     * Same registration steps as putText, for shapes.
     */
    private int putShape(ShapeComponent shape, int index) {
        int id = ++lastAssignedId;
        shape.assigned_id_shape = id;
        shape.setTouchEventListener(shapeEvents);
        shape.toggleSelect(false);
        shapes.put(id, shape);
        if (index < 0 || index > getChildCount())
            addView(shape, objectParams());
        else
            addView(shape, index, objectParams());
        return id;
    }

    /**
     * Adds a default text of this color in the middle, and selects it.
     */
    public void addNewText(int color) {
        TextComponent text = new TextComponent(getContext(), color, newReference());
        int id = putText(text, -1);
        // Centres using the text's own size. Example: container 1000 wide and text 300 wide give x
        // 350.
        text.setX((getWidth() - text.textWidth) / 2f);
        text.setY((getHeight() - text.textHeight) / 2f);
        // The creation is reported before the new text is selected.
        if (selectionListener != null)
            selectionListener.onTextCreate(text.reference);
        selectTextId(id);
        notifyCountChanged();
    }

    /**
     * Adds a shape of size w x h, centred or at (x, y), and selects it.
     */
    public void addNewShape(int type, ImageSource src, boolean centered, int x, int y, int w, int h) {
        ShapeComponent shape = new ShapeComponent(getContext(), type, src, w, h, newReference());
        int id = putShape(shape, -1);
        if (centered) {
            // Example: container 800 wide and w 200 give x 300.
            shape.setX((getWidth() - w) / 2f);
            shape.setY((getHeight() - h) / 2f);
        } else {
            shape.setX(x);
            shape.setY(y);
        }
        if (selectionListener != null)
            selectionListener.onShapeCreate(shape.reference);
        selectShapeId(id);
        notifyCountChanged();
    }

    public void editCurrShape(int type, ImageSource src, boolean autoSize, int w, int h) {
        ShapeComponent shape = getCurrentShape();
        if (shape != null)
            shape.editSrc(type, src, autoSize, w, h);
    }

    public void editCurrentText(String text) {
        TextComponent current = getCurrentText();
        if (current != null)
            current.setText(text, true);
    }

    public void copyCurrentText() {
        TextComponent current = getCurrentText();
        if (current == null)
            return;
        // The copy is built from the original's saved state and moved 15 dp down and right so it
        // does not hide the original.
        TextComponent copy = new TextComponent(getContext(), current.saveToBundle(), true, newReference());
        int id = putText(copy, -1);
        float offset = commonFuncs.dpToPx(15);
        copy.setX(current.getX() + offset);
        copy.setY(current.getY() + offset);
        if (selectionListener != null)
            selectionListener.onTextCreate(copy.reference);
        selectTextId(id);
        notifyCountChanged();
    }

    public void copyCurrentShape() {
        ShapeComponent current = getCurrentShape();
        if (current == null)
            return;
        ShapeComponent copy = new ShapeComponent(getContext(), current.saveToBundle(), true, newReference());
        int id = putShape(copy, -1);
        float offset = commonFuncs.dpToPx(15);
        copy.setX(current.getX() + offset);
        copy.setY(current.getY() + offset);
        if (selectionListener != null)
            selectionListener.onShapeCreate(copy.reference);
        selectShapeId(id);
        notifyCountChanged();
    }

    // ---------------------------------------------------------------------------------------
    // z-order

    /**
     * Moves the object to child index position (0 = bottom). With notify, the listeners hear of
     * it even when the index did not change, so a dragged layer row snaps back.
     */
    public void setObjectIdInLayout(String ref, View object, int position, boolean notify) {
        if (object == null || indexOfChild(object) < 0)
            return;
        // Clamped to the existing indexes. Example: 5 children and position 9 give 4.
        position = Math.max(0, Math.min(getChildCount() - 1, position));
        if (indexOfChild(object) != position) {
            // detach/attach keeps the object attached to the window (no bitmap reload)
            detachViewFromParent(object);
            attachViewToParent(object, position, object.getLayoutParams());
            requestLayout();
            invalidate();
        }
        if (notify) {
            if (selectionListener != null)
                selectionListener.onObjectZChanged(ref, indexOfChild(object));
            if (layersListener != null)
                layersListener.objectZChange();
        }
    }

    public void moveCurrTextToFront() {
        TextComponent text = getCurrentText();
        if (text != null)
            setObjectIdInLayout(text.reference, text, getChildCount() - 1, true);
    }

    public void moveCurrTextToBack() {
        TextComponent text = getCurrentText();
        if (text != null)
            setObjectIdInLayout(text.reference, text, 0, true);
    }

    public void moveCurrShapeToFront() {
        ShapeComponent shape = getCurrentShape();
        if (shape != null)
            setObjectIdInLayout(shape.reference, shape, getChildCount() - 1, true);
    }

    public void moveCurrShapeToBack() {
        ShapeComponent shape = getCurrentShape();
        if (shape != null)
            setObjectIdInLayout(shape.reference, shape, 0, true);
    }

    // ---------------------------------------------------------------------------------------
    // removing

    /**
     * Removes a text; with report, the listener gets its state and index first (for undo).
     */
    private void removeText(TextComponent text, boolean report) {
        // State and index are taken before removal, so undo can put the text back at the same
        // depth.
        if (report && selectionListener != null)
            selectionListener.onTextDelete(text.saveToBundle(), indexOfChild(text), text.reference);
        // Deselecting while the text is still in texts lets getCurrentText find it and turn its
        // selection off.
        if (text.assigned_id == curr_id)
            deselectText();
        texts.remove(text.assigned_id);
        // Clearing the listener stops the removed text from calling back into the container.
        text.setTouchEventListener(null);
        // The rest of a running gesture must not reach a removed view.
        if (touchedObject == text)
            touchedObject = null;
        removeView(text);
    }

    private void removeShape(ShapeComponent shape, boolean report) {
        if (report && selectionListener != null)
            selectionListener.onShapeDelete(shape.saveToBundle(), indexOfChild(shape), shape.reference);
        if (shape.assigned_id_shape == curr_id_shape)
            deselectShape();
        shapes.remove(shape.assigned_id_shape);
        shape.setTouchEventListener(null);
        if (touchedObject == shape)
            touchedObject = null;
        removeView(shape);
    }

    private void removeObject(AbstractComponent object, boolean report) {
        if (object instanceof TextComponent)
            removeText((TextComponent) object, report);
        else if (object instanceof ShapeComponent)
            removeShape((ShapeComponent) object, report);
    }

    /**
     * Only the selected object is removed, and the removal is reported.
     */
    public void removeCurrentObject() {
        AbstractComponent selected = getSelectedComponent();
        if (selected == null)
            return;
        removeObject(selected, true);
        notifyCountChanged();
    }

    /**
     * Each removal is reported on its own, but the count change only once at the end. References
     * not found are skipped.
     */
    public void removeObjectsByReferences(ArrayList<String> refs) {
        for (String ref : refs) {
            AbstractComponent object = getObjectByRef(ref);
            if (object != null)
                removeObject(object, true);
        }
        notifyCountChanged();
    }

    /**
     * Removes everything, without history.
     */
    public void resetAll() {
        // The listeners hear of the deselection, but no deletions are reported, so undo cannot
        // bring the objects back.
        deselectText();
        deselectShape();
        touchedObject = null;
        removeAllViews();
        texts.clear();
        shapes.clear();
        notifyCountChanged();
    }

    // ---------------------------------------------------------------------------------------
    // undo

    public void undoCreateText(String ref) {
        // Removed without reporting, so undoing a creation does not record a new deletion.
        TextComponent text = getTextByRef(ref);
        if (text != null) {
            removeText(text, false);
            notifyCountChanged();
        }
    }

    public void undoCreateShape(String ref) {
        ShapeComponent shape = getShapeByRef(ref);
        if (shape != null) {
            removeShape(shape, false);
            notifyCountChanged();
        }
    }

    public void undoDeleteText(Bundle state, int layoutId, String ref) {
        // The saved reference is kept so history entries naming it still match. The text gets a
        // new id, goes back to its saved child index and stays unselected.
        TextComponent text = new TextComponent(getContext(), state, false, ref);
        text.reference = ref;
        putText(text, layoutId);
        notifyCountChanged();
    }

    public void undoDeleteShape(Bundle state, int layoutId, String ref) {
        ShapeComponent shape = new ShapeComponent(getContext(), state, false, ref);
        shape.reference = ref;
        putShape(shape, layoutId);
        notifyCountChanged();
    }

    // ---------------------------------------------------------------------------------------
    // hide, lock

    /**
     * Toggles the hidden (hide true) or the locked (hide false) state of every listed object.
     */
    public void hideLockObjects(ArrayList<String> refs, boolean hide) {
        // Each listed object flips on its own, so objects that started in different states end in
        // different states. References not found are skipped.
        for (String ref : refs) {
            AbstractComponent object = getObjectByRef(ref);
            if (object instanceof TextComponent) {
                TextComponent text = (TextComponent) object;
                if (hide)
                    text.setHidden(!text.isHidden());
                else
                    text.setLocked(!text.isLocked());
            } else if (object instanceof ShapeComponent) {
                ShapeComponent shape = (ShapeComponent) object;
                if (hide)
                    shape.setHidden(!shape.isHidden());
                else
                    shape.setLocked(!shape.isLocked());
            }
        }
        // the layer rows show these states
        notifyCountChanged();
    }

    // ---------------------------------------------------------------------------------------
    // rendering

    public void setRenderMode(boolean on, float scale) {
        // Passes the mode and scale to every text and shape, in child order.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextComponent)
                ((TextComponent) child).setRenderMode(on, scale);
            else if (child instanceof ShapeComponent)
                ((ShapeComponent) child).setRenderMode(on, scale);
        }
    }

    public void redrawAll() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextComponent)
                ((TextComponent) child).fullRedraw();
            else if (child instanceof ShapeComponent)
                ((ShapeComponent) child).fullRedraw();
            // Each child is invalidated after its full redraw, and the container last.
            child.invalidate();
        }
        invalidate();
    }

    // ---------------------------------------------------------------------------------------
    // saving, restoring

    public void bundleObjects(Bundle out) {
        Bundle objects = new Bundle();
        ArrayList<String> ids = new ArrayList<String>();
        // Names come from the child index, so the list order is the z-order. Example: a shape at
        // the bottom and a text above it give ["s0", "t1"].
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextComponent) {
                String id = "t" + i;
                objects.putBundle(id, ((TextComponent) child).saveToBundle());
                ids.add(id);
            } else if (child instanceof ShapeComponent) {
                String id = "s" + i;
                objects.putBundle(id, ((ShapeComponent) child).saveToBundle());
                ids.add(id);
            }
        }
        out.putBundle("objectsBundle", objects);
        out.putStringArrayList("objectsIds", ids);
    }

    /**
     * Replaces all objects with those saved by bundleObjects, keeping their references. Both
     * arguments may be null (a design without objects).
     */
    public void recreateObjects(Bundle objects, ArrayList<String> ids) {
        // Clears everything the same way resetAll does. Objects are then appended in list order,
        // which rebuilds the saved z-order, and each one gets a fresh reference from
        // newReference().
        deselectText();
        deselectShape();
        touchedObject = null;
        removeAllViews();
        texts.clear();
        shapes.clear();
        if (objects != null && ids != null) {
            for (String id : ids) {
                Bundle data = objects.getBundle(id);
                // Names without a saved bundle are skipped.
                if (data == null)
                    continue;
                // shape bundles always hold their type
                if (data.containsKey("shapeImageShapeType"))
                    putShape(new ShapeComponent(getContext(), data, false, newReference()), -1);
                else
                    putText(new TextComponent(getContext(), data, false, newReference()), -1);
            }
        }
        // Sent even when nothing was restored, so the layer rows empty out.
        notifyCountChanged();
    }

    // ---------------------------------------------------------------------------------------
    // merging

    /**
     * Renders the listed objects (in their z-order) into one image and replaces them with a
     * gallery shape of that image, at the place of the topmost of them. The deletions and the
     * creation are reported, so a grouped undo restores the objects.
     */
    public void mergeObjects(ArrayList<String> refs) {
        // Collected in child order, so the list runs from bottom to top. References not found are
        // ignored.
        ArrayList<AbstractComponent> objects = new ArrayList<AbstractComponent>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            String ref = null;
            if (child instanceof TextComponent)
                ref = ((TextComponent) child).reference;
            else if (child instanceof ShapeComponent)
                ref = ((ShapeComponent) child).reference;
            if (ref != null && refs.contains(ref))
                objects.add((AbstractComponent) child);
        }
        // Fewer than two matching objects, or an unmeasured container, leaves everything
        // unchanged.
        if (objects.size() < 2 || getWidth() <= 0 || getHeight() <= 0)
            return;
        // Index of the topmost merged object, taken before anything is removed.
        int topIndex = indexOfChild(objects.get(objects.size() - 1));

        // Both selections are cleared before the objects are drawn and removed.
        selectShapeId(-1);
        selectTextId(-1);

        // Drawn area: the container plus every object's rotated bounds, trimmed afterwards to
        // what was drawn.
        RectF area = new RectF(0, 0, getWidth(), getHeight());
        for (AbstractComponent object : objects) {
            // getMatrix holds the object's translation, rotation and scale. After mapping, the box
            // is offset by left and top into container coordinates.
            RectF bounds = new RectF(0, 0, object.getWidth(), object.getHeight());
            object.getMatrix().mapRect(bounds);
            bounds.offset(object.getLeft(), object.getTop());
            area.union(bounds);
        }
        // At most 2x, with the longest side capped at about 2048 px. Example: a 600 x 400 area is
        // capped at 2, giving 1200 x 800, and a 1500 x 800 area gets about 1.365, giving about
        // 2048 x 1093.
        float scale = Math.min(2f, 2048f / Math.max(area.width(), area.height()));

        Bitmap bitmap;
        // Catching Throwable also covers OutOfMemoryError. The merge is dropped with nothing
        // changed.
        try {
            bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(area.width() * scale)),
                    Math.max(1, (int) Math.ceil(area.height() * scale)), Bitmap.Config.ARGB_8888);
        } catch (Throwable e) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        // The translate is applied to points before the scale, so the container point (area.left,
        // area.top) lands on bitmap pixel (0, 0).
        canvas.translate(-area.left, -area.top);
        for (AbstractComponent object : objects) {
            // Each object draws at the bitmap's scale, then goes back to normal mode with scale 1
            // right after.
            setObjectRenderMode(object, true, scale);
            canvas.save();
            // This is the same left, top and matrix used for the bounds, so pixels land inside the
            // area that was computed.
            canvas.translate(object.getLeft(), object.getTop());
            canvas.concat(object.getMatrix());
            object.draw(canvas);
            canvas.restore();
            setObjectRenderMode(object, false, 1);
        }

        int[] drawn = drawnBounds(bitmap);
        // Nothing visible was drawn, so the objects stay.
        if (drawn == null)
            return;
        // drawn holds exclusive right and bottom, so the widths come out exact.
        Bitmap merged = Bitmap.createBitmap(bitmap, drawn[0], drawn[1], drawn[2] - drawn[0], drawn[3] - drawn[1]);
        File file = commonFuncs.getCacheFile(commonFuncs.generateName("merged") + ".png", getContext());
        try {
            FileOutputStream out = new FileOutputStream(file);
            merged.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception e) {
            // A failed write returns before any object is removed.
            return;
        }

        // Each removal is reported with its state and index, which grouped undo needs to restore
        // it.
        for (AbstractComponent object : objects)
            removeObject(object, true);

        ImageSource src = new ImageSource();
        src.setLocalFilePath(file.getAbsolutePath());
        ShapeComponent shape = new ShapeComponent(getContext(), ShapeComponent.SHAPE_TYPE_GALLERY, src,
                merged.getWidth() / scale, merged.getHeight() / scale, newReference());
        // After the removal, the first child that was above topIndex sits at topIndex - size + 1.
        // Example: merging indexes 1, 3 and 4 out of 0..5 leaves the old 0, 2 and 5, and inserting
        // at 2 puts the new shape between the old 2 and 5.
        int id = putShape(shape, topIndex - objects.size() + 1);
        // Example: area.left -20, crop left 100 and scale 2 give x 30.
        shape.setX(area.left + drawn[0] / scale);
        shape.setY(area.top + drawn[1] / scale);
        if (selectionListener != null)
            selectionListener.onShapeCreate(shape.reference);
        selectShapeId(id);
        notifyCountChanged();
    }

    private static void setObjectRenderMode(AbstractComponent object, boolean on, float scale) {
        if (object instanceof TextComponent)
            ((TextComponent) object).setRenderMode(on, scale);
        else if (object instanceof ShapeComponent)
            ((ShapeComponent) object).setRenderMode(on, scale);
    }

    /**
     * @return {left, top, right, bottom} of the non-transparent pixels, null when there are none
     */
    private static int[] drawnBounds(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // One row buffer is reused for every getPixels call.
        int[] row = new int[width];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                // Any alpha above 0 counts as drawn.
                if (Color.alpha(row[x]) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    // Rows are scanned downward, so the last hit is the bottom. top is only set at
                    // the first hit.
                    bottom = y;
                }
            }
        }
        // right stays -1 only when no pixel had alpha.
        if (right < 0)
            return null;
        // Right and bottom are exclusive. Example: a single pixel at (5, 7) gives {5, 7, 6, 8}.
        return new int[]{left, top, right + 1, bottom + 1};
    }

    // ---------------------------------------------------------------------------------------

    public interface OnSelectionChangedListener {
        void objectTouch();

        void onObjectZChanged(String reference, int toZ);

        void onTextSelectionChanged(boolean textIsSelected);

        void onShapeSelectionChanged(boolean shapeIsSelected, int type);

        void onShapeCreate(String reference);

        void onShapeDelete(Bundle state, int index, String reference);

        void onTextCreate(String reference);

        void onTextGeometryChanged(Bundle state, String reference);

        void onTextDelete(Bundle state, int index, String reference);

        void onTextDoubleTap();

        void onShapeGeometryChanged(Bundle state, String reference);
    }

    /**
     * Told when the layer rows must be rebuilt or reordered.
     */
    public interface OnLayersListener {
        void objectCountChanged();

        void objectZChange();
    }
}
