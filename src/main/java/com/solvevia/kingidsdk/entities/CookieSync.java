/*
 * A plain holder pairing a cookie string with its creation time; createAt is a long, wide enough
 * for a millisecond timestamp.
 */
package com.solvevia.kingidsdk.entities;

public class CookieSync {
    public String cookie;
    public long createAt;

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }
}
