/*
 * Wraps a cause; the message defaults to cause.toString() through Exception.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class NestedException extends FileSystemException {
    public NestedException(Throwable cause) {
        super(cause);
    }
}
