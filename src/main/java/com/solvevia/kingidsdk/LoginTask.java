/*
 * Exchanges the authorization code for an access token on the worker thread started by
 * startLoginThread. It reads client credentials from the controller config and device details
 * through the activity's helpers, then calls KingIdAuthentication.getToken synchronously. The
 * token is stored, and one of three runnables is posted to the UI thread: invalid token, success,
 * or wrap failure. Every outcome finishes the activity.
 */
package com.solvevia.kingidsdk;

import kingid.sdk.internal.AppUtils;

import android.text.TextUtils;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;

public class LoginTask implements Runnable {
    public final KingIdAuthenActivity activity;
    public final String baseUrl;
    public final String code;
    public final String state;
    public final String externalId;

    /**
     * The argument order differs from startLoginThread, which receives the code before the base
     * URL.
     */
    public LoginTask(KingIdAuthenActivity activity, String baseUrl, String code, String state, String externalId) {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.code = code;
        this.state = state;
        this.externalId = externalId;
    }

    @Override
    public void run() {
        KingIdController.KingIdConfig config = null;
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }
        // A missing config ends the login with code 101 before any request is made.
        if (config == null) {
            KingIdAuthenActivity.dismissProgressDialogOf(activity);
            activity.finish();
            if (activity.loginCallback != null) {
                KingIdException error =
                        new KingIdException(101, activity.getString(R.string.str_instance_null));
                activity.loginCallback.onFailed(error);
            }
            return;
        }

        String clientId = config.getClientId();
        String secret = config.getClientSecret();
        // packageNameSig and deviceId come from the same call with the same inputs, so the request
        // carries one value twice.
        String packageNameSig = AppUtils.getDeviceId(KingIdAuthenActivity.getPackageNames(activity), activity.getApplicationContext());
        String deviceModel = KingIdAuthenActivity.getDeviceModelOf(activity);
        String androidTag = KingIdAuthenActivity.getAndroidVersionTagOf(activity);
        String deviceId = AppUtils.getDeviceId(KingIdAuthenActivity.getPackageNames(activity), activity.getApplicationContext());
        boolean debug = config.isDebug();

        AccessToken accessToken = AccessToken.convertToObj(KingIdAuthentication.getToken(clientId, secret, baseUrl, packageNameSig, deviceModel, androidTag, deviceId, code, state, externalId, debug));
        // A null result or an empty token string is reported as an invalid token (404).
        if (accessToken == null || TextUtils.isEmpty(accessToken.getAccessToken())) {
            activity.runOnUiThread(new LoginTokenInvalidRunnable(this));
            return;
        }
        // save access token
        AccessToken.setAccessToken(config.getContext(), accessToken);
        // The token is saved before wrapping, so it stays stored even when wrapping fails and the
        // caller receives the 404 failure.
        try {
            KingIdTalkAccessToken talkAccessToken = KingIdTalkAccessToken.wrapJson(accessToken);
            activity.runOnUiThread(new LoginSuccessRunnable(this, talkAccessToken));
        } catch (Exception exception) {
            activity.runOnUiThread(new LoginParseErrorRunnable(this));
        }
    }
}
