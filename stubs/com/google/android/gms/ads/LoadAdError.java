// Stand-in for Google Mobile Ads' LoadAdError.
package com.google.android.gms.ads;

public class LoadAdError {
    public String getMessage() {
        return "No ads in this build";
    }
}
