/*
 * Stand-in for Google Mobile Ads, which is not served here and is an ad service: just the classes
 * and members the app calls. It never has an ad, so every load fails and each screen takes its
 * no-ad path.
 */
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
