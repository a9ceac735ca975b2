/*
 * Holds a token answer in two forms: the raw JSON text and the access_token value read from it.
 * Only the raw text is stored, in the library's private preferences under the key access_token.
 * Reading parses the stored text again through convertToObj.
 */
package com.solvevia.kingidsdk.entities;

import android.content.Context;

import kingid.sdk.internal.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessToken {
    public static final String KEY_ACCESS_TOKEN = "access_token";

    /**
     * The raw answer text; setAccessToken stores this and not accessToken, so every field of the
     * answer survives a save and reload.
     */
    public String json;
    public String accessToken;

    /**
     * Reads a token answer {"access_token": ...}.
     * @return null when the text is not a JSON object; an answer without a token gives an empty access token
     */
    public static AccessToken convertToObj(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            AccessToken token = new AccessToken();
            token.json = json;
            token.accessToken = object.optString(KEY_ACCESS_TOKEN);
            return token;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Stores the token in the library's preferences; null clears it.
     */
    public static void setAccessToken(Context context, AccessToken token) {
        // apply writes to disk in the background, while reads through the same preferences see the
        // new value at once; putting null removes the key, so getCurrentAccessToken then returns
        // null.
        AppUtils.getPreferences(context).edit()
                .putString(KEY_ACCESS_TOKEN, token == null ? null : token.json)
                .apply();
    }

    public static AccessToken getCurrentAccessToken(Context context) {
        // Returns null both when nothing is stored and when the stored text is not a JSON object.
        return convertToObj(AppUtils.getPreferences(context).getString(KEY_ACCESS_TOKEN, null));
    }
}
