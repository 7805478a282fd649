/*
 * Wraps a BufferedReader so the next line can be read ahead and kept until clearPeeked drops it.
 */
package com.velvatra.esfile.fileexplorer.local;

import java.io.BufferedReader;
import java.io.IOException;

public class LineReader {

    BufferedReader reader;
    String peeked;

    public LineReader(BufferedReader reader) {
        this.reader = reader;
    }

    public void clearPeeked() {
        peeked = null;
    }

    public void release() {
        reader = null;
    }

    /**
     * Returns null after release even if a line was peeked. At end of input nothing is cached, so
     * each call reads again.
     */
    public String peekLine() throws IOException {
        if (reader == null) return null;
        if (peeked != null) return peeked;
        peeked = reader.readLine();
        return peeked;
    }
}
