/*
 * Wraps one remote SFTP entry, taking its metadata from a JSch SftpATTRS. When attrs is null the
 * entry counts as missing: exists is false, the size is 0, the last-modified time is -1, and it is
 * neither a directory nor readable or writable. The name and MIME type are computed once in the
 * constructor.
 */
package com.velvatra.esfile.fileexplorer.remote;

import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

public class SftpFileItem extends FileItem {
    private SftpATTRS attrs;
    private String mimeType;
    private String fileName;
    private String filePath;
    private boolean isLinkResolved;
    private Long modifiedMillis;

    public SftpFileItem(SftpFileHelper helper, String path) {
        // Passes null channel and attributes, so no stat is made and the item reports that it does
        // not exist.
        this(helper, null, null, path);
    }

    private void initMimeType() {
        this.mimeType = FileUtils.resolveMimeType(this, "");
    }

    @Override
    public int getChildCount(boolean countLink) {
        if (!isDirectory()) {
            // Non-directories return -2; directories return the cached child count.
            return -2;
        }
        return getCachedChildCount();
    }

    @Override
    public String getMimeType() {
        return this.mimeType;
    }

    @Override
    public String getPath() {
        return this.filePath;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(this.filePath);
    }

    @Override
    public int compareTo(FileItem another) {
        try {
            // Orders by path string among SFTP items only; any other FileItem type compares as -1.
            return this.filePath.compareTo(((SftpFileItem) another).filePath);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    public SftpFileItem(SftpFileHelper fs, SftpFileHelper.ChannelWrapper channelWrapper, SftpATTRS attrs, String filePath) {
        super(fs);
        this.attrs = attrs;
        this.filePath = filePath;
        this.fileName = PathUtils.getFileNameChecked(filePath);
        // For a link, attrs is replaced by the stat result, the target's. If stat fails, the
        // listing attrs are kept, but the item still reports itself as a link.
        if (attrs != null && attrs.isLink()) {
            this.isLinkResolved = true;
            try {
                this.attrs = channelWrapper.stat(filePath);
            } catch (SftpException e) {
            }
        }
        // Runs last, after attrs, path and name are set, because it is given this item.
        initMimeType();
    }

    public String getAbsolutePath() {
        return this.filePath;
    }

    @Override
    public String getName() {
        return this.fileName;
    }

    @Override
    public boolean isDirectory() {
        return this.attrs != null && this.attrs.isDir();
    }

    @Override
    public boolean isHidden() {
        // Any name starting with a dot counts as hidden.
        return this.fileName != null && this.fileName.startsWith(".");
    }

    @Override
    public boolean canRead() {
        // Tests the owner's read bit. For 0640, 0640 & 0400 = 0400, so the item is readable.
        return this.attrs != null && (this.attrs.getPermissions() & 0400) != 0;
    }

    @Override
    public boolean canWrite() {
        // Tests the owner's write bit. For 0755, 0755 & 0200 = 0200, so the item is writable.
        return this.attrs != null && (this.attrs.getPermissions() & 0200) != 0;
    }

    @Override
    public long getSize() {
        if (this.attrs != null) {
            return this.attrs.getSize();
        }
        return 0;
    }

    @Override
    public long getLastModified() {
        if (this.modifiedMillis == null) {
            if (this.attrs != null) {
                // The cast to long happens before multiplying, which avoids int overflow:
                // 1,700,000,000 seconds times 1000 is far beyond the int range. The result, or -1
                // when attrs is null, is cached after the first call.
                this.modifiedMillis = Long.valueOf(((long) this.attrs.getMTime()) * 1000);
            } else {
                this.modifiedMillis = Long.valueOf(-1L);
            }
        }
        return this.modifiedMillis.longValue();
    }

    @Override
    public boolean exists() {
        return this.attrs != null;
    }

    @Override
    public boolean isSymbolicLink() {
        // True for every entry listed as a link, even when the stat of its target failed.
        return this.isLinkResolved;
    }
}
