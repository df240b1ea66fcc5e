/*
 * Builds the option panel that opens when the user picks an edit action. It fills a vertical
 * layout with labels, sliders, toggles, colour selectors and segmented selectors, and these change
 * the selected text, a shape, several objects, the background or a background effect while the
 * user moves them. newInstance packs the action code, the component type and the object references
 * into the fragment arguments. onCreateView reads them back, saves an undo step for object edits,
 * then calls addControlsForMessage, which hands off to one add* builder per action. A builder may
 * set positiveAction, which Done runs before MainActivity.doneEditing, and cancelAction, which
 * Cancel runs before the newest history step is dropped. Sticker and background thumbnails are
 * listed from the app assets on a background thread and added on the main thread; each step checks
 * the cancelled flag, the view and the current sticker category.
 */
package com.nordevio.imagetools.pixellab.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.arasthel.asyncjob.AsyncJob;
import com.nordevio.imagetools.pixellab.GradientMaker;
import com.nordevio.imagetools.pixellab.Image.BackgroundImageHolder;
import com.nordevio.imagetools.pixellab.ImageInfo.CurrImage;
import com.nordevio.imagetools.pixellab.ImageInfo.ImageSource;
import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.ArrowPanel;
import com.nordevio.imagetools.pixellab.ShapeObject.BezierPanel;
import com.nordevio.imagetools.pixellab.ShapeObject.BoundedShape;
import com.nordevio.imagetools.pixellab.ShapeObject.ColorPickerTool;
import com.nordevio.imagetools.pixellab.ShapeObject.DrawingPanel;
import com.nordevio.imagetools.pixellab.ShapeObject.FillInfo;
import com.nordevio.imagetools.pixellab.ShapeObject.PerspectiveTool;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapesCreator;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapesCreatorRenderer;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.appActionConstants;
import com.nordevio.imagetools.pixellab.appDefault;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.controls.SeekBar.DiscreteSeekBar;
import com.nordevio.imagetools.pixellab.controls.functions.uniformScale;
import com.nordevio.imagetools.pixellab.controls.widgets.BezierTools;
import com.nordevio.imagetools.pixellab.controls.widgets.ShapeChoiceId;
import com.nordevio.imagetools.pixellab.controls.widgets.option_label;
import com.nordevio.imagetools.pixellab.controls.widgets.option_toggle;
import com.nordevio.imagetools.pixellab.controls.widgets.preset_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.presets_holder;
import com.nordevio.imagetools.pixellab.controls.widgets.removeColorTools;
import com.nordevio.imagetools.pixellab.controls.widgets.section_title;
import com.nordevio.imagetools.pixellab.controls.widgets.slider_ui;
import com.nordevio.imagetools.pixellab.controls.widgets.textureSelector;
import com.nordevio.imagetools.pixellab.controls.widgets.unifiedColor_selector;
import com.nordevio.imagetools.pixellab.effects.vignette_fg;
import com.nordevio.imagetools.pixellab.textContainer;
import com.nordevio.imagetools.pixellab.undo.History;
import com.nordevio.imagetools.pixellab.undo.HistoryType;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fragment hosted by MainActivity. onAttach stores the host as callback only when it is a
 * MainActivity, and almost every builder below reads panels, effects and history through that
 * field.
 */
public class optionExpand extends Fragment {

    /**
     * Root of the inflated layout. It is set in onCreateView and set to null in onDestroyView, so
     * background jobs test it for null before they use its context.
     */
    View v;

    /**
     * Set to true once in onDestroyView and never set back. The asset jobs check it between steps,
     * so they stop adding thumbnails to a panel that has closed.
     */
    boolean cancelled = false;

    private MainActivity callback;
    /**
     * Pixel length given to the longer side of a sticker picked from this panel: 60 dp from
     * onCreateView, or the current shape's larger side when addStickers handles a reselect.
     */
    int newShapeSize;
    LinearLayout controlsLayout;
    /**
     * Top-bar buttons. setResetAbility is the only code here that shows the reset button and gives
     * it a listener; the last call of it replaces the previous listener.
     */
    ImageButton cancelAbility;
    ImageButton resetAbility;
    ImageButton doneAbility;

    View.OnClickListener cancelButtonListener;
    View.OnClickListener doneButtonListener;
    /**
     * Object references from the arguments, used both for the multiple-selection undo step in
     * onCreateView and to find the objects in addMultipleControls.
     */
    ArrayList<String> references;

    /**
     * Run by the Done listener just before doneEditing. It stays null for builders whose changes
     * already apply live, and then Done only closes the panel.
     */
    Runnable positiveAction;
    /**
     * Run by Cancel before the newest history step is dropped. Most object builders set it through
     * revertOnCancel; tools, effects, the background and multiple selections set their own.
     */
    Runnable cancelAction;

    /**
     * Category codes for DoStickersJob. The code only compares them for equality, so their bit
     * values play no part here.
     */
    static final int STICKER_TYPE_STICKER = 1;
    static final int STICKER_TYPE_EMOJI = 2;
    static final int STICKER_TYPE_PRO = 4;
    /**
     * The category most recently requested. A running job whose stickerType no longer matches
     * stops adding presets, so switching tabs quickly leaves only the newest category in the
     * holder.
     */
    int currentStickersJob = STICKER_TYPE_STICKER;

