/*
 * Enumerates the ways a ringtone can be applied. Each constant binds a key string, a media type
 * code, a folder name, a TOAST_SMS message pair and a short name. RINGTONE and CONTACT_RINGTONE
 * differ only in short name, and DOWNLOAD reuses the "is_ringtone" key.
 */
package com.dorrorix.kpop.ringtones.model;

public enum SET_TYPE {

    RINGTONE("is_ringtone", 1, "Ringtones", TOAST_SMS.RINGTONE, "SetPhoneRing"),
    CONTACT_RINGTONE("is_ringtone", 1, "Ringtones", TOAST_SMS.RINGTONE, "SetContactRing"),
    NOTIFICATION("is_notification", 2, "notifications", TOAST_SMS.NOTIFICATION, "SetSMSRing"),
    ALARM("is_alarm", 4, "alarms", TOAST_SMS.ALARM, "SetAlarmRing"),
    DOWNLOAD("is_ringtone", 10000, "Download", TOAST_SMS.DOWNLOAD, "DownloadRing");

    private String type;
    private int media_type = 0;
    private TOAST_SMS toast_sms;
    private String folder;
    private String shortName;
    private String keySave;

    private SET_TYPE(String key, int code, String folder, TOAST_SMS toast_sms, String shortName) {
        this.type = key;
        this.media_type = code;
        this.toast_sms = toast_sms;
        this.folder = folder;
        this.shortName = shortName;
    }

    public String getType() {
        return type;
    }

    /**
     * Strips the "is_" prefix, so NOTIFICATION yields "notification" and ALARM yields "alarm";
     * replace removes every occurrence.
     */
    public String getValueType() {
        return type.replace("is_", "");
    }

    public int getMediaType() {
        return media_type;
    }

    /**
     * Both message getters delegate to the constant's TOAST_SMS entry and return string resource
     * ids, not text.
     */
    public int getNok() {
        return toast_sms.getNok();
    }

    public int getOk() {
        return toast_sms.getOk();
    }

    public String getFolder() {
        return folder;
    }

    public String shortName() {
        return this.shortName;
    }

}
