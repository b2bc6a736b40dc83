package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' load error; the stand-in's loads all end in noFill(). */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.");
    }
}
