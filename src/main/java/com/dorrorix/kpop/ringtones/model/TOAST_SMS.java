/*
 * Pairs each ringtone action with two string resource ids: one for success and one for failure.
 * SET_TYPE exposes them through getOk and getNok.
 */
package com.dorrorix.kpop.ringtones.model;

import com.dorrorix.kpop.ringtones.R;

public enum TOAST_SMS {
    RINGTONE(R.string.default_ringtone_success, R.string.default_ringtone_error),
    NOTIFICATION(R.string.default_notification_success, R.string.default_notification_error),
    ALARM(R.string.default_alarm_success, R.string.default_alarm_error),
    DOWNLOAD(R.string.download_success, R.string.download_error);

    private int ok;
    private int nok;

    /**
     * Argument order matters: the first id is the success message (ok) and the second is the error
     * message (nok).
     */
    TOAST_SMS(int ok, int nok) {
        this.ok = ok;
        this.nok = nok;
    }

    public int getNok() {
        return nok;
    }

    public int getOk() {
        return ok;
    }
}
