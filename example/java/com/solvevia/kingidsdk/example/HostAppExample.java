/*
 * A host activity registers a login callback and starts a sign-in; the test then builds the
 * sign-in screen from the intent that login started and drives its WebViewClient with a redirect
 * built from the controller's base URL. The callback writes its outcome into the static result
 * field, and the test idles the main looper until that field is set or about five seconds pass. It
 * then prints the user info and the local token check after logout. initialized must run before
 * shared() is used.
 */
package com.solvevia.kingidsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.solvevia.kingidsdk.KingIdAuthenActivity;
import com.solvevia.kingidsdk.KingIdController;
import com.solvevia.kingidsdk.KingIdException;
import com.solvevia.kingidsdk.OnKingIdLoginCallback;
import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;
import com.solvevia.kingidsdk.entities.ResponseUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app signing its user in, run under Robolectric: mvn -B test -Dtest=HostAppExample
 * Robolectric's WebView loads no page, so the example plays the sign-in page's redirect itself.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    /**
     * Set by whichever callback method runs and stays null when none runs; volatile, so a write
     * from any thread is seen by the polling loop.
     */
    static volatile String result;

    /** The host's screen: starts the library and asks for a sign-in. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            KingIdController.initialized(this, "example-client", "example-secret")
                    .setOnKingIdLoginCallback(new OnKingIdLoginCallback() {
                        @Override
                        public void onSuccess(KingIdTalkAccessToken token) {
                            result = "signed in, access token " + token.getAccessToken();
                        }

                        @Override
                        public void onFailed(KingIdException e) {
                            result = "failed " + e.getCode() + ": " + e.getMessage();
                        }

                        @Override
                        public void onCancel() {
                            result = "cancelled";
                        }
                    });
            KingIdController.shared().login();
        }
    }

    @Test
    public void signIn() throws InterruptedException {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // getNextStartedActivity returns the intent that login() started from the host, so the
        // screen gets the same extras it would get in a real app.
        KingIdAuthenActivity screen = Robolectric.buildActivity(KingIdAuthenActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        WebView webView = KingIdAuthenActivity.getWebView(screen);
        System.out.println("sign-in page: " + shadowOf(webView).getLastLoadedUrl());

        // The redirect has code, ids and state query parameters on the configured base URL, in the
        // form the page sends after a sign-in.
        String redirect = KingIdController.shared().getConfig().getBaseUrl() + "/?code=example-code&ids=1001&state=example";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        // At most 1000 rounds of 5 ms, about 5 s in all; each round runs the tasks queued on the
        // main looper, so a callback posted there can run.
        for (int i = 0; i < 1000 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        System.out.println("callback: " + result);

        ResponseUserInfo info = KingIdController.shared().getUserInfo();
        System.out.println("user info: id " + info.getUserInfo().getId() + ", " + info.getUserInfo().getFullName()
                + ", " + info.getUserInfo().getEmail());

        KingIdController.shared().logout();
        System.out.println("signed in after logout: " + KingIdController.shared().checkTokenOnLocal());
    }
}
