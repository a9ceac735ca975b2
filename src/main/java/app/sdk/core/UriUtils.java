/*
 * Builds content URIs for rows of the device table served under the authority
 * com.solvevia.kingidsdk.CookieSyncContentProvider.
 */
package app.sdk.core;

import android.content.ContentUris;
import android.net.Uri;

public class UriUtils {
    public static class UriFactory {
        public static final Uri DEVICE_URI =
                Uri.parse("content://com.solvevia.kingidsdk.CookieSyncContentProvider/device");

        /**
         * @return the content URI of an inserted `device` row
         */
        public static Uri buildUri(long id) {
            // The id becomes the last path segment; id 1 gives .../device/1.
            return ContentUris.withAppendedId(DEVICE_URI, id);
        }
    }
}
