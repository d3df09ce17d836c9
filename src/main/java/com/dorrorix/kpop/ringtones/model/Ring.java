package com.dorrorix.kpop.ringtones.model;

/**
 * One default online ringtone of a Settings entry, as the default data JSON gives it.
 */
public class Ring {

    private String id = "";
    private String name = "";
    private String path = "";

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
