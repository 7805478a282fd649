/*
 * Checked exception outside the FileSystemException hierarchy, taking a message and an optional
 * cause.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class TextException extends Exception {
    public TextException(String message) {
        super(message);
    }

    public TextException(String message, Throwable cause) {
        super(message, cause);
    }
}
