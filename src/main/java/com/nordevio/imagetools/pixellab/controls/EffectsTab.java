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

/**
 * Effects controls tab (vignette, noise, stripes, brightness, contrast, hue, saturation).
 * Each option_ui in effects_controls forwards its actionDo to MainActivity, tagged as a bg action,
 * because the effects are saved with the background state.
 */
public class EffectsTab extends Fragment {
    View v;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_effects_tab, container, false);

        ViewGroup vg = v.findViewById(R.id.effects_controls);
        addClickListenersTo(vg);


        return v;
    }
    /**
     * Only direct children are scanned, so an option_ui nested in another group gets no listener.
     * The click handler casts the host activity to MainActivity.
     */
    void addClickListenersTo(ViewGroup layout){

        for(int i=0;i<layout.getChildCount();i++){
            View widget = layout.getChildAt(i);
            if(widget instanceof option_ui){
                final option_ui childOptionUi=(option_ui)widget;
                childOptionUi.setActionEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)getActivity()).doActionFor(childOptionUi.actionDo, History.ComponentType.bg);
                    }
                });
            }
        }
    }
}
