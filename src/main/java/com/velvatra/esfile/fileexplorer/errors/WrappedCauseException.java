/*
 * Wraps a cause; Exception fills the message from cause.toString().
 */
package com.velvatra.esfile.fileexplorer.errors;

public class WrappedCauseException extends FileSystemException {
    public WrappedCauseException(Throwable cause) {
        super(cause);
    }
}
