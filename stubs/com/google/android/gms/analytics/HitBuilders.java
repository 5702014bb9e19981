// Plain stand-in for the Google Analytics SDK class HitBuilders (the real SDK is not served here).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {}

        /**
         * Uses plain key names here, unlike the SDK's protocol keys and hit type.
         */
        public EventBuilder setCategory(String category) { params.put("category", category); return this; }

        public EventBuilder setAction(String action) { params.put("action", action); return this; }

        public EventBuilder setLabel(String label) { params.put("label", label); return this; }

        public Map<String, String> build() { return new HashMap<>(params); }
    }
}
