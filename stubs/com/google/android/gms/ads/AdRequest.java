// Plain stand-in for the Google Mobile Ads SDK class AdRequest (the real SDK is not served here).
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public Builder() {}

        public AdRequest build() { return new AdRequest(); }
    }
}
