/*
 * Runs on the WebView's thread and calls the page's onRegisterCallBackNative with 'newSDK'; if the
 * page defines no such function, the error stays inside the page's script.
 */
package com.solvevia.kingidsdk;

public class PageReadyRunnable implements Runnable {
    public final AuthenWebViewClient client;

    public PageReadyRunnable(AuthenWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        KingIdAuthenActivity.getWebView(client.activity).loadUrl("javascript:onRegisterCallBackNative('newSDK');");
    }
}
