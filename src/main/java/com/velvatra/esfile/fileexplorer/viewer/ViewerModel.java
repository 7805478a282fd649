/*
 * Holds one shared, synchronized list of URI and title pairs. setItems replaces the whole list and
 * clear empties it, while getItems hands out a copy, so a caller can walk it while another thread
 * changes the model.
 */
package com.velvatra.esfile.fileexplorer.viewer;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The play list the video player steps through, shared with the code that starts it.
 */
public class ViewerModel {
    private static final ViewerModel instance = new ViewerModel();

    public static class ViewerItem {
        public final Uri uri;
        public final String title;

        public ViewerItem(Uri uri, String title) {
            this.uri = uri;
            this.title = title;
        }
    }

    private final List<ViewerItem> items = new ArrayList<>();

    public static ViewerModel getInstance() {
        return instance;
    }

    public synchronized void setItems(List<ViewerItem> list) {
        items.clear();
        items.addAll(list);
    }

    public synchronized void clear() {
        items.clear();
    }

    public synchronized List<ViewerItem> getItems() {
        // A copy, so changes the caller makes never reach the shared list.
        return new ArrayList<>(items);
    }
}
