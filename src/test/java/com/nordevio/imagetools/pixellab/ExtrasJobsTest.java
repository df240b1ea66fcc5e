package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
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

/** Jobs 16-18: zoom, grid and fullscreen; an image sent from another app; the main menu's extras. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasJobsTest {

    @Before
    public void resetStatics() {
        appDefault.isPremium = false;
    }

    // ---- job 16
    @Test
    public void zoomGridAndFullscreen() throws Exception {
        MainActivity a = MainLauncher.launch();
        ZoomButton zoomButton = a.findViewById(R.id.zoom_button);
        click(zoomButton.getChildAt(1));                  // zoom mode on
        pinch(a.zoomWidget, 50, 100);
        assertEquals(2f, a.zoomWidget.getZoomFactor(), 0.01f);
        assertEquals(View.VISIBLE, zoomButton.getChildAt(0).getVisibility());
        click(zoomButton.getChildAt(0));                  // reset
        assertEquals(1f, a.zoomWidget.getZoomFactor(), 0f);
        click(zoomButton.getChildAt(1));                  // zoom mode off

        click(a.findViewById(R.id.action_grid));
        assertEquals(View.VISIBLE, a.gridPanel.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.grid_float_panel).getVisibility());
        click(a.findViewById(R.id.grid_reset));           // one horizontal line, no vertical
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dlg.findViewById(R.id.guide_new_h)).setText("1");
        ((EditText) dlg.findViewById(R.id.guide_new_v)).setText("0");
        click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        int w = a.gridPanel.getWidth(), h = a.gridPanel.getHeight();
        assertEquals(0f, a.gridPanel.distanceToMarker(true, h / 2f), 0.5f);
        assertEquals(Float.MAX_VALUE, a.gridPanel.distanceToMarker(false, 0), 0f);

        click(a.findViewById(R.id.grid_settings));        // selection mode shows the line tools
        assertEquals(View.VISIBLE, a.findViewById(R.id.grid_setting_holder).getVisibility());
        click(a.findViewById(R.id.grid_add_v));
        click(a.findViewById(R.id.grid_pos));
        dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dlg.getWindow().getDecorView(), slider_ui.class).setBarValue(25);
        click(dlg.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0f, a.gridPanel.distanceToMarker(false, w * 0.25f), 0.5f);
        click(a.findViewById(R.id.grid_rem));
        assertEquals(Float.MAX_VALUE, a.gridPanel.distanceToMarker(false, 0), 0f);
        click(a.findViewById(R.id.grid_settings));        // selection off: touches reach the objects

        // a text dragged to 3 px above the line with its top edge lands on it
        TextComponent text = addText(a);
        float dy = h / 2f - 3 - text.getY();
        drag(a, text, 0, dy);
        assertEquals(h / 2f, text.getY(), 0.01f);

        menuClick(a, R.string.fullscreen_set);
        assertEquals(View.GONE, a.findViewById(R.id.main_topBar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.toolsPanel).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.exit_fscreen).getVisibility());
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
        MainActivity a = launch(send);
        Dialog cropper = ShadowDialog.getLatestDialog();
        assertTrue(cropper.isShowing());
        click(cropper.findViewById(R.id.crop_ok));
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
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.mail", "org.mail.Compose"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.mail", "org.mail.Compose"), filter);
        menuClick(a, R.string.action_feedback);
        Dialog contact = ShadowDialog.getLatestDialog();
        assertTrue(contact instanceof ContactDialog);
        ((EditText) contact.findViewById(R.id.contact_dialog_content)).setText("The grid lines are hard to see.");
        click(contact.findViewById(R.id.contact_dialog_ok));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, started.getAction());
        assertEquals(mail.getData(), started.getData());
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT).contains("The grid lines are hard to see."));
        assertFalse(contact.isShowing());

        menuClick(a, R.string.action_tutorials);
        started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(a.getString(R.string.youtube_tutorials), started.getDataString());

        menuClick(a, R.string.action_remove_ads);
        settle();
        assertFalse(appDefault.isPremium);

        menuClick(a, R.string.action_exit);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(a.isFinishing());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(a.isFinishing());
    }

    // ---- rules

    @Test
    public void snappingOnlyWhileTheGridIsOnWithSnapEnabled() throws Exception {
        MainActivity a = MainLauncher.launch();
        TextComponent text = addText(a);
        float line = a.workingArea.getHeight() / 3f;          // the default grid's first horizontal line
        drag(a, text, 0, line - 3 - text.getY());
        assertEquals(line - 3, text.getY(), 0.01f);           // grid hidden: no snap
        click(a.findViewById(R.id.action_grid));
        click(a.findViewById(R.id.grid_snap));        // snap off
        assertFalse(a.findViewById(R.id.grid_snap).isSelected());
        drag(a, text, 0, 1);
        assertEquals(line - 2, text.getY(), 0.01f);
        click(a.findViewById(R.id.grid_snap));        // snap on
        drag(a, text, 0, 1);
        assertEquals(line, text.getY(), 0.01f);
        drag(a, text, 0, 25);                                 // slowly off the line, far from the others
        assertEquals(line + 25, text.getY(), 0.01f);
    }

    @Test
    public void zoomedCanvasMapsTheFingerToTheObject() throws Exception {
        MainActivity a = MainLauncher.launch();
        TextComponent text = addText(a);
        ZoomButton zoomButton = a.findViewById(R.id.zoom_button);
        click(zoomButton.getChildAt(1));
        pinch(a.zoomWidget, 40, 80);
        click(zoomButton.getChildAt(1));              // zoom mode off: touches reach the objects
        assertEquals(2f, a.zoomWidget.getZoomFactor(), 0.01f);
        float x0 = text.getX();
        int[] before = new int[2], after = new int[2];
        text.getLocationInWindow(before);
        drag(a, text, 40, 0);
        text.getLocationInWindow(after);
        assertEquals(x0 + 20, text.getX(), 0.01f);            // 40 screen px are 20 design px at zoom 2
        assertEquals(before[0] + 40, after[0], 1);            // and the text stays under the finger
        assertTrue(text.isSelected());
    }

    @Test
    public void sentImageIntents() throws Exception {
        Uri png = Uri.fromFile(writePng("viewed.png"));
        MainActivity a = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(png, "image/png"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.crop_ok));
        settle();
        assertBackgroundShowsPng(a);

        ShadowDialog.reset();                                 // not an image: the default preset, no cropper
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        assertEquals(null, ShadowDialog.getLatestDialog());

        a = launch(new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.parse("file:///no/such.png"), "image/png"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.crop_ok));   // nothing to crop
        settle();
        assertEquals(Color.WHITE, backgroundPixel(a, 0.5f));                // the blank design stays
    }

    @Test
    public void removeAdsNeverMakesTheUserPremium() throws Exception {
        MainActivity a = MainLauncher.launch();
        menuClick(a, R.string.action_remove_ads);
        menuClick(a, R.string.action_remove_ads);
        settle();
        assertFalse(appDefault.isPremium);
        assertEquals(View.VISIBLE, findText((ViewGroup) a.mainMenu.getContentView(),
                a.getString(R.string.action_remove_ads)).getVisibility());
        // the next start (and its purchases query on resume) still finds no purchase
        a.finish();
        MainActivity b = MainLauncher.launch();
        assertFalse(appDefault.isPremium);
        assertEquals(View.VISIBLE, findText((ViewGroup) b.mainMenu.getContentView(),
                b.getString(R.string.action_remove_ads)).getVisibility());
    }

    // ---- helpers

    static MainActivity launch(Intent intent) throws InterruptedException {
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.nordevio.imagetools.pixellab.tedpermissionprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** A tap; the dialog's button handler and the layout pass run after it. */
    static void click(View v) {
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the top bar's menu and clicks the item with that text. */
    static void menuClick(MainActivity a, int stringId) {
        click(a.findViewById(R.id.action_menu));
        View item = findText((ViewGroup) a.mainMenu.getContentView(), a.getString(stringId));
        assertNotNull(item);
        click(item);
    }

    static View findText(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView && text.contentEquals(((TextView) c).getText()))
                return c;
            if (c instanceof ViewGroup && findText((ViewGroup) c, text) != null)
                return findText((ViewGroup) c, text);
        }
        return null;
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    static TextComponent addText(MainActivity a) throws InterruptedException {
        a.doActionFor(appActionConstants.ACTION_TEXT_ADD);
        settle();
        return a.textContain.getCurrentText();
    }

    /** A finger drag through the window from the middle of the object's on-screen box, by dx, dy screen px. */
    static void drag(MainActivity a, View object, float dx, float dy) {
        int[] loc = new int[2];
        object.getLocationInWindow(loc);
        float zoom = a.zoomWidget.getZoomFactor();
        float sx = loc[0] + object.getWidth() * zoom / 2, sy = loc[1] + object.getHeight() * zoom / 2;
        View root = a.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        for (int i = 1; i <= 4; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, sx + dx * i / 4, sy + dy * i / 4, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, sx + dx, sy + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers on the widget's centre line spread from span `from` to span `to` (px each side). */
    static void pinch(View v, float from, float to) {
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - from, cy, 0));
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(two(t, MotionEvent.ACTION_MOVE, cx, cy, from + (to - from) * i / 4));
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, cx - to, cy, 0));
    }

    static MotionEvent two(long t, int action, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - half : cx + half;
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(t, t + 50, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A 40x40 PNG: left half red, right half blue. */
    static File writePng(String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.RED);
        c.clipRect(20, 0, 40, 40);
        c.drawColor(Color.BLUE);
        File f = new File(Sender.dir(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    static void assertBackgroundShowsPng(MainActivity a) {
        assertEquals(Color.RED, backgroundPixel(a, 0.25f));
        assertEquals(Color.BLUE, backgroundPixel(a, 0.75f));
    }

    /** The colour the background draws at that fraction of its width, halfway down. */
    static int backgroundPixel(MainActivity a, float x) {
        View bg = a.findViewById(R.id.bg_holder);
        Bitmap shot = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
        bg.draw(new Canvas(shot));
        return shot.getPixel((int) (bg.getWidth() * x), bg.getHeight() / 2);
    }

    /** The sending app's provider: serves the files of its folder, read-only. */
    public static class Sender extends ContentProvider {
        static final String AUTHORITY = "org.sender.files";

        static File dir() {
            File d = new File(System.getProperty("java.io.tmpdir"), "sender-app");
            d.mkdirs();
            return d;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
