// Stand-in for the Dropbox Core SDK for Java (com.dropbox.core, not served here): only the metadata
// and error types the app reads, under their real names. No request reaches Dropbox.
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }

    public DbxException(String message, Throwable cause) {
        super(message, cause);
    }
}
