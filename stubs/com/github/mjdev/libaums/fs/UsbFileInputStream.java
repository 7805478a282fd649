// Stand-in for libaums (com.github.mjdev.libaums, USB mass storage access, not served here), under
// its real names. It reads no USB device: a mass-storage device that the UsbManager lists (under
// Robolectric, one added through its USB shadow) is presented with ONE partition whose file system
// is a folder on this machine, chosen with UsbMassStorageDevice.presentFolder(File). Nothing is
// presented by default.
package com.github.mjdev.libaums.fs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class UsbFileInputStream extends InputStream {
    private final UsbFile file;
    private long position;

    public UsbFileInputStream(UsbFile file) {
        if (file.isDirectory()) {
            throw new UnsupportedOperationException("UsbFileInputStream cannot be created on directory!");
        }
        this.file = file;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n <= 0 ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        long remaining = file.getLength() - position;
        if (remaining <= 0) {
            return -1;
        }
        int toRead = (int) Math.min(length, remaining);
        ByteBuffer buf = ByteBuffer.wrap(buffer, offset, toRead);
        file.read(position, buf);
        int n = toRead - buf.remaining();
        position += n;
        return n;
    }

    @Override
    public long skip(long n) {
        long skipped = Math.max(0, Math.min(n, file.getLength() - position));
        position += skipped;
        return skipped;
    }

    @Override
    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, file.getLength() - position);
    }

    @Override
    public void close() {
        file.close();
    }
}
