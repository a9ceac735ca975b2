/*
 * Exercises the sign-in screen end to end under Robolectric. Each test builds a fresh TestSupport,
 * asks the controller for a job, opens the activity the host was told to start, and drives its
 * WebView client or JavaScript bridge by hand. Redirects to the configured base URL carry code,
 * ids and state. The test then waits with await, which runs the main looper, until the recording
 * callback sees a token, an error or a cancel. Stored token, user info and logout are checked
 * through the controller, so each test depends on the order in which it signs in, ends sessions or
 * disconnects.
 */
package com.solvevia.kingidsdk;

import static com.solvevia.kingidsdk.TestSupport.await;
import static com.solvevia.kingidsdk.TestSupport.clientOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.solvevia.kingidsdk.entities.ResponseUserInfo;
import com.solvevia.kingidsdk.entities.UserInfo;

import java.util.HashMap;
import java.util.Map;

import kingid.sdk.internal.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Rebuilt before every test, so the controller singleton, cookies and recorded callbacks never
     * carry over from one test to the next.
     */
    TestSupport t;

    @Before
    public void setUp() {
        t = new TestSupport();
    }

    @Test
    public void loginOpensTheStandInPageAndTheRedirectSignsIn() throws Exception {
        KingIdAuthenActivity screen = t.openLogin();
        String url = shadowOf(screen.webView).getLastLoadedUrl();
        // Only the ends of the URL are checked. With no options set, it starts with
        // disable_phone=false and the client id and ends with type=1 and appleID=false.
        assertTrue(url, url.startsWith("https://id.login-service.example/sdk/authorize?disable_phone=false&client_id=client-1&"));
        assertTrue(url, url.endsWith("&type=1&appleID=false"));
        // Nothing is stored before the redirect, so the later true shows that the redirect itself
        // saved the token.
        assertFalse(t.controller.checkTokenOnLocal());

        // The token arrives asynchronously, so the test polls with await instead of asserting
        // straight after the redirect.
        t.redirect(screen, "code=abc&ids=42&state=s1");
        await(() -> t.login.token != null);
        assertTrue(t.login.token.getAccessToken().startsWith("at_"));
        assertTrue(screen.isFinishing());
        assertTrue(t.controller.checkTokenOnLocal());
    }

    @Test
    public void optionsReachTheScreen() {
        // Options go on the controller before login, so the screen started afterwards carries them
        // in its URL and orientation.
        t.controller.setLanguageDisplay("en").setDisableAuthViaPhone(true).setDebug(true)
                .isEnableLoginApple(true).setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        KingIdAuthenActivity screen = t.openLogin();
        String url = shadowOf(screen.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://id.login-test.example/sdk/authorize?disable_phone=true&"));
        assertTrue(url, url.contains("&lang=en&"));
        assertTrue(url, url.endsWith("&appleID=true"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
    }

    @Test
    public void otherJobsOpenTheScreenWithTheirType() {
        // The order matters because the expected type is the index plus two: changePassword is
        // type 2, updateMobile 3 and loginWithApple 4, while plain login is type 1.
        Runnable[] jobs = {t.controller::changePassword, t.controller::updateMobile, t.controller::loginWithApple};
        for (int i = 0; i < jobs.length; i++) {
            jobs[i].run();
            // Each job starts one screen on the host, and openNextScreen consumes that intent, so
            // every loop pass sees exactly the screen just started.
            KingIdAuthenActivity screen = t.openNextScreen(KingIdAuthenActivity.class);
            assertTrue(shadowOf(screen.webView).getLastLoadedUrl().endsWith("&type=" + (i + 2)));
        }
    }

    @Test
    public void loginErrorPaths() throws Exception {
        // Each pair is a redirect query and the error code it must produce: an empty ids value
        // gives 505 and a missing code gives 401.
        String[][] redirects = {{"code=abc&ids=&state=s1", "505"}, {"ids=42&state=s1", "401"}};
        for (String[] redirect : redirects) {
            KingIdAuthenActivity screen = t.openLogin();
            t.redirect(screen, redirect[0]);
            assertEquals(Integer.parseInt(redirect[1]), t.login.error.getCode());
            assertTrue(screen.isFinishing());
        }

        KingIdAuthenActivity screen = t.openLogin();
        // Handing the client the activity's invalid-app URL reports error 100 to the login
        // callback.
        clientOf(screen.webView).shouldOverrideUrlLoading(screen.webView, KingIdAuthenActivity.getInvalidAppUrl(screen));
        assertEquals(100, t.login.error.getCode());

        // a failed image leaves the page as it is; a failed page shows its error
        screen = t.openLogin();
        // A failure with isForMainFrame false leaves the empty view blank, while the same failure
        // on the main frame writes its description there.
        clientOf(screen.webView).onReceivedError(screen.webView, request(false), error("net::ERR_FAILED"));
        assertEquals("", KingIdAuthenActivity.getEmptyView(screen).getText().toString());
        clientOf(screen.webView).onReceivedError(screen.webView, request(true), error("net::ERR_FAILED"));
        assertEquals("net::ERR_FAILED", KingIdAuthenActivity.getEmptyView(screen).getText().toString());

        screen = t.openLogin();
        // The four-argument onReceivedError overload passes the WebView error code and description
        // straight to the login callback, here -2 and the message.
        clientOf(screen.webView).onReceivedError(screen.webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://x.example");
        assertEquals(-2, t.login.error.getCode());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", t.login.error.getMessage());

        // the stand-in answers no access token to a request without a code
        screen = t.openLogin();
        // Cleared first, so the await below waits for this call's error and not one left from
        // earlier in the test.
        t.login.error = null;
        // Calling the login thread directly with an empty code skips redirect parsing, so the 404
        // comes from the token request itself and nothing is saved locally.
        KingIdAuthenActivity.startLoginThreadOf(screen, "", t.controller.getConfig().getBaseUrl(), "s1", "42");
        await(() -> t.login.error != null);
        assertEquals(404, t.login.error.getCode());
        assertFalse(t.controller.checkTokenOnLocal());

        // With no active network, login fails at once with 503 and starts no screen, which is why
        // no await is needed here.
        t.disconnect();
        t.login.error = null;
        t.controller.login();
        assertEquals(503, t.login.error.getCode());
        assertNull(shadowOf(t.host).getNextStartedActivity());
    }

    /**
     * A minimal request whose only varying answer is whether it belongs to the main frame, the one
     * property the error handling above branches on.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://id.login-service.example/a.png"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * The code is always ERROR_UNKNOWN, so only the description differs and reaches the empty
     * view.
     */
    static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_UNKNOWN; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void backPressAndTheExitButtonCancel() throws Exception {
        KingIdAuthenActivity backPressed = t.openLogin();
        // A back press while exit is allowed finishes the screen and adds one callback call.
        backPressed.onBackPressed();
        assertTrue(backPressed.isFinishing());
        assertEquals(1, t.login.calls);

        // the page is asked for its exit button only while exit is allowed
        KingIdAuthenActivity screen = t.openLogin();
        clientOf(screen.webView).onPageFinished(screen.webView, "https://id.login-service.example");
        // onPageFinished registers the native callback by loading a javascript: URL, which only
        // becomes the last loaded URL once the main looper has run.
        await(() -> "javascript:onRegisterCallBackNative('newSDK');".equals(shadowOf(screen.webView).getLastLoadedUrl()));
        JsBridge bridge = (JsBridge) shadowOf(screen.webView).getJavascriptInterface("KingBridgeHandler");
        // Only the argument click triggers the exit and other values are ignored, so calls rises
        // from 1 to 2 exactly once.
        bridge.eventClickExitAccount("other");
        bridge.eventClickExitAccount("click");
        await(() -> t.login.calls == 2);
        assertTrue(screen.isFinishing());

        // Disabling exit before openLogin makes the next screen skip the javascript registration
        // and ignore back presses, so calls stays at 2.
        t.controller.setDisableExitLogin(true);
        KingIdAuthenActivity locked = t.openLogin();
        clientOf(locked.webView).onPageFinished(locked.webView, "https://id.login-service.example");
        // Idling the looper lets any queued javascript load run before the check that none
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(locked.webView).getLastLoadedUrl().startsWith("javascript:"));
        locked.onBackPressed();
        assertFalse(locked.isFinishing());
        assertEquals(2, t.login.calls);
    }

    @Test
    public void userInfoFollowsTheSession() throws Exception {
        TestSupport.Response<UserInfo> notSignedIn = new TestSupport.Response<>();
        // Without a session, the server check fails with 404 and the asynchronous user info fails
        // with 500. Both arrive before the next line, since there is no await in between.
        t.controller.checkTokenOnServer(notSignedIn);
        assertEquals(404, notSignedIn.error.getCode());
        t.controller.getUserInfo(notSignedIn);
        assertEquals(500, notSignedIn.error.getCode());

        // signIn waits for the token, so the server check below can rely on a stored token.
        t.signIn("77");
        TestSupport.Response<UserInfo> server = new TestSupport.Response<>();
        t.controller.checkTokenOnServer(server);
        await(() -> server.result != null);
        assertEquals("77", server.result.getId());
        assertEquals("User 77", server.result.getFullName());
        assertEquals("77", t.controller.getUserInfo().getUserInfo().getId());

        // the stand-in's session ends; the local token stays
        KingIdAuthentication.logout(false);
        TestSupport.Response<UserInfo> ended = new TestSupport.Response<>();
        t.controller.getUserInfo(ended);
        await(() -> ended.error != null);
        assertEquals(401, ended.error.getCode());
        // The synchronous getUserInfo reports the same failure as signal 0, with the async error's
        // message and no user.
        ResponseUserInfo sync = t.controller.getUserInfo();
        assertEquals(0, sync.getMeta().getSignal());
        assertEquals(ended.error.getMessage(), sync.getMeta().getMessage());
        assertNull(sync.getUserInfo());
    }

    @Test
    public void logoutClearsTokenCookiesAndLocalData() throws Exception {
        t.signIn("5");
        // A cookie on the login domain, so the test can show that logout clears cookies as well as
        // the token.
        CookieManager.getInstance().setCookie(".login-service.example", "sessionId=abc");
        t.controller.logout();
        assertFalse(t.controller.checkTokenOnLocal());
        assertNull(CookieManager.getInstance().getCookie(".login-service.example"));
        // Logout empties the SDK's shared preferences completely, not just the token entry.
        assertTrue(kingid.sdk.internal.AppUtils.getPreferences(t.app).getAll().isEmpty());

        t.signIn("6");
        TestSupport.Response<String> logout = new TestSupport.Response<>();
        // The async variant reports a fixed success message and also drops the local token.
        t.controller.logoutAsync(logout);
        await(() -> logout.result != null);
        assertEquals("Logout successfully.", logout.result);
        assertFalse(t.controller.checkTokenOnLocal());
    }
}
