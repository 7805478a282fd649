/*
 * Wraps either a path or a Dropbox metadata entry as a FileItem for a Dropbox session. Folder
 * entries and the entry built for "/" act as directories. File metadata supplies size and server
 * modification time, and other metadata kinds are treated as non-directory entries. An entry built
 * from a bare path has no metadata, so it reports existing only when the path is "/".
 */
package com.velvatra.esfile.fileexplorer.remote;

import java.io.File;

public class PathFileInfo extends FileItem {
    private com.dropbox.core.v2.files.Metadata delegate;
    /**
     * Holds the same object as delegate when that is file metadata; it stays null for folders,
     * other kinds and path-only entries.
     */
    private com.dropbox.core.v2.files.FileMetadata fileInfo;
    private Long cachedModified;
    private String mimeType;
    private String path;
    /**
     * True for "/" and for every folder entry; isDirectory returns it.
     */
    private boolean isRoot;
    private String fallbackName;

    public PathFileInfo(DropboxSession fileHelper, String path) {
        super(fileHelper);
        this.path = path;

        if ("/".equals(path)) {
            isRoot = true;
        }  else {
            isRoot = false;
        }
    }

    public PathFileInfo(DropboxSession fileHelper, com.dropbox.core.v2.files.Metadata file) {
        super(fileHelper);
        delegate = file;
        path = file.getPathDisplay();
        fallbackName = file.getPathLower();

        if (file instanceof com.dropbox.core.v2.files.FileMetadata) {
            isRoot = false;
            fileInfo = (com.dropbox.core.v2.files.FileMetadata) file;
        } else if (file instanceof com.dropbox.core.v2.files.FolderMetadata) {
            isRoot = true;
            com.dropbox.core.v2.files.FolderMetadata folder = (com.dropbox.core.v2.files.FolderMetadata) file;
        } else {
            isRoot = false;
        }
    }

    @Override
    public boolean canRead() {
        return true;
    }

    @Override
    public boolean canWrite() {
        return true;
    }

    @Override
    public int getChildCount(boolean resolveShortcut) {
        if (!isRoot) {
            // Non-directories answer -2 without consulting the cached count.
            return -2;
        }

        return getCachedChildCount();
    }

    @Override
    public String getMimeType() {
        if (mimeType == null) {
            // Resolved once and then cached, with application/octet-stream as the default.
            mimeType = FileUtils.resolveMimeType(this, "application/octet-stream");
        }

        return mimeType;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getParentPath() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public int compareTo(FileItem another) {
        try {
            // Orders by path text; comparing with any other FileItem type returns -1.
            return path.compareTo(((PathFileInfo) another).path);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public String getName() {
        String result;
        if (delegate != null) {
            result = delegate.getName();
        } else {
            // Without metadata, the name is the text after the last separator; for example,
            // "/a/b.txt" gives "b.txt".
            result = path.substring(
                    path.lastIndexOf(File.separator) + 1);
        }

        return result;
    }

    @Override
    public boolean isDirectory() {
        return isRoot;
    }

    @Override
    public boolean exists() {
        if ("/".equals(path)) {
            return true;
        }

        // A path-only entry other than "/" counts as absent, and a deleted-metadata entry does
        // too.
        if (delegate == null) {
            return false;
        }

        return !(delegate instanceof com.dropbox.core.v2.files.DeletedMetadata);
    }

    @Override
    public long getSize() {
        if (this.fileInfo != null) {
            return this.fileInfo.getSize();
        }
        // 0 for folders, other metadata kinds and path-only entries.
        return 0;
    }

    @Override
    public long getLastModified() {
        // Cached after the first call: directories give 0, files give their server time in
        // milliseconds, and anything else gives -1.
        if (cachedModified == null) {
            if (isDirectory()) {
                cachedModified = 0L;
            } else if (fileInfo != null) {
                cachedModified = fileInfo.getServerModified().getTime();
            } else {
                cachedModified = -1L;
            }
        }
        return cachedModified;
    }

    @Override
    public int hashCode() {
        // Uses the metadata's hash when present, else the path string's.
        if (delegate != null) {
            return delegate.hashCode();
        }

        return path.hashCode();
    }
}
