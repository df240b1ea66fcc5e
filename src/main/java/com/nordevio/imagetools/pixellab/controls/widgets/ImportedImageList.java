/*
 * Builds, once at construction, a horizontal row of 60dp thumbnails: the working area's background
 * bitmap when MainActivity.workingAreaInfo supplies one, then each cache file whose name begins
 * with "imported", newest first by modification time. Each thumbnail's click handler carries an
 * index, -1 for the background and otherwise a position in imported, which holds only files that
 * decoded. On a tap, select decodes the chosen file again at roughly MAX_IMAGE_SIDE and hands it
 * to the OnImageSelect listener; setSelectListener selects the first entry at once.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.commonFuncs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A strip of thumbnails: the current background bitmap (if the background is one) followed by the
 * images imported into the app cache ("imported…" files), newest first. Tapping one hands the full
 * image to the select listener.
 */
public class ImportedImageList extends HorizontalScrollView {
    public interface OnImageSelect {
        void imageSelected(Bitmap bmp);
    }

    /**
     * Target for the longer side when an image is decoded for selection; thumbnails are decoded
     * against 60dp instead.
     */
    static final int MAX_IMAGE_SIDE = 2048;
    LinearLayout holder;
    OnImageSelect listener;
    Bitmap bgBitmap;
    /**
     * Index i here is the importedIndex given to the i-th file thumbnail.
     */
    ArrayList<File> imported = new ArrayList<>();

    public ImportedImageList(Context context) {
        super(context);
        init();
    }

    public ImportedImageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        holder = new LinearLayout(getContext());
        holder.setOrientation(LinearLayout.HORIZONTAL);
        addView(holder, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        if (MainActivity.workingAreaInfo != null)
            bgBitmap = MainActivity.workingAreaInfo.getUsedBitmapBg();
        if (bgBitmap != null)
            addThumb(bgBitmap, -1);

        // The scanned folder is found as the parent of the cache file path for the name
        // "imported".
        File cacheDir = commonFuncs.getCacheFile("imported", getContext()).getParentFile();
        File[] files = cacheDir != null ? cacheDir.listFiles() : null;
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // b is compared before a, giving descending times, newest first.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File f : files) {
                if (!f.isFile() || !f.getName().startsWith("imported"))
                    continue;
                Bitmap thumb = decode(f, commonFuncs.dpToPxInt(60));
                if (thumb != null) {
                    // Added before addThumb so size() - 1 is this file's index; a file that fails
                    // to decode gets neither an entry nor a thumbnail, keeping indices aligned.
                    imported.add(f);
                    addThumb(thumb, imported.size() - 1);
                }
            }
        }
    }

    void addThumb(Bitmap thumb, final int importedIndex) {
        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageBitmap(thumb);
        int size = commonFuncs.dpToPxInt(60);
        int margin = commonFuncs.dpToPxInt(4);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        holder.addView(iv, params);
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(importedIndex);
            }
        });
    }

    // -1 is the background bitmap.
    void select(int importedIndex) {
        if (listener == null)
            return;
        // The full image is decoded anew on each tap; if decoding returns null, the listener hears
        // nothing.
        Bitmap bmp = importedIndex < 0 ? bgBitmap : decode(imported.get(importedIndex), MAX_IMAGE_SIDE);
        if (bmp != null)
            listener.imageSelected(bmp);
    }

    /**
     * The first image (the background when there is one) is handed over at once, so the picker
     * does not start empty.
     */
    public void setSelectListener(OnImageSelect listener) {
        this.listener = listener;
        if (bgBitmap != null)
            select(-1);
        else if (!imported.isEmpty())
            select(0);
    }

    // Decodes with a power-of-two sample so the longer side is not far above maxSide.
    static Bitmap decode(File f, int maxSide) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The bounds-only pass reads just the dimensions; a file that is not a decodable image
        // leaves them at zero or below and yields null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0)
            return null;
        int sample = 1;
        // Doubles the sample while halving once more would still leave the longer side at maxSide
        // or above. Example: 5000 px with maxSide 2048 gives sample 2 (5000 / 4 = 1250 stops it),
        // so about 2500 px; a 4095 px side keeps sample 1. Results stay under twice maxSide.
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide)
            sample *= 2;
        // Fresh options, so the real decode is not a bounds-only pass.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
    }
}
