/*
 * Presents a full-screen dialog with two tabs of text styles. Bundled styles come from the
 * "textstyles" asset folder, and user-saved styles come from one folder in external storage and
 * one in the app's private files. Each tab's grid is filled the first time it is opened and
 * afterwards only shown or hidden, with a warning view replacing both grids whenever the opened
 * tab is empty. Picking a tile passes its path and whether it came from assets to the
 * stylePickEvent callback and closes the dialog; custom tiles can also be deleted after a
 * confirmation. The views are looked up in onCreate, so both load methods depend on it having run.
 */
package com.nordevio.imagetools.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.gridlayout.widget.GridLayout;

import com.nordevio.imagetools.pixellab.controls.widgets.preset_ui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class stylesBrowser extends AlertDialog {
    stylePickEvent styleEvent;
    View root;
    GridLayout defaultSpace, customSpace;
    Button loadCustom, loadDefault;
    View defaultHolder, customHolder;
    View warningText;
    /**
     * Each flag is set once its tab's grid has been filled, so reopening a tab only toggles
     * visibility and never adds duplicate tiles.
     */
    boolean loadedCustom = false;
    boolean loadedDefault = false;
    /**
     * Shared by every tile, giving a 5dp margin on each side.
     */
    FrameLayout.LayoutParams itemParams;

    public stylesBrowser(Context context, final stylePickEvent styleEvent) {
        super(context);
        this.styleEvent = styleEvent;
    }

    /**
     * Returns the subdirectories of parentDir sorted by path. A missing or unreadable directory
     * makes listFiles return null, which yields an empty list.
     */
    private List<File> getDirLists(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.add(file);
                }
            }
        }
        return inFiles;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is stretched to full screen with a transparent background, so the inflated
        // layout supplies the whole look.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        root = inflater.inflate(R.layout.text_styles_browser, null);
        setContentView(root);
        defaultSpace = (GridLayout) root.findViewById(R.id.insertDefaultStyles);
        customSpace = (GridLayout) root.findViewById(R.id.insertCustomStyles);
        defaultHolder = root.findViewById(R.id.default_styles_holder);
        customHolder = root.findViewById(R.id.custom_styles_holder);
        warningText = root.findViewById(R.id.text_styles_warning);
        View doneButton = root.findViewById(R.id.styles_ok);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        itemParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.bottomMargin = itemParams.topMargin = itemParams.rightMargin = itemParams.leftMargin = commonFuncs.dpToPxInt(5);
        loadCustom = (Button) root.findViewById(R.id.styles_load_custom);
        loadDefault = (Button) root.findViewById(R.id.styles_load_default);
        loadCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCustomStyles();
            }
        });
        loadDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDefaultStyles();
            }
        });
        // The default tab is opened first.
        loadDefaultStyles();
    }

    private void loadDefaultStyles() {
        loadDefault.setSelected(true);
        loadCustom.setSelected(false);
        warningText.setVisibility(View.GONE);
        customHolder.setVisibility(View.GONE);
        defaultHolder.setVisibility(View.VISIBLE);
        if (!loadedDefault) {
            // Each asset subfolder is one style, and the sorted names fix the tile order. A
            // listing failure leaves the empty array, so no tiles are added and the warning shows.
            AssetManager assetManager = root.getContext().getAssets();
            String[] listContents = new String[]{};
            try {
                listContents = assetManager.list("textstyles");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (listContents.length > 0) {
                Arrays.sort(listContents);
                for (final String style : listContents) {
                    final preset_ui aStyle = new preset_ui(getContext(), commonFuncs.dpToPxInt(100), commonFuncs.dpToPxInt(40), commonFuncs.dpToPxInt(6), false);
                    aStyle.ForStyle();
                    defaultSpace.addView(aStyle, itemParams);
                    String assetPath = "textstyles/" + style + "/thumb";
                    Bitmap bitmap = null;
                    try {
                        // A thumbnail that fails to load leaves bitmap null, but the tile is still
                        // added and clickable.
                        bitmap = commonFuncs.loadBitmapFromAsset(getContext(), assetPath, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    aStyle.setContent(bitmap, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Asset styles are reported by their asset path with fromAssets true;
                            // custom styles below pass an absolute file path with false.
                            styleEvent.loadStyle("textstyles/" + style, true);
                            dismiss();
                        }
                    });

                }
            }
        }
        // Set even when nothing was found, so the asset folder is listed at most once per dialog.
        loadedDefault = true;
        // With no default tiles, both holders are hidden and the warning is shown instead.
        if (defaultSpace.getChildCount() < 1) {
            customHolder.setVisibility(View.GONE);
            defaultHolder.setVisibility(View.GONE);
            warningText.setVisibility(View.VISIBLE);
        }
    }

    private void loadCustomStyles() {
        loadDefault.setSelected(false);
        loadCustom.setSelected(true);
        warningText.setVisibility(View.GONE);
        defaultHolder.setVisibility(View.GONE);
        customHolder.setVisibility(View.VISIBLE);
        if (!loadedCustom) {
            File externalDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/pixelLab/textstyles");
            File privateDir = new File(getContext().getFilesDir() + "/textstyles");
            List<File> externalStyles = getDirLists(externalDir);
            List<File> privateStyles = getDirLists(privateDir);
            // The merge and the reversed walk below fix the display order. With private [p1, p2]
            // and external [e1, e2], the list becomes [p1, p2, e2, e1]. Walking it from the end
            // gives e1, e2, p2, p1: external styles in ascending order, then private ones in
            // descending order.
            for (int i = externalStyles.size() - 1; i >= 0; i--) {
                privateStyles.add(externalStyles.get(i));
            }
            for (int i = privateStyles.size() - 1; i >= 0; i--) {
                final File style = privateStyles.get(i);
                if (!style.isDirectory()) {
                    continue;
                }
                File metaFile = new File(style, "data.plab");
                // A folder is skipped if it holds a "deleted" marker file or has no data.plab
                // file.
                if (new File(style, "deleted").exists() || !metaFile.exists())
                    continue;
                final preset_ui aStyle = new preset_ui(getContext(), commonFuncs.dpToPxInt(100), commonFuncs.dpToPxInt(40), commonFuncs.dpToPxInt(6), false);
                aStyle.ForStyle();
                customSpace.addView(aStyle, itemParams);
                // decodeFile returns null when there is no readable thumb file.
                Bitmap bitmap = BitmapFactory.decodeFile(new File(style, "thumb").getAbsolutePath());
                aStyle.setContent(bitmap, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        styleEvent.loadStyle(style.getAbsolutePath(), false);
                        dismiss();
                    }
                });
                aStyle.setDeleteAction(new Runnable() {
                    @Override
                    public void run() {
                        String strConfirm = getContext().getString(R.string.preset_delete_confirm);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getContext().getString(R.string.confirm_operation));
                        builder.setMessage(strConfirm);
                        builder.setNegativeButton(android.R.string.no, null);
                        builder.setPositiveButton(getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback receives the style's absolute path, and the tile
                                // leaves the grid at once. When the last tile goes, the warning
                                // replaces the grids.
                                styleEvent.removeStyle(style.getAbsolutePath());
                                customSpace.removeView(aStyle);
                                if (customSpace.getChildCount() == 0) {
                                    customHolder.setVisibility(View.GONE);
                                    defaultHolder.setVisibility(View.GONE);
                                    warningText.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        builder.show();
                    }
                });
            }

        }
        // Set even when no folders qualified, so the directories are scanned at most once per
        // dialog.
        loadedCustom = true;
        if (customSpace.getChildCount() < 1) {
            customHolder.setVisibility(View.GONE);
            defaultHolder.setVisibility(View.GONE);
            warningText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Implemented by the caller. loadStyle receives an asset path when fromAssets is true and an
     * absolute file path otherwise, and removeStyle receives a custom style's absolute path.
     */
    public interface stylePickEvent {
        void loadStyle(String filePath, boolean fromAssets);

        void removeStyle(String filePath);
    }
}
