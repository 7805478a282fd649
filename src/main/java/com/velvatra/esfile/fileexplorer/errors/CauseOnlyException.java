/*
 * Wraps only a cause; Exception takes its message from cause.toString(), or null if the cause is
 * null.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class CauseOnlyException extends FileSystemException {
    public CauseOnlyException(Throwable cause) {
        super(cause);
    }
}
