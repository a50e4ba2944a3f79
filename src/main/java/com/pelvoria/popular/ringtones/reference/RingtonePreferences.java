/*
 * Wraps one private SharedPreferences file behind a process-wide instance, with typed getters, a
 * generic putValue writer and key constants. Several flags and strings are read once and cached in
 * fields, with null meaning not yet read. Later writes through putValue do not reach those caches
 * until clearKeepValues resets them or newInstance replaces the instance. getInstance creates the
 * instance from MainApplication on first use, so it returns null while that application instance
 * is absent. isShowAdmob builds on the cached ads type and on a static toggle shared by all
 * instances.
 */
package com.pelvoria.popular.ringtones.reference;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvoria.popular.ringtones.MainApplication;
import com.pelvoria.popular.ringtones.ads.InterstitialManager;
import com.pelvoria.popular.ringtones.request.URLBuilder;

import java.util.HashSet;
import java.util.Set;

public class RingtonePreferences {

    /**
     * File name passed to getSharedPreferences; changing it points the app at a different, empty
     * store.
     */
    private static final String NAME = "dev12popularringtones_pref";

    private SharedPreferences prefs;
    public static RingtonePreferences mInstance;

    /**
     * Keys as stored in the file; renaming a value loses access to data already saved under the
     * old key.
     */
    public class ReferenceKey {
        public static final String NAMEUSER = "NAMEUSER";
        public static final String AVATARUSER = "AVATARUSER";
        public static final String KEY_SAVE_PHONE = "keysavephone";
        public static final String KEY_SAVE_NOTIFI = "key_save_notifi";
        public static final String KEY_SAVE_ALARM = "key_save_alarm";
        public static final String KEY_SAVE_DONT_SHOW_AGAIN = "dontshowagain";

        public static final String COUNTRY_KEY = "setting_country";
        public static final String STYLE_ADS_KEY = "STYLE_ADS";
        public static final String SERVER_KEY = "setting_server";
        public static final String STORAGE_KEY = "setting_storage";
        public static final String RINGTONE_CACHE_DATA = "cached_data_down";
        public static final String DEFAULT_ONLINE_CACHE_DATA = "DEFAULT_ONLINE_CACHE_DATA";
        public static final String DEFAULT_ONLINE_PAGE_ID = "defaultPageId";

        public static final String UPDATE_TIME = "setting_last_update";
        public static final String SERVER_NTF = "notify_domain";
        public static final String LAST_OPEN_TIME = "LastOpenTime";
        public static final String LAST_SENT_NOTIFY = "LastSentNotify";
        public static final String FIRST_OPEN_TIME = "FirstOpenTime";
        public static final String FIRST_OPEN = "FirstOpen";
        public static final String FIRST_DOWNLOAD = "FirstDownload";
        public static final String COORDINATOR = "coordinator";
        public static final String DEFAULT_RINGTONE_URI = "defaultRingtoneURI";
        public static final String DEFAULT_NOTIFICATION_URI = "defaultNotificationURI";
        public static final String DEFAULT_ALARM_URI = "defaultAlarmURI";
        public static final String MAX_LISTEN = "max_listen";
        public static final String AWAIT_SEND = "await_send";
        public static final String WAITING_SHOW_INTER = "waitingShowNextInter";
        public static final String FIXED_KEYWORD_NUM = "fixedKeywordNum";

        public static final String SUPPORT_NATIVE = "supportNative";
        public static final String SUPPORT_OPENWEB = "supportOpenWeb";
        public static final String SUPPORT_INTER = "supportInter";
        public static final String SUPPORT_IRONSRC = "supportIronsrc";
        public static final String ACTIVE_SERVER_KEY = "getfulldata";
        public static final String PLAY_HANDLER = "play_handler";
        public static final String KEEP_SCREEN_ON = "keep_screen_on";
        public static final String INTER_UNIT_ID = "inter_unit_id";

        public static final String LOG_PLAY = "log_play";
        public static final String ORIGIN_STORAGE_INTERVAL = "storageInterval";
    }

    //---------------------------------------------------------------------------------------------
    public static RingtonePreferences newInstance(Context context) {
        mInstance = new RingtonePreferences(context);
        return mInstance;
    }

