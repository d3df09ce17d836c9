/*
 * Holds the four text fields of a user request as Strings, copied at construction, and each getter
 * returns its value URI-encoded for use in a URL.
 */
package com.dorrorix.kpop.ringtones.request;

import android.net.Uri;

public class ModelRequest {
    private String requestType;
    private String title;
    private String singer;
    private String email;

    /**
     * A null argument throws here when toString is called on it.
     */
    public ModelRequest(CharSequence requestType, CharSequence title, CharSequence singer, CharSequence email) {
        this.requestType = requestType.toString();
        this.title = title.toString();
        this.singer = singer.toString();
        this.email = email.toString();
    }

    public String getRequestType() {
        return Uri.encode(this.requestType);
    }

    public String getTitle() {
        return Uri.encode(this.title);
    }

    public String getSinger() {
        return Uri.encode(this.singer);
    }

    public String getEmail() {
        return Uri.encode(this.email);
    }
}
