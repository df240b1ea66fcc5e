/*
 * Fragment for the themes tab, showing the presets bundled in the app's "presets" asset folder as
 * thumbnail buttons, plus a browse button that appears only when saved presets exist on disk.
 * onCreateView inflates the layout, points the browse button at the activity, builds one set of
 * 5dp-margin layout params, starts the asset scan and then sets the browse button's visibility.
 * The scan lists assets and decodes thumbnails on a background thread, and posts each view
 * addition to the main thread, where a click loads that preset through callback. callback is held
 * from onAttach to onDetach, while v lives from onCreateView to onDestroyView.
 */
package com.nordevio.imagetools.pixellab.controls;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.arasthel.asyncjob.AsyncJob;
import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.controls.widgets.option_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.preset_ui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThemesTab extends Fragment {

    View v;

    boolean cancelled = false;
    private LinearLayout.LayoutParams layoutParams;


    private MainActivity callback;

    /**
     * Scales by display density and truncates the result: 5dp is 10px at density 2.0, and 5dp at
     * density 1.5 gives 7.5, which becomes 7.
     */
    int dpToPixels(int dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // cancelled is cleared here and set again in onDestroyView, so it tracks whether the
        // current view has been torn down.
        cancelled = false;
        v = inflater.inflate(R.layout.fragment_themes_tab, container, false);

        final option_ui browseButton = v.findViewById(R.id.browse_projects);
        browseButton.setActionEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).doActionFor(browseButton.actionDo);
            }
        });

        LinearLayout holder = v.findViewById(R.id.assetPresets);
        // A single params object is shared by every preset view added to holder, giving each one a
        // 5dp margin on all sides.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = dpToPixels(5);
        layoutParams.leftMargin = dpToPixels(5);
        layoutParams.topMargin = dpToPixels(5);
        layoutParams.bottomMargin = dpToPixels(5);

        updateAssetPresets(holder, layoutParams);
        updateCustomProjectsVisibility();
        return v;
    }

    private void updateAssetPresets(final LinearLayout holder, final LinearLayout.LayoutParams layoutParams) {
        // Old thumbnails are removed first so that a repeated call does not stack duplicates.
        holder.removeAllViews();
        // The asset manager is obtained on the calling thread, before the background job starts.
        final AssetManager assetManager = v.getContext().getAssets();
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                try {
                    // Each name directly under presets is treated as a folder that holds a thumb
                    // asset. Any exception from listing or the loop ends the whole scan silently.
                    String[] presets = assetManager.list("presets");

                    for (final String preset : presets) {
                        // The view is created on the background thread; only setContent and
                        // addView run on the main thread.
                        final preset_ui aPreset = new preset_ui(v.getContext());
                        try {
                            // A preset whose thumbnail throws IOException is skipped, and the scan
                            // goes on to the next name.
                            final Bitmap thumb = commonFuncs.loadBitmapFromAsset(v.getContext(), "presets/" + preset + "/thumb", 1);
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    aPreset.setContent(thumb, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The preset's folder path is passed, not its thumb
                                            // path, and callback is read at click time rather than
                                            // when the view was built.
                                            callback.loadPresetFromAsset("presets/" + preset);
                                        }
                                    });
                                    // Thumbnails appear in the order their main-thread jobs run,
                                    // and each job is posted as soon as its bitmap has been
                                    // decoded.
                                    holder.addView(aPreset, layoutParams);
                                }
                            });
                        } catch (IOException e) {
                            continue;
                        }

                    }
                } catch (Exception e) {

                }
            }
        });


    }

    /**
     * Collects only immediate subdirectories. When listFiles returns null (not a directory, or an
     * I/O error) the result is an empty list.
     */
    private List<File> getDirLists(File parentDirectory) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    /**
     * Returns false as soon as one direct subdirectory is found; returns true for a missing,
     * unreadable or file-only directory.
     */
    private boolean getDirIsEmpty(final File parentDirectory) {

        File[] files = parentDirectory.listFiles();
        if (files != null && files.length > 0) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * A subdirectory counts as a live preset when it has data.plab and no "deleted" marker. The
     * check stops at the first one found, and a missing directory counts as empty.
     */
    private boolean getPresetsIsEmpty(final File parentDirectory) {

        File[] files = parentDirectory.listFiles();
        if (files != null && files.length > 0) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    File deleteFile = new File(file, "deleted");
                    if (!deleteFile.exists()) {
                        File f = new File(file, "data.plab");
                        if (f.exists()) {

                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        v = null;
        cancelled = true;
    }

    @Override
    public void onAttach(Activity activity) {
        // callback is set only when the activity is a MainActivity or a subclass of it, and is
        // null otherwise.
        this.callback = MainActivity.class.isAssignableFrom(activity.getClass()) ?
                (MainActivity) activity :
                null;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        this.callback = null;
        super.onDetach();
    }

    /**
     * The browse button and its separator are hidden only when both the internal files presets
     * folder and the external pixelLab/presets folder have no live preset. Any exception is
     * printed and leaves the visibility unchanged.
     */
    public void updateCustomProjectsVisibility() {
        try {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/pixelLab/presets");
            if (getPresetsIsEmpty(new File(v.getContext().getFilesDir() + "/" + "presets" + "/")) && getPresetsIsEmpty(dir)) {
                v.findViewById(R.id.browse_projects).setVisibility(View.GONE);
                v.findViewById(R.id.presets_separator).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.browse_projects).setVisibility(View.VISIBLE);
                v.findViewById(R.id.presets_separator).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
