package com.ironsource.mediationsdk.integration;

import android.app.Activity;

/**
 * Stand-in for ironSource's integration check (an ad service; no ads here).
 */
public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
    }
}
