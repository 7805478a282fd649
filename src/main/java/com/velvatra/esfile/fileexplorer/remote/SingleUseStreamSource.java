package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.socialnmobile.commons.reporter.ReportBuilder;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.IOException;
import java.io.InputStream;

/**
 * StreamSource implementation that wraps an already opened InputStream.
 * 
 * Since the InputStream cannot be re-opened or seeked by this source, the
 * instance is meant to create a single stream only.
 */
public class SingleUseStreamSource extends InputStreamSource {
    private InputStream streamTaken;
    private boolean streamTaken2;

    public SingleUseStreamSource(InputStream stream, long expectedSize) {
        super();
        streamTaken = stream;
        streamTaken2 = false;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public InputStream createInputStream(long start)
            throws FileSystemException {
        // A second call does not throw here; the failure goes through AssertHelper and the same
        // stream is returned again.
        if (streamTaken2) {
            AssertHelper.failWithMessage("createInputStream called twice");
        }
        // The offset is never applied: the stream is returned at its current position, and a
        // nonzero start is only reported.
        if (start > 0) {
            ReportBuilder report = Reporter.create();
            report.message("offset > 0");
            report.asError();
            report.send();
        }
        streamTaken2 = true;
        return streamTaken;
    }

    @Override
    public void close() {
        // Once handed out, the caller owns the stream, so it is closed here only if never taken.
        if (!streamTaken2) {
            try {
                streamTaken.close();
            } catch (IOException e) {
            }
        }
    }

}
