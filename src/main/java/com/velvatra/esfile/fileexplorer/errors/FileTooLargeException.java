/*
 * ErrorClassifier raises it for EFBIG messages, passing the path as message and the original error
 * as cause.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class FileTooLargeException extends FileSystemException {
    public FileTooLargeException(Throwable cause) {
        super(cause);
    }

    public FileTooLargeException(String fullPath, Throwable e) {
        super(fullPath, e);
    }
}
