package com.velvatra.esfile.fileexplorer.remote;

/**
 * One entry of an SMB server, as SMB1 (jcifs) or SMB2 (smbj) described it. Path "/" is the
 * server, "/share" a share, deeper paths folders and files inside the share.
 */
public class SmbFileInfo extends FileItem {
    private final String path;
    private final String name;
    private final boolean directory;
    private final boolean exists;
    private final long size;
    private final long lastModified;
    private final boolean hidden;

    public SmbFileInfo(SmbFileHelper helper, String path, boolean directory, long size,
                       long lastModified, boolean hidden) {
        super(helper);
        this.path = PathUtils.normalizePath(path);
        this.name = nameOf(this.path);
        this.directory = directory;
        this.exists = true;
        this.size = directory ? 0 : size;
        this.lastModified = lastModified;
        this.hidden = hidden;
    }

    /** An entry that does not exist (yet) on the server. */
    public SmbFileInfo(SmbFileHelper helper, String path) {
        super(helper);
        this.path = PathUtils.normalizePath(path);
        this.name = nameOf(this.path);
        this.directory = false;
        this.exists = false;
        this.size = 0;
        this.lastModified = 0;
        this.hidden = false;
    }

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
    public boolean isHidden() {
        return hidden || super.isHidden();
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
