/*
 * Drives text editing in MainActivity under Robolectric. start launches the app, adds a text with
 * code 1, and keeps that TextComponent in t. open runs an action code and returns the panel's
 * controls layout. press clicks Done or Cancel and confirms the question that follows a negative
 * code. Changes are checked through the text's saved bundle as JSON and through the pixels of
 * textContain drawn into a bitmap. The style tests save and read style folders under
 * files/textstyles, and the font test copies a font file into files/fonts.
 */
package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.*;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.controls.widgets.option_toggle;
import com.nordevio.imagetools.pixellab.controls.widgets.slider_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.unifiedColor_selector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 3 (style a text through every ACTION_TEXT_* panel) and 4 (save, browse and apply text styles). */
@RunWith(RobolectricTestRunner.class)
public class TextStyleJobsTest {
    /**
     * Each code must open an option panel with at least one control; -16 is the mask, which asks
     * before it cancels.
     */
    static final int[] TEXT_CODES = {4, 5, 6, 7, 9, 10, 20, 11, 12, 13, 15, -16, 17, 18, 19, 48, 64, 47, 49, 50, 86, 92, 36, 37};
    MainActivity a;
    TextComponent t;

    @Before
    public void start() throws Exception {
        a = MainLauncher.launch();
        a.doActionFor(1);
        idle();
        // Later checks read t directly, so they must act on this same object.
        t = a.textContain.getCurrentText();
        assertNotNull(t);
    }

    @Test
    public void job3_everyTextCodeOpensItsPanel_andDoneKeepsTheChange() throws Exception {
        // Each panel is opened and cancelled, and each must close again.
        for (int code : TEXT_CODES) {
            ViewGroup controls = open(code);
            assertTrue("code " + code, controls.getChildCount() > 0);
            press(R.id.option_edit_cancel);
            assertNull("closed " + code, panel());
        }
        // The canvas before any style, for comparison with the stroked text.
        int[] plain = drawn();
        // stroke: moving the width slider switches it on; Done keeps it
        ViewGroup controls = open(11);
        find(controls, slider_ui.class).get(0).setValueFromUser(8);
        press(R.id.option_edit_done);
        assertTrue(t.getStrokeEnabled());
        assertEquals(8, t.getStrokeRadius());
        int[] stroked = drawn();
        assertFalse(Arrays.equals(plain, stroked));
        // colour: the gradient swatch's editor, OK
        controls = open(4);
        // Child 1 of the colour selector is the gradient swatch. Its editor's positive button
        // accepts the gradient, and Done keeps it.
        find(controls, unifiedColor_selector.class).get(0).getChildAt(1).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        press(R.id.option_edit_done);
        assertEquals(TextComponent.FILL_TYPE_GRADIENT, t.getTextFillType());
        assertFalse(Arrays.equals(stroked, drawn()));
        // style toggles and the rotate slider
        controls = open(18);
        find(controls, option_toggle.class).get(0).toggle(true);
        press(R.id.option_edit_done);
        assertTrue(t.isBold());
        controls = open(5);
        find(controls, slider_ui.class).get(0).setValueFromUser(30);
        press(R.id.option_edit_done);
        // The rotate slider's value shows up as the text's angle.
        assertEquals(30, t.angle);
    }

