package com.nordevio.imagetools.pixellab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers shared by the editor. Geometry is in screen coordinates (y down) and angles are
 * in degrees, positive meaning clockwise on screen like {@link Canvas#rotate(float)}.
 */
public final class commonFuncs {

    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random random = new Random();

    private commonFuncs() {
    }

    // ---------------------------------------------------------------- units

    /**
     * Uses the system display metrics, so it also works from static initializers without a
     * Context.
     */
    public static float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /** Truncates, like the local dpToPixels helpers. */
    public static int dpToPxInt(int dp) {
        return (int) dpToPx(dp);
    }

    public static float spToPx(int sp) {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm);
    }

    // ---------------------------------------------------------------- geometry and drawing

    public static float dist(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float dist(PointF a, PointF b) {
        return dist(a.x, a.y, b.x, b.y);
    }

    /**
     * A new point a + t·(b−a). t outside 0..1 extends the line: -1 mirrors b through a.
     */
    public static PointF pointAlongSegment(PointF a, PointF b, float t) {
        return new PointF(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y));
    }

    /**
     * A new point a + t·(b−a), moved a further extraPx pixels in the direction from a to b.
     * For example (start, end, 1, 20) is the point 20 px beyond end.
     */
    public static PointF pointAlongSegment(PointF a, PointF b, float t, float extraPx) {
        PointF result = pointAlongSegment(a, b, t);
        float len = dist(a, b);
        if (len > 0) {
            result.offset(extraPx * (b.x - a.x) / len, extraPx * (b.y - a.y) / len);
        }
        return result;
    }

    /**
     * A new point: p turned about center by deg, in the same sense as canvas.rotate(deg).
     * p is left as it is.
     */
    public static PointF rotateAroundDegrees(PointF p, PointF center, float deg) {
        float[] out = new float[2];
        rotateAroundFloat(p.x, p.y, center.x, center.y, deg, out);
        return new PointF(out[0], out[1]);
    }

    /** Writes (x,y) turned about (cx,cy) by deg into out[0] and out[1]. */
    public static void rotateAroundFloat(float x, float y, float cx, float cy, float deg, float[] out) {
        double rad = Math.toRadians(deg);
        double cos = Math.cos(rad), sin = Math.sin(rad);
        float dx = x - cx, dy = y - cy;
        out[0] = (float) (cx + dx * cos - dy * sin);
        out[1] = (float) (cy + dx * sin + dy * cos);
    }

    /** Moves p in place by distPx pixels along the direction from "from" to "to". */
    public static void translatePointAlongVector(PointF p, PointF from, PointF to, float distPx) {
        float len = dist(from, to);
        if (len == 0) return;
        p.offset(distPx * (to.x - from.x) / len, distPx * (to.y - from.y) / len);
    }

    /**
     * The signed angle at (cx,cy) from point 2 to point 1, in (−180,180].
     */
    public static float getAngleThreePoints(float x1, float y1, float cx, float cy, float x2, float y2) {
        double angle = Math.toDegrees(Math.atan2(y1 - cy, x1 - cx) - Math.atan2(y2 - cy, x2 - cx));
        while (angle > 180) angle -= 360;
        while (angle <= -180) angle += 360;
        return (float) angle;
    }

    /** Rounds and wraps to [−180,180]. */
    public static int normalizeAngle(float deg) {
        int angle = Math.round(deg) % 360;
        if (angle > 180) angle -= 360;
        else if (angle < -180) angle += 360;
        return angle;
    }

    /**
     * The nearest of pts within radius of (x,y), the same instance, or null. On a tie the
     * earlier point wins.
     */
    public static PointF getSelected(float x, float y, float radius, PointF... pts) {
        PointF selected = null;
        float best = radius;
        for (PointF p : pts) {
            if (p == null) continue;
            float d = dist(x, y, p.x, p.y);
            if (d <= radius && (selected == null || d < best)) {
                selected = p;
                best = d;
            }
        }
        return selected;
    }

    /** True if all values are exactly equal. */
    public static boolean checkEquality(float... v) {
        for (int i = 1; i < v.length; i++) {
            if (v[i] != v[0]) return false;
        }
        return true;
    }

    /** True if segment a1-a2 properly crosses segment b1-b2. Touching or collinear gives false. */
    public static boolean intersect(PointF a1, PointF a2, PointF b1, PointF b2) {
        float d1 = cross(b1, b2, a1);
        float d2 = cross(b1, b2, a2);
        float d3 = cross(a1, a2, b1);
        float d4 = cross(a1, a2, b2);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))
                && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    private static float cross(PointF o, PointF a, PointF b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    /**
     * De Casteljau at t. [0]=lerp(p0,c1), [1]=lerp(c2,p3), [2]=lerp([0],m), [3]=lerp(m,[1]) with
     * m=lerp(c1,c2), [4]=the point on the curve. So p0,[0],[2],[4] and [4],[3],[1],p3 are the two
     * halves of the split curve.
     */
    public static PointF[] getPointOnCurve(PointF p0, PointF c1, PointF c2, PointF p3, float t) {
        PointF a = pointAlongSegment(p0, c1, t);
        PointF m = pointAlongSegment(c1, c2, t);
        PointF b = pointAlongSegment(c2, p3, t);
        PointF am = pointAlongSegment(a, m, t);
        PointF mb = pointAlongSegment(m, b, t);
        PointF onCurve = pointAlongSegment(am, mb, t);
        return new PointF[]{a, b, am, mb, onCurve};
    }

    /** The points of the curve where x'(t)=0 or y'(t)=0 for t in [0,1]; never null. */
    public static PointF[] findExtremaCubicCurve(PointF p0, PointF c1, PointF c2, PointF p3) {
        ArrayList<Float> ts = new ArrayList<>();
        addDerivativeRoots(p0.x, c1.x, c2.x, p3.x, ts);
        addDerivativeRoots(p0.y, c1.y, c2.y, p3.y, ts);
        PointF[] result = new PointF[ts.size()];
        for (int i = 0; i < ts.size(); i++) {
            float t = ts.get(i);
            float mt = 1 - t;
            float k0 = mt * mt * mt, k1 = 3 * mt * mt * t, k2 = 3 * mt * t * t, k3 = t * t * t;
            result[i] = new PointF(k0 * p0.x + k1 * c1.x + k2 * c2.x + k3 * p3.x,
                    k0 * p0.y + k1 * c1.y + k2 * c2.y + k3 * p3.y);
        }
        return result;
    }

    // roots in [0,1] of the derivative of a cubic bezier (divided by 3)
    private static void addDerivativeRoots(float p0, float p1, float p2, float p3, List<Float> out) {
        double a = -p0 + 3 * p1 - 3 * p2 + p3;
        double b = 2 * (p0 - 2 * p1 + p2);
        double c = p1 - p0;
        if (Math.abs(a) < 1e-9) {
            if (b != 0) addIfInRange(-c / b, out);
            return;
        }
        double disc = b * b - 4 * a * c;
        if (disc < 0) return;
        double sq = Math.sqrt(disc);
        addIfInRange((-b + sq) / (2 * a), out);
        if (sq != 0) addIfInRange((-b - sq) / (2 * a), out);
    }

    private static void addIfInRange(double t, List<Float> out) {
        if (t >= 0 && t <= 1) out.add((float) t);
    }

    /** Unions the bounds of every non-null path into out. */
    public static void computePathsBounds(RectF out, Path... paths) {
        RectF tmp = new RectF();
        for (Path path : paths) {
            if (path == null) continue;
            path.computeBounds(tmp, true);
            out.union(tmp);
        }
    }

    /** The rect (l,t,r,b) minus the union of paths. */
    public static Path invertPath(ArrayList<Path> paths, float l, float t, float r, float b) {
        Path result = new Path();
        result.addRect(l, t, r, b, Path.Direction.CW);
        for (Path path : paths) {
            if (path != null) result.op(path, Path.Op.DIFFERENCE);
        }
        return result;
    }

    /** Fills area with rounded corners only on the chosen sides. */
    public static void drawRoundedRectCustom(RectF area, float radius, boolean roundLeft, boolean roundRight, Paint p, Canvas c) {
        float l = roundLeft ? radius : 0, r = roundRight ? radius : 0;
        Path path = new Path();
        path.addRoundRect(area, new float[]{l, l, r, r, r, r, l, l}, Path.Direction.CW);
        c.drawPath(path, p);
    }

    public static float clipValue(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    public static boolean isValidRect(RectF r) {
        return r != null && !Float.isNaN(r.left) && !Float.isNaN(r.top) && !Float.isNaN(r.right) && !Float.isNaN(r.bottom)
                && !Float.isInfinite(r.width()) && !Float.isInfinite(r.height())
                && r.width() > 0 && r.height() > 0;
    }

    public static boolean equalsRectF(RectF a, RectF b) {
        if (a == null || b == null) return a == b;
        return a.left == b.left && a.top == b.top && a.right == b.right && a.bottom == b.bottom;
    }

    /** Percent (0-100) to absolute: left·w/100 and so on. */
    public static RectF absolutePortionF(RectF percent, int w, int h) {
        if (percent == null) return null;
        return new RectF(percent.left * w / 100f, percent.top * h / 100f, percent.right * w / 100f, percent.bottom * h / 100f);
    }

    /** Mirrors a 0-100 percent rect in place. */
    public static void flipPortion(RectF percentRect, boolean flipH, boolean flipV) {
        float l = percentRect.left, t = percentRect.top, r = percentRect.right, b = percentRect.bottom;
        if (flipH) {
            percentRect.left = 100 - r;
            percentRect.right = 100 - l;
        }
        if (flipV) {
            percentRect.top = 100 - b;
            percentRect.bottom = 100 - t;
        }
    }

    // ---------------------------------------------------------------- bitmaps

    /** {width, height} of a local image file, read from its header only. */
    public static int[] getDimensionsFromPath(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            throw new IOException("Cannot decode " + path);
        return new int[]{options.outWidth, options.outHeight};
    }

    public static int[] getDimensionsFromAssets(String assetPath, Context c) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = c.getAssets().open(assetPath);
        try {
            BitmapFactory.decodeStream(is, null, options);
        } finally {
            is.close();
        }
        if (options.outWidth <= 0 || options.outHeight <= 0)
            throw new IOException("Cannot decode asset " + assetPath);
        return new int[]{options.outWidth, options.outHeight};
    }

    /** The largest power of two that keeps the decoded size at least the requested size. */
    public static int getInSampleSize(int srcW, int srcH, int reqW, int reqH) {
        int inSampleSize = 1;
        if (reqW > 0 && reqH > 0 && (srcH > reqH || srcW > reqW)) {
            int halfH = srcH / 2;
            int halfW = srcW / 2;
            while ((halfH / inSampleSize) >= reqH && (halfW / inSampleSize) >= reqW) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static int getInSampleFromFile(String path, int reqW, int reqH) throws IOException {
        int[] dims = getDimensionsFromPath(path);
        return getInSampleSize(dims[0], dims[1], reqW, reqH);
    }

    public static Bitmap getBitmapFromPath(String path, int inSampleSize) {
        return loadBitmap(path, inSampleSize);
    }

    /** Decodes a local file as stored (no EXIF rotation), or null. */
    public static Bitmap loadBitmap(String path, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, inSampleSize);
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap loadBitmapFromAsset(Context c, String assetPath, int inSampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, inSampleSize);
        InputStream is = c.getAssets().open(assetPath);
        try {
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            is.close();
        }
    }

    /**
     * A new bitmap of the 0-100 % portion of src, turned clockwise by rotDeg and then mirrored,
     * as a shape image with the same crop info is drawn (canvas scale, then rotate).
     */
    public static Bitmap cropRotBitmap(Bitmap src, RectF percentPortion, int rotDeg, boolean flipH, boolean flipV) {
        Rect area = new Rect((int) (percentPortion.left / 100f * src.getWidth()), (int) (percentPortion.top / 100f * src.getHeight()),
                (int) (percentPortion.right / 100f * src.getWidth()), (int) (percentPortion.bottom / 100f * src.getHeight()));
        Matrix matrix = new Matrix();
        matrix.setRotate(rotDeg);
        matrix.postScale(flipH ? -1 : 1, flipV ? -1 : 1);
        return Bitmap.createBitmap(src, area.left, area.top, area.width(), area.height(), matrix, true);
    }

    // ---------------------------------------------------------------- files and zip

    public static void putNoMediaHere(File dir) {
        putEmptyFileHere(dir, ".nomedia");
    }

    /** Creates the folder and an empty marker file in it, if missing. */
    public static void putEmptyFileHere(File dir, String name) {
        dir.mkdirs();
        File marker = new File(dir, name);
        if (!marker.exists()) {
            try {
                marker.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void copyDirectory(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) {
                throw new IOException("Cannot create dir " + dst.getAbsolutePath());
            }
            String[] children = src.list();
            if (children == null) return;
            for (String child : children) {
                copyDirectory(new File(src, child), new File(dst, child));
            }
        } else {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create dir " + parent.getAbsolutePath());
            }
            InputStream is = new FileInputStream(src);
            try {
                OutputStream os = new FileOutputStream(dst);
                try {
                    copyStream(is, os);
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
        }
    }

    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
        }
    }

    /**
     * A file in dir that does not exist yet: name itself, or name with "_1", "_2"... put before
     * the extension (project.plp, project_1.plp). Nothing is created.
     */
    public static File returnAvailableFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + i + ext);
        }
        return file;
    }

    /**
     * Zips the contents of srcDirPath recursively. Entry names are relative to the folder itself
     * (data.plab, thumb, res/x), with no top folder.
     */
    public static boolean zipFolder(String srcDirPath, String zipFilePath) {
        File srcDir = new File(srcDirPath);
        if (!srcDir.isDirectory()) return false;
        File zipFile = new File(zipFilePath);
        if (zipFile.getParentFile() != null) zipFile.getParentFile().mkdirs();
        try {
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            try {
                addToZip(srcDir, "", zos);
            } finally {
                zos.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            zipFile.delete();
            return false;
        }
    }

    private static void addToZip(File dir, String prefix, ZipOutputStream zos) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String entryName = prefix + file.getName();
            if (file.isDirectory()) {
                addToZip(file, entryName + "/", zos);
            } else {
                zos.putNextEntry(new ZipEntry(entryName));
                InputStream is = new BufferedInputStream(new FileInputStream(file));
                try {
                    copyStream(is, zos);
                } finally {
                    is.close();
                }
                zos.closeEntry();
            }
        }
    }

    /** Extracts every entry of zip beneath destDir, creating it. Entries leaving destDir are skipped. */
    public static boolean unzipFile(File zip, File destDir) {
        destDir.mkdirs();
        try {
            String destPath = destDir.getCanonicalPath() + File.separator;
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            try {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    File out = new File(destDir, entry.getName());
                    if (!out.getCanonicalPath().startsWith(destPath)) continue;
                    if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        out.getParentFile().mkdirs();
                        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                        try {
                            copyStream(zis, os);
                        } finally {
                            os.close();
                        }
                    }
                    zis.closeEntry();
                }
            } finally {
                zis.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The extension without the dot, lower-cased, or "". */
    public static String getFileExtension(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /** The name up to the last dot, or the whole name. */
    public static String getFileNameNoExtension(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * A file in filesDir/.cache, which trimCache clears after a clean exit. The folder is created.
     */
    public static File getCacheFile(String name, Context c) {
        File dir = new File(c.getFilesDir(), ".cache");
        dir.mkdirs();
        return new File(dir, name);
    }

    // ---------------------------------------------------------------- strings and codecs

    public static String getRandomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** prefix + time + random part, so names made in one loop still differ. */
    public static String generateName(String prefix) {
        return prefix + System.currentTimeMillis() + "_" + getRandomString(8);
    }

    public static int strToInt(String s, int def) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean compareStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String boolToString(boolean b) {
        return b ? "1" : "0";
    }

    /** Reads "1", "true" and "t" as true; anything else, null too, as false. */
    public static boolean stringToBool(String s) {
        if (s == null) return false;
        s = s.trim();
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t");
    }

    public static String directionToString(Path.Direction d) {
        return d.name();
    }

    /** Unknown values are read as CW. */
    public static Path.Direction stringToDirection(String s) {
        return Path.Direction.CCW.name().equalsIgnoreCase(s) ? Path.Direction.CCW : Path.Direction.CW;
    }

    /** [left, top, right, bottom] as strings. */
    public static ArrayList<String> rectFToArr(RectF r) {
        if (r == null) return null;
        return new ArrayList<>(Arrays.asList(String.valueOf(r.left), String.valueOf(r.top),
                String.valueOf(r.right), String.valueOf(r.bottom)));
    }

    /** The inverse of rectFToArr; null for a missing or malformed list. */
    public static RectF arrToRectF(ArrayList<String> a) {
        if (a == null || a.size() < 4) return null;
        try {
            return new RectF(Float.parseFloat(a.get(0)), Float.parseFloat(a.get(1)),
                    Float.parseFloat(a.get(2)), Float.parseFloat(a.get(3)));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- colors

    /** Like Color.parseColor; the leading # may be left out. */
    public static int fromHex(String hex) {
        return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
    }

    /** Rec. 601 luma of 186 or less counts as dark, the threshold BackgroundImageHolder uses. */
    public static boolean isDarkColor(int color) {
        float luma = Color.red(color) * 0.299f + Color.green(color) * 0.587f + Color.blue(color) * 0.114f;
        return luma <= 186;
    }

    // ---------------------------------------------------------------- bundles and json

    /** Same keys, and equal values, recursing into nested Bundles, lists and arrays. */
    public static boolean equalBundles(Bundle a, Bundle b) {
        if (a == null || b == null) return a == b;
        Set<String> keys = a.keySet();
        if (!keys.equals(b.keySet())) return false;
        for (String key : keys) {
            if (!equalValues(a.get(key), b.get(key))) return false;
        }
        return true;
    }

    private static boolean equalValues(Object va, Object vb) {
        if (va == null || vb == null) return va == vb;
        if (va instanceof Bundle && vb instanceof Bundle) return equalBundles((Bundle) va, (Bundle) vb);
        if (va instanceof List && vb instanceof List) {
            List<?> la = (List<?>) va, lb = (List<?>) vb;
            if (la.size() != lb.size()) return false;
            for (int i = 0; i < la.size(); i++) {
                if (!equalValues(la.get(i), lb.get(i))) return false;
            }
            return true;
        }
        if (va.getClass().isArray() && vb.getClass().isArray())
            return Arrays.deepEquals(new Object[]{va}, new Object[]{vb});
        return va.equals(vb);
    }

    /** Fisher-Yates shuffle in place. */
    public static void shuffleJsonArray(JSONArray a) throws JSONException {
        for (int i = a.length() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Object tmp = a.get(i);
            a.put(i, a.get(j));
            a.put(j, tmp);
        }
    }
}
