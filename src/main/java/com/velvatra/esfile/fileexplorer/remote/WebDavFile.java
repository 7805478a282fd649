package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.errors.FileSystemException;

/**
 * One entry of a WebDAV (or Nextcloud / ownCloud / Yandex) server, from a PROPFIND answer. The
 * path is the href relative to the account's base path.
 */
public class WebDavFile extends RemoteFileEntry {
    private final String contentType;
    private final String etag;
    private final boolean preview;

    /** Throws when the href lies outside the account's base path. */
    public WebDavFile(WebDavFileHelper helper, c.m.b.c_2 resource) throws FileSystemException {
        super(helper, helper.getPathFromUrl(resource.l()), resource.isDirectory(), resource.getContentLength(),
                resource.getModified() != null ? resource.getModified().getTime() : 0);
        this.contentType = resource.getContentType();
        this.etag = resource.getEtag();
        this.preview = resource.hasPreview();
    }

    /** An entry that does not exist (yet) on the server. */
    public WebDavFile(WebDavFileHelper helper, String path) {
        super(helper, path);
        this.contentType = null;
        this.etag = null;
        this.preview = false;
    }

    @Override
    public String getMimeType() {
        if (contentType != null && !isDirectory() && !FileUtils.isUnknownMime(contentType)) {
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
