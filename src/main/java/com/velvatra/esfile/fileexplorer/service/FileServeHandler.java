/*
 * Serves files from storage locations over HTTP on top of NanoHTTPD. A request URI of the form
 * "/scheme/index/path" is stripped of its query. It is then turned into a FileLocation through
 * parseLocationUri and locationFromPath. The listener resolves the location to a FileSource, and
 * the resolved file is sent whole or as a byte range, or answered with 304 or 416, depending on
 * Range, If-Range and If-None-Match compared against a computed ETag. The same listener also
 * receives the running connection count, which the nested async runner reports after each
 * connection starts or closes.
 */
package com.velvatra.esfile.fileexplorer.service;

import android.net.Uri;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.local.FileLocation;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

/**
 * HTTP handler that serves files from the storage locations.
 */
public class FileServeHandler extends NanoHTTPD {

    private static final Logger logger = FileLog.logFor(FileServeHandler.class);

    /**
     * Shared by request handling, which asks it for file sources, and by ConnectionCounter, which
     * reports connection counts to it.
     */
    private FileServerListener listener;

    public FileServeHandler(FileServerListener listener, int port) {
        super(port);

        // The counter replaces NanoHTTPD's default runner; it reads listener only inside exec and
        // closed, not while being installed here.
        setAsyncRunner(new ConnectionCounter());

        this.listener = listener;
    }

    /**
     * For example, location name "local", storage index 0 and path "/a/b.txt" give
     * "/local/0/a/b.txt", which parseLocationUri reads back as scheme local, authority 0 and path
     * /a/b.txt.
     */
    public static String buildPath(FileItem item) {
        return "/" + item.getLocation().getName() + "/" + item.getStorageIndex() + item.getPath();
    }

    /**
     * @param uri request path, expected to start with "/"
     * @return the parsed location, or null if the path is invalid
     */
    public static FileLocation locationFromPath(String uri) {
        try {

            // Null, empty or relative URIs are reported under their own title and rejected with
            // null.
            if (TextUtils.isEmpty(uri) || uri.length() <= 0 || !uri.startsWith("/")) {
                ErrorReport report = Reporter.newReport();
                report.prepare();
                report.setTitle("INVALID URI 2");
                report.setDetail("" + uri);
                report.send();
                return null;
            }

            // Drops the leading "/" so parseLocationUri sees "scheme/index/path".
            String parsedToUri = parseLocationUri(uri.substring(1));
            if (parsedToUri == null) {
                return null;
            }

            // An IllegalArgumentException thrown anywhere in this parsing is reported under a
            // separate title and also yields null.
            return FileLocation.fromUri(Uri.parse(parsedToUri));
        } catch (IllegalArgumentException e) {
            ErrorReport report = Reporter.newReport();
            report.prepare();
            report.setTitle("INVALID URI 3");
            report.setDetail("" + uri);
            report.send();
            return null;
        }
    }

    public static String parseLocationUri(String path) {
        String scheme = null;
        String authority = null;
        String rest = null;

        if (path == null)
            return null;

        int pos = path.indexOf("/");
        if (pos < 0)
            return null;

        scheme = path.substring(0, pos);

        pos += 1;
        int pos2 = path.indexOf("/", pos);
        if (pos2 < 0) {
            authority = path.substring(pos);
            rest = "/";
        } else {
            authority = path.substring(pos, pos2);
            rest = path.substring(pos2);
        }

        // the authority must be a number
        try {
            // Also rejects an empty authority, such as in "local//a", and numbers outside the int
            // range.
            Integer.parseInt(authority);
        } catch (NumberFormatException e) {
            return null;
        }

        Uri.Builder u = new Uri.Builder();
        u.scheme(scheme);
        u.authority(authority);
        u.path(rest);
        Uri uri = u.build();
        return uri.toString();
    }

    /**
     * Finds the file source for a storage location.
     */
    private FileSource findLocation(StorageLocation type, int index) {
        // May return null, which serveUri turns into a 500 response.
        return listener.getFileSource(type, index);
    }

