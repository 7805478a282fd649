// Stand-in for libaums (com.github.mjdev.libaums, USB mass storage access, not served here), under
// its real names. It reads no USB device: a mass-storage device that the UsbManager lists (under
// Robolectric, one added through its USB shadow) is presented with ONE partition whose file system
// is a folder on this machine, chosen with UsbMassStorageDevice.presentFolder(File). Nothing is
// presented by default.
package com.github.mjdev.libaums.fs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class UsbFileOutputStream extends OutputStream {
    private final UsbFile file;
    private long position;

    public UsbFileOutputStream(UsbFile file) {
        this(file, false);
    }

    public UsbFileOutputStream(UsbFile file, boolean append) {
        if (file.isDirectory()) {
            throw new UnsupportedOperationException("UsbFileOutputStream cannot be created on directory!");
        }
        this.file = file;
        if (append) {
            position = file.getLength();
        } else {
            try {
                file.setLength(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        file.write(position, ByteBuffer.wrap(buffer, offset, length));
        position += length;
    }

    @Override
    public void flush() {
        file.flush();
    }

    @Override
    public void close() {
        file.close();
    }
}
