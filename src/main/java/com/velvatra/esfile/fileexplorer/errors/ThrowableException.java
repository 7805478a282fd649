/*
 * Wraps any Throwable as the cause of a FileSystemException.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class ThrowableException extends FileSystemException {
    public ThrowableException(Throwable cause) {
        super(cause);
    }
}
