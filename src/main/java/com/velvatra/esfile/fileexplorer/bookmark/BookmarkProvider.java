/*
 * Stores bookmark rows in one SQLite table of bookmarks.db and serves them under CONTENT_URI. An
 * item uri "…/bookmarks/<id>", as insert returns, narrows query, update and delete to that row
 * through the two withId helpers. Every successful change notifies CONTENT_URI, the uri each
 * returned cursor watches, so open lists reload.
 */
package com.velvatra.esfile.fileexplorer.bookmark;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The bookmarks and history rows, in SQLite. Selections are passed through with their arguments.
 */
public class BookmarkProvider extends ContentProvider {

    public static final String AUTHORITY = "com.velvatra.esfile.fileexplorer.bookmark";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/bookmarks");

    private static final String TABLE = "bookmarks";

    /**
     * Column order and names match the CREATE TABLE statement; Bookmark.fromCursor reads the
     * columns by these names.
     */
    public static final String[] PROJECTION = {BaseColumns._ID, "display_name", "type", "location_name",
            "location_key", "path", "file_id", "is_directory", "timestamp"};
    public static final String[] ALL_COLUMNS = PROJECTION;

    private DatabaseHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // The database is at version 1 and onUpgrade does nothing, so raising the version
            // would leave the existing table as it is.
            super(context, "bookmarks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row. type is NOT NULL,
            // so an insert without it fails and insert returns null.
            db.execSQL("CREATE TABLE " + TABLE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " display_name TEXT, type INTEGER NOT NULL, location_name TEXT, location_key INTEGER,"
                    + " path TEXT, file_id TEXT, is_directory INTEGER, timestamp INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /** An item uri, as insert returns, adds its id to the selection. */
    private static String withId(Uri uri, String selection) {
        // "bookmarks" is one path segment; "bookmarks/7" is two, so "_id=?" is ANDed onto the
        // caller's selection. The arguments overload appends "7" last, so both helpers must be
        // applied to the same uri for the placeholder to line up with its argument.
        return uri.getPathSegments().size() < 2 ? selection
                : DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?");
    }

    private static String[] withId(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() < 2 ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query(TABLE, projection, withId(uri, selection), withId(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the collection uri rather than the item uri, so a change to any row
        // reaches every cursor.
        c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // The directory type is returned even for an item uri.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri is not read here: every insert goes into the single table. With a null
        // nullColumnHack, empty values fail.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure. The caller then gets null and no change is
        // announced.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().delete(TABLE, withId(uri, selection), withId(uri, selectionArgs));
        // Observers are notified only when a row actually changed, so calls that match no row do
        // not reload them.
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rows = helper.getWritableDatabase().update(TABLE, values, withId(uri, selection), withId(uri, selectionArgs));
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
        return rows;
    }
}
