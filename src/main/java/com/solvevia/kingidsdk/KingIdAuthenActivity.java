/*
 * Hosts the login WebView. It builds the starting URL from intent extras and sets up the WebView
 * with a JavaScript bridge and AuthenWebViewClient. Static helpers give the client, LoginTask and
 * the result runnables access to its views, dialogs and device helpers. A handled redirect calls
 * startLoginThread, and LoginTask reports back on the UI thread; success also calls
 * saveDeviceLogin. On stop, cookies are flushed and the session cookie is encrypted with a device
 * identifier and stored in a content provider under this app's package name. The login callback is
 * read from the controller config in onCreate, so failures raised earlier reach no callback.
 */
package com.solvevia.kingidsdk;

import kingid.sdk.internal.AppUtils;
import kingid.sdk.internal.Encryptor;
import kingid.sdk.internal.JsBridge;
import kingid.sdk.internal.Reporter;
import kingid.sdk.internal.TrustManagerUtils;
import app.logging.Logger;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * King ID Authentication UI
 */
public class KingIdAuthenActivity extends AppCompatActivity {
    /**
     * Tag used when logging key events.
     */
    public static final String CLASS_NAME = KingIdAuthenActivity.class.getName();
    public WebView webView;
    /**
     * Starting page, empty by default; onCreate appends parameters with '&', so the passed URI is
     * expected to already carry a query. The snackbar action reloads it.
     */
    public String url = "";
    public TextView emptyView;
    /**
     * Set from the config in onCreate and null until then, so every result path checks it first.
     */
    public OnKingIdLoginCallback loginCallback;

    /**
     * Replaced on each showProgressDialog and set to null on dismiss, so only the latest dialog is
     * tracked.
     */
    public ProgressDialog progressDialog;
    /**
     * handleUrl compares each navigation with this; onCreate replaces it with the debug value when
     * the config is in debug mode.
     */
    public String invalidAppUrl = "https://oauth-id.kinghub.vn/sdk/notice/invalidApp";
    /**
     * Shows the last URL seen by handleUrl; goButton loads whatever it holds.
     */
    public TextView urlTextView;
    public Button goButton;
    /**
     * Taken from ACTION_TYPE; values 1 to 5 append a matching type parameter, and the default 0
     * appends none.
     */
    public int actionType;

    /**
     * Passed to AppUtils.getDeviceId wherever a device identifier is needed; replaced by the
     * PACKAGES extra when it is present.
     */
    public ArrayList<String> packageNames = new ArrayList<>();

    /**
     * These static helpers let AuthenWebViewClient, LoginTask and the runnables reach the
     * activity's members; they add no checks, so view getters return null until onCreate has found
     * the views.
     */
    public static TextView getUrlTextView(KingIdAuthenActivity activity) {
        return activity.urlTextView;
    }

    public static WebView getWebView(KingIdAuthenActivity activity) {
        return activity.webView;
    }

    public static void dismissProgressDialogOf(KingIdAuthenActivity activity) {
        activity.dismissProgressDialog();
    }

    public static TextView getEmptyView(KingIdAuthenActivity activity) {
        return activity.emptyView;
    }

    public static void showErrorSnackbarOf(KingIdAuthenActivity activity, String errorMessage, String actionText) {
        activity.showErrorSnackbar(errorMessage, actionText);
    }

    public static void handleSslErrorOf(KingIdAuthenActivity activity, WebView view, SslErrorHandler handler, SslError error) {
        activity.handleSslError(view, handler, error);
    }

    public static String getInvalidAppUrl(KingIdAuthenActivity activity) {
        return activity.invalidAppUrl;
    }

    public static void startLoginThreadOf(KingIdAuthenActivity activity, String authenCode, String baseUrl, String state, String ids) {
        activity.startLoginThread(authenCode, baseUrl, state, ids);
    }

    public static void showProgressDialogOf(KingIdAuthenActivity activity) {
        activity.showProgressDialog();
    }

    public static ArrayList<String> getPackageNames(KingIdAuthenActivity activity) {
        return activity.packageNames;
    }

    public static String getDeviceModelOf(KingIdAuthenActivity activity) {
        return activity.getDeviceModel();
    }

    public static String getAndroidVersionTagOf(KingIdAuthenActivity activity) {
        return activity.getAndroidVersionTag();
    }

    public static void saveDeviceLoginOf(KingIdAuthenActivity activity) {
        activity.saveDeviceLogin();
    }

    public static String getUrl(KingIdAuthenActivity activity) {
        return activity.url;
    }

