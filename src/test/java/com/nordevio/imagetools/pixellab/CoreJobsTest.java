/*
 * Robolectric tests that drive MainActivity through its real views the way a user would, then
 * check the resulting objects, history and view state. They tap tab buttons, option buttons,
 * top-bar actions and layer rows, drag on the text canvas and confirm dialogs. The @Before method
 * launches a fresh activity with premium turned off. Each helper that acts ends with idle(), so
 * background work and animations settle before the next step reads state. Views are found by
 * walking the tree by type, so the tests depend on which option buttons are currently shown, not
 * on fixed positions.
 */
package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.nordevio.imagetools.pixellab.ImageInfo.CurrImage;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.controls.widgets.option_toggle;
import com.nordevio.imagetools.pixellab.controls.widgets.option_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.preset_ui;
import com.nordevio.imagetools.pixellab.layers.LayerObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1, 2, 14 and 15: start, text objects, undo, layers panel. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    private MainActivity a;

    @Before
    public void start() throws Exception {
        // The premium flag is static, so it is reset before each launch; otherwise it would carry
        // over between tests. job1 asserts that it is still false at the end.
        appDefault.isPremium = false;
        a = MainLauncher.launch();
        idle();
    }

    /** Lets background jobs finish and the main looper run (animations included). */
    private static void idle() throws InterruptedException {
        // There are four rounds of 300 ms of looper time, each followed by a 30 ms real sleep.
        // Work that finishes on other threads can then post to the main looper and still run in a
        // later round. A single idle could run before that work had been posted.
        for (int i = 0; i < 4; i++, Thread.sleep(30)) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Depth-first search that collects v and every descendant that is an instance of type, in tree
     * order. A view that is not a ViewGroup yields at most itself, and passing View.class returns
     * the whole tree.
     */
    private static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /** Taps the icon of the shown option button with this code under root. */
    private void option(View root, int code) throws InterruptedException {
        option_ui hit = null;
        // The last shown match wins, so copies of the same option on hidden pages are skipped. The
        // click goes to the icon child rather than to the option view itself.
        for (option_ui o : find(root, option_ui.class)) if (o.actionDo == code && o.isShown()) hit = o;
        assertNotNull("no option " + code, hit);
        hit.findViewById(R.id.option_ui_icon).performClick();
        idle();
    }

    private void click(int id) throws InterruptedException {
        a.findViewById(id).performClick();
        idle();
    }

    private View textTab() throws InterruptedException {
        click(R.id.textTabButton);
        // The text tab's page is reached through the parent of text_unselected, so option lookups
        // stay within that page.
        return (View) a.findViewById(R.id.text_unselected).getParent();
    }

    /** A finger put down at (x, y) on v, moved by (dx, dy) in two steps and lifted. */
    private void drag(View v, float x, float y, float dx, float dy) throws InterruptedException {
        // All four events share one down time and are spaced 20 ms apart. Math.min(i, 2) / 2f
        // gives the factors 0, 0.5, 1 and 1, so with dx = 30 the x offsets are 0, 15, 30 and 30.
        // The finger goes down at the start, moves halfway, then to the end, and lifts there.
        long t = SystemClock.uptimeMillis();
        int[] acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, acts[i], x + dx * Math.min(i, 2) / 2f, y + dy * Math.min(i, 2) / 2f, 0));
        idle();
    }

    private void dragText(TextComponent t, float dx, float dy) throws InterruptedException {
        // The touch starts at the text's centre (its position plus half its measured size), so a
        // drag of (0, 0) acts as a tap that selects it.
        drag(a.textContain, t.getX() + t.textWidth / 2, t.getY() + t.textHeight / 2, dx, dy);
    }

    private void confirm() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Adds a text through the top bar's Add menu. */
    private TextComponent addText(int item) throws InterruptedException {
        click(R.id.action_add);
        // Menu rows are matched by their exact label from the string resource, not by position.
        // The method then returns whatever the canvas reports as the current text.
        for (TextView row : find(a.addNewMenu.getContentView(), TextView.class))
            if (row.getText().toString().equals(a.getString(item))) row.performClick();
        idle();
        return a.textContain.getCurrentText();
    }

    private TextComponent addText() throws InterruptedException {
        return addText(R.string.action_addText);
    }

    /** True when drawing v leaves any pixel that is not transparent. */
    private static boolean drawsInk(View v) {
        // The view is rendered into an off-screen ARGB_8888 bitmap of its own size. A view with
        // zero width or height would make createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        for (int p : px) if (Color.alpha(p) != 0) return true;
        return false;
    }

    private void toggleBold() throws InterruptedException {
        option(textTab(), appActionConstants.ACTION_TEXT_STYLE);
        // The first toggle in the controls layout is taken after text style is opened. Its state
        // is flipped rather than set, so this works from either starting state. Callers then
        // commit with option_edit_done or discard with option_edit_cancel.
        option_toggle bold = find(a.findViewById(R.id.controls_layout), option_toggle.class).get(0);
        bold.toggle(!bold.getState());
    }

    /** Enters the layers panel's selection mode and ticks every row. */
    private void checkAllRows() throws InterruptedException {
        click(R.id.layers_layout_selection);
        // Selection mode is entered first, and the first CheckBox in each row is ticked.
        for (LayerObject row : rows()) find(row, CheckBox.class).get(0).setChecked(true);
    }

    private List<LayerObject> rows() {
        // Rows are returned in holder order; the tests treat index 0 as the row of the text added
        // first.
        return find(a.findViewById(R.id.layers_holder), LayerObject.class);
    }

    @Test
    public void job1_startShowsDefaultPresetTabsAndStaysUnpaid() throws Exception {
        // the default preset: a white 1080 x 1080 colour background
        assertEquals(CurrImage.TYPE_COLOR, a.usedImage.getType());
        assertEquals(Color.WHITE, a.usedImage.getCurrColor());
        // The size is checked as an area, 1,166,400 pixels.
        assertEquals(1080 * 1080, a.usedImage.getWidth() * a.usedImage.getHeight());
        assertTrue(a.findViewById(R.id.main_topBar).isShown());
        // A fresh start has no history, so undo is disabled.
        assertFalse(a.findViewById(R.id.action_undo).isEnabled());
        // every tab page shows its buttons (themes: the bundled presets)
        ViewGroup pager = a.findViewById(R.id.viewpager);
        for (int tab : new int[]{R.id.themeTabButton, R.id.textTabButton, R.id.shapeTabButton, R.id.bgTabButton, R.id.effectsTabButton}) {
            click(tab);
            int shown = 0;
            // A button counts when it is laid out with a width and its left edge, measured in
            // pager coordinates, lies before the right end of the visible area. Buttons further to
            // the right are not counted, and each tab needs at least two counted.
            for (View b : find(pager, View.class))
                if ((b instanceof option_ui || b instanceof preset_ui) && b.isShown() && b.getWidth() > 0
                        && b.getX() + ((View) b.getParent()).getLeft() < pager.getScrollX() + pager.getWidth()) shown++;
            assertTrue("tab page " + tab + " is empty", shown >= 2);
        }
        click(R.id.themeTabButton);
        // There must be one preset_ui for each entry in the presets asset folder.
        assertEquals(a.getAssets().list("presets").length, find(a.findViewById(R.id.assetPresets), preset_ui.class).size());
        click(R.id.action_layers);
        assertTrue(a.findViewById(R.id.layers_layout).isShown());
        // licence refused and billing unavailable: still running, unpaid
        assertFalse(a.isFinishing());
        assertFalse(appDefault.isPremium);
    }

    @Test
    public void job2_textAddEditMoveCopyOrderDelete() throws Exception {
        option(textTab(), appActionConstants.ACTION_TEXT_ADD);
        TextComponent t = a.textContain.getCurrentText();
        assertNotNull(t);
        assertTrue(a.findViewById(R.id.text_selected).isShown());
        // the date from the top bar's add menu, moved aside
        TextComponent date = addText(R.string.action_addText_date);
        assertEquals(android.text.format.DateFormat.getDateFormat(a).format(new java.util.Date()), date.returnText());
        // The date text is moved 60 px down so that the zero-length drag at t's centre lands on t
        // and not on the date.
        dragText(date, 0, 60);
        // select the first by touch, edit its words
        dragText(t, 0, 0);
        assertEquals(t, a.textContain.getCurrentText());
        option(textTab(), appActionConstants.ACTION_TEXT_EDIT);
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.text_editor_dialog)).setText("Hello");
        editor.findViewById(R.id.Edit_text_Ok).performClick();
        idle();
        assertEquals("Hello", t.returnText());
        // move
        float x = t.getX(), y = t.getY();
        dragText(t, 30, 20);
        // A tolerance of 0.5 px allows for float positions.
        assertEquals(x + 30, t.getX(), 0.5f);
        assertEquals(y + 20, t.getY(), 0.5f);
        // copy, back, front
        option(textTab(), appActionConstants.ACTION_TEXT_COPY);
        TextComponent copy = a.textContain.getCurrentText();
        assertNotEquals(t, copy);
        assertEquals("Hello", copy.returnText());
        // There are three texts: t, the date and the copy.
        assertEquals(3, a.textContain.texts.size());
        option(textTab(), appActionConstants.ACTION_TEXT_TO_BACK);
        // To-back puts the copy at child index 0, and to-front puts it at index 2, the last of
        // three children.
        assertEquals(0, a.textContain.indexOfChild(copy));
        option(textTab(), appActionConstants.ACTION_TEXT_TO_FRONT);
        assertEquals(2, a.textContain.indexOfChild(copy));
        // delete from the top bar, confirmed
        click(R.id.quick_delete_action);
        confirm();
        assertEquals(2, a.textContain.texts.size());
        // Looking up by reference returns null once the text has been deleted.
        assertNull(a.textContain.getTextByRef(copy.reference));
    }

    @Test
    public void job14_undoDeleteStyleMoveAdd() throws Exception {
        TextComponent t = addText();
        float x = t.getX();
        // History now holds, in order: add, move and then, below, bold and delete. Each undo that
        // follows reverses one of these, last first.
        dragText(t, 25, 0);
        toggleBold();
        click(R.id.option_edit_done);
        assertTrue(t.isBold());
        option(textTab(), appActionConstants.ACTION_TEXT_DELETE);
        assertEquals(0, a.textContain.texts.size());
        // The first undo brings back the deleted text, with the bold it had at deletion.
        click(R.id.action_undo);
        TextComponent back = a.textContain.getTextByRef(t.reference);
        assertNotNull(back);
        assertTrue(back.isBold());
        // restored unselected; a tap selects it
        assertFalse(back.isSelected());
        dragText(back, 0, 0);
        assertEquals(back, a.textContain.getCurrentText());
        // Reselecting by tap added no step, because this undo reverts the bold while x stays at x
        // + 25.
        click(R.id.action_undo);
        assertFalse(back.isBold());
        assertEquals(x + 25, back.getX(), 0.5f);
        click(R.id.action_undo);
        assertEquals(x, back.getX(), 0.5f);
        click(R.id.action_undo);
        // The fourth undo removes the added text, which empties the history and disables undo.
        assertEquals(0, a.textContain.texts.size());
        assertFalse(a.findViewById(R.id.action_undo).isEnabled());
    }

    @Test
    public void job15_layersSelectHideLockReorderMerge() throws Exception {
        TextComponent t1 = addText();
        // t1 is moved 60 px up before t2 is added, so that each text can be touched separately.
        dragText(t1, 0, -60);
        TextComponent t2 = addText();
        click(R.id.action_layers);
        assertEquals(2, rows().size());
        // tap the row of the first text: it is selected
        rows().get(0).performClick();
        idle();
        assertEquals(t1, a.textContain.getCurrentText());
        // drag the bottom row (t1) up to the top slot: t1 is drawn on top
        LayerObject bottom = rows().get(0);
        // The handle is the row's last child. It is dragged from (5, 5) upward by the row's y
        // offset, which moves it to the top slot.
        View handle = bottom.getChildAt(bottom.getChildCount() - 1);
        drag(handle, 5, 5, 0, -bottom.getY());
        // Index 1 of two children is the last one, which is drawn on top.
        assertEquals(1, a.textContain.indexOfChild(t1));
        // multiple selection: hide, lock, show again (each action ends the selection mode)
        for (int code : new int[]{72, 71}) {
            checkAllRows();
            click(R.id.layers_layout_edit);
            option(a.quickMultipleMenu.getContentView(), code);
        }
        assertTrue(t1.isHidden() && t2.isHidden() && t1.isLocked() && t2.isLocked());
        checkAllRows();
        click(R.id.layers_layout_edit);
        option(a.quickMultipleMenu.getContentView(), 72);
        assertFalse(t1.isHidden() || t2.isHidden());
        // merge both into one image shape
        checkAllRows();
        click(R.id.layers_layout_merge);
        confirm();
        // The merge replaces both texts with one shape of the gallery type, and the layers list
        // shrinks to one row.
        assertEquals(0, a.textContain.texts.size());
        assertEquals(1, a.textContain.shapes.size());
        assertEquals(ShapeComponent.SHAPE_TYPE_GALLERY, a.textContain.getCurrentShape().getShapeType());
        assertEquals(1, rows().size());
    }

    @Test
    public void undoRestoresExactlyThePreviousState() throws Exception {
        TextComponent t = addText();
        // A snapshot of the text's full state, compared with equalBundles before and after the
        // undo.
        Bundle before = t.saveToBundle();
        toggleBold();
        click(R.id.option_edit_done);
        assertFalse(commonFuncs.equalBundles(before, t.saveToBundle()));
        click(R.id.action_undo);
        assertTrue(commonFuncs.equalBundles(before, t.saveToBundle()));
        // Cancel restores and leaves no undo step behind
        int steps = a.history.getCount();
        toggleBold();
        click(R.id.option_edit_cancel);
        assertFalse(t.isBold());
        assertEquals(steps, a.history.getCount());
    }

    @Test
    public void hiddenIsNotDrawnCopyIsIndependentDeleteClearsSelection() throws Exception {
        TextComponent t = addText();
        assertTrue(drawsInk(a.textContain));
        // the row's hide button, then a tap on empty canvas deselects
        click(R.id.action_layers);
        ((ViewGroup) rows().get(0).getChildAt(2)).getChildAt(0).performClick();
        // A drag of (0, 0) at (1, 1) taps empty canvas; curr_id equal to -1 is checked as the
        // deselected state.
        drag(a.textContain, 1, 1, 0, 0);
        assertTrue(t.isHidden());
        assertEquals(-1, a.textContain.curr_id);
        assertFalse(drawsInk(a.textContain));
        // a copy is an independent object
        rows().get(0).performClick();
        option(textTab(), appActionConstants.ACTION_TEXT_COPY);
        TextComponent copy = a.textContain.getCurrentText();
        assertNotEquals(t.reference, copy.reference);
        copy.setText("Copy", true);
        copy.setTextColor(Color.RED);
        // "Text" is the word a new text starts with; it stays unchanged after the copy is edited.
        assertEquals("Text", t.returnText());
        assertNotEquals(Color.RED, t.getTextColor());
        // deleting the selected object clears the selection
        option(textTab(), appActionConstants.ACTION_TEXT_DELETE);
        assertEquals(-1, a.textContain.curr_id);
        assertTrue(a.findViewById(R.id.text_unselected).isShown());
        assertFalse(a.findViewById(R.id.text_selected).isShown());
    }

    @Test
    public void groupedLayerDeleteIsOneUndo() throws Exception {
        addText();
        addText();
        click(R.id.action_layers);
        checkAllRows();
        click(R.id.layers_layout_delete);
        assertEquals(0, a.textContain.texts.size());
        // One undo brings back both texts and both layer rows.
        click(R.id.action_undo);
        assertEquals(2, a.textContain.texts.size());
        assertEquals(2, rows().size());
    }
}
