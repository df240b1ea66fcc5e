/*
 * Full-screen dialog for picking a color from an image. An image list sends its selection to an
 * ImageShowPick view, which sits inside a ZoomWidget whose zoom is controlled by a ZoomButton.
 * Each color the picker view reports is stored in currColor and shown in a small colorButton added
 * to the toolbar. Done passes the picker view's currColor to the OnColorPickedBg listener, if one
 * is set, and closes the dialog. Cancel closes it without calling the listener.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ZoomWidget;
import com.nordevio.imagetools.pixellab.commonFuncs;

public class PickFromBgDialog extends AlertDialog {
    View dialogLayout;
    ZoomWidget zoomWidget;
    ZoomButton zoomButton;
    ImageShowPick imgShow;
    /**
     * Receives the picked color when done is pressed; it may be null, and then done only dismisses
     * the dialog.
     */
    OnColorPickedBg listener;

    public interface OnColorPickedBg
    {
        void colorPicked(int color);
    }

    /**
     * Starting color of the toolbar indicator; it is overwritten each time the picker view reports
     * a change.
     */
    int currColor = Color.WHITE;
    public PickFromBgDialog(Context context, final OnColorPickedBg listener) {
        super(context);
        this.listener = listener;

        // The four zeros remove AlertDialog's spacing around the custom view, so the layout
        // reaches the dialog edges.
        this.setView(dialogLayout = getLayoutInflater().inflate(R.layout.from_bg_pick,null), 0, 0, 0, 0);
        zoomWidget = dialogLayout.findViewById(R.id.pickBgZoom);
        zoomButton =  dialogLayout.findViewById(R.id.pickBgZoomButton);
        imgShow = dialogLayout.findViewById(R.id.colorPickerBg);
        zoomWidget.setChild(imgShow);
        // The widget gets a reference to the button to notify, and the listener below routes
        // button events back to the widget, so the two are wired in both directions.
        zoomWidget.setNotifyOnChange(zoomButton);

        zoomButton.setZoomListener(new ZoomButton.OnZoomEvent() {
            @Override
            public void zoomToggle(boolean turnOn) { zoomWidget.toggleZoom(turnOn); }

            @Override
            public void zoomReset() { zoomWidget.resetZoom(false); }
        });

        final colorButton currColorIndicator = new colorButton(dialogLayout.getContext(),
                unifiedColor_selector.TYPE_COLOR, currColor, null, false);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                commonFuncs.dpToPxInt(35), commonFuncs.dpToPxInt(35));
        int margin = commonFuncs.dpToPxInt(5);
        params.setMargins(margin,margin,margin,margin);

        ((LinearLayout)dialogLayout.findViewById(R.id.pickFromBgToolBar))
                .addView(currColorIndicator,params);

        imgShow.setListener(new ImageShowPick.OnColorChange() {
            @Override
            public void colorChanged(int newColor) {
                currColor = newColor;
                currColorIndicator.setDisplayColor(newColor);
            }
        });

        dialogLayout.findViewById(R.id.pickBg_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports imgShow.currColor, read at the moment done is pressed.
                if(listener!=null)
                    listener.colorPicked(imgShow.currColor);
                dismiss();
            }
        });

        dialogLayout.findViewById(R.id.pickBg_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImportedImageList list = dialogLayout.findViewById(R.id.image_list);
        // The picker view itself is the list's select listener, so choosing an image in the list
        // goes straight to it.
        list.setSelectListener(imgShow);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getWindow can return null, so the full-screen size and flag are set only when a window
        // exists. Doing this in onStart reapplies them every time the dialog is shown.
        if( getWindow()!=null ) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
