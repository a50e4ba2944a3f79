package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for AdMob's initialisation (an ad service; no ads here).
 */
public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
