/*
 * Exposes two SQLite tables, cookies and device, to other apps through a content provider whose
 * authority is the host package name plus ".CookieSyncContentProvider". onCreate builds the
 * DatabaseHelper and the URI matcher, and every later call routes through that matcher: path
 * cookie_sync (code 100) reaches the cookies table and path device (code 200) reaches the device
 * table. Query, insert and update pass the caller's projection, selection and values straight to
 * SQLiteDatabase. Cookie inserts notify observers of the new row's URI, and updates on either
 * table notify observers of the request URI.
 */
package com.solvevia.kingidsdk;

import app.sdk.core.DatabaseHelper;
import app.sdk.core.UriUtils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CookieSyncContentProvider extends ContentProvider {

    /**
     * Starts empty, so every URI gives NO_MATCH until onCreate swaps in the matcher from
     * buildUriMatcher; being static, it is shared by all instances and replaced on each onCreate.
     */
    public static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static UriMatcher buildUriMatcher(Context context) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(context.getPackageName() + ".CookieSyncContentProvider", "cookie_sync", 100);
        matcher.addURI(context.getPackageName() + ".CookieSyncContentProvider", "device", 200);
        return matcher;
    }
    public DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new DatabaseHelper(context);
        uriMatcher = buildUriMatcher(context);
        // Opening a writable database here makes schema creation or upgrade happen at provider
        // start, and onCreate reports success only if a database came back.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return (db != null);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor cursor = null;
        // With no context, or a URI that matches neither code, null is returned instead of an
        // exception.
        if (getContext() != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (uriMatcher.match(uri) == 200) {
                cursor = db.query("device", projection, selection, selectionArgs, null, null, sortOrder);
            } else if (uriMatcher.match(uri) == 100) {
                cursor = db.query("cookies", projection, selection, selectionArgs, null, null, sortOrder);
            }
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        if (getContext() != null) {
            switch (uriMatcher.match(uri)) {
                case 100:
                    return "com.solvevia.kingidsdk.dir/cookies";
                case 101:
                    return "com.solvevia.kingidsdk.item/cookies";
                case 200:
                    return "com.solvevia.kingidsdk.dir/device";
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        } else {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only a successful insert returns; a failed insert gives -1, which, like an unknown URI
        // or a null context, falls through to the exception at the end.
        if (getContext() != null) {
            if (uriMatcher.match(uri) == 200) {
                long id = db.insert("device", null, values);
                if (id > 0) {
                    return UriUtils.UriFactory.buildUri(id);
                }
            } else if (uriMatcher.match(uri) == 100) {
                long id = db.insert("cookies", null, values);
                if (id > 0) {
                    Uri uriAppendedId = ContentUris.withAppendedId(Uri.parse("content://" +
                            getContext().getPackageName() +".CookieSyncContentProvider" +
                            "/" + "cookie_sync"), id);
                    getContext().getContentResolver().notifyChange(uriAppendedId, null);
                    return uriAppendedId;
                }
            }
        }
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowCount;
        switch (uriMatcher.match(uri)) {
            case 100:
                rowCount = db.update("cookies", values, selection, selectionArgs);
                break;
            case 200:
                rowCount = db.update("device", values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Observers are notified with the request URI only when at least one row changed.
        if (rowCount != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowCount;
    }
}
