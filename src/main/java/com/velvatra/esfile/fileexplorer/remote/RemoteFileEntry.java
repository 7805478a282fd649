/*
 * Holds one remote entry's path, name, kind, existence, size and modification time, fixed at
 * construction and returned unchanged by the FileItem getters. The public constructors choose
 * between an existing entry and one that does not exist yet. Both normalize the path and derive
 * the name once.
 */
package com.velvatra.esfile.fileexplorer.remote;

/**
 * An entry of a server (SMB, FTP, WebDAV, cloud) as its listing described it: the FileItem
 * getters answer from the values it was made with.
 */
public class RemoteFileEntry extends FileItem {
    private final String path;
    private final String name;
    private final boolean directory;
    private final boolean exists;
    private final long size;
    private final long lastModified;

    public RemoteFileEntry(FileHelperBase helper, String path, boolean directory, long size, long lastModified) {
        this(helper, path, true, directory, size, lastModified);
    }

    /** An entry that does not exist (yet) on the server. */
    public RemoteFileEntry(FileHelperBase helper, String path) {
        this(helper, path, false, false, 0, 0);
    }

    private RemoteFileEntry(FileHelperBase helper, String path, boolean exists, boolean directory, long size,
                            long lastModified) {
        super(helper);
        this.path = PathUtils.normalizePath(path);
        this.name = nameOf(this.path);
        this.directory = directory;
        this.exists = exists;
        // Directories always report size 0, whatever the listing gave.
        this.size = directory ? 0 : size;
        this.lastModified = lastModified;
    }

    /**
     * The name is the last segment, ignoring one trailing slash: "/a/b/" and "/a/b" both give "b",
     * and the root gives "".
     */
    static String nameOf(String path) {
        if ("/".equals(path)) {
            return "";
        }
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public boolean exists() {
        return exists;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }
}
