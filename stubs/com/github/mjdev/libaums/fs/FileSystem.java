// Stand-in for libaums (com.github.mjdev.libaums, USB mass storage access, not served here), under
// its real names. It reads no USB device: a mass-storage device that the UsbManager lists (under
// Robolectric, one added through its USB shadow) is presented with ONE partition whose file system
// is a folder on this machine, chosen with UsbMassStorageDevice.presentFolder(File). Nothing is
// presented by default.
package com.github.mjdev.libaums.fs;

import java.io.File;

public class FileSystem {
    private final File root;

    public FileSystem(File root) {
        this.root = root;
    }

    public UsbFile getRootDirectory() {
        return new UsbFile(root, root);
    }

    public String getVolumeLabel() {
        return root.getName();
    }

    public long getCapacity() {
        return root.getTotalSpace();
    }

    public long getFreeSpace() {
        return root.getUsableSpace();
    }

    public long getOccupiedSpace() {
        return getCapacity() - getFreeSpace();
    }

    public int getChunkSize() {
        return 4096;
    }
}
