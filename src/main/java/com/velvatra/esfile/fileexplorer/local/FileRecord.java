/*
 * Holds a file's display name, path and MIME type together with its storage, which the constructor
 * builds from a provider and an index. There are no setters, so a record changes only through code
 * in this package.
 */
package com.velvatra.esfile.fileexplorer.local;

import com.velvatra.esfile.fileexplorer.remote.StorageLocation;

public class FileRecord {
    StorageLocation storage;
    String path;
    String name;
    String mimeType;

    public FileRecord(com.velvatra.esfile.fileexplorer.StorageLocation provider, int index, String display_name, String path,
                      String mimeType, long flags) {
        this.storage = StorageLocation.of(provider, index);
        this.name = display_name;
        this.path = path;
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public StorageLocation getStorage() {
        return storage;
    }

    public String getName() {
        return name;
    }
}
