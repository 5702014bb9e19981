// Plain stand-in for the Google Mobile Ads SDK class AdListener (the real SDK is not served here).
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {}

    /** onAdLoaded */
    public void a() {}

    public void onAdFailedToLoad(int errorCode) {}

    /** onAdClicked */
    public void d() {}
}
