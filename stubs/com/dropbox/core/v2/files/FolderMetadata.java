// Stand-in for the Dropbox Core SDK for Java (com.dropbox.core, not served here): only the metadata
// and error types the app reads, under their real names. No request reaches Dropbox.
package com.dropbox.core.v2.files;

public class FolderMetadata extends Metadata {
    protected final String id;

    public FolderMetadata(String name, String id, String pathLower, String pathDisplay) {
        super(name, pathLower, pathDisplay);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
