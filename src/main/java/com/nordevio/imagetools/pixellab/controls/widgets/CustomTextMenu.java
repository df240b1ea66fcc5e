/*
 * A popup menu that shows a scrolling vertical list of single-line text items, each followed by a
 * thin separator. A click on an item runs its callback and then closes the popup. addItem measures
 * each item to track the widest one. done is meant to run after the last addItem: it drops the
 * trailing separator and gives the plain text rows one common width. Items flagged as pro,
 * together with their separators, are collected so toggleProItems can hide or show them as a
 * group.
 */
package com.nordevio.imagetools.pixellab.controls.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.commonFuncs;

import java.util.ArrayList;

public class CustomTextMenu extends PopupWindow {
    // set layout params for text
    LinearLayout.LayoutParams lParamsText;
    private final int horPadding = commonFuncs.dpToPxInt(13);
    private final int verPadding = commonFuncs.dpToPxInt(3);
    /**
     * Caps both the width of a single item's text and the common width that done applies.
     */
    private final int maxWidth = commonFuncs.dpToPxInt(300);
    private ScrollView popupView;
    private Context currContext;
    private LinearLayout itemsContainer;
    /**
     * Widest measured item so far, in pixels. It starts at 30dp and only grows, so the width set
     * in done lies between 30dp and maxWidth.
     */
    private int largestChildWidth = commonFuncs.dpToPxInt(30);
    LinearLayout.LayoutParams lParamsSep ;
    /**
     * Holds pro items and the separators added after them, so both disappear together.
     */
    private ArrayList<View> proItems=new ArrayList<>();

    public CustomTextMenu(Context context) {
        super(context);

        currContext = context;

        popupView = new ScrollView(context);
        itemsContainer = new LinearLayout(context);
        itemsContainer.setOrientation(LinearLayout.VERTICAL);

        // set layout params for text
        lParamsText = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        lParamsText.topMargin = lParamsText.bottomMargin = commonFuncs.dpToPxInt(2);
        popupView.addView(itemsContainer);

        setContentView(popupView);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.quick_edit_bg));
        // Focusable so the popup receives key input, such as back, while it is shown.
        setFocusable(true);

        // set layout params for separator
        lParamsSep= new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                commonFuncs.dpToPxInt(1));
        lParamsSep.leftMargin=lParamsSep.rightMargin=commonFuncs.dpToPxInt(1);
    }

    private View createItem(int stringId, final Runnable clickListener,boolean addPro) {

        TextView item = new TextView(currContext);
        item.setText(stringId);
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The callback runs before the popup is dismissed.
                clickListener.run();
                dismiss();
            }
        });

        defaultTextSettings(item);
        // A pro row wraps the text in a horizontal container with a crown icon. A click on the
        // container is forwarded to the text view, so it runs the same callback and dismiss.
        if(addPro) {
            LinearLayout container=new LinearLayout(currContext);
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.setOnClickListener(v -> item.performClick());
            container.addView(item);
            Drawable crownDrawable = ContextCompat.getDrawable(currContext, R.drawable.crown);

            ImageView crownImage=new ImageView(currContext);
            crownImage.setImageDrawable(crownDrawable);
            container.addView(crownImage);
            return container;
        }
        return item;
    }

    //applies the settings that are common for all kinds of menuItems
    private void defaultTextSettings(TextView item) {

        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        item.setTextColor(Color.parseColor("#535353"));
        item.setMaxLines(1);
        // With one line and end ellipsizing, text wider than maxWidth is cut off with an ellipsis
        // rather than wrapping.
        item.setSingleLine(true);

        item.setMaxWidth(maxWidth);

        item.setEllipsize(TextUtils.TruncateAt.END);
        item.setPadding(horPadding, verPadding, horPadding, verPadding);

        item.setBackgroundDrawable(ContextCompat.getDrawable(currContext, R.drawable.menu_item_bg));

    }

    private void addSeparator(boolean isPro) {
        View v=new View(currContext);
        v.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e5e5e5")));
        itemsContainer.addView(v, lParamsSep);
        // Pro separators are tracked as well, so hiding a pro item leaves no stray divider line.
        if(isPro) proItems.add(v);
    }

    public void done() {

        // remove the last separator
        View lastChild=itemsContainer.getChildAt(itemsContainer.getChildCount()-1);
        // addItem always appends a separator, so the trailing child is normally one. On an empty
        // menu getChildAt(-1) returns null and nothing is removed.
        if(lastChild!=null && !(lastChild instanceof TextView)){
            itemsContainer.removeView(lastChild);
        }

        // Example: with measured widths of 120px and 200px, and maxWidth larger, every plain text
        // row becomes 200px wide.
        largestChildWidth=Math.min(largestChildWidth,maxWidth);

        for(int i=0;i<itemsContainer.getChildCount();i++){

            View child=itemsContainer.getChildAt(i);
            // Separators and pro containers are skipped; only plain TextView rows get the common
            // width.
            if(!(child instanceof TextView)) continue;

            child.getLayoutParams().width=largestChildWidth;
            child.requestLayout();
        }
    }

    public void addItem(int stringId, Runnable clickListener) {
        addItem(stringId, clickListener, false);
    }

    public void addItem(int stringId, Runnable clickListener,boolean isPro) {
        View item = createItem(stringId, clickListener,isPro);
        //check the width of this item
        item.measure(0, 0);
        int itemWidth = item.getMeasuredWidth();
        if (itemWidth > largestChildWidth) largestChildWidth = itemWidth;

        itemsContainer.addView(item, lParamsText);
        // Every item is followed by a separator; done removes the one after the last item.
        addSeparator(isPro);
        if(isPro) proItems.add(item);
    }

    public void hideFirstItem(boolean hide) {
        // At least one item must have been added, because child 0 is used directly. Child 1 is
        // that item's separator, and it is toggled only when more than two children exist.
        itemsContainer.getChildAt(0).setVisibility(hide?View.GONE:View.VISIBLE);
        if(itemsContainer.getChildCount()>2){
            itemsContainer.getChildAt(1).setVisibility(hide?View.GONE:View.VISIBLE);
        }
    }

    public void toggleProItems(boolean enable){
        for(View item:proItems){
            // Affects both the pro items and their separators.
            item.setVisibility(enable?View.VISIBLE:View.GONE);
        }
    }
}
