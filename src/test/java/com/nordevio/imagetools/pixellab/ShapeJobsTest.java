/*
 * Drives MainActivity under Robolectric as a user would on the shapes tab. Each test relaunches
 * the app, runs action codes through doActionFor, works the controls of the panel fragment tagged
 * "option_expand", and closes it with Done or Cancel. The helpers share the activity field and
 * must be followed by idle, so that posted and background work lands before anything is checked. A
 * shape's state is compared as the JSON string of its saved bundle. Its look is compared by
 * rendering textContain into a bitmap and using Bitmap.sameAs.
 */
package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.controls.SegmentedSelector;
import com.nordevio.imagetools.pixellab.controls.optionExpand;
import com.nordevio.imagetools.pixellab.controls.widgets.*;
import com.nordevio.imagetools.pixellab.undo.History;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.time.Duration;
import java.util.*;

/** Jobs 6 and 7: adding shapes (stickers, emoji, tools, gallery image) and every shape edit code. */
@RunWith(RobolectricTestRunner.class)
public class ShapeJobsTest {
    /**
     * A fresh activity is set by start before each test, and each helper below reads from it.
     */
    MainActivity a;

    @Before
    public void start() throws Exception { a = MainLauncher.launch(); }

    /**
     * Each of the eight rounds sleeps in real time, so that other threads can progress, and then
     * advances the main looper clock by 20 ms, so that delayed posts run: about 200 ms of wall
     * time and 160 ms of looper time in all.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Returns null when no panel is open, which the tests use to check that Done or Cancel closed
     * it.
     */
    optionExpand frag() { return (optionExpand) a.getSupportFragmentManager().findFragmentByTag("option_expand"); }

    /**
     * This is whatever textContain has selected; right after an add or a copy, that is the new
     * shape.
     */
    ShapeComponent shape() { return a.textContain.getCurrentShape(); }

    /** A shapes-tab button. */
    void open(int code) throws Exception { a.doActionFor(code, History.ComponentType.shape); idle(); }

    /**
     * frag() is null when no panel is open, so this throws NullPointerException if called then.
     */
    void done() throws Exception { frag().getView().findViewById(R.id.option_edit_done).performClick(); idle(); }

