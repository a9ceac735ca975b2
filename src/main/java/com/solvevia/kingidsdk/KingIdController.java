/*
 * Keeps one process-wide controller that holds the app's credentials and options in a nested
 * config, opens the authentication screens with a signed request URL, and reads or clears the
 * user's session. initialized must run first: shared() returns that same instance, and nearly
 * every method reads its config and context. The login-style actions build a device-info JSON and
 * an MD5 key over the package name, a timestamp, an app version string and the client secret, then
 * pass a URL from KingIdAuthentication to KingIdAuthenActivity; their failures go to the login
 * callback. User-info and async logout calls run server requests on new threads and report through
 * OnKingIdResponse callbacks. Cookie sync takes the newest encrypted cookie from content providers
 * of this app and of listed packages, stores it locally, decrypts it with the device id and writes
 * it into the WebView CookieManager. getArrayAccount saves a response code statically, and
 * quickLogin needs that code.
 */
package com.solvevia.kingidsdk;

import kingid.sdk.internal.AppUtils;
import kingid.sdk.internal.Encryptor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;
import com.solvevia.kingidsdk.entities.Meta;
import com.solvevia.kingidsdk.entities.ResponseUserInfo;
import com.solvevia.kingidsdk.entities.UserInfo;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is normally created through initialized and reached through shared(); the public
 * constructor also exists, but the login-style methods always read the config of shared(), not of
 * the object they are called on.
 */
public class KingIdController {
    /**
     * Fully qualified class name, used as the Logcat tag for the diagnostic messages below.
     */
    public static final String TAG = KingIdController.class.getName();

    /**
     * Public and mutable singleton slot; initialized fills it only while it is null, so later
     * calls never replace it.
     */
    public static KingIdController instance;
    public KingIdConfig config;
    public static final String VI = "vi";
    public static final String EN = "en";
    /**
     * Set by getArrayAccount from the "code" field of the device-login response and read by
     * quickLogin; it is shared by every instance and stays in place until the next successful
     * parse overwrites it.
     */
    public static String lastResponseCode;
    /**
     * Config dùng để khởi tạo
     * <br/>clientId bắt buộc
     * <br/>clientSecret bắt buộc
     * <br/>debug = true cấu hình máy test hay máy thực để gọi services
     */
    public static class KingIdConfig {
        /**
         * Every provider URI, resource string and activity start in the controller goes through
         * this context.
         */
        public Context context;

        /**
         * Client id
         */
        public String clientId;
        /**
         * Client Secret
         */
        public String clientSecret;
        /**
         * Denote login/logout/synccookie with Kingid server <br/>
         *    - false : connect to production environment <br/>
         *    - true : connect to testing environment <br/>
         */
        public boolean debug = false;
        public boolean disableAuthViaPhone;
        public String baseUrl;
        public OnKingIdLoginCallback loginCallback;
        public OnKingIdSyncCookieCallback syncCookieCallback;
        public ArrayList<String> packageList;
        public String language;
        public boolean disableExitLogin;
        /**
         * Defaults to full-sensor rotation and is returned by the controller's orientation()
         * whenever a config exists.
         */
        public int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

        public boolean enableLoginApple = false;

        /**
         * Static pass-throughs that let code outside the instance read or set config fields; each
         * simply delegates to the matching setter or field.
         */
        public static void applyDebug(KingIdConfig obj, boolean debug) {
            obj.setDebug(debug);
        }

        public static OnKingIdLoginCallback loginCallbackOf(KingIdConfig obj) {
            return obj.loginCallback;
        }

        public static String clientSecretOf(KingIdConfig obj) {
            return obj.clientSecret;
        }

        public static String clientIdOf(KingIdConfig obj) {
            return obj.clientId;
        }

        /**
         * This method gets the laster clientId.
         *
         * @return lastest clientId value.
         */
        public String getClientId() {
            return clientId;
        }

        /**
         * This method sets the laster clientId.
         * @param clientId The value of clientId.
         *
         * @return lastest object.
         */
        public KingIdConfig setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        /**
         * This method sets the list of package name kingids.
         * @param packageList
         *
         * @return lastest object.
         */
        public KingIdConfig setPackageList(ArrayList<String> packageList) {
            this.packageList = packageList;
            return this;
        }

        /**
         * This method gets the list package name.
         * @return packageList
         *
         */
        public ArrayList<String> getPackageList() {
            return packageList;
        }

        /**
         * This method gets the latest clientSecret.
         * @return clientSecret.
         */
        public String getClientSecret() {
            return clientSecret;
        }

        /**
         * This method sets the latest clientSecret.
         * @param clientSecret The value to set to field clientSecret.
         * @return lastest object.
         */
        public KingIdConfig setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        /**
         * This method gets the lastest base url.
         * @return baseUrl.
         */
        public String getBaseUrl() {
            // Rebuilds baseUrl from the debug flag on every call, so a value assigned to the
            // public field directly is overwritten the next time this getter runs.
            baseUrl = debug ? "https://staging.login-test.example" : "https://accounts.login-service.example";
            return baseUrl;
        }

