package com.facebook.ads;

/**
 * Stand-in for the Audience Network interstitial listener (an ad service; no ads here).
 */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
