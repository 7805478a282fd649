/*
 * FileSystemException carrying only a message, passed unchanged to the superclass.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class InvalidStateException extends FileSystemException {
    public InvalidStateException(String message) {
        super(message);
    }
}
