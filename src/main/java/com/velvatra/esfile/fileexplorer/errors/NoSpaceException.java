/*
 * ErrorClassifier creates it when a message contains ENOSPC; the one-string constructor sets the
 * path as message with no cause.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class NoSpaceException extends FileSystemException {
    public NoSpaceException(String fullPath) {
        super(fullPath);
    }

    public NoSpaceException(Throwable cause) {
        super(cause);
    }

    public NoSpaceException(String fullPath, Throwable e) {
        super(fullPath, e);
    }
}
