/*
 * Keeps an ordered list of bookmarks next to an index-aligned list of navigation items, and calls
 * each listener in the list after every change. Bookmarks are matched by the identity of their
 * category together with their location key. addBookmark replaces a match in place or appends,
 * trimming first once 15 entries exist, while removeBookmark drops the bookmark and the navigation
 * item at the same index. The getters hand out the live lists, and the setters swap in new lists
 * without checking that the two stay the same length.
 */
package com.velvatra.esfile.fileexplorer.local;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.bookmark.Bookmark;

import java.util.ArrayList;
import java.util.List;

public class BookmarkStore {
    /**
     * Position i here and in entries describe the same bookmark; removeBookmark and the trimming
     * in addBookmark rely on that pairing.
     */
    private List<Bookmark> bookmarks;
    private List<NavigationItem> entries;
    private List<ChangeListener> listeners;
    private Context context;

    public BookmarkStore(Context context) {
        this.context = context;
        bookmarks = new ArrayList<Bookmark>();
        entries = new ArrayList<NavigationItem>();
        listeners = new ArrayList<ChangeListener>();
    }

    /**
     * Runs synchronously in list order; a listener that throws stops the ones after it.
     */
    private void notifyListeners() {
        for (ChangeListener l : listeners) {
            l.onChanged();
        }
    }

    /**
     * A null or empty display name is filled from the category's label first. On a match only the
     * bookmark is replaced and item is discarded, so the stored navigation item stays the old one.
     */
    public int addBookmark(Bookmark bookmark, NavigationItem item) {
        if (bookmark.getDisplayName() == null || bookmark.getDisplayName().length() == 0) {
            bookmark.setDisplayName(bookmark.getCategory().getLabel(context));
        }

        int index = indexOf(bookmark.getCategory(), bookmark.getLocationKey());
        if (index >= 0) {
            // Replace exist
            bookmarks.set(index, bookmark);
            notifyListeners();
            return index;
        }

        // Keep at most 15
        if (bookmarks.size() >= 15) {
            // Example: with 15 bookmarks at 0..14, index 14 and its entry are dropped, the new
            // pair is appended, and the method returns 14 with the size still 15.
            int last = bookmarks.size() - 1;
            bookmarks.remove(last);
            if (last < entries.size()) {
                entries.remove(last);
            }
        }

        bookmarks.add(bookmark);
        entries.add(item);

        notifyListeners();

        // Uses indexOf, so this is the first position whose element equals the bookmark just
        // appended.
        return bookmarks.indexOf(bookmark);
    }

    /**
     * Linear scan; the category is compared by reference, so only the same StorageLocation
     * instance matches. Returns -1 when nothing matches, including on an empty store.
     */
    public int indexOf(StorageLocation path, int storageIndex) {
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark b = bookmarks.get(i);
            if (b.getCategory() == path && b.getLocationKey() == storageIndex) {
                return i;
            }
        }
        return -1;
    }

    public Bookmark getBookmark(int at) {
        return bookmarks.get(at);
    }

    /**
     * The field itself is returned, so changes made through it skip notification; the cast holds
     * because every list assigned here is an ArrayList.
     */
    public ArrayList<Bookmark> getBookmarks() {
        return (ArrayList<Bookmark>) bookmarks;
    }

    public NavigationItem getEntry(int at) {
        return entries.get(at);
    }

    public ArrayList<NavigationItem> getEntries() {
        return (ArrayList<NavigationItem>) entries;
    }

    /**
     * When nothing matches, no list changes and no listener is called.
     */
    public void removeBookmark(StorageLocation path, int storageIndex) {
        int index = -1;

        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark b = bookmarks.get(i);
            if (path == b.getCategory() && storageIndex == b.getLocationKey()) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            bookmarks.remove(index);
            entries.remove(index);
            notifyListeners();
        }
    }

    public void setBookmarks(ArrayList<Bookmark> list) {
        bookmarks = list;
        notifyListeners();
    }

    public void setEntries(ArrayList<NavigationItem> list) {
        entries = list;
        notifyListeners();
    }

    /**
     * Listeners are notified even when no bookmark matched.
     */
    public void renameBookmark(StorageLocation path, int storageIndex, String name) {
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark b = bookmarks.get(i);
            if (path == b.getCategory() && storageIndex == b.getLocationKey()) {
                b.setDisplayName(name);
                break;
            }
        }
        notifyListeners();
    }

    /**
     * Ignores both arguments and only notifies listeners.
     */
    public void refresh(StorageLocation path, int storageIndex) {
        notifyListeners();
    }

    public interface ChangeListener {
        public void onChanged();
    }

}
