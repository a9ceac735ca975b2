/*
 * Copies only the access-token string out of an AccessToken, so the raw JSON answer is not handed
 * on to the host app.
 */
package com.solvevia.kingidsdk.entities;

/**
 * The access token handed to the host app.
 */
public class KingIdTalkAccessToken {
    public String accessToken;

    /**
     * The token must be non-null, because getAccessToken is called on it directly.
     */
    public static KingIdTalkAccessToken wrapJson(AccessToken token) {
        KingIdTalkAccessToken talkToken = new KingIdTalkAccessToken();
        talkToken.accessToken = token.getAccessToken();
        return talkToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
