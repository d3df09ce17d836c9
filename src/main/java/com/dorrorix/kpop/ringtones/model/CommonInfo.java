/*
 * Holds app-wide settings: server, storage and notification domains plus feature and ad flags,
 * each with a field-initializer default. newCommonInfo seeds four of them from RingtonePreferences
 * through chainable setters that return this. The getters for server, storage and notification
 * domain substitute URLBuilder defaults whenever the stored value is null or empty. Every other
 * getter returns its field unchanged, so those strings can come back empty.
 */
package com.dorrorix.kpop.ringtones.model;

import com.dorrorix.kpop.ringtones.RingtonePreferences;
import com.dorrorix.kpop.ringtones.request.URLBuilder;

public class CommonInfo {

    /**
     * Plain int defaults that getAwaitSend and getMaxListen return unchanged; this class has no
     * setter for either.
     */
    private int awaitSend = 60;
    private int maxListen = 5;

    private int waitingShowNextInter = 0;
    private Long lastUpdate = 1457836462781L;
    private String serverNtf = "";
    private String checkServer = "";
    private String checkStorage = "";
    private String typeAds = "random";
    private String urlStorageFailed = "";
    private String server = "";
    private String storage = "";
    private boolean supportInter = false;
    private boolean supportIronsrc = false;
    private boolean supportNative = false;
    private boolean activeServer = false;
    private boolean openAd = false;
    /**
     * Defaults to true, the same fallback newCommonInfo passes for the "coordinator" preference,
     * so a fresh object and one built from unset preferences agree.
     */
    private boolean isCoordinator = true;
    private boolean isLogPlay = false;
    private boolean supportS3Default = false;
    private boolean keepScreenOn = true;
    private boolean isPlayHandler = true;
    private String ifbCountries = "";
    private String supportOpenWeb = "";
    private String urlDefaultInfo = "";
    private String countryCodeURL = "";
    private String delayCountries = "";
    private String originStoragePattern = "";


    /**
     * Storage example: if "setting_storage" holds an empty string, setStorage stores it and
     * getStorage still returns URLBuilder.DEFAULT_STORAGE. The getter's fallback therefore covers
     * stored empty values, which the preference default cannot catch.
     */
    public static CommonInfo newCommonInfo(RingtonePreferences preferences) {
        return new CommonInfo().setServer(preferences.getServer())
                .setStorage(preferences.getString("setting_storage", URLBuilder.DEFAULT_STORAGE))
                .setServerNtf(preferences.getString("notify_domain", URLBuilder.DEFAULT_SERVER_NTF))
                .setCoordinator(preferences.getBoolean("coordinator", true));
    }

    public String getTypeAds() {
        return typeAds;
    }

    public int getAwaitSend() {
        return awaitSend;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public String getServerNtf() {
        return serverNtf != null && !serverNtf.isEmpty() ? serverNtf : URLBuilder.DEFAULT_SERVER_NTF;
    }

    public CommonInfo setServerNtf(String serverNtf) {
        this.serverNtf = serverNtf;
        return this;
    }

    /**
     * newCommonInfo passes preferences.getServer() straight through with no default of its own.
     * This check supplies URLBuilder.DEFAULT_SERVER whenever that value is null or empty.
     */
    public String getServer() {
        return server != null && !server.isEmpty() ? server : URLBuilder.DEFAULT_SERVER;
    }

    public CommonInfo setServer(String server) {
        this.server = server;
        return this;
    }

    public String getStorage() {
        return storage != null && !storage.isEmpty() ? storage : URLBuilder.DEFAULT_STORAGE;
    }

    public CommonInfo setStorage(String storage) {
        this.storage = storage;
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

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public boolean isPlayHandler() {
        return isPlayHandler;
    }

    public boolean isSupportNative() {
        return supportNative;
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

    public int getMaxListen() {
        return maxListen;
    }

    public String getCountryCodeURL() {
        return countryCodeURL;
    }

    public String getUrlDefaultInfo() {
        return urlDefaultInfo;
    }

    public String getIfbCountries() {
        return ifbCountries;
    }

    public String getUrlStorageFailed() {
        return urlStorageFailed;
    }

    public String getDelayCountries() {
        return delayCountries;
    }

    public String getOriginStoragePattern() {
        return originStoragePattern;
    }

    public int getWaitingShowNextInter() {
        return waitingShowNextInter;
    }

    public String getCheckServer() {
        return checkServer;
    }

    public String getCheckStorage() {
        return checkStorage;
    }

    public boolean isOpenAd() {
        return openAd;
    }
}