    /**
     * The null check is repeated inside the lock so two first callers don't both create an
     * instance; with no MainApplication instance it returns null.
     */
    public static RingtonePreferences getInstance() {
        if (mInstance == null) {
            synchronized (RingtonePreferences.class) {
                if (mInstance == null && MainApplication.getInstance() != null) {
                    mInstance = newInstance(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    private RingtonePreferences(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    private SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * defValue is unboxed, so passing null throws NullPointerException.
     */
    public long getLong(String key, Long defValue) {
        return prefs.getLong(key, defValue);
    }

    public int getInteger(String key, int defaultValues) {
        return prefs.getInt(key, defaultValues);
    }

    public Set<String> getStringSet(String key) {
        return getStringSet(key, new HashSet<String>());
    }

    /**
     * Returns a copy so callers can change the set without altering the one held by
     * SharedPreferences.
     */
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        return new HashSet<>(prefs.getStringSet(key, defaultValues));
    }

    public void putBoolean(String key, Boolean bool) {
        putValue(key, bool);
    }

    /**
     * Null removes the key; Boolean, String, Float, Integer and Long are stored with their typed
     * put, and any other type writes nothing. commit writes synchronously, and this is returned so
     * calls chain.
     */
    public RingtonePreferences putValue(String key, Object value) {
        SharedPreferences.Editor edit = edit();

        if (value == null) {
            edit.remove(key);
        } else if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            edit.putString(key, String.valueOf(value));
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        }
        edit.commit();
        return this;
    }

    public RingtonePreferences putStringSet(String key, Set<String> values) {
        edit().putStringSet(key, values).commit();
        return this;
    }

    //---------------------------------------------------------------------------------------------
    private Boolean isLogPlay = null;
    /**
     * The stored server is used only while the active-server flag is true; otherwise, or when none
     * is stored, the result is URLBuilder.DEFAULT_SERVER.
     */
    public String getServer() {
        return this.isActiveServer() ? getString(ReferenceKey.SERVER_KEY, URLBuilder.DEFAULT_SERVER) : URLBuilder.DEFAULT_SERVER;
    }

    private Boolean isPlayHandler = null;
    private Boolean isActiveServer = null;
    private Boolean isSupportInter = null;
    private Boolean supportIronsrc = null;
    /**
     * This getter and the three below read their key once, cache the Boolean and return the cached
     * value afterwards; isPlayHandler defaults to true when the key is absent, the others to
     * false.
     */
    public boolean isActiveServer() {
        return isActiveServer == null ? (isActiveServer = getBoolean(ReferenceKey.ACTIVE_SERVER_KEY)) : isActiveServer;
    }

    public boolean isSupportInter() {
        return isSupportInter == null ? isSupportInter = getBoolean(ReferenceKey.SUPPORT_INTER) : isSupportInter;
    }
    public boolean supportIronsrc() {
        return supportIronsrc == null ? supportIronsrc = getBoolean(ReferenceKey.SUPPORT_IRONSRC) : supportIronsrc;
    }

    public boolean isPlayHandler() {
        return isPlayHandler == null ? isPlayHandler = getBoolean(ReferenceKey.PLAY_HANDLER, Boolean.TRUE) : isPlayHandler;
    }

    //---------------------------------------------------------------------------------------------
    private Boolean isKeepScreenOn = null;
    /**
     * Same read-once caching, synchronized, with default false; clearKeepValues does not reset
     * this cache.
     */
    public synchronized boolean isKeepScreenOn() {
        return isKeepScreenOn == null ? isKeepScreenOn = getBoolean(ReferenceKey.KEEP_SCREEN_ON) : isKeepScreenOn;
    }

    //---------------------------------------------------------------------------------------------
    private String adsType = null;
    /**
     * Defaults to InterstitialManager.ADMOB_VALIDATE when no style is stored.
     */
    public String getAdsType() {
        return adsType == null ? (adsType = getString(ReferenceKey.STYLE_ADS_KEY, InterstitialManager.ADMOB_VALIDATE)) : adsType;
    }

    private String country = "OT";
    /**
     * OT marks an unknown country: while the cached value is OT, each call rereads COUNTRY_KEY
     * with MainApplication.getCountryByLang as default, and the first other value is kept for the
     * instance's life.
     */
    public synchronized String getCountry() {
        return "OT".equalsIgnoreCase(country) ? (country = getString(RingtonePreferences.ReferenceKey.COUNTRY_KEY, MainApplication.getCountryByLang())) : country;
    }

    /**
     * Changes only the in-memory value; nothing is written, and setting OT makes the next
     * getCountry read storage again.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    //---------------------------------------------------------------------------------------------
    private static boolean isShowAdmob = false;
    /**
     * For RANDOM the static flag flips on every call, starting from false, so calls alternate
     * true, false, true; otherwise it is true only for ONLY_ADMOB or ADMOB_VALIDATE. The else
     * branch reads adsType directly, relying on getAdsType having just filled it.
     */
    public boolean isShowAdmob() {
        if (getAdsType().equals(InterstitialManager.RANDOM)) {
            isShowAdmob = !isShowAdmob;
        } else {
            isShowAdmob = adsType.equals(InterstitialManager.ONLY_ADMOB) || adsType.equals(InterstitialManager.ADMOB_VALIDATE);
        }
        return isShowAdmob;
    }

    private boolean firstDownload = true;
    /**
     * While the cached value is true, each call rereads FIRST_DOWNLOAD; once it reads false, that
     * false is kept without further reads.
     */
    public boolean isFirstDownload() {
        return firstDownload ? firstDownload = getBoolean(ReferenceKey.FIRST_DOWNLOAD, true) : firstDownload;
    }

    /**
     * Resets only these five caches; isPlayHandler, isKeepScreenOn, country and firstDownload keep
     * their values.
     */
    public RingtonePreferences clearKeepValues() {
        this.adsType = null;
        this.isSupportInter = null;
        this.isLogPlay = null;
        this.supportIronsrc = null;
        this.isActiveServer = null;
        return this;
    }

    /**
     * Read-once cache like the others, defaulting to false.
     */
    public synchronized boolean isLogPlay() {
        return isLogPlay == null ? isLogPlay = getBoolean(ReferenceKey.LOG_PLAY) : isLogPlay;
    }
}
