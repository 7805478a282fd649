/*
 * Counts bytes taken from a wrapped stream, starting at a given offset. After every read or skip
 * that yields data, it passes the running position and the total to an OverwritePolicy. Each call
 * checks the CancelCheck first, so a cancel takes effect at the next read or skip.
 */
package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reports the number of bytes consumed to a listener and
 * aborts with an IOException once the operation has been cancelled.
 */
public class ProgressInputStream extends SafeInputStream {

    /**
     * initial is the offset already transferred, so resuming at 100 makes a first 50-byte read
     * report 150 against total.
     */
    public ProgressInputStream(InputStream in, long initial, long total, CancelCheck cancelCheck, OverwritePolicy listener) {

        super(in);
        this.input = in;
        this.position = initial;
        this.overwritePolicy = listener;
        this.total = total;
        this.cancelCheck = cancelCheck;
    }

    @Override
    public int read() throws IOException {
        // Throwing before the read means that once cancelled, no further byte is consumed or
        // counted.
        if (null != cancelCheck && cancelCheck.isCancelled()) {
            throw new IOException(new UnknownFailureException());
        }
        int c = super.read();

        // End of stream (-1) leaves position unchanged and sends no progress.
        if (c != -1) {
            position++;
            if (null != overwritePolicy) {
                overwritePolicy.onProgress(position, total);
            }
        }
        return c;
    }

    @Override
    public long skip(long amount) throws IOException {
        if (null != cancelCheck && cancelCheck.isCancelled()) {
            throw new IOException(new UnknownFailureException());
        }
        // Skips go straight to the wrapped stream rather than through the parent class, and
        // skipped bytes count as transferred.
        long skipped = input.skip(amount);

        if (skipped != -1) {
            position += skipped;
            if (null != overwritePolicy) {
                overwritePolicy.onProgress(position, total);
            }
        }

        return skipped;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (null != cancelCheck && cancelCheck.isCancelled()) {
            throw new IOException(new UnknownFailureException());
        }
        int size =  super.read(buffer);

        if (size != -1) {
            position += size;
            if (null != overwritePolicy) {
                overwritePolicy.onProgress(position, total);
            }
        }

        return size;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (null != cancelCheck && cancelCheck.isCancelled()) {
            throw new IOException(new UnknownFailureException());
        }
        int size = super.read(buffer, byteOffset, byteCount);

        if (size != -1) {
            position += size;
            if (null != overwritePolicy) {
                overwritePolicy.onProgress(position, total);
            }
        }

        return size;
    }

    /**
     * Reporting no mark support keeps callers from rewinding with reset, which position would not
     * follow.
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    InputStream input;
    OverwritePolicy overwritePolicy;
    CancelCheck cancelCheck;
    /**
     * Absolute byte offset, including initial; total is only passed through to onProgress.
     */
    long position;
    long total;
}
