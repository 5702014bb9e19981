// Plain stand-in for the Google Mobile Ads SDK class AdListener (the real SDK is not served here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {}

    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClicked() {}
}
