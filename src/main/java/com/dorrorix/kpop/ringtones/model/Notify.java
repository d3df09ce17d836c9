package com.dorrorix.kpop.ringtones.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * A notification from the notify server or the bundled notification.d/collection.d lines.
 * searchKey is searched when the user opens it; a non-empty openApp is opened as well.
 */
public class Notify {

    private String id = "";
    private String title = "";
    private String message = "";
    private String searchKey = "";
    private String openApp = "";

    public static Type getType() {
        return new TypeToken<Notify>() {
        }.getType();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public String getOpenApp() {
        return openApp;
    }
}
