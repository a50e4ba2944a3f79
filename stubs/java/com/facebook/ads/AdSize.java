package com.facebook.ads;

/**
 * Stand-in for the Audience Network banner sizes (an ad service; no ads here).
 */
public enum AdSize {
    BANNER_HEIGHT_50, BANNER_HEIGHT_90
}
