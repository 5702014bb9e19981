// Plain stand-in for the AppBrain SDK class RemoteSettings (the real SDK is not served here).
package com.appbrain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** No remote settings: every key answers its default, unless a test put a value for it in {@link #values}. */
public class RemoteSettings {
    /** Remote values a test sets; empty in the app. */
    public static final Map<String, String> values = new ConcurrentHashMap<String, String>();

    RemoteSettings() {}

    /**
     * Answers only from values that tests set, unlike AppBrain, which serves settings fetched
     * remotely.
     */
    public String get(String key, String defaultValue) { String v = values.get(key); return v != null ? v : defaultValue; }
}
