/*
 * Keeps an undo stack of Bundles, newest last, capped at HISTORY_LIMIT by dropping the oldest.
 * Each step holds a HistoryType, a component reference and often a data Bundle under the HISTORY_*
 * keys; UndoOperation reads the top step, reverts it and pops it with undoneLast. startGrouping
 * and endGrouping bracket steps that are undone together. Each count change notifies the listener
 * and renews a token that shouldAutoSave compares with the one recorded by autoSaveDone.
 */
package com.nordevio.imagetools.pixellab.undo;

import android.os.Bundle;

import com.nordevio.imagetools.pixellab.commonFuncs;

import java.util.ArrayList;
import java.util.List;

public class History {
    private List<Bundle> history;
    private OnHistoryListener listener;
    /**
     * While true, addStep sets HISTORY_KEEP_GOING on each new step so undo carries on into the
     * step below it.
     */
    private boolean groupingOn;

    public static final String HISTORY_DATA = "histData";
    public static final String HISTORY_TYPE = "histType";
    public static final String HISTORY_KEEP_GOING = "histKeepGoing";
    public static final String HISTORY_LAYOUT_ID = "histLayId";
    public static final String HISTORY_GEOMETRY_ONLY = "histGeo";
    public static final String HISTORY_REFERENCE = "histRef";

    /**
     * When a push makes the size 151, addStep removes index 0.
     */
    private static final int HISTORY_LIMIT = 150;

    public enum ComponentType {
        text,
        shape,
        multiple,
        bg,
        unspecified
    }

    public History(OnHistoryListener listener){
        history = new ArrayList<>();
        groupingOn = false;
        currentHash = null;
        lastSavedHash = null;

        this.listener = listener;
    }

    public Bundle getLast(){
        Bundle last = null;
        if(history.size() > 0){
            last = history.get(history.size() -1);
        }
        return last;
    }

    public Bundle getBeforeLast(){
        Bundle bun = null;
        if(history.size() > 1){
            bun = history.get(history.size() -2);
        }
        return bun;
    }

    public void undoneLast(){
        if(history.size() > 0) {
            history.remove(history.size() - 1);
            countChanged();
        }
    }

    public boolean hasHistory(){
        if(history.size() > 0){
            return true;
        }
        return false;
    }

    public int getCount(){
        return history.size();
    }

    /**
     * Pushes a typeless marker with keep-going false, then turns grouping on. Example:
     * startGrouping, action A, action B gives [marker, A(true), B(true)]; one undo pops B,
     * recurses into A, then pops the marker and stops because its flag is false.
     */
    public void startGrouping(){
        Bundle bun = new Bundle(1);
        bun.putBoolean(HISTORY_KEEP_GOING, false);
        addStep(bun);

        groupingOn = true;
    }

    public void endGrouping(){
        groupingOn = false;
    }

    /**
     * Rebuilt by countChanged; lastSavedHash holds its value at the last autoSaveDone, and either
     * being null makes shouldAutoSave return true.
     */
    private String currentHash;
    private String lastSavedHash;

    public boolean shouldAutoSave(){
        if(lastSavedHash == null || currentHash == null){
            return true;
        } else if(!currentHash.equals(lastSavedHash)){
            return true;
        }
        return false;
    }

    public void autoSaveDone(){
        lastSavedHash = currentHash;
    }

    public void addAction(Bundle bundle, HistoryType type, String reference){
        addStep(createAction(bundle, type, reference));
    }

    /**
     * bundle must be non-null because its flag is read directly; a true value under that fixed key
     * becomes HISTORY_GEOMETRY_ONLY, which lets UndoOperation merge runs of geometry-only steps.
     */
    private static Bundle createAction(Bundle bundle, HistoryType type, String reference){
        Bundle bun = new Bundle();
        bun.putBundle(HISTORY_DATA, bundle);
        if(bundle.getBoolean("8PDnq")){
            bun.putBoolean(HISTORY_GEOMETRY_ONLY, true);
        }
        bun.putSerializable(HISTORY_TYPE, type);
        bun.putString(HISTORY_REFERENCE, reference);
        return bun;
    }

    /**
     * Only text and shape are recorded; any other ComponentType adds nothing and does not notify
     * the listener.
     */
    public void addObjectCreation(String reference, ComponentType componentType){

        if(componentType == ComponentType.text || componentType == ComponentType.shape) {
            Bundle action = new Bundle();
            action.putString(HISTORY_REFERENCE, reference);
            action.putSerializable(HISTORY_TYPE, (componentType == ComponentType.text ? HistoryType.text_create : HistoryType.shape_create));
            addStep(action);
        }
    }

    public void addObjectDeletion(Bundle bundle, int layoutId, String reference, ComponentType componentType) {

        if(componentType == ComponentType.text || componentType == ComponentType.shape) {
            Bundle action = new Bundle();
            action.putString(HISTORY_REFERENCE, reference);

            action.putBundle(HISTORY_DATA, bundle);
            action.putSerializable(HISTORY_TYPE, (componentType == ComponentType.text ? HistoryType.text_delete : HistoryType.shape_delete));
            action.putInt(HISTORY_LAYOUT_ID, layoutId);

            addStep(action);
        }
    }

    private void addStep(Bundle bundle){
        if(groupingOn){
            bundle.putBoolean(HISTORY_KEEP_GOING, true);
        }
        history.add(bundle);

        if(history.size() > HISTORY_LIMIT){
            history.remove(0);
        }
        countChanged();
    }

    /**
     * Scans from newest to oldest and removes only the first text, shape or bg action found,
     * skipping creations, deletions and group markers; if there is none, nothing changes and the
     * listener is not called.
     */
    public void undoAddLastStep(){
        for(int i=history.size()-1; i >= 0; --i){
            Bundle lastStep = history.get(i);
            HistoryType lastType = (HistoryType)lastStep.getSerializable(HISTORY_TYPE);
            if(lastType == HistoryType.text_action ||
                    lastType == HistoryType.shape_action ||
                    lastType == HistoryType.bg_action){
                history.remove(i);
                countChanged();
                break;
            }
        }
    }


    private void countChanged(){
        if(listener != null){
            listener.countChange(history.size());
        }

        // Joins the size with commonFuncs.getRandomString(3), so an edit that leaves the size
        // unchanged still produces a newly generated token.
        currentHash = (history.size() + commonFuncs.getRandomString(3));
    }

    public int clearHistory(){
        int count = history.size();
        history.clear();
        countChanged();
        return count;
    }

    /**
     * A null bundle leaves the stack untouched. Each key is parsed as the list position to insert
     * at; a non-numeric key or a position past the current size throws, and the catch empties the
     * whole history.
     */
    public void fromBundle(Bundle bundle){
         if(bundle == null) return;

        history.clear();

        try {
            for(String key : bundle.keySet()){
                history.add(Integer.valueOf(key), bundle.getBundle(key));
                countChanged();
            }
        } catch (Exception e){
            clearHistory();
        }
    }

    /**
     * Keys are the indices 0 to size-1 as strings, the form fromBundle parses back.
     */
    public Bundle saveToBundle(){
        Bundle bundle = new Bundle();

        try {
            for (int i = 0; i < history.size(); i++) {
                bundle.putBundle(String.valueOf(i), history.get(i));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return bundle;
    }

    public interface OnHistoryListener{
        void countChange(int count);
    }
}
