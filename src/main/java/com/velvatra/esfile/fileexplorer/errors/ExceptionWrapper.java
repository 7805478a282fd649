/*
 * Wraps a cause; Exception takes its message from cause.toString().
 */
package com.velvatra.esfile.fileexplorer.errors;

public class ExceptionWrapper extends FileSystemException {
    public ExceptionWrapper(Throwable cause) {
        super(cause);
    }
}
