package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import android.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.nordevio.imagetools.pixellab.ImageInfo.CurrImage;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.controls.SegmentedSelector;
import com.nordevio.imagetools.pixellab.controls.widgets.option_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.preset_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.slider_ui;
import com.nordevio.imagetools.pixellab.layers.LayerObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    // ---- job 8: background ----

    @Test
    public void colourAndGradientBackground() throws Exception {
        MainActivity a = MainLauncher.launch();
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 33);
        List<View> buttons = childrenOf(controls(a), com.nordevio.imagetools.pixellab.controls.widgets.colorButton.class);
        buttons.get(0).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ColorPicker) picker.findViewById(R.id.color_picker_view)).setColor(Color.RED, 255);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Color.RED, a.usedImage.getCurrColor());
        assertEquals(Color.RED, centrePixel(a));
        buttons.get(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(CurrImage.TYPE_GRADIENT, a.usedImage.getType());
        done(a);
        assertEquals(CurrImage.TYPE_GRADIENT, a.usedImage.getType());
    }

    @Test
    public void bundledBackgroundImage() throws Exception {
        MainActivity a = MainLauncher.launch();
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 43);
        idle();
        List<View> presets = childrenOf(controls(a), preset_ui.class);
        assertTrue(presets.size() > 0);
        presets.get(0).findViewById(R.id.preset_clickable).performClick();
        idle();
        done(a);
        assertEquals(CurrImage.TYPE_PHOTO, a.usedImage.getType());
        assertTrue(a.usedImage.getImageSource().checkValid());
    }

    @Test
    public void galleryImageBackground() throws Exception {
        MainActivity a = MainLauncher.launch();
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 31);
        grantThroughTedPermission(a);
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        File png = writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png"), 40, 20, Color.BLUE);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        cropOk();
        assertEquals(CurrImage.TYPE_PHOTO, a.usedImage.getType());
        assertEquals(Color.BLUE, centrePixel(a));
    }

    @Test
    public void cameraPhotoBackground() throws Exception {
        // the host: a camera app, and public folders under the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity a = MainLauncher.launch();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 32);
        grantThroughTedPermission(a);
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        writePng(a.mCurrentPhotoFile, 30, 30, Color.GREEN);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        cropOk();
        assertEquals(CurrImage.TYPE_PHOTO, a.usedImage.getType());
        assertEquals(Color.GREEN, centrePixel(a));
    }

    @Test
    public void transparentBackground() throws Exception {
        MainActivity a = MainLauncher.launch();
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 58);
        idle();
        assertEquals(Color.TRANSPARENT, a.usedImage.getCurrColor());
        assertEquals(0, Color.alpha(centrePixel(a)));
    }

    @Test
    public void cropBackground() throws Exception {
        MainActivity a = MainLauncher.launch();
        setImageBackground(a);
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 66);
        idle();
        AlertDialog crop = (AlertDialog) ShadowDialog.getLatestDialog();
        crop.findViewById(R.id.crop_rot_cw).performClick();
        crop.findViewById(R.id.crop_ok).performClick();
        idle();
        assertEquals(90, a.usedImage.getRotation());
    }

    @Test
    public void rotateBackground() throws Exception {
        MainActivity a = MainLauncher.launch();
        int rotation = a.usedImage.getRotation();
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 39);
        idle();
        assertEquals((rotation + 90) % 360, a.usedImage.getRotation());
    }

    @Test
    public void imageSize() throws Exception {
        MainActivity a = MainLauncher.launch();
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 65);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.image_size_width)).setText("1200");
        ((EditText) dlg.findViewById(R.id.image_size_height)).setText("600");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2f, a.usedImage.getWidth() / (float) a.usedImage.getHeight(), 0.01f);
        assertEquals(1200, a.usedImage.getActualWidth());
    }

    // ---- job 9: effects ----

    @Test
    public void vignetteEffect() throws Exception {
        MainActivity a = MainLauncher.launch();
        tabAction(a, R.id.effectsTabButton, R.id.effects_controls, 40);
        sliders(a).get(0).setValueFromUser(100);
        done(a);
        assertEquals(View.VISIBLE, a.vignetteEffect.getVisibility());
        assertEquals(255, a.vignetteEffect.getVignetteColorAlpha());
    }

    @Test
    public void quoteAndStripesEffects() throws Exception {
        MainActivity a = MainLauncher.launch();
        tabAction(a, R.id.effectsTabButton, R.id.effects_controls, 41);
        sliders(a).get(0).setValueFromUser(12);
        done(a);
        assertEquals(View.VISIBLE, a.quoteEffect.getVisibility());
        assertEquals(12, a.quoteEffect.getNumberToRepeat());
        tabAction(a, R.id.effectsTabButton, R.id.effects_controls, 42);
        sliders(a).get(0).setValueFromUser(20);
        done(a);
        assertEquals(View.VISIBLE, a.stripesEffect.getVisibility());
        assertEquals(20, a.stripesEffect.getNumberToRepeat());
    }

    @Test
    public void colourFilters() throws Exception {
        MainActivity a = MainLauncher.launch();
        int before = centrePixel(a);
        int[] codes = {53, 54, 55, 56};
        for (int code : codes) {
            tabAction(a, R.id.effectsTabButton, R.id.effects_controls, code);
            sliders(a).get(0).setValueFromUser(-50);
            done(a);
        }
        assertEquals(-50, a.bg_layout.getBrightness());
        assertEquals(-50, a.bg_layout.getContrast());
        assertEquals(-50, a.bg_layout.getHue());
        assertEquals(-50, a.bg_layout.getSaturation());
        assertNotEquals(before, centrePixel(a));
    }

    // ---- job 15: multiple selection ----

    @Test
    public void multipleSelectionEdits() throws Exception {
        MainActivity a = MainLauncher.launch();
        List<TextComponent> t = twoTexts(a);
        t.get(1).setX(t.get(0).getX() + 100);
        float x0 = t.get(0).getX(), x1 = t.get(1).getX(), size0 = t.get(0).getTextSize();

        multipleAction(a, 73);
        sliders(a).get(0).setValueFromUser(10);
        done(a);
        assertNotEquals(x0, t.get(0).getX(), 0.5f);
        assertEquals(t.get(0).getX() - x0, t.get(1).getX() - x1, 0.5f);

        multipleAction(a, 68);
        sliders(a).get(0).setValueFromUser(45);
        done(a);
        assertEquals(45, t.get(0).angle);
        assertEquals(45, t.get(1).angle);

        multipleAction(a, 70);
        sliders(a).get(0).setValueFromUser(40);
        done(a);
        assertTrue(t.get(0).getTextSize() > size0 * 1.2f);
        assertEquals(t.get(0).getTextSize(), t.get(1).getTextSize(), 0.5f);

        multipleAction(a, 74);
        tapSegment(childrenOf(controls(a), SegmentedSelector.class).get(0), 0); // align left
        done(a);
        assertEquals(t.get(0).getX(), t.get(1).getX(), 0.5f);
    }

    // ---- rules ----

    @Test
    public void cancelRestoresBackgroundAndEffects() throws Exception {
        MainActivity a = MainLauncher.launch();
        int colour = a.usedImage.getCurrColor(), pixel = centrePixel(a);
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 43);
        childrenOf(controls(a), preset_ui.class).get(0).findViewById(R.id.preset_clickable).performClick();
        idle();
        assertEquals(CurrImage.TYPE_PHOTO, a.usedImage.getType());
        cancel(a);
        assertEquals(CurrImage.TYPE_COLOR, a.usedImage.getType());
        assertEquals(colour, a.usedImage.getCurrColor());
        assertEquals(pixel, centrePixel(a));

        tabAction(a, R.id.effectsTabButton, R.id.effects_controls, 53);
        sliders(a).get(0).setValueFromUser(60);
        cancel(a);
        assertEquals(0, a.bg_layout.getBrightness());
        tabAction(a, R.id.effectsTabButton, R.id.effects_controls, 40);
        cancel(a);
        assertEquals(View.GONE, a.vignetteEffect.getVisibility());
        assertEquals(pixel, centrePixel(a));
    }

    @Test
    public void cancelRestoresMultipleSelection() throws Exception {
        MainActivity a = MainLauncher.launch();
        List<TextComponent> t = twoTexts(a);
        float x0 = t.get(0).getX(), x1 = t.get(1).getX();
        multipleAction(a, 68);
        sliders(a).get(0).setValueFromUser(90);
        cancel(a);
        assertEquals(0, t.get(0).angle);
        assertEquals(0, t.get(1).angle);
        assertEquals(x0, t.get(0).getX(), 0.5f);
        assertEquals(x1, t.get(1).getX(), 0.5f);
    }

    @Test
    public void imageBackgroundSurvivesRecreation() throws Exception {
        MainActivity a = MainLauncher.launch();
        setImageBackground(a);
        tabAction(a, R.id.effectsTabButton, R.id.effects_controls, 55);
        sliders(a).get(0).setValueFromUser(90);
        done(a);
        Bundle state = new Bundle();
        a.onSaveInstanceState(state);
        MainActivity b = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup(state).get();
        idle();
        assertEquals(CurrImage.TYPE_PHOTO, b.usedImage.getType());
        assertEquals(a.usedImage.getImageSource().getPath(), b.usedImage.getImageSource().getPath());
        assertEquals(90, b.bg_layout.getHue());
        assertEquals(centrePixel(a), centrePixel(b));
    }

    @Test
    public void rotateBy90SwapsTheAspect() throws Exception {
        MainActivity a = MainLauncher.launch();
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 65);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.image_size_width)).setText("900");
        ((EditText) dlg.findViewById(R.id.image_size_height)).setText("300");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        float before = a.bg_layout.getWidth() / (float) a.bg_layout.getHeight();
        assertEquals(3f, before, 0.1f);
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 39);
        idle();
        assertEquals(1 / 3f, a.bg_layout.getWidth() / (float) a.bg_layout.getHeight(), 0.05f);
        assertEquals(1 / 3f, a.usedImage.getWidth() / (float) a.usedImage.getHeight(), 0.01f);
    }

    // ---- helpers ----

    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void tabAction(MainActivity a, int tabButton, int controlsId, int code) throws Exception {
        a.findViewById(tabButton).performClick();
        idle();
        ViewGroup group = a.findViewById(controlsId);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof option_ui && ((option_ui) child).actionDo == code) {
                child.findViewById(R.id.option_ui_icon).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + code);
    }

    static void tapSegment(View selector, int index) throws Exception {
        float x = selector.getWidth() * (index + 0.5f) / 3f, y = selector.getHeight() / 2f;
        selector.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        selector.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static View optionView(MainActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("option_expand");
        assertNotNull("option panel open", f);
        return f.getView();
    }

    static ViewGroup controls(MainActivity a) {
        return optionView(a).findViewById(R.id.controls_layout);
    }

    static List<slider_ui> sliders(MainActivity a) {
        List<slider_ui> out = new ArrayList<>();
        for (View v : childrenOf(controls(a), slider_ui.class)) out.add((slider_ui) v);
        return out;
    }

    static List<View> childrenOf(View root, Class<?> type) {
        List<View> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(root);
        else if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(childrenOf(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    static void done(MainActivity a) throws Exception {
        optionView(a).findViewById(R.id.option_edit_done).performClick();
        idle();
    }

    static void cancel(MainActivity a) throws Exception {
        optionView(a).findViewById(R.id.option_edit_cancel).performClick();
        idle();
    }

    static int centrePixel(MainActivity a) {
        View bg = a.bg_layout;
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, bg.getWidth()), Math.max(1, bg.getHeight()), Bitmap.Config.ARGB_8888);
        bg.draw(new Canvas(bmp));
        return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
    }

    static File writePng(File file, int w, int h, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (OutputStream os = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }

    /** The user taps Allow in TedPermission's activity. */
    static void grantThroughTedPermission(MainActivity a) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent ted = shadowOf(a).getNextStartedActivity();
        if (ted != null && ted.getComponent() != null
                && ted.getComponent().getClassName().equals(TedPermissionActivity.class.getName()))
            Robolectric.buildActivity(TedPermissionActivity.class, ted).setup();
        idle();
    }

    static void cropOk() throws Exception {
        Dialog crop = ShadowDialog.getLatestDialog();
        assertNotNull(crop);
        crop.findViewById(R.id.crop_ok).performClick();
        idle();
    }

    static void setImageBackground(MainActivity a) throws Exception {
        tabAction(a, R.id.bgTabButton, R.id.bg_controls, 43);
        idle();
        childrenOf(controls(a), preset_ui.class).get(0).findViewById(R.id.preset_clickable).performClick();
        idle();
        done(a);
    }

    /** Two new texts, the layers panel open. */
    static List<TextComponent> twoTexts(MainActivity a) throws Exception {
        a.doActionFor(1);
        idle();
        a.doActionFor(1);
        idle();
        a.findViewById(R.id.action_layers).performClick();
        idle();
        List<TextComponent> texts = new ArrayList<>();
        for (int i = 0; i < a.textContain.getChildCount(); i++)
            if (a.textContain.getChildAt(i) instanceof TextComponent)
                texts.add((TextComponent) a.textContain.getChildAt(i));
        assertEquals(2, texts.size());
        return texts;
    }

    static void multipleAction(MainActivity a, int code) throws Exception {
        if (!a.layersHolder.isSelectionMode())
            a.findViewById(R.id.layers_layout_selection).performClick();
        for (View row : childrenOf(a.layersHolder, LayerObject.class))
            childrenOf(row, android.widget.CheckBox.class).get(0).performClick();
        assertEquals(2, a.layersHolder.getSelectedReferences().size());
        a.findViewById(R.id.layers_layout_edit).performClick();
        idle();
        View menu = a.quickMultipleMenu.getContentView();
        for (View v : childrenOf(menu, option_ui.class))
            if (((option_ui) v).actionDo == code) {
                v.findViewById(R.id.option_ui_icon).performClick();
                idle();
                return;
            }
        throw new AssertionError("no multiple option " + code);
    }
}
