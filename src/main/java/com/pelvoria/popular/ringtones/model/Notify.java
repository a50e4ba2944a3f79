package com.pelvoria.popular.ringtones.model;

/**
 * A server notification. name may hold "APP_NAME"; objectId is "keysearch:..." or "moreapp:...".
 */
public class Notify {
    private String id;
    private String name;
    private String description;
    private String objectId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getObjectId() {
        return objectId;
    }
}
