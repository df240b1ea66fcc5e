/*
 * Shows a full-screen dialog where the user picks a crop rectangle, rotation, horizontal and
 * vertical flips and an optional circular mask for an image. The results are handed to an
 * OnCropEventListener. The constructor inflates the layout and wires every button to an
 * ImageCropPreview, which holds the live editing state. The OK handler reads that state back from
 * the preview. Image loading is posted to run after the preview is laid out, because its measured
 * size chooses the decode sample size. While the user edits, the preview's size callback turns
 * percentage bounds into pixel sizes using actualImSize.
 */
package com.nordevio.imagetools.pixellab.Image;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.nordevio.imagetools.pixellab.ImageInfo.ImageSource;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ZoomWidget;
import com.nordevio.imagetools.pixellab.commonFuncs;
import com.nordevio.imagetools.pixellab.controls.widgets.ZoomButton;
import com.nordevio.imagetools.pixellab.controls.widgets.aspectButton;

public class ImageCropperDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Field initializers run after super(context), so the inflater already has a context here; the
     * layout is inflated without a parent and then given to setView in the constructor.
     */
    private View dialogLayout = getLayoutInflater().inflate(R.layout.image_cropper_dialog, null);
    private ImageCropPreview imagePreview;
    private ImageButton okButton, cancelButton, lockButton, circleButton, flipHButton, flipVButton, rotateCCWButton,
            rotateCWButton, maximizeButton;
    private LinearLayout aspectButtonsHolder;
    private LinearLayout.LayoutParams lParamsAspectButtons;
    ZoomButton zoomButton;
    private ZoomWidget zoomWidget;
    private Bitmap image;
    private TextView sizeIndicator;
    /**
     * Only actualImSizeCropped is allocated up front; actualImSize stays null until loadImage
     * reads the source dimensions, which is why the size callback checks it before scaling.
     */
    int[] actualImSize, actualImSizeCropped = new int[2];
    AppCompatCheckBox useNewDims;
    public interface OnCropEventListener {
        void cropDone(RectF newBounds, int rotated, boolean circular, boolean flipH, boolean flipV, int[] newSize);
    }
    /**
     * While this is null, OK simply dismisses the dialog without reporting anything.
     */
    OnCropEventListener cropListener = null;

    public ImageCropperDialog(Context context, final ImageSource source, final RectF bounds, final int rotated,
                              final boolean circular, final boolean newCrop, final boolean flipH, final boolean flipV,
                              final boolean multiRectSupport) {
        super(context);
        setView(dialogLayout);
        imagePreview = dialogLayout.findViewById(R.id.cropper_preview);

            // Posting defers the work until the preview has been measured, so getWidth and
            // getHeight are real sizes rather than zero. If loading left image null, the preview
            // is never given an image. When newCrop is true the supplied bounds are applied;
            // otherwise the crop starts as the whole image, 0..100 on both axes.
            imagePreview.post(new Runnable() {
                  @Override
                  public void run() {
                      loadImage(source, imagePreview.getWidth(), imagePreview.getHeight());
                      if(image!=null)
                        imagePreview.setImage(image, newCrop ? bounds : new RectF(0, 0, 100, 100), rotated, circular, flipH, flipV);

                  }
              });


        rotateCWButton = dialogLayout.findViewById(R.id.crop_rot_cw);
        rotateCWButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePreview.rotateImg(true);
            }
        });

        rotateCCWButton = dialogLayout.findViewById(R.id.crop_rot_ccw);
        rotateCCWButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePreview.rotateImg(false);
            }
        });

        okButton = dialogLayout.findViewById(R.id.crop_ok);
        lockButton = dialogLayout.findViewById(R.id.crop_lock);
        circleButton = dialogLayout.findViewById(R.id.crop_circle);

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview decides the new lock state, and the button's selected look is then
                // copied from the preview's field so both agree.
                imagePreview.toggleLockAspect(!imagePreview.lockAspect);
                lockButton.setSelected(imagePreview.lockAspect);
            }
        });
        circleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePreview.circularCrop = !imagePreview.circularCrop;
                imagePreview.invalidate();
                circleButton.setSelected(imagePreview.circularCrop);
            }
        });
        // Only the circle and flip buttons get their initial selected state from the constructor
        // arguments; the lock button starts unselected.
        circleButton.setSelected(circular);
        cancelButton = dialogLayout.findViewById(R.id.crop_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        maximizeButton = dialogLayout.findViewById(R.id.crop_all);
        maximizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePreview.maximize();
            }
        });

        flipHButton = dialogLayout.findViewById(R.id.crop_flip_h);
        flipVButton = dialogLayout.findViewById(R.id.crop_flip_v);
        flipHButton.setSelected(flipH);
        flipVButton.setSelected(flipV);
        flipHButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePreview.flipH = !imagePreview.flipH;
                imagePreview.invalidate();
                flipHButton.setSelected(imagePreview.flipH);
            }
        });
        flipVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePreview.flipV = !imagePreview.flipV;
                imagePreview.invalidate();
                flipVButton.setSelected(imagePreview.flipV);
            }
        });

        aspectButtonsHolder = dialogLayout.findViewById(R.id.aspect_buttons_holder);
        // A single 40dp-square LayoutParams with 2dp margins on every side is shared by all aspect
        // buttons.
        lParamsAspectButtons = new LinearLayout.LayoutParams(commonFuncs.dpToPxInt(40), commonFuncs.dpToPxInt(40));
        lParamsAspectButtons.leftMargin = lParamsAspectButtons.topMargin = lParamsAspectButtons.bottomMargin =
                lParamsAspectButtons.rightMargin = commonFuncs.dpToPxInt(2);

        // Buttons appear in the holder in call order. Each one routes its clicks to this dialog's
        // onClick, which applies and locks that ratio.
        addAspect(1, 1);
        addAspect(16, 9);
        addAspect(4, 3);
        addAspect(9, 4);
        addAspect(9, 16);
        addAspect(3, 4);
        addAspect(9,8);
        addAspect(4, 6);
        addAspect(6, 8);

        sizeIndicator = dialogLayout.findViewById(R.id.newsize_indicator);
        imagePreview.setListener((width, height, swapped) -> {
            if (actualImSize != null) {
                // Width and height are percentages of the full-size image. With actualImSize
                // {4000, 3000}, width 50 and height 50 give 2000x1500. When swapped is true the
                // two sizes are swapped, giving 1500x2000.
                actualImSizeCropped[0] = (int)(width / 100.0f * actualImSize[swapped ? 1 : 0]);
                actualImSizeCropped[1] = (int)(height / 100.0f * actualImSize[swapped ? 0 : 1]);
                sizeIndicator.setText(actualImSizeCropped[0] + "x" + actualImSizeCropped[1]);
            }
        });
        // The zoom widget and the preview hold references to each other, and the zoom button is
        // notified of zoom changes so its toggle state can follow the widget.
        zoomWidget = dialogLayout.findViewById(R.id.cropper_zoomWidget);
        zoomWidget.setChild(imagePreview);
        imagePreview.setZoomWidget(zoomWidget);
        zoomButton = dialogLayout.findViewById(R.id.cropper_zoomButton);
        zoomWidget.setNotifyOnChange(zoomButton);
        zoomButton.setZoomListener(new ZoomButton.OnZoomEvent() {
            @Override
            public void zoomToggle(boolean newState) {
                zoomWidget.toggleZoom(newState);
            }

            @Override
            public void zoomReset() {
                zoomWidget.resetZoom(false);
            }
        });
        useNewDims = dialogLayout.findViewById(R.id.cropper_use_newdims);

        // Without multi-rect support the pixel-size readout and the use-new-dimensions checkbox
        // are hidden, but OK still reads the checkbox state.
        if (!multiRectSupport) {
            sizeIndicator.setVisibility(View.GONE);
            useNewDims.setVisibility(View.GONE);
        }

        // The listener runs only for non-null bounds with positive width and height; a zero-area
        // crop is dropped silently, and the dialog closes in every case. newSize is this dialog's
        // own actualImSizeCropped array when the checkbox is checked, otherwise null.
        okButton.setOnClickListener((v) -> {
            if (cropListener != null) {
                RectF cropBounds = imagePreview.getCropBounds();
                if (cropBounds != null && cropBounds.width() > 0 && cropBounds.height() > 0) {
                    cropListener.cropDone(cropBounds, imagePreview.getImageRotation(), imagePreview.circularCrop, imagePreview.flipH, imagePreview.flipV, useNewDims.isChecked() ? actualImSizeCropped : null);
                }
            }
            dismiss();
        });

    }

    @Override
    public void onClick(View view) {
        // Other views that use this dialog as their listener are ignored. After applying the
        // ratio, the lock button's look is re-synced from the preview's lockAspect.
        if (view instanceof aspectButton) {
            aspectButton button = (aspectButton) view;
            if (imagePreview != null) {
                imagePreview.setAspectAndLock(button.aspectX, button.aspectY);
                lockButton.setSelected(imagePreview.lockAspect);
            }
        }
    }

    /**
     * The aspect change is posted, so it joins the preview's queue behind the loading runnable
     * posted in the constructor and takes effect after setImage. The lock button is marked
     * selected at once, before the posted change runs.
     */
    public void setAspectAndLock(final int x, final int y) {
        if (imagePreview != null) {
            imagePreview.post(new Runnable() {
                @Override
                public void run() {
                    imagePreview.setAspectAndLock(x, y);
                }
            });
            lockButton.setSelected(true);
        }
    }

    /**
     * As with setAspectAndLock, the preview change is queued after image loading, while the button
     * state updates immediately.
     */
    public void lockAspect(final boolean lock) {
        if (imagePreview != null) {
            imagePreview.post(new Runnable() {
                @Override
                public void run() {
                    imagePreview.toggleLockAspect(lock);
                }
            });
            lockButton.setSelected(lock);
        }
    }

    /**
     * Hiding the circle button only stops the user from toggling the mask; a circular value passed
     * to the constructor is still sent to the preview.
     */
    public void setCircularSupported(boolean circularSupported) {
        circleButton.setVisibility(circularSupported ? View.VISIBLE : View.GONE);
    }

    public void setCropListener(OnCropEventListener cropListener) {
        this.cropListener = cropListener;
    }

    /**
     * Each aspectButton stores its x and y ratio, read back in onClick. For example, 16 and 9 give
     * a 16:9 lock.
     */
    private void addAspect(int x, int y) {
        aspectButton b = new aspectButton(dialogLayout.getContext(), x, y, this);
        b.setBackgroundDrawable(dialogLayout.getResources().getDrawable(R.drawable.crop_button));
        aspectButtonsHolder.addView(b, lParamsAspectButtons);
    }

    /**
     * The dialog window is stretched to fill the screen and hides the status bar; getWindow is
     * null-checked before both calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getWindow()!=null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Reads the full image dimensions first, then decodes a reduced bitmap whose sample size is
     * chosen from those dimensions against the preview box. Any exception shows a toast and
     * dismisses the dialog. If the source is invalid or of another type, image and actualImSize
     * both stay null.
     */
    void loadImage(ImageSource imageSource, int previewBoxW, int previewBoxH) {
        try {
            if (imageSource.checkValid()) {
                if (imageSource.getSourceType() == ImageSource.SourceType.local_file) {
                    actualImSize = commonFuncs.getDimensionsFromPath(imageSource.getPath());
                    image = commonFuncs.getBitmapFromPath(imageSource.getPath(), commonFuncs.getInSampleSize(actualImSize[0], actualImSize[1], previewBoxW, previewBoxH));
                } else if (imageSource.getSourceType() == ImageSource.SourceType.assets) {
                    String pathToLoad = imageSource.getPath();
                    // For an asset folder, the first entry returned by the listing is loaded; an
                    // empty folder makes the [0] index throw, which ends in the catch below.
                    if (imageSource.isAssetFolder()) {
                        pathToLoad += "/" + getContext().getAssets().list(imageSource.getPath())[0];
                    }

                    actualImSize = commonFuncs.getDimensionsFromAssets(pathToLoad, dialogLayout.getContext());
                    image = commonFuncs.loadBitmapFromAsset(dialogLayout.getContext(), pathToLoad, commonFuncs.getInSampleSize(actualImSize[0], actualImSize[1], previewBoxW, previewBoxH));
                }
            }
        } catch (Exception e) {
            Toast.makeText(dialogLayout.getContext(), "Error loading image", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

}
