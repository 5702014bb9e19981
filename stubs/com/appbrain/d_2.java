// Plain stand-in for the AppBrain SDK class AppBrain (the real SDK is not served here).
package com.appbrain;

import android.content.Context;

public class d_2 {
    private static final i_2 settings = new i_2();

    /** init */
    public static void a(Context context) {}

    /** getSettings */
    public static i_2 a() { return settings; }
}
