/*
 * Holds a request's type, title, singer and email as strings converted at construction, and
 * returns each one percent-encoded with Uri.encode for use in a request address.
 */
package com.pelvoria.popular.ringtones.request;

import android.net.Uri;

public class ModelRequest {
    private String requestType;
    private String title;
    private String singer;
    private String email;

    /**
     * Any null argument throws NullPointerException from toString.
     */
    public ModelRequest(CharSequence requestType, CharSequence title, CharSequence singer, CharSequence email) {
        this.requestType = requestType.toString();
        this.title = title.toString();
        this.singer = singer.toString();
        this.email = email.toString();
    }

    public String getRequestType() {
        return Uri.encode(requestType);
    }

    public String getTitle() {
        return Uri.encode(title);
    }

    public String getSinger() {
        return Uri.encode(singer);
    }

    public String getEmail() {
        return Uri.encode(email);
    }
}
