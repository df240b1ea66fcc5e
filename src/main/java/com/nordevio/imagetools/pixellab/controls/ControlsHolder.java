/*
 * Hosts five editor tabs (themes, text, shapes, background, effects) in a ViewPager with a
 * matching row of image buttons, and passes selection changes from the activity on to the tab
 * fragments. The button order in buttonArrayList must match the fragment order from getFragments,
 * because list indexes work in both directions: a button click opens the page at its index, and a
 * page change tints the button at that index. When a page is shown, the shapes, text and
 * background tabs refresh from the attached MainActivity's current state. The tab fragments are
 * kept in fields so the inform methods can reach them.
 */
package com.nordevio.imagetools.pixellab.controls;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.textContainer;

import java.util.ArrayList;
import java.util.List;

public class ControlsHolder extends Fragment implements View.OnClickListener{
    ViewPager pager;
    TabsAdapter pageAdapter;
    ImageButton themesButton,textButton,bgButton,shapeButton,effectsButton;
    ArrayList<ImageButton> buttonArrayList;
    /**
     * Tints for the tab buttons: the current tab gets the blue, all others the grey.
     */
    int unselectedColor= Color.parseColor("#b6b6b6"),selectedColor=Color.parseColor("#0079ff");
    TextTab texttab;
    ShapesTab shapestab;
    ThemesTab themesTab;
    BgTab bgtab;
    /**
     * Set in onAttach only when the host is a MainActivity, and cleared in onDetach. Every method
     * that reads it checks for null first.
     */
    private MainActivity callback;
    /**
     * Does nothing until getFragments has created the tab fragments.
     */
    public void informTextSelectionChanged(boolean textSelected){
        if(texttab!=null){
            texttab.togglePanels(textSelected);
        }
    }
    /**
     * Returns null when the text tab has not been created yet.
     */
    public Rect getTextStylesButtonRegion(){
        if(texttab!=null){
            return texttab.getTextStylesButtonRegion();
        }
        return null;
    }
    public void informShapeSelectionChanged(boolean shapeSelected,int shapeType){
        if(shapestab!=null){
            shapestab.togglePanels(shapeSelected,shapeType);
        }
    }
    /**
     * The background tab itself ignores the call until its view has been inflated.
     */
    public void informBgTypeChanged(boolean hasBgBitmap){
        if(bgtab!=null){
            bgtab.toggleCropButton(hasBgBitmap);
        }
    }
    /**
     * pager is set in onCreateView, so calling this before then throws a NullPointerException.
     */
    public int getTab(){
        return pager.getCurrentItem();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires an arguments bundle. currTab defaults to 0 and must be 0 to 4, because it also
        // indexes buttonArrayList below.
        int currTab=this.getArguments().getInt("currTab",0);
        View v=inflater.inflate(R.layout.fragment_controls_holder, container, false);

            // New tab instances are created each time the view is built, replacing the ones held
            // in the fields.
            List<Fragment> fragments = getFragments();

            pageAdapter = new TabsAdapter(getChildFragmentManager(), fragments);

            pager = (ViewPager)v.findViewById(R.id.viewpager);
            pager.setAdapter(pageAdapter);
            pager.setCurrentItem(currTab);

            themesButton=(ImageButton)v.findViewById(R.id.themeTabButton);
            textButton =(ImageButton)v.findViewById(R.id.textTabButton);
            shapeButton=(ImageButton)v.findViewById(R.id.shapeTabButton);
            bgButton=(ImageButton)v.findViewById(R.id.bgTabButton);
            effectsButton=(ImageButton)v.findViewById(R.id.effectsTabButton);
            // The order must be themes, text, shape, bg, effects to line up with the pages
            // returned by getFragments.
            buttonArrayList=new ArrayList<>();
            buttonArrayList.add(themesButton);
            buttonArrayList.add(textButton);
            buttonArrayList.add(shapeButton);
            buttonArrayList.add(bgButton);
            buttonArrayList.add(effectsButton);
            initTabsLogic(v);
            // The starting tab is tinted by hand because setCurrentItem ran before the page
            // listener was attached, so no callback fired for it.
            underLineTab(buttonArrayList.get(currTab));
        return v;
    }

    private void initTabsLogic(View v) {
        themesButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        shapeButton.setOnClickListener(this);
        bgButton.setOnClickListener(this);
        effectsButton.setOnClickListener(this);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: selecting page 2 tints shapeButton, which is at index 2 in the list,
                // and then refreshes the shapes panels.
                underLineTab(buttonArrayList.get(position));
                int shapesTabPos=buttonArrayList.indexOf(shapeButton);
                if(position==shapesTabPos){
                    // Refreshes only while a shape is selected, because getSelectedShape returns
                    // null when curr_id_shape is -1.
                    if(shapestab!=null&&getSelectedShape()!=null&&getTextContainer()!=null)
                        shapestab.togglePanels(getTextContainer().curr_id_shape!=-1,getSelectedShape().getShapeType());
                }else{
                    int textTabPos=buttonArrayList.indexOf(textButton);
                    if(position==textTabPos){
                        // A curr_id of -1 means no text is selected, so the text tab is told to
                        // show its unselected panel.
                        if(texttab!=null&&getTextContainer()!=null){
                            texttab.togglePanels(getTextContainer().curr_id!=-1);
                        }
                    }else{
                        int bgTabPos=buttonArrayList.indexOf(bgButton);
                        if(position==bgTabPos){
                            // Whether the activity has a bitmap background decides whether the
                            // crop option can be clicked.
                            if(bgtab!=null&&callback!=null){
                                bgtab.toggleCropButton(callback.hasBitmapBg());
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Compares ib with each of the five button fields. The matching button gets selectedColor and
     * every other button gets unselectedColor.
     */
    public void underLineTab(ImageButton ib){
        themesButton.setColorFilter(ib.equals(themesButton)?selectedColor:unselectedColor);
        textButton.setColorFilter(ib.equals(textButton)?selectedColor:unselectedColor);
        shapeButton.setColorFilter(ib.equals(shapeButton)?selectedColor:unselectedColor);
        bgButton.setColorFilter(ib.equals(bgButton)?selectedColor:unselectedColor);
        effectsButton.setColorFilter(ib.equals(effectsButton)?selectedColor:unselectedColor);
    }
    private List<Fragment> getFragments() {
        List<Fragment> fList = new ArrayList<>();

        texttab=new TextTab();
        shapestab=new ShapesTab();
        themesTab=new ThemesTab();
        bgtab=new BgTab();
        fList.add(themesTab);
        fList.add(texttab);
        fList.add(shapestab);
        fList.add(bgtab);

        fList.add(new EffectsTab());

        return fList;
    }

    @Override
    public void onClick(View v) {
        // The clicked button's position in the list is the index of the page it opens.
        pager.setCurrentItem(buttonArrayList.indexOf(v));
    }

    public void informPresetsChanged() {
        if(themesTab!=null){
            themesTab.updateCustomProjectsVisibility();
        }
    }
    @Override
    public void onAttach(Activity activity) {
        // Any other kind of host leaves callback null, which switches off the state refresh in
        // onPageSelected.
        callback = MainActivity.class.isAssignableFrom(activity.getClass())?(MainActivity)activity:null;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    private ShapeComponent getSelectedShape() {
        // Returns the shape at curr_id_shape in the activity's text container. It returns null
        // when there is no host or when no shape is selected.
        return callback!=null&&callback.textContain.curr_id_shape!=-1?callback.textContain.shapes.get(callback.textContain.curr_id_shape):null;

    }
    private textContainer getTextContainer(){
        return callback!=null?callback.textContain:null;
    }

}
