// Stand-in for libaums (com.github.mjdev.libaums, USB mass storage access, not served here), under
// its real names. It reads no USB device: a mass-storage device that the UsbManager lists (under
// Robolectric, one added through its USB shadow) is presented with ONE partition whose file system
// is a folder on this machine, chosen with UsbMassStorageDevice.presentFolder(File). Nothing is
// presented by default.
package com.github.mjdev.libaums.fs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** A file or directory of the presented folder. The real UsbFile is an interface; callers only use its members. */
public class UsbFile {
    public static final String separator = "/";

    private final File root;
    private File file;

    UsbFile(File root, File file) {
        this.root = root;
        this.file = file;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isRoot() {
        return file.equals(root);
    }

    public String getName() {
        return isRoot() ? "" : file.getName();
    }

    public void setName(String newName) throws IOException {
        File target = new File(file.getParentFile(), newName);
        if (!file.renameTo(target)) {
            throw new IOException("could not rename " + getAbsolutePath());
        }
        file = target;
    }

    public String getAbsolutePath() {
        if (isRoot()) {
            return "/";
        }
        String rel = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        return rel.replace(File.separatorChar, '/');
    }

    public UsbFile getParent() {
        return isRoot() ? null : new UsbFile(root, file.getParentFile());
    }

    /**
     * This stub returns the modification time because it keeps no creation time, whereas the
     * library's FAT files report the creation time stored in their directory entry.
     */
    public long createdAt() {
        return file.lastModified();
    }

    public long lastModified() {
        return file.lastModified();
    }

    /**
     * This also returns the modification time, whereas the library reports the last-access date
     * kept in the file's directory entry.
     */
    public long lastAccessed() {
        return file.lastModified();
    }

    public long getLength() {
        return length();
    }

    public long length() {
        if (file.isDirectory()) {
            throw new UnsupportedOperationException("This is a directory!");
        }
        return file.length();
    }

    public void setLength(long newLength) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(newLength);
        }
    }

    public String[] list() throws IOException {
        String[] names = file.list();
        if (names == null) {
            throw new IOException("cannot list " + getAbsolutePath());
        }
        return names;
    }

    public UsbFile[] listFiles() throws IOException {
        File[] files = file.listFiles();
        if (files == null) {
            throw new IOException("cannot list " + getAbsolutePath());
        }
        List<UsbFile> result = new ArrayList<>();
        for (File f : files) {
            result.add(new UsbFile(root, f));
        }
        return result.toArray(new UsbFile[0]);
    }

    /** The entry at a path relative to this directory ("a/b"), or null. */
    public UsbFile search(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.isEmpty()) {
            return this;
        }
        File f = new File(file, path.replace('/', File.separatorChar));
        return f.exists() ? new UsbFile(root, f) : null;
    }

    public UsbFile createDirectory(String name) throws IOException {
        File f = new File(file, name);
        if (f.exists() || !f.mkdir()) {
            throw new IOException("Item already exists or cannot be made: " + name);
        }
        return new UsbFile(root, f);
    }

    public UsbFile createFile(String name) throws IOException {
        File f = new File(file, name);
        if (!f.createNewFile()) {
            throw new IOException("Item already exists: " + name);
        }
        return new UsbFile(root, f);
    }

    public void moveTo(UsbFile destination) throws IOException {
        if (!destination.isDirectory()) {
            throw new IllegalStateException("destination cannot be a file!");
        }
        File target = new File(destination.file, file.getName());
        if (!file.renameTo(target)) {
            throw new IOException("could not move " + getAbsolutePath());
        }
        file = target;
    }

    public void delete() throws IOException {
        deleteTree(file);
    }

    private static void deleteTree(File f) throws IOException {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        if (!f.delete()) {
            throw new IOException("could not delete " + f);
        }
    }

    /** Reads up to destination.remaining() bytes at offset into destination. */
    public void read(long offset, ByteBuffer destination) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.getChannel().read(destination, offset);
        }
    }

    public void write(long offset, ByteBuffer source) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            while (source.hasRemaining()) {
                offset += raf.getChannel().write(source, offset);
            }
        }
    }

    /**
     * This does nothing here because writes reach the host file directly; in the library, flush
     * writes the file's cached length and directory entry to the device, and skipping it can leave
     * those unwritten.
     */
    public void flush() {
    }

    /**
     * This is empty, whereas the library's close flushes first.
     */
    public void close() {
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UsbFile && ((UsbFile) obj).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }
}
