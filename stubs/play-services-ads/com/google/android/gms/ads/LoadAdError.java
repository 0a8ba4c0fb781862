/*
 * Stand-in for Google Mobile Ads, which is not served here and is an ad service: just the classes
 * and members the app calls. It never has an ad, so every load fails and each screen takes its
 * no-ad path.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** The real SDK's code for a request that got no ad. */
    static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** The only answer this stand-in gives to a load. */
    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No ad to show.");
    }
}
