/*
 * mapFallback builds it for socket, SSL, unknown-host and timeout failures, with the path as
 * message and the original error as cause.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class NetworkException extends FileSystemException {
    public NetworkException(Throwable cause) {
        super(cause);
    }

    public NetworkException(String fullPath, Throwable e) {
        super(fullPath, e);
    }

    public NetworkException(String e) {
        super(e);
    }
}
