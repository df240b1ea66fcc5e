/*
 * Holds app-wide values: a mutable premium flag, export size presets, an opaque highlight color
 * and Android application IDs of other apps.
 */
package com.nordevio.imagetools.pixellab;

import android.graphics.Color;

/**
 * App wide defaults and flags.
 */
public class appDefault {

    /**
     * Not final, so any code can change it at runtime; it starts as false.
     */
    public static boolean isPremium = false;

    // longer side in pixels of the export size presets
    public static final int DIM_PRESET_LOW = 800;
    public static final int DIM_PRESET_DEFAULT = 1500;
    public static final int DIM_PRESET_HIGH = 2048;
    public static final int DIM_PRESET_VERY_HIGH = 3000;
    public static final int DIM_PRESET_ULTRA = 4096;

    /**
     * Color.rgb packs an ARGB int with alpha fixed at 0xFF.
     */
    public static final int blueHighlightColor = Color.rgb(0x21, 0x96, 0xF3);

    /**
     * Plain application ID strings; nothing here checks whether these apps are installed.
     */
    public static final String packageName_dropbox = "com.dropbox.android";
    public static final String packageName_facebook = "com.facebook.katana";
    public static final String packageName_gplus = "com.google.android.apps.plus";
    public static final String packageName_instagram = "com.instagram.android";
    public static final String packageName_tumblr = "com.tumblr";
    public static final String packageName_twitter = "com.twitter.android";
    public static final String packageName_whatsapp = "com.whatsapp";
}
