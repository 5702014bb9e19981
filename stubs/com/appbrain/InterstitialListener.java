// Plain stand-in for the AppBrain SDK interface InterstitialListener (the real SDK is not served here).
package com.appbrain;

public interface InterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int error);

    void onClick();

    void onPresented();

    void onDismissed(boolean wasClicked);
}
