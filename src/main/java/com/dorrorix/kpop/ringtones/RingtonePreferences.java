/*
 * Wraps one private SharedPreferences file in a process-wide instance, with typed reads that take
 * defaults and a putValue write path that commits synchronously. Feature flags, the ad type and
 * the country are read from the file once and then cached in fields. Later writes to those keys
 * are not seen until clearKeepValues resets the cache or, for the country, setCountry replaces it.
 * getInstance builds the instance lazily from the application context, while newInstance replaces
 * it outright.
 */
package com.dorrorix.kpop.ringtones;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrorix.kpop.ringtones.request.URLBuilder;

import java.util.HashSet;
import java.util.Set;

public class RingtonePreferences {
    /**
     * Name of the preferences file on disk; renaming it starts from an empty file and loses every
     * saved value.
     */
    private static final String NAME = "dev9kpopringtone";
    /**
     * Volatile so the double-checked test in getInstance sees a fully built instance from any
     * thread.
     */
    public static volatile RingtonePreferences mInstance;
    private SharedPreferences prefs;
    /**
     * "OT" marks the country as not yet resolved; getCountry replaces it with the stored or
     * language-derived value.
     */
    private String country = "OT";
    private String adsType = null;
    /**
     * Each Boolean cache stays null until its getter first reads the file, and from then on the
     * cached value is returned without touching the preferences.
     */
    private Boolean isSupportInter = null;
    private Boolean isLogPlay = null;
    private Boolean isPlayHandler = null;
    private Boolean isKeepScreenOn = null;
    private Boolean isActiveServer = null;
    private Boolean supportIronsrc = null;
    private Boolean openAd = null;

