/*
 * Stand-in for Google Mobile Ads, which is not served here and is an ad service: just the classes
 * and members the app calls. It never has an ad, so every load fails and each screen takes its
 * no-ad path.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }

    /** The only answer this stand-in gives to a load. */
    public static LoadAdError noFill() {
        return new LoadAdError("No ad to show.");
    }
}
