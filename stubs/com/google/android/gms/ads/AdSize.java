// Plain stand-in for the Google Mobile Ads SDK class AdSize (the real SDK is not served here).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * These sizes carry no width or height, unlike the SDK's.
     */
    public static final AdSize BANNER = new AdSize(), FULL_BANNER = new AdSize(), LEADERBOARD = new AdSize(), SMART_BANNER = new AdSize();

    private AdSize() {}
}
