/*
 * Checks that a CropInfo built from the bundle CropInfo.makeBundle returns gives back the same
 * portion, rotation and circle and flip flags, and that a null bundle means no crop.
 */
package com.nordevio.imagetools.pixellab.Image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropInfoTest {
    @Test
    public void cropSavedInAPresetReadsBackTheSame() {
        // The arguments are the portion rectangle, the rotation, then the circular,
        // horizontal-flip and vertical-flip flags, which the asserts below read back in that
        // order; fractional edges such as 12.5 and 80.25 must survive within 0.001.
        CropInfo info = new CropInfo(CropInfo.makeBundle(new RectF(12.5f, 0f, 80.25f, 100f), 90, true, true, false));
        RectF p = info.getPortion();
        assertEquals(12.5f, p.left, 0.001f);
        assertEquals(0f, p.top, 0.001f);
        assertEquals(80.25f, p.right, 0.001f);
        assertEquals(100f, p.bottom, 0.001f);
        assertEquals(90, info.getRot());
        assertTrue(info.isCircular());
        assertTrue(info.isFlipH());
        assertFalse(info.isFlipV());
    }

    @Test
    public void missingCropBundleMeansTheWholeImage() {
        CropInfo info = new CropInfo(null);
        // With no bundle, the portion is the rectangle 0,0 to 100,100, which is what a whole,
        // uncropped image reads as.
        assertEquals(new RectF(0, 0, 100, 100), info.getPortion());
        assertEquals(0, info.getRot());
    }
}
