// Stand-in for the Dropbox Core SDK for Java (com.dropbox.core, not served here): only the metadata
// and error types the app reads, under their real names. No request reaches Dropbox.
package com.dropbox.core;

import java.io.IOException;

public class NetworkIOException extends DbxException {
    public NetworkIOException(IOException cause) {
        super(cause.getMessage(), cause);
    }

    @Override
    public IOException getCause() {
        return (IOException) super.getCause();
    }
}