    protected Response forbiddenResponse(String msg) {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: "
                + msg);
    }

    protected Response internalErrorResponse(String msg) {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                "INTERNAL ERROR: " + msg);
    }

    protected Response notFoundResponse() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain",
                "Error 404, file not found.");
    }

    Response serveFileContent(FileSource source, String path, Map<String, String> header, FileItem item,
            String mime) {
        Response res;
        try {
            // Calculate etag
            String etag = Integer.toHexString((item.getPath() + item.getLastModified() + item.getSize()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            // Header names are looked up in lower case, the form NanoHTTPD stores them in.
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        // Parsing is sequential. For "bytes=500-", startFrom becomes 500 before
                        // the empty end throws, so endAt stays -1 and is clamped later. For
                        // "bytes=-500", the minus sign is at index 0, so nothing is parsed and
                        // startFrom stays 0. A malformed start also leaves startFrom at 0.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            long fileLen = item.getSize();

            boolean ifRange = true;
            String ifRangeStr = header.get("if-range");
            // If-Range is compared only with this tag. A mismatch ignores the range and falls
            // through to a 304 or full-file response.
            if (ifRangeStr != null && !etag.equals(ifRangeStr)) {
                ifRange = false;
            }

            boolean ifNoneMatch = false;
            String ifNoneMatchStr = header.get("if-none-match");
            if (ifNoneMatchStr != null) {
                // Only "*" or an exact single tag counts. A list of tags is compared as one
                // string.
                if ("*".equals(ifNoneMatchStr) || ifNoneMatchStr.equals(etag)) {
                    ifNoneMatch = true;
                }
            }

            // For a 1000-byte file and "bytes=200-499", this gives 206 with a length of 300 and
            // the header "Content-Range: bytes 200-499/1000". A matching If-None-Match still wins
            // with 304, even when a range is given.
            if (ifRange && range != null && startFrom >= 0 && startFrom < fileLen) {

                if (ifNoneMatch) {
                    res = createBytesResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {

                    // range request
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long dataLen = endAt - startFrom + 1;
                    if (dataLen < 0) {
                        dataLen = 0;
                    }
                    // The stream starts at startFrom, and dataLen caps how much of it the response
                    // sends.
                    InputStream fileData = source.openInputStream(item,
                            startFrom);
                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime,
                            fileData, dataLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/"
                            + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {

                if (ifRange && range != null && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    res = createBytesResponse(Response.Status.RANGE_NOT_SATISFIABLE,
                            "text/plain", "");
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    res.addHeader("ETag", etag);
                    logger.fine("HTTP response : Range not satisfiable");
                } else if (range == null && ifNoneMatch) {
                    // no range requested and the if-none-match applies to the whole file
                    res = createBytesResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                    logger.fine("HTTP response : Not modified");
                } else if (!ifRange && ifNoneMatch) {
                    // if-range did not match, but if-none-match did
                    res = createBytesResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                    logger.fine("HTTP response : Not modified");
                } else {
                    // full-file-fetch with full data
                    InputStream fileData = source.openInputStream(item,
                            0);
                    // Reached when no usable range applies and no 304 is due, for example when
                    // If-Range mismatches and If-None-Match is absent. The body length is the
                    // item's full size.
                    res = newFixedLengthResponse(Response.Status.OK, mime, fileData, item.getSize());
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }

        } catch (FileSystemException e) {
            // A failure opening the stream becomes 403 with the file system's message.
            res = forbiddenResponse("Reading file failed : " + e.getMessage());
        }
        return res;
    }

    private Response serveUri(Map<String, String> headers, IHTTPSession session, String uri) {
        // The query string is cut off next, so "/local/0/a.txt?x=1" is looked up as
        // "/local/0/a.txt".
        uri = uri.trim();

        // Remove URL arguments
        String path = uri.indexOf('?') >= 0 ? uri.substring(0, uri.indexOf('?')) : uri;

        // Prohibit access to paths outside of the storage locations
        // to do this we presume the first section of uri is storage type.

        FileLocation location = locationFromPath(path);
        // Parse failures were already reported inside locationFromPath, so here they become a
        // plain 404.
        if (location == null) {
            return notFoundResponse();
        }
        FileSource source = findLocation(location.getProvider(), location.getIndex());
        if (source == null) {
            return internalErrorResponse("Internal Error : Invalid Location");
        }

        String storagePath = location.getPath();
        // A location that parsed but carries an empty path is reported, then answered with 404.
        if (TextUtils.isEmpty(storagePath)) {
            ErrorReport report = Reporter.newReport();
            report.prepare();
            report.setSummary("HTTP SERVER EMPTY PATH");
            report.setDetail("uri:" + path);
            report.send();
            return notFoundResponse();
        }

        // Paths that PathUtils does not consider normalized are rewritten with its normalizePath
        // before the lookup.
        if (!PathUtils.isNormalized(storagePath)) {
            storagePath = PathUtils.normalizePath(storagePath);
        }

        FileItem item;
        try {
            // A lookup failure becomes 500, while a missing item below becomes 404.
            item = source.getFile(storagePath);
        } catch (FileSystemException e1) {
            return internalErrorResponse("Internal Error : " + e1.getMessage());
        }
        if (item == null || !item.exists()) {
            return notFoundResponse();
        }

        // Directories are refused with 403; only regular items reach serveFileContent.
        if (item.isDirectory()) {
            return forbiddenResponse("No directory listing.");
        } else {
            String mimeTypeForFile = item.getMimeType();
            Response response = serveFileContent(source, path, headers, item,
                    mimeTypeForFile);
            // Guards against a null result by falling back to 404.
            return (response != null) ? response : notFoundResponse();
        }
    }

    /**
     * Adds Accept-Ranges even to empty 304 and 416 bodies, so every status advertises byte-range
     * support.
     */
    public static Response createBytesResponse(Response.IStatus c, String type, String text) {
        Response response = newFixedLengthResponse(c, type, text);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();

        session.getMethod();

        String uri = session.getUri();

        // The header map is passed read-only, so the handlers below cannot change the session's
        // headers.
        return serveUri(Collections.unmodifiableMap(headers), session, uri);
    }

    /**
     * Reports the number of open connections to the listener.
     */
    class ConnectionCounter extends NanoHTTPD.DefaultAsyncRunner {

        /**
         * super runs first, so getRunning already reflects the closed or newly started connection
         * when its size is reported.
         */
        @Override
        public void closed(NanoHTTPD.ClientHandler connection) {
            super.closed(connection);
            FileServeHandler.this.listener.onConnectionCountChanged(getRunning().size());
        }

        @Override
        public void exec(NanoHTTPD.ClientHandler connection) {
            super.exec(connection);
            FileServeHandler.this.listener.onConnectionCountChanged(getRunning().size());
        }
    }

}
