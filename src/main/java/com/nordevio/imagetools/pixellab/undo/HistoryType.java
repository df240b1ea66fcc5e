package com.nordevio.imagetools.pixellab.undo;

/**
 * The kind of an undo step. Stored with putSerializable, so the constant names must stay as they are.
 */
public enum HistoryType {
    text_action,
    text_create,
    text_delete,
    shape_action,
    shape_create,
    shape_delete,
    bg_action
}
