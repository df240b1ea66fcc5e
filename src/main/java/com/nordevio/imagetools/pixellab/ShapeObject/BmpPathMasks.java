/*
 * Keeps an ordered list of EraserMask objects and converts it to and from a Bundle, with each mask
 * stored as a nested bundle under its list index as a string key.
 */
package com.nordevio.imagetools.pixellab.ShapeObject;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BmpPathMasks {

    private List<EraserMask> masks = new ArrayList<>();

    public BmpPathMasks(){

    }

    /**
     * Adds one mask for each nested bundle. The keys are not sorted, so the list order follows
     * keySet order.
     */
    public BmpPathMasks(Bundle bundle) {
        masks.clear();
        for (String key : bundle.keySet()){
            masks.add(new EraserMask(bundle.getBundle(key)));
        }
    }


    /**
     * Returns the live list, so changes made through it change this object.
     */
    public List<EraserMask> getMasks(){
        return masks;
    }

    public void add(EraserMask mask){
        masks.add(mask);
    }

    public void remLast() {
        if (masks.size()>0)
        masks.remove(masks.size()-1);
    }

    public void remAll() {
        masks.clear();
    }

    /**
     * Needs at least one mask, because on an empty list get(-1) throws.
     */
    public EraserMask getLast() {
        return masks.get(masks.size() - 1);
    }

    /**
     * Builds each new mask from the getter values and from the relativeArea and blur fields.
     */
    public BmpPathMasks copy() {
        BmpPathMasks out = new BmpPathMasks();
        for (EraserMask mask : masks) {
            EraserMask temp = new EraserMask(mask.getPath(), mask.relativeArea);
            temp.setStrokeFill(mask.isStrokeFill());
            temp.setStrokeWidth(mask.getStrokeWidth());
            temp.setBlur(mask.blur);
            out.masks.add(temp);
        }
        return out;
    }

    public boolean isEmpty() {
        return masks.isEmpty();
    }

    public int getCount() {
        return masks.size();
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        int i = 0;
        for (EraserMask mask : masks){
            bundle.putBundle(Integer.toString(i), mask.toBundle());
            i++;
        }
        return bundle;
    }
}
