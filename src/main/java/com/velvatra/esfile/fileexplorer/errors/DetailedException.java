/*
 * FileSystemException built from a message, optionally with a cause, both passed unchanged to the
 * superclass.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class DetailedException extends FileSystemException {
    public DetailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public DetailedException(String e) {
        super(e);
    }
}
