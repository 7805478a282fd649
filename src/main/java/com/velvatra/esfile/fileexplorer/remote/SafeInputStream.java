/*
 * Forwards each InputStream call to a wrapped stream. Calls to available, close, read, reset and
 * skip turn a RuntimeException from that stream into an IOException, so callers handle only the
 * checked type. mark and markSupported forward without conversion. Subclasses can swap the target
 * through setStream, and every later call then goes to the new stream.
 */
package com.velvatra.esfile.fileexplorer.remote;

import java.io.IOException;
import java.io.InputStream;

// Wraps an InputStream so that runtime exceptions are rethrown as IOException
public class SafeInputStream extends InputStream {
    InputStream stream;

    /**
     * A null stream is rejected here with IllegalArgumentException; setStream has no such check.
     */
    public SafeInputStream(InputStream stream) {
        if (stream == null) throw new IllegalArgumentException("InputStream is null");
        this.stream = stream;
    }

    protected void setStream(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public int available() throws IOException {
        try {
            return stream.available();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            stream.close();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void mark(int arg) {
        stream.mark(arg);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        try {
            return stream.read();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        try {
            stream.reset();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public long skip(long ccount) throws IOException {
        try {
            return stream.skip(ccount);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(byte[] arg) throws IOException {
        try {
            return stream.read(arg);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int read(byte[] arg, int off, int len) throws IOException {
        try {
            return stream.read(arg, off, len);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }
}
