package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Audience Network initialisation (an ad service; no ads here).
 */
public class AudienceNetworkAds {
    public static boolean isInAdsProcess(Context context) {
        return false;
    }

    public static void initialize(Context context) {
    }
}
