package com.nordevio.imagetools.pixellab.controls.filePicker;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * One row of the file chooser: a folder (or the parent entry) or a file.
 */
class Item {
    private final File file;
    private final String name;
    private final Drawable icon;
    private final boolean checkable;

    Item(File file, String name, Drawable icon, boolean checkable) {
        this.file = file;
        this.name = name;
        this.icon = icon;
        this.checkable = checkable;
    }

    File getFile() {
        return file;
    }

    String getName() {
        return name;
    }

    Drawable getIcon() {
        return icon;
    }

    boolean isCheckable() {
        return checkable;
    }

    boolean isDirectory() {
        return file.isDirectory();
    }
}
