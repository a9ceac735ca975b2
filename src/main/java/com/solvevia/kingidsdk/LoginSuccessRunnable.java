/*
 * On the UI thread, closes the login activity, passes the wrapped token to the success callback
 * and then records the device login; without a callback neither happens.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;

public class LoginSuccessRunnable implements Runnable {
    public final LoginTask task;
    public final KingIdTalkAccessToken token;

    public LoginSuccessRunnable(LoginTask task, KingIdTalkAccessToken token) {
        this.task = task;
        this.token = token;
    }

    @Override
    public void run() {
        task.activity.finish();
        if (task.activity.loginCallback != null) {
            task.activity.loginCallback.onSuccess(token);
            KingIdAuthenActivity.saveDeviceLoginOf(task.activity);
        }
    }
}
