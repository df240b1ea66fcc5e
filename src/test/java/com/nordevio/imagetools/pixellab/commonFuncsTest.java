/*
 * Tests the commonFuncs helpers under Robolectric: packing a project folder into a .plp zip and
 * unpacking it, picking a free file name in a folder, and point geometry (rotation, moving along a
 * segment, splitting a cubic Bezier curve). File tests build their input inside the
 * TemporaryFolder rule's directory with write and check contents with read. Geometry tests compare
 * PointF results through assertPoint. They also check that the input points are left unchanged, so
 * each helper must return a new PointF.
 */
package com.nordevio.imagetools.pixellab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class commonFuncsTest {

    /**
     * Tolerance for each coordinate compared in assertPoint; it absorbs float rounding from
     * trigonometry and interpolation, so exact equality is never required.
     */
    private static final float EPS = 1e-4f;

    /**
     * JUnit gives every test a fresh directory and deletes it afterwards, so tests never see each
     * other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent folders are created first so nested names such as "res/x" can be written; if mkdirs
     * fails, the FileOutputStream constructor throws and the test fails there.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
    }

    /**
     * Reads the whole file as UTF-8 so it can be compared exactly with the text given to write.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static void assertPoint(float x, float y, PointF p) {
        assertEquals(x, p.x, EPS);
        assertEquals(y, p.y, EPS);
    }

    @Test
    public void projectZipRoundTripKeepsRelativeLayout() throws Exception {
        File project = tmp.newFolder("myProject");
        write(new File(project, "data.plab"), "{\"a\":1}");
        write(new File(project, "thumb"), "png");
        write(new File(project, "res/x"), "resource");
        // The archive sits outside the project folder, so it cannot end up inside itself. Its
        // "out" folder does not exist yet, so the true result also shows zipFolder copes with a
        // missing parent folder.
        File plp = new File(tmp.getRoot(), "out/myProject.plp");

        assertTrue(commonFuncs.zipFolder(project.getAbsolutePath(), plp.getAbsolutePath()));
        // entries are relative to the project folder: no top folder
        ZipFile zip = new ZipFile(plp);
        // Only file entries are kept, so the check holds whether or not zipFolder also writes
        // directory entries.
        HashSet<String> names = new HashSet<>();
        for (java.util.zip.ZipEntry e : Collections.list(zip.entries()))
            if (!e.isDirectory()) names.add(e.getName());
        zip.close();
        assertEquals(new HashSet<>(Arrays.asList("data.plab", "thumb", "res/x")), names);

        // The destination and its "res" subfolder do not exist yet, so unzipFile must create the
        // folders named in the entry paths.
        File dest = new File(tmp.getRoot(), "presets/myProject");
        commonFuncs.unzipFile(plp, dest);
        assertEquals("{\"a\":1}", read(new File(dest, "data.plab")));
        assertEquals("png", read(new File(dest, "thumb")));
        assertEquals("resource", read(new File(dest, "res/x")));
    }

    @Test
    public void returnAvailableFileKeepsExtension() throws Exception {
        File dir = tmp.newFolder("downloads");
        // A free name comes back unchanged as dir/name, and the call does not create the file.
        assertEquals(new File(dir, "p.plp"), commonFuncs.returnAvailableFile(dir, "p.plp"));
        assertFalse(new File(dir, "p.plp").exists());

        write(new File(dir, "p.plp"), "taken");
        // Once "p.plp" exists, the result is another non-existent file in the same folder whose
        // name still starts with "p" and ends in ".plp", so any added suffix goes before the
        // extension.
        File free = commonFuncs.returnAvailableFile(dir, "p.plp");
        assertFalse(free.exists());
        assertEquals(dir, free.getParentFile());
        assertTrue(free.getName().startsWith("p") && free.getName().endsWith(".plp"));
        assertFalse(free.getName().equals("p.plp"));
    }

    @Test
    public void geometryReturnsNewPointsAndLeavesInputs() {
        PointF p = new PointF(10, 0), c = new PointF(0, 0);
        // positive degrees turn clockwise on screen (y down), like canvas.rotate
        assertPoint(0, 10, commonFuncs.rotateAroundDegrees(p, c, 90));
        // Negative degrees turn the other way: (10,0) about the origin by -90 ends at (0,-10).
        assertPoint(0, -10, commonFuncs.rotateAroundDegrees(p, c, -90));
        // Rotating (5,5) by 180 about (4,5) moves it from 1 unit right of the centre to 1 unit
        // left, giving (3,5).
        assertPoint(3, 5, commonFuncs.rotateAroundDegrees(new PointF(5, 5), new PointF(4, 5), 180));
        assertPoint(10, 0, p);
        assertPoint(0, 0, c);

        PointF a = new PointF(1, 1), b = new PointF(11, 1);
        // The fraction interpolates from a to b: 1 + 0.5 × (11 − 1) = 6. Values outside 0..1
        // extrapolate: 1 − 10 = −9 and 1 + 2 × 10 = 21.
        assertPoint(6, 1, commonFuncs.pointAlongSegment(a, b, 0.5f));
        assertPoint(-9, 1, commonFuncs.pointAlongSegment(a, b, -1));
        assertPoint(21, 1, commonFuncs.pointAlongSegment(a, b, 2f));
        // extra pixels go further along a→b
        assertPoint(16, 1, commonFuncs.pointAlongSegment(a, b, 1, 5));
        // With fraction 0 and no extra pixels the result is a itself.
        assertPoint(1, 1, commonFuncs.pointAlongSegment(a, b, 0, 0));
        assertPoint(1, 1, a);
        assertPoint(11, 1, b);
    }

    @Test
    public void pointOnCurveIndicesSplitTheCurve() {
        PointF p0 = new PointF(0, 0), c1 = new PointF(0, 10), c2 = new PointF(10, 10), p3 = new PointF(10, 0);
        // These are the de Casteljau steps at t = 0.5. First lerp(p0,c1) = (0,5) and lerp(c2,p3) =
        // (10,5). The midpoint of c1 and c2 is (5,10), which gives r[2] = (2.5,7.5) and r[3] =
        // (7.5,7.5). Their midpoint r[4] = (5,7.5) lies on the curve.
        PointF[] r = commonFuncs.getPointOnCurve(p0, c1, c2, p3, 0.5f);
        // Only the first five entries are checked; the array may hold more.
        assertTrue(r.length >= 5);
        assertPoint(0, 5, r[0]);      // lerp(p0,c1)
        assertPoint(10, 5, r[1]);     // lerp(c2,p3)
        assertPoint(2.5f, 7.5f, r[2]);
        assertPoint(7.5f, 7.5f, r[3]);
        assertPoint(5, 7.5f, r[4]);   // on the curve

        // p0,[0],[2],[4] and [4],[3],[1],p3 are the two halves of the curve
        PointF quarter = commonFuncs.getPointOnCurve(p0, c1, c2, p3, 0.25f)[4];
        PointF threeQuarter = commonFuncs.getPointOnCurve(p0, c1, c2, p3, 0.75f)[4];
        // Halving the left half-curve must land on the whole curve's t = 0.25 point, and halving
        // the right half must land on its t = 0.75 point. This proves the returned points are
        // valid control points for each half.
        assertPoint(quarter.x, quarter.y, commonFuncs.getPointOnCurve(p0, r[0], r[2], r[4], 0.5f)[4]);
        assertPoint(threeQuarter.x, threeQuarter.y, commonFuncs.getPointOnCurve(r[4], r[3], r[1], p3, 0.5f)[4]);
    }
}
