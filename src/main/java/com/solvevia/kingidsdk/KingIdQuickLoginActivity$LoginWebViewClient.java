package com.solvevia.kingidsdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class KingIdQuickLoginActivity$LoginWebViewClient extends WebViewClient {
    public final KingIdQuickLoginActivity activity;

    public KingIdQuickLoginActivity$LoginWebViewClient(KingIdQuickLoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Thread thread = new Thread(new KingIdQuickLoginActivity$LoginWebViewClient$TokenFetchTask(this));
        thread.start();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        KingIdQuickLoginActivity.dismissLoading(activity);

        KingIdQuickLoginActivity.getWebView(activity).setVisibility(View.GONE);
        KingIdQuickLoginActivity.getEmptyView(activity).setVisibility(View.GONE);
        KingIdQuickLoginActivity.getEmptyView(activity).setText(description);
        activity.finish();
        if (activity.callback != null) {
            KingIdException e = new KingIdException(errorCode, description);
            activity.callback.onFailed(e);
        }
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        KingIdQuickLoginActivity.delegateSslError(activity, view, handler, error);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        KingIdQuickLoginActivity.setPageFinished(activity, false);
        KingIdQuickLoginActivity.getWebView(activity)
                .loadUrl("javascript:WebViewJS.getAccessToken(document.querySelector('pre').outerText)");
        super.onPageFinished(view, url);
    }
}
