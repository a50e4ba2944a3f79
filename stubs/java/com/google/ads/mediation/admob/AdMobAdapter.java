package com.google.ads.mediation.admob;

/**
 * Stand-in for AdMob's mediation adapter class, which the code names only to key its extras.
 */
public class AdMobAdapter {
}
