// Plain stand-in for the Google Analytics SDK class Tracker (the real SDK is not served here).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Logs each event instead of sending it; no network. */
public class Tracker {
    /** Every event sent, oldest first, for tests to read. */
    public static final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final String trackingId;

    Tracker(String trackingId) { this.trackingId = trackingId; }

    /**
     * Only records and logs, where the SDK's tracker sends the hit to Analytics.
     */
    public void send(Map<String, String> params) {
        sent.add(params);
        Log.d("Tracker", trackingId + " " + params);
    }
}
