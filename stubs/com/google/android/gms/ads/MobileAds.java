// Plain stand-in for the Google Mobile Ads SDK class MobileAds (the real SDK is not served here).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static class Settings {}

    /**
     * Does nothing here, unlike the SDK, which initializes itself.
     */
    public static void initialize(Context context, String appId, Settings settings) {}
}
