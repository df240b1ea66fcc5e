/*
 * Builds one layers-panel row linked by reference string to a text or shape that is looked up once
 * in the working area's container. The row registers itself as that object's layers listener, so
 * selection and image changes come back through selectionChanged and imageChanged, and it drops
 * that registration on detach. Hide and lock taps change the object directly. Edit, drag end and
 * self-removal go to the OnLayerAction listener, which has to be set for them to have any effect.
 * Dragging moves only the row itself; reordering the object is left to dragLayerFinish.
 */
package com.nordevio.imagetools.pixellab.layers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordevio.imagetools.pixellab.AbstractComponent;
import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.textContainer;
import com.nordevio.imagetools.pixellab.undo.History;

/**
 * One row of the layers panel for a text or shape of the textContainer: a checkbox (multiple
 * selection mode only), the preview (the shape's image or the text's words), hide and lock
 * toggles, the quick-edit button and the drag handle that reorders the layer.
 * Tapping the row selects its object.
 */
public class LayerObject extends LinearLayout implements ShapeComponent.OnShapeNotifyLayers, TextComponent.OnTextNotifyLayers {

    private static final int iconColor = Color.parseColor("#424242");
    private static final int rowColor = Color.parseColor("#f5f5f5");
    /**
     * Fill and border used by selectionChanged for the selected row; unselected rows use rowColor
     * with a light grey border.
     */
    private static final int rowSelectedColor = Color.parseColor("#c9e9fb");
    private static final int rowSelectedBorder = Color.parseColor("#4db8f3");

    /**
     * This is the key that textContainer lookups and selectByReference match on.
     */
    String reference;
    TextComponent referencedText;
    ShapeComponent referencedShape;
    /**
     * Passed back unchanged in clickedEditButton.
     */
    private History.ComponentType type;
    private OnLayerAction actionListener;

    private CheckBox checkBox;
    private ImageView preview;
    private TextView label;
    private ImageView hideButton, lockButton, editButton, dragHandle;
    private GradientDrawable background;

    /**
     * Raw screen Y of the previous drag event, so each move adds only the distance since that
     * event.
     */
    private float dragLastY;

