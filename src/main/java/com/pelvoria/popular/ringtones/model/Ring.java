package com.pelvoria.popular.ringtones.model;

/**
 * One ringtone of a Settings entry; an empty path marks a header row of the default list.
 */
public class Ring {
    private String id;
    private String name;
    private String path;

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
