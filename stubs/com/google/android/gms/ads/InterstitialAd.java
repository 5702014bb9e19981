// Plain stand-in for the Google Mobile Ads SDK class InterstitialAd (the real SDK is not served here).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Every request reports loaded; showing displays nothing; no network. */
public class InterstitialAd {
    private AdListener listener;
    private volatile boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener adListener) { listener = adListener; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() { return loaded; }

    /**
     * Displays nothing, unlike the SDK, which shows the loaded ad full screen.
     */
    public void show() {}
}
