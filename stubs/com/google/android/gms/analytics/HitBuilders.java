// Plain stand-in for the Google Analytics SDK class HitBuilders (the real SDK is not served here).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {}

        /** setCategory */
        public EventBuilder a(String category) { params.put("category", category); return this; }

        /** setAction */
        public EventBuilder b(String action) { params.put("action", action); return this; }

        /** setLabel */
        public EventBuilder c(String label) { params.put("label", label); return this; }

        public Map<String, String> build() { return new HashMap<>(params); }
    }
}
