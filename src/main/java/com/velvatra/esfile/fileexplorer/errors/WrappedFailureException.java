/*
 * Holds a cause only; its message is derived from that cause.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class WrappedFailureException extends FileSystemException {
    public WrappedFailureException(Throwable cause) {
        super(cause);
    }
}
