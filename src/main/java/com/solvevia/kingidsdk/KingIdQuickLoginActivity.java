/*
 * Runs the KingID quick-login screen: a WebView opens the URI from the "URI" intent extra, and
 * when a page finishes loading, injected script hands the text of its first pre element back
 * through the WebViewJS bridge to getAccessToken, which parses it into a token. The login callback
 * comes from the shared KingIdController configuration, which initConfig reads before anything
 * loads. The callback receives onSuccess with the token, onFailed with a coded KingIdException, or
 * onCancel when the progress dialog is cancelled. The nested LoginWebViewClient reaches the
 * activity's fields through static accessors. For each page start, a TokenFetchTask thread fails
 * the login if the page is still loading after a timeout.
 */
package com.solvevia.kingidsdk;

import kingid.sdk.internal.AppUtils;
import kingid.sdk.internal.TrustManagerUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Activity for quick login using web view
 * Loads the login page and reads the access token from the page content
 */
public class KingIdQuickLoginActivity extends Activity {

    public WebView webView;
    public TextView emptyView;
    /**
     * True from the creation of a TokenFetchTask at page start until onPageFinished; the timeout
     * task reads it to decide whether the page stalled.
     */
    public boolean pageLoading;

    /**
     * Null when no dialog has been created or after dismissProgressDialog resets it.
     */
    public ProgressDialog progressDialog;