    private RingtonePreferences(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static RingtonePreferences newInstance(Context context) {
        // Each call overwrites the shared instance, so code holding the previous one keeps that
        // object's cached values.
        mInstance = new RingtonePreferences(context);
        return mInstance;
    }

    public static RingtonePreferences getInstance() {
        if (mInstance == null) {
            synchronized (RingtonePreferences.class) {
                // The second null test stops two threads that both passed the first check from
                // each building an instance. If MainApplication has no instance yet, nothing is
                // built and null is returned.
                if (mInstance == null && MainApplication.getInstance() != null) {
                    mInstance = newInstance(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    private SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public Object getValue(String key) {
        return prefs.getAll().get(key);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public int getInteger(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public Set<String> getStringSet(String key) {
        return getStringSet(key, new HashSet<String>());
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        // The copy lets callers change the returned set without altering the set held by the
        // preferences.
        return new HashSet<>(prefs.getStringSet(key, defaultValue));
    }

    public void putBoolean(String key, Boolean value) {
        putValue(key, value);
    }

    public RingtonePreferences putValue(String key, Object value) {
        SharedPreferences.Editor editor = edit();
        // A null value deletes the key, so a later typed read falls back to its default.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, String.valueOf(value));
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        // commit writes on the calling thread before returning, and its success flag is ignored. A
        // value of any other type, such as a Double, matches no branch, so nothing is stored.
        editor.commit();
        return this;
    }

    public RingtonePreferences putStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).commit();
        return this;
    }

    public String getServer() {
        // The stored server is used only while the active-server flag is set; otherwise, or when
        // no server is stored, the URLBuilder default is returned.
        if (isActiveServer()) {
            return getString(ReferenceKey.SERVER_KEY, URLBuilder.DEFAULT_SERVER);
        }
        return URLBuilder.DEFAULT_SERVER;
    }

    public boolean isActiveServer() {
        if (isActiveServer == null) isActiveServer = getBoolean(ReferenceKey.ACTIVE_SERVER_KEY);
        return isActiveServer;
    }

    public boolean isSupportInter() {
        if (isSupportInter == null) isSupportInter = getBoolean(ReferenceKey.SUPPORT_INTER);
        return isSupportInter;
    }

    public boolean supportIronsrc() {
        if (supportIronsrc == null) supportIronsrc = getBoolean(ReferenceKey.SUPPORT_IRONSRC);
        return supportIronsrc;
    }

    public boolean isPlayHandler() {
        if (isPlayHandler == null)
            isPlayHandler = getBoolean(ReferenceKey.PLAY_HANDLER, true);
        return isPlayHandler;
    }

    public String getAdsType() {
        if (adsType == null) adsType = getString(ReferenceKey.STYLE_ADS_KEY, "admob_validate");
        return adsType;
    }

    public Boolean isOpenAd() {
        if (openAd == null) openAd = getBoolean(ReferenceKey.OPEN_AD);
        return openAd;
    }

    public synchronized String getCountry() {
        // The file is read only while the field holds "OT" in any case. For example, with "KR"
        // stored, the first call sets and returns "KR" and later calls skip the file.
        if ("OT".equalsIgnoreCase(country)) {
            country = getString(ReferenceKey.COUNTRY_KEY, MainApplication.getCountryByLang());
        }
        return country;
    }

    public void setCountry(String country) {
        // Changes only the in-memory value and writes nothing, so a new instance reads the stored
        // country again.
        this.country = country;
    }

    public boolean isShowAdmob() {
        // getAdsType must run first because it fills adsType, which the else branch reads
        // directly. With "random" the static flag flips on each call, so starting from false the
        // calls return true, false, true. For any other type the result is true only for
        // "only_admob" or "admob_validate".
        if (getAdsType().equals("random")) {
            isShowAdmob = !isShowAdmob;
        } else {
            isShowAdmob = adsType.equals("only_admob") || adsType.equals("admob_validate");
        }
        return isShowAdmob;
    }

    public synchronized boolean isLogPlay() {
        if (isLogPlay == null) {
            isLogPlay = getBoolean(ReferenceKey.LOG_PLAY);
        }
        return isLogPlay;
    }

    public synchronized boolean isKeepScreenOn() {
        if (isKeepScreenOn == null) {
            isKeepScreenOn = getBoolean(ReferenceKey.KEEP_SCREEN_ON);
        }
        return isKeepScreenOn;
    }

    public RingtonePreferences clearKeepValues() {
        // Resets five caches so their next read goes back to the file; openAd, isPlayHandler,
        // isKeepScreenOn and country keep their values.
        adsType = null;
        isSupportInter = null;
        isLogPlay = null;
        supportIronsrc = null;
        isActiveServer = null;
        return this;
    }

    /**
     * Static, so the "random" alternation is shared across instances, including ones made by
     * newInstance.
     */
    private static boolean isShowAdmob;

    /**
     * These strings are the on-disk key names; changing one leaves values saved under the old name
     * unread by this code.
     */
    public class ReferenceKey {
        public static final String ACTIVE_SERVER_KEY = "getfulldata";
        public static final String SERVER_KEY = "setting_server";
        public static final String SUPPORT_INTER = "supportInter";
        public static final String SUPPORT_NATIVE = "supportNative";
        public static final String SUPPORT_OPENWEB = "supportOpenWeb";
        public static final String SUPPORT_IRONSRC = "supportIronsrc";
        public static final String PLAY_HANDLER = "play_handler";
        public static final String STYLE_ADS_KEY = "STYLE_ADS";
        public static final String OPEN_AD = "openAd";
        public static final String LAST_SENT_NOTIFY = "LastSentNotify";
        public static final String LAST_OPEN_TIME = "LastOpenTime";
        public static final String SERVER_NTF = "notify_domain";
        public static final String FIRST_OPEN = "FirstOpen";
        public static final String FIRST_OPEN_TIME = "FirstOpenTime";
        public static final String WAITING_SHOW_INTER = "waitingShowNextInter";
        public static final String RINGTONE_CACHE_DATA = "cached_data_down";
        public static final String DEFAULT_ONLINE_CACHE_DATA = "DEFAULT_ONLINE_CACHE_DATA";
        public static final String DEFAULT_ONLINE_PAGE_ID = "defaultPageId";
        public static final String DEFAULT_RINGTONE_URI = "defaultRingtoneURI";
        public static final String DEFAULT_NOTIFICATION_URI = "defaultNotificationURI";
        public static final String DEFAULT_ALARM_URI = "defaultAlarmURI";
        public static final String KEY_SAVE_DONT_SHOW_AGAIN = "dontshowagain";
        public static final String COUNTRY_KEY = "setting_country";
        public static final String KEEP_SCREEN_ON = "keep_screen_on";
        public static final String COORDINATOR = "coordinator";
        public static final String AWAIT_SEND = "await_send";
        public static final String UPDATE_TIME = "setting_last_update";
        public static final String MAX_LISTEN = "max_listen";
        public static final String STORAGE_KEY = "setting_storage";
        public static final String LOG_PLAY = "log_play";
        public static final String ORIGIN_STORAGE_INTERVAL = "storageInterval";
    }
}
