/*
 * Shows one LayerObject row for each text or shape component in the working area's textContainer,
 * with the topmost component as the first row. populateLayers rebuilds the rows from the
 * container, and reArrangeLayers places each row at a y derived from its component's index; both
 * reach the container through MainActivity.workingAreaInfo. Dropping a dragged row ends in
 * dragLayerFinish, which turns the drop y back into a container index. Rows are rebuilt on object
 * count changes only while enabled, and toggling selection mode is pushed to every row.
 */
package com.nordevio.imagetools.pixellab.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.textContainer;
import com.nordevio.imagetools.pixellab.undo.History;

import java.util.ArrayList;

public class LayersHolder extends FrameLayout implements LayerObject.OnLayerAction, textContainer.OnLayersListener {

    /**
     * One row slot is rowHeight + verticalMargin, i.e. 78dp.
     */
    public static final int rowHeight = commonFuncs.dpToPxInt(74);
    public static final int verticalMargin = commonFuncs.dpToPxInt(4);
    public static final int horizontalMargin = commonFuncs.dpToPxInt(6);
    OnButtonsListener buttonsListener;
    /**
     * Passed to each new row on creation and reset to false by enable and disable.
     */
    private boolean selectionMode = false;
    /**
     * Gates objectCountChanged, so a disabled holder does not rebuild its rows.
     */
    private boolean enabled;

    public LayersHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
    }

    public void toggleSelectionMode() {
        selectionMode = !selectionMode;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof LayerObject)
                ((LayerObject) getChildAt(i)).setSelectionMode(selectionMode);
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public ArrayList<String> getSelectedReferences() {
        // Collects checked rows' references in child order, and gives an empty list when none are
        // checked.
        ArrayList<String> references = new ArrayList<String>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof LayerObject)
                if (((LayerObject) getChildAt(i)).isChecked())
                    references.add(((LayerObject) getChildAt(i)).reference);
        }
        return references;
    }

    public void setButtonsListener(OnButtonsListener listener) {
        buttonsListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    void populateLayers() {
        // Old rows are cleared first so a rebuild does not duplicate them.
        removeAllViews();
        textContainer textContainer = MainActivity.workingAreaInfo.getTextContain();
        if (textContainer == null)
            return;
        for (int i = 0; i < textContainer.getChildCount(); i++) {
            String reference = null;
            History.ComponentType type = null;
            // Children that are neither TextComponent nor ShapeComponent get no row.
            if (textContainer.getChildAt(i) instanceof TextComponent) {
                reference = ((TextComponent) textContainer.getChildAt(i)).reference;
                type = History.ComponentType.text;
            } else if (textContainer.getChildAt(i) instanceof ShapeComponent) {
                reference = ((ShapeComponent) textContainer.getChildAt(i)).reference;
                type = History.ComponentType.shape;
            }
            if (reference != null)
                addLayerObject(reference, type);
        }
        // New rows are placed at once without animation.
        reArrangeLayers(false);
    }

    void reArrangeLayers(boolean animate) {
        textContainer textContainer = MainActivity.workingAreaInfo.getTextContain();
        if (textContainer == null || textContainer.getChildCount() == 0)
            return;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof LayerObject) {
                LayerObject child = (LayerObject) getChildAt(i);
                if (child.referencedText != null) {
                    // The index is reversed, because the container's last child is drawn on top
                    // and belongs in the first row. With three children, index 2 maps to row 0 and
                    // index 0 to row 2.
                    int position = textContainer.getChildCount() - 1 - textContainer.indexOfChild(child.referencedText);
                    if (position >= 0) {
                        float y = child.getY();
                        // Row 2 lands at 2 × (74 + 4) + 4 = 160 dp.
                        float desiredY = position * (rowHeight + verticalMargin) + verticalMargin;
                        // A row already in place is left alone, so no animation is restarted.
                        if (y != desiredY) {
                            if (animate)
                                child.animate().y(desiredY).setDuration(200).start();
                            else
                                child.setY(desiredY);
                        }
                    }
                } else if (child.referencedShape != null) {
                    int position = textContainer.getChildCount() - 1 - textContainer.indexOfChild(child.referencedShape);
                    if (position >= 0) {
                        float y = child.getY();
                        float desiredY = position * (rowHeight + verticalMargin) + verticalMargin;
                        if (y != desiredY) {
                            if (animate)
                                child.animate().y(desiredY).setDuration(200).start();
                            else
                                child.setY(desiredY);
                        }
                    }
                }
            }
        }
    }

    void addLayerObject(String reference, History.ComponentType type) {
        // Rows fill the width less 6 dp on each side and are rowHeight tall; their y is set later
        // by reArrangeLayers.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.leftMargin = params.rightMargin = horizontalMargin;
        LayerObject object = new LayerObject(getContext(), reference, type, selectionMode);
        object.setLayerActionListener(this);
        addView(object, params);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (isInEditMode())
                setMeasuredDimension(widthMeasureSpec,heightMeasureSpec);
            else {
                ScrollView scroll = MainActivity.workingAreaInfo.getLayerHolderScroll();
                int count = getChildCount();
                // The height covers all rows, count × 78 dp + 4 dp (394 dp for five rows), but is
                // at least the scroll view's height so the holder fills the visible area.
                setMeasuredDimension(widthMeasureSpec, Math.max(count * (rowHeight + verticalMargin) + verticalMargin, scroll != null ? scroll.getHeight() : 0));
            }
        } catch (Exception ex) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }
    }

    @Override
    public void dragLayerFinish(LayerObject object) {
        textContainer textContainer = MainActivity.workingAreaInfo.getTextContain();
        int lastIndex = textContainer.getChildCount() - 1;
        // This inverts the row layout: floor(0.5 + x) rounds (y − 4 dp) / 78 dp to a row, and the
        // row becomes lastIndex − row, clamped at 0. With three components and a drop at y 90 dp,
        // 86 / 78 ≈ 1.10 rounds to row 1, giving index 1.
        int position = Math.max(0, lastIndex - (int) Math.floor(0.5F + ((object.getY() - verticalMargin) / (rowHeight + verticalMargin))));
        // Whichever component the row references is moved, and the container does the reordering.
        textContainer.setObjectIdInLayout(object.reference, object.referencedText != null ? object.referencedText : object.referencedShape,
                position, true);

    }

    @Override
    public void clickedEditButton(LayerObject object, History.ComponentType type, Rect viewRect) {
        if (buttonsListener != null)
            buttonsListener.clickedQuickEditLayers(object, type, viewRect);
    }

    @Override
    public void deleteMyView(View view) {
        removeView(view);
        // The remaining rows are moved up to close the gap.
        reArrangeLayers(false);
    }

    @Override
    public void objectCountChanged() {
        if (enabled)
            populateLayers();
    }

    @Override
    public void objectZChange() {
        // A z-order change only moves rows, so they slide to their new places with animation.
        reArrangeLayers(true);
    }

    /**
     * Enabling clears selection mode and builds rows from the current container.
     */
    public void enable() {
        selectionMode = false;
        enabled = true;
        populateLayers();
    }

    public void disable() {
        selectionMode = false;
        // Rows are removed so none go stale while the holder is disabled.
        removeAllViews();
        enabled = false;
    }

    public interface OnButtonsListener {
        void clickedQuickEditLayers(View v, History.ComponentType type, Rect viewRect);

    }
}
