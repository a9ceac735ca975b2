/*
 * Tap handler on the offline notice; it reloads the current page in the activity's WebView.
 */
package com.solvevia.kingidsdk;

import android.view.View;

public class RetryClickListener implements View.OnClickListener {
    public final AuthenWebViewClient client;

    public RetryClickListener(AuthenWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        KingIdAuthenActivity.getWebView(client.activity).reload();
    }
}
