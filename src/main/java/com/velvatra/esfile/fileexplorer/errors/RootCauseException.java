/*
 * Wraps a cause; the message defaults to the cause's toString().
 */
package com.velvatra.esfile.fileexplorer.errors;

public class RootCauseException extends FileSystemException {
    public RootCauseException(Throwable cause) {
        super(cause);
    }
}
