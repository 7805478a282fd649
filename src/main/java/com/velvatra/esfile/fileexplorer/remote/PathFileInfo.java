package com.velvatra.esfile.fileexplorer.remote;

import java.io.File;

public class PathFileInfo extends FileItem {
    private c.e.a.g0.j.p0 delegate;
    private c.e.a.g0.j.t fileInfo;
    private Long cachedModified;
    private String mimeType;
    private String path;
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

    public PathFileInfo(DropboxSession fileHelper, c.e.a.g0.j.p0 file) {
        super(fileHelper);
        delegate = file;
        path = file.b();
        fallbackName = file.c();

        if (file instanceof c.e.a.g0.j.t) {
            isRoot = false;
            fileInfo = (c.e.a.g0.j.t) file;
        } else if (file instanceof c.e.a.g0.j.x) {
            isRoot = true;
            c.e.a.g0.j.x folder = (c.e.a.g0.j.x) file;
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
    public int getFlags(boolean resolveShortcut) {
        if (!isRoot) {
            return -2;
        }

        return getCachedChildCount();
    }

    @Override
    public String getMimeType() {
        if (mimeType == null) {
            mimeType = FileUtils.resolveMimeType(this, "application/octet-stream");
        }

        return mimeType;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getExtension() {
        return PathUtils.getParentPath(path);
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public int compareTo(FileItem another) {
        try {
            return path.compareTo(((PathFileInfo) another).path);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public String getDisplayName() {
        String result;
        if (delegate != null) {
            result = delegate.a();
        } else {
            result = path.substring(
                    path.lastIndexOf(File.separator) + 1);
        }

        return result;
    }

    @Override
    public String getName() {
        if (path != null) {
            return path;
        }

        return fallbackName;
    }

    @Override
    public boolean isDirectory() {
        return isRoot;
    }

    @Override
    public boolean isEditable() {
        if ("/".equals(path)) {
            return true;
        }

        if (delegate == null) {
            return false;
        }

        return !(delegate instanceof c.e.a.g0.j.k_2);
    }

    @Override
    public long getSizeBytes() {
        if (this.fileInfo != null) {
            return this.fileInfo.f();
        }
        return 0;
    }

    @Override
    public long getLastModified() {
        if (cachedModified == null) {
            if (isDirectory()) {
                cachedModified = 0L;
            } else if (fileInfo != null) {
                cachedModified = fileInfo.e().getTime();
            } else {
                cachedModified = -1L;
            }
        }
        return cachedModified;
    }

    @Override
    public int hashCode() {
        if (delegate != null) {
            return delegate.hashCode();
        }

        return path.hashCode();
    }
}
