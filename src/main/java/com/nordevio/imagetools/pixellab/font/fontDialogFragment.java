/*
 * Shows a full-screen font picker dialog: a preview textSelector above a tabbed pager of font
 * lists. The caller calls setInitParams with the preview text and its font spans before the dialog
 * is shown, and setInterface to get the result. onCreateView inflates the layout and wires the
 * buttons; onActivityCreated then loads the preview and attaches the pager, whose pages apply
 * tapped fonts to that same preview. OK passes the preview's font spans to the listener and
 * closes; Cancel only closes.
 */
package com.nordevio.imagetools.pixellab.font;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.nordevio.imagetools.pixellab.GoogleTabStrip.SlidingTabLayout;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.controls.functions.spansIntervals;
import com.nordevio.imagetools.pixellab.controls.widgets.textSelector;

public class fontDialogFragment extends DialogFragment
{

    private View view;
    private ViewPager viewPager;
    private SlidingTabLayout titleStrip;
    private String previewText;
    private spansIntervals previewFonts;
    /**
     * Stays null unless setInterface is called; then OK only closes the dialog.
     */
    fontDialogInterface listener = null;

    public interface fontDialogInterface
    {
        void onOkButton(spansIntervals result);
    }

    public void setInitParams(String previewText, spansIntervals previewFonts)
    {
        this.previewText = previewText;
        this.previewFonts = previewFonts;
    }

    public void onStart()
    {
        super.onStart();
        // Runs after the dialog exists, stretching its window to the full screen; any exception
        // here is swallowed and the window keeps its default size.
        try
        {
            getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {

        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void setInterface(fontDialogInterface listener)
    {
        this.listener = listener;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.font_dialog, container);
        // Window features must be requested before the dialog window gets its content, so this
        // happens while the view is first built.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ((textSelector) view.findViewById(R.id.textFont)).setParentTouchInterceptor((ScrollView) view.findViewById(R.id.textFontScroll));

        Button okButton = (Button) view.findViewById(R.id.font_dialog_ok);
        Button cancelButton = (Button) view.findViewById(R.id.font_dialog_cancel);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onOkButton(getResultingFonts());

                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return view;
    }

    private spansIntervals getResultingFonts() {
        // Reads the span list from the preview widget, which the pages updated through
        // onFontClicked as fonts were tapped.
        return ((textSelector) view.findViewById(R.id.textFont)).getFontsIds();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Requests dismissal when setInitParams was not called first.
        if (previewFonts == null || previewText == null)
            dismiss();

        viewPager = (ViewPager) view.findViewById(R.id.fonts_pager);
        titleStrip = (SlidingTabLayout) view.findViewById(R.id.fonts_titleStrip);

        ((textSelector) view.findViewById(R.id.textFont)).setFonts(previewFonts);
        ((textSelector) view.findViewById(R.id.textFont)).updateText(previewText);

        // Pages are nested fragments, so they use the child fragment manager; each gets the same
        // preview widget to apply fonts to.
        viewPager.setAdapter(new FontDialogPagerAdapter(getChildFragmentManager(), getActivity().getApplicationContext(), (textSelector) view.findViewById(R.id.textFont)));
        titleStrip.setDistributeEvenly(true);
        titleStrip.setViewPager(viewPager);
    }

    /**
     * Left empty without calling super, so nothing is written for this dialog when state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
