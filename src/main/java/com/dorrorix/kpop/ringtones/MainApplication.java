/*
 * Loads the app's remote configuration at startup and caches the result in RingtonePreferences.
 * onCreate records a device id, sets up preferences and analytics, and then starts
 * LoadAppConfigTask. On a pool thread, that task takes the config from the first of two server
 * URLs that answers, then from Firebase Remote Config, and otherwise from stored preferences. It
 * then resolves a country code, builds URLBuilder and, when needed, downloads the default online
 * ringtone list. Back on the main thread, the task either refreshes the home list at once or
 * starts a ten-minute timer that switches to full data before refreshing. isActiveActivity, set by
 * activities, decides whether the background work fetches data; the analytics helpers share one
 * lazily created Tracker.
 */
package com.dorrorix.kpop.ringtones;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo;
import com.google.gson.Gson;
import com.dorrorix.kpop.ringtones.common.Commons;
import com.dorrorix.kpop.ringtones.defaultdata.DefaultDataLoader;
import com.dorrorix.kpop.ringtones.fragment.ListFragment;
import com.dorrorix.kpop.ringtones.model.CommonInfo;
import com.dorrorix.kpop.ringtones.model.JsonSetting;
import com.dorrorix.kpop.ringtones.model.Ring;
import com.dorrorix.kpop.ringtones.model.Ringtone;
import com.dorrorix.kpop.ringtones.model.Settings;
import com.dorrorix.kpop.ringtones.request.HttpGetService;
import com.dorrorix.kpop.ringtones.request.HttpRequest;
import com.dorrorix.kpop.ringtones.request.URLBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainApplication extends MultiDexApplication {
    public static String VERSION = "_1.1.4";
    /**
     * Replaced in onCreate by the secure ANDROID_ID plus "_sdk" and the SDK level, for example
     * "<id>_sdk26", and then passed as the task's parameter.
     */
    public static String ANDROID_ID = "08A3885D9463AE365B56C859AF40041A";
    public static final String NOTIFICATION_CHANNEL_ID = "d9kpopringtone_notify_channel";

    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static MainApplication _instance;
    private static Tracker globalTracker;
    private static GoogleAnalytics sAnalytics;
    /**
     * Makes the first setActiveActivity(true) in the process the only one that calls
     * processBestStorage; onPostExecute can still call it separately.
     */
    private static boolean runBestStorage;

    /**
     * Written by activities through setActiveActivity and read from the config task's background
     * thread and from onPostExecute.
     */
    private boolean isActiveActivity = false;

    public static MainApplication getInstance() {
        return _instance;
    }

    /**
     * Same lookup with the device-language fallback enabled.
     */
    private static String getCountryCode(String urlAPI, String country) {
        return getCountryCode(urlAPI, country, true);
    }

    /**
     * Only a country of "OT" (in any case) with a non-empty API URL triggers a lookup, and any
     * other code is returned unchanged. The request appends the device language, for example
     * urlAPI + "?lang=ko". Exceptions are logged, and the incoming country is returned.
     */
    private static String getCountryCode(String urlAPI, String country, boolean checkByLanguage) {
        if ("OT".equalsIgnoreCase(country) && !urlAPI.isEmpty()) {
            try {
                String lang = Locale.getDefault().getLanguage();
                String urlCountry = urlAPI.concat("?lang=").concat(lang);

                String response = HttpRequest.sendGetServer(urlCountry);
                if (response != null) {
                    // A reply counts only if it is exactly two characters after trim and
                    // uppercase: " kr\n" becomes "KR" and is stored as setting_country. Any other
                    // reply goes to the language fallback or, if that is disabled, leaves the
                    // country as it was.
                    String code = response.trim().toUpperCase();
                    if (code.length() == 2) {
                        RingtonePreferences.getInstance().putValue("setting_country", code);
                        return code;
                    }
                }
                // Reached when the server reply is null or not two characters long.
                if (checkByLanguage) {
                    return getCountryByLang();
                }
            } catch (Exception e) {
                Commons.LOG(e, "getCountryCode()");
            }
        }

        return country;
    }

    /**
     * Pairs of language and country, searched by language prefix in getCountryByLang.
     */
    private static final List<String> langCountryCode = Arrays.asList("ar_SA,az_AZ,bg_BG,cs_CZ,da_DK,de_DE,el_GR,es_ES,fa_IR,fi_FI,fr_FR,hr_HR,hu_HU,in_ID,it_IT,iw_IL,ja_JP,ko_KR,lt_LT,lv_LV,mr_IN,ms_MY,nl_NL,pl_PL,pt_BR,ro_RO,ru_RU,sk_SK,sr_RS,sv_SE,th_TH,tr_TR,uk_UA,vi_VN,zh_TW,cn_TW,hk_TW"
            .split(","));

    /**
     * Returns the country part of the first entry whose text starts with the device language and
     * stores it through setCountry. For example, "ko" matches "ko_KR" and gives "KR", while "zh"
     * gives "TW". With no match, "OT" is returned and nothing is stored.
     */
    public static String getCountryByLang() {
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        String country = "OT";
        for (String locale : langCountryCode) {
            if (locale.startsWith(lang)) {
                country = locale.replace(lang + "_", "");
                RingtonePreferences.getInstance().setCountry(country);
                break;
            }
        }

        return country;
    }

    /**
     * Turns a null reply, a blank reply or an exception into "", so callers only need to test
     * isEmpty.
     */
    private static String getInfoConfiguration(String url) {
        try {
            String content = HttpRequest.sendGetServer(url);
            if (content != null && !content.trim().isEmpty()) {
                return content;
            }
        } catch (Exception e) {
            Commons.LOG(e, MainApplication.class.getSimpleName());
        }
        return "";
    }

    /**
     * When a stream is given, one line is read and discarded and the stream closed;
     * initializationApplication passes null. Sources are tried in order: urlServerInfo2,
     * urlServerInfo, then the Remote Config "configs" key. The first non-empty one goes to
     * saveConfiguration, and if none is found a CommonInfo is built from stored preferences.
     */
    private static CommonInfo loadConfiguration(MainApplication application, InputStream inJSONStream) {
        if (inJSONStream != null) {
            BufferedReader buffRead = new BufferedReader(new InputStreamReader(inJSONStream));
            try {
                buffRead.readLine();
            } catch (IOException e) {
                Commons.LOG(e, "Exception");
            } finally {
                try {
                    inJSONStream.close();
                } catch (IOException e) {
                    Commons.LOG(e, "Exception");
                }
            }
        }
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        try {
            // Get value from server.
            String content = getInfoConfiguration(URLBuilder.urlServerInfo2);
            if (!content.isEmpty()) {
                // A non-empty reply that fails to parse still returns here with the
                // preference-based info from saveConfiguration, so the second URL and Remote
                // Config are not tried.
                return saveConfiguration(content);
            }

            content = getInfoConfiguration(URLBuilder.urlServerInfo);
            if (!content.isEmpty()) {
                return saveConfiguration(content);
            }

            // Get value from Firebase Remote Config.
            content = FirebaseRemoteConfig.getInstance().getString(Commons.getFirebaseRemoteKey(application.getApplicationContext(), "configs"));
            // Remote Config may hold HTML-escaped quotes: {&quot;a&quot;:1} becomes {"a":1}. The
            // escaped form is used only while the stored server flag is inactive; otherwise the
            // saved preferences are used.
            if (content.contains("&quot;")) {
                // When the stored server flag is active, escaped content is skipped and control
                // falls through to the preference-based CommonInfo.
                if (!preferences.isActiveServer()) {
                    //noinspection SpellCheckingInspection
                    return saveConfiguration(content.replace("&quot;", "\""));
                }
            } else if (!content.isEmpty()) {
                return saveConfiguration(content);
            }

        } catch (Exception e) {
            Commons.LOG(e, MainApplication.class.getSimpleName());
        }

        return CommonInfo.newCommonInfo(preferences);
    }

    public static CommonInfo saveConfiguration(String content) {
        return saveConfiguration(content, null);
    }

    /**
     * Parses the JSON with Gson, copies the CommonInfo fields into preferences in one chained
     * write and then calls clearKeepValues. Malformed JSON or a missing common-info block throws;
     * the exception is logged, and a CommonInfo rebuilt from preferences is returned instead.
     */
    private static CommonInfo saveConfiguration(String content, InputStream inputStream) {
        if (inputStream != null) {
            BufferedReader buffRead = new BufferedReader(new InputStreamReader(inputStream));
            try {
                buffRead.readLine();
            } catch (IOException e) {
                Commons.LOG(e, "Exception");
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Commons.LOG(e, "Exception");
                }
            }
        }
        try {
            JsonSetting setting = new Gson().fromJson(content, JsonSetting.getType());
            CommonInfo commonInfo = setting.getCommonInfo();
            RingtonePreferences.getInstance()
                    .putValue("setting_server", commonInfo.getServer())
                    .putValue("setting_storage", commonInfo.getStorage())
                    .putValue("notify_domain", commonInfo.getServerNtf())
                    .putValue("await_send", commonInfo.getAwaitSend())
                    .putValue("max_listen", commonInfo.getMaxListen())
                    .putValue("STYLE_ADS", commonInfo.getTypeAds())
                    .putValue("supportNative", commonInfo.isSupportNative())
                    .putValue("supportInter", commonInfo.isSupportInter())
                    .putValue("waitingShowNextInter", commonInfo.getWaitingShowNextInter())
                    .putValue("supportIronsrc", commonInfo.isSupportIronsrc())
                    .putValue("log_play", commonInfo.isLogPlay())
                    .putValue("keep_screen_on", commonInfo.isKeepScreenOn())
                    .putValue("play_handler", commonInfo.isPlayHandler())
                    .putValue("supportOpenWeb", commonInfo.getSupportOpenWeb())
                    .putValue("coordinator", commonInfo.isCoordinator())
                    .putValue("openAd", commonInfo.isOpenAd())
                    .clearKeepValues();

            // These two URLBuilder statics are overwritten only by non-empty values, so an empty
            // field in the config keeps the previous value.
            if (!TextUtils.isEmpty(commonInfo.getOriginStoragePattern())) {
                URLBuilder.originStoragePattern = commonInfo.getOriginStoragePattern();
            }
            if (!TextUtils.isEmpty(commonInfo.getUrlStorageFailed())) {
                URLBuilder.STORAGE_FAILED = commonInfo.getUrlStorageFailed();
            }

            return commonInfo;
        } catch (Exception e) {
            Commons.LOG(e, MainApplication.class.getSimpleName());
        }

        return CommonInfo.newCommonInfo(RingtonePreferences.getInstance());
    }

    /**
     * First resolves the country: the stored country is checked against urlCountry without the
     * language fallback, and if it is still "OT", the config's own country URL is tried with the
     * fallback. The method then sets the delay and ad flags, publishes commonInfo to Commons and
     * URLBuilder, and may download the default ringtones. It returns true only when a new default
     * list was stored.
     */
    public static boolean processAfterSaveConfig(MainApplication application, CommonInfo commonInfo) {
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        String country = getCountryCode(URLBuilder.urlCountry, preferences.getCountry(), false);
        if ("OT".equalsIgnoreCase(country)) {
            country = getCountryCode(commonInfo.getCountryCodeURL(), "OT");
        }
        String delayCountries = commonInfo.getDelayCountries();
        if (!delayCountries.isEmpty()) {
            // Substring match on the lowercased list: with delayCountries "KR,JP" and country
            // "kr", isDelay becomes true.
            if (delayCountries.toLowerCase().contains(country.toLowerCase())) {
                LoadAppConfigTask.isDelay = true;
            }
        }
        // Full data is switched on here only when there is no delay, the stored server flag is
        // inactive and the new config marks the server active.
        if (!LoadAppConfigTask.isDelay && !preferences.isActiveServer()) {
            if (commonInfo.isActiveServer()) {
                preferences.putValue("getfulldata", Boolean.TRUE);
            }
        }
        String ifbCountries = commonInfo.getIfbCountries();
        // Overrides the STYLE_ADS value that saveConfiguration just stored, for countries listed
        // in ifbCountries.
        if (ifbCountries.toLowerCase().contains(country.toLowerCase())) {
            preferences.putValue("STYLE_ADS", "only_admob");
        }
        preferences.clearKeepValues();

        // The server from preferences replaces the parsed one before commonInfo is shared through
        // Commons and URLBuilder.
        commonInfo.setServer(preferences.getServer());
        Commons.commonInfo = commonInfo;
        URLBuilder.newInstance(commonInfo, Locale.getDefault().getLanguage(), country);

        // Default used when no update time has been stored yet.
        Long lastGetTime = preferences.getLong("setting_last_update", 1457836462781L);
        String pageId = preferences.getString("defaultPageId", "0");
        Set<String> defaultOnline = preferences.getStringSet("DEFAULT_ONLINE_CACHE_DATA");
        // True when no default online ringtones are cached yet.
        boolean needGetData = defaultOnline == null || defaultOnline.isEmpty();

        // With a cache present and no active activity, waits one second so an activity starting up
        // can set isActiveActivity before the check below.
        if (!needGetData && !application.isActiveActivity) {
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (needGetData || application.isActiveActivity) {
            // Get Defaut Ringtones Data
            if (commonInfo.getLastUpdate() > lastGetTime || commonInfo.getLastUpdate() == 0) {
                try {
                    String json = "";
                    if (!Commons.isEmpty(commonInfo.getUrlDefaultInfo())) {
                        // Builds, for example, "<urlDefaultInfo>?country=KR&page=0&config=true",
                        // using the page id saved from the previous download.
                        String url = commonInfo.getUrlDefaultInfo().concat("?country=")
                                .concat(country).concat("&page=").concat(pageId).concat("&config=true");
                        json = HttpRequest.sendGetUseCache(url);
                    }

                    // Fallback sources are used only when nothing is cached. With S3 support the
                    // fixed URLBuilder URL is used. Otherwise the Remote Config "default_data" key
                    // is read, but only after a successful fetch, and then the fixed URL is used
                    // if that key is empty.
                    if (Commons.isEmpty(json) && needGetData) {
                        boolean isFound = false;
                        if (commonInfo.isSupportS3Default()) {
                            json = HttpRequest.sendGetUseCache(URLBuilder.urlDefaultInfo);
                        } else {
                            FirebaseRemoteConfigInfo remoteConfigInfo = FirebaseRemoteConfig.getInstance().getInfo();
                            if (remoteConfigInfo.getLastFetchStatus()
                                    == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS) {
                                isFound = true;
                            }

                            if (isFound) {
                                json = FirebaseRemoteConfig.getInstance().getString(
                                        Commons.getFirebaseRemoteKey(application.getApplicationContext(),
                                                "default_data"));
                            }

                            if (Commons.isEmpty(json)) {
                                json = HttpRequest.sendGetUseCache(URLBuilder.urlDefaultInfo);
                            }
                        }

                    }

                    if (!Commons.isEmpty(json)) {
                        Settings defaultSettings = new Settings(country);
                        Settings checkSettings = new Settings(country);
                        JsonSetting data = new Gson().fromJson(json, JsonSetting.getType());
                        Set<String> defaultRings = new HashSet<>();

                        boolean isFound = false;
                        // Every entry is scanned, and pageId is overwritten by both the
                        // matching-country entry and the "ot" entry, so it ends up with the page
                        // id of whichever of the two comes last in the list.
                        for (Settings s : data.getServerInfo()) {
                            if (s.getCountry().equalsIgnoreCase(country)) {
                                pageId = s.getPageId();
                                checkSettings = s;
                                isFound = true;
                            }
                            if (s.getCountry().equalsIgnoreCase("ot")) {
                                pageId = s.getPageId();
                                defaultSettings = s;
                            }
                        }
                        List<Ring> list;
                        if (isFound) {
                            list = checkSettings.getRingtones();
                        } else {
                            list = defaultSettings.getRingtones();
                        }
                        // A matching-country entry with an empty list also falls back to the "ot"
                        // entry's ringtones.
                        if (list.isEmpty()) {
                            list = defaultSettings.getRingtones();
                        }

                        // Ringtones get indexes 1000, 1001, 1002… in list order before being added
                        // to the HashSet, which itself keeps no order.
                        Integer index = 1000;
                        for (Ring r : list) {
                            Ringtone rt = Ringtone.newRingtone(r.getId(), r.getName(), r.getPath());
                            defaultRings.add(rt.setIndex(index++).toString());
                        }

                        // Saving lastUpdate stops the next start from downloading again until the
                        // server value increases.
                        preferences.putStringSet("DEFAULT_ONLINE_CACHE_DATA", defaultRings)
                                .putValue("defaultPageId", pageId)
                                .putValue("setting_last_update", commonInfo.getLastUpdate());

                        return true;
                    }
                } catch (Exception e) {
                    Commons.LOG(e, "MainApplication", "Get info error ");
                }
            }
        }

        return false;
    }

    /**
     * Both steps make blocking network calls, so this runs only from the task's background thread.
     */
    private static boolean initializationApplication(MainApplication application) {
        return processAfterSaveConfig(application, loadConfiguration(application, null));
    }

    /**
     * Preferences must be created before the config task starts, because the task and the country
     * helpers call RingtonePreferences.getInstance. If analytics setup throws, sAnalytics stays
     * null and getDefaultTracker later returns null, so events are dropped. The task runs on the
     * thread-pool executor rather than AsyncTask's default serial one.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        ANDROID_ID = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID) + "_sdk" + Build.VERSION.SDK_INT;
        _instance = this;
        Commons.initPrivateKey(null);
        RingtonePreferences.newInstance(getApplicationContext());

        try {
            sAnalytics = GoogleAnalytics.getInstance(this);
        } catch (Exception e) {
            sAnalytics = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification channel is created only while no first-open time has been stored.
            if (RingtonePreferences.getInstance().getLong("FirstOpenTime", 0L) <= 0L) {
                Commons.createNotificationChannel(getApplicationContext());
            }
        }

        // Load and save the app config
        loadAppConfigTask = new LoadAppConfigTask(this);
        //noinspection unchecked
        loadAppConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ANDROID_ID);

        // Load default categories
        DefaultDataLoader.initializationDataManager(getApplicationContext());
    }

    /**
     * Holds the application weakly, and each callback returns early if it has been cleared. The
     * static isDelay is set by processAfterSaveConfig on the background thread and read in
     * onPostExecute.
     */
    private static class LoadAppConfigTask extends AsyncTask<String, Integer, Boolean> {
        private static boolean isDelay = false;

        private WeakReference<MainApplication> weakReference;

        public LoadAppConfigTask(MainApplication application) {
            weakReference = new WeakReference<>(application);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            MainApplication application = weakReference.get();
            if (application == null) return false;
            // true means a fresh default list was stored. Otherwise, with an activity showing, the
            // top-new and top-download lists are reloaded directly.
            if (initializationApplication(application)) return true;

            if (application.isActiveActivity) {
                HttpGetService.topnewRingtone();
                HttpGetService.topdownRingtone();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            MainApplication application = weakReference.get();
            if (application == null) return;
            try {
                final RingtonePreferences preferences = RingtonePreferences.getInstance();
                preferences.clearKeepValues();

                // When delayed or already on the active server, the home list refreshes only if
                // new default data arrived. Otherwise a timer of 600000 ms finishes after ten
                // minutes, with ticks every 300000 ms that do nothing; it then enables full data,
                // points URLBuilder at the stored server and refreshes.
                if (isDelay || preferences.isActiveServer()) {
                    if (result) {
                        application.updateUIHome();
                    }
                } else {
                    new CountDownTimer(600000, 300000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            preferences.putValue("getfulldata", Boolean.TRUE);
                            //update url
                            URLBuilder.getInstance().setServer(preferences.getServer());

                            // Clear old data and reload from the server
                            application.updateUIHome();
                        }
                    }.start();
                }

                if (application.isActiveActivity) {
                    Commons.processBestStorage();
                }

            } catch (Exception e) {
                Commons.LOG(e, "error on Mainapplication");
            }
        }
    }

    private LoadAppConfigTask loadAppConfigTask;

    /**
     * Drops the cached default ringtones, then broadcasts "UpdateListView" with ListFragment's
     * simple name under "keyNotGetBroadCast". The HTTP cache is cleared and the top lists
     * refetched off the main thread.
     */
    private void updateUIHome() {
        Commons.defaultOnlineRingtones = null;
        // Send Broadcast update
        Intent broadcast = new Intent("UpdateListView");
        ArrayList<String> notSent = new ArrayList<>();
        notSent.add(ListFragment.class.getSimpleName());
        broadcast.putStringArrayListExtra("keyNotGetBroadCast", notSent);
        getApplicationContext().sendBroadcast(broadcast);

        // Get Data from server
        new Thread() {
            @Override
            public void run() {
                HttpGetService.clearCache();
                HttpGetService.topnewRingtone();
                HttpGetService.topdownRingtone();
            }
        }.start();
    }

    /* Google Analytics */
    /**
     * Tracking app
     */
    private synchronized Tracker getDefaultTracker() {
        // To enable debug logging use: adb shell setprop log.tag.GAv4 DEBUG
        try {
            // Created once under the method's lock. If sAnalytics is null, the exception is caught
            // and null is returned, globalTracker stays null, and later calls try again.
            if (globalTracker == null) {
                globalTracker = sAnalytics.newTracker(R.xml.global_tracker);
            }
        } catch (Exception e) {
            return null;
        }
        return globalTracker;
    }

    public synchronized void recordEvent(String category, String action, String label, String value) {
        // The value is parsed as a long, and null or non-numeric text keeps 1: "5" sends 5, while
        // "abc" sends 1.
        long dValue = 1;
        try {
            dValue = Long.valueOf(value);
        } catch (Exception ignored) {
        }

        try {
            Tracker tracker = getDefaultTracker();
            if (tracker != null) {
                // Set screen name.
                tracker.setScreenName(category);
                // The event category is always "Action" plus VERSION, for example "Action_1.1.4";
                // the category argument is used only as the screen name for this hit.
                tracker.send(new HitBuilders.EventBuilder().setCategory("Action".concat(VERSION))
                        .setAction(action).setLabel(label).setValue(dValue).build());

                // Clear the screen name field when we're done.
                tracker.setScreenName(null);
            }
        } catch (Exception e) {
            Commons.LOG(e, "recordEvent");
        }
    }

    public synchronized void recordEvent(String action, String label, String value) {
        // Sends the event with a null screen name.
        recordEvent(null, action, label, value);
    }

    public synchronized void recordScreen(String screenName) {
        try {
            Tracker tracker = getDefaultTracker();
            if (tracker != null) {
                // Set screen name.
                tracker.setScreenName(screenName.concat(VERSION));
                // Send a screen view.
                tracker.send(new HitBuilders.ScreenViewBuilder().build());

                // Clear the screen name field when we're done.
                tracker.setScreenName(null);
            }
        } catch (Exception e) {
            Commons.LOG(e, "recordScreen");
        }
    }

    /**
     * Called by activities to report whether one is in the foreground; the background config task
     * and onPostExecute read this flag.
     */
    public void setActiveActivity(boolean isActiveActivity) {
        this.isActiveActivity = isActiveActivity;
        if (isActiveActivity && !runBestStorage) {
            runBestStorage = true;
            Commons.processBestStorage();
        }
    }

    public void sendBroadcastCloseDetail() {
        // The "SendFrom" extra lets receivers of "CloseDetailActivity" see that the broadcast came
        // from the application.
        Intent broadcast = new Intent("CloseDetailActivity");
        broadcast.putExtra("SendFrom", "MainApplication");
        getApplicationContext().sendBroadcast(broadcast);
    }


}
