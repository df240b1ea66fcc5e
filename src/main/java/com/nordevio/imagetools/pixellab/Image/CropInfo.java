/*
 * Holds a crop portion, rotation, circular flag and flip flags, and converts them to and from a
 * Bundle. makeBundle writes the same keys the constructor reads, with portion values stored as
 * integers scaled by 1000.
 */
package com.nordevio.imagetools.pixellab.Image;

import android.graphics.RectF;
import android.os.Bundle;

@SuppressWarnings("WeakerAccess")
public class CropInfo {
    RectF portion =new RectF(0,0,100,100);
    int rot=0;
    boolean circular=false,flipH=false,flipV=false;
    final static float floatInvPrecision =0.001f;
    final static int floatPrecision =1000;

    /**
     * A null bundle keeps the defaults: the full 0..100 portion, no rotation, no circle and no
     * flips. Missing keys read as 0 or false, so a portion that was never stored collapses to
     * (0,0,0,0).
     */
    public CropInfo(Bundle bdlInfo) {
        if(bdlInfo==null)
            return;
        portion.set(
                floatInvPrecision*bdlInfo.getInt("cropInfoPorLeft"),
                floatInvPrecision*bdlInfo.getInt("cropInfoPorTop"),
                floatInvPrecision*bdlInfo.getInt("cropInfoPorRight"),
                floatInvPrecision*bdlInfo.getInt("cropInfoPorBottom"));
        rot=bdlInfo.getInt("cropInfRot");
        circular=bdlInfo.getBoolean("cropInfCirc");
        flipH=bdlInfo.getBoolean("n7gV4v");
        flipV=bdlInfo.getBoolean("mHbGHc");
    }

    public RectF getPortion() {
        return portion;
    }

    public int getRot() {
        return rot;
    }

    public boolean isCircular() {
        return circular;
    }

    public boolean isFlipH() {
        return flipH;
    }

    public boolean isFlipV() {
        return flipV;
    }

    public static Bundle makeBundle(RectF portion, int rot, boolean circular, boolean flipH, boolean flipV){
        Bundle cropInfo=new Bundle();
        // Scaling by 1000 and truncating keeps three decimals: 12.3456 is stored as 12345 and read
        // back as 12.345.
        cropInfo.putInt("cropInfoPorLeft",(int)(portion.left*floatPrecision));
        cropInfo.putInt("cropInfoPorTop",(int)(portion.top*floatPrecision));
        cropInfo.putInt("cropInfoPorRight",(int)(portion.right*floatPrecision));
        cropInfo.putInt("cropInfoPorBottom",(int)(portion.bottom*floatPrecision));
        cropInfo.putInt("cropInfRot",rot);
        cropInfo.putBoolean("cropInfCirc",circular);
        cropInfo.putBoolean("mHbGHc",flipV);
        cropInfo.putBoolean("n7gV4v",flipH);
        return cropInfo;
    }
}
