package com.velvatra.esfile.fileexplorer.listener;

/**
 * Progress of one transfer: bytes done so far out of the total (-1 when unknown).
 */
public interface OverwritePolicy {
    void onProgress(long done, long total);
}
