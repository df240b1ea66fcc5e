/*
 * Provides the controls for editing a list of colour and tolerance entries, where the list itself
 * stays with the caller and is passed into each call that needs it. The widget keeps only the
 * current index and a numbered colour button for that entry. Button taps and colour changes go to
 * one OnRemoveColorToolsAction listener, and the caller answers by updating its list and calling
 * setCurrIndex or setCurrColor.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.colorPickerDialog;

import java.util.ArrayList;

public class removeColorTools extends LinearLayout {

    private OnRemoveColorToolsAction listener = null;
    /**
     * Index of the entry being edited; it starts at 0 and changes only through setCurrIndex.
     */
    int currIndex=0;
    colorButton currColor;
    public removeColorTools(Context context, int initColor) {
        super(context);
        inflate(getContext(),R.layout.remove_color_tools,this);

        currColor = new colorButton(getContext(),unifiedColor_selector.TYPE_COLOR,initColor,null,false);
        currColor.toggleNumberView(true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ((ViewGroup)findViewById(R.id.remCol_cHolder)).addView(currColor,params);

        // Any change to the button's displayed colour, including one from the picker dialog below,
        // reaches the listener as changedColor.
        currColor.setOnColorNotifyChange(new colorButton.colorChangeNotify() {
            @Override
            public void colorDisplayChanged(int color) {
                if(listener!=null)
                    listener.changedColor(color);
            }
        });

        // Tapping the swatch opens a picker that starts at the current colour; the chosen colour
        // is put on the button, which triggers the change callback above.
        currColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                 new colorPickerDialog(v.getContext(), currColor.getDisplayColor(), new colorPickerDialog.OnColorSelectedListener() {
                     @Override
                     public void onColorSelected(int color) {
                        currColor.setDisplayColor(color);
                     }
                 }).show();
            }
        });

        // Each button only forwards to the listener, which is looked up at click time, so it can
        // be set after construction and taps do nothing while it is null.
        findViewById(R.id.remCol_pick).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.pickColor();
            }
        });

        findViewById(R.id.remCol_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.requestAdd();
            }
        });

        findViewById(R.id.remCol_remove).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.requestRemove();
            }
        });

        findViewById(R.id.remCol_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.requestNext();
            }
        });

        findViewById(R.id.remCol_prev).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null)
                    listener.requestPrev();
            }
        });
    }

    public int getCurrIndex() {
        return currIndex;
    }

    /**
     * Stores the new index and shows it on the button counted from one, so index 0 shows 1. The
     * colour is loaded only when the index is below the list size, so an index one past the end,
     * such as one for an entry not yet added, updates the number but keeps the old colour.
     */
    public void setCurrIndex(ArrayList<ShapeComponent.ColorTolerance> currRemoveColorCT,int currIndex) {
        this.currIndex = currIndex;

        if(currColor!=null)
            currColor.setNumberToView(currIndex+1);//display starts from 1

        if(currIndex<currRemoveColorCT.size()){//Set color only if valid.
            setCurrColor(currRemoveColorCT.get(currIndex).color);
        }
    }

    public void setListener(OnRemoveColorToolsAction listener) {
        this.listener = listener;
    }

    /**
     * Leaves the button alone when it already shows this colour.
     */
    public void setCurrColor(int displayColor) {
        if(currColor.getDisplayColor()!=displayColor)
            currColor.setDisplayColor(displayColor);
    }


    /**
     * Writes into the caller's list at the current index and ignores an index outside it; the
     * button's colour is not changed here.
     */
    public void modifyCurrentColor(ArrayList<ShapeComponent.ColorTolerance> ct,int color){
        if(currIndex>=0&&currIndex<ct.size())
            ct.get(currIndex).color=color;
    }

    public void modifyCurrentTolerance(ArrayList<ShapeComponent.ColorTolerance> ct,int tolerance){
        if(currIndex>=0&&currIndex<ct.size())
            ct.get(currIndex).tolerance=tolerance;
    }

    public interface OnRemoveColorToolsAction {
        void changedColor(int color);
        void pickColor();
        void requestAdd();
        void requestRemove();
        void requestNext();
        void requestPrev();
    }
}
