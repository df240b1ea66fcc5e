/*
 * Holds one row of the font list: a font ITEM with name and path, or a SECTION header carrying a
 * category name; the two position fields are public and left for callers to set.
 */
package com.nordevio.imagetools.pixellab.font;

public class fontItem
{
    public static final int ITEM = 0;
    public static final int SECTION = 1;

    public final int type;
    public final String category_name;
    public final String font_name;
    public final String font_path;
    public int sectionPosition;
    public int listPosition;
    public boolean deletable;

    public fontItem(int type, String category_name, String font_name, String font_path, boolean deletable)
    {
        this.type = type;
        this.font_name = font_name;
        this.font_path = font_path;
        this.category_name = category_name;
        this.deletable = deletable;
    }

    @Override
    public String toString()
    {
        // Section rows turn into a fixed marker string, font rows into their font name.
        return type == SECTION ? ":\"" : font_name;
    }

}
