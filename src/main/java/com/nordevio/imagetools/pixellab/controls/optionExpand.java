package com.nordevio.imagetools.pixellab.controls;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.arasthel.asyncjob.AsyncJob;
import com.nordevio.imagetools.pixellab.ImageInfo.ImageSource;
import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.appDefault;
import com.nordevio.imagetools.pixellab.controls.widgets.preset_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.presets_holder;
import com.nordevio.imagetools.pixellab.undo.History;
import com.nordevio.imagetools.pixellab.undo.HistoryType;
import java.io.IOException;
import java.util.ArrayList;

public class optionExpand extends Fragment {

    View v;

    boolean cancelled = false;

    private MainActivity callback;
    int newShapeSize;
    LinearLayout controlsLayout;
    ImageButton cancelAbility;
    ImageButton resetAbility;
    ImageButton doneAbility;

    View.OnClickListener cancelButtonListener;
    View.OnClickListener doneButtonListener;
    ArrayList<String> references;

    Runnable positiveAction;
    Runnable cancelAction;

    static final int STICKER_TYPE_STICKER = 1;
    static final int STICKER_TYPE_EMOJI = 2;
    static final int STICKER_TYPE_PRO = 4;
    int currentStickersJob = 1;

    /**
     * Loads one thumbnail preset per asset sub-folder of the chosen sticker folder into
     * presetsHolder, off the main thread. Setting currentStickersJob first makes any earlier job
     * for a different type stop adding presets, because every later step compares its own
     * stickerType with this field.
     */
    public void DoStickersJob(final presets_holder presetsHolder, final int message, final int stickerType) {
        currentStickersJob = stickerType;
        presetsHolder.removeAll();
        presetsHolder.startLoading();

        // Any type other than emoji, and the pro type without appDefault.isPremium, falls back to
        // the plain "stickers" folder.
        String fFolder = "stickers";
        if(stickerType == STICKER_TYPE_STICKER){
            fFolder = "stickers";
        }
        else if(stickerType == STICKER_TYPE_EMOJI){
            fFolder = "emojis";
        }
        else if(appDefault.isPremium && stickerType == STICKER_TYPE_PRO){
            fFolder = "pro_stickers";
        }

        //get children
        final String finalFolder = fFolder;
        // Read on the calling thread, so v must already be inflated when this method is called.
        final AssetManager assetManager = v.getContext().getAssets();
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Starts as an empty array, so a failed or skipped listing just adds no presets.
                String[] impFiles = new String[0];
                try {
                    if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob)
                        impFiles = assetManager.list(finalFolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob) {
                    //loop through shapes
                    for (String impFile : impFiles) {
                        if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)continue;
                        //get thumb from sub-folder
                        String thumbFileName = "";
                        boolean isThumbAvailable = false;
                        //get the actual shape data from this folder
                        String newPath = finalFolder + "/" + impFile;

                        String[] actualImpFiles = new String[0];
                        try {
                            if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob)
                                actualImpFiles = assetManager.list(newPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Takes the first file whose name contains "thumb". Only if there is none
                        // does the next loop take the first name containing "1".
                        for (String actualFile : actualImpFiles) {
                            if (!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob
                                    && !isThumbAvailable && actualFile.contains("thumb")) {
                                thumbFileName = newPath + "/" + actualFile;
                                isThumbAvailable = true;
                            }
                        }
                        if(!isThumbAvailable) {
                            for (String actualFile : actualImpFiles) {
                                if (!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob
                                        && !isThumbAvailable && actualFile.contains("1")) {
                                    thumbFileName = newPath + "/" + actualFile;
                                    isThumbAvailable = true;
                                }
                            }
                        }
                        // A sub-folder with no usable thumbnail is skipped, so no empty preset is
                        // added for it.
                        if (!isThumbAvailable || thumbFileName.isEmpty()) continue;
                        if(cancelled || v == null || v.getContext() == null)continue;

                        //add a preset for this sticker to the holder
                        final String shapePath = newPath;
                        // The preset is created here and added to the holder before its bitmap is
                        // decoded. It only gets a click action once decoding succeeds.
                        final preset_ui aSticker = new preset_ui(
                                v.getContext(),
                                dpToPixels(55), dpToPixels(55), dpToPixels(3),true);

                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                // This runs later on the main thread, so the type is checked
                                // again. A preset from a job the user has since switched away from
                                // is then never added.
                                if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)return;
                                presetsHolder.addPreset(aSticker);
                            }
                        });

                        Bitmap shapeThumb = null;
                        final String shapeThumbName = thumbFileName;
                        try {
                            if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob)
                                shapeThumb = BitmapFactory.decodeStream(assetManager.open(shapeThumbName));
                        } catch (IOException e) {
                            // If the thumbnail cannot be opened, the preset already queued for
                            // adding is removed again.
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)return;
                                    presetsHolder.removeView(aSticker);
                                }
                            });
                        }
                        if (shapeThumb != null) {
                            final float thumbWidth = shapeThumb.getWidth();
                            final float thumbHeight = shapeThumb.getHeight();
                            final Bitmap finalD = shapeThumb;
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)return;
                                    aSticker.setContent(finalD, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (getTextContainer() == null) return;
                                            // Scales the sticker so its longer side equals
                                            // newShapeSize and keeps the thumbnail's aspect ratio.
                                            // For example, with a 200x100 thumbnail and
                                            // newShapeSize 150, the size is 150x75.
                                            getTextContainer().editCurrShape(
                                                    ShapeComponent.SHAPE_TYPE_STICKER,
                                                    new ImageSource(shapePath, true),
                                                    true,
                                                    (int) (newShapeSize * thumbWidth / Math.max(thumbWidth, thumbHeight)),
                                                    (int) (newShapeSize * thumbHeight / Math.max(thumbWidth, thumbHeight)));
                                        }
                                    });
                                }
                            });
                        }
                    }
                }

                // Hides the progress indicator only if this job is still the current one. A newer
                // job then keeps its own indicator until it finishes.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)return;
                        presetsHolder.hideProgress();
                    }
                });
            }
        });
    }

    /**
     * Fills presetsHolder with one preset per folder under "bg". Clicking a preset sets that
     * folder's full-size image as the background.
     */
    public void DoBgImagesJob(final presets_holder presetsHolder, final int message) {
        //get children
        final AssetManager assetManager = v.getContext().getAssets();
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                String[] impFiles = new String[0];
                try {
                    if(!cancelled && v != null && v.getContext() != null)
                        impFiles = assetManager.list("bg");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(!cancelled && v != null && v.getContext() != null) {
                    for (String impFile : impFiles) {
                        if(cancelled || v == null || v.getContext() == null)continue;
                        //get thumb from sub-folder
                        String thumbFileName = null;
                        String mainFilePath = null;
                        boolean isThumbAvailable = false;
                        //get the actual background data from this folder
                        String newPath = "bg/" + impFile;

                        String[] actualImpFiles = new String[0];
                        try {
                            if(!cancelled && v != null && v.getContext() != null)
                                actualImpFiles = assetManager.list(newPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Every name containing "thumb" replaces thumbFileName, and every other
                        // name replaces mainFilePath. With several files in a folder, the last one
                        // listed wins.
                        for (String actualFile : actualImpFiles) {
                            if(cancelled || v == null || v.getContext() == null)continue;
                            if (actualFile.contains("thumb")) {
                                thumbFileName = newPath + "/" + actualFile;
                                isThumbAvailable = true;
                            } else {
                                mainFilePath = newPath + "/" + actualFile;
                            }
                        }
                        if(!isThumbAvailable) {
                            // This fallback has no stop after the first match, so the last name
                            // containing "1" becomes the thumbnail. That file may also be the one
                            // already taken as mainFilePath.
                            for (String actualFile : actualImpFiles) {
                                if (!cancelled && v != null && v.getContext() != null && actualFile.contains("1")) {
                                    thumbFileName = newPath + "/" + actualFile;
                                    isThumbAvailable = true;
                                }
                            }
                        }
                        // A folder needs both a thumbnail and a main image. Otherwise it is
                        // skipped.
                        if (!isThumbAvailable || thumbFileName == null || mainFilePath == null) continue;
                        if(cancelled || v == null || v.getContext() == null)continue;
                        final preset_ui aBG = new preset_ui(v.getContext());
                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                if(cancelled || v == null || v.getContext() == null)return;
                                presetsHolder.addPreset(aBG);
                            }
                        });

                        Bitmap shapeThumb = null;
                        final String shapeThumbName = thumbFileName;
                        try {
                            if(!cancelled && v != null && v.getContext() != null)
                                shapeThumb = BitmapFactory.decodeStream(assetManager.open(shapeThumbName));
                        } catch (IOException e) {
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    if(cancelled || v == null || v.getContext() == null)return;
                                    presetsHolder.removeView(aBG);
                                }
                            });
                        }

                        if (shapeThumb != null) {
                            final float thumbWidth = shapeThumb.getWidth();
                            final float thumbHeight = shapeThumb.getHeight();
                            final Bitmap finalD = shapeThumb;
                            final String finalSubBgPath = mainFilePath;
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    if(cancelled || v == null || v.getContext() == null)return;
                                    aBG.setContent(finalD, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            //set the selected background
                                            if (callback != null) {
                                                // A failure while loading or applying the background
                                                // is reported with a short error toast instead of
                                                // being thrown.
                                                try {
                                                    callback.usedImage.setAsBitmapAssets(v.getContext(),
                                                            finalSubBgPath);
                                                    callback.updateBackground(true);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(v.getContext(), callback.getString(R.string.error_invalid),
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }

                // Unlike the sticker job, this always hides the progress indicator, even after
                // cancellation.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                    @Override
                    public void doInUIThread() {
                        presetsHolder.hideProgress();
                    }
                });
            }
        });
    }

    /**
     * The edit code, the component type and the object references travel in the fragment
     * arguments, so onCreateView can read them back.
     */
    public static optionExpand newInstance(int forWhichType,
                                           History.ComponentType editingType,
                                           ArrayList<String> objectReferences) {
        optionExpand fragment = new optionExpand();

        Bundle args = new Bundle(2);
        args.putInt("editFor", forWhichType);
        args.putSerializable("type", editingType);
        args.putStringArrayList("references", objectReferences);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_option_expand, container, false);
        // Default size, in pixels, of the longer side of a newly picked sticker.
        this.newShapeSize = dpToPixels(60);
        controlsLayout = (LinearLayout)v.findViewById(R.id.controls_layout);

        cancelAbility = (ImageButton)v.findViewById(R.id.option_edit_cancel);
        resetAbility = (ImageButton)v.findViewById(R.id.option_edit_reset);
        doneAbility = (ImageButton)v.findViewById(R.id.option_edit_done);

        final int message = getArguments().getInt("editFor");

        cancelButtonListener = new View.OnClickListener() {

            // Runs the caller's cancelAction first, then drops the history entry saved when
            // editing began, then closes the editor.
            void continueCancel(){
                if(cancelAction != null){
                    cancelAction.run();
                }
                if (callback != null) {
                    callback.undoAddLastHistory();
                    callback.doneEditing();
                }
            }

            @Override
            public void onClick(View view) {
                // A negative edit code asks for confirmation before cancelling. Choosing "no" only
                // closes the dialog.
                if(message < 0){
                //cancelled from some kind.. show warning
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(getString(R.string.operation_confirmation));
                    builder.setMessage(R.string.confirm_stop_op);
                    // Set up the buttons
                    builder.setPositiveButton(v.getContext().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            continueCancel();
                        }
                    });
                    builder.setNegativeButton(v.getContext().getString(android.R.string.no), null);
                    builder.show();
                }
                else{
                    continueCancel();
                }
            }
        };

        doneButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // positiveAction runs before doneEditing, so it still sees the editor's state.
                if(positiveAction != null){
                    positiveAction.run();
                }
                if (callback != null) {
                    callback.doneEditing();
                }
            }
        };
        doneAbility.setOnClickListener(doneButtonListener);
        cancelAbility.setOnClickListener(cancelButtonListener);

        final History.ComponentType availableType = (History.ComponentType)getArguments().getSerializable("type");
        this.references = (ArrayList<String>)getArguments().getStringArrayList("references");

        // save the current state for undo before editing starts
        if(message >= 0 || message == -16 || message == -83) {
            if (availableType == History.ComponentType.shape) {
                // Failures while saving history are only logged, so the controls still open.
                try {
                    this.callback.history.addAction(getSelectedShape().saveToBundle(),
                            HistoryType.shape_action, getSelectedShape().reference);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (availableType == History.ComponentType.text) {
                try {
                    this.callback.history.addAction(getSelectedText().saveToBundle(), HistoryType.text_action,
                            getSelectedText().reference);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (availableType == History.ComponentType.multiple) {
                // With no references, nothing is saved for a multiple selection.
                if (references != null && references.size() > 0) {
                    try {
                        this.callback.saveStatesForReferences(references);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Called after the listeners and the undo state are set up, so the controls it adds start
        // from the saved state.
        addControlsForMessage(message);

        return v;
    }

    /**
     * Goes through the same listener as the cancel button, so negative codes still show the
     * confirmation dialog. It needs onCreateView to have run, or cancelAbility is null.
     */
    public void doCancelAction(){
        cancelAbility.performClick();
    }

}