    /** Cancel; the tool codes (negative) ask first and the user says yes. */
    void cancel(int code) throws Exception {
        frag().getView().findViewById(R.id.option_edit_cancel).performClick();
        // Only the negative tool codes raise a confirmation, so only then is the latest dialog
        // taken as the question and its positive button pressed.
        if (code < 0)
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first, with a parent before its children; it keeps searching inside a matching view,
     * so nested matches are returned too.
     */
    static <T extends View> List<T> find(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    /**
     * The down time is 0, the event time is now, and the meta state is 0.
     */
    static MotionEvent ev(int action, float x, float y) { return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0); }

    /**
     * The first pair is the DOWN point, each middle pair is a MOVE, and the last pair is sent
     * again as UP. A single pair gives a DOWN and an UP at one point.
     */
    static void stroke(View v, float... xy) {
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, xy[0], xy[1]));
        for (int i = 2; i < xy.length; i += 2) v.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]));
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]));
    }

    /** The canvas's objects as drawn. */
    Bitmap drawn() {
        // The bitmap is sized to the container, so this compares what the canvas itself draws,
        // without the rest of the window.
        Bitmap b = Bitmap.createBitmap(a.textContain.getWidth(), a.textContain.getHeight(), Bitmap.Config.ARGB_8888);
        a.textContain.draw(new Canvas(b));
        return b;
    }

    /** What the screen does: draws the window (views draw their content on first draw). */
    static View frame(View root) {
        // Math.max(1, ...) keeps a view that has not been laid out yet (0 wide or high) from
        // failing createBitmap. The bitmap is thrown away; only the draw pass matters.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        return root;
    }

    /**
     * Compares a shape's full saved state as one string, so any change to any saved field shows up
     * as inequality.
     */
    static String state(ShapeComponent s) throws Exception { return BundleJSONConverter.convertToJSON(s.saveToBundle()).toString(); }

    /**
     * Picks the data bundle that matches the type: bezier, then arrow, and otherwise
     * shapeDataBundle for every other type.
     */
    static String data(ShapeComponent s) throws Exception {
        android.os.Bundle b = s.getShapeType() == ShapeComponent.SHAPE_TYPE_BEZIER ? s.bezierShapeBundle
                : s.getShapeType() == ShapeComponent.SHAPE_TYPE_ARROW ? s.arrowDataBundle : s.shapeDataBundle;
        return BundleJSONConverter.convertToJSON(b).toString();
    }

    /** Shapes tab's sticker button: picks the first sticker (or, emoji=true, the first emoji), then Done. */
    ShapeComponent addSticker(boolean emoji) throws Exception {
        // Code 21 opens the sticker picker panel.
        open(21);
        if (emoji) {
            // A tap in the middle of the first selector; the test then expects the emoji list,
            // with "emojis/001" as the first pick.
            SegmentedSelector sel = find(frag().getView(), SegmentedSelector.class).get(0);
            stroke(sel, sel.getWidth() / 2f, sel.getHeight() / 2f);
        }
        pickPreset(0);
        done();
        return shape();
    }

    void pickPreset(int index) throws Exception {
        List<preset_ui> ps = find(frag().getView(), preset_ui.class);
        // The preset list may still be empty right after the panel opens, so this polls for up to
        // 40 idle rounds. If it is still too short after that, ps.get throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 40 && ps.size() <= index; i++) {
            idle();
            ps = find(frag().getView(), preset_ui.class);
        }
        ps.get(index).findViewById(R.id.preset_clickable).performClick();
        idle();
    }

    @Test
    public void stickerAndEmojiFromAssets() throws Exception {
        Bitmap empty = drawn();
        ShapeComponent s = addSticker(false);
        assertEquals(ShapeComponent.SHAPE_TYPE_STICKER, s.getShapeType());
        assertEquals("stickers/001", s.getImageSource().getPath());
        // Taken before any shape was added, so a sticker that draws nothing would fail here.
        assertFalse("the sticker is drawn", empty.sameAs(drawn()));
        ShapeComponent e = addSticker(true);
        assertNotSame(s, e);
        assertEquals("emojis/001", e.getImageSource().getPath());
        // Two Done picks give two distinct shapes.
        assertEquals(2, a.textContain.shapes.size());
        // Cancel, or Done with nothing picked, leaves no empty placeholder behind.
        open(21);
        // The count check below shows that neither Cancel nor a Done with no pick adds a shape.
        cancel(21);
        open(21);
        done();
        assertEquals(2, a.textContain.shapes.size());
        // A touch the parent takes over (cancelled) picks no segment: the stickers stay listed.
        open(21);
        SegmentedSelector sel = find(frag().getView(), SegmentedSelector.class).get(0);
        sel.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, sel.getWidth() / 2f, sel.getHeight() / 2f));
        // A DOWN followed by CANCEL, with no UP, must leave the selected segment alone, so preset
        // 0 is still the first sticker.
        sel.dispatchTouchEvent(ev(MotionEvent.ACTION_CANCEL, sel.getWidth() / 2f, sel.getHeight() / 2f));
        pickPreset(0);
        done();
        assertEquals("stickers/001", shape().getImageSource().getPath());
    }

    @Test
    public void toolsMakeShapes() throws Exception {
        Bitmap before = drawn();
        open(-30);
        // Code -30 opens the drawing tool; the points form a four-point freehand stroke on the
        // drawing panel.
        stroke(a.drawingPanel, 40, 40, 80, 90, 150, 120, 190, 60);
        done();
        assertEquals(ShapeComponent.SHAPE_TYPE_DRAWING, shape().getShapeType());
        // before is replaced inside the call, so each later check compares against the picture
        // left by the previous tool, not the empty canvas.
        assertFalse("the stroke is drawn", before.sameAs(before = drawn()));
        // Each pair is a tool code and the shape type that Done must produce with that tool's
        // default settings.
        int[][] tools = {{-60, ShapeComponent.SHAPE_TYPE_SHAPE}, {-82, ShapeComponent.SHAPE_TYPE_BEZIER},
                {-84, ShapeComponent.SHAPE_TYPE_ARROW}};
        for (int[] tool : tools) {
            open(tool[0]);
            done();
            ShapeComponent s = shape();
            assertNotNull("code " + tool[0], s);
            assertEquals(tool[1], s.getShapeType());
            // Each tool must also leave its own data bundle filled in, chosen the same way as in
            // data().
            assertNotNull(tool[1] == ShapeComponent.SHAPE_TYPE_SHAPE ? s.shapeDataBundle
                    : tool[1] == ShapeComponent.SHAPE_TYPE_BEZIER ? s.bezierShapeBundle : s.arrowDataBundle);
            assertFalse("code " + tool[0] + " is drawn", before.sameAs(before = drawn()));
        }
        // The drawing plus the three tool shapes.
        assertEquals(4, a.textContain.shapes.size());
    }

    /** Shapes tab's gallery button (29): the gallery answers with a red 40x20 PNG. */
    ShapeComponent galleryShape() throws Exception {
        // A 40x20 all-red PNG is written into the cache directory, then the gallery button (29)
        // runs the permission, pick and crop flow.
        File png = new File(a.getCacheDir(), "pick.png");
        Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(29);
        allowAndAnswer(png);
        return shape();
    }

    /** TedPermission asks and the user taps Allow; the gallery answers with this file; the crop dialog's OK keeps it whole. */
    void allowAndAnswer(File png) throws Exception {
        // Granting before TedPermissionActivity runs lets it report success. Its intent is the
        // next activity the app started. After it finishes, the picker request is answered with
        // the file's URI, and OK on the crop dialog keeps the whole image.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent ask = shadowOf(a.getApplication()).getNextStartedActivity();
        assertNotNull("permission asked", ask);
        Robolectric.buildActivity(TedPermissionActivity.class, ask).setup();
        idle();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        Dialog crop = ShadowDialog.getLatestDialog();
        crop.findViewById(R.id.crop_ok).performClick();
        idle();
    }

    @Test
    public void galleryImageBecomesAShape() throws Exception {
        ShapeComponent s = galleryShape();
        assertEquals(ShapeComponent.SHAPE_TYPE_GALLERY, s.getShapeType());
        // A 40x20 source gives width/height 2, within 0.05.
        assertEquals(2f, s.getShapeWidth() / s.getShapeHeight(), 0.05f);
        Bitmap b = drawn();
        // The pixel at the shape's centre must be the source's red.
        assertEquals(Color.RED, b.getPixel((int) (s.getX() + s.getShapeWidth() / 2), (int) (s.getY() + s.getShapeHeight() / 2)));
    }

    /** Texture (85) from the gallery on a 2:1 shape: its square cells stay square only with "Keep aspect ratio" on. */
    @Test
    public void textureKeepsItsAspectOnlyWhenAsked() throws Exception {
        // The checker is 20x20 blue, with green 10x10 squares in the top-left and bottom-right
        // corners.
        ShapeComponent s = galleryShape();
        File png = new File(a.getCacheDir(), "checker.png");
        Bitmap checker = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        checker.eraseColor(Color.BLUE);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        new Canvas(checker).drawRect(0, 0, 10, 10, green);
        new Canvas(checker).drawRect(10, 10, 20, 20, green);
        try (FileOutputStream out = new FileOutputStream(png)) {
            checker.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open(85);
        frag().getView().findViewById(R.id.textureSelect).performClick();
        idle();
        allowAndAnswer(png);
        // The first toggle in the texture panel is taken to be "Keep aspect ratio".
        option_toggle keep = find(frag().getView(), option_toggle.class).get(0);
        for (boolean on : new boolean[]{true, false}) {
            keep.toggle(on);
            idle();
            Bitmap b = drawn();
            // Sampled at a quarter of the height and at 1/8 and 3/8 of the width of the 2:1 shape.
            // If the texture is stretched over the shape, both x values fall in the left half and
            // hit the same green cell. If its cells stay square at half the height, a cell is W/4
            // wide, so x = W/8 is green and 3W/8 is blue.
            int y = (int) (s.getY() + s.getShapeHeight() / 4);
            int first = b.getPixel((int) (s.getX() + s.getShapeWidth() / 8), y), second = b.getPixel((int) (s.getX() + 3 * s.getShapeWidth() / 8), y);
            assertEquals("keep aspect " + on, on, first != second);
        }
    }

    /** Remove colour with a blur, then a colour overlay: the overlay is what is drawn. */
    @Test
    public void overlayIsDrawnOverBlurredColourRemoval() throws Exception {
        ShapeComponent s = galleryShape();
        s.setRemoveColorOptionsPacked(true, 5, null); // white removed, its edges blurred
        // The gallery shape is red. With the overlay on, its centre must come out blue whatever
        // the colour removal did.
        s.setColorOverlay(true, ShapeComponent.FILL_TYPE_COLOR, Color.BLUE, new GradientMaker.GradientFill());
        idle();
        assertEquals(Color.BLUE, drawn().getPixel((int) (s.getX() + s.getShapeWidth() / 2), (int) (s.getY() + s.getShapeHeight() / 2)));
    }

    /** An arrow opened again for editing (-90) moves whole when grabbed between its handles. */
    @Test
    public void reopenedArrowMovesWholeFromBetweenItsHandles() throws Exception {
        open(-84);
        float w = a.arrowPanel.getWidth(), h = a.arrowPanel.getHeight();
        stroke(a.arrowPanel, 0.4f * w, 0.4f * h, 0.2f * w, 0.2f * h, 0.02f * w, 0.02f * h); // its end to the corner
        done();
        ShapeComponent arrow = shape();
        // The second arrow becomes the current shape, so the first must be selected again before
        // -90 edits it.
        open(-84); // a second arrow, left where it starts
        done();
        a.textContain.selectByReference(arrow.reference);
        // Entries 0 to 3 of this list are read as two x,y pairs in fractions of the container
        // size; the midpoint between them lies between the handles.
        ArrayList<String> at = arrow.arrowDataBundle.getStringArrayList("7fQv5");
        float[] size = {MainActivity.workingAreaInfo.getContainerWidth(), MainActivity.workingAreaInfo.getContainerHeight()};
        float mx = (Float.parseFloat(at.get(0)) + Float.parseFloat(at.get(2))) / 2 * size[0];
        float my = (Float.parseFloat(at.get(1)) + Float.parseFloat(at.get(3))) / 2 * size[1];
        open(-90);
        // The drag moves 20 px along both axes.
        stroke(a.arrowPanel, mx, my, mx + 10, my + 10, mx + 20, my + 20);
        done();
        ArrayList<String> moved = arrow.arrowDataBundle.getStringArrayList("7fQv5");
        // i % 2 picks the width for x entries and the height for y entries. With a 1000 px wide
        // container, each x entry must grow by 0.02.
        for (int i = 0; i < 4; i++)
            assertEquals(Float.parseFloat(at.get(i)) + 20 / size[i % 2], Float.parseFloat(moved.get(i)), 0.01f);
    }

    /** Each code opens its panel; its first control changes the shape; Cancel restores; Done keeps. */
    @Test
    public void everyEditCodeOpensChangesCancelsAndKeeps() throws Exception {
        // Each code runs twice: first cancelled, then kept, both measured from the same starting
        // state.
        ShapeComponent s = addSticker(false);
        // Colour correction before the colour overlay (which covers the source's colours), geometry
        // last, so each change stays visible.
        int[] codes = {91, 35, 59, 27, 62, 63, 46, 61, 52, 85, -83, 57, 25, 36, 37, 38, 51};
        for (int code : codes) {
            String before = state(s);
            Bitmap look = drawn();
            for (boolean keep : new boolean[]{false, true}) {
                open(code);
                assertNotNull("code " + code + " opens", frag());
                View p = frag().getView();
                List<option_toggle> tg = find(p, option_toggle.class);
                List<slider_ui> sl = find(p, slider_ui.class);
                List<SegmentedSelector> seg = find(p, SegmentedSelector.class);
                // A tap at x = width - 2, y = 2 lands on the right end of the alignment selector.
                if (code == 37) stroke(seg.get(0), seg.get(0).getWidth() - 2, 2); // align right
                else if (code == -83) ; // the mask shows while edited; Done applies it
                else if (!sl.isEmpty() && (tg.isEmpty() || code == 57)) {
                    slider_ui bar = sl.get(0);
                    int mid = (bar.getMin() + bar.getMax()) / 2;
                    bar.setValueFromUser(bar.getBarValue() != mid ? mid : bar.getMax());
                }
                else tg.get(0).toggle(!tg.get(0).getState());
                idle();
                // For -83 nothing changes until Done, so the check is skipped.
                if (code != -83)
                    assertNotEquals("code " + code + " changes", before, state(s));
                if (keep) done();
                else cancel(code);
                assertNull(frag());
                // Closing a panel must keep the same shape selected.
                assertSame(s, shape());
                if (!keep) assertEquals("code " + code + " Cancel restores", before, state(s));
            }
            assertNotEquals("code " + code + " Done keeps", before, state(s));
            // 51, 52, 85: enabled with no change (corners in place, white to remove, no texture);
            // 46: android.graphics.Camera draws no 3D rotation under Robolectric.
            if (code != 51 && code != 52 && code != 85 && code != 46)
                assertFalse("code " + code + " draws changed", look.sameAs(drawn()));
        }
    }

    @Test
    public void copyDeleteOrderReselectAndCrop() throws Exception {
        ShapeComponent s = addSticker(false);
        open(24);
        ShapeComponent copy = shape();
        assertNotSame(s, copy);
        assertEquals(s.getImageSource().getPath(), copy.getImageSource().getPath());
        // The copy goes in as the last child, on top of s.
        assertEquals(a.textContain.getChildCount() - 1, a.textContain.indexOfChild(copy));
        open(45);
        // 45 moves the selected copy below s, and 28 moves it back above.
        assertTrue(a.textContain.indexOfChild(copy) < a.textContain.indexOfChild(s));
        open(28);
        assertTrue(a.textContain.indexOfChild(copy) > a.textContain.indexOfChild(s));
        open(23);
        assertEquals(1, a.textContain.shapes.size());
        // 23 deletes the current shape, the copy, from both the shape list and the view tree.
        assertEquals(-1, a.textContain.indexOfChild(copy));
        // After the delete, s is selected again by its reference so that 22 and 67 act on it.
        a.textContain.selectByReference(s.reference);
        open(22);
        // The second preset replaces the sticker's image source.
        pickPreset(1);
        done();
        assertEquals("stickers/002", s.getImageSource().getPath());
        open(67);
        Dialog crop = ShadowDialog.getLatestDialog();
        // One clockwise turn in the crop dialog gives a rotation of 90.
        crop.findViewById(R.id.crop_rot_cw).performClick();
        crop.findViewById(R.id.crop_ok).performClick();
        idle();
        assertEquals(90, s.getBitmapInRotation());
    }

    /** The eraser's mask is kept by the shape, drawn, saved with it and re-applied (copy, Cancel). */
    @Test
    public void eraserMaskIsSavedAndReapplied() throws Exception {
        ShapeComponent s = addSticker(false);
        Bitmap before = drawn();
        open(81);
        Dialog dlg = ShadowDialog.getLatestDialog();
        // The dialog's views are drawn once first, so the erase view has its content and size
        // before the stroke.
        ImageEraseView erase = find(frame(dlg.getWindow().getDecorView()), ImageEraseView.class).get(0);
        float w = erase.getWidth(), h = erase.getHeight();
        // A horizontal stroke across the middle, from the left edge to the right edge.
        stroke(erase, 0, h / 2, w / 3, h / 2, 2 * w / 3, h / 2, w, h / 2);
        dlg.findViewById(R.id.erase_bmp_ok).performClick();
        idle();
        assertNotNull(s.getBmpPathMasks());
        Bitmap erased = drawn();
        assertFalse("the erased part is not drawn", before.sameAs(erased));
        open(57);
        find(frag().getView(), slider_ui.class).get(0).setValueFromUser(30);
        // A slider change that is cancelled must not drop the mask or change the picture.
        cancel(57);
        assertNotNull(s.getBmpPathMasks());
        assertTrue(erased.sameAs(drawn()));
        open(24);
        assertNotNull("a copy keeps the mask", shape().getBmpPathMasks());
    }

    /** Editing a bezier, arrow or creator shape starts from its data, and Done/Cancel keep it. */
    @Test
    public void editingToolShapesKeepsTheirData() throws Exception {
        // Each pair is the code that creates a tool shape and the code that reopens that shape for
        // editing.
        int[][] codes = {{-82, -88}, {-84, -90}, {-60, -89}};
        for (int[] c : codes) {
            open(c[0]);
            // Not the tool's default: the first control shown moves off its start value.
            for (slider_ui bar : find(frag().getView(), slider_ui.class))
                if (bar.isShown()) {
                    int mid = (bar.getMin() + bar.getMax()) / 2;
                    bar.setValueFromUser(bar.getBarValue() != mid ? mid : bar.getMax());
                    break;
                }
            idle();
            done();
            ShapeComponent s = shape();
            String before = data(s);
            Bitmap look = drawn();
            // Both Cancel and Done on the reopened editor must leave the data, the picture and the
            // visibility unchanged, and must add no second shape.
            for (boolean keep : new boolean[]{false, true}) {
                open(c[1]);
                assertNotNull("code " + c[1] + " opens", frag());
                if (keep) done();
                else cancel(c[1]);
                assertSame(s, shape());
                assertFalse(s.isHidden());
                assertEquals(1, a.textContain.shapes.size());
                assertEquals("code " + c[1] + " keeps the data", before, data(s));
                assertTrue(look.sameAs(drawn()));
            }
            // Deletes the shape so that the next pair's count of 1 holds.
            open(23);
        }
    }
}
