// Stand-in for the Dropbox Core SDK for Java (com.dropbox.core, not served here): only the metadata
// and error types the app reads, under their real names. No request reaches Dropbox.
package com.dropbox.core.v2.files;

import java.util.Date;

public class FileMetadata extends Metadata {
    protected final String id;
    protected final Date clientModified;
    protected final Date serverModified;
    protected final String rev;
    protected final long size;

    public FileMetadata(String name, String id, Date clientModified, Date serverModified, String rev,
                        long size, String pathLower, String pathDisplay) {
        super(name, pathLower, pathDisplay);
        this.id = id;
        this.clientModified = clientModified;
        this.serverModified = serverModified;
        this.rev = rev;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public Date getClientModified() {
        return clientModified;
    }

    public Date getServerModified() {
        return serverModified;
    }

    public String getRev() {
        return rev;
    }

    public long getSize() {
        return size;
    }
}
