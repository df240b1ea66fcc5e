/*
 * Robolectric tests that drive MainActivity through its own views: options of the background and
 * effects tabs, and edits made to several text layers at once from the layers panel. Results are
 * checked against usedImage, bg_layout, the effect views and pixels drawn from the views. Each
 * test launches a fresh activity, opens an option with tab or multipleAction, works the option
 * panel found by panel, and closes it with press. Between steps, idle lets queued and threaded
 * work finish, so a helper must return only after its UI has settled.
 */
package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.nordevio.imagetools.pixellab.ImageInfo.CurrImage;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.controls.SegmentedSelector;
import com.nordevio.imagetools.pixellab.controls.widgets.colorButton;
import com.nordevio.imagetools.pixellab.controls.widgets.option_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.preset_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.slider_ui;
import com.nordevio.imagetools.pixellab.layers.LayerObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Background (job 8), effects (job 9) and the multiple-selection edits of the layers panel (job 15). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Ids of the Done and Cancel buttons inside the open option panel, passed to press and
     * setBundledImage.
     */
    static final int DONE = R.id.option_edit_done, CANCEL = R.id.option_edit_cancel;

    @Test
    public void colourAndGradientBackground() throws Exception {
        MainActivity a = MainLauncher.launch();
        pickBackgroundColour(a, Color.RED);
        assertEquals(Color.RED, centrePixel(a));
        // pickBackgroundColour leaves the colour panel open, so its second colorButton is still
        // reachable; accepting that dialog and then Done must turn the background into a gradient.
        childrenOf(controls(a), colorButton.class).get(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        press(a, DONE);
        assertEquals(CurrImage.TYPE_GRADIENT, a.usedImage.getType());
        assertNotEquals(Color.RED, centrePixel(a));
    }

    @Test
    public void bundledBackgroundImage() throws Exception {
        MainActivity a = MainLauncher.launch();
        setBundledImage(a, DONE);
        assertEquals(CurrImage.TYPE_PHOTO, a.usedImage.getType());
        assertTrue(a.usedImage.getImageSource().getPath().startsWith("bg/"));
    }

    @Test
    public void galleryImageBackground() throws Exception {
        MainActivity a = MainLauncher.launch();
        // Code 31 asks for storage permission and then starts an app for its result, which
        // grantAndAnswer answers with the PNG's Uri.
        tab(a, 31);
        File png = writePng(new File(a.getCacheDir(), "pick.png"), Color.BLUE);
        grantAndAnswer(a, new Intent().setData(Uri.fromFile(png)));
        // writePng makes a 40 by 20 image, so the background must take a 2:1 aspect.
        assertEquals(2f, a.usedImage.getWidth() / (float) a.usedImage.getHeight(), 0.01f);
        assertEquals(Color.BLUE, centrePixel(a));
    }

    @Test
    public void cameraPhotoBackground() throws Exception {
        // the host: a camera app, and public folders under the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity a = MainLauncher.launch();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the camera intent resolves to
        // something.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tab(a, 32);
        // A null result makes grantAndAnswer write a green PNG to the app's photo file, as a
        // camera would; the green centre proves that file was read.
        grantAndAnswer(a, null);
        assertEquals(CurrImage.TYPE_PHOTO, a.usedImage.getType());
        assertEquals(Color.GREEN, centrePixel(a));
    }

    @Test
    public void transparentBackground() throws Exception {
        MainActivity a = MainLauncher.launch();
        tab(a, 58);
        assertEquals(0, Color.alpha(centrePixel(a)));
    }

    @Test
    public void cropBackground() throws Exception {
        MainActivity a = MainLauncher.launch();
        a.findViewById(R.id.bgTabButton).performClick();
        idle();
        // While the background is a plain colour, the crop option's icon must be disabled.
        assertFalse("a colour has nothing to crop", a.findViewById(R.id.ui_bg_crop).findViewById(R.id.option_ui_icon).isEnabled());
        setBundledImage(a, DONE);
        tab(a, 66);
        AlertDialog crop = (AlertDialog) ShadowDialog.getLatestDialog();
        // One clockwise turn in the crop dialog, confirmed, must leave the photo rotated by 90.
        crop.findViewById(R.id.crop_rot_cw).performClick();
        crop.findViewById(R.id.crop_ok).performClick();
        idle();
        assertEquals(90, a.usedImage.getRotation());
    }

    /** With one flip on, a quarter turn turns the crop with the photo: the same part stays cropped. */
    @Test
    public void cropTurnedWithOneFlipKeepsItsPart() throws Exception {
        MainActivity a = MainLauncher.launch();
        setBundledImage(a, DONE);
        a.usedImage.setFlipH(true); // as an earlier crop left it: mirrored, the photo's top-left quarter
        a.usedImage.updateBitmapPortion(new RectF(0, 0, 50, 50), 0, a);
        tab(a, 66);
        AlertDialog crop = (AlertDialog) ShadowDialog.getLatestDialog();
        crop.findViewById(R.id.crop_rot_cw).performClick();
        crop.findViewById(R.id.crop_ok).performClick();
        idle();
        RectF p = a.usedImage.getBitmapPortion();
        // Both sides are rounded and compared as short strings, so float noise from the turn does
        // not fail the test.
        assertEquals(new RectF(0, 0, 50, 50).toShortString(), new RectF(Math.round(p.left), Math.round(p.top), Math.round(p.right), Math.round(p.bottom)).toShortString());
    }

    /** Rotate (39), then image size (65) without keeping the crop: the crop takes the new aspect as shown. */
    @Test
    public void turnedPhotoResizedIsCroppedToTheShownAspect() throws Exception {
        MainActivity a = MainLauncher.launch();
        setBundledImage(a, DONE);
        tab(a, 39);
        imageSize(a, 1200, 400);
        RectF p = a.usedImage.getBitmapPortion();
        // The photo's pixel size read from the assets.
        int[] dims = commonFuncs.getDimensionsFromAssets(a.usedImage.getImageSource().getPath(), a);
        // shown 3:1 after a quarter turn, so 1:3 in the photo's own axes
        assertEquals(1 / 3f, p.width() * dims[0] / (p.height() * dims[1]), 0.02f);
    }

    /** Image size (65), then rotate (39): by 90 degrees the aspect swaps, in the image and on screen. */
    @Test
    public void imageSizeThenRotateBy90SwapsTheAspect() throws Exception {
        MainActivity a = MainLauncher.launch();
        imageSize(a, 1200, 400);
        assertEquals(1200, a.usedImage.getActualWidth());
        // 1200 by 400 is 3:1, and the view showing the background must take that aspect too.
        assertEquals(3f, a.bg_layout.getWidth() / (float) a.bg_layout.getHeight(), 0.1f);
        tab(a, 39);
        // After the turn both the image and the view show 400 by 1200, or 1:3.
        assertEquals(1 / 3f, a.usedImage.getWidth() / (float) a.usedImage.getHeight(), 0.01f);
        assertEquals(1 / 3f, a.bg_layout.getWidth() / (float) a.bg_layout.getHeight(), 0.05f);
    }

    @Test
    public void vignetteQuoteAndStripesEffects() throws Exception {
        MainActivity a = MainLauncher.launch();
        int[] codes = {40, 41, 42};
        int[] values = {100, 12, 20};
        // Effects build on each other, so each drawing is compared with the one made after the
        // previous effect.
        for (int i = 0; i < codes.length; i++) {
            Bitmap before = draw(a.workingArea);
            tab(a, codes[i]);
            slider(a).setValueFromUser(values[i]);
            press(a, DONE);
            assertFalse("effect " + codes[i] + " drawn", before.sameAs(draw(a.workingArea)));
        }
        // A vignette slider of 100 must give the vignette an alpha of 255; the other two sliders'
        // values must be kept as repeat counts.
        assertEquals(255, a.vignetteEffect.getVignetteAlpha());
        assertEquals(12, a.noiseEffect.getNumberToRepeat());
        assertEquals(20, a.stripesEffect.getNumberToRepeat());
    }

    @Test
    public void brightnessContrastHueSaturation() throws Exception {
        MainActivity a = MainLauncher.launch();
        pickBackgroundColour(a, Color.RED);
        // Closes the colour panel that pickBackgroundColour left open.
        press(a, DONE);
        for (int code : new int[]{53, 54, 55, 56}) {
            int before = centrePixel(a);
            tab(a, code);
            slider(a).setValueFromUser(-50);
            press(a, DONE);
            // Each filter, set to -50, must change the red centre pixel from what the previous
            // filters left.
            assertNotEquals("filter " + code + " drawn", before, centrePixel(a));
        }
        assertEquals(-50, a.bg_layout.getSaturation());
    }

    @Test
    public void multipleSelectionRotateScalePositionAlign() throws Exception {
        MainActivity a = MainLauncher.launch();
        List<TextComponent> t = twoTexts(a);
        // Puts the second text 100 to the right of the first, so moves and alignment can be told
        // apart.
        t.get(1).setX(t.get(0).getX() + 100);
        float x0 = t.get(0).getX(), x1 = t.get(1).getX(), size0 = t.get(0).getTextSize();
        multipleAction(a, 73);
        slider(a).setValueFromUser(10);
        press(a, DONE);
        assertNotEquals(x0, t.get(0).getX(), 0.5f);
        // Option 73 must move both texts by the same amount.
        assertEquals(t.get(0).getX() - x0, t.get(1).getX() - x1, 0.5f);
        multipleAction(a, 68);
        slider(a).setValueFromUser(45);
        press(a, DONE);
        assertEquals(45, t.get(0).angle);
        assertEquals(45, t.get(1).angle);
        multipleAction(a, 70);
        slider(a).setValueFromUser(40);
        press(a, DONE);
        assertTrue(t.get(0).getTextSize() > size0 * 1.2f);
        // Option 70 must grow both texts to the same size, by more than a fifth at a slider value
        // of 40.
        assertEquals(t.get(0).getTextSize(), t.get(1).getTextSize(), 0.5f);
        multipleAction(a, 74);
        tapFirstSegment(childrenOf(controls(a), SegmentedSelector.class).get(0)); // align left
        press(a, DONE);
        assertEquals(t.get(0).getX(), t.get(1).getX(), 0.5f);
    }

    // ---- rules ----

    @Test
    public void cancelRestoresBackgroundEffectsAndSelection() throws Exception {
        MainActivity a = MainLauncher.launch();
        int colour = a.usedImage.getCurrColor(), pixel = centrePixel(a);
        // Choosing a bundled image and then Cancel must leave the colour background and its colour
        // as they were.
        setBundledImage(a, CANCEL);
        assertEquals(CurrImage.TYPE_COLOR, a.usedImage.getType());
        assertEquals(colour, a.usedImage.getCurrColor());
        tab(a, 53);
        slider(a).setValueFromUser(60);
        press(a, CANCEL);
        assertEquals(0, a.bg_layout.getBrightness());
        tab(a, 40);
        press(a, CANCEL);
        assertEquals(View.GONE, a.vignetteEffect.getVisibility());
        // After every Cancel the background must draw exactly as it did at launch.
        assertEquals(pixel, centrePixel(a));

        List<TextComponent> t = twoTexts(a);
        float x1 = t.get(1).getX();
        multipleAction(a, 68);
        slider(a).setValueFromUser(90);
        press(a, CANCEL);
        assertEquals(0, t.get(0).angle);
        assertEquals(0, t.get(1).angle);
        // Cancel must restore each text's position as well as its angle.
        assertEquals(x1, t.get(1).getX(), 0.5f);
    }

    @Test
    public void imageBackgroundSurvivesRecreation() throws Exception {
        MainActivity a = MainLauncher.launch();
        setBundledImage(a, DONE);
        tab(a, 55);
        slider(a).setValueFromUser(90);
        press(a, DONE);
        Bundle state = new Bundle();
        // Saves the state as the system would before recreating the activity; the new activity
        // below is built from that bundle.
        a.onSaveInstanceState(state);
        MainActivity b = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup(state).get();
        idle();
        assertEquals(CurrImage.TYPE_PHOTO, b.usedImage.getType());
        assertEquals(a.usedImage.getImageSource().getPath(), b.usedImage.getImageSource().getPath());
        assertEquals(90, b.bg_layout.getHue());
        // The restored photo, with its hue filter, must draw the same centre pixel as before.
        assertEquals(centrePixel(a), centrePixel(b));
    }

    // ---- helpers ----

    static void idle() throws InterruptedException {
        // Ten rounds of a 30 ms sleep and a main looper idle, about 300 ms in all, so work on
        // other threads can post back to the main looper before an idle runs it.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the background or the effects tab and clicks its option with this action code. */
    static void tab(MainActivity a, int code) throws Exception {
        // Codes 40 to 42 and 53 to 56 are on the effects tab and every other code on the
        // background tab; for example, 55 opens effects and 43 opens background.
        boolean effect = code == 40 || code == 41 || code == 42 || (code >= 53 && code <= 56);
        a.findViewById(effect ? R.id.effectsTabButton : R.id.bgTabButton).performClick();
        idle();
        clickOption(a.findViewById(effect ? R.id.effects_controls : R.id.bg_controls), code);
    }

    /**
     * Clicks the first option_ui under root whose actionDo equals code, after asserting that its
     * icon is enabled; throws an AssertionError if no such option exists.
     */
    static void clickOption(View root, int code) throws Exception {
        for (View v : childrenOf(root, option_ui.class))
            if (((option_ui) v).actionDo == code) {
                assertTrue("option " + code + " enabled", v.findViewById(R.id.option_ui_icon).isEnabled());
                v.findViewById(R.id.option_ui_icon).performClick();
                idle();
                return;
            }
        throw new AssertionError("no option " + code);
    }

    /**
     * Depth-first search in layout order, root included; a view that matches is added without
     * searching its children, so get(0) is the first match in the tree.
     */
    static List<View> childrenOf(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(root);
        else if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(childrenOf(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The open option panel (optionExpand): its controls_layout, or the view with this id. */
    static <T extends View> T panel(MainActivity a, int id) {
        // Fails clearly when no panel is open instead of with a null pointer from getView.
        assertNotNull("option panel open", a.getSupportFragmentManager().findFragmentByTag("option_expand"));
        return a.getSupportFragmentManager().findFragmentByTag("option_expand").getView().findViewById(id);
    }

    static ViewGroup controls(MainActivity a) {
        return panel(a, R.id.controls_layout);
    }

    static slider_ui slider(MainActivity a) {
        // The first slider in the panel, which the tests treat as the option's main value.
        return (slider_ui) childrenOf(controls(a), slider_ui.class).get(0);
    }

    static void press(MainActivity a, int button) throws Exception {
        // Idles before the click as well as after, so the panel from the previous step is attached
        // when its button is looked up.
        idle();
        panel(a, button).performClick();
        idle();
    }

    static void tapFirstSegment(View selector) throws Exception {
        // A sixth of the width is the middle of the first third, and y is the vertical middle; a
        // down and an up at one point make a tap.
        float x = selector.getWidth() / 6f, y = selector.getHeight() / 2f;
        selector.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        selector.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static Bitmap draw(View v) {
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
        // gets a 1 by 1 bitmap.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        return bmp;
    }

    static int centrePixel(MainActivity a) {
        Bitmap bmp = draw(a.bg_layout);
        return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
    }

    static File writePng(File file, int color) throws Exception {
        // Creates the parent folders, as the camera's photo file may sit in a folder that does not
        // yet exist.
        file.getParentFile().mkdirs();
        // 40 by 20 gives the 2:1 aspect checked by the gallery test.
        Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect and the colour is read back
            // unchanged.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }

    /** The user allows storage in TedPermission's activity, the started app answers, the crop is OK'd. */
    static void grantAndAnswer(MainActivity a, Intent result) throws Exception {
        // The permission is granted before TedPermission's activity runs, so that activity finds
        // it allowed and the app goes on to start its picker or camera.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent ted = shadowOf(a).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), ted.getComponent().getClassName());
        Robolectric.buildActivity(TedPermissionActivity.class, ted).setup();
        idle();
        // The app's request for the picked or captured image, answered below with RESULT_OK.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        if (result == null)
            writePng(a.mCurrentPhotoFile, Color.GREEN); // the camera writes its photo
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, result);
        idle();
        // Every image answered here opens the crop dialog, which must be confirmed before the
        // background changes.
        ShadowDialog.getLatestDialog().findViewById(R.id.crop_ok).performClick();
        idle();
    }

    /** Colour (33): the colour swatch, the picker set to this colour, OK. The panel stays open. */
    static void pickBackgroundColour(MainActivity a, int colour) throws Exception {
        tab(a, 33);
        // The first colour swatch opens the colour picker dialog.
        childrenOf(controls(a), colorButton.class).get(0).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ColorPicker) picker.findViewById(R.id.color_picker_view)).setColor(colour, 255);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Image size (65): width and height typed, OK. */
    static void imageSize(MainActivity a, int width, int height) throws Exception {
        tab(a, 65);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.image_size_width)).setText(String.valueOf(width));
        ((EditText) dlg.findViewById(R.id.image_size_height)).setText(String.valueOf(height));
        // Confirms the dialog; the new size must apply without pressing Done.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Bundled images (43): the first one listed, then Done or Cancel. */
    static void setBundledImage(MainActivity a, int button) throws Exception {
        tab(a, 43);
        idle();
        List<View> presets = childrenOf(controls(a), preset_ui.class);
        assertTrue("bundled images listed", presets.size() > 0);
        // Clicks the first bundled image; the background changes only after press picks Done or
        // Cancel.
        presets.get(0).findViewById(R.id.preset_clickable).performClick();
        press(a, button);
    }

    /** Two new texts, the layers panel open. */
    static List<TextComponent> twoTexts(MainActivity a) throws Exception {
        // Called twice, doActionFor(1) must leave exactly two TextComponents in textContain.
        a.doActionFor(1);
        idle();
        a.doActionFor(1);
        // The layers panel must be open for multipleAction to find its rows and buttons.
        a.findViewById(R.id.action_layers).performClick();
        idle();
        List<TextComponent> texts = new ArrayList<>();
        for (View v : childrenOf(a.textContain, TextComponent.class)) texts.add((TextComponent) v);
        assertEquals(2, texts.size());
        return texts;
    }

    /** Selection mode, both rows checked, the edit button, then the action in its menu. */
    static void multipleAction(MainActivity a, int code) throws Exception {
        // Turns on selection mode only when it is off, since clicking that button again would
        // switch it back.
        if (!a.layersHolder.isSelectionMode())
            a.findViewById(R.id.layers_layout_selection).performClick();
        for (View row : childrenOf(a.layersHolder, LayerObject.class))
            childrenOf(row, CheckBox.class).get(0).performClick();
        a.findViewById(R.id.layers_layout_edit).performClick();
        idle();
        // The edit button opens quickMultipleMenu; its option for this code is clicked like any
        // other option.
        clickOption(a.quickMultipleMenu.getContentView(), code);
    }
}
