package com.velvatra.esfile.fileexplorer.listener;

import com.velvatra.esfile.fileexplorer.remote.StorageLocation;

/**
 * The host activity of the file fragments: opens a storage location.
 */
public interface ActivityCallback {
    void openLocation(StorageLocation location);
}
