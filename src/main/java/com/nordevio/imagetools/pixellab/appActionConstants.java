/*
 * Declares a flat table of distinct int codes, one for each editor action on text, shapes, the
 * background, effects, multi-selection and saved projects, so other code can pass and compare
 * actions as plain ints. All codes are unique, including the nine negative ones, whose magnitudes
 * match no positive code.
 */
package com.nordevio.imagetools.pixellab;

/**
 * Holds only public static final int fields with constant initialisers, so Java inlines each value
 * into every class that reads it; changing a value here means recompiling those classes too.
 */
public class appActionConstants {
    /**
     * Background actions use 31, 32, 33, 43, 58 and 66; the constants are ordered roughly by name,
     * not by value, so check the whole list before reusing a number.
     */
    public static final int ACTION_BG_CAMERA = 32;
    public static final int ACTION_BG_COLOR = 33;
    public static final int ACTION_BG_CROP = 66;
    public static final int ACTION_BG_GALLERY = 31;
    public static final int ACTION_BG_IMAGE = 43;
    public static final int ACTION_BG_TRANSPARENT = 58;
    /**
     * The project-related codes are 2 here, 75 and 76 below, and 77 further down.
     */
    public static final int ACTION_BROWSE_QUOTES = 2;
    public static final int ACTION_CUSTOM_PROJECTS_BROWSE = 75;
    public static final int ACTION_CUSTOM_PROJECTS_SAVE = 76;
    /**
     * Effect codes are scattered: 39–42 for rotate, vignette, noise and stripes, and 53–56 for
     * brightness, contrast, hue and saturation.
     */
    public static final int ACTION_EFFECT_BRIGHTNESS = 53;
    public static final int ACTION_EFFECT_CONTRAST = 54;
    public static final int ACTION_EFFECT_HUE = 55;
    public static final int ACTION_EFFECT_NOISE = 41;
    public static final int ACTION_EFFECT_ROTATE = 39;
    public static final int ACTION_EFFECT_SATURATION = 56;
    public static final int ACTION_EFFECT_STRIPES = 42;
    public static final int ACTION_EFFECT_VIGNETTE = 40;
    public static final int ACTION_IMAGE_SIZE = 65;
    /**
     * Multi-selection codes span 68–74 with 69 unused, so 69 is free if a new code is needed.
     */
    public static final int ACTION_MULTIPLE_HIDE = 72;
    public static final int ACTION_MULTIPLE_LOCK = 71;
    public static final int ACTION_MULTIPLE_POS = 73;
    public static final int ACTION_MULTIPLE_REL_POS = 74;
    public static final int ACTION_MULTIPLE_ROTATE = 68;
    public static final int ACTION_MULTIPLE_SCALE = 70;
    public static final int ACTION_OBJECT_POS = 36;
    public static final int ACTION_OBJECT_RELATIVE_POS = 37;
    public static final int ACTION_OBJECT_RELATIVE_SIZE = 38;
    public static final int ACTION_SHAPE_3D = 63;
    public static final int ACTION_SHAPE_3D_ROTATE = 46;
    /**
     * This is the first negative code; the full negative set is -16, -30, -60, -82, -83, -84, -88,
     * -89 and -90.
     */
    public static final int ACTION_SHAPE_ARROW_ADD = -84;
    public static final int ACTION_SHAPE_ARROW_EDIT = -90;
    /**
     * Placed among the shape constants although its prefix is not SHAPE; its value 77 follows the
     * project codes 75 and 76.
     */
    public static final int ACTION_AUTO_SAVE_BROWSE = 77;
    public static final int ACTION_SHAPE_BEZIER_ADD = -82;
    public static final int ACTION_SHAPE_BEZIER_EDIT = -88;
    public static final int ACTION_SHAPE_COLOR_CORRECTION = 91;
    public static final int ACTION_SHAPE_COLOR_OVERLAY = 35;
    public static final int ACTION_SHAPE_COPY = 24;
    public static final int ACTION_SHAPE_CROP = 67;
    public static final int ACTION_SHAPE_DELETE = 23;
    public static final int ACTION_SHAPE_DRAWING_ADD = -30;
    public static final int ACTION_SHAPE_EMBOSS = 61;
    public static final int ACTION_SHAPE_ERASER = 81;
    public static final int ACTION_SHAPE_GALLERY_ADD = 29;
    public static final int ACTION_SHAPE_INNER = 62;
    /**
     * At -83, this sits between the bezier add code -82 and the arrow add code -84.
     */
    public static final int ACTION_SHAPE_MASK = -83;
    public static final int ACTION_SHAPE_OPACITY = 57;
    public static final int ACTION_SHAPE_PERSPECTIVE = 51;
    public static final int ACTION_SHAPE_REMOVE_COLOR = 52;
    public static final int ACTION_SHAPE_RESELECT = 22;
    public static final int ACTION_SHAPE_ROTATE = 25;
    public static final int ACTION_SHAPE_SHADOW = 27;
    public static final int ACTION_SHAPE_SHAPES = -60;
    public static final int ACTION_SHAPE_SHAPES_EDIT = -89;
    public static final int ACTION_SHAPE_STICKER_ADD = 21;
    public static final int ACTION_SHAPE_STROKE = 59;
    public static final int ACTION_SHAPE_TEXTURE = 85;
    public static final int ACTION_SHAPE_TO_BACK = 45;
    public static final int ACTION_SHAPE_TO_FRONT = 28;
    /**
     * Text codes run from 0 to 20 with 16 absent (it appears only as -16), plus higher values
     * added later such as 86 and 92.
     */
    public static final int ACTION_TEXT_3D = 48;
    public static final int ACTION_TEXT_3D_ROTATE = 15;
    public static final int ACTION_TEXT_3D_SHADOW = 64;
    public static final int ACTION_TEXT_ADD = 1;
    public static final int ACTION_TEXT_ALIGN = 9;
    public static final int ACTION_TEXT_BG = 7;
    public static final int ACTION_TEXT_BROWSE_STYLES = 79;
    public static final int ACTION_TEXT_COLOR = 4;
    public static final int ACTION_TEXT_COPY = 14;
    public static final int ACTION_TEXT_CURVE = 19;
    /**
     * Zero is a real action here, so an int that defaults to 0 compares equal to this delete code.
     */
    public static final int ACTION_TEXT_DELETE = 0;
    public static final int ACTION_TEXT_EDIT = 3;
    public static final int ACTION_TEXT_EMBOSS = 47;
    public static final int ACTION_TEXT_FONT = 8;
    public static final int ACTION_TEXT_INNER_SHADOW = 13;
    public static final int ACTION_TEXT_LETTER_SPACING = 10;
    public static final int ACTION_TEXT_LINE_SPACING = 20;
    /**
     * Like the shape mask code -83, the text mask code is negative.
     */
    public static final int ACTION_TEXT_MASK = -16;
    public static final int ACTION_TEXT_OPACITY = 50;
    public static final int ACTION_TEXT_PADDING = 86;
    public static final int ACTION_TEXT_PERSPECTIVE = 92;
    public static final int ACTION_TEXT_REFLECTION = 17;
    public static final int ACTION_TEXT_ROTATE = 5;
    public static final int ACTION_TEXT_SAVE_STYLES = 80;
    public static final int ACTION_TEXT_SCALE = 6;
    public static final int ACTION_TEXT_SHADOW = 12;
    public static final int ACTION_TEXT_STROKE = 11;
    public static final int ACTION_TEXT_STYLE = 18;
    public static final int ACTION_TEXT_STYLES = 78;
    public static final int ACTION_TEXT_TEXTURE = 49;
    public static final int ACTION_TEXT_TO_BACK = 44;
    /**
     * At 26, this is one of two to-front codes; ACTION_SHAPE_TO_FRONT uses 28.
     */
    public static final int ACTION_TEXT_TO_FRONT = 26;
}
