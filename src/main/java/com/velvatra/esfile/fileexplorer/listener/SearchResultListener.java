package com.velvatra.esfile.fileexplorer.listener;

import com.velvatra.esfile.fileexplorer.remote.FileItem;

import java.util.List;

/**
 * Receives a search's or a filtered listing's results batch by batch, on the working thread.
 */
public interface SearchResultListener {

    /** A batch of found items; completed is true with the last one. */
    void onResults(List<FileItem> results, boolean completed);

    /** The search ended because it was cancelled. */
    default void onCancelled() {
    }

    /** The search could not run (missing path, not a folder, file system error). */
    default void onError() {
    }
}
