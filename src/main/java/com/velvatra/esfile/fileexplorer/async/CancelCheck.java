package com.velvatra.esfile.fileexplorer.async;

/**
 * Polled by long-running work to stop early.
 */
public interface CancelCheck {
    boolean isCancelled();
}
