/*
 * Builds an exception message from the stored country (default "OT"), the given text and the
 * cause's message, so the cause must be non-null.
 */
package com.dorrorix.kpop.ringtones;

public class RingtoneException extends Exception {
    public RingtoneException(String message, Throwable cause) {
        super("Country: " + RingtonePreferences.getInstance().getString("setting_country", "OT") + " msg: " + message + " " + cause.getMessage(), cause);
    }
}
