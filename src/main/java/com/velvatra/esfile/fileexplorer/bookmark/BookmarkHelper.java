/*
 * Writes, removes and renames rows in the bookmark content provider, and seeds a set of default
 * folder bookmarks. saveBookmark works as an upsert: it looks up a row by MATCH_SELECTION and
 * matchArgs, then either updates that row by _ID or inserts a new one. The default-folder helpers
 * save through saveBookmark. Deletes match either the same columns or a fixed type value.
 * saveBookmark and removeLegacyBookmarks catch provider errors, report them and return false or 0,
 * while removeBookmark and renameBookmark let them propagate.
 */
package com.velvatra.esfile.fileexplorer.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.util.logging.Logger;

public class BookmarkHelper {

    private static final Logger LOG = FileLog.logFor(BookmarkHelper.class);

    /** The columns that match a row to a bookmark; matchArgs gives their values. */
    static final String MATCH_SELECTION = "type =? and location_name=? and location_key=? and file_id=?";

    /**
     * The array order must follow the placeholders in MATCH_SELECTION: type, location name,
     * location key, file id. A location key of 0 is passed as the string "0", since all selection
     * arguments are strings.
     */
    static String[] matchArgs(Bookmark b) {
        return new String[] { String.valueOf(b.getType()), b.getCategory().getName(),
                Integer.toString(b.getLocationKey()), b.getFileId() };
    }

    public static boolean saveBookmark(Context context, Bookmark bookmark, boolean silent) {

        // Only favorites saved without silent send the add event; the default-folder bookmarks
        // pass silent as true.
        if (bookmark.getType() == Bookmark.TYPE_FAVORITE && !silent ) {
            Analytics.EventBuilder evt = Analytics.getInstance().newEvent("bookmark", "boomark_add");
            evt.addParam("loc", bookmark.getCategory().getName());
            evt.send();
        }

        ContentValues cv = toContentValues(bookmark);
        Cursor c = null;
        try {
            // Only _ID is fetched, which is all the update needs to target the row.
            c = context.getContentResolver().query(BookmarkProvider.CONTENT_URI,
                    new String[]{BaseColumns._ID},
                    MATCH_SELECTION, matchArgs(bookmark),
                    null
            );

            // When a match exists, the first row's _ID is updated and the result is true only if
            // exactly one row changed. Otherwise a new row is inserted, and success means the
            // provider returned a URI.
            if (c != null && c.moveToFirst()) {
                return context.getContentResolver().update(BookmarkProvider.CONTENT_URI,
                        cv,
                        BaseColumns._ID + "=?",
                        new String[] { c.getString(0)}) == 1  ;
            } else {
                Uri uri = context.getContentResolver().insert(BookmarkProvider.CONTENT_URI, cv);
                return uri != null;
            }
        } catch (SQLiteException e) {
            // SQLiteException is caught before the broader RuntimeException so the two get
            // different report tags; both yield false.
            ErrorReport report = Reporter.newReport();
            report.markImportant();
            report.setMessage("BOOKADD 1");
            report.setThrowable(e);
            report.send();
            return false;
        } catch (RuntimeException e) {
            ErrorReport report = Reporter.newReport();
            report.markImportant();
            report.setMessage("BOOKADD 2");
            report.setThrowable(e);
            report.send();
            return false;
        } finally {
            // Runs on every return path, including the returns inside try.
            if (c != null) {
                c.close();
            }
        }
    }


    private static void addFolderBookmark(Context context, File f, int titleId) {
        // A missing folder is created first; the second check gives up when mkdirs did not create
        // it.
        if (!f.exists()) {
            f.mkdirs();
        }
        if (! f.exists()) return;

        FileSource source = FileHelperFactory.getHelperForFile(f);
        // release sits in a finally right after getFile, so the source is released even when
        // getFile throws and before the bookmark is built.
        source.acquire();
        try {
            FileItem item;
            try {
                item = source.getFile(f.getAbsolutePath());
            } finally {
                source.release();
            }
            // Saved with silent true, so no analytics event is sent; a stored row matching the
            // same columns is updated instead of duplicated.
            Bookmark b = Bookmark.create(context.getString(titleId), source.getLocation(), item.getPath(), item.getPath(), item.isDirectory());
            saveBookmark(context, b, true);
        } catch (FileSystemException ignore) {

        }
    }

