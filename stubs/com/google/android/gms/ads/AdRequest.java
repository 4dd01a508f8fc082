/*
 * Stand-in for Google Mobile Ads' AdRequest. Mobile Ads is an ad service and is not served here: the
 * request carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
