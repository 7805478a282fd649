/*
 * A media file entry built from a local File, with no third argument.
 */
package com.velvatra.esfile.fileexplorer.remote;

import java.io.File;

public class LocalFile extends MediaFileInfo {
    public LocalFile(LibraryFileHelper fs, File file, StorageLocation baseLocation) {
        super(fs, file, null, baseLocation);
    }
}
