package com.pelvoria.popular.ringtones.model;

import com.pelvoria.popular.ringtones.request.URLBuilder;

/**
 * One entry of the more-apps list, read by Gson from {"data":[{"id","name","url","images"}]}.
 */
public class App {
    private String id;
    private String name;
    private String url;
    private String images;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A store package id or an http link, as AppRater.openById takes it.
     */
    public String getUrl() {
        return url;
    }

    /**
     * The icon's address: images is a path under the storage, as GridViewMoreAppAdapter reads it.
     */
    public String getUrlImg() {
        return URLBuilder.getInstance().getStorage() + images;
    }
}
