/*
 * Pairs a volume's name with its storage status in two public, mutable fields.
 */
package com.velvatra.esfile.fileexplorer.local;

import com.velvatra.esfile.fileexplorer.storage.StorageStatus;

public class VolumeEntry {
    public String name;
    public StorageStatus state;

    public VolumeEntry(String name, StorageStatus state) {
        this.name = name;
        this.state = state;
    }
}
