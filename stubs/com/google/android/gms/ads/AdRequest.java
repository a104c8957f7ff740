package com.google.android.gms.ads;

/**
 * Plain stand-in for the ad network's ad request; it carries nothing.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
