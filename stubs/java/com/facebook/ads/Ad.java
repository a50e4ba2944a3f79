package com.facebook.ads;

/**
 * Stand-in for an Audience Network ad (an ad service; no ads here).
 */
public interface Ad {
    void loadAd();

    void destroy();
}
