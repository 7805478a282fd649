/*
 * ErrorClassifier builds it for EINVAL messages, with the path as message.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class InvalidArgumentException extends FileSystemException {
    public InvalidArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
