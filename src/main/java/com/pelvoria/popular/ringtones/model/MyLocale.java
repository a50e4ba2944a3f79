/*
 * Keeps the current language and country as shared static strings and applies them as the process
 * default Locale and the app's resource configuration.
 */
package com.pelvoria.popular.ringtones.model;

import android.content.res.Configuration;

import com.pelvoria.popular.ringtones.MainApplication;

import java.util.Locale;

public class MyLocale {

    // language: en, ...
    // country: VN, US, ... ("OT" means other)
    public static String language = "en";
    public static String country = "OT";

    /**
     * Only the country is upper-cased: en with vn gives en_VN.
     */
    public static String getLocale() {
        return language + "_" + country.toUpperCase();
    }

    /**
     * OT is not applied as a region, so en with OT becomes Locale en_US.
     */
    public static void setLocale() {
        String applyCountry = "OT".equals(country) ? "US" : country;
        Locale locale = new Locale(language, applyCountry);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        MainApplication.getInstance().getApplicationContext().getResources().updateConfiguration(config, null);
    }
}