        /**
         * This method gets the latest context.
         * @return context value.
         */
        public Context getContext() {
            return context;
        }

        /**
         * This method sets latest object context.
         * @param context The object to set value.
         * @return latest context object
         */
        public KingIdConfig setContext(Context context) {
            this.context = context;
            return this;
        }

        public OnKingIdLoginCallback getLoginCallback() {
            return loginCallback;
        }

        public OnKingIdSyncCookieCallback getSyncCookieCallback() {
            return syncCookieCallback;
        }

        public KingIdConfig setLoginCallback(OnKingIdLoginCallback loginCallback) {
            this.loginCallback = loginCallback;
            return this;
        }

        public KingIdConfig setSyncCookieCallback(OnKingIdSyncCookieCallback syncCookieCallback) {
            this.syncCookieCallback = syncCookieCallback;
            return this;
        }

        public String getLanguage() {
            return language;
        }

        public KingIdConfig setLanguage(String language) {
            this.language = language;
            return this;
        }

        public boolean isDisableAuthViaPhone() {
            return disableAuthViaPhone;
        }

        public KingIdConfig setDisableAuthViaPhone(boolean disableAuthViaPhone) {
            this.disableAuthViaPhone = disableAuthViaPhone;
            return this;
        }

        public KingIdConfig setEnableLoginApple(boolean enableLoginApple) {
            this.enableLoginApple = enableLoginApple;
            return this;
        }

        public boolean isDebug() {
            return debug;
        }

        public boolean isDisableExitLogin() {
            return disableExitLogin;
        }

        public void setDisableExitLogin(boolean disableExitLogin) {
            this.disableExitLogin = disableExitLogin;
        }

        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public boolean isEnableLoginApple() {
            return enableLoginApple;
        }

        /**
         * Sets whether the testing environment is used.
         * @param debug The value to assign to field debug.
         */
        public final void setDebug(boolean debug) {
            this.debug = debug;
        }
    }

    /**
     * Builds a fresh config with production mode; it does not register itself as the shared
     * instance.
     */
    public KingIdController(Context context, String clientId, String clientSecret) {
        config = new KingIdConfig();
        config.setContext(context)
                .setClientId(clientId)
                .setClientSecret(clientSecret);
        config.setDebug(false);
    }

    /**
     *
     * @param context Required, context object.<br/>
     * @param clientId Required, client id
     * @param clientSecret Required, client secret
     * @return Object KingIdController
     */
    public static KingIdController initialized(@NonNull Context context, @NonNull String clientId, @NonNull String clientSecret) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one aborts setup with a
        // NullPointerException carrying a localized message.
        if (TextUtils.isEmpty(clientId)) {
            throw new NullPointerException(context.getString(R.string.str_error_clientid_empty));
        }

        if (TextUtils.isEmpty(clientSecret)) {
            throw new NullPointerException(context.getString(R.string.str_error_clientsecret_empty));
        }

        // Loads the native library on every call; System.loadLibrary does nothing more once the
        // library is already loaded in the process.
        System.loadLibrary("kingid_authen");

        // Only the first successful call creates the instance, so later calls with a different id
        // or secret still get the original credentials.
        if (KingIdController.instance == null) {
            KingIdController.instance = new KingIdController(context, clientId, clientSecret);
        }

        // Rebuilds the config if it was cleared with setConfig(null), using the credentials from
        // this call.
        if (KingIdController.instance.config == null) {
            KingIdController.instance.config = new KingIdConfig();
            KingIdController.instance.config.setContext(context)
                    .setClientId(clientId)
                    .setClientSecret(clientSecret);
            KingIdController.instance.config.setDebug(false);
        }

