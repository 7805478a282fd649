package com.velvatra.esfile.fileexplorer.viewer;

import com.velvatra.esfile.fileexplorer.remote.FileItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands a file list and the chosen position to the image viewer under a key, since the list is too
 * large for an Intent.
 */
public class ViewerCache {
    private static final ViewerCache instance = new ViewerCache();

    public static class Entry {
        public final List<FileItem> items;
        public final int position;

        Entry(List<FileItem> items, int position) {
            this.items = items;
            this.position = position;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    public static ViewerCache getInstance() {
        return instance;
    }

    public synchronized void put(String key, List<FileItem> items, int position) {
        entries.put(key, new Entry(new ArrayList<>(items), position));
    }

    public synchronized Entry get(String key) {
        return entries.get(key);
    }
}
