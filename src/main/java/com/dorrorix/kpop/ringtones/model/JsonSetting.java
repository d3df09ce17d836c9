/*
 * Top-level settings payload that pairs a list of Settings entries with one CommonInfo. getType
 * supplies the matching reflection Type for Gson.
 */
package com.dorrorix.kpop.ringtones.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonSetting {

    /**
     * Gson maps fields by name, so this capitalised field matches a JSON key with the same
     * spelling.
     */
    private List<Settings> ServerInfo;
    private CommonInfo commonInfo;

    public static Type getType() {
        return new TypeToken<JsonSetting>() {
        }.getType();
    }

    public List<Settings> getServerInfo() {
        return ServerInfo;
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }
}