    /**
     * Orientation comes from the controller when one exists, otherwise full sensor, and is
     * requested before the layout is inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        int orientationMode =
                KingIdController.shared() != null ? KingIdController.shared().orientation() : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        setRequestedOrientation(orientationMode);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viet_id_authen);

        Intent intent = getIntent();
        // Because hasExtra is checked first, the default 1 applies only when ACTION_TYPE is
        // present but not an int.
        if (intent.hasExtra("ACTION_TYPE")) {
            actionType = intent.getIntExtra("ACTION_TYPE", 1);
        }

        // uri_from_user wins over URI when both extras are given.
        if (intent.hasExtra("uri_from_user")) {
            url = intent.getStringExtra("uri_from_user");
        } else if (intent.hasExtra("URI")) {
            url = intent.getStringExtra("URI");
        }

        if (intent.hasExtra("PACKAGES")) {
            packageNames = intent.getStringArrayListExtra("PACKAGES");
        }


        // For example, a URI ending in ?x=1 with ACTION_TYPE 2 becomes ?x=1&type=2.
        if (actionType == 1) {
            url = url.concat("&type=1");
        }
        if (actionType == 2) {
            url = url.concat("&type=2");
        }
        if (actionType == 3) {
            url = url.concat("&type=3");
        }
        if (actionType == 4) {
            url = url.concat("&type=4");
        }
        if (actionType == 5) {
            url = url.concat("&type=5");
        }
        if (intent.hasExtra("ENABLE_LOGIN_APPLE")) {
            // Enable login apple
            boolean enableLoginApple = intent.getBooleanExtra("ENABLE_LOGIN_APPLE", false);
            // Adds appleID=true or appleID=false; an extra that is not a boolean gives false.
            url = url.concat("&appleID=" + enableLoginApple);
        }

        // The Reporter is built and not kept; any effect comes from its constructor.
        new Reporter(this);
        progressDialog = new ProgressDialog(this);
        emptyView = findViewById(R.id.textview_empty);
        webView = findViewById(R.id.webview_login_native);
        urlTextView = findViewById(R.id.textViewUrlLogin);
        goButton = findViewById(R.id.button_go);

        KingIdController.KingIdConfig config = null;
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }
        // This path returns before views are wired or the callback is read, so loginCallback is
        // still null and the caller gets no failure.
        if (config == null) {
            dismissProgressDialog();
            finish();
            if (loginCallback != null) {
                KingIdException error =
                        new KingIdException(101, getString(R.string.str_instance_null));
                loginCallback.onFailed(error);
            }
            return;
        }

        if (config.isDebug()) {
            invalidAppUrl = "https://router-dev.vietid.net/sdk/notice/invalidApp";
        }
        loginCallback = config.getLoginCallback();

        // Must follow the findViewById calls, since setupWebView uses webView and emptyView.
        initWebView();

        // Loads the text field's content, which handleUrl last filled and the user may have
        // edited.
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.loadUrl(urlTextView.getText().toString());
                webView.loadUrl(urlTextView.getText().toString());
            }
        });

    }

    /**
     * Back goes through web history first; at the first page it closes and reports cancel, unless
     * the controller disables exiting.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (KingIdController.shared() != null && KingIdController.shared().isDisableExitLogin()) {
                return;
            }
            finish();
            if (loginCallback != null) {
                loginCallback.onCancel();
            }

        }
    }

    /**
     * Cookies are flushed first so the CookieManager read below returns stored values. The cookie
     * for the debug or production domain is then inserted when the provider returns no row, and
     * updated otherwise.
     */
    @Override
    public void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        CookieManager cookieManager = CookieManager.getInstance();
        String cookieKey = KingIdController.shared().isDebug() ? ".login-test.example" : ".login-service.example";
        String cookie = cookieManager.getCookie(cookieKey);
        // hasCookieSyncProvider is false both when the provider is missing and when it holds no
        // rows, so both cases insert; failures are swallowed.
        if (!hasCookieSyncProvider()) {
            insertCookieSync(cookie);
        } else {
            updateCookieSync(cookie);
        }
        super.onStop();
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    private void eventClickExitAccount(String str) {
        if (str == null || !str.equals("click")) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieKey = KingIdController.shared().isDebug() ? ".vietid.net" : ".kinghub.vn";
        String cookie = cookieManager.getCookie(cookieKey);
    }

