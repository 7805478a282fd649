/*
 * Provides one shared access point for reading and writing bookmark entries in a content provider.
 * A lazily created singleton keeps the application context. Adding and loading run as background
 * tasks, while containsBookmark queries synchronously on the caller's thread. Loading selects
 * entries of type 3, newest first, and hands the list to a listener from onPostExecute. If the
 * query fails, it reports the error, shows a storage-full toast when that is the cause, and
 * returns an empty list.
 */
package com.velvatra.esfile.fileexplorer.bookmark;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;

import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class BookmarkManager {
    private Context context2;
    /**
     * Created on the first getInstance call; later calls return the same instance and ignore the
     * context passed.
     */
    private static BookmarkManager sInstance = null;

    private BookmarkManager(Context context) {
        // Only the application context is kept, so holding the singleton does not retain an
        // Activity passed in.
        context2 = context.getApplicationContext();
    }

    public static BookmarkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BookmarkManager(context);
        }
        return sInstance;
    }

    public void addBookmark(Bookmark bookmark) {
        // Returns at once; the save happens in a background task, and callers get no result or
        // callback.
        new AddBookmarkTask(context2, bookmark).execute();
    }

    public boolean containsBookmark(Bookmark bookmark) {
        // Runs on the calling thread, matching rows with BookmarkHelper's selection and the
        // arguments it builds from the bookmark.
        Cursor c = context2.getContentResolver().query(BookmarkProvider.CONTENT_URI, new String[]{"_id"},
                BookmarkHelper.MATCH_SELECTION, BookmarkHelper.matchArgs(bookmark), null);
        try {
            // True when at least one row matches, while a null cursor counts as not found; the
            // finally block closes the cursor even after the return value is computed.
            return c != null && c.moveToFirst();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void loadBookmarks(final BookmarksLoadedListener listener) {
        new LoadBookmarksTask(listener).execute();
    }

    /**
     * Static, so it keeps only the context and bookmark it was given, not a reference to the
     * manager.
     */
    static class AddBookmarkTask extends BackgroundTask<Void, Void, Boolean> {
        Context context;
        Bookmark bookmark;

        public AddBookmarkTask(Context context, Bookmark bookmark) {
            super(BackgroundTask.TaskPriority.NORMAL);
            this.context = context;
            this.bookmark = bookmark;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                BookmarkHelper.saveBookmark(context, bookmark, false);
            } catch (android.database.sqlite.SQLiteFullException ehf) {
                // A full database is reported; any other SQLite failure is ignored, and in both
                // cases the task still returns true.
                ErrorReport error = Reporter.create();
                error.addLine("ADD_HISTORY_ERROR! SQLITEFULL");
                error.send();
            } catch (android.database.sqlite.SQLiteException ex) {
            }
            return true;
        }
    }

    /**
     * Inner class that reads the manager's application context, both to query and to show the
     * toast.
     */
    private class LoadBookmarksTask extends BackgroundTask<Void, Void, List<Bookmark>> {
        private BookmarksLoadedListener listener;

        LoadBookmarksTask(BookmarksLoadedListener listener) {
            super(BackgroundTask.TaskPriority.NORMAL);
            this.listener = listener;
        }

        @Override
        protected List<Bookmark> doInBackground(Void params1[]) {
            Cursor cursor = null;
            List<Bookmark> ret = new ArrayList<>();
            try {
                // Entries of type 3, newest first
                ContentResolver cr = context2.getContentResolver();
                cursor = cr.query(BookmarkProvider.CONTENT_URI, BookmarkProvider.PROJECTION, "type = 3", null,
                        "timestamp desc");
            } catch (SQLiteException | IllegalMonitorStateException | SecurityException e) {
                // The storage-full condition is checked on the exception and on its cause, since
                // it may arrive wrapped.
                if (e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    // The toast is posted to a handler on the main looper so that it is shown on
                    // the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context2, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                ErrorReport error = Reporter.create();
                error.start();
                error.addLine("History Load Error");
                error.addDetail(e.getMessage());
                error.send();
                // Setting the cursor to null makes the code below skip reading and return an empty
                // list.
                cursor = null;
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each row becomes a Bookmark, kept in the query's timestamp-descending order.
                    ret.add(Bookmark.fromCursor(cursor));
                }
                cursor.close();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(List<Bookmark> ret) {
            // With a null listener, the loaded list is simply dropped.
            if (listener != null) {
                listener.onBookmarksLoaded(ret);
            }
        }
    }

    /**
     * Callback that receives the loaded list; the adapter relies on it to fill and refresh its
     * rows.
     */
    public interface BookmarksLoadedListener {
        void onBookmarksLoaded(List<Bookmark> bookmarks);
    }
}
