// Stand-in for libaums (com.github.mjdev.libaums, USB mass storage access, not served here), under
// its real names. It reads no USB device: a mass-storage device that the UsbManager lists (under
// Robolectric, one added through its USB shadow) is presented with ONE partition whose file system
// is a folder on this machine, chosen with UsbMassStorageDevice.presentFolder(File). Nothing is
// presented by default.
package com.github.mjdev.libaums.partition;

import java.io.IOException;

public class PartitionTableFactory {
    public static class UnsupportedPartitionTableException extends IOException {
        public UnsupportedPartitionTableException() {
            super("unsupported partition table");
        }
    }
}
