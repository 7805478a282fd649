/*
 * Carries a boolean read through getRetryable; no message or cause is set, so getMessage returns
 * null.
 */
package com.velvatra.esfile.fileexplorer.errors;

public class RetryableException extends FileSystemException {
    boolean retryable;

    public RetryableException(boolean retryable) {
        this.retryable = retryable;
    }

    public boolean getRetryable() {
        return retryable;
    }
}
