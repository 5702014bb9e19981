// Plain stand-in for the Google Mobile Ads SDK class AdSize (the real SDK is not served here).
package com.google.android.gms.ads;

public final class AdSize {
    /** BANNER, FULL_BANNER, LEADERBOARD, SMART_BANNER. */
    public static final AdSize a = new AdSize(), b = new AdSize(), d = new AdSize(), g = new AdSize();

    private AdSize() {}
}
