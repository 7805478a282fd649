/*
 * Carries just a message and no cause; the message goes straight to FileSystemException.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class MessageOnlyException extends FileSystemException {
    public MessageOnlyException(String message) {
        super(message);
    }
}
