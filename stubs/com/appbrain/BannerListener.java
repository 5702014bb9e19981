// Plain stand-in for the AppBrain SDK interface BannerListener (the real SDK is not served here).
package com.appbrain;

public interface BannerListener {
    void onAdRequestDone(boolean success);

    void onClick();
}
