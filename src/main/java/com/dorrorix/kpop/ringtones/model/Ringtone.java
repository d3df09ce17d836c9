/*
 * Models one ringtone, either a local file or an online url, with chainable setters and Gson Type
 * helpers for one item or a list. Identity hinges on code: constructors and path() call buildCode
 * to cache the url hash, equals and hashCode read it, and clone carries it over. Status starts as
 * "stop".
 */
package com.dorrorix.kpop.ringtones.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Identity rests on code, the cached url.hashCode(). equals depends on its sign; it is the hash.
 */
public class Ringtone {

    private String id = "";
    private String name = "";
    private String title = "";
    private String url = "";
    /**
     * setFile also marks the ringtone offline, while the chainable file() leaves the online flag
     * alone.
     */
    private String file = "";
    private String status = "stop";

    private boolean online = true;
    /**
     * Zero means not yet computed, which is the case for objects made with the no-arg constructor.
     * A url that hashes to zero, such as the empty string, keeps it at zero.
     */
    private int code = 0;
    private Integer index = 0;

    public Ringtone() {
    }

    public Ringtone(String title, String url) {
        this.name = title;
        this.url = url;
        this.buildCode();
    }

    public static Type getType() {
        return new TypeToken<Ringtone>() {
        }.getType();
    }

    public static Type getListType() {
        return new TypeToken<List<Ringtone>>() {
        }.getType();
    }

    /**
     * Uses name as both id and title with an empty url. Because "".hashCode() is 0, code stays 0
     * and equals falls back to comparing url and file.
     */
    public static Ringtone newRingtone(String name) {
        return newRingtone(name, name, "");
    }

    public static Ringtone newRingtone(String id, String title, String url) {
        Ringtone ringtone = new Ringtone(title, url).id(id).online(true);
        ringtone.status = "stop";
        return ringtone;
    }

    /**
     * Computes and caches only while code is still zero and url is non-null, so later calls return
     * the cached value.
     */
    public int buildCode() {
        if (code == 0 && url != null) {
            code = url.hashCode();
        }
        return code;
    }

    public Ringtone id(String id) {
        this.id = id;
        return this;
    }

    public Ringtone title(String title) {
        this.name = title;
        return this;
    }

    public Ringtone file(String file) {
        this.file = file;
        return this;
    }

    public Integer getIndex() {
        return this.index;
    }

    public Ringtone setIndex(int index) {
        this.index = index;
        return this;
    }

    public Ringtone online(boolean state) {
        this.online = state;
        return this;
    }

    public Ringtone path(String path) {
        this.url = path;
        this.buildCode();
        return this;
    }

    public String getUrl() {
        return url;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Falls back to the title field when name is null or empty; title() itself writes name.
     */
    public String getName() {
        return name != null && !name.isEmpty() ? name : title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    public Ringtone setFile(String file) {
        this.file = file;
        this.online = false;
        return this;
    }

    /**
     * True when either a url or a file path is non-empty, so a purely local ringtone qualifies.
     */
    public boolean isRingtone() {
        return (this.url != null && !this.url.isEmpty()) || (this.file != null && !this.file.isEmpty());
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }


    @Override
    public String toString() {
        return new Gson().toJson(this, getType());
    }


    @Override
    public boolean equals(Object o) {
        if (super.equals(o)) {
            return true;
        }
        boolean isEquals = false;
        if (o instanceof Ringtone) {
            // Example: url "a" hashes to 97, which is positive, so the two objects are equal
            // exactly when the other's buildCode is also 97. A code of zero or below instead
            // compares urls, or non-empty file paths.
            if (this.buildCode() > 0) {
                isEquals = this.code == ((Ringtone) o).buildCode();
            } else {
                isEquals = this.url.equals(((Ringtone) o).url) ||
                        (file != null && !file.isEmpty() && file.equals(((Ringtone) o).file));
            }
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: ringtones with the same url have the same code, whatever its
        // sign.
        return this.buildCode();
    }

    @Override
    public Ringtone clone() {
        // Uses file() rather than setFile so the copied online flag is not forced to false.
        Ringtone ringtone = newRingtone(id, getName(), url).online(online).file(file);
        // Copies this.hashCode(), the original's code.
        ringtone.code = this.hashCode();
        return ringtone;
    }

}
