// Plain stand-in for the AppBrain SDK class AppBrainBanner (the real SDK is not served here).
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** An empty banner view whose request reports done; no network. */
public class AppBrainBanner extends FrameLayout {
    public AppBrainBanner(Context context) { super(context); }

    /**
     * Reports a successful request as soon as a listener is set; AppBrain reports only after its
     * own ad request.
     */
    public void setBannerListener(final BannerListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() { if (listener != null) listener.onAdRequestDone(true); }
        });
    }
}
