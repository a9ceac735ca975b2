/*
 * Drives the login page's navigation and error events for the activity it is given. Every
 * navigation goes through handleUrl. It either lets the WebView load the page, or stops it and
 * ends the activity with a failure code. When the target shares the configured base URL's
 * authority and carries code, ids and state, it starts the token exchange on the activity's login
 * thread. Page finish and page commit both call notifyPageReady, which queues a JavaScript
 * registration call on the WebView. All view and dialog access goes through the activity's static
 * helpers, so the activity must have found its views before any page loads.
 */
package com.solvevia.kingidsdk;

import kingid.sdk.internal.AppUtils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.util.Map;

public class AuthenWebViewClient extends WebViewClient {
    /**
     * Owning activity; PageReadyRunnable and RetryClickListener read it back from this client to
     * reach the WebView.
     */
    public final KingIdAuthenActivity activity;

    public AuthenWebViewClient(KingIdAuthenActivity activity) {
        this.activity = activity;
    }

    /**
     * handleUrl returns true when the WebView should load the page itself, so its result is
     * negated: returning true here cancels the WebView's own load.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Below LOLLIPOP the URL becomes empty, and handleUrl treats an empty URL as a failed
        // login with code 401.
        String url = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? request.getUrl().toString() : "";
        return !handleUrl(view, url);
    }

    /**
     * Legacy overload with the same contract as the request-based one above.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !handleUrl(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    /**
     * handleUrl hides the WebView while it handles a same-authority redirect; this makes it
     * visible again and clears the spinner once any page completes.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        KingIdAuthenActivity.getWebView(activity).setVisibility(View.VISIBLE);
        KingIdAuthenActivity.dismissProgressDialogOf(activity);
        notifyPageReady();

        // Cookies are written to storage after each page so that onStop and later launches see the
        // latest session; LOLLIPOP and later flush the CookieManager, older versions sync through
        // CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Failures of subresources such as images or scripts are ignored; only a main-frame failure
     * changes the UI.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (!request.isForMainFrame()) {
            return;
        }
        KingIdAuthenActivity.dismissProgressDialogOf(activity);
        // Uses the WebView's own error text where WebResourceError can provide it, and a generic
        // string otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KingIdAuthenActivity.getEmptyView(activity).setText(error.getDescription());
        } else {
            KingIdAuthenActivity.getEmptyView(activity).setText(activity.getString(R.string.unknown_error));
        }
        // The snackbar's action reloads the activity's starting url, not the page that failed.
        KingIdAuthenActivity.showErrorSnackbarOf(activity, activity.getString(R.string.str_error_connect_internet), activity.getString(R.string.str_error_connect_internet_action));
    }

    /**
     * This fires before onPageFinished, so one page can trigger notifyPageReady twice, and each
     * call posts its own registration script.
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        notifyPageReady();
    }

    /**
     * Legacy error path: it closes the activity and passes the raw WebView error code and
     * description to the caller as a failure.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        KingIdAuthenActivity.dismissProgressDialogOf(activity);
        KingIdAuthenActivity.getWebView(activity).setVisibility(View.GONE);
        KingIdAuthenActivity.getEmptyView(activity).setVisibility(View.GONE);
        KingIdAuthenActivity.getEmptyView(activity).setText(description);
        activity.finish();
        if (activity.loginCallback != null) {
            KingIdException error = new KingIdException(errorCode, description);
            activity.loginCallback.onFailed(error);
        }
    }

    /**
     * The activity proceeds only if the certificate passes its own trust-manager check; otherwise
     * it shows a dialog whose buttons cancel the load.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        KingIdAuthenActivity.handleSslErrorOf(activity, view, handler, error);
    }

    /**
     * Does nothing when there is no controller or exit-login is disabled. Otherwise
     * PageReadyRunnable is posted, so the script runs on the WebView's thread after the current
     * callback returns.
     */
    public final void notifyPageReady() {
        if (KingIdController.shared() == null || KingIdController.shared().isDisableExitLogin()) {
            return;
        }
        if (KingIdAuthenActivity.getWebView(activity) != null) {
            KingIdAuthenActivity.getWebView(activity).post(new PageReadyRunnable(this));
        }
    }

