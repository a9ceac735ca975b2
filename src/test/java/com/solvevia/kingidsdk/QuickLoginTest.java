/*
 * Robolectric tests for the quick-login flow: listing the accounts signed in on the device,
 * opening the quick-login screen, reading the page's token through the bridge method, and the
 * flow's failure codes. The quickLogin helper calls the controller, opens the screen it started
 * and fires onPageStarted by hand, because Robolectric's WebView loads no page. tearDown restores
 * the static token-fetch timeout that one test shortens, because static state carries over between
 * tests in the same run.
 */
package com.solvevia.kingidsdk;

import static com.solvevia.kingidsdk.TestSupport.await;
import static com.solvevia.kingidsdk.TestSupport.clientOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickLoginTest {
    TestSupport t;

    @Before
    public void setUp() {
        t = new TestSupport();
    }

    @After
    public void tearDown() {
        // Resets the timeout that aPageThatNeverFinishesEndsInOneFailure lowers to 20 ms, so other
        // tests in the run see 30000 ms.
        KingIdQuickLoginActivity.LoginWebViewClient.TokenFetchTask.timeoutMillis = 30000;
    }

    /** Runs quickLogin and opens the screen that it starts; the page starts loading. */
    KingIdQuickLoginActivity quickLogin(String stId, String kingAccount) {
        t.controller.quickLogin(stId, kingAccount);
        KingIdQuickLoginActivity screen = t.openNextScreen(KingIdQuickLoginActivity.class);
        // The WebView loads nothing here, so the client's onPageStarted is called with the last
        // loaded URL.
        clientOf(screen.webView).onPageStarted(screen.webView, shadowOf(screen.webView).getLastLoadedUrl(), null);
        return screen;
    }

    @Test
    public void getArrayAccountListsTheAccountsSignedInOnThisDevice() throws Exception {
        // Signing in twice with one id keeps a single entry: after 11, 12, 11 the list has 2
        // accounts.
        t.signIn("11");
        JSONArray accounts = t.controller.getArrayAccount();
        assertEquals(1, accounts.length());
        assertEquals("11", accounts.getJSONObject(0).getString("id"));
        t.signIn("12");
        t.signIn("11");
        assertEquals(2, t.controller.getArrayAccount().length());

        // With no network, getArrayAccount returns an empty array and reports 503 to the login
        // callback.
        t.disconnect();
        assertEquals(0, t.controller.getArrayAccount().length());
        assertEquals(503, t.login.error.getCode());
    }

    @Test
    public void quickLoginReportsThePageToken() throws Exception {
        t.signIn("11");
        t.controller.getArrayAccount();
        // With an empty stId the URL's account_id is kingAccount; a non-empty stId takes its
        // place, as the st-9 run below shows.
        KingIdQuickLoginActivity screen = quickLogin("", "11");
        String url = shadowOf(screen.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://id.login-service.example/sdk/quick-login?device_id="));
        assertTrue(url, url.contains("&account_id=11&code=" + KingIdController.lastResponseCode + "&"));

        WebViewClient client = clientOf(screen.webView);
        // A finished page makes the screen load a javascript: URL calling
        // WebViewJS.getAccessToken, which asks the page for its token.
        client.onPageFinished(screen.webView, url);
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().startsWith("javascript:WebViewJS.getAccessToken("));
        // Cleared so the await below waits for this page's token and not the one left by signIn.
        t.login.token = null;
        screen.getAccessToken("{\"access_token\":\"qt_1\"}");
        await(() -> t.login.token != null);
        assertEquals("qt_1", t.login.token.getAccessToken());
        assertTrue(screen.isFinishing());

        screen = quickLogin("st-9", "11");
        assertTrue(shadowOf(screen.webView).getLastLoadedUrl().contains("&account_id=st-9&"));
        // the page's bridge calls on its own thread; the callback runs on the main thread
        KingIdQuickLoginActivity expired = screen;
        // Runs on another thread, as a bridge call does; the error must not reach the callback
        // until the main looper runs, which the assertNull before idle checks.
        Thread bridge = new Thread(() -> expired.getAccessToken("{\"error\":\"expired\"}"));
        bridge.start();
        bridge.join();
        assertNull(t.login.error);
        shadowOf(Looper.getMainLooper()).idle();
        // An answer without access_token is reported as 400 with the str_can_not_get_token
        // message.
        assertEquals(400, t.login.error.getCode());
        assertEquals(t.app.getString(R.string.str_can_not_get_token), t.login.error.getMessage());
    }

    @Test
    public void quickLoginErrorPaths() {
        t.controller.quickLogin("", "11");
        assertEquals(300, t.login.error.getCode());

        // A screen started without a URI extra fails with 400 and the not-logged-in message, then
        // finishes itself.
        KingIdQuickLoginActivity screen = Robolectric.buildActivity(KingIdQuickLoginActivity.class,
                new Intent(t.app, KingIdQuickLoginActivity.class)).setup().get();
        assertEquals(400, t.login.error.getCode());
        assertEquals(t.app.getString(R.string.str_user_not_logged_in), t.login.error.getMessage());
        assertTrue(screen.isFinishing());

        t.disconnect();
        // With a URI extra but no network, the screen reports 503.
        Robolectric.buildActivity(KingIdQuickLoginActivity.class,
                new Intent(t.app, KingIdQuickLoginActivity.class).putExtra("URI", "https://id.login-service.example/q")).setup();
        assertEquals(503, t.login.error.getCode());
    }

    @Test
    public void aPageThatNeverFinishesEndsInOneFailure() throws Exception {
        // A 20 ms timeout makes the token fetch give up quickly, because the page never finishes
        // loading.
        KingIdQuickLoginActivity.LoginWebViewClient.TokenFetchTask.timeoutMillis = 20;
        KingIdController.lastResponseCode = "code-1";
        KingIdQuickLoginActivity screen = quickLogin("", "11");
        // Exactly one failure is reported: after a further 100 ms and a looper idle the count is
        // still 1, so no second report arrives late.
        await(() -> t.login.calls == 1);
        assertEquals(400, t.login.error.getCode());
        assertTrue(screen.isFinishing());
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, t.login.calls);
    }
}
