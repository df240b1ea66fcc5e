/*
 * Inflates the shapes tab, which has one panel for when no shape is selected and one for a
 * selected shape, and sends clicks on their option_ui children to the hosting MainActivity as
 * shape actions. togglePanels switches which panel is visible and shows only the edit button that
 * matches the shape's type. It does nothing until the view has been inflated.
 */
package com.nordevio.imagetools.pixellab.controls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.controls.widgets.option_ui;
import com.nordevio.imagetools.pixellab.undo.History;

public class ShapesTab extends Fragment {

    View v;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_shapes_tab, container, false);

        ViewGroup unselectedView=(ViewGroup)v.findViewById(R.id.shape_unselected);
        ViewGroup selectedView=(ViewGroup)v.findViewById(R.id.shape_selected);
        // Both panels are wired now, including the hidden one, so switching panels later needs no
        // rewiring.
        addClickListenersTo(unselectedView);
        addClickListenersTo(selectedView);
        return v;
    }
    /**
     * Scans only the panel's direct children, and each click casts the host to MainActivity.
     */
    void addClickListenersTo(ViewGroup layout){

        for(int i=0;i<layout.getChildCount();i++){
            View widget = layout.getChildAt(i);
            if(widget instanceof option_ui){
                final option_ui childOptionUi=(option_ui)widget;
                childOptionUi.setActionEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity)getActivity()).doActionFor(childOptionUi.actionDo, History.ComponentType.shape);
                    }
                });
            }
        }
    }
    public void togglePanels(boolean pSelected,int pShapeType) {
        if(v!=null) {
            View unselectedTab=v.findViewById(R.id.shape_unselected);
            View selectedTab=v.findViewById(R.id.shape_selected);
            // Reselect appears only for gallery and sticker shapes, and each edit button appears
            // for a single type. For example, SHAPE_TYPE_ARROW shows ui_shape_edit_arrow and hides
            // the other three buttons.
            v.findViewById(R.id.ui_shape_reselect).setVisibility((pShapeType== ShapeComponent.SHAPE_TYPE_GALLERY
                    ||pShapeType==ShapeComponent.SHAPE_TYPE_STICKER)?View.VISIBLE:View.GONE);
            v.findViewById(R.id.ui_shape_edit_bezier).setVisibility((pShapeType==ShapeComponent.SHAPE_TYPE_BEZIER)?View.VISIBLE:View.GONE);
            v.findViewById(R.id.ui_shape_edit_shape).setVisibility((pShapeType==ShapeComponent.SHAPE_TYPE_SHAPE)?View.VISIBLE:View.GONE);
            v.findViewById(R.id.ui_shape_edit_arrow).setVisibility((pShapeType==ShapeComponent.SHAPE_TYPE_ARROW)?View.VISIBLE:View.GONE);
            // For either value of pSelected, exactly one of the two panels is visible.
            unselectedTab.setVisibility((!pSelected)?View.VISIBLE:View.GONE);
            selectedTab.setVisibility(pSelected?View.VISIBLE:View.GONE);
        }
    }
}
