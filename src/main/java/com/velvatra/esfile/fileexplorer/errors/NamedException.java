/*
 * Passes its single string argument to FileSystemException as the exception message.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class NamedException extends FileSystemException {
    public NamedException(String name) {
        super(name);
    }
}
