// Plain stand-in for the AppBrain SDK class AppBrain (the real SDK is not served here).
package com.appbrain;

import android.content.Context;

public class AppBrain {
    private static final RemoteSettings settings = new RemoteSettings();

    /**
     * Does nothing in this stub, unlike AppBrain, which initializes its SDK.
     */
    public static void init(Context context) {}

    public static RemoteSettings getSettings() { return settings; }
}
