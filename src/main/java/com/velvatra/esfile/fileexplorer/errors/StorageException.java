/*
 * FileSystemException with a message only; the cause stays unset.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class StorageException extends FileSystemException {
    public StorageException(String message) {
        super(message);
    }
}
