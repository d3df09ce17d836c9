/*
 * Settings object for a language and storage locations that Gson can build and print through
 * getType. getLang never returns null or empty, because it substitutes "en_OT".
 */
package com.dorrorix.kpop.ringtones.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class OriginStorage {

    private String lang;
    private String folderSupport;
    private String storageOrigin;
    private String storageNCVN;

    public static Type getType() {
        return new TypeToken<OriginStorage>() {
        }.getType();
    }

    public OriginStorage() {
    }

    public String getLang() {
        // A null or empty lang both fall back to "en_OT", so callers can use the result directly
        // as a language key.
        return TextUtils.isEmpty(lang) ? "en_OT" : lang;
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
        // Serialises with the explicit OriginStorage Type, so the JSON lists every field of this
        // object.
        return new Gson().toJson(this, getType()).toString();
    }
}
