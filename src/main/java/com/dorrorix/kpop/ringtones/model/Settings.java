package com.dorrorix.kpop.ringtones.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Default online ringtones of one country ("ot" for all others) and the page they belong to.
 */
public class Settings {

    private String country = "";
    private String pageId = "0";
    private List<Ring> ringtones = new ArrayList<>();

    public Settings() {
    }

    public Settings(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public String getPageId() {
        return pageId;
    }

    public List<Ring> getRingtones() {
        return ringtones;
    }
}
