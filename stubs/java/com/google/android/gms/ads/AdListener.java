package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad listener (an ad service; no ads here).
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
