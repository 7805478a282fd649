/*
 * ErrorClassifier builds it for zip entries using unsupported encryption, with the path as
 * message.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class EncryptionException extends FileSystemException {
    public EncryptionException(String fullPath, Throwable e) {
        super(fullPath, e);
    }
}