        return KingIdController.instance;
    }

    /**
     * Returns null until initialized has run.
     */
    public static KingIdController shared() {
        return instance;
    }

    // region: API to check
    /**
     * Checks whether a non-empty access token is stored locally.
     * @return Boolean
     */
    public boolean checkTokenOnLocal() {
        // Only a stored token with a non-empty access token string counts; this checks local
        // storage and does not contact the server.
        AccessToken token = AccessToken.getCurrentAccessToken(config.getContext());
        if (token != null) {
            return !TextUtils.isEmpty(token.getAccessToken());
        }
        return false;
    }

    /**
     * This function will send local token to Kingid Server to verify the user <br/>
     * @param callback
     * <br/>OnKingIdResponse<UserInfo> callback<br/>
     * <br/>     - onSuccess returns the user info
     */
    public void checkTokenOnServer(final OnKingIdResponse<UserInfo> callback) {
        // With a usable token, verification is delegated to the asynchronous
        // getUserInfo(callback); without one, the failure is reported at once on the calling
        // thread with code 404.
        AccessToken token = AccessToken.getCurrentAccessToken(config.getContext());
        if (token != null) {
            String accessToken = token.getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                getUserInfo(callback);
                return;
            }
        }

        if (callback != null) {
            callback.onFailed(new KingIdException(404, getContext().getString(R.string.str_user_not_logged_in)));
        }
    }

    // endregion

    public static String getBluetoothName(Context context){
        // Without the BLUETOOTH permission the name is "", and getDeviceInfo then falls back to
        // Build.MODEL.
        if (!hasBluetoothPermission(context)){
            return "";
        }

        String name = "";
        try {
            // getDefaultAdapter returns null on devices without Bluetooth; the resulting exception
            // is swallowed and "" is returned.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            name = mBluetoothAdapter.getName();
        }catch (Exception e){

        }

        return name;
    }

    /**
     * Checks only the legacy BLUETOOTH permission.
     */
    public static boolean hasBluetoothPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Static accessor used from the anonymous Runnables so they can read the config of the
     * enclosing controller.
     */
    public static KingIdConfig configOf(KingIdController obj) {
        return obj.config;
    }

    // region: API to login/logout
    /**
     * This method will opens the login screen
     */
    public void login() {

        // The config is taken from the shared instance, not from this object; if there is no
        // shared instance or it has no config, the call only logs and returns.
        KingIdController controller = KingIdController.shared();

        KingIdConfig config = null;
        if (controller != null) {
            config = controller.getConfig();
        }

        if (config == null) {
            Log.d(TAG, "Instance of kingidcontroller is null.");
            return;
        }

        // When offline, the login callback, if set, gets code 503 and no screen opens.
        if (!AppUtils.isNetworkAvailable(getContext())) {
            if (KingIdConfig.loginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                KingIdConfig.loginCallbackOf(config).onFailed(ex);
            }
            return;
        }

        // Any exception in this block, whether from URL encoding, building the URL or starting the
        // activity, reaches the login callback as code 400 with the network-error text.
        try {
            Intent intent = new Intent(config.getContext(), KingIdAuthenActivity.class);

            // ACTION_TYPE selects the screen flow in KingIdAuthenActivity: 1 here, and 2, 3 and 4
            // in changePassword, updateMobile and loginWithApple. Only this path also passes the
            // Apple-login flag.
            intent.putExtra("ACTION_TYPE", 1);
            intent.putExtra("ENABLE_LOGIN_APPLE", config.isEnableLoginApple());

            String deviceInfo = getDeviceInfo();
            String version_app = "2.0.0.4";

            String clientId = KingIdConfig.clientIdOf(config);
            String clientSecret = KingIdConfig.clientSecretOf(config);

            // Wall-clock milliseconds as a decimal string; the same value goes both into the key
            // and into the URL.
            String timestamp = String.valueOf(System.currentTimeMillis());
            String packageName = getContext().getPackageName();
            // Fields are joined with underscores before hashing: package "com.example.app",
            // timestamp "123", version "V" and secret "S" hash the text "com.example.app_123_V_S".
            String key = md5(packageName +"_"+timestamp+"_"+version_app+"_"+clientSecret);

            // Device info is URL-encoded as UTF-8 before it is handed over; the language comes
            // from the shared config and may be null if it was never set.
            String url = KingIdAuthentication.login(
                    clientId,
                    config.isDisableAuthViaPhone(),
                    AppUtils.getAppInfo(getContext()),
                    config.isDebug(),
                    shared().getConfig().getLanguage(),
                    URLEncoder.encode(deviceInfo, "UTF-8"),
                    version_app,
                    timestamp,
                    clientSecret,
                    packageName,
                    key);

            // KingIdAuthenActivity reads the finished request URL under the "URI" extra.
            intent.putExtra("URI", url);
            config.getContext().startActivity(intent);
        } catch (Exception e) {
            // Exceptions are reported only when a login callback is registered; otherwise they are
            // dropped silently.
            if (KingIdConfig.loginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(400, getContext().getString(R.string.str_network_err));
                KingIdConfig.loginCallbackOf(config).onFailed(ex);
            }
        }
    }

    /**
     * Follows the same steps as login with ACTION_TYPE 2, and builds its URL with the same
     * KingIdAuthentication.login call; results and failures go through the login callback.
     */
    public void changePassword() {

        KingIdController controller = KingIdController.shared();

        KingIdConfig config = null;
        if (controller != null) {
            config = controller.getConfig();
        }

        if (config == null) {
            Log.d(TAG, "Instance of kingidcontroller is null.");
            return;
        }

        if (!AppUtils.isNetworkAvailable(getContext())) {
            if (KingIdConfig.loginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                KingIdConfig.loginCallbackOf(config).onFailed(ex);
            }
            return;
        }

        try {
            Intent intent = new Intent(config.getContext(), KingIdAuthenActivity.class);

            // Flow code 2 tells KingIdAuthenActivity which screen to run.
            intent.putExtra("ACTION_TYPE", 2);

            String deviceInfo = getDeviceInfo();
            String version_app = "2.0.0.4";

            String clientId = KingIdConfig.clientIdOf(config);
            String clientSecret = KingIdConfig.clientSecretOf(config);

            String timestamp = String.valueOf(System.currentTimeMillis());
            String packageName = getContext().getPackageName();
            String key = md5(packageName +"_"+timestamp+"_"+version_app+"_"+clientSecret);

            String url = KingIdAuthentication.login(
                    clientId,
                    config.isDisableAuthViaPhone(),
                    AppUtils.getAppInfo(getContext()),
                    config.isDebug(),
                    shared().getConfig().getLanguage(),
                    URLEncoder.encode(deviceInfo, "UTF-8"),
                    version_app,
                    timestamp,
                    clientSecret,
                    packageName,
                    key);
            intent.putExtra("URI", url);
            config.getContext().startActivity(intent);
        } catch (Exception e) {
            if (KingIdConfig.loginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(400, getContext().getString(R.string.str_network_err));
                KingIdConfig.loginCallbackOf(config).onFailed(ex);
            }
        }
    }

    /**
     * Follows the same steps as login with ACTION_TYPE 3; errors are reported to the login
     * callback with codes 503 and 400.
     */
    public void updateMobile() {

        KingIdController controller = KingIdController.shared();

        KingIdConfig config = null;
        if (controller != null) {
            config = controller.getConfig();
        }

        if (config == null) {
            Log.d(TAG, "Instance of kingidcontroller is null.");
            return;
        }

        if (!AppUtils.isNetworkAvailable(getContext())) {
            if (KingIdConfig.loginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                KingIdConfig.loginCallbackOf(config).onFailed(ex);
            }
            return;
        }

        try {
            Intent intent = new Intent(config.getContext(), KingIdAuthenActivity.class);

            // Flow code 3 tells KingIdAuthenActivity which screen to run.
            intent.putExtra("ACTION_TYPE", 3);

            String deviceInfo = getDeviceInfo();
            String version_app = "2.0.0.4";

            String clientId = KingIdConfig.clientIdOf(config);
            String clientSecret = KingIdConfig.clientSecretOf(config);

            String timestamp = String.valueOf(System.currentTimeMillis());
            String packageName = getContext().getPackageName();
            String key = md5(packageName +"_"+timestamp+"_"+version_app+"_"+clientSecret);

            String url = KingIdAuthentication.login(
                    clientId,
                    config.isDisableAuthViaPhone(),
                    AppUtils.getAppInfo(getContext()),
                    config.isDebug(),
                    shared().getConfig().getLanguage(),
                    URLEncoder.encode(deviceInfo, "UTF-8"),
                    version_app,
                    timestamp,
                    clientSecret,
                    packageName,
                    key);
            intent.putExtra("URI", url);
            config.getContext().startActivity(intent);
        } catch (Exception e) {
            if (KingIdConfig.loginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(400, getContext().getString(R.string.str_network_err));
                KingIdConfig.loginCallbackOf(config).onFailed(ex);
            }
        }
    }

    /**
     * Follows the same steps as login with ACTION_TYPE 4, but does not pass the ENABLE_LOGIN_APPLE
     * extra.
     */
    public void loginWithApple() {

        KingIdController controller = KingIdController.shared();

        KingIdConfig config = null;
        if (controller != null) {
            config = controller.getConfig();
        }

        if (config == null) {
            Log.d(TAG, "Instance of kingidcontroller is null.");
            return;
        }

        if (!AppUtils.isNetworkAvailable(getContext())) {
            if (KingIdConfig.loginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                KingIdConfig.loginCallbackOf(config).onFailed(ex);
            }
            return;
        }

        try {
            Intent intent = new Intent(config.getContext(), KingIdAuthenActivity.class);

            // Flow code 4 tells KingIdAuthenActivity which screen to run.
            intent.putExtra("ACTION_TYPE", 4);

            String deviceInfo = getDeviceInfo();
            String version_app = "2.0.0.4";

            String clientId = KingIdConfig.clientIdOf(config);
            String clientSecret = KingIdConfig.clientSecretOf(config);

            String timestamp = String.valueOf(System.currentTimeMillis());
            String packageName = getContext().getPackageName();
            String key = md5(packageName +"_"+timestamp+"_"+version_app+"_"+clientSecret);

            String url = KingIdAuthentication.login(
                    clientId,
                    config.isDisableAuthViaPhone(),
                    AppUtils.getAppInfo(getContext()),
                    config.isDebug(),
                    shared().getConfig().getLanguage(),
                    URLEncoder.encode(deviceInfo, "UTF-8"),
                    version_app,
                    timestamp,
                    clientSecret,
                    packageName,
                    key);
            intent.putExtra("URI", url);
            config.getContext().startActivity(intent);
        } catch (Exception e) {
            if (KingIdConfig.loginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(400, getContext().getString(R.string.str_network_err));
                KingIdConfig.loginCallbackOf(config).onFailed(ex);
            }
        }
    }

    /**
     * Fetches the accounts known for this device, runs the request on the calling thread and
     * returns the response's "data" array; every failure path returns an empty array instead of
     * null.
     */
    public JSONArray getArrayAccount(){

        if(AppUtils.isNetworkAvailable(getContext())){

            // The device id is derived by AppUtils from the package list and context, so it
            // depends on setListPackageProvider having been called.
            String device_id = AppUtils.getDeviceId(config.getPackageList(),config.getContext());
            String clientId = KingIdConfig.clientIdOf(config);
            // The parts are joined without separators, and the constant is part of the hashed
            // text: id "D" and client "C" hash "DC" followed by that constant.
            String key = md5(device_id+clientId+"DEVICE_LOGIN_SALT");

            String listData = KingIdAuthentication.getDeviceLogin(device_id,clientId,key);

            // An empty or null response yields an empty array and leaves lastResponseCode
            // unchanged.
            if(TextUtils.isEmpty(listData)) return new JSONArray();

            try {
                JSONObject object = new JSONObject(listData);
                // The code is saved before "data" is read, so a response with "code" but without
                // "data" still updates lastResponseCode and then returns an empty array.
                lastResponseCode = object.getString("code");
                return object.getJSONArray("data");
            } catch (JSONException ignored) { }
        }else{
            // Offline, the login callback, if set, gets 503 and an empty array is returned.
            if (KingIdConfig.loginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                KingIdConfig.loginCallbackOf(config).onFailed(ex);
            }
        }

        return new JSONArray();
    }

    /**
     * Returns the host app's versionName, or "" if the package lookup fails.
     */
    public String getVersionApp(){
        String version = "";
        try {
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(),0).versionName;
        }catch (PackageManager.NameNotFoundException ignored){}
        return version;
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset; it
     * returns "" only if MD5 is unavailable.
     */
    public String md5(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data.getBytes());
            byte[] arr = md.digest();
            StringBuffer hexString = new StringBuffer();
            // Each of the 16 digest bytes becomes two hex digits, so byte -1 gives "ff" and byte
            // 10 gives "0a", and the result is always 32 characters long.
            for (byte i : arr)
                hexString.append(String.format("%02x", i));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    /**
     * This method notifies the Kingid server that the user's session has ended and clears the cookies and data.
     */
    public void logout() {
        // Calls the server on the calling thread first, then clears WebView cookies, the stored
        // token and local data no matter what the server returned.
        KingIdAuthentication.logout(config.isDebug());
        clearCookies(getContext());
        AccessToken.setAccessToken(config.getContext(), null);
        AppUtils.clearLocalData(getContext());
    }

    /**
     * Local state is cleared at once on the calling thread; only the server call runs in the
     * background, so the local logout has already happened even when the callback reports failure.
     */
    public void logoutAsync(final OnKingIdResponse<String> callback) {
        clearCookies(getContext());
        AccessToken.setAccessToken(config.getContext(), null);
        AppUtils.clearLocalData(getContext());
        // The callback runs on this new thread, not on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = KingIdAuthentication.logout(configOf(KingIdController.this).isDebug());
                // Any non-empty server reply counts as success; an empty or null reply gives code
                // 404.
                if (!TextUtils.isEmpty(result)) {
                    if (callback != null) {
                        callback.onSuccess("Logout successfully.");
                    }
                } else {
                    if (callback != null) {
                        KingIdException ex = new KingIdException(404, getContext().getString(R.string.str_userlogout_failed));
                        callback.onFailed(ex);
                    }
                }
            }
        }).start();
    }

    /**
     * To sync Kingid cookie to the container
     */
    public void syncCookie() {
        // Both a sync callback and a package list are required; without either one the call only
        // logs and returns without notifying anyone.
        if (config.getSyncCookieCallback() == null) {
            Log.d(TAG, "OnKingIdSyncCookieCallback of KingIDController is null.");
            return;
        }

        // The package list names the other apps whose providers are read, and it is also an input
        // to the device id used for decryption.
        if (config.getPackageList() == null) {
            Log.d(TAG, "List package content provider of KingIDController is null.");
            return;
        }

        // If no provider returned a record, the freshly constructed CookieSync is the one checked
        // below.
        CookieSync cookieSync = new CookieSync();
        ArrayList<CookieSync> lst = collectCookieSyncs();
        if (lst.size() > 0) {
            cookieSync = lst.get(0);
            // Picks the record with the largest createAt; because the test is >=, a tie goes to
            // the later entry, so values 100, 200, 200 select the third.
            for (int i = 0; i < lst.size(); ++i) {
                if (lst.get(i).getCreateAt() >= cookieSync.getCreateAt()) {
                    cookieSync = lst.get(i);
                }
            }
        }

        // A missing cookie ends the sync with code 106 before anything is written.
        if (TextUtils.isEmpty(cookieSync.getCookie())) {
            config.getSyncCookieCallback().onFailed(
                    new KingIdException(106, config.getContext().getString(R.string.str_sync_cookie_err_invalid)));
            return;
        }

        // The chosen value, still encrypted, is copied into this app's own provider, through an
        // insert if the provider has no row and an update otherwise; this happens even if
        // decryption fails later.
        if (!hasLocalCookieSync()) {
            insertCookieSync(cookieSync.getCookie());
        }
        else {
            updateCookieSync(cookieSync.getCookie());
        }

        try {
            CookieManager manager = CookieManager.getInstance();
            String url = config.isDebug() ? ".login-test.example" : ".login-service.example";
            // The decryption key is the device id, so the data only decrypts when the device id
            // matches the one used to encrypt it.
            String str = Encryptor.decrypt(AppUtils.getDeviceId(config.getPackageList(), config.getContext()), cookieSync.getCookie());
            if (!TextUtils.isEmpty(str)) {
                // Known auth cookies are blanked first, so stale session values do not stay next
                // to the new ones.
                clearAuthCookies();

                // The decrypted text is split on ';', and each piece is set as its own cookie on
                // the auth domain: "a=1;b=2" makes two setCookie calls.
                String arr[] = str.split(";");
                for (String s : arr) {
                    manager.setCookie(url, s);
                }

                // Success is reported right after the cookies are set; the CookieManager is not
                // flushed here.
                config.getSyncCookieCallback().onSuccess(true);
            }
            else {
                config.getSyncCookieCallback().onFailed(new KingIdException(106,
                        config.getContext().getString(R.string.str_sync_cookie_err_invalid)));
            }
        } catch (Exception e) {
            // Any exception from decryption or the cookie writes is reported as code 107.
            config.getSyncCookieCallback().onFailed(new KingIdException(107,
                    config.getContext().getString(R.string.str_sync_cookie_err_decrypt)));
        }
    }

    /**
     * Fetches the user profile on a new thread and reports to the callback on that thread; with no
     * usable stored token it fails at once on the calling thread with code 500.
     */
    public void getUserInfo(final OnKingIdResponse<UserInfo> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken(config.getContext());
        if (token != null) {
            final String accessToken = token.getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ResponseUserInfo info;
                        String raw = KingIdAuthentication.getUserInfo(accessToken, configOf(KingIdController.this).isDebug());
                        info = ResponseUserInfo.convertToObj(raw);
                        // A null response object or a missing meta means the reply could not be
                        // used, and the callback gets 404.
                        if (info != null && info.getMeta() != null) {
                            if (info.getMeta().getSignal() != 1) {
                                if (callback != null) {
                                    String message = configOf(KingIdController.this).getContext().getString(R.string.str_getuserinfo_failed);
                                    int code = 404;
                                    // Starts from the generic message and 404, then takes the
                                    // server's message and error code; if reading either throws,
                                    // the values read so far are kept.
                                    try {
                                        message = info.getMeta().getMessage();
                                        code = info.getMeta().getErrorCode();
                                    } catch (Exception e) {
                                        // keep the values read so far
                                    }
                                    KingIdException ex = new KingIdException(code, message);
                                    callback.onFailed(ex);
                                }
                                return;
                            }

                            if (callback != null) {
                                // A success signal without a user object still counts as failure
                                // with 404.
                                if (info.getUserInfo() != null) {
                                    callback.onSuccess(info.getUserInfo());
                                }
                                else {
                                    KingIdException ex = new KingIdException(
                                            404, getContext().getString(R.string.str_getuserinfo_failed));
                                    callback.onFailed(ex);
                                }
                            }
                        } else {
                            if (callback != null) {
                                KingIdException ex = new KingIdException(404, getContext().getString(R.string.str_getuserinfo_failed));
                                callback.onFailed(ex);
                            }
                        }
                    }

                }).start();
                return;
            }
        }

        // Reached only when there is no token or the token string is empty.
        if (callback != null) {
            callback.onFailed(
                    new KingIdException(500, getContext().getString(R.string.str_token_invalid)));
        }

    }

    /**
     * Blocking version: the request runs on the calling thread. With no usable token it returns an
     * empty ResponseUserInfo with no meta, so callers must check getMeta() for null.
     */
    public ResponseUserInfo getUserInfo() {
        AccessToken token = AccessToken.getCurrentAccessToken(config.getContext());
        ResponseUserInfo responseUserInfo = new ResponseUserInfo();
        if (token != null) {
            String accessToken = token.getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                String res = KingIdAuthentication.getUserInfo(accessToken, config.isDebug());
                responseUserInfo = ResponseUserInfo.convertToObj(res);
                if (responseUserInfo != null && responseUserInfo.getMeta() != null) {
                    // A server failure signal or a missing user is returned as parsed, so the
                    // caller checks the signal itself.
                    if (responseUserInfo.getMeta().getSignal() != 1 || responseUserInfo.getUserInfo() == null) {
                        return responseUserInfo;
                    }
                    responseUserInfo.getMeta().setSignal(1);
                    responseUserInfo.getMeta().setMessage(responseUserInfo.getMeta().getMessage());
                    responseUserInfo.setUserInfo(responseUserInfo.getUserInfo());
                } else {
                    // An unusable reply becomes a response with signal 0, and the raw text goes
                    // into the message for diagnosis.
                    responseUserInfo = new ResponseUserInfo();
                    Meta meta = new Meta();
                    meta.setSignal(0);
                    meta.setMessage(res);
                    responseUserInfo.setMeta(meta);
                    responseUserInfo.setUserInfo(null);
                }
            }
        }

        return responseUserInfo;
    }

    public KingIdConfig getConfig() {
        return config;
    }

    public void setConfig(KingIdConfig config) {
        this.config = config;
    }

    /**
     * Sets the login callback.
     * @param callback login callback
     *
     * @return KingIdController
     */
    public KingIdController setOnKingIdLoginCallback(OnKingIdLoginCallback callback) {
        config.setLoginCallback(callback);
        return this;
    }

    /**
     * Sets the sync cookies callback.
     * @param callback sync cookies callback
     *
     * @return KingIdController
     */
    public KingIdController setOnKingIdSyncCookieCallback(OnKingIdSyncCookieCallback callback){
        config.setSyncCookieCallback(callback);
        return this;
    }

    /**
     * To set list app package
     *
     * @param packageList Array package name <br/>
     */
    public KingIdController setListPackageProvider(ArrayList<String> packageList) {
        config.setPackageList(packageList);
        return this;
    }

    /**
     * To return the current context
     * @return Context
     */
    public Context getContext() {
        // The only context getter that tolerates a null config; most other members dereference
        // config directly.
        return config == null ? null : config.getContext();
    }

    /**
     * This method sets display language
     *
     * @param lang 1. vi <br/>
     *             2. en <br/>
     *
     * @return KingIdController
     */
    public KingIdController setLanguageDisplay(String lang) {
        // Stores the language code that later request URLs carry, then sets that locale on the
        // context's resources configuration.
        config.setLanguage(lang);

        Locale myLocale = new Locale(lang);
        Resources res = getContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Configuration.setLocale exists from API 17; older builds assign the public locale field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(myLocale);
        } else {
            conf.locale = myLocale;
        }

        // From API 24 a configuration context is built from the changed configuration; older
        // builds push the configuration into the shared Resources with updateConfiguration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getContext().createConfigurationContext(conf);
        } else {
            res.updateConfiguration(conf, dm);
        }
        return this;
    }

    /**
     * This method disables the login via phone number
     *
     * @param value true : Disable<br/>
     *              false : Enable
     *
     * @return KingIdController
     */
    public KingIdController setDisableAuthViaPhone(boolean value) {
        config.setDisableAuthViaPhone(value);
        return this;
    }

    /**
     * Returns false when config is null instead of throwing.
     */
    public boolean isDebug(){
        return config != null && config.isDebug();
    }

    public KingIdController setDebug(boolean debug){
        KingIdConfig.applyDebug(config, debug);
        return this;
    }

    public boolean isDisableExitLogin() {
        return config != null && config.isDisableExitLogin();
    }

    /**
     * Sets cancelproperty for popup login
     *
     * @param value true : disable<br/>
     *              false: enable
     *
     * @return KingIdController
     */
    public KingIdController setDisableExitLogin(boolean value) {
        config.setDisableExitLogin(value);
        return this;
    }

    /**
     * Add button login with apple id
     * @param enable true/false: enable features
     * @return KingIdController class
     */
    public KingIdController isEnableLoginApple(boolean enable){
        config.setEnableLoginApple(enable);
        return this;
    }

    /**
     * Returns 0 when no config exists; otherwise the stored value, full-sensor by default.
     */
    public int orientation() {
        return config == null ?
            0 : config.getOrientation();
    }

    public KingIdController setOrientation(int orientation) {
        config.setOrientation(orientation);
        return this;
    }

    /**
     * The stId argument wins over kingAccount when both are non-empty; if both are empty, an empty
     * account id is sent.
     */
    public void quickLogin(String stId, String kingAccount) {
        String accountId = "";

        // TextUtils.isEmpty treats null and "" alike here.
        if(!TextUtils.isEmpty(stId))
            accountId = stId;
        else if (!TextUtils.isEmpty(kingAccount))
            accountId = kingAccount;

        try {

            Intent intent = new Intent(config.getContext(), KingIdQuickLoginActivity.class);
            // Needs the code that getArrayAccount stored; before a successful account fetch, this
            // path fails with code 300 instead of opening KingIdQuickLoginActivity.
            if(!TextUtils.isEmpty(lastResponseCode)){
                intent.putExtra("URI",
                        KingIdAuthentication.quickLogin(
                                AppUtils.getDeviceId(config.getPackageList(), config.getContext()),
                                getConfig().getClientId(),
                                accountId,
                                lastResponseCode,
                                String.valueOf(System.currentTimeMillis()),
                                config.isDebug())
                );
                config.getContext().startActivity(intent);
            }else{
                // This branch calls the login callback without checking it for null; the exception
                // that results is caught below and reported as 400, and with no callback it is
                // dropped.
                KingIdException ex = new KingIdException(300, "Dose not has code !");
                KingIdConfig.loginCallbackOf(config).onFailed(ex);
            }
        } catch (Exception e) {
            if (KingIdConfig.loginCallbackOf(config) != null) {
                KingIdException ex = new KingIdException(400, getContext().getString(R.string.str_network_err));
                KingIdConfig.loginCallbackOf(config).onFailed(ex);
            }
        }

    }

    // endregion

    // region: helpers

    /**
     * Builds the device description sent with the authentication request.
     * @return JSON string
     */
    public final String getDeviceInfo() {
        // Produces a JSON object with device_id, device_model, os_platform and version_app; if a
        // put fails, the keys added so far are still returned.
        JSONObject item = new JSONObject();
        String device_id = AppUtils.getDeviceId(config.getPackageList(), config.getContext());
        String device_model = getBluetoothName(getContext());
        String os_platform = "android";
        try {
            item.put("device_id", device_id);
            // The Bluetooth adapter name is used as the model when available; otherwise
            // Build.MODEL is used.
            item.put("device_model", TextUtils.isEmpty(device_model) ? Build.MODEL : device_model);
            item.put("os_platform", os_platform);
            item.put("version_app", getVersionApp());
        } catch (Exception ignored) { }
        return item.toString();
    }

    public final void clearCookies(Context context) {
        // From API 22 the asynchronous removeAllCookies (with no completion callback) plus flush
        // is used; older builds use the deprecated CookieSyncManager sequence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // On old builds the sync manager must exist before cookies change, and stopSync and
            // sync push the deletions to storage.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Blanks only five named cookies on the auth domain that matches the debug flag, leaving other
     * cookies in place.
     */
    public final void clearAuthCookies() {
        String url = config.isDebug() ? ".login-test.example" : ".login-service.example";
        CookieManager manager = CookieManager.getInstance();
        manager.setCookie(url, "DI=");
        manager.setCookie(url, "sessionId=");
        manager.setCookie(url, "VID_CHOOSER=");
        manager.setCookie(url, "VID_AS=");
        manager.setCookie(url, "cb=");
    }

    /**
     * Updates every row of this app's cookie_sync provider (the selection is null) with the value
     * and the current time; an empty cookie is ignored and every exception is swallowed.
     */
    public final void updateCookieSync(String cookie) {
        String uri = "";
        try {
            if (!TextUtils.isEmpty(cookie)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("value", cookie);
                contentValues.put("create_at", System.currentTimeMillis());

                // The provider authority is this app's package name followed by
                // ".CookieSyncContentProvider", the same scheme used for the other packages.
                uri = "content://" + config.getContext().getPackageName() + ".CookieSyncContentProvider/cookie_sync";
                config.getContext().getContentResolver().update(Uri.parse(uri), contentValues, null, null);
                contentValues.clear();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Adds a row holding the value and the current time in milliseconds to this app's provider; an
     * empty cookie is ignored and every exception is swallowed.
     */
    public final void insertCookieSync(String cookie) {
        String uri = "";
        try {
            if (!TextUtils.isEmpty(cookie)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("value", cookie);
                contentValues.put("create_at", System.currentTimeMillis());

                uri = "content://" + config.getContext().getPackageName() + ".CookieSyncContentProvider/cookie_sync";
                config.getContext().getContentResolver().insert(Uri.parse(uri), contentValues);
                contentValues.clear();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Checks only this app's provider; a failed or empty query counts as having no record.
     */
    public final boolean hasLocalCookieSync() {
        String uri = "content://" + config.getContext().getPackageName() + ".CookieSyncContentProvider/cookie_sync";
        CookieSync entity = queryCookieSync(uri);
        return entity != null;
    }

    /**
     * Gathers at most one record per provider: this app's own first, then one for each listed
     * package, in list order, which also decides ties in syncCookie.
     */
    public final ArrayList<CookieSync> collectCookieSyncs() {
        ArrayList<CookieSync> lst = new ArrayList<>();
        String uri = "content://" + config.getContext().getPackageName() + ".CookieSyncContentProvider/cookie_sync";
        CookieSync entity = queryCookieSync(uri);
        if (entity != null) {
            lst.add(entity);
        }

        // Without a package list only this app's own record can be returned.
        if (config.getPackageList() != null) {
            for (String packageName : config.getPackageList()) {
                uri = "content://"+ packageName + ".CookieSyncContentProvider/cookie_sync";
                entity = queryCookieSync(uri);
                if (entity != null) {
                    lst.add(entity);
                }
            }
        }

        return lst;
    }

    /**
     * Returns the row with the highest id, or null when the provider is missing, returns no rows
     * or throws.
     */
    public final CookieSync queryCookieSync(String URI) {
        Cursor cursor = null;
        try {
            // The sort argument asks the provider for id descending and limit 1, so only the
            // newest row is read.
            cursor = config.getContext().getContentResolver().query(
                    Uri.parse(URI), null, null, null, "id DESC LIMIT 1");
            // A null cursor means no provider answered at that URI.
            if (cursor == null) return null;

            // getColumnIndex returns -1 for a missing column, and the exception that follows is
            // turned into null by the catch below.
            if (cursor.moveToFirst()) {
                CookieSync entity = new CookieSync();
                entity.setCookie(cursor.getString(cursor.getColumnIndex("value")));
                entity.setCreateAt(cursor.getLong(cursor.getColumnIndex("create_at")));

                return entity;
            }
        } catch (Exception ex) {
            return null;
        } finally {
            // The cursor is closed on every path, including the early returns inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    // endregion

}