    public LayerObject(Context context, String reference, History.ComponentType type, boolean selectionMode) {
        super(context);
        this.reference = reference;
        this.type = type;

        // The lookup happens only here. If the container is missing or holds no such reference,
        // both references stay null and onAttachedToWindow asks the listener to drop the row.
        textContainer container = MainActivity.workingAreaInfo.getTextContain();
        if (container != null) {
            if (type == History.ComponentType.text)
                referencedText = container.getTextByRef(reference);
            else if (type == History.ComponentType.shape)
                referencedShape = container.getShapeByRef(reference);
        }

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = commonFuncs.dpToPxInt(4);
        setPadding(pad, pad, pad, pad);
        background = new GradientDrawable();
        background.setCornerRadius(commonFuncs.dpToPx(4));
        setBackground(background);

        checkBox = new CheckBox(context);
        checkBox.setVisibility(selectionMode ? VISIBLE : GONE);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // the preview: the shape's image, or the text's words
        if (referencedShape != null) {
            preview = new ImageView(context);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setImageBitmap(referencedShape.getCurrBitmap());
            // Width 0 with weight 1 gives the preview whatever width the fixed-size buttons leave.
            addView(preview, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            // Registering makes the shape call imageChanged and selectionChanged on this row.
            referencedShape.setLayersListener(this);
        } else {
            label = new TextView(context);
            label.setTextColor(iconColor);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER_VERTICAL);
            // With no text object found, the label stays empty.
            if (referencedText != null) {
                label.setText(referencedText.returnText());
                referencedText.setLayersListener(this);
            }
            addView(label, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }

        int buttonSize = commonFuncs.dpToPxInt(32);
        LinearLayout toggles = new LinearLayout(context);
        toggles.setOrientation(VERTICAL);
        hideButton = makeIcon(context, android.R.drawable.ic_menu_view);
        lockButton = makeIcon(context, android.R.drawable.ic_lock_lock);
        toggles.addView(hideButton, new LayoutParams(buttonSize, buttonSize));
        toggles.addView(lockButton, new LayoutParams(buttonSize, buttonSize));
        addView(toggles, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        editButton = makeIcon(context, android.R.drawable.ic_menu_edit);
        addView(editButton, new LayoutParams(buttonSize, buttonSize));

        dragHandle = makeIcon(context, android.R.drawable.ic_menu_sort_by_size);
        addView(dragHandle, new LayoutParams(buttonSize, LayoutParams.MATCH_PARENT));

        // The icons and the background start out matching the object's current hidden, locked and
        // selected state.
        updateStates();
        selectionChanged(getObject() != null && getObject().isSelected());

        hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The object is changed directly here, without going through textContainer.
                if (referencedText != null)
                    referencedText.setHidden(!referencedText.isHidden());
                else if (referencedShape != null)
                    referencedShape.setHidden(!referencedShape.isHidden());
                updateStates();
            }
        });
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (referencedText != null)
                    referencedText.setLocked(!referencedText.isLocked());
                else if (referencedShape != null)
                    referencedShape.setLocked(!referencedShape.isLocked());
                updateStates();
            }
        });
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // the quick menus act on the selected object
                selectObject();
                // The button's bounds in window coordinates let the listener place something next
                // to it.
                int[] pos = new int[2];
                v.getLocationInWindow(pos);
                Rect rect = new Rect(pos[0], pos[1], pos[0] + v.getWidth(), pos[1] + v.getHeight());
                if (actionListener != null)
                    actionListener.clickedEditButton(LayerObject.this, LayerObject.this.type, rect);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In multiple selection mode a tap only checks or unchecks the row and leaves the
                // current selection alone.
                if (checkBox.getVisibility() == VISIBLE)
                    checkBox.toggle();
                else
                    selectObject();
            }
        });
        dragHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onDragHandleTouch(event);
            }
        });
    }

    /**
     * SRC_IN tints every opaque pixel of the system drawable with iconColor.
     */
    private ImageView makeIcon(Context context, int drawable) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawable);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        return icon;
    }

    private AbstractComponent getObject() {
        // At most one reference is set by the constructor; a text is checked first.
        return referencedText != null ? referencedText : referencedShape;
    }

    private void selectObject() {
        textContainer container = MainActivity.workingAreaInfo.getTextContain();
        if (container != null)
            container.selectByReference(reference);
    }

    /**
     * Hide and lock icons: dimmed when the object is visible / unlocked.
     */
    private void updateStates() {
        // With no object, the eye icon shows full and the lock icon shows faded.
        boolean hidden = false, locked = false;
        if (referencedText != null) {
            hidden = referencedText.isHidden();
            locked = referencedText.isLocked();
        } else if (referencedShape != null) {
            hidden = referencedShape.isHidden();
            locked = referencedShape.isLocked();
        }
        // The eye icon is faded to 0.25 while the object is hidden, and the lock icon is at full
        // alpha only while the object is locked.
        hideButton.setAlpha(hidden ? 0.25f : 1f);
        lockButton.setAlpha(locked ? 1f : 0.25f);
    }

    private boolean onDragHandleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragLastY = event.getRawY();
                // keeps the scroll view from taking the gesture
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // Raised elevation draws the row above its siblings while it moves.
                setTranslationZ(commonFuncs.dpToPx(4));
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Example: row at y 100, last raw Y 500, now 520 gives y 120.
                float y = getY() + event.getRawY() - dragLastY;
                dragLastY = event.getRawY();
                if (getParent() instanceof View)
                    y = Math.min(y, ((View) getParent()).getHeight() - getHeight());
                setY(Math.max(0, y));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The row keeps its dragged position; putting it in its place is left to
                // dragLayerFinish.
                setTranslationZ(0);
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                if (actionListener != null)
                    actionListener.dragLayerFinish(this);
                return true;
        }
        // Other actions are not consumed.
        return false;
    }

    public void setLayerActionListener(OnLayerAction listener) {
        actionListener = listener;
    }

    public void setSelectionMode(boolean on) {
        checkBox.setVisibility(on ? VISIBLE : GONE);
        // Unchecking when the mode ends keeps old checks out of the next selection.
        if (!on)
            checkBox.setChecked(false);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // a row whose object is gone takes itself out
        if (getObject() == null && actionListener != null) {
            // Posting removes the row after the attach pass instead of during it.
            post(new Runnable() {
                @Override
                public void run() {
                    // The listener may have been cleared before the posted task runs.
                    if (actionListener != null)
                        actionListener.deleteMyView(LayerObject.this);
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the object's link to this row so it stops calling a detached view.
        if (referencedShape != null)
            referencedShape.setLayersListener(null);
        if (referencedText != null)
            referencedText.setLayersListener(null);
    }

    @Override
    public void selectionChanged(boolean selected) {
        background.setColor(selected ? rowSelectedColor : rowColor);
        // Selected rows get a 2 dp blue border, and the others a 1 dp light grey one.
        background.setStroke(commonFuncs.dpToPxInt(selected ? 2 : 1), selected ? rowSelectedBorder : Color.LTGRAY);
    }

    @Override
    public void imageChanged(boolean renderMode) {
        // render mode images are the export's, drawn off the main thread
        if (renderMode)
            return;
        // The update runs later on the row's UI queue. The label is set only when the words
        // differ, which avoids a needless relayout.
        post(new Runnable() {
            @Override
            public void run() {
                if (referencedShape != null && preview != null)
                    preview.setImageBitmap(referencedShape.getCurrBitmap());
                else if (referencedText != null && label != null
                        && !referencedText.returnText().equals(label.getText().toString()))
                    label.setText(referencedText.returnText());
            }
        });
    }

    /**
     * Implemented by the layers panel that owns the rows.
     */
    public interface OnLayerAction {
        void dragLayerFinish(LayerObject object);

        void clickedEditButton(LayerObject object, History.ComponentType type, Rect viewRect);

        void deleteMyView(View view);
    }
}
