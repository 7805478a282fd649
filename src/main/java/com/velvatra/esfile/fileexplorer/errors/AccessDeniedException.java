/*
 * Signals a denied file operation; ErrorClassifier builds it for EACCES messages, and all four
 * constructors pass straight to FileSystemException.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class AccessDeniedException extends FileSystemException {
    public AccessDeniedException(Throwable cause) {
        super(cause);
    }

    public AccessDeniedException() {
    }

    public AccessDeniedException(String message) {
        super(message);
    }

    public AccessDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}
