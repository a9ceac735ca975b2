/*
 * Gives every test the same starting point and helpers. The constructor clears the controller
 * singleton, the last response code and all cookies, then initializes a controller on a fresh host
 * activity with the recording login callback. Screens come from letting the controller start an
 * activity on the host and building that intent with Robolectric. await polls a condition while
 * running the main looper, so posted work and asynchronous results can land.
 */
package com.solvevia.kingidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the tests: a fresh controller, a recording login callback, the page's part. */
public class TestSupport {
    public Application app;
    public Activity host;
    public KingIdController controller;
    public final LoginRecorder login = new LoginRecorder();

    /**
     * Keeps the last token and error and counts every callback, including cancel. The fields are
     * volatile because await polls them while results may arrive from another thread.
     */
    public static class LoginRecorder implements OnKingIdLoginCallback {
        public volatile KingIdTalkAccessToken token;
        public volatile KingIdException error;
        public volatile int calls;

        @Override
        public void onSuccess(KingIdTalkAccessToken token) {
            this.token = token;
            calls++;
        }

        @Override
        public void onFailed(KingIdException e) {
            error = e;
            calls++;
        }

        @Override
        public void onCancel() {
            calls++;
        }
    }

    /**
     * Records results the same way for OnKingIdResponse. Neither field is ever reset, so a reused
     * instance could satisfy a later wait with an old value.
     */
    public static class Response<T> implements OnKingIdResponse<T> {
        public volatile T result;
        public volatile KingIdException error;

        @Override
        public void onSuccess(T result) {
            this.result = result;
        }

        @Override
        public void onFailed(KingIdException e) {
            error = e;
        }
    }

    public TestSupport() {
        // Without clearing these statics, the previous test's controller and response code would
        // leak into this one.
        KingIdController.instance = null;
        KingIdController.lastResponseCode = null;
        CookieManager.getInstance().removeAllCookies(null);
        app = RuntimeEnvironment.getApplication();
        // the controller opens its screens from the host's activity
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Initializing with the host activity lets controller.login start screens that
        // openNextScreen finds on the host's shadow.
        controller = KingIdController.initialized(host, "client-1", "secret-1").setOnKingIdLoginCallback(login);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline. Each round idles the main looper, then sleeps 5 ms so other threads
        // can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public void disconnect() {
        // No active network makes the controller treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    public <T> T openNextScreen(Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Returns null when nothing was started, as after an offline login. Otherwise the intent
        // is built into an activity that is created, started and resumed.
        return intent == null ? null : (T) Robolectric.buildActivity((Class) type, intent).setup().get();
    }

    public KingIdAuthenActivity openLogin() {
        controller.login();
        return openNextScreen(KingIdAuthenActivity.class);
    }

    public static WebViewClient clientOf(android.webkit.WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /** The sign-in page redirects to the base URL with the given query. */
    public void redirect(KingIdAuthenActivity screen, String query) {
        // The base URL followed by /? and the query is what the client treats as the sign-in
        // result.
        clientOf(screen.webView).shouldOverrideUrlLoading(screen.webView, controller.getConfig().getBaseUrl() + "/?" + query);
    }

    /** Signs in as the given account through the sign-in screen. */
    public KingIdTalkAccessToken signIn(String account) throws InterruptedException {
        // Cleared so the wait ends on this sign-in's token. The code c-account and ids account
        // make that account's id appear in user info.
        login.token = null;
        redirect(openLogin(), "code=c-" + account + "&ids=" + account + "&state=s1");
        await(() -> login.token != null);
        return login.token;
    }
}
