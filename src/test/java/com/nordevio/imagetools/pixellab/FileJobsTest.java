/*
 * Robolectric tests of exporting an image, saving, browsing, sharing and reopening projects, and
 * autosave with recovery, driving MainActivity through doActionFor codes, popup menus and dialogs
 * and then checking files under the app's files folder and external storage. Before each test
 * StrictMode is set to throw when a file Uri leaves the app, so every share must go out as a
 * FileProvider content Uri; the policy is turned off again after each test. The helpers script
 * user steps (addText, saveProject, allow, tap, browser) and read back state (words, objects,
 * rows); idle drains background results onto the main thread. Saving a project needs allow first,
 * since it asks for storage permission.
 */
package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.nordevio.imagetools.pixellab.controls.filePicker.FileChooserDialog;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** Jobs 11-13: export image, projects (.plp), auto-save and recovery. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    /**
     * The positive button, used as Yes or OK on the app's AlertDialogs.
     */
    static final int YES = DialogInterface.BUTTON_POSITIVE;
    /**
     * The same Application is used throughout a test, so shadowOf(app) sees every activity the app
     * starts.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Android does this for apps targeting API 24+ (the manifest says 29): a file:// Uri sent out throws. */
    @Before
    public void fileUriExposureThrows() throws Exception {
        // The method is hidden from the public SDK, so it is called through reflection.
        StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
    }

    @After
    public void resetPolicy() throws Exception { StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null); }

    /** Lets background jobs finish and their results reach the main thread. */
    static void idle() throws InterruptedException {
        // Twenty rounds of 50 ms sleep plus a main-looper drain let worker threads finish and
        // their posted results run.
        for (int i = 0; i < 20; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
    }

    /** The user taps Allow on every permission screen started so far. */
    void allow() throws InterruptedException {
        // The permission is granted before the permission screens run, so each one finds it
        // granted when built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent i;
        // Every started intent is taken off the queue; only the permission library's activity is
        // built, which lets its result reach the caller.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(TedPermissionActivity.class.getName()))
                Robolectric.buildActivity(TedPermissionActivity.class, i).setup();
        }
        idle();
    }

    /** Add text, then edit its words in textEditorDialog. */
    static void addText(MainActivity a, String words) throws InterruptedException {
        // Action 1 adds a text and action 3 opens the editor for the current one as the newest
        // dialog.
        a.doActionFor(1);
        a.doActionFor(3);
        textEditorDialog ed = (textEditorDialog) ShadowDialog.getLatestDialog();
        ed.editArea.setText(words);
        // OK applies the typed words; idle lets the change settle before the caller reads it.
        ed.findViewById(R.id.Edit_text_Ok).performClick();
        idle();
    }

    static List<String> words(MainActivity a) {
        List<String> out = new ArrayList<>();
        // texts is read by index through valueAt, so the list follows the collection's own order.
        for (int i = 0; i < a.textContain.texts.size(); i++) out.add(a.textContain.texts.valueAt(i).returnText());
        return out;
    }

    /** Taps a button of the newest dialog (the app's dialogs are android.app.AlertDialogs). */
    static void tap(int button) throws InterruptedException {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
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
        // idle lets the selection listeners act before the size fields are filled.
        idle();
        d.widthVal.setText("640");
        d.heightVal.setText("400");
        d.shareButton.performClick();
        idle();
        // Exactly one file is expected in Documents/pixelLab, and it must be a PNG at the custom
        // 640 x 400 size.
        File[] out = new File(Environment.getExternalStorageDirectory(), "Documents/pixelLab").listFiles();
        assertEquals(1, out.length);
        assertTrue(out[0].getName().endsWith(".png"));
        Bitmap png = BitmapFactory.decodeFile(out[0].getPath());
        assertEquals(640, png.getWidth());
        assertEquals(400, png.getHeight());
        assertFalse(d.isShowing());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT; its stream must use the app's
        // FileProvider authority, and a file Uri would already have thrown under StrictMode.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.nordevio.imagetools.pixellab.fileprovider", shared.getAuthority());
        // Nothing else was started after the chooser and no interstitial was loaded.
        assertNull(shadowOf(app).getNextStartedActivity());   // no interstitial
        assertNull(a.mInterstitialAd);
    }

    /** Top bar Save -> "Save as project", Allow, type the name, OK. */
    void saveProject(MainActivity a, String name) throws InterruptedException {
        a.findViewById(R.id.action_save).performClick();
        menuItem(a.saveMenu, R.string.action_save_project).performClick();
        // The save asks for storage permission once the menu item is chosen; after allow, the name
        // dialog is the newest one.
        allow();
        ((AutoCompleteTextView) ShadowDialog.getLatestDialog().findViewById(R.id.nameField)).setText(name);
        tap(YES);
    }

    static View menuItem(PopupWindow menu, int text) {
        // The popup's content holds a group whose direct children are the items; an AssertionError
        // is thrown when no item has that label.
        ViewGroup items = (ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(0);
        String label = items.getContext().getString(text);
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i) instanceof TextView && label.equals(((TextView) items.getChildAt(i)).getText().toString()))
                return items.getChildAt(i);
        throw new AssertionError("no menu item " + label);
    }

    static List<String> rows(projectsBrowser b) {
        List<String> out = new ArrayList<>();
        // Each row's label is taken from the name of its project folder.
        for (int i = 0; i < b.adapter.getCount(); i++) out.add(b.adapter.getItem(i).projectDir.getName());
        return out;
    }

    /**
     * Builds a fresh row view with no convertView, so clicks on it reach the adapter's listeners
     * for that position.
     */
    static View row(projectsBrowser b, int i) { return b.adapter.getView(i, null, b.holder); }

    /** Every object's saved state, in z-order. */
    static List<Bundle> objects(MainActivity a) {
        // bundleObjects fills objectsIds with ids in z-order and objectsBundle with each object's
        // bundle under its id.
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
        // A saved project is a folder under presets named after it, holding data.plab and a
        // thumbnail no wider than 256 px.
        assertTrue(new File(app.getFilesDir(), "presets/beta/data.plab").exists());
        assertTrue(BitmapFactory.decodeFile(new File(app.getFilesDir(), "presets/beta/thumb").getPath()).getWidth() <= 256);
        // An unsaved text is added so the test can see that opening a project replaces the design.
        addText(a, "Later words");
        projectsBrowser b = browser(a);
        assertEquals(2, b.holder.getCount());
        b.findViewById(R.id.objectBrowser_sort).performClick();             // sort by name, A to Z
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().setItemChecked(projectsBrowser.SORT_NAME_ASC, true);
        tap(YES);
        assertEquals(Arrays.asList("alpha", "beta"), rows(b));
        row(b, 0).findViewById(R.id.project_share).performClick();           // share alpha as .plp
        // Sharing writes a .plp copy into Downloads and sends it as a FileProvider Uri.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "alpha.plp").isFile());
        Uri uri = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.nordevio.imagetools.pixellab.fileprovider", uri.getAuthority());
        row(b, 0).findViewById(R.id.project_delete).performClick();          // delete alpha
        tap(YES);
        // A deleted project keeps its folder with a deleted marker file, and the browser leaves it
        // out.
        assertTrue(new File(app.getFilesDir(), "presets/alpha/deleted").exists());
        assertEquals(Arrays.asList("beta"), rows(b));
        row(b, 0).performClick();                                           // open beta
        tap(YES); // replace the design
        // Only the saved words remain, so the unsaved "Later words" was replaced.
        assertEquals(Arrays.asList("Project words"), words(a));
        assertFalse(b.isShowing());
        addText(a, "Changed");                                               // Save changes overwrites beta
        a.findViewById(R.id.action_save).performClick();
        menuItem(a.saveMenu, R.string.save_changes).performClick();
        idle();
        // Save changes writes back into the project opened last, beta.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "presets/beta/data.plab").toPath())).contains("Changed"));
    }

    @Test
    public void autosaveBrowserRecoveryAndRecreate() throws Exception {
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.nordevio.imagetools.pixellab.tedpermissionprovider");
        // The controller is kept, unlike with MainLauncher, so the activity can be recreated
        // below.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        MainActivity a = c.get();
        addText(a, "Auto words");
        File save = autosave();
        assertTrue(new File(save, "data.plab").exists() && new File(save, "valid").exists());
        c.recreate();                                                         // e.g. rotation
        idle();
        a = c.get();
        assertEquals(Arrays.asList("Auto words"), words(a));
        addText(a, "Unsaved");
        // Action 77 opens the autosave list; picking row 0 and confirming loads it, dropping
        // "Unsaved".
        a.doActionFor(77);                                                   // autosave browser
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        tap(YES);
        assertEquals(Arrays.asList("Auto words"), words(a));
        // the process ends without the user's exit: the next start offers the newest autosave
        MainActivity next = MainLauncher.launch();
        tap(YES);
        assertEquals(Arrays.asList("Auto words"), words(next));
    }

    /** Lets the auto-save timer run; returns the one autosave folder it wrote. */
    File autosave() throws InterruptedException {
        // Moves the main looper's clock on 60 s so the delayed auto-save timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idle();
        // Only folders count, and exactly one must exist.
        File[] saves = autosaveDir().listFiles(File::isDirectory);
        assertEquals(1, saves.length);
        return saves[0];
    }

    @Test
    public void savedProjectAndItsPlpFileReopenWithTheSameObjects() throws Exception {
        MainActivity a = MainLauncher.launch();
        allow();
        addText(a, "First");
        addText(a, "Second");
        // setX moves the current text, "Second", to x = 7.
        a.textContain.getCurrentText().setX(7);                             // dragged aside
        // A third default text becomes current before the state is captured.
        a.doActionFor(1);                                                    // a third, default text
        List<Bundle> before = objects(a);
        saveProject(a, "trip");
        // An extra text is added so the reopen must visibly replace the design.
        a.doActionFor(1);
        row(browser(a), 0).performClick();
        tap(YES);
        assertSameObjects(before, objects(a));
        for (int i = 0; i < 3; i++)                                          // only the current one is selected
            assertEquals(i == 2, a.textContain.texts.valueAt(i).isSelected());
        projectsBrowser b = browser(a);
        row(b, 0).findViewById(R.id.project_share).performClick();          // Downloads/trip.plp
        // The .plp file is opened twice: first choosing to keep it as a project (Yes), then to
        // open it only (the negative button).
        for (boolean keep : new boolean[]{true, false}) {
            a.doActionFor(1);
            // b is still the browser from before the share; its open button shows the file
            // chooser.
            b.findViewById(R.id.objectBrowser_open).performClick();         // pick it in the file chooser
            idle();
            chooserRow((FileChooserDialog) ShadowDialog.getLatestDialog(), "trip.plp").performClick();
            tap(keep ? YES : DialogInterface.BUTTON_NEGATIVE);   // open and keep / open only
            tap(YES); // replace the design
            assertSameObjects(before, objects(a));
            b = browser(a);
        }
        List<String> kept = rows(b);
        Collections.sort(kept);
        // Keeping added trip_1 next to trip; the open-only round left trip_2 marked deleted, so
        // the list shows just these two.
        assertEquals(Arrays.asList("trip", "trip_1"), kept);                 // "open only" kept nothing
        assertTrue(new File(app.getFilesDir(), "presets/trip_2/deleted").exists());
    }

    static projectsBrowser browser(MainActivity a) {
        // Action 75 opens the projects browser as the newest dialog.
        a.doActionFor(75);
        return (projectsBrowser) ShadowDialog.getLatestDialog();
    }

    static View chooserRow(FileChooserDialog fc, String name) {
        // The dialog's custom view holds a layout whose second child is the file list; only rows
        // already laid out as children are searched.
        ViewGroup layout = (ViewGroup) ((ViewGroup) fc.findViewById(android.R.id.custom)).getChildAt(0);
        RecyclerView list = (RecyclerView) layout.getChildAt(1);                 // under the path line
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.item_name_textview);
            if (name.equals(t.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void recoveryOffersNewestValidAutosaveOnlyAfterUncleanExit() throws Exception {
        MainActivity a = MainLauncher.launch();
        addText(a, "Old words");
        File save = autosave();
        String data = new String(Files.readAllBytes(new File(save, "data.plab").toPath()), "UTF-8");
        // Three autosave folders whose names sort in this order; the last is the newest and has no
        // valid marker.
        String[][] made = {{"1700000001", "Old words", "valid"}, {"1700000002", "New words", "valid"},
                {"1700000003", "Unfinished", ""}};                           // the newest has no 'valid'
        for (String[] m : made) {
            File dir = new File(autosaveDir(), m[0]);
            dir.mkdirs();
            // Each folder gets the real autosave data with the words swapped, so the one that
            // loads can be told by its text.
            Files.write(new File(dir, "data.plab").toPath(), data.replace("Old words", m[1]).getBytes("UTF-8"));
            if (!m[2].isEmpty()) new File(dir, m[2]).createNewFile();
        }
        // The real autosave is removed so only the three made folders remain.
        MainActivity.deleteDir(save);
        a.doActionFor(77);                                                   // the browser lists the valid two
        // The folder without a valid marker is left out, leaving two rows.
        assertEquals(2, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        MainActivity next = MainLauncher.launch();                           // unclean exit: prompt
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(YES);
        // The newest valid folder is the one restored.
        assertEquals(Arrays.asList("New words"), words(next));
        // Back followed by Yes is the clean exit.
        next.onBackPressed();                                                // clean exit: Yes
        tap(YES);
        ShadowDialog.reset();
        MainLauncher.launch();
        // After a clean exit no recovery prompt appears and the autosave folder is gone.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(autosaveDir().exists());
    }
}
