package com.pelvoria.popular.ringtones.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One country's entry of the "ServerInfo" list: its page id and default ringtones.
 */
public class Settings {
    private String country;
    private String pageId;
    private List<Ring> ringtones = new ArrayList<>();

    /**
     * Gson builds entries through this constructor, so ringtones stays non-null when the key is
     * missing.
     */
    private Settings() {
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