    /**
     * Returns true to let the WebView load url, and false once the navigation has been handled
     * here. Checks run in this order: empty URL (401), no network (retry view), invalid-app notice
     * page (100), missing config (101), then the same-authority redirect check.
     */
    public final boolean handleUrl(WebView view, String url) {
        // The URL is shown in the text field before any check, so rejected URLs appear there too
        // and goButton can reload them.
        KingIdAuthenActivity.getUrlTextView(activity).setText(url);
        if (TextUtils.isEmpty(url)) {
            view.stopLoading();
            activity.finish();
            if (activity.loginCallback != null) {
                KingIdException error = new KingIdException(401, activity.getString(R.string.str_network_err));
                activity.loginCallback.onFailed(error);
            }
            return false;
        }

        // Clears the retry state an earlier offline attempt may have left on the empty view.
        KingIdAuthenActivity.getEmptyView(activity).setVisibility(View.GONE);
        KingIdAuthenActivity.getEmptyView(activity).setOnClickListener(null);
        KingIdAuthenActivity.dismissProgressDialogOf(activity);

        // When offline, the activity stays open: the page is hidden and the empty view becomes a
        // tap target that reloads; returning false cancels this navigation.
        if (!AppUtils.isNetworkAvailable(activity)) {
            KingIdAuthenActivity.getWebView(activity).setVisibility(View.GONE);
            KingIdAuthenActivity.getEmptyView(activity).setText(activity.getString(R.string.str_network_unavaiable_click));
            KingIdAuthenActivity.getEmptyView(activity).setVisibility(View.VISIBLE);
            KingIdAuthenActivity.getEmptyView(activity).setOnClickListener(new RetryClickListener(this));
            return false;
        }

        // check valid url
        if (url.equalsIgnoreCase(KingIdAuthenActivity.getInvalidAppUrl(activity))) {
            // Matching the invalid-app notice page ignores case but must match the whole URL,
            // query included.
            view.stopLoading();
            activity.finish();
            if (activity.loginCallback != null) {
                KingIdException error = new KingIdException(100, activity.getString(R.string.str_invalid_application));
                activity.loginCallback.onFailed(error);
            }
            return false;
        }

        KingIdController.KingIdConfig config = null;
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }
        // Without a config the base URL is unknown, so login ends with code 101.
        if (config == null) {
            view.stopLoading();
            KingIdAuthenActivity.dismissProgressDialogOf(activity);
            activity.finish();
            if (activity.loginCallback != null) {
                KingIdException error =
                        new KingIdException(101, activity.getString(R.string.str_instance_null));
                activity.loginCallback.onFailed(error);
            }
            return false;
        }

        String baseUrl = config.getBaseUrl();
        try {
            Uri uriBase = Uri.parse(baseUrl);
            Uri uriUrlOverride = Uri.parse(url);

            // A URL with the same host and port as the base URL is treated as the login redirect
            // and is never shown. For example, a redirect carrying code=x, ids=y and state=z
            // starts the exchange, while any other host falls through to a normal load. A null
            // authority in the base URL throws, and the outer catch lets the page load.
            if (uriBase.getAuthority().equals(uriUrlOverride.getAuthority())) {
                // The redirect page is hidden while the exchange runs; a later onPageFinished
                // would show it again.
                KingIdAuthenActivity.getWebView(activity).setVisibility(View.INVISIBLE);
                KingIdAuthenActivity.getWebView(activity).stopLoading();
                try {
                    URL urlOverride = new URL(url);
                    Map<String, String> queryParams = AppUtils.parseUrlParams(urlOverride);
                    // A code key whose code, ids or state is empty fails with 505; a redirect with
                    // no code key at all fails with 401.
                    if (queryParams.containsKey("code")) {
                        String authenCode = queryParams.get("code");
                        String externalId = queryParams.get("ids");
                        String state = queryParams.get("state");
                        if (TextUtils.isEmpty(authenCode) || TextUtils.isEmpty(externalId) || TextUtils.isEmpty(state)) {
                            KingIdAuthenActivity.dismissProgressDialogOf(activity);
                            activity.finish();
                            if (activity.loginCallback != null) {
                                KingIdException error =
                                        new KingIdException(505, activity.getString(R.string.str_getauthen_code));
                                activity.loginCallback.onFailed(error);
                            }
                            return false;
                        }

                        // The exchange runs on a worker thread and reports back through
                        // LoginTask's UI-thread runnables; the spinner covers the wait, and false
                        // keeps the redirect from loading.
                        KingIdAuthenActivity.startLoginThreadOf(activity, authenCode, baseUrl, state, externalId);
                        KingIdAuthenActivity.showProgressDialogOf(activity);
                        return false;
                    } else {
                        activity.finish();

                        if (activity.loginCallback != null) {
                            KingIdException error =
                                    new KingIdException(401, activity.getString(R.string.str_getauthen_code));
                            activity.loginCallback.onFailed(error);
                        }

                        return false;
                    }
                } catch (Exception e) {
                    try {
                        activity.finish();
                        if (activity.loginCallback != null) {
                            KingIdException error =
                                    new KingIdException(401, activity.getString(R.string.str_getauthen_code));
                            activity.loginCallback.onFailed(error);
                        }
                        return false;
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Normal navigation shows the page with a spinner, which onPageFinished or an error
        // callback later dismisses.
        KingIdAuthenActivity.getWebView(activity).setVisibility(View.VISIBLE);
        KingIdAuthenActivity.showProgressDialogOf(activity);
        return true;
    }
}
