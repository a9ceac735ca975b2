/*
 * Robolectric tests for the cookie sync between the sign-in screen, the content provider and the
 * controller. One helper opens and stops the sign-in screen with a given page cookie, another
 * reads back the value column of a provider table, and the callback fields record what syncCookie
 * reports. The tests check encrypted storage and merging of cookies, restoring them into the
 * CookieManager, syncCookie's error codes and the provider's answers. Each test gets a fresh
 * TestSupport, which supplies the app, the host activity and the controller.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import kingid.sdk.internal.AppUtils;
import kingid.sdk.internal.Encryptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CookieSyncTest {
    static final String PROVIDER = "content://com.solvevia.kingidsdk.CookieSyncContentProvider/";
    static final String DOMAIN = ".login-service.example";

    TestSupport t;
    ContentResolver resolver;
    /**
     * A Boolean object, so that null means onSuccess never ran, as syncCookieErrorPaths checks.
     */
    Boolean synced;
    /**
     * Holds the last failure and stays null until onFailed runs.
     */
    KingIdException error;

    final OnKingIdSyncCookieCallback callback = new OnKingIdSyncCookieCallback() {
        @Override
        public void onSuccess(boolean value) {
            synced = value;
        }

        @Override
        public void onFailed(KingIdException e) {
            error = e;
        }
    };

    @Before
    public void setUp() {
        t = new TestSupport();
        resolver = t.app.getContentResolver();
    }

    /** Opens the sign-in screen with the given page cookie and stops it. */
    void stopScreenWithCookie(String cookie) {
        // The cookie is set for the domain that the screen reads; pausing and stopping the screen
        // later is what stores it through the provider.
        CookieManager.getInstance().setCookie(DOMAIN, cookie);
        t.controller.login();
        ActivityController<KingIdAuthenActivity> screen =
                Robolectric.buildActivity(KingIdAuthenActivity.class, shadowOf(t.host).getNextStartedActivity()).setup();
        screen.pause().stop();
    }

    List<String> values(String table) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse(PROVIDER + table), null, null, null, null)) {
            // The cursor is taken to be non-null; an unknown table would fail here, so the
            // unknown-table check queries the resolver directly.
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndex("value")));
            }
        }
        return values;
    }

    @Test
    public void screenStoresTheSignInCookieEncryptedWhenItStops() throws Exception {
        // A second stop still leaves one row, and its plain text joins both cookies with "; " in
        // the order CookieManager returns them for the domain.
        stopScreenWithCookie("sessionId=abc");
        List<String> stored = values("cookie_sync");
        assertEquals(1, stored.size());
        // getDeviceId finds the device row already stored in the provider, so it returns the id
        // that served as the key.
        String deviceId = AppUtils.getDeviceId(null, t.app);
        assertEquals("sessionId=abc", Encryptor.decrypt(deviceId, stored.get(0)));

        stopScreenWithCookie("VID_AS=x1");
        stored = values("cookie_sync");
        assertEquals(1, stored.size());
        assertEquals("sessionId=abc; VID_AS=x1", Encryptor.decrypt(deviceId, stored.get(0)));
    }

    @Test
    public void syncCookieSetsTheStoredCookieInTheCookieManager() {
        stopScreenWithCookie("sessionId=abc");
        // Clearing the CookieManager makes the later contains check pass only if syncCookie
        // restores the cookie.
        CookieManager.getInstance().removeAllCookies(null);
        // com.other.app has no provider; getDeviceId skips it after finding this app's row first.
        t.controller.setOnKingIdSyncCookieCallback(callback).setListPackageProvider(new ArrayList<>(List.of("com.other.app")));
        t.controller.syncCookie();
        assertEquals(Boolean.TRUE, synced);
        assertTrue(CookieManager.getInstance().getCookie(DOMAIN).contains("sessionId=abc"));
    }

    @Test
    public void syncCookieErrorPaths() {
        // Without a callback, or with a callback but no package list, syncCookie reports no error.
        t.controller.syncCookie();
        t.controller.setOnKingIdSyncCookieCallback(callback);
        t.controller.syncCookie();
        assertNull(error);

        // An empty package list is reported as code 106.
        t.controller.setListPackageProvider(new ArrayList<>());
        t.controller.syncCookie();
        assertEquals(106, error.getCode());

        ContentValues values = new ContentValues();
        // A value that Encryptor.encrypt never produced fails decryption, which is reported as
        // 107, and onSuccess never runs.
        values.put("value", "bm90IGVuY3J5cHRlZA==");
        values.put("create_at", System.currentTimeMillis());
        resolver.insert(Uri.parse(PROVIDER + "cookie_sync"), values);
        t.controller.syncCookie();
        assertEquals(107, error.getCode());
        assertNull(synced);
    }

    @Test
    public void providerServesCookieSyncAndDevice() {
        // a provider that starts and is asked for an insert before any query
        CookieSyncContentProvider.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The static matcher is replaced with one that matches nothing before the provider is set
        // up, so the insert and query below pass only if the provider fills the matcher again when
        // it starts.
        Robolectric.setupContentProvider(CookieSyncContentProvider.class);
        ContentValues values = new ContentValues();
        values.put("value", "device-1");
        values.put("create_at", 1L);
        Uri device = resolver.insert(Uri.parse(PROVIDER + "device"), values);
        // The new row id 1 is appended to the table URI, as UriUtils.buildUri does for device.
        assertEquals(PROVIDER + "device/1", device.toString());
        assertEquals("device-1", AppUtils.getDeviceId(null, t.app));
        values.put("value", "cookie-1");
        assertEquals(PROVIDER + "cookie_sync/1", resolver.insert(Uri.parse(PROVIDER + "cookie_sync"), values).toString());

        values.put("value", "device-2");
        // An update with no selection changes every row; there is one row, so the count is 1.
        assertEquals(1, resolver.update(Uri.parse(PROVIDER + "device"), values, null, null));
        assertEquals(List.of("device-2"), values("device"));
        values.put("value", "cookie-2");
        assertEquals(1, resolver.update(Uri.parse(PROVIDER + "cookie_sync"), values, null, null));
        assertEquals(List.of("cookie-2"), values("cookie_sync"));

        Uri unknown = Uri.parse(PROVIDER + "other");
        // An unknown table gives a null cursor from query but throws UnsupportedOperationException
        // from insert and update.
        assertNull(resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(unknown, values));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(unknown, values, null, null));
    }
}
