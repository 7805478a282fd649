// Stand-in for the music sample the app included (com.example.android.uamp; no registry serves
// it), written from the app's callers: the queue's media ids and the item now playing.
package com.example.android.uamp.media;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayback {
    private static final List<String> queue = new ArrayList<>();
    private static String current;

    public static synchronized void setQueue(List<String> mediaIds) {
        queue.clear();
        if (mediaIds != null) {
            queue.addAll(mediaIds);
        }
    }

    public static synchronized void setCurrent(String mediaId) {
        current = mediaId;
    }

    /** The location uri of a queued media id; null for an id not in the queue. */
    public static synchronized String getMediaUri(String mediaId) {
        return queue.contains(mediaId) ? mediaId : null;
    }

    public static synchronized String getCurrentMediaId() {
        return current;
    }
}
