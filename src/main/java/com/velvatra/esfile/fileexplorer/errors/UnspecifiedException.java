/*
 * FileSystemException with three constructors, taking a cause, nothing, or a message; none takes
 * both a message and a cause.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class UnspecifiedException extends FileSystemException {
    public UnspecifiedException(Throwable e) {
        super(e);
    }

    public UnspecifiedException() {
    }

    public UnspecifiedException(String message) {
        super(message);
    }
}
