/*
 * Collects display colors, a background drawable, preferences, an activity and three strings
 * through chained setters. Each setter stores its value and returns the same instance, so calls
 * can be strung together after newRaterModel(). Each color starts at NO_COLOR, and the drawable
 * starts null. The activity and preferences are kept exactly as passed, and sharedEditor() depends
 * on sharedPreferences having been set first.
 */
package org.pelvoria.apprater.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

public class RaterModel {

    /**
     * Default of all three color fields, marking a color that no setter has chosen yet.
     */
    public static int NO_COLOR = -10000;

    private Drawable backgroundDrawable = null;
    private int backgroundColor = NO_COLOR;
    private int headerColor = NO_COLOR;
    private int titleColor = NO_COLOR;
    private SharedPreferences sharedPreferences;
    private Activity activity;
    private String storeData;
    private String moreAppUrl;
    private String requestAppUrl;

    /**
     * Private so that instances come only from newRaterModel().
     */
    private RaterModel() {

    }

    public static RaterModel newRaterModel() {
        return new RaterModel();
    }

    public int backgroundColor() {
        return backgroundColor;
    }

    public Drawable backgroundDrawable() {
        return backgroundDrawable;
    }

    public RaterModel backgroundDrawable(Drawable backgroundDrawable) {
        this.backgroundDrawable = backgroundDrawable;
        return this;
    }

    public RaterModel backgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public int headerColor() {
        return headerColor;
    }

    public RaterModel headerColor(int headerColor) {
        this.headerColor = headerColor;
        return this;
    }

    public int titleColor() {
        return titleColor;
    }

    public RaterModel titleColor(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public SharedPreferences sharedPreferences() {
        return sharedPreferences;
    }

    /**
     * Opens a new editor on each call. Throws NullPointerException if sharedPreferences(...) was
     * never called.
     */
    public SharedPreferences.Editor sharedEditor() {
        return sharedPreferences.edit();
    }

    public RaterModel sharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        return this;
    }

    /**
     * Returns the stored Activity typed as Context. context(Activity) is the one setter behind
     * both this and activity().
     */
    public Context context() {
        return activity;
    }

    public Activity activity() {
        return activity;
    }

    public RaterModel context(Activity activity) {
        this.activity = activity;
        return this;
    }

    public String storeData() {
        return storeData;
    }

    public RaterModel storeData(String storeData) {
        this.storeData = storeData;
        return this;
    }

    public String moreAppUrl() {
        return moreAppUrl;
    }

    public RaterModel moreAppUrl(String moreAppUrl) {
        this.moreAppUrl = moreAppUrl;
        return this;
    }

    public String requestAppUrl() {
        return requestAppUrl;
    }

    public RaterModel requestAppUrl(String requestAppUrl) {
        this.requestAppUrl = requestAppUrl;
        return this;
    }
}
