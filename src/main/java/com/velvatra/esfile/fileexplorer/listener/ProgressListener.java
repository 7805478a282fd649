package com.velvatra.esfile.fileexplorer.listener;

import com.velvatra.esfile.fileexplorer.StorageLocation;

/**
 * Told about saved locations being deleted: each one as it goes, then the count.
 */
public interface ProgressListener {
    void onProgress(StorageLocation location, int key);

    void onItemsDeleted(int count);
}
