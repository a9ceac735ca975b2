/*
 * On the UI thread, closes the login activity and reports a 404 token-invalid failure when the
 * received token could not be wrapped for the caller.
 */
package com.solvevia.kingidsdk;

public class LoginParseErrorRunnable implements Runnable {
    public final LoginTask task;

    public LoginParseErrorRunnable(LoginTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.finish();
        if (task.activity.loginCallback != null) {
            KingIdException e =
                    new KingIdException(404, task.activity.getString(R.string.str_token_invalid));
            task.activity.loginCallback.onFailed(e);
        }
    }
}
