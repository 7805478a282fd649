// Stand-in for the maker's DAV client (c.m.b.*, not served by any registry; keeps the short names
// the app's files use): one resource of a PROPFIND answer.
package c.m.b;

import java.util.Date;

public class c_2 {
    private final String href;
    private final String displayName;
    private final boolean collection;
    private final long contentLength;
    private final String contentType;
    private final String etag;
    private final Date modified;
    private final Date creation;
    private final boolean hasPreview;
    private final long quotaUsed;
    private final long quotaAvailable;

    public c_2(String href, String displayName, boolean collection, long contentLength,
               String contentType, String etag, Date modified, Date creation, boolean hasPreview,
               long quotaUsed, long quotaAvailable) {
        this.href = href;
        this.displayName = displayName;
        this.collection = collection;
        this.contentLength = contentLength;
        this.contentType = contentType;
        this.etag = etag;
        this.modified = modified;
        this.creation = creation;
        this.hasPreview = hasPreview;
        this.quotaUsed = quotaUsed;
        this.quotaAvailable = quotaAvailable;
    }

    /** The href as the server sent it (a path or a full URL, percent-encoded). */
    public String l() {
        return href;
    }

    /** Last path segment of the href, decoded. */
    public String getName() {
        String path = href;
        try {
            path = new java.net.URI(href).getPath();
        } catch (Exception e) {
            // keep the raw href
        }
        if (path == null) {
            path = href;
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isDirectory() {
        return collection;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public String getEtag() {
        return etag;
    }

    public Date getModified() {
        return modified;
    }

    public Date getCreation() {
        return creation;
    }

    public boolean hasPreview() {
        return hasPreview;
    }

    public long getQuotaUsed() {
        return quotaUsed;
    }

    public long getQuotaAvailable() {
        return quotaAvailable;
    }
}
