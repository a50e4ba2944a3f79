/*
 * Gson-mapped record of language and storage location strings, readable only through getters,
 * whose toString produces its JSON form.
 */
package com.pelvoria.popular.ringtones.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class OriginStorage {

    public static Type getType() {
        return new TypeToken<OriginStorage>() {
        }.getType();
    }

    private String lang;
    private String folderSupport;
    private String storageOrigin;
    private String storageNCVN;

    public String getLang() {
        // A null or empty lang yields en_OT, the same language_COUNTRY form that
        // MyLocale.getLocale builds from its defaults.
        return TextUtils.isEmpty(this.lang) ? "en_OT" : lang;
    }

    public String getFolderSupport() {
        return folderSupport;
    }

    public String getStorageOrigin() {
        return storageOrigin;
    }

    public String getStorageNCVN() {
        return storageNCVN;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this, getType());
    }
}