    private static void addPublicDirBookmark(Context context, String directoryType, int titleId) {
        addFolderBookmark(context, Environment.getExternalStoragePublicDirectory(directoryType), titleId);
    }

    public static void addDefaultBookmarks(Context context) {
        // The preference flag makes this a one-time step. It is set after all four attempts, even
        // when some folders could not be created or read, so those are never retried.
        if (UserPrefs.isDefaultBookmarksAdded()) return ;

        addPublicDirBookmark(context, Environment.DIRECTORY_DCIM, R.string.folder_camera);
        addPublicDirBookmark(context, Environment.DIRECTORY_MOVIES, R.string.folder_movies);
        addPublicDirBookmark(context, Environment.DIRECTORY_MUSIC, R.string.folder_music);
        // The backups folder lives under the main storage path rather than in a public directory.
        addFolderBookmark(context, new File(LocalManager.getInstance().getMainStoragePath() + "/backups"), R.string.folder_backups);
        UserPrefs.setDefaultBookmarksAdded();
    }

    public static void removeAutoBookmarks(Context context) {
        try {
            // Deletes every row of type 3; a database error is dropped without a report.
            context.getContentResolver().delete(BookmarkProvider.CONTENT_URI,
                    "type=3", null);
        } catch (SQLiteException e) {
            // silently ignored
        }
    }

    /**
     * Returns how many type 4 rows were deleted, or 0 when the provider throws. The SQL error is
     * reported with its throwable, an IllegalArgumentException with its message only.
     */
    public static int removeLegacyBookmarks(Context context) {
        try {
            return context.getContentResolver().delete(BookmarkProvider.CONTENT_URI,
                    "type = 4",
                    null);
        } catch (SQLiteException e) {
            ErrorReport report = Reporter.newReport();
            report.setMessage("BOOKLVDEL-SQL:");
            report.setThrowable(e);
            report.send();
            return 0;
        } catch (IllegalArgumentException iae) {
            ErrorReport report = Reporter.newReport();
            report.setMessage("BOOKLVDEL:");
            report.addDetail(iae.getMessage());
            report.send();
            return 0;
        }
    }

    private static ContentValues toContentValues(Bookmark b) {
        ContentValues cv = new ContentValues();
        // display_name is left out when null, so an update keeps a name already stored in the row
        // instead of clearing it.
        if (b.getDisplayName() != null) {
            cv.put("display_name", b.getDisplayName());
        }
        cv.put("type", b.getType());
        cv.put("location_name", b.getCategory().getName());
        cv.put("location_key", b.getLocationKey());
        cv.put("path", b.getPath());
        cv.put("file_id", b.getFileId());
        cv.put("is_directory", b.isDirectory());
        cv.put("timestamp", b.getTimestamp());
        return cv;
    }

    public static boolean removeBookmark(Context context, Bookmark b) {

        int rows = 0;
        // With a display name, the delete also requires display_name to match, so only that named
        // row goes; without one, every row matching the four base columns is deleted.
        if (b.getDisplayName() != null) {
            rows = context.getContentResolver().delete(
                    BookmarkProvider.CONTENT_URI,
                    "type =? and location_name=? and location_key=? and file_id=? and display_name=?",
                            new String[] { String.valueOf(b.getType()),
                    b.getCategory().getName(),
                    Integer.toString(b.getLocationKey()),
                    b.getFileId(),
                    b.getDisplayName() });
        } else {
            rows = context.getContentResolver().delete(
                    BookmarkProvider.CONTENT_URI, MATCH_SELECTION, matchArgs(b));
        }

        // The remove event is sent whether or not any row was deleted.
        Analytics.EventBuilder evt = Analytics.getInstance().newEvent("bookmark", "boomark_remove");
        evt.addParam("loc", b.getCategory().getName());
        evt.send();

        // More than one deleted row is logged but still counts as success.
        if (rows > 1) {
            LOG.severe("More than 1 bookmark deleted : "  + rows);
        }
        return rows > 0;
    }

    public static boolean renameBookmark(Context context, long bookmarkId, String newName) {
        // An id of 0 is rejected without touching the provider; success means exactly one row was
        // updated.
        if (bookmarkId == 0) return false;

        ContentValues values = new ContentValues();
        values.put("display_name", newName);

        return  context.getContentResolver().update(BookmarkProvider.CONTENT_URI, values,
                BaseColumns._ID + "=?",
                new String[] { String.valueOf(bookmarkId) }) == 1;
    }
}
