package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.controls.filePicker.FileChooserDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Jobs 11-13: export image, projects (.plp), auto-save and recovery. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Android does this for apps targeting API 24+ (the manifest says 29): a file:// Uri sent out throws. */
    @Before
    public void fileUriExposureThrows() throws Exception {
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        // FileProvider caches its roots statically; each Robolectric test has other storage folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void resetPolicy() throws Exception {
        StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
    }

    static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The user taps Allow on every permission screen started so far. */
    void allow() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(TedPermissionActivity.class.getName()))
                Robolectric.buildActivity(TedPermissionActivity.class, i).setup();
        }
        idle();
    }

    /** Add text, then edit its words in textEditorDialog. */
    static void addText(MainActivity a, String words) throws InterruptedException {
        a.doActionFor(1);
        a.doActionFor(3);
        textEditorDialog ed = (textEditorDialog) ShadowDialog.getLatestDialog();
        ed.editArea.setText(words);
        ed.findViewById(R.id.Edit_text_Ok).performClick();
        idle();
    }

    static List<String> words(MainActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.textContain.texts.size(); i++)
            out.add(a.textContain.texts.valueAt(i).returnText());
        return out;
    }

    static void click(Dialog d, int button) throws InterruptedException {
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(button).performClick();
        else ((android.app.AlertDialog) d).getButton(button).performClick();
        idle();
    }

    static Bitmap decode(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    File autosaveDir() { return new File(app.getFilesDir(), "autosave"); }

    @Test
    public void exportRendersSavesAndSharesAtChosenSize() throws Exception {
        MainActivity a = MainLauncher.launch();
        addText(a, "Export me");
        while (shadowOf(app).getNextStartedActivity() != null) ;
        a.findViewById(R.id.action_share).performClick();
        export_image_dialog d = (export_image_dialog) ShadowDialog.getLatestDialog();
        d.format.setSelection(1);               // PNG
        d.quality.setSelection(1);              // custom size
        idle();
        d.widthVal.setText("640");
        d.heightVal.setText("400");
        d.shareButton.performClick();
        idle();
        File[] out = new File(Environment.getExternalStorageDirectory(), "Documents/pixelLab").listFiles();
        assertNotNull(out);
        assertEquals(1, out.length);
        assertTrue(out[0].getName().endsWith(".png"));
        Bitmap png = decode(out[0]);
        assertEquals(640, png.getWidth());
        assertEquals(400, png.getHeight());
        assertFalse(d.isShowing());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.nordevio.imagetools.pixellab.fileprovider", shared.getAuthority());
        assertNull(shadowOf(app).getNextStartedActivity());   // no interstitial
        assertNull(a.mInterstitialAd);
    }

    /** Top bar Save -> "Save as project", Allow, type the name, OK. */
    void saveProject(MainActivity a, String name) throws InterruptedException {
        a.findViewById(R.id.action_save).performClick();
        menuItem(a.saveMenu, R.string.action_save_project).performClick();
        allow();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) prompt.findViewById(R.id.nameField)).setText(name);
        click(prompt, DialogInterface.BUTTON_POSITIVE);
    }

    static View menuItem(PopupWindow menu, int text) {
        ViewGroup items = (ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(0);
        String label = items.getContext().getString(text);
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i) instanceof TextView && label.equals(((TextView) items.getChildAt(i)).getText().toString()))
                return items.getChildAt(i);
        throw new AssertionError("no menu item " + label);
    }

    static List<String> rows(projectsBrowser b) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < b.adapter.getCount(); i++) out.add(b.adapter.getItem(i).projectDir.getName());
        return out;
    }

    static View row(projectsBrowser b, int i) { return b.adapter.getView(i, null, b.holder); }

    /** Every object's saved state, in z-order. */
    static List<Bundle> objects(MainActivity a) {
        Bundle all = new Bundle();
        a.textContain.bundleObjects(all);
        List<Bundle> out = new ArrayList<>();
        for (String id : all.getStringArrayList("objectsIds")) out.add(all.getBundle("objectsBundle").getBundle(id));
        return out;
    }

    static void assertSameObjects(List<Bundle> expected, List<Bundle> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++)
            assertTrue("object " + i + " differs", commonFuncs.equalBundles(expected.get(i), actual.get(i)));
    }

    @Test
    public void projectsSaveBrowseOpenSortDeleteShare() throws Exception {
        MainActivity a = MainLauncher.launch();
        allow();
        addText(a, "Project words");
        saveProject(a, "beta");
        saveProject(a, "alpha");
        assertTrue(new File(app.getFilesDir(), "presets/beta/data.plab").exists());
        assertTrue(decode(new File(app.getFilesDir(), "presets/beta/thumb")).getWidth() <= 256);
        addText(a, "Later words");

        a.doActionFor(75);
        projectsBrowser b = (projectsBrowser) ShadowDialog.getLatestDialog();
        assertEquals(2, b.holder.getCount());
        b.findViewById(R.id.objectBrowser_sort).performClick();             // sort by name, A to Z
        android.app.AlertDialog sort = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().setItemChecked(projectsBrowser.SORT_NAME_ASC, true);
        click(sort, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("alpha", "beta"), rows(b));

        row(b, 0).findViewById(R.id.project_share).performClick();           // share alpha as .plp
        assertTrue(new File(downloads(), "alpha.plp").isFile());
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.nordevio.imagetools.pixellab.fileprovider", uri.getAuthority());

        row(b, 0).findViewById(R.id.project_delete).performClick();          // delete alpha
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(app.getFilesDir(), "presets/alpha/deleted").exists());
        assertEquals(Arrays.asList("beta"), rows(b));

        row(b, 0).performClick();                                           // open beta
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // replace the design
        assertEquals(Arrays.asList("Project words"), words(a));
        assertFalse(b.isShowing());
    }

    static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void autosaveBrowserRecoveryAndRecreate() throws Exception {
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.nordevio.imagetools.pixellab.tedpermissionprovider");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        MainActivity a = c.get();
        addText(a, "Auto words");
        File save = autosave();
        assertTrue(new File(save, "data.plab").exists());
        assertTrue(new File(save, "valid").exists());

        c.recreate();                                                         // e.g. rotation
        idle();
        a = c.get();
        assertEquals(Arrays.asList("Auto words"), words(a));

        addText(a, "Unsaved");
        a.doActionFor(77);                                                   // autosave browser
        android.app.AlertDialog list = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, 0, 0);
        idle();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Auto words"), words(a));

        // the process ends without the user's exit: the next start offers the newest autosave
        MainActivity next = MainLauncher.launch();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Auto words"), words(next));
    }

    /** Lets the auto-save timer run; returns the one autosave folder it wrote. */
    File autosave() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idle();
        File[] saves = autosaveDir().listFiles(File::isDirectory);
        assertEquals(1, saves.length);
        return saves[0];
    }

    @Test
    public void savedProjectReopensWithSameObjectsAndSaveChangesOverwrites() throws Exception {
        MainActivity a = MainLauncher.launch();
        allow();
        addText(a, "First");
        addText(a, "Second");
        a.textContain.getCurrentText().setX(7);
        a.doActionFor(1);                                                    // a third, default text
        List<Bundle> before = objects(a);
        saveProject(a, "same");
        a.doActionFor(75);
        row((projectsBrowser) ShadowDialog.getLatestDialog(), 0).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertSameObjects(before, objects(a));

        a.doActionFor(3);                                                    // edit, then Save changes
        textEditorDialog ed = (textEditorDialog) ShadowDialog.getLatestDialog();
        ed.editArea.setText("Changed");
        ed.findViewById(R.id.Edit_text_Ok).performClick();
        a.findViewById(R.id.action_save).performClick();
        menuItem(a.saveMenu, R.string.save_changes).performClick();
        idle();
        addText(a, "Not saved");
        a.doActionFor(75);
        row((projectsBrowser) ShadowDialog.getLatestDialog(), 0).performClick();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("First", "Second", "Changed"), words(a));
    }

    @Test
    public void plpFileRoundTripsThroughShareAndFileChooser() throws Exception {
        MainActivity a = MainLauncher.launch();
        allow();
        addText(a, "Round trip");
        addText(a, "Two");
        List<Bundle> before = objects(a);
        saveProject(a, "trip");
        a.doActionFor(75);
        projectsBrowser b = (projectsBrowser) ShadowDialog.getLatestDialog();
        row(b, 0).findViewById(R.id.project_share).performClick();

        for (boolean keep : new boolean[]{true, false}) {
            addText(a, "Extra");
            b.findViewById(R.id.objectBrowser_open).performClick();             // Open file...
            idle();
            FileChooserDialog fc = (FileChooserDialog) ShadowDialog.getLatestDialog();
            chooserRow(fc, "trip.plp").performClick();
            click(ShadowDialog.getLatestDialog(), keep ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE); // replace the design
            assertSameObjects(before, objects(a));
            a.doActionFor(75);
            b = (projectsBrowser) ShadowDialog.getLatestDialog();
        }
        List<String> kept = rows(b);
        Collections.sort(kept);
        assertEquals(Arrays.asList("trip", "trip_1"), kept);                   // "open only" kept nothing
        assertTrue(new File(app.getFilesDir(), "presets/trip_2/deleted").exists());
    }

    static View chooserRow(FileChooserDialog fc, String name) {
        RecyclerView list = find(fc.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.item_name_textview);
            if (name.equals(t.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void recoveryOffersNewestValidAutosaveOnlyAfterUncleanExit() throws Exception {
        MainActivity a = MainLauncher.launch();
        addText(a, "Old words");
        File save = autosave();
        String data = new String(Files.readAllBytes(new File(save, "data.plab").toPath()), "UTF-8");
        String[][] made = {{"1700000001", "Old words", "valid"}, {"1700000002", "New words", "valid"},
                {"1700000003", "Unfinished", ""}};                           // the newest has no 'valid'
        for (String[] m : made) {
            File dir = new File(autosaveDir(), m[0]);
            dir.mkdirs();
            Files.write(new File(dir, "data.plab").toPath(), data.replace("Old words", m[1]).getBytes("UTF-8"));
            if (!m[2].isEmpty()) new File(dir, m[2]).createNewFile();
        }
        MainActivity.deleteDir(save);

        a.doActionFor(77);                                                   // the browser lists the valid two
        assertEquals(2, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());

        MainActivity next = MainLauncher.launch();                           // unclean exit: prompt
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("New words"), words(next));

        next.onBackPressed();                                                // clean exit: Yes
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowDialog.reset();
        MainLauncher.launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(autosaveDir().exists());
    }
}
