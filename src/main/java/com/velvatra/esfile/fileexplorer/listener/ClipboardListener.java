package com.velvatra.esfile.fileexplorer.listener;

import com.velvatra.esfile.fileexplorer.StorageLocation;

/**
 * Told when a saved location entry got a new name.
 */
public interface ClipboardListener {
    void onEntryRenamed(StorageLocation location, int key);
}
