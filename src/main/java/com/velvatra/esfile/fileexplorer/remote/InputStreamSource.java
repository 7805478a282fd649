package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.errors.FileSystemException;

import java.io.InputStream;

public abstract class InputStreamSource {
    /**
     * Always starts at offset 0, so it also suits non-seekable sources.
     */
    public InputStream openStream() throws FileSystemException {
        return createInputStream(0);
    }

    public abstract InputStream createInputStream(long offset)
            throws FileSystemException;

    public abstract boolean isSeekable();

    /**
     * Frees what the source holds; streams already handed out stay open.
     */
    public void close() {
    }
}