    /**
     * Logs each key press, then keeps the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log(CLASS_NAME, "keyCode: " + keyCode + " event: " + event.getAction());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Exceptions are swallowed, including the null dereference from a second call after the field
     * was cleared; the field is always left null.
     */
    public final void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception ignore) {
        }
        progressDialog = null;
    }

    /**
     * Builds a new dialog on each call. Cancelling it with back closes the activity and reports
     * cancel, while touches outside are ignored; any failure to show is swallowed.
     */
    public final void showProgressDialog() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                    if (loginCallback != null) {
                        loginCallback.onCancel();
                    }
                }
            });
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.str_please_wait));
            progressDialog.show();
        } catch (Exception ignore) {
        }
    }

    public final void initWebView() {
        setupWebView();
    }

    /**
     * Applies settings, cookie policy, the bridge, the client and the user agent before loadUrl,
     * so the first request uses them all.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void setupWebView() {
        emptyView.setVisibility(View.GONE);
        // access app cache
        webView.getSettings().setAppCacheEnabled(true);
        // enable image loading
        webView.getSettings().setLoadsImagesAutomatically(true);
        // enable javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // set javascript can open windows automatically
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // content fit with screen size
        webView.getSettings().setLoadWithOverviewMode(true);
        // set use webview wide view port
        webView.getSettings().setUseWideViewPort(true);
        // set cache mode
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // The check is strictly greater than LOLLIPOP, so third-party cookies are enabled from API
        // 22 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
            CookieManager.getInstance().flush();
        }

        // webview chrome client
        webView.setWebChromeClient(new WebChromeClient());
        // enable cookie
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // set client
        webView.addJavascriptInterface(new JsBridge(webView, this), "KingBridgeHandler");
        // Later navigations from the page reach handleUrl through this client; the bridge above is
        // exposed to page scripts as KingBridgeHandler.
        webView.setWebViewClient(new AuthenWebViewClient(this));

        // Keeps the default user agent and appends an SDK marker with a version suffix.
        String currentUserAgent = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(currentUserAgent + " KingIDSDk-Android/" + "2.0.0.4");

        // scrollbar style
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
    }

    /**
     * Proceeds only if the host name matches and every X509 trust manager from TrustManagerUtils
     * accepts the server certificate. Any exception, including a failed check, opens a dialog that
     * offers only cancellation.
     */
    public final void handleSslError(WebView view, final SslErrorHandler handler, SslError error) {
        try {
            // A host-name mismatch is rejected before the trust check, since a trusted certificate
            // issued for another host would otherwise pass.
            if (error.hasError(SslError.SSL_IDMISMATCH)) {
                throw new java.security.cert.CertificateException("Host name mismatch");
            }
            for (TrustManager trustManager : TrustManagerUtils.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                    Bundle bundle = SslCertificate.saveState(error.getCertificate());
                    // Bundle key under which SslCertificate.saveState stores the encoded
                    // certificate; those bytes are re-parsed as X.509 for the trust manager.
                    byte[] bytes = bundle.getByteArray("x509-certificate");
                    X509Certificate x509Certificate = null;
                    if (bytes != null) {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        x509Certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
                    }
                    x509TrustManager.checkServerTrusted(new X509Certificate[]{x509Certificate}, "ECDH_RSA");
                }
            }
            handler.proceed();
        } catch (Exception e) {
            String message;
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            // The message is chosen from the primary error; any other code gets the generic
            // English text.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = "Giấy chứng nhận không hợp lệ.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "Giấy chứng nhận đã hết hạn.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "Máy chủ không hợp lệ.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "Giấy chứng nhận không đáng tin cậy.";
                    break;
                default:
                    message = "SSL Certificate error.";
                    break;
            }
            builder.setTitle("Error");
            builder.setMessage(message);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    handler.cancel();
                }
            });
            // Both dismissal by back and the negative button cancel the handler, so the WebView
            // stops waiting on the load.
            builder.setNegativeButton("Hủy bỏ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Starts a new plain thread for each call, with no guard, so two handled redirects start two
     * exchanges.
     */
    public final void startLoginThread(String authenCode, String baseUrl, String state, String ids) {
        Thread loginThread = new Thread(new LoginTask(this, baseUrl, authenCode, state, ids));
        loginThread.start();
    }

    /**
     * True only when the provider answers with at least one row.
     */
    public final boolean hasCookieSyncProvider() {
        String cookieUri = "content://" + getPackageName() + ".CookieSyncContentProvider/cookie_sync";
        CookieSync cookieSync = queryCookieSync(cookieUri);
        return cookieSync != null;
    }

    /**
     * Encrypts the cookie with the device identifier as the key and writes it with a millisecond
     * timestamp. The update has no selection, so it applies to every row; an empty encrypted
     * result writes nothing, and errors are swallowed.
     */
    public final void updateCookieSync(String cookieString) {
        try {
            cookieString = Encryptor.encrypt(AppUtils.getDeviceId(packageNames, getApplicationContext()), cookieString);
            if (!TextUtils.isEmpty(cookieString)) {
                ContentValues cv = new ContentValues();
                cv.put("value", cookieString);
                cv.put("create_at", System.currentTimeMillis());

                String uriString = "content://" + getPackageName() + ".CookieSyncContentProvider/cookie_sync";
                getContentResolver().update(Uri.parse(uriString), cv, null, null);
                cv.clear();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Same encryption and fields as updateCookieSync, but adds a new row.
     */
    public final void insertCookieSync(String cookieString) {
        try {
            cookieString = Encryptor.encrypt(AppUtils.getDeviceId(packageNames, getApplicationContext()), cookieString);
            if (!TextUtils.isEmpty(cookieString)) {
                ContentValues cv = new ContentValues();
                cv.put("value", cookieString);
                cv.put("create_at", System.currentTimeMillis());

                String uriString = "content://" + getPackageName() + ".CookieSyncContentProvider/cookie_sync";
                getContentResolver().insert(Uri.parse(uriString), cv);
                cv.clear();
            }
        } catch (Exception ignore) {
        }
    }

    public final CookieSync queryCookieSync(String uriString) {
        Cursor cursor = null;
        try {
            // The sort argument carries LIMIT 1 so that only the newest row by id is returned;
            // this relies on the provider passing it straight into its SQL.
            cursor = getContentResolver().query(Uri.parse(uriString), null, null, null, "id DESC LIMIT 1");
            // A missing provider, an empty result or any read error gives null; the cursor is
            // closed on every path.
            if (cursor == null) return null;
            if (!cursor.moveToFirst()) return null;

            CookieSync cookieSync = new CookieSync();
            String cookieString = cursor.getString(cursor.getColumnIndex("value"));
            long createAt = cursor.getLong(cursor.getColumnIndex("create_at"));

            cookieSync.setCookie(cookieString);
            cookieSync.setCreateAt(createAt);

            return cookieSync;
        } catch (Exception ignore) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Called after the success callback has fired, so being offline still reports a 503 failure to
     * the same callback. The signature joins every sent field between two fixed markers and is
     * encrypted before sending; errors are swallowed.
     */
    public final void saveDeviceLogin() {
        if (!AppUtils.isNetworkAvailable(this)) {
            if (loginCallback != null) {
                KingIdException error = new KingIdException(
                        503, getString(R.string.str_network_unavaiable));
                loginCallback.onFailed(error);
            }
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken(this);
        KingIdController.KingIdConfig config = KingIdController.shared().getConfig();
        // Despite its name, packageName holds the device identifier.
        String packageName = AppUtils.getDeviceId(packageNames, getApplicationContext());
        String accessTokenString = accessToken.getAccessToken();
        String clientId = config.getClientId();
        String app = "KingID";
        String time = String.valueOf(System.currentTimeMillis());
        String version = "2.0.0.4";
        String keyVersion = KingIdController.shared().getVersionApp();
        String signature = "CheckSession" + packageName + accessTokenString + clientId + app + time + version + keyVersion + "EndCheckToken";

        try {
            KingIdAuthentication.saveDeviceLogin(packageName, accessTokenString, clientId, app, time, version, keyVersion, Encryptor.encrypt(signature));
        } catch (Exception ignore) {
            // ignore
        }
    }

    /**
     * Produces "MANUFACTURER MODEL RELEASE CODENAME", for example "Maker X1 11 R" when SDK_INT is
     * 30. The codename is found by reflection over VERSION_CODES, and the first field equal to
     * SDK_INT wins. If none matches, the string ends with a space.
     */
    public final String getDeviceModel() {
        StringBuilder builder = new StringBuilder();
        builder.append(Build.MANUFACTURER).append(" ");
        builder.append(Build.MODEL).append(" ");
        builder.append(Build.VERSION.RELEASE).append(" ");
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            try {
                if (field.getInt(null) == Build.VERSION.SDK_INT) {
                    builder.append(field.getName());
                    break;
                }
            } catch (Exception ignore) {
            }
        }
        return builder.toString();
    }

    /**
     * For example, SDK_INT 30 gives "android-30".
     */
    public final String getAndroidVersionTag() {
        int version = Build.VERSION.SDK_INT;
        return "android-" + version;
    }

    public final void showErrorSnackbar(String errorMessage, String actionText) {
        // setDuration(2000) replaces the LENGTH_LONG duration with two seconds.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.layout_native), errorMessage, Snackbar.LENGTH_LONG).setActionTextColor(Color.WHITE).setDuration(2000);

        snackbar.setAction(actionText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action reloads the starting url, and does nothing if it is empty.
                if (!TextUtils.isEmpty(url)) {
                    webView.loadUrl(url);
                }
            }
        });

        snackbar.show();
    }

}
