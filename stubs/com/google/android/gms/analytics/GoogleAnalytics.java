// Plain stand-in for the Google Analytics SDK class GoogleAnalytics (the real SDK is not served here).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    private GoogleAnalytics() {}

    public static GoogleAnalytics getInstance(Context context) { return instance; }

    /**
     * The tracker returned only logs hits, unlike the SDK's.
     */
    public Tracker newTracker(String trackingId) { return new Tracker(trackingId); }
}
