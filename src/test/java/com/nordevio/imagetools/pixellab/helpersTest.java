/*
 * Tests the save-format helpers under Robolectric: BundleJSONConverter between Bundle and JSON,
 * GradientFill's "v2" text form, and ImageSource's Bundle form. throughFile repeats what saving
 * does, turning the bundle into JSON text and parsing it back. So every value must survive as
 * plain text, and type detail a live JSONObject would keep is lost. The tests check types,
 * nesting, empty values, skipped keys, defaults for null or bad input, and that re-encoding gives
 * the same string.
 */
package com.nordevio.imagetools.pixellab;

import android.graphics.Color;
import android.os.Bundle;

import com.nordevio.imagetools.pixellab.ImageInfo.ImageSource;
import com.nordevio.imagetools.pixellab.undo.HistoryType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class helpersTest {

    /** what saving a project does: bundle -> JSON text -> bundle */
    private static Bundle throughFile(Bundle b) throws Exception {
        // Printing to text and re-parsing makes the converter rebuild ints, booleans, lists and
        // nested bundles from JSON values alone.
        String text = BundleJSONConverter.convertToJSON(b).toString();
        return BundleJSONConverter.convertToBundle(new JSONObject(text));
    }

    @Test
    public void bundleJsonRoundTrip() throws Exception {
        // A shape-like bundle two levels deep. Its numbers are stored as strings and must stay
        // strings. Its list holds a comma, a space and an empty entry. It also has an empty nested
        // bundle.
        Bundle inner = new Bundle();
        inner.putString("shapeWidth", "120.5");
        inner.putString("shapeReference", "42");
        inner.putStringArrayList("PtD", new ArrayList<>(Arrays.asList("1,2", "a b", "")));
        inner.putBundle("empty", new Bundle());
        Bundle objects = new Bundle();
        objects.putBundle("42", inner);

        Bundle b = new Bundle();
        b.putInt("bgType", 2);
        b.putInt("bgColor", Color.BLACK);
        b.putBoolean("bgPhotoV2", true);
        b.putBoolean("effectVignetteEnabled", false);
        b.putString("bgGradientV2", new GradientMaker.GradientFill().convertToStringV2());
        b.putStringArrayList("objectsIds", new ArrayList<>(Arrays.asList("42")));
        // An empty list must come back as an empty list, not be dropped or become null (checked
        // below).
        b.putStringArrayList("none", new ArrayList<String>());
        b.putBundle("objectsBundle", objects);
        b.putSerializable("histType", HistoryType.bg_action); // not for files: skipped, no failure

        Bundle r = throughFile(b);
        assertEquals(2, r.getInt("bgType"));
        // Color.BLACK is 0xFF000000, a negative int, so this checks that the sign survives. With
        // default 0, a missing key would also fail.
        assertEquals(Color.BLACK, r.getInt("bgColor", 0));
        assertTrue(r.getBoolean("bgPhotoV2"));
        assertTrue(r.containsKey("effectVignetteEnabled"));
        // The default true makes sure a stored false is read back, not merely a missing key; the
        // line before checks that the key was kept at all.
        assertFalse(r.getBoolean("effectVignetteEnabled", true));
        assertEquals(b.getString("bgGradientV2"), r.getString("bgGradientV2"));
        assertEquals(Arrays.asList("42"), r.getStringArrayList("objectsIds"));
        assertEquals(0, r.getStringArrayList("none").size());
        assertFalse(r.containsKey("histType"));

        Bundle rInner = r.getBundle("objectsBundle").getBundle("42");
        assertNotNull(rInner);
        assertEquals("120.5", rInner.getString("shapeWidth"));
        assertEquals("42", rInner.getString("shapeReference"));
        // Order, commas, spaces and the empty string must all come through unchanged.
        assertEquals(Arrays.asList("1,2", "a b", ""), rInner.getStringArrayList("PtD"));
        assertNotNull(rInner.getBundle("empty"));
        assertTrue(rInner.getBundle("empty").isEmpty());

        // Null input gives null in both directions rather than an empty result.
        assertNull(BundleJSONConverter.convertToBundle(null));
        assertNull(BundleJSONConverter.convertToJSON(null));
    }

    @Test
    public void gradientStringRoundTrip() {
        // Type 3, with a start colour at alpha 0x80 and an opaque blue end.
        GradientMaker.GradientFill g = new GradientMaker.GradientFill(3, 0x80FF0000, Color.BLUE);
        String s = g.convertToStringV2();
        GradientMaker.GradientFill back = new GradientMaker.GradientFill(s);
        assertEquals(3, back.getType());
        assertEquals(0x80FF0000, back.getStartColor());
        assertEquals(Color.BLUE, back.getEndColor());
        // True because the start colour's alpha is below FF.
        assertTrue(back.hasAlpha());
        assertEquals(s, back.convertToStringV2());
        // Re-encoding and copying both give the identical string.
        assertEquals(s, back.copy().convertToStringV2());

        // a hand written (asset) string with three stops comes back unchanged
        String asset = "v2;5;FFFF0000@0.0;FF00FF00@0.25;FF0000FF@1.0";
        assertEquals(asset, new GradientMaker.GradientFill(asset).convertToStringV2());
        // Parsing normalises stops: "#00FF00" becomes opaque "FF00FF00", and positions "0" and "1"
        // are written as "0.0" and "1.0".
        assertEquals("v2;2;FF00FF00@0.0;FF0000FF@1.0",
                new GradientMaker.GradientFill("v2;2;#00FF00@0;FF0000FF@1").convertToStringV2());

        // Null and unparsable strings both fall back to the no-argument default fill.
        String def = new GradientMaker.GradientFill().convertToStringV2();
        assertEquals(def, new GradientMaker.GradientFill((String) null).convertToStringV2());
        assertEquals(def, new GradientMaker.GradientFill("garbage;;x").convertToStringV2());
    }

    @Test
    public void imageSourceBundleRoundTrip() throws Exception {
        // A plain path gives source type "local_file" under the keys "imgSrcPath" and
        // "imgSrcSourceType".
        ImageSource local = new ImageSource("/data/x/img.png");
        Bundle lb = local.toBundle();
        assertEquals("/data/x/img.png", lb.getString("imgSrcPath"));
        assertEquals("local_file", lb.getString("imgSrcSourceType"));

        // With the flag set to true, the source type becomes "assets".
        ImageSource sticker = new ImageSource("stickers/cat", true);
        Bundle holder = new Bundle();
        holder.putBundle("shapeImageSrc", sticker.toBundle());
        // The source is nested under "shapeImageSrc", as inside a shape bundle, and restored after
        // passing through JSON text.
        ImageSource back = new ImageSource(throughFile(holder).getBundle("shapeImageSrc"));
        assertEquals("assets", sticker.toBundle().getString("imgSrcSourceType"));
        assertEquals(ImageSource.SourceType.assets, back.getSourceType());
        assertTrue(back.isAssetFolder());
        assertEquals("stickers/cat", back.getPath());
        assertTrue(new ImageSource(local.toBundle()).compare(local));

        // checkValid is false for a null bundle, for the bundle of an empty ImageSource, and for
        // an unknown source type name.
        assertFalse(new ImageSource((Bundle) null).checkValid());
        assertFalse(new ImageSource(new ImageSource().toBundle()).checkValid());
        Bundle bad = new Bundle();
        bad.putString("imgSrcSourceType", "no_such_type");
        bad.putString("imgSrcPath", "p");
        assertFalse(new ImageSource(bad).checkValid());
    }
}
