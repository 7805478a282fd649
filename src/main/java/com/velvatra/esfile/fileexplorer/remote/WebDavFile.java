package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.errors.FileSystemException;

/**
 * One entry of a WebDAV (or Nextcloud / ownCloud / Yandex) server, from a PROPFIND answer. The
 * path is the href relative to the account's base path.
 */
public class WebDavFile extends FileItem {
    private final String path;
    private final String name;
    private final boolean directory;
    private final boolean exists;
    private final long size;
    private final long lastModified;
    private final String contentType;
    private final String etag;
    private final boolean preview;

    /** Throws when the href lies outside the account's base path. */
    public WebDavFile(WebDavFileHelper helper, c.m.b.c_2 resource) throws FileSystemException {
        super(helper);
        this.path = helper.getPathFromUrl(resource.l());
        this.name = "/".equals(path) ? "" : SmbFileInfo.nameOf(path);
        this.directory = resource.isDirectory();
        this.exists = true;
        this.size = directory ? 0 : resource.getContentLength();
        this.lastModified = resource.getModified() != null ? resource.getModified().getTime() : 0;
        this.contentType = resource.getContentType();
        this.etag = resource.getEtag();
        this.preview = resource.hasPreview();
    }

    /** An entry that does not exist (yet) on the server. */
    public WebDavFile(WebDavFileHelper helper, String path) {
        super(helper);
        this.path = PathUtils.normalizePath(path);
        this.name = "/".equals(this.path) ? "" : SmbFileInfo.nameOf(this.path);
        this.directory = false;
        this.exists = false;
        this.size = 0;
        this.lastModified = 0;
        this.contentType = null;
        this.etag = null;
        this.preview = false;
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

    @Override
    public String getMimeType() {
        if (contentType != null && !directory && !FileUtils.isUnknownMime(contentType)) {
            int semicolon = contentType.indexOf(';');
            return semicolon >= 0 ? contentType.substring(0, semicolon).trim() : contentType;
        }
        return super.getMimeType();
    }

    public String getEtag() {
        return etag;
    }

    /** Whether the server (Nextcloud) renders a preview image of this file. */
    public boolean hasPreview() {
        return preview;
    }
}
