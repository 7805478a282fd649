/*
 * Keeps two in-memory lists of Bookmark objects, recently visited locations and an action history.
 * It restores them from the last_visited preferences, or on the first run from the bookmark
 * content provider, and save writes them back as JSON. The add, pin, touch and remove methods
 * change the lists and then call each registered ChangeListener, which is how views learn to
 * refresh. A timestamp of -5 marks a pinned bookmark: the comparator keeps such entries on top,
 * and addBookmark carries the mark over when replacing an entry. Both lists are synchronized
 * wrappers, and loops over them lock the list itself.
 */
package com.velvatra.esfile.fileexplorer.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.widget.Toast;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BookmarkManager2 {
    /**
     * Puts pinned bookmarks (timestamp -5) before all others and orders the rest newest first, so
     * timestamps 100, -5 and 200 sort as -5, 200, 100. Pinned entries compare equal, and since
     * Collections.sort is stable they keep their existing relative order.
     */
    static Comparator<Bookmark> pinnedFirst = new Comparator<Bookmark>() {
        @Override
        public int compare(Bookmark lhs, Bookmark rhs) {
            if (lhs.getTimestamp()==-5L && rhs.getTimestamp()!=-5L){
                return -1;
            } else if (lhs.getTimestamp()==-5 && rhs.getTimestamp() == -5){
                return 0;
            }else if (lhs.getTimestamp()!=-5 && rhs.getTimestamp()==-5){
                return 1;
            }else if (lhs.getTimestamp() > rhs.getTimestamp()) {
                return -1;
            } else if (lhs.getTimestamp() < rhs.getTimestamp()) {
                return +1;
            }
            return 0;
        }
    };
    private Context context;
    /**
     * Newest entry first; each addToHistory drops the oldest entry once the list reaches ten, so a
     * list built only through it holds at most nine.
     */
    private final List<Bookmark> history;
    private final List<ChangeListener> listeners;
    /**
     * drawerExcludedLocations starts empty, so outside the drawer modes addBookmark never treats a
     * bookmark as location-based.
     */
    private Set<StorageLocation> drawerExcludedLocations;
    private Set<StorageLocation> excludedLocations;
    private Set<StorageLocation> homeDrawerLocations;

    private final List<Bookmark> bookmarks;

    public BookmarkManager2(Context context) {
        this.context = context;
        bookmarks = Collections.synchronizedList(new ArrayList<Bookmark>());
        history = Collections.synchronizedList(new LinkedList<Bookmark>());
        listeners = Collections.synchronizedList(new ArrayList<ChangeListener>());
        initLocations();
    }

    /**
     * onChanged runs on the caller's thread while the listener list is locked, so a listener must
     * not add listeners from inside onChanged.
     */
    private void notifyListeners() {
        synchronized (listeners) {
            for (ChangeListener listener : listeners) {
                listener.onChanged();
            }
        }
    }

    /**
     * Remote-parented categories are checked against listRemotes, the rest against listAccounts;
     * any record whose storage equals the bookmark location confirms it.
     */
    private boolean isKnownStorage(Bookmark bookmark) {
        List<FileRecord> list;
        if (bookmark.getCategory().getParent() == StorageLocation.REMOTE) {
            list = CloudFileOps.listRemotes(context);
        } else {
            list = CloudFileOps.listAccounts(context);
        }
        for (FileRecord record : list) {
            if (record.getStorage().equals(bookmark.getLocation())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns only the first match, so removeByLocation removes at most one entry per call.
     */
    private int indexOfLocation(StorageLocation category, int index) {
        synchronized (bookmarks) {
            for (int i = 0; i < bookmarks.size(); i++) {
                if (bookmarks.get(i).matchesLocation(category, index)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int indexOf(Bookmark bookmark) {
        synchronized (bookmarks) {
            for (int i = 0; i < bookmarks.size(); i++) {
                if (bookmarks.get(i).isSameAs(bookmark)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Only positive timestamps older than one hour expire, so pinned (-5) and zero entries never
     * do; at now = 10,000,000 ms the threshold is 6,400,000, so 6,000,000 expires and 7,000,000
     * stays.
     */
    private static boolean isExpired(Bookmark item) {
        long threshold = System.currentTimeMillis() - 60 * 60 * 1000;
        return item.getTimestamp()>0 && item.getTimestamp() < threshold;
    }

    /**
     * Categories are compared by reference; a null old path never matches, so null-path entries
     * can repeat in history.
     */
    private static boolean isSameBookmark(Bookmark old, Bookmark now) {
        return (old.getCategory() == now.getCategory() && old.getPath() != null)
                && old.getPath().equals(now.getPath());
    }

    private boolean pathExists(Bookmark item) {
        return StorageLocation.isAvailable(item.getLocation(),false);
    }

    private void sortBookmarks() {
        synchronized (bookmarks) {
            Collections.sort(bookmarks, pinnedFirst);
        }
    }

    /**
     * Every matching entry is removed before the new one goes to the front, so a location appears
     * once; nine entries plus one make ten, and trimming returns it to nine.
     */
    public synchronized void addToHistory(Bookmark bookmark) {
        synchronized (history) {
            Iterator<Bookmark> iterator = history.iterator();
            while (iterator.hasNext()) {
                if (isSameBookmark(iterator.next(), bookmark)) {
                    iterator.remove();
                }
            }
        }
        history.add(0, bookmark);
        if (history.size() >= 10) {
            history.remove(history.size() - 1);
        }
        notifyListeners();
    }

    public void addListener(ChangeListener changeListener) {
        listeners.add(changeListener);
    }

    /**
     * Null bookmarks and categories in excludedLocations are ignored; otherwise the entry isSameAs
     * matches is replaced, or a new one appended, then the list is re-sorted and listeners
     * notified.
     */
    public synchronized void addBookmark(Bookmark bookmark) {
        if (bookmark == null || excludedLocations.contains(bookmark.getCategory())) {
            return;
        }
        Bookmark old = null;
        boolean isLocationBase = false;
        int index = indexOf(bookmark);
        if (index >= 0) {
            old = bookmarks.get(index);
        }

        // The drawer mode picks which category set makes a bookmark location-based; such a
        // bookmark pointing at the location itself is removed instead of stored.
        UserPrefs.Mode mode = UserPrefs.getDrawerMode(context);
        if (mode == UserPrefs.Mode.DRAWER_ALWAYS || mode == UserPrefs.Mode.DRAWER_ONLY_HOME) {
            if (homeDrawerLocations.contains(bookmark.getCategory())) {
                isLocationBase = true;
            }
        } else {
            if (drawerExcludedLocations.contains(bookmark.getCategory())) {
                isLocationBase = true;
            }
        }
        if (old != null && old.getTimestamp()==-5L) {
            // 如果 Pin, 那么 isLocationBase 无效
            isLocationBase = false;
        }
        if (isLocationBase) {
            String path = bookmark.getLocation().getPath();
            if (path != null) {
                // 对来自 drawer 的 location-base bookmark
                // 仅保存真正的 path != alias 的
                if (path.equals(bookmark.getPath())) {
                    removeBookmark(bookmark);
                    return;
                }
            } else {
                if (bookmark.getPath() == null) {
                    removeBookmark(bookmark);
                    return;
                }
            }
        }

        Bookmark newBookmark = Bookmark.copyOf(bookmark);
        if (index >= 0) {
            // 保留旧条目的 Pin 状态
            if (old != null && old.getTimestamp()==-5L) {
                newBookmark.setTimestamp(-5L);
            }
            bookmarks.set(index, newBookmark);
        } else {
            bookmarks.add(newBookmark);
        }
        sortBookmarks();
        notifyListeners();
    }


    /**
     * Returns the live synchronized list, not a snapshot: callers iterating it must hold its lock,
     * as save does, and changes they make skip sorting and notification.
     */
    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    void initLocations() {
        excludedLocations = new HashSet<>(StorageLocation.getStorageAnalysisTypes());

        homeDrawerLocations = new HashSet<>();
        homeDrawerLocations.add(StorageLocation.MAINSTORAGE);
        homeDrawerLocations.add(StorageLocation.SDCARD);
        homeDrawerLocations.add(StorageLocation.SYSTEM);

        drawerExcludedLocations = new HashSet<>();
    }

    public boolean isPinned(Bookmark bookmark) {
        return bookmark.getTimestamp()==-5L;
    }

    /**
     * On the first run it imports provider rows of type 4 in _id order and removes the legacy
     * entries; INITIALIZED is set even when the query failed, so the import is attempted only
     * once.
     */
    public synchronized void load() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("last_visited", Context.MODE_PRIVATE);
        final boolean initialized = sharedPreferences.getBoolean("INITIALIZED", false);

        List<Bookmark> list = null;

        if (!initialized) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(BookmarkProvider.CONTENT_URI,
                        BookmarkProvider.PROJECTION, "type = 4",
                        null, "_id");
            } catch (SQLiteException e) {
                // The storage-full toast appears whether SQLiteFullException is thrown directly or
                // wrapped as the cause; any caught failure leaves cursor null, so loading falls
                // back to the saved JSON.
                if (e instanceof SQLiteFullException || e.getCause() instanceof SQLiteFullException) {
                    Toast.makeText(context, R.string.noti_storage_full, Toast.LENGTH_LONG).show();
                }
                final ErrorReport reporter = Reporter.getInstance();
                reporter.reset();
                reporter.setTitle("LastVisited Load Error");
                reporter.setMessage(e.getMessage());
                reporter.send();
            } catch (SecurityException e) {
                final ErrorReport reporter = Reporter.getInstance();
                reporter.reset();
                reporter.setTitle("LastVisited Load Security Error");
                reporter.setMessage(e.getMessage());
                reporter.send();
            }

            if (cursor != null) {
                list = new ArrayList<Bookmark>();
                while (cursor.moveToNext()) {
                    Bookmark item = Bookmark.fromCursor(cursor);
                    list.add(item);
                }
                cursor.close();

                BookmarkHelper.removeLegacyBookmarks(context);
            }
            sharedPreferences.edit().putBoolean("INITIALIZED", true).apply();
        }

        // Missing or unparsable JSON returns here, leaving both lists untouched, skipping history
        // and notifying no one.
        if (list == null) {
            String json = sharedPreferences.getString("LAST_VISITED_BOOKMARKS", null);
            if (json == null) {
                return;
            }
            list = Bookmark.parseList(json);
            if (list == null) {
                return;
            }
        }

        // Kept entries must be available, unexpired and, if account-based, still configured; they
        // are not re-sorted, so the saved order stands until the next change sorts the list.
        bookmarks.clear();
        for (Bookmark item : list) {
            if (!pathExists(item)) {
                continue;
            }
            if (isExpired(item)) {
                continue;
            }
            if (StorageLocation.isAccountBased(item.getCategory())) {
                if (!isKnownStorage(item)) {
                    continue;
                }
            }
            bookmarks.add(item);
        }

        // History is read only when it is empty, so repeated loads do not duplicate it. Listeners
        // are notified even when no history is saved.
        if (history.size() == 0) {
            String json = sharedPreferences.getString("ACTION_HISTORY_BOOKMARKS", null);
            List<Bookmark> list2 = json == null ? null : Bookmark.parseList(json);
            if (list2 != null) {
                history.addAll(list2);
            }
        }

        notifyListeners();
    }

    /**
     * Changes the given object in place; the list reorders only if that object is an element, as
     * it is when taken from getBookmarks.
     */
    public void pin(Bookmark bookmark) {
        bookmark.setTimestamp(-5L);
        sortBookmarks();
        notifyListeners();
    }

    /**
     * Prunes unavailable locations from both lists and notifies only when something was removed,
     * which the result reports.
     */
    public boolean removeInvalid() {
        boolean changed = false;
        synchronized (bookmarks) {
            Iterator<Bookmark> iterator = bookmarks.iterator();
            while (iterator.hasNext()) {
                Bookmark bookmark = iterator.next();
                if (!pathExists(bookmark)) {
                    iterator.remove();
                    changed = true;
                }
            }
        }
        synchronized (history) {
            Iterator<Bookmark> iterator = history.iterator();
            while (iterator.hasNext()) {
                Bookmark bookmark = iterator.next();
                if (!pathExists(bookmark)) {
                    iterator.remove();
                    changed = true;
                }
            }
        }
        if (changed) {
            notifyListeners();
        }
        return changed;
    }

    public boolean removeBookmark(Bookmark bookmark) {
        int i = indexOf(bookmark);
        if (i >= 0) {
            bookmarks.remove(i);
            notifyListeners();
            return true;
        }
        return false;
    }


    public boolean removeByLocation(StorageLocation location, int type) {
        int i = indexOfLocation(location, type);
        if (i >= 0) {
            bookmarks.remove(i);
            notifyListeners();
            return true;
        }
        return false;
    }

    /**
     * Both lists are serialized under their locks and written with apply, which returns before the
     * write reaches disk; a NoSuchFieldError during serialization becomes an error report.
     */
    public void save() {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("last_visited", Context.MODE_PRIVATE).edit();
            String bookmarkJsonString;
            synchronized (bookmarks) {
                bookmarkJsonString = Bookmark.toJson(getBookmarks());
            }
            editor.putString("LAST_VISITED_BOOKMARKS", bookmarkJsonString);


            String historyJsonString;
            synchronized (history) {
                historyJsonString = Bookmark.toJson(history);
            }
            editor.putString("ACTION_HISTORY_BOOKMARKS", historyJsonString);
            editor.apply();
        } catch (NoSuchFieldError er) {
            // send an error report
            final ErrorReport reporter = Reporter.getInstance();
            reporter.reset();
            reporter.setTitle("Bookmark gson error");
            reporter.setException(er);
            reporter.send();
        }
    }

    /**
     * Stamping the current time also clears a pin, moving the bookmark to the top of the unpinned
     * entries.
     */
    public void touch(Bookmark bookmark) {
        bookmark.setTimestamp(System.currentTimeMillis());
        sortBookmarks();
        notifyListeners();
    }

    public interface ChangeListener {
        void onChanged();
    }
}
