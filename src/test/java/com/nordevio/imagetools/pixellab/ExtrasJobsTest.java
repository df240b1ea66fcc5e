/*
 * Robolectric tests that drive MainActivity through real clicks, dialogs and synthetic touch
 * events to check pinch zoom and pan, the grid panel with its snapping, fullscreen, images
 * arriving by VIEW or SEND intents, and the main menu's extra items. Each test starts the
 * activity, acts through the shared helpers at the bottom and then reads views, started intents or
 * rendered pixels. The helpers turn intentions into platform calls: click and menuClick perform
 * clicks and drain the main looper, gesture and event build one- or two-finger MotionEvents, drag
 * aims a finger at an object's on-screen centre, and settle waits for background work. The static
 * appDefault.isPremium flag is reset before every test, and writePng and the Sender provider share
 * one temporary folder.
 */
package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.controls.widgets.ZoomButton;
import com.nordevio.imagetools.pixellab.controls.widgets.slider_ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.function.Predicate;

/** Jobs 16-18: zoom, grid and fullscreen; an image sent from another app; the main menu's extras. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasJobsTest {

    @Before
    public void resetStatics() {
        // The flag is static and lives for the whole JVM, so it is cleared before each test; a
        // test that set it would otherwise change the next test's menu and checks.
        appDefault.isPremium = false;
    }

    // ---- job 16
    @Test
    public void zoomGridAndFullscreen() throws Exception {
        MainActivity a = MainLauncher.launch();
        ZoomButton zoomButton = a.findViewById(R.id.zoom_button);
        // Child 1 toggles zoom mode and child 0 resets; while the mode is on, the zoom widget
        // takes the touches instead of the objects.
        click(zoomButton.getChildAt(1));                      // zoom mode on
        View zw = a.zoomWidget;                               // two fingers spread from 100 to 200 px apart
        // With half 50 and spread 50 the fingers start at width/2 - 50 and width/2 + 50, so 100 px
        // apart around the centre, and end at width/2 - 100 and width/2 + 100, so 200 px apart,
        // which gives a factor of 200 / 100 = 2.
        gesture(zw, 0, 0, 50, 50, zw.getWidth() / 2f - 50, zw.getHeight() / 2f);
        assertEquals(2f, a.zoomWidget.getZoomFactor(), 0.01f);
        // half 0 gives a single pointer that starts at (10, 10) and moves 30 px right, and the
        // expected translation is those same 30 px.
        gesture(zw, 30, 0, 0, 0, 10, 10);                     // one finger pans
        assertEquals(30f, a.workingArea.getTranslationX(), 0.01f);
        assertEquals(View.VISIBLE, zoomButton.getChildAt(0).getVisibility());
        click(zoomButton.getChildAt(0));                      // reset
        assertEquals(1f, a.zoomWidget.getZoomFactor(), 0f);
        assertEquals(0f, a.workingArea.getTranslationX(), 0f);
        click(zoomButton.getChildAt(1));                      // zoom mode off

        click(a.findViewById(R.id.action_grid));
        assertEquals(View.VISIBLE, a.gridPanel.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.grid_float_panel).getVisibility());
        // The reset dialog asks for a count of horizontal and of vertical lines; 1 and 0 should
        // give a single horizontal line at half height.
        click(a.findViewById(R.id.grid_reset));               // one horizontal line, no vertical
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.guide_new_h)).setText("1");
        ((EditText) dlg.findViewById(R.id.guide_new_v)).setText("0");
        click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        int w = a.gridPanel.getWidth(), h = a.gridPanel.getHeight();
        assertEquals(0f, a.gridPanel.distanceToMarker(true, h / 2f), 0.5f);
        // Float.MAX_VALUE is what the panel returns when there is no vertical line at all to
        // measure to.
        assertEquals(Float.MAX_VALUE, a.gridPanel.distanceToMarker(false, 0), 0f);

        click(a.findViewById(R.id.grid_settings));            // selection mode shows the line tools
        assertEquals(View.VISIBLE, a.findViewById(R.id.grid_setting_holder).getVisibility());
        click(a.findViewById(R.id.grid_add_v));
        click(a.findViewById(R.id.grid_pos));
        dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((slider_ui) find(dlg.getWindow().getDecorView(), v -> v instanceof slider_ui)).setBarValue(25);
        click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0f, a.gridPanel.distanceToMarker(false, w * 0.25f), 0.5f);
        // Removing the selected vertical line leaves none again, so the distance goes back to
        // Float.MAX_VALUE.
        click(a.findViewById(R.id.grid_rem));
        assertEquals(Float.MAX_VALUE, a.gridPanel.distanceToMarker(false, 0), 0f);
        click(a.findViewById(R.id.grid_settings));            // selection off: touches reach the objects

        // a text dragged to 3 px above the line with its top edge lands on it
        TextComponent text = addText(a);
        // dy puts the text's top edge 3 px above the line at h/2; at zoom 1 screen and design
        // pixels match, so snapping has to pull it the last 3 px.
        float dy = h / 2f - 3 - text.getY();
        drag(a, text, 0, dy);
        assertEquals(h / 2f, text.getY(), 0.01f);

        menuClick(a, R.string.fullscreen_set);
        assertEquals(View.GONE, a.findViewById(R.id.main_topBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.toolsPanel).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.exit_fscreen).getVisibility());
        // In fullscreen the square working area is scaled through the zoom factor, so its width
        // times the factor should match the screen within 1 px.
        View screen = a.findViewById(R.id.content);                  // the square canvas fills the screen's width
        assertEquals(screen.getWidth(), a.workingArea.getWidth() * a.zoomWidget.getZoomFactor(), 1f);
        click(a.findViewById(R.id.exit_fscreen));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_topBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.exit_fscreen).getVisibility());
        assertEquals(1f, a.zoomWidget.getZoomFactor(), 0f);
    }

    // ---- job 17
    @Test
    public void imageSentFromAnotherAppBecomesTheBackground() throws Exception {
        // the sending app shares its file through its own provider
        File png = writePng("sent.png");
        Robolectric.setupContentProvider(Sender.class, Sender.AUTHORITY);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + Sender.AUTHORITY + "/" + png.getName()))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The SEND intent carries the image as EXTRA_STREAM, and the activity is expected to show
        // a cropper dialog before it uses the image.
        MainActivity a = launch(send);
        Dialog cropper = ShadowDialog.getLatestDialog();
        assertTrue(cropper.isShowing());
        click(cropper.findViewById(R.id.crop_ok));
        // The crop result is applied off the click, so settle lets the decode and the redraw
        // finish before the pixels are read.
        settle();
        assertBackgroundShowsPng(a);
    }

    // ---- job 18
    @Test
    public void menuExtras() throws Exception {
        MainActivity a = MainLauncher.launch();

        menuClick(a, R.string.action_about);
        TextView credit = ShadowDialog.getLatestDialog().findViewById(R.id.CreditText);
        assertEquals(View.VISIBLE, credit.getVisibility());
        assertTrue(credit.getText().toString().contains("DejaVu"));

        // the host has an e-mail app
        ComponentName mailApp = new ComponentName("org.mail", "org.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a host activity that answers SENDTO with the mailto scheme and DEFAULT
        // category, so intent resolution through the package manager finds a match.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        menuClick(a, R.string.action_feedback);
        Dialog contact = ShadowDialog.getLatestDialog();
        assertTrue(contact instanceof ContactDialog);
        ((EditText) contact.findViewById(R.id.contact_dialog_content)).setText("The grid lines are hard to see.");
        click(contact.findViewById(R.id.contact_dialog_ok));
        // getNextStartedActivity returns the started intents oldest first, so this is the one the
        // feedback dialog's OK started.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals(Uri.parse("mailto:"), started.getData());
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).contains("The grid lines are hard to see."));
        assertFalse(contact.isShowing());

        menuClick(a, R.string.action_tutorials);
        started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The tutorials item opens the URL held in that string resource with ACTION_VIEW.
        assertEquals(a.getString(R.string.youtube_tutorials), started.getDataString());

        menuClick(a, R.string.action_remove_ads);
        // settle gives any billing callback time to run; the premium flag must still be false
        // afterwards.
        settle();
        assertFalse(appDefault.isPremium);

        menuClick(a, R.string.action_exit);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(a.isFinishing());
        // The activity must not be finishing before the confirm dialog's positive button and must
        // be finishing after it.
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(a.isFinishing());
    }

    // ---- rules

    @Test
    public void snappingOnlyWhileTheGridIsOnWithSnapEnabled() throws Exception {
        MainActivity a = MainLauncher.launch();
        TextComponent text = addText(a);
        // The text is first dragged to 3 px above that line while the grid is hidden, so it must
        // stay exactly there.
        float line = a.workingArea.getHeight() / 3f;          // the default grid's first horizontal line
        drag(a, text, 0, line - 3 - text.getY());
        assertEquals(line - 3, text.getY(), 0.01f);           // grid hidden: no snap
        click(a.findViewById(R.id.action_grid));
        click(a.findViewById(R.id.grid_snap));                // snap off
        assertFalse(a.findViewById(R.id.grid_snap).isSelected());
        // With snap off a 1 px drag lands at line - 2; once snap is on, the next 1 px drag from
        // line - 2 is caught and set on the line.
        drag(a, text, 0, 1);
        assertEquals(line - 2, text.getY(), 0.01f);
        click(a.findViewById(R.id.grid_snap));                // snap on
        drag(a, text, 0, 1);
        assertEquals(line, text.getY(), 0.01f);
        // The 25 px move is spread over four steps of 6.25 px, and the text must end at line + 25,
        // so the line must not hold it once it moves away.
        drag(a, text, 0, 25);                                 // slowly off the line, far from the others
        assertEquals(line + 25, text.getY(), 0.01f);
    }

    @Test
    public void zoomedCanvasMapsTheFingerToTheObject() throws Exception {
        MainActivity a = MainLauncher.launch();
        TextComponent text = addText(a);
        ZoomButton zoomButton = a.findViewById(R.id.zoom_button);
        click(zoomButton.getChildAt(1));
        View zw = a.zoomWidget;
        // half 40 and spread 40 take the fingers from 80 px to 160 px apart, a factor of 2.
        gesture(zw, 0, 0, 40, 40, zw.getWidth() / 2f - 40, zw.getHeight() / 2f);
        // The factor must survive turning zoom mode off, so the following drag works on a canvas
        // at zoom 2.
        click(zoomButton.getChildAt(1));                      // zoom mode off: touches reach the objects
        assertEquals(2f, a.zoomWidget.getZoomFactor(), 0.01f);
        float x0 = text.getX();
        int[] before = new int[2], after = new int[2];
        text.getLocationInWindow(before);
        drag(a, text, 40, 0);
        text.getLocationInWindow(after);
        // drag moves 40 screen px, and at zoom 2 those are 40 / 2 = 20 design px added to the
        // text's x.
        assertEquals(x0 + 20, text.getX(), 0.01f);            // 40 screen px are 20 design px at zoom 2
        assertEquals(before[0] + 40, after[0], 1);            // and the text stays under the finger
    }

    @Test
    public void sentImageIntents() throws Exception {
        // The file is opened through a file Uri here rather than the provider; VIEW carries it as
        // the intent's data, not EXTRA_STREAM.
        Uri png = Uri.fromFile(writePng("viewed.png"));       // VIEW (and EDIT) bring the image as data
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(png, "image/png"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.crop_ok));
        settle();
        assertBackgroundShowsPng(a);

        // Clearing the latest dialog first makes sure the cropper left from the first launch
        // cannot show up in the null check below.
        ShadowDialog.reset();                                 // not an image: the default preset, no cropper
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void removeAdsNeverMakesTheUserPremium() throws Exception {
        MainActivity a = MainLauncher.launch();
        menuClick(a, R.string.action_remove_ads);
        // Two clicks in a row check that repeating the request still does not grant premium.
        menuClick(a, R.string.action_remove_ads);
        settle();
        assertFalse(appDefault.isPremium);
        assertEquals(View.VISIBLE, menuItem(a, R.string.action_remove_ads).getVisibility());
        // the next start (and its purchases query on resume) still finds no purchase
        a.finish();
        MainActivity b = MainLauncher.launch();
        assertFalse(appDefault.isPremium);
        assertEquals(View.VISIBLE, menuItem(b, R.string.action_remove_ads).getVisibility());
    }

    // ---- helpers

    static MainActivity launch(Intent intent) throws InterruptedException {
        // Registers the permission library's provider under the app's authority before the
        // activity is built, so it is there when startup reaches it.
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.nordevio.imagetools.pixellab.tedpermissionprovider");
        // setup runs create, start and resume and makes the activity visible before its views are
        // read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms give worker threads about a second of real time, and each round
        // drains the main looper so results they post back are run; a single idle would miss
        // results arriving later.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A tap; the dialog's button handler and the layout pass run after it. */
    static void click(View v) {
        // performClick returns true only when a click listener was called, so the assert catches
        // clicks on views that ignore them.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the top bar's menu and clicks the item with that text. */
    static void menuClick(MainActivity a, int stringId) {
        // The menu button opens the popup held in mainMenu, whose content view menuItem then
        // searches.
        click(a.findViewById(R.id.action_menu));
        click(menuItem(a, stringId));
    }

    static View menuItem(MainActivity a, int stringId) {
        // Items are matched by their visible text; contentEquals compares the string with the
        // CharSequence that getText returns.
        return find(a.mainMenu.getContentView(), v -> v instanceof TextView
                && a.getString(stringId).contentEquals(((TextView) v).getText()));
    }

    /**
     * A depth-first search that checks a view before its children and returns the first match, or
     * null when nothing matches.
     */
    static View find(View v, Predicate<View> test) {
        if (test.test(v))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), test);
            if (found != null)
                return found;
        }
        return null;
    }

    static TextComponent addText(MainActivity a) throws InterruptedException {
        // The add action makes the new text the current one, which is what is returned after
        // settling.
        a.doActionFor(appActionConstants.ACTION_TEXT_ADD);
        settle();
        return a.textContain.getCurrentText();
    }

    /** A finger dragged through the window from the middle of the object's on-screen box by dx, dy screen px. */
    static void drag(MainActivity a, View object, float dx, float dy) {
        int[] loc = new int[2];
        object.getLocationInWindow(loc);
        float zoom = a.zoomWidget.getZoomFactor();
        // Events go to the decor view so they take the same path as a real touch; width and height
        // are unscaled, so they are multiplied by the zoom to reach the centre of the box drawn on
        // screen, for example 50 px in from its left edge for a 50 px wide object at zoom 2.
        gesture(a.getWindow().getDecorView(), dx, dy, 0, 0,
                loc[0] + object.getWidth() * zoom / 2, loc[1] + object.getHeight() * zoom / 2);
    }

    /** One finger at (x, y) moved by dx, dy in four steps; with spread > 0 a second one at x + 2 * half moves
     * away from the first until they are 2 * (half + spread) apart. v gets the events in its own coordinates. */
    static void gesture(View v, float dx, float dy, float half, float spread, float x, float y) {
        // A positive half means a second finger is used.
        int n = half > 0 ? 2 : 1;
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 shifted into the action's pointer-index bits, so POINTER_DOWN and
        // POINTER_UP refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        v.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, x, y, half));
        if (n == 2)
            v.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y, half));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(event(t, MotionEvent.ACTION_MOVE, n, x + dx * i / 4 - spread * i / 4, y + dy * i / 4, half + spread * i / 4));
        if (n == 2)
            v.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_UP | second, 2, x + dx - spread, y + dy, half + spread));
        // The final UP carries only the first finger, at its end point.
        v.dispatchTouchEvent(event(t, MotionEvent.ACTION_UP, 1, x + dx - spread, y + dy, half + spread));
        // Draining the looper runs anything the touch handlers posted before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every event shares the down time t and claims t + 10 as its event time; pointer ids run from
     * 0, and pointer i sits 2·half to the right of the first.
     */
    static MotionEvent event(long t, int action, int pointers, float x, float y, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + i * 2 * half;
            coords[i].y = y;
            coords[i].pressure = coords[i].size = 1;
        }
        // The trailing arguments are meta state, button state, x and y precision 1, device id,
        // edge flags, source and flags, all 0.
        return MotionEvent.obtain(t, t + 10, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A 40x40 PNG: left half red, right half blue. */
    static File writePng(String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Canvas c = new Canvas(b);
        // Clipping to x 20 to 40 makes the blue fill cover only the right half over the red
        // background.
        c.clipRect(20, 0, 40, 40);
        c.drawColor(Color.BLUE);
        // The file goes into the Sender folder so the provider can serve it by its name alone.
        File f = new File(Sender.dir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            // PNG is lossless, so the exact red and blue values survive and the background checks
            // can compare colours with equals.
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    static void assertBackgroundShowsPng(MainActivity a) {
        // A quarter and three quarters of the width sample the middle of each flat half, away from
        // the seam where scaling could blend the two colours.
        assertEquals(Color.RED, backgroundPixel(a, 0.25f));
        assertEquals(Color.BLUE, backgroundPixel(a, 0.75f));
    }

    /** The colour the background draws at that fraction of its width, halfway down. */
    static int backgroundPixel(MainActivity a, float x) {
        View bg = a.findViewById(R.id.bg_holder);
        // The background is drawn into an offscreen bitmap of its own size, so the check reads
        // what the view draws, not the screen.
        Bitmap shot = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
        bg.draw(new Canvas(shot));
        return shot.getPixel((int) (bg.getWidth() * x), bg.getHeight() / 2);
    }

    /** The sending app's provider: serves the files of its folder, read-only. */
    public static class Sender extends ContentProvider {
        static final String AUTHORITY = "org.sender.files";

        static File dir() {
            File d = new File(System.getProperty("java.io.tmpdir"), "sender-app");
            // mkdirs runs on every call so the folder exists before writing or opening; it does
            // nothing when the folder is already there.
            d.mkdirs();
            return d;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is opened read-only whatever mode is asked, and is found by the Uri's last
            // path segment within dir().
            return ParcelFileDescriptor.open(new File(dir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Every Uri reports image/png.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
