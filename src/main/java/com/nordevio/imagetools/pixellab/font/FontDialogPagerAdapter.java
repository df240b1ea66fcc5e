/*
 * Supplies the three pages of the font dialog's tabbed pager: each page is a fontFragment whose
 * section number is its position, and all pages share one textSelector so a font picked on any tab
 * reaches the same preview.
 */
package com.nordevio.imagetools.pixellab.font;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.nordevio.imagetools.pixellab.R;
import com.nordevio.imagetools.pixellab.controls.widgets.textSelector;

public class FontDialogPagerAdapter extends FragmentPagerAdapter
{
    private Context context;
    private final textSelector refToText;

    //This is for google tab strip
    FontDialogPagerAdapter(FragmentManager fm, Context context, textSelector refToText)
    {
        super(fm);
        this.context = context;
        this.refToText = refToText;
    }

    @Override
    public Fragment getItem(int position)
    {
        return fontFragment.newInstance(position, refToText);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        switch (position)
        {
            case fontFragment.SECTION_FONTS:
                return context.getString(R.string.title_section1);
            case fontFragment.SECTION_USER_FONTS:
                return context.getString(R.string.title_section3);
            case fontFragment.SECTION_RECENT:
                return context.getString(R.string.recent);
        }
        // Positions outside the three sections get the literal text "null".
        return "null";
    }

    @Override
    public int getCount()
    {
        // Must match the SECTION_ constants in fontFragment, 0 to 2, since positions are passed
        // through as section numbers.
        return 3;
    }

}