    @Test
    public void job4_saveBrowseAndApplyStyles() throws Exception {
        ViewGroup controls = open(11);
        find(controls, slider_ui.class).get(0).setValueFromUser(5);
        press(R.id.option_edit_done);
        controls = open(18);
        find(controls, option_toggle.class).get(0).toggle(true);
        press(R.id.option_edit_done);
        // 78 opens the styles popup; its save button (80) asks, then writes files/textstyles/<time>/
        a.doActionFor(78);
        idle();
        assertTrue(a.textStylesMenu.isShowing());
        // Entry 1 of the styles popup is its save button; the dialog it raises is answered yes.
        clickOption(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // One save gives one folder, holding a non-empty data.plab and a thumb image that decodes.
        File[] saved = new File(a.getFilesDir(), "textstyles").listFiles(File::isDirectory);
        assertEquals(1, saved.length);
        assertTrue(new File(saved[0], "data.plab").length() > 0);
        assertNotNull(BitmapFactory.decodeFile(new File(saved[0], "thumb").getPath()));

        // browse (79): bundled tab lists the assets; "01.outline" is white with a black stroke
        a.textContain.addNewText(Color.BLACK);
        idle();
        TextComponent other = a.textContain.getCurrentText();
        other.setText("Hello styles", true);
        Dialog browser = openBrowser();
        ViewGroup bundled = browser.findViewById(R.id.insertDefaultStyles);
        // The bundled tab shows three styles from the assets.
        assertEquals(3, bundled.getChildCount());
        bundled.getChildAt(0).findViewById(R.id.preset_clickable).performClick();
        idle();
        // Picking a style closes the browser and keeps the text's words.
        assertFalse(browser.isShowing());
        assertEquals(Color.WHITE, other.getTextColor());
        assertTrue(other.getStrokeEnabled());
        assertEquals("Hello styles", other.returnText());

        // the saved tab holds the style saved above; applying it brings back its stroke and bold
        browser = openBrowser();
        // Switches the browser to the saved-styles tab.
        browser.findViewById(R.id.styles_load_custom).performClick();
        ViewGroup custom = browser.findViewById(R.id.insertCustomStyles);
        assertEquals(1, custom.getChildCount());
        custom.getChildAt(0).findViewById(R.id.preset_clickable).performClick();
        idle();
        assertEquals(5, other.getStrokeRadius());
        assertTrue(other.isBold());
        assertEquals("Hello styles", other.returnText());
    }

    @Test
    public void fontDialog_appliesAnAssetFont_andAnImportedFontFile() throws Exception {
        // Code 8 opens the font dialog fragment; page 0 lists the bundled fonts, page 1 the user's
        // fonts.
        a.doActionFor(8);
        idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("item_font_dialog");
        ListView bundled = fontList(dialog, 0);
        bundled.getAdapter().getView(rowOf(bundled, "DejaVuSans-Bold"), null, bundled).performClick();
        dialog.getView().findViewById(R.id.font_dialog_ok).performClick();
        idle();
        assertEquals("fonts/Basic/DejaVuSans-Bold.ttf", fontPath());

        // import: the user-fonts page's "add" button asks for a document; the picked file is copied to files/fonts
        File ttf = File.createTempFile("MyFont", ".ttf");
        Files.copy(new File("src/main/assets/fonts/Serif/DejaVuSerif.ttf").toPath(), ttf.toPath(), REPLACE_EXISTING);
        a.doActionFor(8);
        idle();
        dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("item_font_dialog");
        ListView user = fontList(dialog, 1);
        ((View) user.getParent()).findViewById(R.id.addFonts).performClick();
        // The add button asks for a document; the answer is the temporary file's URI.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ttf)));
        idle();
        File copied = new File(a.getFilesDir(), "fonts/" + ttf.getName());
        assertEquals(ttf.length(), copied.length());
        // the dialog opened again lists the imported font; picking it gives the text that file
        dialog.getView().findViewById(R.id.font_dialog_cancel).performClick();
        a.doActionFor(8);
        idle();
        dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("item_font_dialog");
        user = fontList(dialog, 1);
        int row = rowOf(user, ttf.getName().replace(".ttf", ""));
        // rowOf gives -1 when the name is missing; row 0 is not accepted as the imported font
        // either.
        assertTrue("imported font listed", row > 0);
        user.getAdapter().getView(row, null, user).performClick();
        dialog.getView().findViewById(R.id.font_dialog_ok).performClick();
        idle();
        assertEquals(copied.getPath(), fontPath());
    }

    @Test
    public void texture_isPickedThroughTheGallery_andReopensItsPanel() throws Exception {
        File png = File.createTempFile("texture", ".png");
        Bitmap bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ViewGroup controls = open(49);
        controls.findViewById(R.id.textureSelect).performClick();
        idle();
        // the user allows storage in TedPermission's activity, then the gallery answers
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent ted = shadowOf(a).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), ted.getComponent().getClassName());
        Robolectric.buildActivity(TedPermissionActivity.class, ted).setup();
        idle();
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker request wraps a GET_CONTENT intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) asked.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.crop_ok).performClick();
        idle();
        assertTrue(t.getTextureSrc().checkValid());
        // After the crop OK, panel 49 is open again.
        assertNotNull("49 reopened", panel().getView());
        // Cancel of the reopened panel keeps the texture picked before it opened
        press(R.id.option_edit_cancel);
        assertTrue(t.getTextureSrc().checkValid());
    }

    @Test
    public void cancel_putsTheTextBackAsItWas_afterItsControlsMoved() throws Exception {
        // Every slider goes to its maximum and every toggle flips. Cancel must bring back both the
        // saved state and the pixels.
        for (int code : new int[]{12, 19, 6, -16}) {
            String before = json(t.saveToBundle());
            // Called only for its drawing pass, so that getCurrBitmap shows the current text
            // before its pixels are taken.
            drawn();
            int[] drawnBefore = pixels(t.getCurrBitmap());
            ViewGroup controls = open(code);
            for (slider_ui sl : find(controls, slider_ui.class))
                sl.setValueFromUser(sl.getMax());
            for (option_toggle tg : find(controls, option_toggle.class))
                tg.toggle(!tg.getState());
            // The change check is skipped for -16.
            if (code > 0)
                assertNotEquals("changed by " + code, before, json(t.saveToBundle()));
            // -16 (mask) asks before it cancels
            press(R.id.option_edit_cancel);
            assertNull("closed " + code, panel());
            assertEquals("code " + code, before, json(t.saveToBundle()));
            drawn();
            assertArrayEquals("code " + code, drawnBefore, pixels(t.getCurrBitmap()));
        }
    }

    @Test
    public void savedAndReappliedText_keepsItsStyle() throws Exception {
        // Shadow, 3D, reflection and a gradient are set, so that the round trip carries several
        // nested style parts.
        t.setShadow(true, 6, 3, 4, 0x80112233);
        t.set3dEnabled(true);
        t.setReflection(true, 12, 50, 40);
        t.setTextGradient(new GradientMaker.GradientFill("v2;2;FFFF0000@0.0;FF0000FF@1.0"));
        // through the file format: Bundle -> JSON -> Bundle
        Bundle saved = BundleJSONConverter.convertToBundle(BundleJSONConverter.convertToJSON(t.saveToBundle()));
        TextComponent copy = new TextComponent(a, Color.BLACK, "copy");
        a.textContain.addView(copy);
        copy.applyBundle(saved, false);
        // Each text has its own reference, so it is removed from both strings before the compare.
        assertEquals(json(t.saveToBundle()).replace(t.reference, ""), json(copy.saveToBundle()).replace(copy.reference, ""));
    }

    // ---- the user's steps ----

    ViewGroup open(int code) throws Exception {
        a.doActionFor(code);
        idle();
        Fragment f = panel();
        assertNotNull("panel for " + code, f);
        return f.getView().findViewById(R.id.controls_layout);
    }

    Fragment panel() {
        return a.getSupportFragmentManager().findFragmentByTag("option_expand");
    }

    /**
     * Done and Cancel on a positive code close the panel, so panel() is null and no dialog is
     * touched. When the panel is still open and a question is showing, it is answered yes.
     */
    void press(int button) throws Exception {
        panel().getView().findViewById(button).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // negative codes confirm the cancel
        if (panel() != null && confirm instanceof AlertDialog && confirm.isShowing()) {
            ((AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    /**
     * Index into the styles popup's children; the click goes to the entry's icon.
     */
    void clickOption(int index) throws Exception {
        ((ViewGroup) a.textStylesMenu.getContentView()).getChildAt(index).findViewById(R.id.option_ui_icon).performClick();
        idle();
    }

    /**
     * Code 78 opens the popup, and its entry 0 opens the styles browser.
     */
    Dialog openBrowser() throws Exception {
        a.doActionFor(78);
        idle();
        clickOption(0);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof stylesBrowser);
        return d;
    }

    /**
     * Picks the font page whose "section_number" argument matches, and throws AssertionError if no
     * page has it.
     */
    static ListView fontList(DialogFragment dialog, int section) {
        for (Fragment f : dialog.getChildFragmentManager().getFragments())
            if (f.getArguments().getInt("section_number") == section)
                return f.getView().findViewById(R.id.font_listView);
        throw new AssertionError("no font page " + section);
    }

    /**
     * Builds each row through the adapter and compares its name text; returns -1 when no row
     * matches.
     */
    static int rowOf(ListView list, String fontName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.tvName);
            if (name != null && name.getText().toString().equals(fontName)) return i;
        }
        return -1;
    }

    /**
     * The font of the text's first interval.
     */
    String fontPath() {
        return t.getFonts().getIntervals().get(0).getFont().getPath();
    }

    int[] drawn() {
        Bitmap b = Bitmap.createBitmap(a.textContain.getWidth(), a.textContain.getHeight(), Bitmap.Config.ARGB_8888);
        a.textContain.draw(new Canvas(b));
        return pixels(b);
    }

    /**
     * Pixels in row-major order, with a stride of one bitmap width.
     */
    static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /**
     * Stops at a matching view and does not search inside it, unlike ShapeJobsTest.find.
     */
    static <T> List<T> find(View v, Class<T> type) {
        List<T> res = new ArrayList<>();
        if (type.isInstance(v)) res.add(type.cast(v));
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) res.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return res;
    }

    static String json(Bundle b) throws Exception {
        return BundleJSONConverter.convertToJSON(b).toString();
    }

    /**
     * Eight rounds, each a 30 ms sleep and then a run of the main looper's tasks that are due now;
     * the looper clock is not moved forward.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
