// Stand-in for Google Mobile Ads' AdRequest (the ads SDK is not served): only what the app calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
