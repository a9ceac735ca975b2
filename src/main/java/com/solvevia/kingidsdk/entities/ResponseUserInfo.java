/*
 * Parses a user-info answer into a Meta and an optional UserInfo. The meta object is required. The
 * data object is optional, and when it is missing userInfo stays null, so callers must check it
 * before reading any fields.
 */
package com.solvevia.kingidsdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUserInfo {
    public Meta meta;
    public UserInfo userInfo;

    /**
     * Reads the user-info answer {"meta": {...}, "data": {...}}.
     * @return null when the text is not such an answer
     */
    public static ResponseUserInfo convertToObj(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            // Without a meta object the whole answer is rejected, even when data is present.
            JSONObject metaJson = object.optJSONObject("meta");
            if (metaJson == null) {
                return null;
            }
            ResponseUserInfo response = new ResponseUserInfo();
            response.meta = new Meta();
            // optInt returns 0 for a missing or non-numeric field, so a missing signal or
            // error_code cannot be told apart from a real 0.
            response.meta.signal = metaJson.optInt("signal");
            response.meta.message = metaJson.optString("message");
            response.meta.errorCode = metaJson.optInt("error_code");
            JSONObject data = object.optJSONObject("data");
            if (data != null) {
                response.userInfo = new UserInfo();
                // optString turns non-string values into text and absent ones into "", so a
                // numeric id 1001 becomes "1001" and a missing email becomes "".
                response.userInfo.id = data.optString("id");
                response.userInfo.fullName = data.optString("full_name");
                response.userInfo.email = data.optString("email");
            }
            return response;
        } catch (JSONException e) {
            return null;
        }
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
