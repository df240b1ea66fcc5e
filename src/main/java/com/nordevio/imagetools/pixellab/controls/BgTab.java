/*
 * Inflates the background controls tab and wires each direct option_ui child of bg_controls to
 * pass its actionDo to the hosting MainActivity, tagged as a background action. The activity side
 * can later switch whether the crop option is clickable, but only after the view has been
 * inflated.
 */
package com.nordevio.imagetools.pixellab.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.controls.widgets.option_ui;
import com.nordevio.imagetools.pixellab.undo.History;

public class BgTab extends Fragment {
    View v;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_bg_tab, container, false);

        ViewGroup vg = v.findViewById(R.id.bg_controls);
        addClickListenersTo(vg);


        return v;
    }
    /**
     * Only direct children are scanned, so option_ui widgets nested inside further groups get no
     * listener.
     */
    void addClickListenersTo(ViewGroup layout){

        for(int i=0;i<layout.getChildCount();i++){
            View widget = layout.getChildAt(i);
            if(widget instanceof option_ui){
                final option_ui childOptionUi=(option_ui)widget;
                // The click casts getActivity() to MainActivity, so the host must be that activity
                // and the fragment must be attached when the click happens.
                childOptionUi.setActionEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)getActivity()).doActionFor(childOptionUi.actionDo, History.ComponentType.bg);
                    }
                });
            }
        }
    }
    /**
     * v is null until onCreateView runs, so calls made earlier are dropped rather than stored for
     * later.
     */
    public void toggleCropButton(boolean hasBitmapBg) {
        if(v!=null) {
            option_ui cropButton = (option_ui) v.findViewById(R.id.ui_bg_crop);
            if (cropButton != null)
                cropButton.setClickEnabled(hasBitmapBg);
        }
    }
}
