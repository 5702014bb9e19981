// Plain stand-in for the AppBrain SDK interface InterstitialListener (the real SDK is not served here).
package com.appbrain;

public interface h_2 {
    /** onAdLoaded */
    void c();

    /** onAdFailedToLoad */
    void a(int error);

    /** onClick */
    void b();

    /** onPresented */
    void a();

    /** onDismissed */
    void a(boolean wasClicked);
}