    /**
     * Filled by initConfig from KingIdController.shared(); it stays null when there is no shared
     * controller or config, and the activity then finishes.
     */
    public KingIdController.KingIdConfig config = null;
    /**
     * Taken from config.getLoginCallback(); the success, failure and cancel paths of the WebView
     * flow all report to it.
     */
    public OnKingIdLoginCallback callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viet_id_quick_login);
        // Views must be bound before loadLoginUrl and configureWebView use webView and emptyView.
        bindViews();
        // Config is read before the URI is handled, so the callback is available for any failure
        // reported while loading starts.
        initConfig();

        Intent intent = getIntent();
        // Loading needs both the extra and a non-empty value; an extra holding an empty string
        // skips loading without reporting anything.
        if (intent.hasExtra("URI") && intent.getStringExtra("URI") != null) {
            String uri = intent.getStringExtra("URI");
            if (!TextUtils.isEmpty(uri) && uri != null) {
                loadLoginUrl(uri);
                setUpWebView();
                showProgressDialog();
            }
        } else {
            // A missing URI is reported as code 400 with the not-logged-in message, and the screen
            // closes.
            if (callback != null) {
                KingIdException e = new KingIdException(400, getString(R.string.str_user_not_logged_in));
                callback.onFailed(e);
                dismissProgressDialog();
                finish();
            }
        }
    }

    /**
     * Called by the script injected in onPageFinished. JavaScript-bridge methods run on a WebView
     * background thread, so every outcome is posted to the UI thread before it touches the
     * callback, the dialog or the activity.
     */
    @JavascriptInterface
    public void getAccessToken(String response) {
        if (!TextUtils.isEmpty(response) && response != null) {
            // The response is the text of the page's first pre element; a null conversion result
            // or an empty access token is treated as failure with code 400.
            AccessToken accessToken = AccessToken.convertToObj(response);
            if (accessToken != null && !TextUtils.isEmpty(accessToken.getAccessToken()) && accessToken.getAccessToken() != null) {
                runOnUiThread(() -> {
                    KingIdTalkAccessToken token = KingIdTalkAccessToken.wrapJson(accessToken);
                    callback.onSuccess(token);
                    dismissLoading(KingIdQuickLoginActivity.this);
                    finish();
                });
            } else {
                runOnUiThread(() -> {
                    callback.onFailed(new KingIdException(400, getString(R.string.str_can_not_get_token)));
                    dismissProgressDialog();
                    finish();
                });
            }
        } else {
            runOnUiThread(() -> {
                callback.onFailed(new KingIdException(400, getString(R.string.str_can_not_get_token)));
                dismissProgressDialog();
                finish();
            });
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after every finish, so each exit path slides the screen out with the same
        // animations.
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out);
    }

    public final void loadLoginUrl(String loginUrl) {
        // Offline, the page is never requested and the failure is reported with code 503.
        if (!AppUtils.isNetworkAvailable(this)) {
            if (callback != null) {
                KingIdException e = new KingIdException(503, getString(R.string.str_network_unavaiable));
                callback.onFailed(e);
                dismissProgressDialog();
                finish();
            }

        } else {
            webView.loadUrl(loginUrl);
        }
    }

    public final void showProgressDialog() {
        // Any exception while building or showing the dialog is ignored, and login continues
        // without one.
        try {
            this.progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            // Backing out of the dialog closes the screen and reports onCancel instead of
            // onFailed.
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
            // Touching outside cannot dismiss the dialog, so only back or an explicit dismiss ends
            // it.
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setMessage(getString(R.string.str_please_wait));
            this.progressDialog.show();
        } catch (Exception ignored) {

        }
    }

    public final void initConfig() {
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }
        // Without a config, the screen finishes with code 101 before any URI is loaded.
        if (config == null) {
            dismissProgressDialog();
            if (callback != null) {
                KingIdException e = new KingIdException(101, getString(R.string.str_instance_null));
                callback.onFailed(e);
            }

            finish();
        } else {
            callback = config.getLoginCallback();
        }
    }

    public final void setUpWebView() {
        configureWebView();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void configureWebView() {
        emptyView.setVisibility(View.GONE);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript and DOM storage are needed by the login page and by the injected script that
        // calls the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Registers this activity under the name WebViewJS, the object the injected script calls;
        // only methods annotated @JavascriptInterface, here getAccessToken, are reachable from
        // page script.
        webView.addJavascriptInterface(this, "WebViewJS");

        // The comparison is strictly greater than LOLLIPOP, so API 21 itself skips this; otherwise
        // third-party cookies are allowed and the cookie store is flushed to persistent storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
            CookieManager.getInstance().flush();
        }

        webView.setWebChromeClient(new WebChromeClient());
        // The client holds this activity and drives the timeout, the token extraction and the
        // error handling.
        webView.setWebViewClient(new LoginWebViewClient(this));
    }

    /**
     * A hostname mismatch is rejected at once. Otherwise the certificate from the error is
     * serialized with SslCertificate.saveState, its bytes under "x509-certificate" are parsed as
     * X.509, and the result goes to checkServerTrusted of every X509TrustManager from
     * TrustManagerUtils. Each one must accept it and at least one must exist, or the exception
     * path runs.
     */
    public final void handleSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            if (error.hasError(SslError.SSL_IDMISMATCH)) {
                throw new java.security.cert.CertificateException("Host name mismatch");
            }
            boolean verified = false;
            for (TrustManager tm : TrustManagerUtils.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    X509TrustManager x509Tm = (X509TrustManager) tm;
                    Bundle bundle = SslCertificate.saveState(error.getCertificate());
                    byte[] bArray = bundle.getByteArray("x509-certificate");
                    X509Certificate x509Certificate = null;
                    if (bArray != null) {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        x509Certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bArray));
                    }
                    if (x509Certificate == null) {
                        throw new java.security.cert.CertificateException("Missing certificate");
                    }
                    x509Tm.checkServerTrusted(new X509Certificate[] { x509Certificate }, "ECDH_RSA");
                    verified = true;
                }
            }
            if (!verified) {
                throw new java.security.cert.CertificateException("Certificate not verified");
            }
            handler.proceed();
        } catch (Exception e) {
            // Any failure, including a missing certificate or a parse error, cancels the load and
            // then reports code 400 with a message chosen by the primary error; other error kinds
            // keep the generic text.
            handler.cancel();

            String msg = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    msg = "Giấy chứng nhận không hợp lệ.";
                    break;
                case SslError.SSL_EXPIRED:
                    msg = "Giấy chứng nhận đã hết hạn.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    msg = "Máy chủ không hợp lệ.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    msg = "Giấy chứng nhận không đáng tin cậy.";
                    break;
            }
            dismissProgressDialog();
            if (callback != null) {
                callback.onFailed(new KingIdException(400, msg));
            }
            finish();
        }
    }

    /**
     * Works when no dialog exists because the null dereference is caught, so repeated calls from
     * several exit paths just leave the field null.
     */
    public final void dismissProgressDialog() {
        try {
            this.progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        this.progressDialog = null;
    }

    public final void bindViews() {
        webView = findViewById(R.id.webview_login);
        emptyView = findViewById(R.id.textview_empty);
    }

    /**
     * These static accessors let the static nested client and task read and write the activity's
     * fields through the activity reference they hold.
     */
    public static WebView getWebView(KingIdQuickLoginActivity activity) {
        return activity.webView;
    }

    public static TextView getEmptyView(KingIdQuickLoginActivity activity) {
        return activity.emptyView;
    }

    public static boolean setPageLoading(KingIdQuickLoginActivity activity, boolean value) {
        // Returns the value just assigned.
        return activity.pageLoading = value;
    }

    public static boolean isPageLoading(KingIdQuickLoginActivity activity) {
        return activity.pageLoading;
    }

    public static void delegateSslError(KingIdQuickLoginActivity activity, WebView view, SslErrorHandler handler, SslError error) {
        activity.handleSslError(view, handler, error);
    }

    public static void dismissLoading(KingIdQuickLoginActivity activity) {
        activity.dismissProgressDialog();
    }

    /**
     * A static nested class holding an explicit activity reference. It starts a timeout at each
     * page start, extracts the token at each finish, and turns load and SSL errors into onFailed.
     */
    public static class LoginWebViewClient extends WebViewClient {
        public final KingIdQuickLoginActivity activity;

        public LoginWebViewClient(KingIdQuickLoginActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every page start, including each redirect, starts a new timeout thread; the task's
            // constructor sets pageLoading to true on this thread before the thread starts.
            Thread thread = new Thread(new TokenFetchTask(this));
            thread.start();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning the superclass result keeps every navigation inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The activity finishes before onFailed is called, and the code and description passed
            // on come straight from the WebView error.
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

        /**
         * Delegates to handleSslError, which chooses between proceed and cancel.
         */
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            KingIdQuickLoginActivity.delegateSslError(activity, view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag first tells any pending TokenFetchTask that the page arrived in
            // time.
            KingIdQuickLoginActivity.setPageLoading(activity, false);
            // Passes the visible text of the page's first pre element to getAccessToken; this runs
            // for every finished page, not just the last one.
            KingIdQuickLoginActivity.getWebView(activity)
                    .loadUrl("javascript:WebViewJS.getAccessToken(document.querySelector('pre').outerText)");
            super.onPageFinished(view, url);
        }

        /**
         * Started when the quick-login page starts loading. The page's token is read when it finishes
         * (onPageFinished clears the screen's page-loading flag); a page that has not finished within
         * timeoutMillis ends the quick login with onFailed, unless the screen is already closing.
         */
        public static class TokenFetchTask implements Runnable {
            /**
             * In milliseconds, so 30 seconds; static and mutable, so a change affects every task
             * that starts sleeping afterwards.
             */
            public static long timeoutMillis = 30000;

            public final LoginWebViewClient client;

            public TokenFetchTask(LoginWebViewClient client) {
                this.client = client;
                // Set on the thread that calls the constructor, so the flag is already true before
                // run starts sleeping.
                KingIdQuickLoginActivity.setPageLoading(client.activity, true);
            }

            @Override
            public void run() {
                // An interrupt only ends the wait early, and the check below still runs.
                try {
                    Thread.sleep(timeoutMillis);
                } catch (InterruptedException ignored) {
                }
                final KingIdQuickLoginActivity activity = client.activity;
                // Checked first on this background thread so nothing is posted when the page
                // already finished.
                if (!KingIdQuickLoginActivity.isPageLoading(activity)) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rechecked on the UI thread because onPageFinished or an exit path may
                        // run between the first check and this post. The flag is shared by all
                        // tasks: if a page starts at 0 s and redirects at 20 s, the first task
                        // wakes at 30 s, still sees the second page loading, and ends the login at
                        // 30 s.
                        if (activity.isFinishing() || !KingIdQuickLoginActivity.isPageLoading(activity)) {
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
    }
}
