/*
 * Built for EROFS or "Read-only file system" messages, with path and cause.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class ReadOnlyException extends FileSystemException {
    public ReadOnlyException(String fullPath, Throwable e) {
        super(fullPath, e);
    }
}
