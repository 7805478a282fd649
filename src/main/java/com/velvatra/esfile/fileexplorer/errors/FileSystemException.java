/*
 * Base checked exception for file errors; ErrorClassifier returns it or a subclass, and its four
 * constructors mirror Exception's.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class FileSystemException extends Exception {
    public FileSystemException(Throwable cause) {
        super(cause);
    }

    public FileSystemException() {
    }

    public FileSystemException(String message) {
        super(message);
    }

    public FileSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
