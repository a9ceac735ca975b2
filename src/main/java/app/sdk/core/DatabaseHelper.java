/*
 * Opens a SQLite database with two tables of the same shape, cookies and device, where each row
 * has an autoincrement id, a text value and a creation time. onCreate runs only when the database
 * file is first created.
 */
package app.sdk.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of CookieSyncContentProvider: the tables `cookies` and `device`.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "kingid_cookie_sync.db";
    public static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create_at is an INTEGER column; AppUtils writes System.currentTimeMillis into it for
        // device rows.
        db.execSQL("CREATE TABLE cookies (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, create_at INTEGER)");
        db.execSQL("CREATE TABLE device (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT, create_at INTEGER)");
    }

    /**
     * At version 1 this is never called; raising DATABASE_VERSION without code here leaves
     * existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
