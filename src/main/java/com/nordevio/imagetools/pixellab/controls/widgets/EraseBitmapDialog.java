/*
 * A full-screen dialog for erasing parts of a bitmap. It places an ImageEraseView into its layout
 * and seeds it with any existing masks. The dialog switches between an erase mode and a selection
 * mode, each with its own control panel. Seek bars drive the eraser width, blur and size-under
 * value. Undo follows the view's mask count, and a long press offers to reset everything. The OK
 * button hands the view's masks to the listener. A banner ad is requested only for non-premium
 * users and stays hidden until it loads.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.BmpPathMasks;
import com.nordevio.imagetools.pixellab.ZoomWidget;
import com.nordevio.imagetools.pixellab.appDefault;
import com.nordevio.imagetools.pixellab.commonFuncs;

public class EraseBitmapDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Called only from the OK button with the final masks.
     */
    EraseBitmapInterface listener;

    ImageErasePreviewer previewerView;
    ImageEraseView eraseView;
    SeekBar eraserStrokeSeeker;
    /**
     * Its progress is passed to setSizeUnder unchanged.
     */
    SeekBar eraserSizeUnder;
    SeekBar eraserBlurSeeker;
    View undoButton;
    View eraserButton;
    View selectButton;
    View selDelL;
    View dialogLayout;

    View remInvertButton;
    View remSelectionButton;
    //Selection types:free,rect,circle
    View selTypeFree;
    View selTypeSquare;
    View selTypeCircle;
    View SelectMode_Panel;
    View EraseMode_Panel1;
    /**
     * Erase mode shows both erase panels and selection mode shows only the selection panel. A
     * layout may lack the second erase panel, so every use of it is null-checked.
     */
    View EraseMode_Panel2;
    ZoomWidget zoomWidget;
    ZoomButton zoomButton;

    public EraseBitmapDialog(final Context context,BmpPathMasks editedSpotsIn,Bitmap sourceBmp, final EraseBitmapInterface listener) {
        super(context);

        this.listener = listener;

        dialogLayout = getLayoutInflater().inflate(R.layout.erase_bmp, null);
        // Zero spacing lets the inflated layout fill the dialog without the default padding.
        setView(dialogLayout, 0, 0, 0, 0);

        final AdView adView= dialogLayout.findViewById(R.id.adView_erase);
        // The ad view may be absent from the layout. When present it starts hidden and becomes
        // visible only in onAdLoaded, so an ad that fails to load leaves no empty space.
        if(adView!=null) {
            adView.setVisibility(View.GONE);
            if(!appDefault.isPremium) {
                AdRequest adRequest=new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener(){
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }


        undoButton = dialogLayout.findViewById(R.id.erase_bmp_undo);
        // When no masks come in, undo starts disabled and dimmed. masksCountChanged updates it
        // from then on.
        if (editedSpotsIn == null || editedSpotsIn.isEmpty()) {
            undoButton.setEnabled(false);
            undoButton.setAlpha(0.5f);
        }

        selTypeFree=dialogLayout.findViewById(R.id.sel_type_free);
        selTypeSquare=dialogLayout.findViewById(R.id.sel_type_square);
        selTypeCircle=dialogLayout.findViewById(R.id.sel_type_circle);
        selTypeFree.setSelected(true);

        selDelL=dialogLayout.findViewById(R.id.sel_free_delL);

        remSelectionButton=dialogLayout.findViewById(R.id.sel_remove_selection);
        remInvertButton=dialogLayout.findViewById(R.id.sel_remove_invert);

        eraseView = new ImageEraseView(context, sourceBmp, new ImageEraseView.OnMaskChange() {
            @Override
            public void masksCountChanged(int newCount) {

                // Any nonzero mask count enables undo and fades it to full opacity; zero disables
                // it and fades it to half, each over 200 ms.
                if (newCount != 0) {
                    undoButton.setEnabled(true);
                    undoButton.animate().alpha(1f).setDuration(200).start();
                } else {
                    undoButton.setEnabled(false);
                    undoButton.animate().alpha(0.5f).setDuration(200).start();
                }
            }

            @Override
            public void selTypeChanged(ImageEraseView.SelectionShape selectionShape) {
                selTypeFree.setSelected(selectionShape == ImageEraseView.SelectionShape.free);
                selTypeSquare.setSelected(selectionShape == ImageEraseView.SelectionShape.square);
                selTypeCircle.setSelected(selectionShape == ImageEraseView.SelectionShape.circle);

                // Changing the shape hides delete-last. Square and circle show both remove buttons
                // at once, while free mode hides them until freeSelCountChanged reports enough
                // selections.
                selDelL.setVisibility(View.GONE);
                if (selectionShape == ImageEraseView.SelectionShape.square || selectionShape == ImageEraseView.SelectionShape.circle) {
                    remSelectionButton.setVisibility(View.VISIBLE);
                    remInvertButton.setVisibility(View.VISIBLE);
                } else {
                    remSelectionButton.setVisibility(View.GONE);
                    remInvertButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void freeSelCountChanged(int newCount) {

                // Applies only in free mode. One free selection shows delete-last alone, and two
                // or more also show both remove buttons.
                if (eraseView.currSelectionShape == ImageEraseView.SelectionShape.free) {
                    selDelL.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
                    remSelectionButton.setVisibility(newCount > 1 ? View.VISIBLE : View.GONE);
                    remInvertButton.setVisibility(newCount > 1 ? View.VISIBLE : View.GONE);
                }

            }

            @Override
            public void imgAreaUpdated(Rect imgArea) {


            }
        });

        ((ViewGroup) dialogLayout.findViewById(R.id.erase_bmp_content)).addView(eraseView, 1);

        dialogLayout.findViewById(R.id.erase_bmp_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button reports results. Closing the dialog any other way calls no
                // listener.
                listener.OnDoneErase(eraseView.masks);
                EraseBitmapDialog.this.dismiss();
            }
        });


        zoomWidget = dialogLayout.findViewById(R.id.erase_zoomWidget);
        zoomButton = dialogLayout.findViewById(R.id.erase_zoomButton);
        // The zoom widget acts on the same container that holds the erase view, and it is told to
        // notify the zoom button of changes. The button's toggle and reset events are routed back
        // to the widget.
        zoomWidget.setChild(dialogLayout.findViewById(R.id.erase_bmp_content));
        zoomWidget.setNotifyOnChange(zoomButton);
        zoomButton.setZoomListener(new ZoomButton.OnZoomEvent() {
            @Override
            public void zoomToggle(boolean isOn) {
                zoomWidget.toggleZoom(isOn);
            }

            @Override
            public void zoomReset() {
                zoomWidget.resetZoom(false);
            }
        });


        SelectMode_Panel = dialogLayout.findViewById(R.id.erase_sel_panel);
        EraseMode_Panel1 = dialogLayout.findViewById(R.id.erase_panel1);
        EraseMode_Panel2 = dialogLayout.findViewById(R.id.erase_panel2);

        // The dialog opens in erase mode, which matches eraserButton being marked selected further
        // down.
        EraseMode_Panel1.setVisibility(View.VISIBLE);
        if (EraseMode_Panel2 != null)
            EraseMode_Panel2.setVisibility(View.VISIBLE);
        SelectMode_Panel.setVisibility(View.GONE);


        eraserStrokeSeeker = dialogLayout.findViewById(R.id.erase_radius);
        eraserSizeUnder = dialogLayout.findViewById(R.id.erase_size_under);
        eraserBlurSeeker= dialogLayout.findViewById(R.id.erase_blur);

        ((RadiusIndicator) dialogLayout.findViewById(R.id.erase_radius_ind)).setRadius(eraseView.getCurrentEraserWidth() * 0.5f);

        // The seek value is half the eraser width. Progress p sets width 2p and shows p on the
        // indicator. With 40dp equal to 80px, the max is 40, so the width goes up to 80px.
        eraserStrokeSeeker.setMax((int)(commonFuncs.dpToPx(40)/2));
        // Half the current stroke width, so a 30px stroke starts at progress 15. This runs before
        // the change listener is attached, so it does not call setCurrentEraserWidth.
        eraserStrokeSeeker.setProgress((int) (eraseView.currStrokeWidth * 0.5f));

        eraserSizeUnder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                eraseView.setSizeUnder(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        eraserStrokeSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0 is raised to 1, so the eraser width is never below 2.
                if (progress <= 0) progress = 1;

                ((RadiusIndicator) dialogLayout.findViewById(R.id.erase_radius_ind)).setRadius(progress);
                eraseView.setCurrentEraserWidth(progress * 2);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        eraserBlurSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The same blur value goes to the view and to the radius indicator, so the preview
                // matches the stroke.
                eraseView.setCurrStrokeBlur(progress);
                ((RadiusIndicator) dialogLayout.findViewById(R.id.erase_radius_ind)).setBlur(progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        eraserButton = dialogLayout.findViewById(R.id.erase_erase);
        selectButton = dialogLayout.findViewById(R.id.erase_sel);

        // Every control below shares this dialog's onClick, which dispatches on the view id.
        selDelL.setOnClickListener(this);

        selTypeFree.setOnClickListener(this);
        selTypeSquare.setOnClickListener(this);
        selTypeCircle.setOnClickListener(this);

        eraserButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        remSelectionButton.setOnClickListener(this);
        remInvertButton.setOnClickListener(this);

        undoButton.setOnClickListener(this);
        // A long press asks for confirmation before undoAll. Returning true consumes the press, so
        // the plain click that would run undoOp does not also fire.
        undoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder=new AlertDialog.Builder(dialogLayout.getContext());
                builder.setMessage(R.string.reset_image);
                builder.setNegativeButton(android.R.string.no,null);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        eraseView.undoAll();
                    }
                });
                builder.show();
                return true;
            }
        });

        eraserButton.setSelected(true);

        // Hands over the incoming masks, which may be null, after all controls are wired.
        eraseView.setMasks(editedSpotsIn);

        previewerView=dialogLayout.findViewById(R.id.erase_content);
        // The previewer is registered as the erase view's preview listener.
        eraseView.setPreviewListener(previewerView);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.sel_remove_invert:
                // Both remove buttons go through removeFreeSelection; the invert button passes
                // true and the plain one passes false.
                eraseView.removeFreeSelection(true);
                break;
            case R.id.sel_remove_selection:
                eraseView.removeFreeSelection(false);
                break;

            case R.id.sel_type_free:
                eraseView.setSelectionType(ImageEraseView.SelectionShape.free);
                break;
            case R.id.sel_type_square:
                eraseView.setSelectionType(ImageEraseView.SelectionShape.square);
                break;
            case R.id.sel_type_circle:
                eraseView.setSelectionType(ImageEraseView.SelectionShape.circle);
                break;

            case R.id.sel_free_delL:
                eraseView.delLastFreeSelection();
                break;

            case R.id.erase_bmp_undo:
                eraseView.undoOp();
                break;


            case R.id.erase_erase:

                // Nothing happens if the view is already erasing. Otherwise the highlighted button
                // and the visible panels switch to erase mode.
                if (eraseView.currEraserMode != ImageEraseView.EraserMode.erase) {
                    eraserButton.setSelected(true);
                    selectButton.setSelected(false);

                    eraseView.setMode(ImageEraseView.EraserMode.erase);
                    SelectMode_Panel.setVisibility(View.GONE);
                    EraseMode_Panel1.setVisibility(View.VISIBLE);
                    if (EraseMode_Panel2 != null)
                        EraseMode_Panel2.setVisibility(View.VISIBLE);
                }

                break;


            case R.id.erase_sel:

                if (eraseView.currEraserMode != ImageEraseView.EraserMode.select) {

                    eraserButton.setSelected(false);
                    selectButton.setSelected(true);

                    // Entering select mode highlights the free shape button and clears the other
                    // two.
                    selTypeFree.setSelected(true);
                    selTypeSquare.setSelected(false);
                    selTypeCircle.setSelected(false);

                    eraseView.setMode(ImageEraseView.EraserMode.select);
                    SelectMode_Panel.setVisibility(View.VISIBLE);
                    EraseMode_Panel1.setVisibility(View.GONE);
                    if (EraseMode_Panel2 != null)
                        EraseMode_Panel2.setVisibility(View.GONE);
                }

                break;


        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is forced to full size and fullscreen in onStart, so this is applied each
        // time the dialog starts.
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Implemented by the caller to receive the masks when the user confirms with OK.
     */
    public interface EraseBitmapInterface {
        void OnDoneErase( BmpPathMasks nMasks);
    }

}
