/*
 * Tests ZoomWidget and FileChooserDialog under Robolectric. ev builds synthetic multi-finger
 * MotionEvents. The zoom test lays a 100×100 child inside a 200×200 widget, zooms, pans and
 * pinches, and reads the child-local position of the last ACTION_DOWN from got. The chooser test
 * builds a folder tree in the cache directory. It reads the names bound by the dialog's
 * RecyclerView adapter, then clicks rows and the positive button, and checks what the listener
 * received.
 */
package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.nordevio.imagetools.pixellab.controls.filePicker.FileChooserDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.util.*;

/** ZoomWidget maps touches back to its child after zoom/pan; FileChooserDialog lists only folders and asked files. */
@RunWith(RobolectricTestRunner.class)
public class widgetsTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * got[0] and got[1] hold the child-local x and y of the last ACTION_DOWN the child received;
     * NaN in got[0] means no touch arrived.
     */
    final float[] got = new float[2];

    /**
     * Builds one pointer per (x,y) pair, with ids 0..n−1 in order. Pointer-down and pointer-up
     * actions must already carry the pointer index in the action bits.
     */
    static MotionEvent ev(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (props[i] = new MotionEvent.PointerProperties()).id = i;
            (coords[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomWidgetMapsTouchToChildAfterZoomAndPan() {
        // The child records only ACTION_DOWN positions and returns true so it keeps receiving the
        // rest of the gesture.
        View child = new View(ctx) {
            @Override public boolean onTouchEvent(MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { got[0] = e.getX(); got[1] = e.getY(); }
                return true;
            }
        };
        ZoomWidget zw = new ZoomWidget(ctx);
        zw.addView(child, new FrameLayout.LayoutParams(100, 100));
        // Exact measure and layout give the child its 100×100 box at the top left before setChild,
        // so the zoom centre (50,50) is known.
        int spec = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        zw.measure(spec, spec);
        zw.layout(0, 0, 200, 200);
        zw.setChild(child);
        zw.setZoomLevel(2f);   // about the child's centre (50,50): (100,100) is 25 child px past it
        zw.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
        // At zoom 2, screen x 100 is 50 screen px past the centre, which is 25 child px, so 50 +
        // 25 = 75.
        assertEquals(75f, got[0], 0.01f);
        zw.toggleZoom(true);   // one-finger pan by (20,10), then a pinch on (100,100), span 20 -> 40
        got[0] = Float.NaN;
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int shift1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        zw.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
        // A pan of (20,10) moves child (75,75) under screen (120,110), so screen (100,100) now
        // shows child (75 − 20/2, 75 − 10/2) = (65,70).
        zw.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 120, 110));
        zw.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 120, 110));
        zw.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 80, 100));
        zw.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | shift1, 80, 100, 120, 100));
        // Both fingers move twice as far from the focus (100,100), so the zoom doubles from 2 to 4
        // while (65,70) stays under the focus.
        zw.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 60, 100, 140, 100));
        zw.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP | shift1, 60, 100, 140, 100));
        zw.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 60, 100));
        // got[0] was set to NaN before the gestures, and it is still NaN, so zoom mode kept every
        // event from the child.
        assertTrue("the child got a touch in zoom mode", Float.isNaN(got[0]));
        assertEquals(4f, zw.getZoomFactor(), 0.001f);
        // Child point (65,70) (50 + 30/2, 50 + 40/2) stays under (100,100); 20 px right at zoom 4 is 5 px.
        zw.toggleZoom(false);
        zw.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 120, 100));
        // x: 65 + 20/4 = 70. y: screen 100 is the focus row, which shows child y 70.
        assertEquals(70f, got[0], 0.01f);
        assertEquals(70f, got[1], 0.01f);
    }

    /**
     * Depth-first search for the first RecyclerView in the view tree; returns null if there is
     * none.
     */
    static RecyclerView findList(View v) {
        RecyclerView r = v instanceof RecyclerView ? (RecyclerView) v : null;
        for (int i = 0; r == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            r = findList(((ViewGroup) v).getChildAt(i));
        return r;
    }

    // The names of the rows the dialog binds; their views go to rowViews.
    static List<String> rows(FileChooserDialog dlg, List<View> rowViews) {
        // The dialog must have been created so its window already holds the list.
        RecyclerView.Adapter a = findList(dlg.getWindow().getDecorView()).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) {
            // Each row gets a holder created and bound directly, inside a throwaway FrameLayout
            // parent, so every position is read, including rows not laid out on screen.
            RecyclerView.ViewHolder h = a.createViewHolder(new FrameLayout(dlg.getContext()), a.getItemViewType(i));
            a.bindViewHolder(h, i);
            names.add(((TextView) h.itemView.findViewById(R.id.item_name_textview)).getText().toString());
            rowViews.add(h.itemView);
        }
        return names;
    }

    @Test
    public void fileChooserListsFoldersAndAskedExtensionOnly() throws Exception {
        // The folder holds a subfolder and four files. Only "a.plp" and "d.plp" should match
        // "plp": "b.txt" and "c.plp.bak" have other final extensions.
        File dir = new File(ctx.getCacheDir(), "chooser"), sub = new File(dir, "sub");
        sub.mkdirs();
        for (String n : new String[]{"a.plp", "b.txt", "c.plp.bak", "d.plp"}) new File(dir, n).createNewFile();
        for (String n : new String[]{"x.ttf", "y.otf"}) new File(sub, n).createNewFile();
        // Shadows the field: slot 0 takes the file picked in file mode, and slot 1 takes the
        // folder reported by onSelectFiles.
        final Object[] got = new Object[2];
        FileChooserDialog.ChooserListener l = new FileChooserDialog.ChooserListener() {
            @Override public void onFileSelected(File file) { got[0] = file; }
            @Override public void onSelectFiles(String currentDir, ArrayList<File> selected) { got[1] = currentDir; }
        };
        int icon = android.R.drawable.ic_menu_save;
        FileChooserDialog files = new FileChooserDialog(ctx, FileChooserDialog.ChooserType.FILE_CHOOSER, "t", null,
                dir.getAbsolutePath(), new String[]{"plp"}, icon, icon, l);
        // create() builds the dialog's views and list without showing it.
        files.create();
        List<View> views = new ArrayList<>();  // rows: "..", folders, then files, each by name
        assertEquals(Arrays.asList("..", "sub", "a.plp", "d.plp"), rows(files, views));
        // Row 3 is "d.plp"; clicking a file row passes that file to onFileSelected.
        views.get(3).performClick();
        assertEquals(new File(dir, "d.plp"), got[0]);
        // Directory mode with a "ttf" filter; files are still listed, but only if they match.
        FileChooserDialog dirs = new FileChooserDialog(ctx, FileChooserDialog.ChooserType.DIRECTORY_CHOOSER, null, "add",
                dir.getAbsolutePath(), new String[]{"ttf"}, icon, icon, l);
        dirs.create();
        views.clear();
        rows(dirs, views);
        // Row 1 is "sub". Clicking a folder row opens it, which is why the rows are read again
        // next.
        views.get(1).performClick();   // into "sub"
        // "y.otf" is left out by the "ttf" filter.
        assertEquals(Arrays.asList("..", "x.ttf"), rows(dirs, new ArrayList<View>()));
        dirs.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper, so the listener has been called
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sub.getAbsolutePath(), got[1]);
    }
}
