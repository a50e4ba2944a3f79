/*
 * Holds app-wide configuration values with built-in defaults, read through getters, and a factory
 * that seeds the four settable values from RingtonePreferences. Only server, storage, serverNtf
 * and isCoordinator have setters, each returning this so calls chain as in newCommonInfo. Every
 * other field keeps its initializer unless filled by reflection, as Gson does when it parses a
 * JsonSetting that holds this object. The server, storage and notification server getters never
 * return null or empty, because they fall back to URLBuilder defaults.
 */
package com.pelvoria.popular.ringtones.model;

import com.pelvoria.popular.ringtones.reference.RingtonePreferences;
import com.pelvoria.popular.ringtones.request.URLBuilder;

public class CommonInfo {
    private String server = "";
    private String storage = "";
    private String supportOpenWeb = "";
    private int fixedKeywordNum = 4;

    /* For notifications */
    private String serverNtf = "";
    private int awaitSend = 60;

    /* For application */
    private long waitingShowInter = 0;
    private String typeAds = "random";
    private int maxListen = 5;
    private boolean supportNative = false;
    private String urlStorageFailed = "";
    private Long lastUpdate = 1457836462781L;

    /* For coordinate applications */
    private boolean isCoordinator = true;

    /* For manager */
    private boolean activeServer = false;
    private boolean supportInter = false;
    private boolean supportIronsrc = false;
    private boolean isLogPlay = false;
    private boolean isPlayHandler = true;
    private boolean keepScreenOn = true;
    private boolean supportS3Default = false;
    private String ifbCountries = "";
    private String delayCountries = "";
    private String countryCodeURL = "";
    private String urlDefaultInfo = "";
    private String checkServer = "";
    private String checkStorage = "";
    private String originStoragePattern = "";

    /* Interstitial ads home screen */
    private String interUnitId = "";

    /**
     * Server comes from RingtonePreferences.getServer, which already yields
     * URLBuilder.DEFAULT_SERVER unless the active-server flag is set. Storage and notification
     * server use their stored strings with URLBuilder defaults, and coordinator defaults to true.
     * All other fields keep their initial values.
     */
    public static CommonInfo newCommonInfo(RingtonePreferences preferences) {
        return new CommonInfo()
                .setServer(preferences.getServer()) // #setting_server
                .setStorage(preferences.getString(RingtonePreferences.ReferenceKey.STORAGE_KEY, URLBuilder.DEFAULT_STORAGE))
                .setServerNtf(preferences.getString(RingtonePreferences.ReferenceKey.SERVER_NTF, URLBuilder.DEFAULT_SERVER_NTF))
                .setCoordinator(preferences.getBoolean(RingtonePreferences.ReferenceKey.COORDINATOR, true));
    }

    public String getUrlStorageFailed() {
        return urlStorageFailed;
    }

    public String getTypeAds() {
        return typeAds;
    }

    /**
     * A null or empty server, such as the field's initial "", resolves to
     * URLBuilder.DEFAULT_SERVER, so callers can build URLs without checking.
     */
    public String getServer() {
        if (this.server == null || this.server.isEmpty()) {
            return URLBuilder.DEFAULT_SERVER;
        }
        return server;
    }

    /**
     * Stores the raw value; null or empty is accepted here and is only replaced by the default
     * when read.
     */
    public CommonInfo setServer(String server) {
        this.server = server;
        return this;
    }

    /**
     * Same fallback as getServer, using URLBuilder.DEFAULT_STORAGE.
     */
    public String getStorage() {
        if (this.storage == null || this.storage.isEmpty()) {
            return URLBuilder.DEFAULT_STORAGE;
        }
        return storage;
    }

    public CommonInfo setStorage(String storage) {
        this.storage = storage;
        return this;
    }

    public boolean isSupportNative() {
        return supportNative;
    }

    public int getAwaitSend() {
        return awaitSend;
    }

    public int getMaxListen() {
        return maxListen;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public String getCheckServer() {
        return checkServer;
    }

    public String getCheckStorage() {
        return checkStorage;
    }

    /**
     * Same fallback, to URLBuilder.DEFAULT_SERVER_NTF.
     */
    public String getServerNtf() {
        if (this.serverNtf == null || this.serverNtf.isEmpty()) {
            return URLBuilder.DEFAULT_SERVER_NTF;
        }
        return serverNtf;
    }

    public CommonInfo setServerNtf(String serverNtf) {
        this.serverNtf = serverNtf;
        return this;
    }

    public boolean isActiveServer() {
        return activeServer;
    }

    public boolean isSupportInter() {
        return supportInter;
    }

    public boolean isSupportIronsrc() {
        return supportIronsrc;
    }

    public boolean isLogPlay() {
        return isLogPlay;
    }

    public boolean isSupportS3Default() {
        return supportS3Default;
    }

    public String getSupportOpenWeb() {
        return supportOpenWeb;
    }

    public boolean isCoordinator() {
        return isCoordinator;
    }

    public CommonInfo setCoordinator(boolean coordinator) {
        isCoordinator = coordinator;
        return this;
    }

    public boolean isPlayHandler() {
        return isPlayHandler;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public String getUrlDefaultInfo() {
        return urlDefaultInfo;
    }

    public String getCountryCodeURL() {
        return countryCodeURL;
    }

    public String getIfbCountries() {
        return ifbCountries;
    }

    public String getDelayCountries() {
        return delayCountries;
    }

    public String getOriginStoragePattern() {
        return originStoragePattern;
    }

    public int getFixedKeywordNum() {
        return fixedKeywordNum;
    }

    public long getWaitingShowInter() {
        return waitingShowInter;
    }

    public String getInterUnitId() {
        return interUnitId;
    }
}
