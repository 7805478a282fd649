// Stand-in for the Dropbox Core SDK for Java (com.dropbox.core, not served here): only the metadata
// and error types the app reads, under their real names. No request reaches Dropbox.
package com.dropbox.core.v2.files;

public class DeletedMetadata extends Metadata {
    public DeletedMetadata(String name, String pathLower, String pathDisplay) {
        super(name, pathLower, pathDisplay);
    }
}
