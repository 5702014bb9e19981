// Plain stand-in for the AppBrain SDK class InterstitialBuilder (the real SDK is not served here).
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Preloading reports loaded; showing displays nothing; no network. */
public class g_2 {
    private h_2 listener;

    private g_2() {}

    /** create */
    public static g_2 a() { return new g_2(); }

    /** setListener */
    public g_2 a(h_2 interstitialListener) { listener = interstitialListener; return this; }

    /** preload */
    public void a(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { if (listener != null) listener.c(); }
        });
    }

    /** show: nothing is shown */
    public boolean b(Context context) { return false; }
}
