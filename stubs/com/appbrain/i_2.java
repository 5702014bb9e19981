// Plain stand-in for the AppBrain SDK class RemoteSettings (the real SDK is not served here).
package com.appbrain;

/** No remote settings: every key answers its default. */
public class i_2 {
    i_2() {}

    /** get(key, defaultValue) */
    public String a(String key, String defaultValue) { return defaultValue; }
}
