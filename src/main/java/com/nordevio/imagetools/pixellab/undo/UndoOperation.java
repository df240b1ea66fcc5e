/*
 * Performs one undo for MainActivity: it reads the top step of its History, reverts it on the
 * matching text component, shape component or background, and pops it. An open option panel takes
 * priority: either the drawing panel undoes or the option is cancelled, and the stack is left
 * alone. Before an ungrouped step is applied, redundant action steps at the top are collapsed. A
 * step flagged keep-going makes undo call itself until a step without the flag has been popped.
 */
package com.nordevio.imagetools.pixellab.undo;

import android.os.Bundle;
import android.widget.Toast;

import com.nordevio.imagetools.pixellab.MainActivity;
import com.nordevio.imagetools.pixellab.ShapeObject.ShapeComponent;
import com.nordevio.imagetools.pixellab.TextObject.TextComponent;
import com.nordevio.imagetools.pixellab.commonFuncs;

public class UndoOperation {

    private UndoOperation(){   }

    public static void undo(MainActivity mainActivity){
        if(!mainActivity.history.hasHistory()) {
            Toast.makeText(mainActivity.getApplicationContext(), "No undo left", Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle lastStep = mainActivity.history.getLast();
        // Read from the step on top; re-read below if pruning exposes a grouped step.
        boolean keepGoing = lastStep.getBoolean(History.HISTORY_KEEP_GOING);

        try {
            // Returns before undoneLast, so the option panel's own undo uses up this call and no
            // step is popped or recursed into.
            if (mainActivity.isOptionExpandOpen()) {
                if (mainActivity.drawingPanel.isDrawing()) {
                    mainActivity.drawingPanel.undo();
                } else {
                    mainActivity.optionExpandCancelAction();
                }
                return;
            }

            // Pruning runs only when the top step is not part of a group, so grouped steps are
            // undone one by one exactly as recorded.
            if (!keepGoing) {
                forgetUnnecessaryHistory(mainActivity.history);
                forgetDuplicateHistory(mainActivity.history);
            }

            // Pruning may have removed the original top, so the step and its flag are read again;
            // a group marker has no type and is popped without reverting anything.
            lastStep = mainActivity.history.getLast();
            if (lastStep != null) keepGoing = lastStep.getBoolean(History.HISTORY_KEEP_GOING);

            if (lastStep != null) {
                HistoryType lastType = (HistoryType) lastStep.getSerializable(History.HISTORY_TYPE);
                if (lastType != null) {
                    String lastRef = lastStep.getString(History.HISTORY_REFERENCE);
                    Bundle stepBun = lastStep.getBundle(History.HISTORY_DATA);
                    TextComponent component;
                    ShapeComponent shapeComponent;

                    if (getComponentType(lastType) == History.ComponentType.bg) {
                        mainActivity.recreatePreviewBg(stepBun);
                        mainActivity.updateBackground(true);
                    } else if (getComponentType(lastType) == History.ComponentType.text) {
                        component = mainActivity.textContain.getTextByRef(lastRef);

                        // Undoing a creation removes the component by reference, undoing a
                        // deletion rebuilds it from the saved data into the saved layout id, and
                        // undoing an action applies the stored data bundle to the existing
                        // component.
                        if (lastType == HistoryType.text_create) {
                            if (component != null)
                                mainActivity.textContain.undoCreateText(lastRef);
                        } else if (lastType == HistoryType.text_delete) {
                            if (stepBun != null) {
                                int layoutId = lastStep.getInt(History.HISTORY_LAYOUT_ID);
                                mainActivity.textContain.undoDeleteText(stepBun, layoutId, lastRef);
                            }
                        } else if (lastType == HistoryType.text_action) {
                            if (stepBun != null && component != null)
                                component.applyBundle(stepBun, false);
                        }
                    } else if (getComponentType(lastType) == History.ComponentType.shape) {
                        shapeComponent = mainActivity.textContain.getShapeByRef(lastRef);

                        if (lastType == HistoryType.shape_create) {
                            if (shapeComponent != null)
                                mainActivity.textContain.undoCreateShape(lastRef);
                        } else if (lastType == HistoryType.shape_delete) {
                            if (stepBun != null) {
                                int layoutId = lastStep.getInt(History.HISTORY_LAYOUT_ID);
                                mainActivity.textContain.undoDeleteShape(stepBun, layoutId, lastRef);
                            }
                        } else if (lastType == HistoryType.shape_action) {
                            if (shapeComponent != null && stepBun != null)
                                shapeComponent.applyBundle(stepBun, false);
                        }
                    }
                }
            }
        } catch (Exception ex){
            // A failure while reverting is only logged; the step is still popped below, so the
            // next undo moves on to the step beneath it.
            ex.printStackTrace();
        }

        mainActivity.history.undoneLast();

        // Recursion walks down a group until its marker, whose flag is false, has been popped.
        if(keepGoing){
            UndoOperation.undo(mainActivity);
        }
    }

    /**
     * Drops the top step while it and the one below share a text or shape action type and
     * commonFuncs.equalBundles reports the two whole steps equal, so repeated identical actions
     * cost one undo. The count guards always leave at least one step.
     */
    private static void forgetDuplicateHistory(History history){
        if(history.getCount() < 2) return;

        boolean finished = false;

        while (!finished && history.getCount() > 1) {
            finished = true;

            Bundle bLast = history.getLast();


            HistoryType lastType = (HistoryType) bLast.getSerializable(History.HISTORY_TYPE);
            boolean isAction = (lastType != null &&
                    (lastType == HistoryType.text_action ||
                            lastType== HistoryType.shape_action));

            if(isAction){

                Bundle bBefore = history.getBeforeLast();
                HistoryType lastTypeBefore = (HistoryType) bBefore.getSerializable(History.HISTORY_TYPE);

                if (lastTypeBefore == lastType && commonFuncs.equalBundles(bLast, bBefore)) {
                    history.undoneLast();
                    finished = false;
                    continue;
                }
            }
        }

    }


    /**
     * Collapses a run of geometry-only text or shape actions on one reference by popping the top
     * while the step below matches its reference, type and geometry flag. The counter allows
     * eleven passes, so at most eleven steps go per call. Example: five consecutive geometry-only
     * moves of one text leave only the oldest, whose data undo then applies. At least one step is
     * always kept.
     */
    private static void forgetUnnecessaryHistory(History history){
        if(history.getCount() < 2) return;

        boolean finished = false;
        int undoCounter = 0;

        while (!finished && undoCounter <= 10 && history.getCount() > 1) {
            undoCounter++;
            finished = true;

            Bundle bLast = history.getLast();


            String lastRef = bLast.getString(History.HISTORY_REFERENCE);
            HistoryType lastType = (HistoryType) bLast.getSerializable(History.HISTORY_TYPE);
            boolean geoOnly = bLast.getBoolean(History.HISTORY_GEOMETRY_ONLY);

            if(lastRef != null && lastType != null && geoOnly &&
                    (lastType == HistoryType.shape_action ||
                            lastType== HistoryType.text_action)) {
                Bundle bBefore = history.getBeforeLast();
                boolean beforeGeoOnly = bBefore.getBoolean(History.HISTORY_GEOMETRY_ONLY);

                if (beforeGeoOnly) {
                    String beforeRef = bBefore.getString(History.HISTORY_REFERENCE);
                    HistoryType beforeType = (HistoryType) bBefore.getSerializable(History.HISTORY_TYPE);

                    if (lastRef.equals(beforeRef) && lastType.equals(beforeType)) {
                        history.undoneLast();
                        finished = false;
                        continue;
                    }
                }
            }
        }

    }



    /**
     * Types outside the listed cases map to unspecified, which undo ignores apart from popping the
     * step.
     */
    private static History.ComponentType getComponentType(HistoryType historyType){
        History.ComponentType componentType = History.ComponentType.unspecified;

        switch (historyType){
            case text_action:
            case text_create:
            case text_delete:
                componentType = History.ComponentType.text;
                break;
            case shape_action:
            case shape_create:
            case shape_delete:
                componentType = History.ComponentType.shape;
                break;
            case bg_action:
                componentType = History.ComponentType.bg;
                break;
            default:
                break;
        }

        return componentType;
    }
}
