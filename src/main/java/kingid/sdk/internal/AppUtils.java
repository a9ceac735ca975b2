/*
 * Helpers the library shares: its private preferences file, a network check, query-string parsing,
 * the host app's package and version label, and a device id shared across apps. getDeviceId asks
 * each app's content provider through a URI built from its package name and reuses the first id it
 * finds. Only when no provider returns a row does it create a new id and store it in this app's
 * own provider, so later calls here return that id. clearLocalData wipes the same preferences file
 * that AccessToken uses.
 */
package kingid.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppUtils {
    public static final String PREFERENCES_NAME = "kingid_sdk";

    /**
     * MODE_PRIVATE limits the file to this app; every caller gets the same file, named kingid_sdk.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and the absence of an active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @return the decoded query parameters of the URL
     */
    public static Map<String, String> parseUrlParams(URL url) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        // A URL without a query gives an empty map, never null.
        if (url.getQuery() == null) {
            return params;
        }
        // For a=1&b=x%20y&c the map is a→1, b→"x y", c→""; only the first = splits a pair, and a
        // repeated name keeps its last value.
        for (String pair : url.getQuery().split("&")) {
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    /**
     * @return the host app's package name and version name
     */
    public static String getAppInfo(Context context) {
        String version = "";
        try {
            // An unknown package leaves version as "", giving e.g. "pkg/"; a null versionName
            // prints as "null".
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return context.getPackageName() + "/" + version;
    }

    public static void clearLocalData(Context context) {
        // Removes every key in the library's preferences, including the stored access token.
        getPreferences(context).edit().clear().apply();
    }

    /**
     * The device id that the apps of the family share: the newest row of the `device` table of this
     * app's CookieSyncContentProvider, else of each listed app's, else a new random id stored in this app's.
     */
    public static String getDeviceId(ArrayList<String> packages, Context context) {
        ArrayList<String> names = new ArrayList<>();
        names.add(context.getPackageName());
        if (packages != null) {
            names.addAll(packages);
        }
        // This app's own provider is asked first, then the listed packages in their given order.
        for (String name : names) {
            Uri uri = Uri.parse("content://" + name + ".CookieSyncContentProvider/device");
            // The sort argument appends LIMIT 1 after the ORDER BY, so only the newest row by
            // create_at comes back.
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, "create_at DESC LIMIT 1")) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("value"));
                }
            } catch (Exception ignored) {
                // that app has no provider
            }
        }
        // Reached only when no provider returned a row; the new id is inserted into this app's
        // provider, so the next call finds it in the first round.
        String deviceId = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("value", deviceId);
        values.put("create_at", System.currentTimeMillis());
        context.getContentResolver().insert(
                Uri.parse("content://" + context.getPackageName() + ".CookieSyncContentProvider/device"), values);
        return deviceId;
    }
}
