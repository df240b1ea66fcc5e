/*
 * Fragment for the text tab, whose layout holds two panels of option widgets: one shown when no
 * text item is selected and one shown when a text item is selected. onCreateView inflates the
 * layout, wires each option_ui directly inside either panel to send its actionDo to
 * MainActivity.doActionFor tagged as a text action, and chooses the starting panel from the
 * activity's textContain.curr_id. The inflated root is kept in v so that togglePanels and
 * getTextStylesButtonRegion can reach the views later, which means both depend on onCreateView
 * having run.
 */
package com.nordevio.imagetools.pixellab.controls;

import android.graphics.Rect;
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
 * Shows widgets for adding Text.
 */
public class TextTab extends Fragment {


    /**
     * Root of the inflated layout, null until onCreateView assigns it.
     */
    View v;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must be called after onCreateView, because v is dereferenced without a check; returns null
     * only when the layout has no text styles button.
     */
    public Rect getTextStylesButtonRegion() {
        View textstyleButton = v.findViewById(R.id.ui_text_styles);
        if (textstyleButton != null) {
            int[] location = new int[]{0, 0};
            textstyleButton.getLocationInWindow(location);
            // The rect is built at the origin and then shifted by the window location, so a 100x40
            // button at window position (20, 300) yields Rect(20, 300, 120, 340).
            Rect rect = new Rect(0, 0, textstyleButton.getWidth(), textstyleButton.getHeight());
            rect.offset(location[0], location[1]);
            return rect;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_text_tab, container, false);
        ViewGroup unselected = v.findViewById(R.id.text_unselected);
        ViewGroup selected = v.findViewById(R.id.text_selected);
        addClickListenersTo(unselected);
        addClickListenersTo(selected);
        // A curr_id of -1 means no text is selected and shows the unselected panel; any other id
        // shows the selected panel. The cast requires the host activity to be a MainActivity.
        togglePanels(((MainActivity) getActivity()).textContain.curr_id != -1);
        return v;
    }

    /**
     * Only direct children are scanned, so an option_ui nested inside another group gets no
     * listener, and views that are not option_ui are skipped.
     */
    void addClickListenersTo(final ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof option_ui) {
                final option_ui childOptionUi = (option_ui) child;
                childOptionUi.setActionEvent(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ((MainActivity) getActivity()).doActionFor(childOptionUi.actionDo, History.ComponentType.text);
                    }
                });

            }
        }
    }

    /**
     * Does nothing before the view exists; otherwise exactly one panel is visible and the other is
     * GONE, so the hidden one takes no layout space.
     */
    public void togglePanels(final boolean isSelected) {
        if (v != null) {
            ViewGroup unselected = v.findViewById(R.id.text_unselected);
            ViewGroup selected = v.findViewById(R.id.text_selected);
            unselected.setVisibility(isSelected ? View.GONE : View.VISIBLE);
            selected.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
    }
}
