// Plain stand-in for the Google Mobile Ads SDK class AdView (the real SDK is not served here).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** An empty banner view: every request reports loaded; no network. */
public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) {}

    public void setAdListener(AdListener adListener) { listener = adListener; }

    /**
     * Reports loaded on the main thread without any request or ad, unlike the SDK, which fetches
     * an ad over the network.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { if (listener != null) listener.onAdLoaded(); }
        });
    }

    public void resume() {}

    public void pause() {}

    public void destroy() { listener = null; }
}