    /**
     * Lists the sticker folders of one category in the assets, picks one thumbnail per folder, and
     * adds a clickable preset for each to presetsHolder. For the thumbnail it takes the first file
     * whose name contains "thumb", else the first whose name contains "1", else it skips the
     * folder. Listing and decoding run in the background; every change to the holder is posted to
     * the main thread.
     */
    public void DoStickersJob(final presets_holder presetsHolder, final int message, final int stickerType) {
        // Recorded on the calling thread before the new job starts, so an older job that is still
        // running sees the mismatch at its next check.
        currentStickersJob = stickerType;
        // Clears the presets of an earlier category. Presets that an older job posts later are
        // blocked by the category check in its UI callbacks.
        presetsHolder.removeAll();
        presetsHolder.startLoading();

        // Starts as the regular folder. A pro request from a user who is not premium matches none
        // of the branches and so lists this folder as well.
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
        // Taken while v is still set. The background work then lists through this manager, though
        // it still tests v before each step.
        final AssetManager assetManager = v.getContext().getAssets();
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Empty by default, so a failed listing or a job that is already stale skips the
                // loop and only posts the hide-progress step.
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
                        // Uses continue rather than break. Each remaining entry fails the same
                        // test, so the loop runs out without doing more work.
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
                        // Keeps only the first name containing "thumb"; once isThumbAvailable is
                        // true, later matches are ignored.
                        for (String actualFile : actualImpFiles) {
                            if (!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob
                                    && !isThumbAvailable && actualFile.contains("thumb")) {
                                thumbFileName = newPath + "/" + actualFile;
                                isThumbAvailable = true;
                            }
                        }
                        // Fallback for folders without a thumb file: the first name that contains
                        // the digit 1 serves as the thumbnail.
                        if(!isThumbAvailable) {
                            for (String actualFile : actualImpFiles) {
                                if (!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob
                                        && !isThumbAvailable && actualFile.contains("1")) {
                                    thumbFileName = newPath + "/" + actualFile;
                                    isThumbAvailable = true;
                                }
                            }
                        }
                        // A folder with neither kind of file gets no preset at all.
                        if (!isThumbAvailable || thumbFileName.isEmpty()) continue;
                        if(cancelled || v == null || v.getContext() == null)continue;

                        //add a preset for this sticker to the holder
                        final String shapePath = newPath;
                        // Built in the background, but attached to the holder only in the
                        // main-thread callback below. That callback is posted before the thumbnail
                        // is decoded, so the slot appears while the image loads.
                        final preset_ui aSticker = new preset_ui(
                                v.getContext(),
                                dpToPixels(55), dpToPixels(55), dpToPixels(3),true);

                        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                            @Override
                            public void doInUIThread() {
                                // Every UI callback checks the state again, because the panel may
                                // have closed or the category may have changed while the post was
                                // waiting.
                                if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)return;
                                presetsHolder.addPreset(aSticker);
                            }
                        });

                        // Decoded in the background. If decoding throws, the empty preset added
                        // above is removed again on the main thread.
                        Bitmap shapeThumb = null;
                        final String shapeThumbName = thumbFileName;
                        try {
                            if(!cancelled && v != null && v.getContext() != null && stickerType == currentStickersJob)
                                shapeThumb = commonFuncs.loadBitmapFromAsset(v.getContext(), shapeThumbName, 1);
                        } catch (IOException e) {
                            AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                @Override
                                public void doInUIThread() {
                                    if(cancelled || v == null || v.getContext() == null || stickerType != currentStickersJob)return;
                                    presetsHolder.removeView(aSticker);
                                }
                            });
                        }
                        if (shapeThumb != null) {
                            // The thumbnail's size fixes the aspect ratio that a click uses to
                            // size the sticker.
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
                                            // Each side is newShapeSize times that side over the
                                            // longer one, so the longer side equals newShapeSize
                                            // and the ratio follows the thumbnail. With
                                            // newShapeSize 165 and a 200x100 thumbnail:
                                            // 165*200/200 = 165 and 165*100/200 = 82.5, cut to 82.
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

                // Posted last by this job, after all of its preset callbacks, so the progress
                // hides once the list is complete, unless the panel closed or the category
                // changed.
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
     * Same listing scheme as DoStickersJob for the "bg" asset folder, with no categories. Each
     * sub-folder needs a thumbnail and a main image. Clicking a preset loads the main image from
     * the assets as the background and redraws it; if that throws, a short error toast is shown.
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

                        // Sorts every file: a name containing "thumb" is the thumbnail, and any
                        // other file becomes the main image. With several such files, the last one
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
                        // This fallback keeps the last name containing 1, unlike the sticker job,
                        // which keeps the first. It can pick the same file that became the main
                        // image.
                        if(!isThumbAvailable) {
                            for (String actualFile : actualImpFiles) {
                                if (!cancelled && v != null && v.getContext() != null && actualFile.contains("1")) {
                                    thumbFileName = newPath + "/" + actualFile;
                                    isThumbAvailable = true;
                                }
                            }
                        }
                        // A folder gets a preset only when it has both a thumbnail and a main
                        // image.
                        if (!isThumbAvailable || thumbFileName == null || mainFilePath == null) continue;
                        if(cancelled || v == null || v.getContext() == null)continue;
                        // Default-sized preset, unlike the 55 dp square sticker presets.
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
                                shapeThumb = commonFuncs.loadBitmapFromAsset(v.getContext(), shapeThumbName, 1);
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
                                                try {
                                                    // Loads the full main image, not the thumbnail, into
                                                    // the used image, then asks MainActivity to rebuild
                                                    // the background.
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

                // Posted after all of this job's preset callbacks, so the progress hides once they
                // have run.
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
     * Packs the action code, the component type and the object references into the arguments.
     * onCreateView and addControlsForMessage read them back with getArguments instead of from
     * fields.
     */
    public static optionExpand newInstance(int forWhichType,
                                           History.ComponentType editingType,
                                           ArrayList<String> objectReferences) {
        optionExpand fragment = new optionExpand();

        // The capacity is only a starting size for the Bundle, so the three entries still fit.
        Bundle args = new Bundle(2);
        args.putInt("editFor", forWhichType);
        args.putSerializable("type", editingType);
        args.putStringArrayList("references", objectReferences);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the panel, wires Cancel and Done, saves an undo step for object edits, then builds
     * the controls. The step is saved before addControlsForMessage runs, so the step that Cancel's
     * undoAddLastHistory drops is the one made for this panel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_option_expand, container, false);
        // 60 dp in pixels: the default length of the longer side of a newly picked sticker.
        this.newShapeSize = dpToPixels(60);
        controlsLayout = (LinearLayout)v.findViewById(R.id.controls_layout);

        cancelAbility = (ImageButton)v.findViewById(R.id.option_edit_cancel);
        resetAbility = (ImageButton)v.findViewById(R.id.option_edit_reset);
        doneAbility = (ImageButton)v.findViewById(R.id.option_edit_done);

        // Negative codes are tools and masks, positive ones plain option edits. The sign decides
        // whether Cancel asks for confirmation and whether an undo step is saved below.
        final int message = getArguments().getInt("editFor");

        cancelButtonListener = new View.OnClickListener() {

            // Order matters: cancelAction restores the earlier state first, then the newest
            // history step is dropped, then MainActivity closes the panel. That step comes from
            // onCreateView, saveStepForTool or addBackground.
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
                // For negative codes, whatever was drawn or masked is lost on cancel, so the user
                // confirms first; answering no leaves the panel open.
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
                    // A null listener just closes the dialog and the panel stays open.
                    builder.setNegativeButton(v.getContext().getString(android.R.string.no), null);
                    builder.show();
                }
                else{
                    continueCancel();
                }
            }
        };

        // Done applies the builder's positiveAction, then closes the panel. The history step saved
        // at opening stays as the undo point for the edit.
        doneButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // The enum read back from the arguments. When it is null, none of the tests below match
        // and no undo step is saved here.
        final History.ComponentType availableType = (History.ComponentType)getArguments().getSerializable("type");
        this.references = getArguments().getStringArrayList("references");

        // save the current state for undo before editing starts
        if(message >= 0 || message == appActionConstants.ACTION_TEXT_MASK || message == appActionConstants.ACTION_SHAPE_MASK) {
            if (availableType == History.ComponentType.shape) {
                try {
                    // Taken before any control has changed the shape. Any exception, including one
                    // from a missing selection, is only logged and the panel still opens.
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
                // An empty or missing list records no step.
                if (references != null && references.size() > 0) {
                    try {
                        this.callback.saveStatesForReferences(references);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Built after the undo step. Builders such as revertOnCancel capture the object's state at
        // this moment as the state Cancel returns to.
        addControlsForMessage(message);

        return v;
    }

    /**
     * Goes through the Cancel button's own listener, so callers get the same confirmation for
     * negative codes and the same cancelAction, undo and close sequence.
     */
    public void doCancelAction(){
        cancelAbility.performClick();
    }

    /**
     * Codes that edit the selected text; 36 and 37 take the text or the shape, whichever is selected.
     * Each list is in ascending order of value, as Arrays.binarySearch needs.
     */
    private static final int[] TEXT_CODES = {appActionConstants.ACTION_TEXT_MASK, appActionConstants.ACTION_TEXT_COLOR,
            appActionConstants.ACTION_TEXT_ROTATE, appActionConstants.ACTION_TEXT_SCALE,
            appActionConstants.ACTION_TEXT_BG, appActionConstants.ACTION_TEXT_ALIGN,
            appActionConstants.ACTION_TEXT_LETTER_SPACING, appActionConstants.ACTION_TEXT_STROKE,
            appActionConstants.ACTION_TEXT_SHADOW, appActionConstants.ACTION_TEXT_INNER_SHADOW,
            appActionConstants.ACTION_TEXT_3D_ROTATE, appActionConstants.ACTION_TEXT_REFLECTION,
            appActionConstants.ACTION_TEXT_STYLE, appActionConstants.ACTION_TEXT_CURVE,
            appActionConstants.ACTION_TEXT_LINE_SPACING, appActionConstants.ACTION_TEXT_EMBOSS,
            appActionConstants.ACTION_TEXT_3D, appActionConstants.ACTION_TEXT_TEXTURE,
            appActionConstants.ACTION_TEXT_OPACITY, appActionConstants.ACTION_TEXT_3D_SHADOW,
            appActionConstants.ACTION_TEXT_PADDING, appActionConstants.ACTION_TEXT_PERSPECTIVE};
    /**
     * Shape codes, kept in ascending order like TEXT_CODES. A code in neither list needs no
     * selected object, except the two position codes, which are checked separately below.
     */
    private static final int[] SHAPE_CODES = {appActionConstants.ACTION_SHAPE_MASK,
            appActionConstants.ACTION_SHAPE_STICKER_ADD, appActionConstants.ACTION_SHAPE_RESELECT,
            appActionConstants.ACTION_SHAPE_ROTATE, appActionConstants.ACTION_SHAPE_SHADOW,
            appActionConstants.ACTION_SHAPE_COLOR_OVERLAY, appActionConstants.ACTION_OBJECT_RELATIVE_SIZE,
            appActionConstants.ACTION_SHAPE_3D_ROTATE, appActionConstants.ACTION_SHAPE_PERSPECTIVE,
            appActionConstants.ACTION_SHAPE_REMOVE_COLOR, appActionConstants.ACTION_SHAPE_OPACITY,
            appActionConstants.ACTION_SHAPE_STROKE, appActionConstants.ACTION_SHAPE_EMBOSS,
            appActionConstants.ACTION_SHAPE_INNER, appActionConstants.ACTION_SHAPE_3D,
            appActionConstants.ACTION_SHAPE_TEXTURE, appActionConstants.ACTION_SHAPE_COLOR_CORRECTION};

    /**
     * Fills controlsLayout for the action code and sets positiveAction / cancelAction. Object
     * edits are live; Cancel re-applies the object's state from when the controls opened, Done keeps
     * it. The tool codes (-30, -60, -82, -84) build a shape from their overlay on Done.
     */
    void addControlsForMessage(final int message) {
        // Without a MainActivity there is nothing to edit, so the panel stays empty.
        if (callback == null) return;
        // A multiple selection uses its own builder, whatever the action code is.
        if (getArguments().getSerializable("type") == History.ComponentType.multiple) {
            addMultipleControls(message);
            return;
        }
        // binarySearch returns a non-negative index only when the code is in the list.
        boolean forText = Arrays.binarySearch(TEXT_CODES, message) >= 0;
        boolean forShape = Arrays.binarySearch(SHAPE_CODES, message) >= 0;
        View target = null;
        // For the position codes the selected shape is taken over the selected text.
        if (forText) target = getSelectedText();
        else if (forShape) target = getSelectedShape();
        else if (message == appActionConstants.ACTION_OBJECT_POS || message == appActionConstants.ACTION_OBJECT_RELATIVE_POS)
            target = getSelectedShape() != null ? getSelectedShape() : getSelectedText();
        // Every object-edit code needs a selection. With none, the panel stays empty instead of
        // reaching the builders with both s and t null.
        if ((forText || forShape || message == appActionConstants.ACTION_OBJECT_POS
                || message == appActionConstants.ACTION_OBJECT_RELATIVE_POS) && target == null) return;
        // For object edits exactly one of s and t is set. The builders shared by both kinds test s
        // first and otherwise use t.
        final ShapeComponent s = target instanceof ShapeComponent ? (ShapeComponent) target : null;
        final TextComponent t = target instanceof TextComponent ? (TextComponent) target : null;
        // Takes a snapshot of the object now, before any control runs, so Cancel can re-apply it.
        // The sticker-add code is left out because its Cancel removes the placeholder shape
        // instead.
        if (target != null && message != appActionConstants.ACTION_SHAPE_STICKER_ADD)
            revertOnCancel(target);

        switch (message) {
            case appActionConstants.ACTION_TEXT_COLOR: {
                // Starts from the text's current fill, so the selector opens on it; the lambda
                // applies whatever the selector last reported through col.
                final ColorState col = new ColorState(t.getTextFillType(), t.getTextColor(), t.getTextGradient());
                addColor(R.string.fill_color, true, col, () -> t.setTextFill(col.type, col.color, col.gradient));
                break;
            }
            case appActionConstants.ACTION_TEXT_ROTATE:
            case appActionConstants.ACTION_SHAPE_ROTATE: {
                final View o = target;
                // The slider starts at the current angle folded into -180..180, so 270 shows as
                // -90. Moving it sets the object's absolute angle.
                final slider_ui sl = addSlider(R.string.controls_rotate, option_label.SUFFIX_TYPE_DEGREE, -180, 180,
                        normalizeAngle(angleOf(o)), value -> rotateObject(o, value));
                setResetAbility(view -> sl.setValueFromUser(0));
                break;
            }
            case appActionConstants.ACTION_TEXT_SCALE:
                // The slider holds a position from 0 to 200. uniformScale.textSize maps it to the
                // pixel size shown on the label and given to the text, and textSizeInverse turns
                // the current size into the starting position.
                addSlider(R.string.oe_text_size, option_label.SUFFIX_TYPE_PX, 0, 200,
                        uniformScale.textSizeInverse((int) t.getTextSize()), uniformScale::textSize,
                        value -> t.setTextSize(uniformScale.textSize(value)));
                break;
            case appActionConstants.ACTION_TEXT_BG:
                addTextBg(t);
                break;
            case appActionConstants.ACTION_TEXT_ALIGN: {
                // Indexes match the selector's icons: 0 left, 1 centre, 2 right.
                final int[] gravities = {Gravity.LEFT, Gravity.CENTER, Gravity.RIGHT};
                SegmentedSelector sel = addSelector(R.string.oe_alignment, i -> t.setTextAlign(gravities[i]),
                        R.drawable.align_left, R.drawable.align_center, R.drawable.align_right);
                // Only the horizontal bits are compared. Gravity.CENTER, stored by index 1, is
                // 0x11, and masking with 0x07 gives 0x01, CENTER_HORIZONTAL, so it is found again
                // as index 1; any other value selects left.
                int g = t.getTextAlign() & Gravity.HORIZONTAL_GRAVITY_MASK;
                sel.setSelected(g == Gravity.CENTER_HORIZONTAL ? 1 : (g == Gravity.RIGHT ? 2 : 0));
                break;
            }
            case appActionConstants.ACTION_TEXT_LETTER_SPACING: {
                final slider_ui sl = addSlider(R.string.oe_letter_spacing, option_label.SUFFIX_TYPE_NOTHING, -20, 100,
                        t.getTextLetterSpacing(), t::setTextLetterSpacing);
                setResetAbility(view -> sl.setValueFromUser(0));
                break;
            }
            case appActionConstants.ACTION_TEXT_LINE_SPACING: {
                final slider_ui sl = addSlider(R.string.oe_line_spacing, option_label.SUFFIX_TYPE_NOTHING, -50, 200,
                        t.getTextLineSpacing(), t::setTextLineSpacing);
                setResetAbility(view -> sl.setValueFromUser(0));
                break;
            }
            case appActionConstants.ACTION_TEXT_STROKE:
            case appActionConstants.ACTION_SHAPE_STROKE:
                addStroke(s, t);
                break;
            case appActionConstants.ACTION_TEXT_SHADOW:
            case appActionConstants.ACTION_SHAPE_SHADOW:
                addShadow(s, t, false);
                break;
            case appActionConstants.ACTION_TEXT_INNER_SHADOW:
            case appActionConstants.ACTION_SHAPE_INNER:
                addShadow(s, t, true);
                break;
            case appActionConstants.ACTION_TEXT_3D_ROTATE:
            case appActionConstants.ACTION_SHAPE_3D_ROTATE:
                add3dRotate(s, t);
                break;
            case appActionConstants.ACTION_TEXT_MASK:
            case appActionConstants.ACTION_SHAPE_MASK:
                addMask(s, t);
                break;
            case appActionConstants.ACTION_TEXT_REFLECTION:
                addReflection(t);
                break;
            case appActionConstants.ACTION_TEXT_STYLE: {
                // Each lambda reads its own toggle's state. The array lets a lambda refer to a
                // toggle that is created only on the same line, after the lambda.
                final option_toggle[] tg = new option_toggle[4];
                tg[0] = addToggle(R.string.oe_bold, t.isBold(), () -> t.setBold(tg[0].getState()));
                tg[1] = addToggle(R.string.oe_italic, t.isItalic(), () -> t.setItalic(tg[1].getState()));
                tg[2] = addToggle(R.string.oe_underline, t.isUnderline(), () -> t.setUnderline(tg[2].getState()));
                tg[3] = addToggle(R.string.oe_strike, t.isStrikeThrough(), () -> t.setStrikeThrough(tg[3].getState()));
                break;
            }
            case appActionConstants.ACTION_TEXT_CURVE: {
                final slider_ui sl = addSlider(R.string.oe_curve, option_label.SUFFIX_TYPE_NOTHING, -100, 100,
                        t.getCurve(), t::setCurve);
                setResetAbility(view -> sl.setValueFromUser(0));
                break;
            }
            case appActionConstants.ACTION_TEXT_PADDING:
                addSlider(R.string.oe_padding, option_label.SUFFIX_TYPE_PX, 0, 200, t.getTextPadding(), t::setTextPadding);
                break;
            case appActionConstants.ACTION_TEXT_EMBOSS:
            case appActionConstants.ACTION_SHAPE_EMBOSS:
                addEmboss(s, t);
                break;
            case appActionConstants.ACTION_TEXT_3D:
            case appActionConstants.ACTION_SHAPE_3D:
                add3d(s, t);
                break;
            case appActionConstants.ACTION_TEXT_TEXTURE:
            case appActionConstants.ACTION_SHAPE_TEXTURE:
                addTexture(s, t);
                break;
            case appActionConstants.ACTION_TEXT_OPACITY:
            case appActionConstants.ACTION_SHAPE_OPACITY:
                addOpacity(s, t);
                break;
            case appActionConstants.ACTION_TEXT_3D_SHADOW:
                add3dShadow(t);
                break;
            case appActionConstants.ACTION_TEXT_PERSPECTIVE:
            case appActionConstants.ACTION_SHAPE_PERSPECTIVE:
                addPerspective(s, t);
                break;
            case appActionConstants.ACTION_OBJECT_POS:
                addPosition(target);
                break;
            case appActionConstants.ACTION_OBJECT_RELATIVE_POS:
                addAlignControls(Collections.singletonList(target), new RectF(0, 0, containerWidth(), containerHeight()));
                break;
            case appActionConstants.ACTION_SHAPE_STICKER_ADD:
            case appActionConstants.ACTION_SHAPE_RESELECT:
                addStickers(message, s);
                break;
            case appActionConstants.ACTION_SHAPE_COLOR_OVERLAY: {
                final option_toggle[] on = new option_toggle[1];
                final ColorState col = new ColorState(s.getColorOverlayFillType(), s.getColorOverlayColor(),
                        s.getColorOverlayGradient());
                // The overlay switch and colour go out in one setColorOverlay call. A colour
                // change while the overlay is off switches it on first through enablingRun.
                final Runnable apply = () -> s.setColorOverlay(on[0].getState(), col.type, col.color, col.gradient);
                on[0] = addToggle(R.string.oe_enabled, s.isColorOverlayEnabled(), apply);
                addColor(R.string.fill_color, true, col, enablingRun(on, apply));
                break;
            }
            case appActionConstants.ACTION_OBJECT_RELATIVE_SIZE: {
                // Size and centre are fixed when the panel opens, so each slider move scales from
                // the original size instead of compounding earlier moves.
                final float w0 = s.getShapeWidth(), h0 = s.getShapeHeight();
                final float cx = s.getX() + w0 / 2f, cy = s.getY() + h0 / 2f;
                // Position 20 is 100 %; the size is kept around the shape's centre.
                final slider_ui sl = addSlider(R.string.oe_size, option_label.SUFFIX_TYPE_PERCENTAGE, 1, 70, 20,
                        uniformScale::scaleObjects, value -> {
                            // The factor is the mapped percent over 100, and the centre stays put.
                            // A 200x100 shape centred at (300,300) at 150 percent becomes 300x150
                            // with its corner at (150,225).
                            float f = uniformScale.scaleObjects(value) / 100f;
                            s.setDims(w0 * f, h0 * f);
                            s.setX(cx - w0 * f / 2f);
                            s.setY(cy - h0 * f / 2f);
                        });
                setResetAbility(view -> sl.setValueFromUser(20));
                break;
            }
            case appActionConstants.ACTION_SHAPE_REMOVE_COLOR:
                addRemoveColor(s);
                break;
            case appActionConstants.ACTION_SHAPE_COLOR_CORRECTION:
                addColorCorrection(s);
                break;
            case appActionConstants.ACTION_SHAPE_DRAWING_ADD:
                addDrawing();
                break;
            case appActionConstants.ACTION_SHAPE_SHAPES:
                addShapesCreator();
                break;
            case appActionConstants.ACTION_SHAPE_BEZIER_ADD:
                addBezier();
                break;
            case appActionConstants.ACTION_SHAPE_ARROW_ADD:
                addArrow();
                break;
            case appActionConstants.ACTION_BG_COLOR:
            case appActionConstants.ACTION_BG_IMAGE:
                addBackground(message);
                break;
            case appActionConstants.ACTION_EFFECT_VIGNETTE:
                addVignette();
                break;
            case appActionConstants.ACTION_EFFECT_NOISE:
            case appActionConstants.ACTION_EFFECT_STRIPES:
                addPatternEffect(message == appActionConstants.ACTION_EFFECT_NOISE);
                break;
            case appActionConstants.ACTION_EFFECT_BRIGHTNESS:
            case appActionConstants.ACTION_EFFECT_CONTRAST:
            case appActionConstants.ACTION_EFFECT_HUE:
            case appActionConstants.ACTION_EFFECT_SATURATION:
                addBgFilter(message);
                break;
        }
    }

    /**
     * The toggle, colour and both sliders all feed one apply that sets every background property
     * at once, between freezeFullRedraw and UnFreezeFullRedraw.
     */
    private void addTextBg(final TextComponent t) {
        // One-element arrays let the lambdas read controls that are assigned only after the
        // lambdas are made.
        final option_toggle[] on = new option_toggle[1];
        final slider_ui[] sl = new slider_ui[2];
        final ColorState col = new ColorState(t.getBgFillType(), t.getBgColor(), t.getBgGradient());
        final Runnable apply = () -> {
            t.freezeFullRedraw();
            t.setBgEnabled(on[0].getState());
            t.setBgFill(col.type, col.color, col.gradient);
            t.setBgPadding(sl[0].getBarValue());
            t.setBgRadius(sl[1].getBarValue());
            t.UnFreezeFullRedraw();
        };
        // The toggle runs apply directly, so switching it off disables the background without the
        // enabling step switching it back on.
        on[0] = addToggle(R.string.oe_enabled, t.isBgEnabled(), apply);
        addColor(R.string.fill_color, true, col, enablingRun(on, apply));
        // Moving a slider while the background is off switches it on first, through enabling.
        sl[0] = addSlider(R.string.oe_padding, option_label.SUFFIX_TYPE_PX, 0, 100, t.getBgPadding(), enabling(on, apply));
        sl[1] = addSlider(R.string.oe_corner_radius, option_label.SUFFIX_TYPE_PX, 0, 100, t.getBgRadius(), enabling(on, apply));
    }

    /**
     * Stroke takes a plain colour only, with no gradient. Switch, width and colour are sent
     * together in one setStroke call on whichever object is being edited.
     */
    private void addStroke(final ShapeComponent s, final TextComponent t) {
        final option_toggle[] on = new option_toggle[1];
        final slider_ui[] sl = new slider_ui[1];
        // A plain-colour ColorState; the empty gradient the constructor creates is never used
        // here.
        final ColorState col = new ColorState(unifiedColor_selector.TYPE_COLOR,
                s != null ? s.getStrokeColor() : t.getStrokeColor(), null);
        final Runnable apply = () -> {
            if (s != null) s.setStroke(on[0].getState(), sl[0].getBarValue(), col.color);
            else t.setStroke(on[0].getState(), sl[0].getBarValue(), col.color);
        };
        on[0] = addToggle(R.string.oe_enabled, s != null ? s.getStrokeEnabled() : t.getStrokeEnabled(), apply);
        sl[0] = addSlider(R.string.option_label_stroke_width, option_label.SUFFIX_TYPE_PX, 1, 30,
                s != null ? s.getStrokeRadius() : t.getStrokeRadius(), enabling(on, apply));
        addColor(R.string.oe_color, false, col, enablingRun(on, apply));
    }

    /** Shadow (12, 27) or inner shadow (13, 62); the colour's alpha has its own opacity slider. */
    private void addShadow(final ShapeComponent s, final TextComponent t, final boolean inner) {
        // The stored values are read from the shape or the text, and from the outer or inner
        // shadow set, so the sliders open on them.
        boolean enabled;
        int radius, dx, dy, color;
        if (s != null) {
            enabled = inner ? s.getInnerShadowEnabled() : s.getShadowEnabled();
            radius = inner ? s.getInnerShadow_radius() : s.getShadow_radius();
            dx = inner ? s.getInnerShadow_dx() : s.getShadow_dx();
            dy = inner ? s.getInnerShadow_dy() : s.getShadow_dy();
            color = inner ? s.getInnerShadowColor() : s.getShadowColor();
        } else {
            enabled = inner ? t.getInnerShadowEnabled() : t.getShadowEnabled();
            radius = inner ? t.getInnerShadow_radius() : t.getShadow_radius();
            dx = inner ? t.getInnerShadow_dx() : t.getShadow_dx();
            dy = inner ? t.getInnerShadow_dy() : t.getShadow_dy();
            color = inner ? t.getInnerShadowColor() : t.getShadowColor();
        }
        final option_toggle[] on = new option_toggle[1];
        final slider_ui[] sl = new slider_ui[4];
        // The selector shows the colour fully opaque, while its alpha lives on the opacity slider
        // and is merged back by withOpacity. A stored 0x80FF0000 opens as 0xFFFF0000 with opacity
        // 50.
        final ColorState col = new ColorState(unifiedColor_selector.TYPE_COLOR, color | 0xFF000000, null);
        final Runnable apply = () -> {
            boolean e = on[0].getState();
            int r = sl[0].getBarValue(), x = sl[1].getBarValue(), y = sl[2].getBarValue();
            // Round trip: opacity 50 gives alpha 50*255/100 = 127, so 0xFFFF0000 becomes
            // 0x7FFF0000, one below a stored 128.
            int c = withOpacity(col.color, sl[3].getBarValue());
            if (s != null) {
                if (inner) s.setInnerShadow(e, r, x, y, c);
                else s.setShadow(e, r, x, y, c);
            } else {
                if (inner) t.setInnerShadow(e, r, x, y, c);
                else t.setShadow(e, r, x, y, c);
            }
        };
        // One sink for all four sliders; each move applies all values again.
        IntSink sink = enabling(on, apply);
        // The toggle is created after the sink, which reads on[0] only when a slider moves, so the
        // slot is filled by then.
        on[0] = addToggle(R.string.oe_enabled, enabled, apply);
        // A blur radius of 0 is not allowed by BlurMaskFilter.
        sl[0] = addSlider(R.string.oe_blur, option_label.SUFFIX_TYPE_PX, 1, 25, Math.max(1, radius), sink);
        sl[1] = addSlider(R.string.oe_distance_x, option_label.SUFFIX_TYPE_PX, -100, 100, dx, sink);
        sl[2] = addSlider(R.string.oe_distance_y, option_label.SUFFIX_TYPE_PX, -100, 100, dy, sink);
        sl[3] = addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100,
                alphaPercentFromColor(color), sink);
        addColor(R.string.oe_color, false, col, enablingRun(on, apply));
    }

    /**
     * Both axes go out in one rotate3d call, so each slider move also sends the other slider's
     * value.
     */
    private void add3dRotate(final ShapeComponent s, final TextComponent t) {
        final slider_ui[] sl = new slider_ui[2];
        final Runnable apply = () -> {
            if (s != null) s.rotate3d(sl[0].getBarValue(), sl[1].getBarValue());
            else t.rotate3d(sl[0].getBarValue(), sl[1].getBarValue());
        };
        sl[0] = addSlider(R.string.oe_rotation_x, option_label.SUFFIX_TYPE_DEGREE, -80, 80,
                s != null ? s.get3dRotationX() : t.getTextRotationX(), value -> apply.run());
        sl[1] = addSlider(R.string.oe_rotation_y, option_label.SUFFIX_TYPE_DEGREE, -80, 80,
                s != null ? s.get3dRotationY() : t.getTextRotationY(), value -> apply.run());
        // setBarValue moves the bars without calling the sink, so apply is run by hand once both
        // are at zero.
        setResetAbility(view -> {
            sl[0].setBarValue(0);
            sl[1].setBarValue(0);
            apply.run();
        });
    }

    /** Bezier tools wired both ways to the bezier panel. */
    private BezierTools attachBezierTools(final BezierPanel panel, boolean maskMode) {
        final BezierTools tools = new BezierTools(v.getContext(), panel, maskMode);
        // The listener carries panel events to the tools; the tools get the panel in their
        // constructor for the other direction.
        panel.setListener(new BezierPanel.OnBezierPanelAction() {
            @Override
            public void selectionChanged(int indexOnMasks) {
                tools.updateFor(indexOnMasks, panel.customBeziers);
            }

            @Override
            public void pathChanged(int currentPointsCount, boolean tailSelected, boolean closedPath, boolean moveMode) {
                tools.updateActionsVisibility(currentPointsCount, tailSelected, closedPath, moveMode);
            }

            @Override
            public void updateMode(BezierPanel.BezierMode toSet) {
                tools.setMode(toSet);
            }
        });
        // Added to the panel's column before any control the caller adds afterwards.
        controlsLayout.addView(tools);
        return tools;
    }

    /** Mask of a text (-16) or a shape (-83) drawn with bezier paths over the object. */
    private void addMask(final ShapeComponent s, final TextComponent t) {
        final BezierPanel panel = callback.bezierPanel;
        final option_toggle[] tg = new option_toggle[2];
        attachBezierTools(panel, true);
        // The mask shows while it is edited; Done decides.
        if (s != null) s.setBezierMaskEnabled(true);
        else t.setBezierMaskEnabled(true);
        panel.initiateMaskMode(t, s);
        // The mask toggle starts on because the mask was just enabled above, whatever its stored
        // state was.
        tg[0] = addToggle(R.string.oe_mask, true, () -> {
            if (s != null) s.setBezierMaskEnabled(tg[0].getState());
            else t.setBezierMaskEnabled(tg[0].getState());
        });
        tg[1] = addToggle(R.string.oe_erase_inside, s != null ? s.isBezierMaskIn() : t.isBezierMaskIn(), () -> {
            if (s != null) s.setBezierMaskIn(tg[1].getState());
            else t.setBezierMaskIn(tg[1].getState());
        });
        // On Done the panel's paths replace the stored mask. With no paths the bundle is null and
        // the mask ends disabled even when the toggle is on.
        positiveAction = () -> {
            Bundle paths = panel.pathsToBundle(false);
            // Readers map the paths from the object's bounds at saving time, kept as "BcR2".
            if (paths != null)
                paths.putStringArrayList("BcR2", commonFuncs.rectFToArr(s != null ? s.getBoundsRect() : t.getBoundsRect()));
            // The mask is enabled only when the toggle is on and paths exist.
            boolean enabled = tg[0].getState() && paths != null;
            if (s != null) {
                s.setBezierMaskBundle(paths);
                s.setBezierMaskIn(tg[1].getState());
                s.setBezierMaskEnabled(enabled);
            } else {
                t.setBezierMaskBundle(paths);
                t.setBezierMaskIn(tg[1].getState());
                t.setBezierMaskEnabled(enabled);
            }
        };
    }

    /**
     * Switch plus distance, size and opacity, all sent in one setReflection call.
     */
    private void addReflection(final TextComponent t) {
        final option_toggle[] on = new option_toggle[1];
        final slider_ui[] sl = new slider_ui[3];
        final Runnable apply = () -> t.setReflection(on[0].getState(), sl[0].getBarValue(), sl[1].getBarValue(),
                sl[2].getBarValue());
        IntSink sink = enabling(on, apply);
        // Any slider move switches a disabled reflection on first, through sink.
        on[0] = addToggle(R.string.oe_enabled, t.isReflectionEnabled(), apply);
        sl[0] = addSlider(R.string.oe_distance, option_label.SUFFIX_TYPE_PX, 0, 200, t.getReflectionDistance(), sink);
        sl[1] = addSlider(R.string.oe_size, option_label.SUFFIX_TYPE_PERCENTAGE, 10, 100, t.getReflectionSize(), sink);
        sl[2] = addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, t.getReflectionOpacity(), sink);
    }

    /**
     * The switch and five sliders go to setEmboss in one call, in slider order: light angle,
     * intensity, ambient, hardness, bevel.
     */
    private void addEmboss(final ShapeComponent s, final TextComponent t) {
        final option_toggle[] on = new option_toggle[1];
        final slider_ui[] sl = new slider_ui[5];
        final Runnable apply = () -> {
            if (s != null)
                s.setEmboss(on[0].getState(), sl[0].getBarValue(), sl[1].getBarValue(), sl[2].getBarValue(),
                        sl[3].getBarValue(), sl[4].getBarValue());
            else
                t.setEmboss(on[0].getState(), sl[0].getBarValue(), sl[1].getBarValue(), sl[2].getBarValue(),
                        sl[3].getBarValue(), sl[4].getBarValue());
        };
        IntSink sink = enabling(on, apply);
        on[0] = addToggle(R.string.oe_enabled, s != null ? s.isEmbossEnabled() : t.isEmbossEnabled(), apply);
        sl[0] = addSlider(R.string.oe_light_angle, option_label.SUFFIX_TYPE_DEGREE, 0, 360,
                s != null ? s.getEmbossLightAngle() : t.getEmbossLightAngle(), sink);
        sl[1] = addSlider(R.string.oe_intensity, option_label.SUFFIX_TYPE_NOTHING, 0, 100,
                s != null ? s.getEmbossIntensity() : t.getEmbossIntensity(), sink);
        sl[2] = addSlider(R.string.oe_ambient, option_label.SUFFIX_TYPE_NOTHING, 0, 100,
                s != null ? s.getEmbossAmbient() : t.getEmbossAmbient(), sink);
        sl[3] = addSlider(R.string.oe_hardness, option_label.SUFFIX_TYPE_NOTHING, 0, 100,
                s != null ? s.getEmbossHardness() : t.getEmbossHardness(), sink);
        sl[4] = addSlider(R.string.oe_bevel, option_label.SUFFIX_TYPE_NOTHING, 0, 100,
                s != null ? s.getEmbossBevel() : t.getEmbossBevel(), sink);
    }

    /**
     * Five toggles and eight sliders feed one apply that sets every 3D property again between the
     * freeze calls. The slots follow the comments above, not the order of creation: sl[3] is made
     * second and sl[1] third.
     */
    private void add3d(final ShapeComponent s, final TextComponent t) {
        final boolean isS = s != null;
        // toggles: enabled, oblique view, include stroke, automatic depth colour, lighting
        final option_toggle[] tg = new option_toggle[5];
        // sliders: depth, darken, quality, oblique angle, light angle, intensity, shadow, hardness
        final slider_ui[] sl = new slider_ui[8];
        final ColorState col = new ColorState(isS ? s.getThreeDDepthFillType() : t.getThreeDDepthFillType(),
                isS ? s.getThreeDDepthColorFill() : t.getThreeDDepthColorFill(),
                isS ? s.getThreeDDepthGradientFill() : t.getThreeDDepthGradientFill());
        final Runnable apply = () -> {
            boolean oblique = tg[1].getState();
            int viewType = oblique ? ShapeComponent.threeD_TYPE_OBLIQUE : ShapeComponent.threeD_TYPE_PERSPECTIVE;
            // The oblique-angle row shows only while oblique view is on; apply checks this again
            // on each run.
            showRow(sl[3], oblique);
            if (isS) {
                s.freezeFullRedraw();
                s.set3dEnabled(tg[0].getState());
                s.set3dViewType(viewType);
                s.set3dDepth(sl[0].getBarValue(), sl[1].getBarValue(), sl[2].getBarValue(), tg[2].getState());
                s.set3dObliqueAngle(sl[3].getBarValue());
                s.set3dDepthColor(col.type, col.color, col.gradient, tg[3].getState());
                s.set3dLighting(tg[4].getState(), sl[4].getBarValue(), sl[5].getBarValue(), sl[6].getBarValue(), sl[7].getBarValue());
                s.UnFreezeFullRedraw();
            } else {
                t.freezeFullRedraw();
                t.set3dEnabled(tg[0].getState());
                t.set3dViewType(viewType);
                t.set3dDepth(sl[0].getBarValue(), sl[1].getBarValue(), sl[2].getBarValue(), tg[2].getState());
                t.set3dObliqueAngle(sl[3].getBarValue());
                t.set3dDepthColor(col.type, col.color, col.gradient, tg[3].getState());
                t.set3dLighting(tg[4].getState(), sl[4].getBarValue(), sl[5].getBarValue(), sl[6].getBarValue(), sl[7].getBarValue());
                t.UnFreezeFullRedraw();
            }
        };
        // enabling tests tg[0], the main switch, so moving any control of a switched-off 3D effect
        // turns it on.
        IntSink sink = enabling(tg, apply);
        Runnable run = enablingRun(tg, apply);
        tg[0] = addToggle(R.string.oe_enabled, isS ? s.isThreeDEnabled() : t.isThreeDEnabled(), apply);
        boolean oblique = (isS ? s.getThreeDViewType() : t.getThreeDViewType()) == ShapeComponent.threeD_TYPE_OBLIQUE;
        // Toggles other than the main switch go through run, so flipping them also switches the
        // effect on when it is off.
        tg[1] = addToggle(R.string.oe_oblique_view, oblique, run);
        sl[0] = addSlider(R.string.oe_depth, option_label.SUFFIX_TYPE_NOTHING, 1, 100,
                isS ? s.getThreeDDepth() : t.getThreeDDepth(), sink);
        sl[3] = addSlider(R.string.oe_oblique_angle, option_label.SUFFIX_TYPE_DEGREE, 0, 360,
                isS ? s.getThreeDObliqueAngle() : t.getThreeDObliqueAngle(), sink);
        showRow(sl[3], oblique);
        sl[1] = addSlider(R.string.oe_darken, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100,
                isS ? s.getThreeDDepthDarken() : t.getThreeDDepthDarken(), sink);
        sl[2] = addSlider(R.string.oe_quality, option_label.SUFFIX_TYPE_NOTHING, 1, 4,
                isS ? s.getThreeDQuality() : t.getThreeDQuality(), sink);
        tg[2] = addToggle(R.string.oe_include_stroke, isS ? s.isThreeDStrokeInclude() : t.isThreeDStrokeInclude(), run);

        controlsLayout.addView(new section_title(v.getContext(), getString(R.string.oe_depth_color)));
        tg[3] = addToggle(R.string.oe_auto_color, isS ? s.isThreeDDepthColorAutomatic() : t.isThreeDDepthColorAutomatic(), run);
        // With automatic colour on, switching that toggle off runs apply through the toggle's own
        // listener. Otherwise the colour is applied directly, switching the effect on if needed.
        addColor(R.string.oe_color, true, col, () -> {
            // Picking a colour means it is not automatic any more.
            if (tg[3].getState()) tg[3].toggle(false);
            else enablingRun(tg, apply).run();
        });

        controlsLayout.addView(new section_title(v.getContext(), getString(R.string.oe_lighting)));
        tg[4] = addToggle(R.string.oe_enabled, isS ? s.isThreeDLightingEnabled() : t.isThreeDLightingEnabled(), run);
        // The light-angle slider opens on getEmbossLightAngle and is sent through set3dLighting
        // together with intensity, shadow and hardness.
        sl[4] = addSlider(R.string.oe_light_angle, option_label.SUFFIX_TYPE_DEGREE, 0, 360,
                isS ? s.getEmbossLightAngle() : t.getEmbossLightAngle(), sink);
        sl[5] = addSlider(R.string.oe_intensity, option_label.SUFFIX_TYPE_NOTHING, 0, 100,
                isS ? s.getThreeDLightingIntensity() : t.getThreeDLightingIntensity(), sink);
        sl[6] = addSlider(R.string.oe_shadow_amount, option_label.SUFFIX_TYPE_NOTHING, 0, 100,
                isS ? s.getThreeDLightingShadow() : t.getThreeDLightingShadow(), sink);
        sl[7] = addSlider(R.string.oe_hardness, option_label.SUFFIX_TYPE_NOTHING, 0, 100,
                isS ? s.getThreeDLightingSpecularHardness() : t.getThreeDLightingSpecularHardness(), sink);
    }

    /**
     * Scale and aspect changes from the selector go straight to the edited object, and the pick
     * and delete buttons act at once. The snapshot taken in addControlsForMessage is what Cancel
     * restores.
     */
    private void addTexture(final ShapeComponent s, final TextComponent t) {
        final boolean forShape = s != null;
        final textureSelector selector = new textureSelector(v.getContext(), forShape,
                forShape ? s.getTextureSrc() : t.getTextureSrc(),
                forShape ? s.isTextureMaintainAspect() : t.isTextureMaintainAspect(),
                forShape ? s.getTextureScale() : t.getTextureScale(),
                new textureSelector.textureSelectorInterface() {
                    @Override
                    public void scaleChanged(int val) {
                        if (forShape) s.setTextureScale(val);
                        else t.setTextureScale(val);
                    }

                    @Override
                    public void maintainChanged(boolean val) {
                        if (forShape) s.setTextureMaintainAspect(val);
                        else t.setTextureMaintainAspect(val);
                    }
                });
        // The picked image comes back through MainActivity, which sets it and reopens this code.
        selector.setNewTextureOnClick(view -> callback.pickNewTexture(forShape));
        // Deleting removes the texture and resets the selector's preview to an empty ImageSource.
        selector.setDeleteTextureOnClick(view -> {
            if (forShape) s.removeTexture();
            else t.removeTexture();
            selector.setImagePath(new ImageSource());
        });
        controlsLayout.addView(selector);
    }

    /**
     * Opacity runs from 0 to 100 percent; the toggle chooses whether the shadow is included in it.
     */
    private void addOpacity(final ShapeComponent s, final TextComponent t) {
        final slider_ui sl = addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100,
                s != null ? s.getShapeOpacity() : t.getTextOpacity(), value -> {
                    if (s != null) s.setShapeOpacity(value);
                    else t.setTextOpacity(value);
                });
        final option_toggle[] tg = new option_toggle[1];
        tg[0] = addToggle(R.string.oe_include_shadow,
                s != null ? s.isShapeOpacityShadowInclude() : t.isTextOpacityShadowInclude(), () -> {
                    if (s != null) s.setShapeOpacityShadowInclude(tg[0].getState());
                    else t.setTextOpacityShadowInclude(tg[0].getState());
                });
        // Reset goes back to 100 percent, fully opaque.
        setResetAbility(view -> sl.setValueFromUser(100));
    }

    /**
     * Same colour and opacity split as addShadow: the selector shows the opaque colour and the
     * last slider supplies the alpha through withOpacity.
     */
    private void add3dShadow(final TextComponent t) {
        final option_toggle[] on = new option_toggle[1];
        final slider_ui[] sl = new slider_ui[4];
        final ColorState col = new ColorState(unifiedColor_selector.TYPE_COLOR, t.get3dShadowColor() | 0xFF000000, null);
        final Runnable apply = () -> t.set3dShadow(on[0].getState(), sl[0].getBarValue(), sl[1].getBarValue(),
                sl[2].getBarValue(), withOpacity(col.color, sl[3].getBarValue()));
        IntSink sink = enabling(on, apply);
        on[0] = addToggle(R.string.oe_enabled, t.is3dShadowEnabled(), apply);
        // Angle, length, blur and alpha go to set3dShadow in one call, after the switch.
        sl[0] = addSlider(R.string.oe_angle, option_label.SUFFIX_TYPE_DEGREE, -80, 80, t.get3dShadowAngle(), sink);
        sl[1] = addSlider(R.string.oe_length, option_label.SUFFIX_TYPE_PERCENTAGE, 5, 200, t.get3dShadowLength(), sink);
        sl[2] = addSlider(R.string.oe_blur, option_label.SUFFIX_TYPE_PX, 0, 25, t.get3dShadowBlur(), sink);
        sl[3] = addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100,
                alphaPercentFromColor(t.get3dShadowColor()), sink);
        addColor(R.string.oe_color, false, col, enablingRun(on, apply));
    }

    /** Perspective (51, 92): the perspective tool's handles move the object's corners. */
    private void addPerspective(final ShapeComponent s, final TextComponent t) {
        final PerspectiveTool tool = callback.perspectiveTool;
        final option_toggle[] on = new option_toggle[1];
        // The tool works on whichever object is being edited.
        tool.setComponentReference(s != null ? s : t);
        if (s != null)
            tool.setHandles(s.perspectivePoint1, s.perspectivePoint2, s.perspectivePoint3, s.perspectivePoint4, s.getBoundsRect());
        else
            tool.setHandles(t.perspectivePoint1, t.perspectivePoint2, t.perspectivePoint3, t.perspectivePoint4, t.getBoundsRect());
        // Dragging a handle stores all four points and switches the effect on if it was off;
        // toggle(true) runs the toggle's listener, which enables perspective.
        tool.setPerspectiveToolInterface((handle1, handle2, handle3, handle4) -> {
            if (s != null) s.setPerspectivePoints(handle1, handle2, handle3, handle4);
            else t.setPerspectivePoints(handle1, handle2, handle3, handle4);
            if (!on[0].getState()) on[0].toggle(true);
        });
        // The tool shows over the work area while these controls are open.
        tool.setVisibility(View.VISIBLE);
        on[0] = addToggle(R.string.oe_enabled, s != null ? s.isPerspectiveEnabled() : t.isPerspectiveEnabled(), () -> {
            if (s != null) s.setPerspectiveEnabled(on[0].getState());
            else t.setPerspectiveEnabled(on[0].getState());
        });
        // Reset restores the object's points and puts the handles back on the corners of the unit
        // square, taken in order around it.
        setResetAbility(view -> {
            if (s != null) s.restorePerspectivePoints();
            else t.restorePerspectivePoints();
            tool.setHandles(new PointF(0, 0), new PointF(1, 0), new PointF(1, 1), new PointF(0, 1));
        });
    }

    /** Position of the object's centre, in percent of the container. */
    private void addPosition(final View o) {
        // The sliders hold the centre position in percent. A 100 px wide object at x 250 in a 1000
        // px container has its centre at 300 and opens at 30; moving the slider to 50 puts its
        // left edge at 500 - 50 = 450.
        final int width = containerWidth(), height = containerHeight();
        final float w = o.getWidth(), h = o.getHeight();
        final slider_ui sx = addSlider(R.string.oe_pos_x, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100,
                toPercent((int) (o.getX() + w / 2f), width), value -> o.setX(toNum(value, width) - w / 2f));
        final slider_ui sy = addSlider(R.string.oe_pos_y, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100,
                toPercent((int) (o.getY() + h / 2f), height), value -> o.setY(toNum(value, height) - h / 2f));
        // Reset centres the object in the container.
        setResetAbility(view -> {
            sx.setValueFromUser(50);
            sy.setValueFromUser(50);
        });
    }

    /** Aligns each object to the left / centre / right (top / middle / bottom) of frame. */
    private void addAlignControls(final List<View> objects, final RectF frame) {
        // Index 0 aligns left edges with frame.left, 1 aligns centres with the frame's centre, 2
        // aligns right edges with frame.right, using getWidth. For one object the frame is the
        // container; for a multiple selection it is the group's box.
        addSelector(R.string.oe_align_horizontal, i -> {
            for (View o : objects)
                o.setX(i == 0 ? frame.left : (i == 1 ? frame.centerX() - o.getWidth() / 2f : frame.right - o.getWidth()));
        }, R.drawable.align_left, R.drawable.align_center, R.drawable.align_right);
        addSelector(R.string.oe_align_vertical, i -> {
            for (View o : objects)
                o.setY(i == 0 ? frame.top : (i == 1 ? frame.centerY() - o.getHeight() / 2f : frame.bottom - o.getHeight()));
        }, R.drawable.align_top, R.drawable.align_middle, R.drawable.align_bottom);
    }

    /**
     * Sticker picker. For 21 the selected shape is the empty placeholder MainActivity just added:
     * Cancel removes it, and so does Done if no sticker was picked.
     */
    private void addStickers(final int message, final ShapeComponent s) {
        // For a reselect, the picked sticker keeps the current shape's larger side instead of the
        // 60 dp default.
        if (message == appActionConstants.ACTION_SHAPE_RESELECT)
            newShapeSize = (int) Math.max(s.getShapeWidth(), s.getShapeHeight());
        final presets_holder holder = new presets_holder(v.getContext());
        // Tab 0 is regular stickers, 1 emoji, 2 pro; each choice clears the holder and starts a
        // new listing.
        addSelector(R.string.oe_stickers, i -> DoStickersJob(holder, message,
                        i == 0 ? STICKER_TYPE_STICKER : (i == 1 ? STICKER_TYPE_EMOJI : STICKER_TYPE_PRO)),
                R.drawable.stickers24, R.drawable.emoji24, R.drawable.crown);
        controlsLayout.addView(holder);
        // Regular stickers are listed straight away, before any tab is pressed.
        DoStickersJob(holder, message, STICKER_TYPE_STICKER);
        // The reference is kept, and Done looks it up again, so the check uses whatever shape
        // holds that reference at that point.
        final String ref = s.reference;
        positiveAction = () -> {
            ShapeComponent shape = getTextContainer().getShapeByRef(ref);
            if (shape != null && shape.isEmptySticker())
                getTextContainer().undoCreateShape(ref);
        };
        if (message == appActionConstants.ACTION_SHAPE_STICKER_ADD)
            cancelAction = () -> getTextContainer().undoCreateShape(ref);
    }

    /**
     * Edits a list of colour and tolerance entries, showing one at a time in removeColorTools.
     * Every change sends the whole list, the switch and the edge blur through
     * setRemoveColorOptions.
     */
    private void addRemoveColor(final ShapeComponent s) {
        // This list object is changed in place by the add, remove and modify handlers below and
        // passed to every apply.
        final ArrayList<ShapeComponent.ColorTolerance> colors = s.getRemoveColorsTolerances(false);
        final ColorPickerTool picker = callback.colorPickerTool;
        final option_toggle[] on = new option_toggle[1];
        final slider_ui[] sl = new slider_ui[2];
        final Runnable apply = () -> s.setRemoveColorOptions(on[0].getState(), sl[1].getBarValue(), colors);
        final Runnable change = enablingRun(on, apply);
        on[0] = addToggle(R.string.oe_enabled, s.isRemoveColorEnabled(), apply);
        // Opens on the first entry's colour, or white when the list is empty.
        final removeColorTools tools = new removeColorTools(v.getContext(), colors.isEmpty() ? Color.WHITE : colors.get(0).color);
        controlsLayout.addView(tools);
        // The slider position maps through uniformScale. An empty list opens at the position for
        // tolerance 100, and a move writes the mapped value into the current entry.
        sl[0] = addSlider(R.string.oe_tolerance, option_label.SUFFIX_TYPE_NOTHING, 0, 100,
                uniformScale.removeColorToleranceInverse(colors.isEmpty() ? 100 : colors.get(0).tolerance),
                uniformScale::removeColorTolerance, value -> {
                    // Writes the tolerance into the current entry, then applies, switching the
                    // effect on first if it is off.
                    tools.modifyCurrentTolerance(colors, uniformScale.removeColorTolerance(value));
                    change.run();
                });
        sl[1] = addSlider(R.string.oe_edge_blur, option_label.SUFFIX_TYPE_PX, 0, 25, s.getRemoveColorBlur(),
                enabling(on, apply));
        // Shows the entry at index, and its tolerance on the slider. The colour button reports the
        // colour it is given, which must not count as a change.
        final boolean[] selecting = {false};
        // setBarValue does not call the sink, so showing an entry's tolerance does not write it
        // back into the entry.
        final IntSink select = index -> {
            selecting[0] = true;
            tools.setCurrIndex(colors, index);
            selecting[0] = false;
            if (index < colors.size())
                sl[0].setBarValue(uniformScale.removeColorToleranceInverse(colors.get(index).tolerance));
        };
        // Shows the first entry when the panel opens. With an empty list only the index is set and
        // the slider keeps its starting value.
        select.set(0);
        tools.setListener(new removeColorTools.OnRemoveColorToolsAction() {
            @Override
            public void changedColor(int color) {
                if (selecting[0]) return;
                tools.modifyCurrentColor(colors, color);
                change.run();
            }

            @Override
            public void pickColor() {
                // First press shows the picker over the shape, the second takes its colour.
                if (picker.getVisibility() == View.VISIBLE) {
                    int color = picker.getPickedColor();
                    picker.disable();
                    // Runs outside select, so a colour the button reports here is taken as a
                    // change and applied.
                    tools.setCurrColor(color);
                } else {
                    picker.enable(s.getBoundsRect(), s);
                }
            }

            @Override
            public void requestAdd() {
                // A new entry starts white at tolerance 100 and becomes the current one.
                colors.add(new ShapeComponent.ColorTolerance(Color.WHITE, 100));
                select.set(colors.size() - 1);
                change.run();
            }

            @Override
            public void requestRemove() {
                // Removal needs at least two entries, so once there is one entry this button never
                // empties the list.
                if (colors.size() < 2) return;
                // The index is clamped to the list; afterwards the same index, or the new last
                // one, is shown. Removing index 2 of 3 leaves 2 entries and shows index 1.
                int index = Math.min(tools.getCurrIndex(), colors.size() - 1);
                colors.remove(index);
                select.set(Math.min(index, colors.size() - 1));
                change.run();
            }

            @Override
            public void requestNext() {
                // Wraps around: from the last of 3 entries, (2+1)%3 is 0.
                if (!colors.isEmpty()) select.set((tools.getCurrIndex() + 1) % colors.size());
            }

            @Override
            public void requestPrev() {
                // Adding the size before % keeps the result non-negative: from index 0 of 3,
                // (0-1+3)%3 is 2.
                if (!colors.isEmpty()) select.set((tools.getCurrIndex() - 1 + colors.size()) % colors.size());
            }
        });
    }

    /** Hue, saturation, brightness and contrast, all four applied together by onEffectBarChanged. */
    private void addColorCorrection(final ShapeComponent s) {
        // Names and starting values are in the order hue, saturation, brightness, contrast;
        // setEffects and onEffectBarChanged use the same order.
        int[] names = {R.string.oe_hue, R.string.oe_saturation, R.string.oe_brightness, R.string.oe_contrast};
        int[] values = {s.getHue(), s.getSaturation(), s.getBrightness(), s.getContrast()};
        final option_label[] labels = new option_label[4];
        final slider_ui[] sl = new slider_ui[4];
        for (int i = 0; i < 4; i++) {
            // Hue runs from -180 to 180, the other three from -100 to 100.
            int range = i == 0 ? 180 : 100;
            labels[i] = new option_label(v.getContext(), getString(names[i]), true, values[i], option_label.SUFFIX_TYPE_NOTHING);
            // The labels and sliders are made directly, not through addSlider, so no tag links
            // them and their listener is set in the second loop.
            sl[i] = new slider_ui(v.getContext(), -range, range, values[i]);
            controlsLayout.addView(labels[i]);
            controlsLayout.addView(sl[i]);
        }
        // A second loop, because each listener needs all four sliders, which exist only once the
        // first loop ends.
        for (int i = 0; i < 4; i++)
            sl[i].setNotifyValueChange(new OptionExpandProgressChangeListener(this, labels[i], sl[0], sl[1], sl[2], sl[3]));
        // Reset puts the bars to zero and then sets all four effects to zero itself.
        setResetAbility(view -> {
            for (slider_ui slider : sl)
                slider.setBarValue(0);
            s.setEffects(0, 0, 0, 0);
        });
    }

    /** Free drawing (-30); Done turns the drawing into a shape where it was drawn. */
    private void addDrawing() {
        // Free drawing on MainActivity's drawing panel. The pen starts black, unblurred, solid,
        // unfilled and without neon; stroke width and smoothness keep the panel's values.
        final DrawingPanel panel = callback.drawingPanel;
        // With null, the background state is saved as the step Cancel drops; Done drops it too
        // before placing the drawing.
        saveStepForTool(null);
        panel.restoreOptions();
        panel.setVisibility(View.VISIBLE);
        final ColorState col = new ColorState(unifiedColor_selector.TYPE_COLOR, Color.BLACK, null);
        panel.setCurrColor(col.color);
        panel.setCurrBlur(0);
        panel.setCurrDashed(false);
        panel.setCurrFill(false);
        panel.setCurrNeon(false);
        final option_toggle[] tg = new option_toggle[4];
        tg[0] = addToggle(R.string.oe_eraser, false, () -> panel.setCurrPenType(
                tg[0].getState() ? DrawingPanel.PenType.eraser : DrawingPanel.PenType.default_pen));
        addColor(R.string.oe_color, false, col, () -> panel.setCurrColor(col.color));
        addSlider(R.string.option_label_stroke_width, option_label.SUFFIX_TYPE_PX, 1, 100, panel.getCurrStrokeWidth(),
                panel::setCurrStrokeWidth);
        // The blur slider opens at 0, matching setCurrBlur(0) above.
        addSlider(R.string.oe_blur, option_label.SUFFIX_TYPE_PX, 0, 50, 0, panel::setCurrBlur);
        addSlider(R.string.oe_smoothness, option_label.SUFFIX_TYPE_NOTHING, 0, 100, panel.getSmoothness(),
                panel::setSmoothness);
        tg[1] = addToggle(R.string.oe_dashed, false, () -> panel.setCurrDashed(tg[1].getState()));
        tg[2] = addToggle(R.string.oe_fill, false, () -> panel.setCurrFill(tg[2].getState()));
        tg[3] = addToggle(R.string.oe_neon, false, () -> panel.setCurrNeon(tg[3].getState()));
        // The top bar's undo is hidden while a tool is open.
        Button undo = new Button(v.getContext());
        undo.setText(R.string.oe_undo);
        // Calls the drawing panel's own undo, not the app's history.
        undo.setOnClickListener(view -> panel.undo());
        controlsLayout.addView(undo, centeredParams());
        // The saved step is dropped first, even when nothing was drawn. The panel is drawn into a
        // bitmap twice its size, with the canvas scaled by 2: a 500x400 panel gives a 1000x800
        // bitmap, which placeRendered crops and maps back by half.
        positiveAction = () -> {
            callback.undoAddLastHistory();
            // An empty drawing, or a panel that was never laid out, makes no shape;
            // Bitmap.createBitmap throws on a zero width.
            if (panel.drawingsEmpty() || panel.getWidth() == 0) return;
            Bitmap bmp = Bitmap.createBitmap(panel.getWidth() * 2, panel.getHeight() * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.scale(2, 2);
            panel.draw(canvas);
            placeRendered(ShapeComponent.SHAPE_TYPE_DRAWING, bmp, 2, null);
        };
    }

    /** Bezier shape (-82, and -88 after MainActivity's prepareEdit). */
    private void addBezier() {
        // Builds or edits a bezier shape with the bezier panel and its tools.
        final BezierPanel panel = callback.bezierPanel;
        // Set when an existing bezier shape is being edited; the new bitmap then replaces that
        // shape instead of adding one.
        final ShapeComponent edit = panel.editShapeReference;
        saveStepForTool(edit);
        attachBezierTools(panel, false);
        panel.initiate();
        // Only a new shape drops the saved step. When editing, the shape's saved state stays as
        // the undo step.
        positiveAction = () -> {
            if (edit == null) callback.undoAddLastHistory();
            Bundle data = panel.pathsToBundle(true);
            // No paths means nothing to place, and Done just closes.
            if (data == null) return;
            // The paths are in container pixels (BezierPanel.startNewDefault maps them back).
            data.putStringArrayList("BcR2", commonFuncs.rectFToArr(new RectF(0, 0, containerWidth(), containerHeight())));
            // placeRendered returns null when nothing is visible or the file cannot be written;
            // the path data is then not stored.
            ShapeComponent shape = placeRendered(ShapeComponent.SHAPE_TYPE_BEZIER, panel.getBitmapFromBezierPanel(2), 2, edit);
            if (shape != null) shape.setBezierShapeData(data);
        };
    }

    /** Arrow (-84, and -90 after MainActivity's prepareEdit). */
    private void addArrow() {
        // Builds or edits an arrow on the arrow panel; heads, sizes, fill and stroke controls all
        // feed the panel directly.
        final ArrowPanel panel = callback.arrowPanel;
        final ShapeComponent edit = panel.editShapeReference;
        // The arrow's saved bundle, read below for the sizes; null for a new arrow.
        final Bundle old = edit != null ? edit.arrowDataBundle : null;
        saveStepForTool(edit);
        if (panel.fillOptions == null)
            panel.fillOptions = new FillInfo();
        // The list whose order gives the selector indices; indexOfHead compares against it.
        final ArrowPanel.ArrowHead[] heads = ArrowPanel.getArrowInstances();
        final SegmentedSelector[] ends = new SegmentedSelector[2];
        ends[0] = addSelector(R.string.oe_start_head, i -> panel.setStartArrowHead(ends[0].getArrowHeadFromId(i)));
        ends[0].addItems(heads);
        ends[1] = addSelector(R.string.oe_end_head, i -> panel.setEndArrowHead(ends[1].getArrowHeadFromId(i)));
        // The end selector gets its own instances, but indexOfHead compares classes, so only their
        // order has to match heads.
        ends[1].addItems(ArrowPanel.getArrowInstances());
        // The panel reports head changes back, and the selectors follow them.
        panel.initiate(new ArrowPanel.OnArrowListener() {
            @Override
            public void startChanged(ArrowPanel.ArrowHead newArrowHead) {
                ends[0].setSelected(indexOfHead(heads, newArrowHead));
            }

            @Override
            public void endChanged(ArrowPanel.ArrowHead newArrowHead) {
                ends[1].setSelected(indexOfHead(heads, newArrowHead));
            }
        });
        // The sizes have no getters; an edited arrow's come from its saved data.
        int size = ArrowPanel.defaultMiddleSize, begin = 200, end = 200;
        if (old != null) {
            try {
                // The parsed value is multiplied by the container width: 0.01 in a 1080 px
                // container gives 10.8, cut to 10. A missing or unparsable value is caught and the
                // default stays.
                size = (int) (Float.parseFloat(old.getString("Hhkf80")) * containerWidth());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Missing keys fall back to 200, the same as a new arrow.
            begin = old.getInt("eP5VGFx", 200);
            end = old.getInt("KIo9", 200);
        }
        addSlider(R.string.oe_line_width, option_label.SUFFIX_TYPE_PX, 1, commonFuncs.dpToPxInt(30), size, panel::setArrowSize);
        // Percent sliders from 100 to 500 become multipliers from 1.0 to 5.0; 200 gives 2.0.
        addSlider(R.string.oe_start_size, option_label.SUFFIX_TYPE_PERCENTAGE, 100, 500, begin,
                value -> panel.setBeginArrowMultiplier(value / 100f));
        addSlider(R.string.oe_end_size, option_label.SUFFIX_TYPE_PERCENTAGE, 100, 500, end,
                value -> panel.setEndArrowMultiplier(value / 100f));

        final FillInfo fill = panel.fillOptions;
        // The colour callbacks below read these sliders, and they run only after both sliders are
        // made.
        final slider_ui[] opacity = new slider_ui[2];
        final ColorState fillCol = new ColorState(fill.getFill_type(), fill.getFill_color(), fill.getFill_gradient());
        addColor(R.string.fill_color, true, fillCol, () -> {
            panel.setFill(fillCol.type, fillCol.color, fillCol.gradient);
            // The slider is refreshed from fillAlpha after setFill. setBarValue does not feed the
            // value back to the panel.
            opacity[0].setBarValue(panel.fillAlpha);
        });
        opacity[0] = addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, panel.fillAlpha,
                panel::setFillOpacity);
        controlsLayout.addView(new section_title(v.getContext(), getString(R.string.oe_stroke)));
        addSlider(R.string.option_label_stroke_width, option_label.SUFFIX_TYPE_PX, 0, commonFuncs.dpToPxInt(10),
                fill.getStroke_width(), panel::setStrokeWidth);
        final ColorState strokeCol = new ColorState(fill.getStroke_type(), fill.getStroke_color(), fill.getStroke_gradient());
        addColor(R.string.stroke_fill_color, true, strokeCol, () -> {
            panel.setStroke(strokeCol.type, strokeCol.color, strokeCol.gradient);
            opacity[1].setBarValue(panel.strokeAlpha);
        });
        opacity[1] = addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, panel.strokeAlpha,
                panel::setStrokeOpacity);
        // toBundle is read before placeRendered, because adding a shape changes the selection.
        positiveAction = () -> {
            if (edit == null) callback.undoAddLastHistory();
            Bundle data = panel.toBundle();
            try {
                ShapeComponent shape = placeRendered(ShapeComponent.SHAPE_TYPE_ARROW, panel.getBitmapFromArrowPanel(2), 2, edit);
                if (shape != null) shape.setArrowData(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * Matches by class, because each getArrowInstances call makes new objects. A null or unknown
     * head gives index 0.
     */
    private static int indexOfHead(ArrowPanel.ArrowHead[] heads, ArrowPanel.ArrowHead head) {
        for (int i = 0; i < heads.length; i++)
            if (head != null && heads[i].getClass() == head.getClass()) return i;
        return 0;
    }

    /** Shapes creator (-60, and -89 after MainActivity's prepareEdit). */
    private void addShapesCreator() {
        // Builds or edits a basic shape with the shapes creator; controls open on the defaults and
        // updateControlsFromBundle then loads an edited shape's values.
        final ShapesCreator creator = callback.shapesCreatorTool;
        final ShapeComponent edit = creator.editShapeReference;
        saveStepForTool(edit);
        creator.init();
        final Context ctx = v.getContext();
        // Opens on a rectangle.
        final ShapeChoiceId shapesBox = new ShapeChoiceId(ctx, BoundedShape.ShapeLabel.rect);
        controlsLayout.addView(shapesBox, new LinearLayout.LayoutParams(dpToPixels(80), dpToPixels(48)));
        final slider_ui rounded = addSlider(R.string.oe_rounded, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, 0,
                creator::setBorderRadius);
        // Rounding applies only to rectangles, so its row hides for any other shape.
        shapesBox.setChangeListener(shape -> {
            creator.setShape(shape, false, true);
            showRow(rounded, shape == BoundedShape.ShapeLabel.rect);
        });
        slider_ui opacity = addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, 100,
                creator::setOpacity);
        final ColorState fillCol = new ColorState(unifiedColor_selector.TYPE_COLOR, Color.WHITE, null);
        // Gradient and plain colour go to different setters, chosen by the type the selector last
        // reported.
        unifiedColor_selector fillSel = addColor(R.string.fill_color, true, fillCol, () -> {
            if (fillCol.type == unifiedColor_selector.TYPE_GRADIENT) creator.setFillGradient(fillCol.gradient);
            else creator.setFillColor(fillCol.color);
        });
        controlsLayout.addView(new section_title(ctx, getString(R.string.oe_stroke)));
        slider_ui strokeWidth = addSlider(R.string.option_label_stroke_width, option_label.SUFFIX_TYPE_PX, 0,
                commonFuncs.dpToPxInt(20), 0, creator::setStroke_width);
        slider_ui strokeOpacity = addSlider(R.string.controls_opacity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, 100,
                creator::setStroke_alpha);
        final ColorState strokeCol = new ColorState(unifiedColor_selector.TYPE_COLOR, Color.BLACK, null);
        unifiedColor_selector strokeSel = addColor(R.string.stroke_fill_color, true, strokeCol, () -> {
            if (strokeCol.type == unifiedColor_selector.TYPE_GRADIENT) creator.setStroke_gradientFill(strokeCol.gradient);
            else creator.setStroke_colorFill(strokeCol.color);
        });
        // Index order matches the cap icons: round, butt, square.
        final Paint.Cap[] caps = {Paint.Cap.ROUND, Paint.Cap.BUTT, Paint.Cap.SQUARE};
        SegmentedSelector capSel = addSelector(R.string.oe_stroke_cap, i -> creator.setStrokeCap(caps[i]),
                R.drawable.round_cap24, R.drawable.butt_cap24, R.drawable.square_cap24);
        slider_ui blur = addSlider(R.string.oe_blur, option_label.SUFFIX_TYPE_PX, 0, 25, 0, creator::setStroke_blur);
        // An edited shape's values go into the controls (labels included; nothing is applied).
        creator.updateControlsFromBundle(shapesBox, (option_label) rounded.getTag(), rounded,
                (option_label) opacity.getTag(), opacity, fillSel,
                (option_label) strokeWidth.getTag(), strokeWidth,
                (option_label) strokeOpacity.getTag(), strokeOpacity, strokeSel, capSel,
                (option_label) blur.getTag(), blur);
        // Only a box with positive width and height is drawn. The renderer gets 2, like the other
        // tools' double-size bitmaps, while placeBitmap gets the bounds as they are, in container
        // pixels.
        positiveAction = () -> {
            if (edit == null) callback.undoAddLastHistory();
            Rect bounds = creator.getBoundingBox();
            if (bounds == null || bounds.width() <= 0 || bounds.height() <= 0) return;
            Bitmap bmp = ShapesCreatorRenderer.getBitmapFromShape(creator, 2, bounds);
            // The data is read before placeBitmap changes the selection.
            Bundle data = creator.toBundle();
            ShapeComponent shape = placeBitmap(ShapeComponent.SHAPE_TYPE_SHAPE, bmp, new RectF(bounds), edit);
            if (shape != null) shape.setShapeData(data);
        };
    }

    /** Background colour or gradient (33) and bundled background images (43). */
    private void addBackground(int message) {
        // doActionFor saved the background for undo when the type is bg; otherwise it is saved
        // here, so Cancel (which drops the newest step) and undo both find it.
        if (getArguments().getSerializable("type") != History.ComponentType.bg)
            callback.saveCurrBgState();
        // The newest history entry holds the background as it was, whether it was just saved here
        // or earlier; Cancel rebuilds the preview from it.
        Bundle last = callback.history.getLast();
        final Bundle saved = last != null ? last.getBundle(History.HISTORY_DATA) : null;
        cancelAction = () -> {
            if (saved != null) {
                callback.recreatePreviewBg(saved);
                callback.updateBackground(true);
            }
        };
        // Image presets apply when clicked, so no positiveAction is needed.
        if (message == appActionConstants.ACTION_BG_IMAGE) {
            presets_holder holder = new presets_holder(v.getContext());
            controlsLayout.addView(holder);
            DoBgImagesJob(holder, message);
            return;
        }
        final CurrImage img = callback.usedImage;
        // A photo background opens the selector in colour mode with the image's stored colour and
        // gradient.
        final ColorState col = new ColorState(img.getType() == CurrImage.TYPE_GRADIENT ? unifiedColor_selector.TYPE_GRADIENT
                : unifiedColor_selector.TYPE_COLOR, img.getCurrColor(), img.getCurrGradient());
        final boolean wasPhoto = img.getType() == CurrImage.TYPE_PHOTO;
        addColor(R.string.oe_bg_color, true, col, () -> {
            callback.setBgFillOptions(col.type, col.color, col.gradient);
            // Only a background that was a photo gets updateBackground after each change; colour
            // and gradient backgrounds rely on setBgFillOptions alone.
            if (wasPhoto) callback.updateBackground(true);
        });
    }

    /**
     * Vignette colour and intensity over the work area, shown while the panel is open; Cancel puts
     * back the old colour, alpha and visibility.
     */
    private void addVignette() {
        final vignette_fg effect = callback.vignetteEffect;
        final boolean wasOn = effect.getVisibility() == View.VISIBLE;
        // Old values kept for Cancel.
        final int oldColor = effect.getVignetteColor(), oldAlpha = effect.getVignetteAlpha();
        cancelAction = () -> {
            effect.setVignetteColor(oldColor);
            effect.setVignetteAlpha(oldAlpha);
            effect.setVisibility(wasOn ? View.VISIBLE : View.GONE);
        };
        // Opening the effect shows it.
        effect.setVisibility(View.VISIBLE);
        final option_toggle[] on = new option_toggle[1];
        final slider_ui[] sl = new slider_ui[1];
        // Opaque colour for the selector; the alpha is handled as the separate intensity.
        final ColorState col = new ColorState(unifiedColor_selector.TYPE_COLOR, oldColor | 0xFF000000, null);
        final Runnable apply = () -> {
            effect.setVisibility(on[0].getState() ? View.VISIBLE : View.GONE);
            // Made opaque again, because the intensity slider owns the alpha.
            effect.setVignetteColor(col.color | 0xFF000000);
            // 0 to 100 percent scaled to 0 to 255: 40 gives 102.
            effect.setVignetteAlpha(percentToColor(sl[0].getBarValue()));
        };
        // The toggle opens on, matching the effect shown above, even when it was hidden before.
        on[0] = addToggle(R.string.oe_enabled, true, apply);
        // Opens at the stored alpha in percent: 102 gives 10200/255 = 40.
        sl[0] = addSlider(R.string.oe_intensity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, colorToPercent(oldAlpha),
                enabling(on, apply));
        addColor(R.string.oe_color, false, col, enablingRun(on, apply));
    }

    /** The noise effect (41) or the stripes (42) over the background. */
    private void addPatternEffect(final boolean noise) {
        // Works on either the noise or the stripes effect, selected by the flag; both keep a
        // repeat count and an alpha.
        final View effect = noise ? callback.noiseEffect : callback.stripesEffect;
        final boolean wasOn = effect.getVisibility() == View.VISIBLE;
        final int oldRepeat = noise ? callback.noiseEffect.getNumberToRepeat() : callback.stripesEffect.getNumberToRepeat();
        final int oldAlpha = noise ? callback.noiseEffect.getEffectAlpha() : callback.stripesEffect.getEffectAlpha();
        final option_toggle[] on = new option_toggle[1];
        final slider_ui[] sl = new slider_ui[2];
        // Noise alpha is used as it is (its dark underlay draws at 1.5 times it), stripes take 0-255.
        final Runnable apply = () -> {
            effect.setVisibility(on[0].getState() ? View.VISIBLE : View.GONE);
            int alpha = sl[1].getBarValue();
            if (noise) {
                callback.noiseEffect.setNumberToRepeat(sl[0].getBarValue());
                callback.noiseEffect.setEffectAlpha(alpha);
            } else {
                callback.stripesEffect.setNumberToRepeat(sl[0].getBarValue());
                callback.stripesEffect.setEffectAlpha(percentToColor(alpha));
            }
        };
        // Cancel restores the visibility, repeat count and alpha read when the panel opened.
        cancelAction = () -> {
            effect.setVisibility(wasOn ? View.VISIBLE : View.GONE);
            if (noise) {
                callback.noiseEffect.setNumberToRepeat(oldRepeat);
                callback.noiseEffect.setEffectAlpha(oldAlpha);
            } else {
                callback.stripesEffect.setNumberToRepeat(oldRepeat);
                callback.stripesEffect.setEffectAlpha(oldAlpha);
            }
        };
        // Shown on opening so changes can be seen; Cancel restores the earlier visibility.
        effect.setVisibility(View.VISIBLE);
        on[0] = addToggle(R.string.oe_enabled, true, apply);
        // Repeat runs from 1 to 30 for noise and from 2 to 50 for stripes.
        sl[0] = addSlider(R.string.oe_repeat, option_label.SUFFIX_TYPE_NOTHING, noise ? 1 : 2, noise ? 30 : 50, oldRepeat,
                enabling(on, apply));
        // Noise alpha opens as stored; a stripes alpha is converted to percent, so 51 opens at 20.
        sl[1] = addSlider(R.string.oe_intensity, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100,
                noise ? oldAlpha : colorToPercent(oldAlpha), enabling(on, apply));
    }

    /** Brightness (53), contrast (54), hue (55) or saturation (56) of the background. */
    private void addBgFilter(final int message) {
        // Edits one filter of the background holder, chosen by the code, and restores it on
        // Cancel.
        final BackgroundImageHolder bg = callback.bg_layout;
        final int old = message == appActionConstants.ACTION_EFFECT_BRIGHTNESS ? bg.getBrightness()
                : message == appActionConstants.ACTION_EFFECT_CONTRAST ? bg.getContrast()
                : message == appActionConstants.ACTION_EFFECT_HUE ? bg.getHue() : bg.getSaturation();
        // One setter keyed by the code, shared by the slider and Cancel.
        final IntSink set = value -> {
            if (message == appActionConstants.ACTION_EFFECT_BRIGHTNESS) bg.setBrightness(value);
            else if (message == appActionConstants.ACTION_EFFECT_CONTRAST) bg.setContrast(value);
            else if (message == appActionConstants.ACTION_EFFECT_HUE) bg.setHue(value);
            else bg.setSaturation(value);
        };
        cancelAction = () -> set.set(old);
        int label = message == appActionConstants.ACTION_EFFECT_BRIGHTNESS ? R.string.oe_brightness
                : message == appActionConstants.ACTION_EFFECT_CONTRAST ? R.string.oe_contrast
                : message == appActionConstants.ACTION_EFFECT_HUE ? R.string.oe_hue : R.string.oe_saturation;
        // Hue runs from -180 to 180 degrees, the others from -100 to 100.
        int range = message == appActionConstants.ACTION_EFFECT_HUE ? 180 : 100;
        final slider_ui sl = addSlider(label,
                message == appActionConstants.ACTION_EFFECT_HUE ? option_label.SUFFIX_TYPE_DEGREE : option_label.SUFFIX_TYPE_NOTHING,
                -range, range, old, set);
        setResetAbility(view -> sl.setValueFromUser(0));
    }

    /** Rotate (68), scale (70), position (73) or align (74) the objects of a multiple selection. */
    private void addMultipleControls(int message) {
        // Without references there is nothing to edit, and the panel stays empty.
        if (references == null) return;
        final List<View> objects = new ArrayList<>();
        final List<Bundle> saved = new ArrayList<>();
        // References that no longer resolve are skipped, so objects and saved stay aligned index
        // by index.
        for (String ref : references) {
            View o = getTextContainer().getObjectByRef(ref);
            if (o != null) {
                objects.add(o);
                saved.add(saveObject(o));
            }
        }
        if (objects.isEmpty()) return;
        // Cancel re-applies each saved bundle to its object.
        cancelAction = () -> {
            for (int i = 0; i < objects.size(); i++)
                applyObject(objects.get(i), saved.get(i));
        };
        final int n = objects.size();
        // Starting geometry for each object, fixed for the session so every slider move works from
        // it. scale holds the factor applied so far, starting at 1.
        final float[] x = new float[n], y = new float[n], w = new float[n], h = new float[n], scale = new float[n];
        final int[] angle = new int[n];
        final RectF group = new RectF();
        for (int i = 0; i < n; i++) {
            View o = objects.get(i);
            x[i] = o.getX();
            y[i] = o.getY();
            w[i] = o.getWidth();
            h[i] = o.getHeight();
            angle[i] = angleOf(o);
            scale[i] = 1;
            RectF r = new RectF(x[i], y[i], x[i] + w[i], y[i] + h[i]);
            // group becomes the union of all boxes: (0,0,100,100) and (200,50,300,150) give
            // (0,0,300,150), centre (150,75).
            if (i == 0) group.set(r);
            else group.union(r);
        }
        final PointF center = new PointF(group.centerX(), group.centerY());
        switch (message) {
            case appActionConstants.ACTION_MULTIPLE_ROTATE: {
                // Each object turns by the same angle, and its centre turns around the group's.
                final slider_ui sl = addSlider(R.string.controls_rotate, option_label.SUFFIX_TYPE_DEGREE, -180, 180, 0, value -> {
                    for (int i = 0; i < n; i++) {
                        View o = objects.get(i);
                        // The slider's angle is added to each object's starting angle and folded
                        // back into -180..180.
                        rotateObject(o, normalizeAngle(angle[i] + value));
                        // Each starting centre turns around the group centre; the view is then
                        // placed so its centre lands there, keeping its size.
                        PointF c = commonFuncs.rotateAroundDegrees(new PointF(x[i] + w[i] / 2f, y[i] + h[i] / 2f), center, value);
                        o.setX(c.x - w[i] / 2f);
                        o.setY(c.y - h[i] / 2f);
                    }
                });
                setResetAbility(view -> sl.setValueFromUser(0));
                break;
            }
            case appActionConstants.ACTION_MULTIPLE_SCALE: {
                // Sizes grow from each object's corner and the corners move away from the group's
                // centre by the same factor, which scales the whole group around its centre.
                final slider_ui sl = addSlider(R.string.oe_size, option_label.SUFFIX_TYPE_PERCENTAGE, 1, 70, 20,
                        uniformScale::scaleObjects, value -> {
                            float f = uniformScale.scaleObjects(value) / 100f;
                            for (int i = 0; i < n; i++) {
                                View o = objects.get(i);
                                // The factor passed is the new total over the previous one: moving
                                // from 1.5 to 2.0 passes 2.0/1.5, about 1.333, and scale[i] then
                                // records 2.0.
                                scaleObject(o, f / scale[i]);
                                scale[i] = f;
                                // Corners move away from the group centre by the same factor:
                                // centre x 150, corner x 100 and factor 2 give 150 + (100 - 150) *
                                // 2 = 50.
                                o.setX(center.x + (x[i] - center.x) * f);
                                o.setY(center.y + (y[i] - center.y) * f);
                            }
                        });
                setResetAbility(view -> sl.setValueFromUser(20));
                break;
            }
            case appActionConstants.ACTION_MULTIPLE_POS: {
                final int width = containerWidth(), height = containerHeight();
                addSlider(R.string.oe_pos_x, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, toPercent((int) center.x, width), value -> {
                    // The shift is added to the starting positions, so the group keeps its layout;
                    // the slider shows the group centre in percent.
                    float dx = toNum(value, width) - center.x;
                    for (int i = 0; i < n; i++) objects.get(i).setX(x[i] + dx);
                });
                addSlider(R.string.oe_pos_y, option_label.SUFFIX_TYPE_PERCENTAGE, 0, 100, toPercent((int) center.y, height), value -> {
                    float dy = toNum(value, height) - center.y;
                    for (int i = 0; i < n; i++) objects.get(i).setY(y[i] + dy);
                });
                break;
            }
            case appActionConstants.ACTION_MULTIPLE_REL_POS:
                // Aligns within the group's own box, so the objects line up with each other rather
                // than with the container.
                addAlignControls(objects, group);
                break;
        }
    }

    /** Receives a slider's value when the user moves it. */
    private interface IntSink {
        void set(int value);
    }

    /** Turns a slider position into the value its label shows. */
    private interface IntMap {
        int map(int value);
    }

    /** The colour a unifiedColor_selector last reported, read by the code applying it. */
    private static class ColorState {
        int type;
        int color;
        GradientMaker.GradientFill gradient;

        ColorState(int type, int color, GradientMaker.GradientFill gradient) {
            this.type = type;
            this.color = color;
            // A null gradient is replaced by a new empty GradientFill, and addColor only stores
            // non-null ones, so the field is never null.
            this.gradient = gradient != null ? gradient : new GradientMaker.GradientFill();
        }
    }

    /**
     * With no display mapping, the label shows the slider position itself.
     */
    private slider_ui addSlider(int labelRes, int suffix, int min, int max, int curr, IntSink sink) {
        return addSlider(labelRes, suffix, min, max, curr, null, sink);
    }

    /**
     * Adds a label and a slider to controlsLayout. The label follows every change; sink hears only
     * the user's (bar and step buttons), so setBarValue moves a slider without applying it. The
     * label is kept as the slider's tag for showRow.
     */
    private slider_ui addSlider(int labelRes, int suffix, int min, int max, int curr, final IntMap shown,
                                final IntSink sink) {
        // The label's first value also goes through shown, so it displays the mapped value from
        // the start.
        final option_label label = new option_label(v.getContext(), getString(labelRes), true,
                shown == null ? curr : shown.map(curr), suffix);
        final slider_ui slider = new slider_ui(v.getContext(), min, max, curr);
        slider.setTag(label);
        slider.setNotifyValueChange(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // The label follows moves made in code too, so setBarValue keeps it in step.
                label.setValue(shown == null ? value : shown.map(value));
                if (fromUser && sink != null)
                    sink.set(value);
            }
        });
        controlsLayout.addView(label);
        controlsLayout.addView(slider);
        return slider;
    }

    /**
     * Needs a slider made by addSlider, whose tag is its label; both are shown or hidden together.
     */
    private void showRow(slider_ui slider, boolean show) {
        slider.setVisibility(show ? View.VISIBLE : View.GONE);
        ((View) slider.getTag()).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The callback runs on every change of the checked state, and enabling relies on toggle(true)
     * reaching it.
     */
    private option_toggle addToggle(int labelRes, boolean on, final Runnable onChange) {
        option_toggle toggle = new option_toggle(v.getContext(), on, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (onChange != null)
                    onChange.run();
            }
        });
        toggle.setToggleLabel(getString(labelRes));
        controlsLayout.addView(toggle);
        return toggle;
    }

    /**
     * Adds a label and a colour or gradient selector. Each report updates state before onChange
     * runs, so onChange reads the new values; a report with a null gradient keeps the previous
     * one.
     */
    private unifiedColor_selector addColor(int labelRes, boolean gradientAllowed, final ColorState state,
                                           final Runnable onChange) {
        controlsLayout.addView(new option_label(v.getContext(), getString(labelRes), false, 0,
                option_label.SUFFIX_TYPE_NOTHING));
        unifiedColor_selector selector = new unifiedColor_selector(v.getContext(), gradientAllowed,
                state.type, state.color, state.gradient);
        selector.setOnColorChangeListener(new unifiedColor_selector.onColorChangeListener() {
            @Override
            public void colorChanged(int type, int color, GradientMaker.GradientFill fill) {
                state.type = type;
                state.color = color;
                if (fill != null)
                    state.gradient = fill;
                onChange.run();
            }
        });
        controlsLayout.addView(selector);
        return selector;
    }

    /**
     * Icons become the segments in order, so the index the listener gets is the icon's position.
     */
    private SegmentedSelector addSelector(int labelRes, SegmentedSelector.OnSegmentedSelect listener, int... icons) {
        controlsLayout.addView(new option_label(v.getContext(), getString(labelRes), false, 0,
                option_label.SUFFIX_TYPE_NOTHING));
        SegmentedSelector selector = new SegmentedSelector(v.getContext());
        // Selectors built without icons, like the arrow heads, get their items later.
        if (icons.length > 0)
            selector.addItems(icons);
        selector.setListener(listener);
        controlsLayout.addView(selector, centeredParams());
        return selector;
    }

    /**
     * Wrap-content parameters centred in the column, with 5 dp above and below.
     */
    private LinearLayout.LayoutParams centeredParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        setLParamMarginVer(params, dpToPixels(5));
        return params;
    }

    /**
     * Moving a control of a switched-off effect switches it on first; the toggle's own listener
     * then applies everything.
     */
    private IntSink enabling(final option_toggle[] toggle, final Runnable apply) {
        return new IntSink() {
            @Override
            public void set(int value) {
                // Applies exactly once either way: toggle(true) runs apply through the toggle's
                // listener, so apply is not called again here. While the toggle does not exist
                // yet, the value is just applied.
                if (toggle[0] != null && !toggle[0].getState())
                    toggle[0].toggle(true);
                else
                    apply.run();
            }
        };
    }

    /**
     * Runnable form of enabling, for colour selectors and secondary toggles; the sink ignores the
     * 0.
     */
    private Runnable enablingRun(final option_toggle[] toggle, final Runnable apply) {
        final IntSink sink = enabling(toggle, apply);
        return new Runnable() {
            @Override
            public void run() {
                sink.set(0);
            }
        };
    }

    /** The colour with its alpha replaced by a 0-100 opacity. */
    private int withOpacity(int color, int percent) {
        // Keeps the RGB bits and sets a new alpha: 0x12345678 at 100 percent gives 255 << 24, so
        // the result is 0xFF345678.
        return (color & 0x00FFFFFF) | (percentToColor(percent) << 24);
    }

    /**
     * Java's % keeps the sign, so -270 stays -270 and the last step lifts it to 90. 540 becomes
     * 180 and stays; 190 becomes -170.
     */
    private static int normalizeAngle(int angle) {
        angle %= 360;
        if (angle > 180) angle -= 360;
        if (angle < -180) angle += 360;
        return angle;
    }

    /**
     * The view must be a ShapeComponent or a TextComponent; anything else fails the cast.
     */
    private static int angleOf(View o) {
        return o instanceof ShapeComponent ? ((ShapeComponent) o).angle : ((TextComponent) o).angle;
    }

    private static void rotateObject(View o, int angle) {
        if (o instanceof ShapeComponent) ((ShapeComponent) o).rotateShape(angle);
        else ((TextComponent) o).rotateText(angle);
    }

    private static void scaleObject(View o, float factor) {
        if (o instanceof ShapeComponent) ((ShapeComponent) o).relativeScale(factor);
        else ((TextComponent) o).relativeScale(factor);
    }

    private static Bundle saveObject(View o) {
        return o instanceof ShapeComponent ? ((ShapeComponent) o).saveToBundle() : ((TextComponent) o).saveToBundle();
    }

    private static void applyObject(View o, Bundle saved) {
        if (o instanceof ShapeComponent) ((ShapeComponent) o).applyBundle(saved, false);
        else ((TextComponent) o).applyBundle(saved, false);
    }

    /** Cancel puts the object back as it was when the controls opened. */
    private void revertOnCancel(final View o) {
        if (o == null) return;
        final Bundle saved = saveObject(o);
        cancelAction = new Runnable() {
            @Override
            public void run() {
                applyObject(o, saved);
            }
        };
    }

    /**
     * Scans row by row for pixels whose alpha is not zero and returns the tightest box around
     * them, with right and bottom exclusive, or null when every pixel is transparent. Visible
     * pixels only at (3,5) and (7,2) give Rect(3, 2, 8, 6).
     */
    private static Rect visibleBounds(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        // One row buffer is reused for every line, so memory stays at one row.
        int[] row = new int[w];
        int left = w, top = -1, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                // >>> 24 reads the alpha byte with no sign extension.
                if ((row[x] >>> 24) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (top < 0) top = y;
                    bottom = y;
                }
            }
        }
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }

    /**
     * bmp is a tool drawn at mul times the container size; its visible part becomes the shape, at
     * the place it was drawn.
     */
    private ShapeComponent placeRendered(int type, Bitmap bmp, int mul, ShapeComponent edit) {
        // With mul 2, visible pixels (100,60) to (300,200) are cut out at full resolution and
        // placed at (50,30) to (150,100) in container pixels, so the shape shows where it was
        // drawn, with twice the detail.
        Rect r = visibleBounds(bmp);
        if (r == null) return null;
        return placeBitmap(type, Bitmap.createBitmap(bmp, r.left, r.top, r.width(), r.height()),
                new RectF(r.left / (float) mul, r.top / (float) mul, r.right / (float) mul, r.bottom / (float) mul), edit);
    }

    /**
     * Saves bmp to the cache and shows it at where (container pixels): in edit, or else in a new
     * shape, which then becomes the selected one. Anything read from the tools must be read before,
     * because adding a shape changes the selection, and that closes these controls.
     */
    private ShapeComponent placeBitmap(int type, Bitmap bmp, RectF where, ShapeComponent edit) {
        File file = commonFuncs.getCacheFile(commonFuncs.generateName("shape") + ".png", callback);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG keeps transparency; the quality value has no effect on it.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(callback, callback.getString(R.string.error_invalid), Toast.LENGTH_SHORT).show();
            return null;
        }
        ImageSource src = new ImageSource(file.getAbsolutePath());
        // The size is at least 1x1 even for a degenerate box.
        int w = Math.max(1, Math.round(where.width())), h = Math.max(1, Math.round(where.height()));
        ShapeComponent shape = edit;
        if (edit != null) {
            getTextContainer().editCurrShape(type, src, true, w, h);
        } else {
            // Adding the shape selects it, so getSelectedShape returns the new shape.
            getTextContainer().addNewShape(type, src, false, (int) where.left, (int) where.top, w, h);
            shape = getSelectedShape();
        }
        if (shape != null) {
            // The position is set again in floats, because the calls above take ints.
            shape.setX(where.left);
            shape.setY(where.top);
        }
        return shape;
    }

    /**
     * The add tools record no undo step of their own, yet Cancel drops the newest one. So one is
     * saved here: the edited shape's state, or the background's, which Done drops again before
     * adding the new shape (that records its own creation).
     */
    private void saveStepForTool(ShapeComponent edit) {
        if (edit != null) {
            edit.hideTemp();
            callback.saveCurrShapeState(edit);
        } else {
            callback.saveCurrBgState();
        }
    }

    /**
     * Work-area size from MainActivity's shared info; positions and percents here are measured
     * against it.
     */
    int containerWidth() {
        return MainActivity.workingAreaInfo.getContainerWidth();
    }

    int containerHeight() {
        return MainActivity.workingAreaInfo.getContainerHeight();
    }

    /**
     * Updates the label of the slider that moved and sends all four current bar values to the
     * selected shape in one setEffects call, in the order hue, saturation, brightness, contrast.
     */
    public void onEffectBarChanged(final option_label effectLabel, final slider_ui hueSlider,
            final slider_ui saturationSlider, final slider_ui brightnessSlider, final slider_ui contrastSlider, DiscreteSeekBar effectBar, int progressValue, boolean byUser) 
    {
        effectLabel.setValue(progressValue);
        getSelectedShape().setEffects(hueSlider.getBarValue(), saturationSlider.getBarValue(),
                brightnessSlider.getBarValue(), contrastSlider.getBarValue());
    }
    /**
     * The layout's scroll view that holds the controls column.
     */
    public ScrollView getScroller(){
        return v.findViewById(R.id.scrollView);
    }

    /**
     * Sets the same margin on all four sides.
     */
    private void setLParamMargin(LinearLayout.LayoutParams lpa, int margin) {
        setLParamMarginHor(lpa, margin);
        setLParamMarginVer(lpa, margin);
    }

    private void setLParamMarginHor(LinearLayout.LayoutParams lpa, int margin) {
        lpa.leftMargin = margin;
        lpa.rightMargin = margin;
    }

    private void setLParamMarginVer(LinearLayout.LayoutParams lpa, int margin) {
        lpa.topMargin = margin;
        lpa.bottomMargin = margin;
    }

    /**
     * Alpha 128 gives 128/255*100 = 50.2, cut to 50.
     */
    private int alphaPercentFromColor(int color8) {
        return toPercent(Color.alpha(color8), 255);
    }
    
    /**
     * Null when there is no activity or container; callers check for null.
     */
    private TextComponent getSelectedText() {
        if (callback ==null || callback.textContain == null) {
            return null;
        }
        return callback.textContain.getCurrentText();
    }
    
    private ShapeComponent getSelectedShape() {
        if (callback ==null || callback.textContain == null) {
            return null;
        }
        return callback.textContain.getCurrentShape();
    }
    private ShapeComponent createDummyShape() {
        return new ShapeComponent(v.getContext(),ShapeComponent.SHAPE_TYPE_STICKER,new ImageSource(),2,2,"dummyS");
    }
    private TextComponent createDummyText() {
        return new TextComponent(v.getContext(),Color.BLACK,"dummyT");
    }
    private textContainer getTextContainer() {
        return callback.textContain;
    }
    
    /**
     * Truncates: at density 2.625, 55 dp gives 144.375 and so 144 px.
     */
    int dpToPixels(final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    /**
     * Integer maths truncates: 255 gives 100, 128 gives 50, 1 gives 0.
     */
    int colorToPercent(int color) {
        return (color * 100 / 255);
    }
    /**
     * 50 gives 127, so 128 taken to percent and back ends one lower.
     */
    int percentToColor(int percent) {
        return percent * 255 / 100;
    }


    /**
     * Marks the panel cancelled so the asset jobs stop, tells MainActivity that editing ended if
     * this is still the panel under the tag, then drops the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelled = true;
        MainActivity ma = (MainActivity)getActivity();
        // A panel replaced by a new one (expandOptionFor) loses its view only after the new one is
        // added; doneEditing would then close the new panel.
        if(ma!=null && ma.getSupportFragmentManager().findFragmentByTag("option_expand") == this)
        {
            ma.doneEditing();
        }
        // Set to null last; the background checks of v then see null.
        v = null;
    }

    /**
     * Only a MainActivity becomes the callback. Any other activity leaves it null, and
     * addControlsForMessage then builds nothing.
     */
    @Override
    public void onAttach(Context activity) {
        Activity a = null;
        if (activity instanceof Activity) {
            a = (Activity) activity;
        }
        if (a != null)
            callback = MainActivity.class.isAssignableFrom(a.getClass()) ? (MainActivity) a : null;
        super.onAttach(activity);
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    /**
     * Shows the reset button; a later call replaces the earlier listener.
     */
    void  setResetAbility(View.OnClickListener lis)
    {
        resetAbility.setVisibility(View.VISIBLE);
        resetAbility.setOnClickListener(lis);
    }

    // Converts a percentage of size back to an absolute value.
    public  int toNum(int num,int size)
    {
        // 25 percent of 1080 is 270. The product is taken in floats and cut to an int only at the
        // end.
        return (int) (((float)num * (float) size ) / 100);
    }
    // Expresses num as a percentage of size.
    public  int toPercent(int num,int size)
    {
        // 300 of 1080 gives 27.7, cut to 27. A size of 0 gives a float infinity or NaN, which the
        // int cast turns into an extreme int or 0.
        return (int) (((float)num / (float)size)* 100);
    }
}
