/*
 * Holds only a message string, handed unchanged to FileSystemException.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class ReasonException extends FileSystemException {
    public ReasonException(String message) {
        super(message);
    }
}
