// Plain stand-in for the AppBrain SDK class InterstitialBuilder (the real SDK is not served here).
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Preloading reports loaded; showing displays nothing; no network. */
public class InterstitialBuilder {
    private InterstitialListener listener;

    private InterstitialBuilder() {}

    public static InterstitialBuilder create() { return new InterstitialBuilder(); }

    public InterstitialBuilder setListener(InterstitialListener interstitialListener) { listener = interstitialListener; return this; }

    public void preload(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { if (listener != null) listener.onAdLoaded(); }
        });
    }

    /**
     * Always false and displays nothing, unlike AppBrain, which shows a preloaded interstitial.
     */
    public boolean show(Context context) { return false; }
}
