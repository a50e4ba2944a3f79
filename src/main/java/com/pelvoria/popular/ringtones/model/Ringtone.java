/*
 * Describes one ringtone, online by url or local by file, with play status, counters and a
 * favorite flag, and is mapped to and from JSON by Gson. Identity rests on an int code derived
 * lazily from the url's hashCode: buildCode fills it, and equals, hashCode and clone all depend on
 * it. Builder-style setters return this so construction chains, as in newRingtone.
 */
package com.pelvoria.popular.ringtones.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class Ringtone {
    public static Type getType() {
        return new TypeToken<Ringtone>() {
        }.getType();
    }

    public static Type getListType() {
        return new TypeToken<List<Ringtone>>() {
        }.getType();
    }

    /**
     * Chains the two-argument constructor, which already computes code, then sets id, online and
     * status stop.
     */
    public static Ringtone newRingtone(String id, String name, String url) {
        return new Ringtone(name, url).id(id).online(true).setStatus("stop");
    }

    private String id = "";
    private String name = "";
    private String url = "";
    private String file = "";
    private String status = "stop";
    private String countDown = "0";
    private String like = "0";
    private boolean online = true;
    private int code = 0;
    private Integer index = 0;
    private boolean isFavorite = false;

    /**
     * Leaves code at 0; it is computed on the first buildCode call, which is the path taken by
     * Gson-created instances.
     */
    public Ringtone() {
    }

    public Ringtone(String name, String url) {
        this.name = name;
        this.url = url;
        this.buildCode();
    }

    /**
     * Computes only while code is 0 and url is non-null, so a code set by setCode or clone is
     * kept. A url whose hash is 0 is recomputed on each call, with the same result.
     */
    public int buildCode() {
        if (code == 0 && this.url != null) {
            code = this.url.hashCode();
        }
        return code;
    }

    public Ringtone id(String id) {
        this.id = id;
        return this;
    }

    public Ringtone name(String name) {
        this.name = name;
        return this;
    }

    public Ringtone file(String file) {
        this.file = file;
        return this;
    }

    public Integer getIndex() {
        return index;
    }

    public Ringtone setIndex(int index) {
        this.index = index;
        return this;
    }

    public Ringtone online(boolean online) {
        this.online = online;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFile() {
        return file;
    }

    /**
     * Unlike file(String), this also marks the ringtone offline.
     */
    public Ringtone setFile(String file) {
        this.file = file;
        this.online = false;
        return this;
    }

    /**
     * True when either url or file is non-empty, for example url "" with file "a.mp3".
     */
    public boolean isRingtone() {
        return (this.url != null && !this.url.isEmpty()) || (this.file != null && !this.file.isEmpty());
    }

    public String getStatus() {
        return status;
    }

    public Ringtone setStatus(String status) {
        this.status = status;
        return this;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getCountDown() {
        return countDown;
    }

    public Ringtone setCountDown(String countDown) {
        this.countDown = countDown;
        return this;
    }

    /**
     * countDown must hold a decimal integer: "3" becomes "4", while a non-numeric value throws
     * NumberFormatException.
     */
    public Ringtone upCountDown() {
        this.countDown = String.valueOf(Integer.valueOf(countDown) + 1);
        return this;
    }

    public String getLike() {
        return like;
    }

    public Ringtone setLike(String like) {
        this.like = like;
        return this;
    }

    /**
     * Same rule as upCountDown, applied to like.
     */
    public Ringtone upLike() {
        this.like = String.valueOf(Integer.valueOf(like) + 1);
        return this;
    }

    public boolean favorite() {
        return isFavorite;
    }

    public Ringtone favorite(boolean favorite) {
        isFavorite = favorite;
        return this;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this, getType());
    }

    @Override
    public boolean equals(Object obj) {
        // Object.equals here is identity, so the same instance is equal at once.
        if (super.equals(obj)) {
            return true;
        }

        if (obj instanceof Ringtone) {
            // A positive code is compared with the other's code; a code of 0 or below falls back
            // to comparing url strings, so code -5 compares urls.
            if (this.buildCode() > 0) {
                return this.code == ((Ringtone) obj).buildCode();
            } else {
                return this.url != null && this.url.equals(((Ringtone) obj).url);
            }
        }

        return false;
    }

    /**
     * The code, whatever its sign, so ringtones that are equal by url hash alike.
     */
    @Override
    public int hashCode() {
        return this.buildCode();
    }

    /**
     * Deep copy through a JSON round trip. code is then set to hashCode(), the original's code.
     */
    @Override
    public Ringtone clone() {
        Gson gson = new Gson();
        Ringtone ringtone = gson.fromJson(this.toString(), Ringtone.class);
        ringtone.code = this.hashCode();
        return ringtone;
    }
}
