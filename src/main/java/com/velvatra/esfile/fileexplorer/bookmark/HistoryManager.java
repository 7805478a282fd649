/*
 * Keeps a bounded back stack of visited folders for each storage location, with the newest entry
 * on top. getInstance creates one manager per StorageLocation key on first request. push adds
 * entries, pop returns them newest first, and findEntry searches from newest to oldest by path.
 * recordSearchPath attaches a search path, query and scroll state to the top entry, first seeding
 * the stack when it is empty.
 */
package com.velvatra.esfile.fileexplorer.bookmark;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

/**
 * Per-location back stack of visited folders. There is one instance per StorageLocation, created on
 * first request.
 */
public class HistoryManager {

    /**
     * Filled lazily by getInstance; nothing removes managers, so each location keeps its history
     * for the life of the process.
     */
    private static Map<StorageLocation, HistoryManager> INSTANCES = new HashMap<>();

    public static HistoryManager getInstance(StorageLocation loc) {
        if (!INSTANCES.containsKey(loc)) {
            INSTANCES.put(loc, new HistoryManager(loc));
        }
        return INSTANCES.get(loc);
    }

    private Stack<HistoryEntry> entries = new Stack<>();

    /**
     * The location argument is not stored.
     */
    protected HistoryManager(StorageLocation loc) {
    }

    public void clear() {
        this.entries.clear();
    }

    public FileItem findFile(String path) {
        HistoryEntry entry = findEntry(path);
        if (entry == null) return null;
        return entry.file;
    }

    public HistoryEntry findEntry(String path) {
        // Paths that are not normalized are reported and treated as not found instead of being
        // compared.
        if (!PathUtils.isNormalized(path)) {
            ErrorReport report = Reporter.newReport();
            report.setMessage("INVALID PATH FIND HISTORY");
            report.addStackTrace();
            report.addDetail(path);
            report.send();
            return null;
        }
        // Walks from the top of the stack down, so the most recent visit to a path wins; entries
        // without a file are skipped.
        ListIterator<HistoryEntry> it = entries.listIterator(entries.size());
        while (it.hasPrevious()) {
            HistoryEntry e = it.previous();
            if (e.file == null) continue;
            if (PathUtils.isSamePath(path, e.file.getPath())) {
                return e;
            }
        }
        return null;
    }

    public HistoryEntry pop() {
        // Returns null on an empty stack instead of throwing.
        if (!entries.empty()) {
            return entries.pop();
        }
        return null;
    }

    public void push(FileItem item, int scrollPosition, int offset) {
        HistoryEntry e = new HistoryEntry(item, scrollPosition, offset);
        // A null item records nothing.
        if (item == null) {
            return;
        }
        // Pushing the folder already on top is ignored. Equality ignores scroll values, so the
        // earlier entry keeps its position and offset.
        if (entries.empty() || !entries.peek().equals(e)) {
            entries.push(e);
            // Capped at 16 entries: pushing a 17th drops index 0, the oldest.
            if (entries.size() > 16) {
                entries.remove(0);
            }
        }
    }

    public void recordSearchPath(String listingPath, FileItem item, String path, String query, int scrollPosition, int offset) {
        // An empty stack is seeded only when listingPath is set, path is null or equals
        // listingPath, and item is present; any other case records nothing.
        if (entries.empty()) {
            if (listingPath == null) {
                AssertHelper.failWithMessage("searchPath 1:" + path + "," + listingPath);
                return;
            }
            if (path != null && !path.equals(listingPath)) {
                return;
            }

            if (item == null) {
                ErrorReport report = Reporter.newReport();
                report.markImportant();
                report.setSummary("HistoryManager SearchPath 2");
                report.addDetail("path:" + path + "," + listingPath);
                report.send();
                return;
            }
            push(item, 0, 0);
        }
        // With a non-empty stack, the state goes onto the top entry whatever path it names.
        entries.peek().setSearchState(path, query, scrollPosition, offset);
    }

    public static class HistoryEntry {
        FileItem file;
        /**
         * position and offset come from push; scrollPosition and scrollOffset are set only by
         * setSearchState.
         */
        int position;
        int offset;
        int scrollPosition;
        int scrollOffset;
        String path;
        String query;

        HistoryEntry(FileItem f, int p, int o) {
            this.file = f;
            this.position = p;
            this.offset = o;
        }

        public FileItem getFile() {
            return file;
        }

        public int getPosition() {
            return position;
        }

        public int getScrollPosition() {
            return scrollPosition;
        }

        public String getQuery() {
            return query;
        }

        public String getPath() {
            return path;
        }

        @Override
        public boolean equals(Object o) {
            // Entries with a file are equal when compareTo returns 0; a null file falls back to
            // identity.
            if (!(o instanceof HistoryEntry)) return false;
            HistoryEntry e = (HistoryEntry) o;
            if (file != null) {
                return file.compareTo(e.file) == 0;
            } else {
                return super.equals(o);
            }
        }

        public int getScrollOffset() {
            return scrollOffset;
        }

        public int getOffset() {
            return offset;
        }

        /**
         * True once setSearchState has stored both a non-null path and a non-null query.
         */
        public boolean isComplete() {
            return query != null && path != null;
        }

        public void setSearchState(String path, String query, int scrollPosition, int scrollOffset) {
            this.path = path;
            this.query = query;
            this.scrollPosition = scrollPosition;
            this.scrollOffset = scrollOffset;
        }
    }

}
