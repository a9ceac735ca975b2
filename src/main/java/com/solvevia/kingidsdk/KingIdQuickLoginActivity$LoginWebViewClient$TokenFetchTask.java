package com.solvevia.kingidsdk;

/**
 * Started when the quick-login page starts loading. The page's token is read when it finishes
 * (onPageFinished clears the screen's page state); a page that has not finished within
 * timeoutMillis ends the quick login with onFailed, unless the screen is already closing.
 */
public class KingIdQuickLoginActivity$LoginWebViewClient$TokenFetchTask implements Runnable {
    public static long timeoutMillis = 30000;

    public final KingIdQuickLoginActivity$LoginWebViewClient client;

    public KingIdQuickLoginActivity$LoginWebViewClient$TokenFetchTask(KingIdQuickLoginActivity$LoginWebViewClient client) {
        this.client = client;
        KingIdQuickLoginActivity.setPageFinished(client.activity, true);
    }

    @Override
    public void run() {
        try {
            Thread.sleep(timeoutMillis);
        } catch (InterruptedException ignored) {
        }
        final KingIdQuickLoginActivity activity = client.activity;
        if (!KingIdQuickLoginActivity.isPageFinished(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || !KingIdQuickLoginActivity.isPageFinished(activity)) {
                    return;
                }
                KingIdQuickLoginActivity.dismissLoading(activity);
                activity.finish();
                if (activity.callback != null) {
                    activity.callback.onFailed(new KingIdException(400, activity.getString(R.string.str_can_not_get_token)));
                }
            }
        });
    }
}
