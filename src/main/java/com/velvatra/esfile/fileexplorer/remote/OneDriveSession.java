/*
 * Implements the app's cloud file operations for one OneDrive account over Microsoft Graph,
 * addressing every item by its path under the drive root. item turns a path into a Graph address,
 * and toEntry turns a returned item into a CloudFile. The request, json, stream and uploadBody
 * helpers of the base class do the HTTP work. Tokens live in one process-wide OneDriveStore, made
 * lazily from the application context, which store() hands to the base class.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * File source for one OneDrive account, on Microsoft Graph (items addressed by path). The
 * sign-in is the OAuth page in the app's sign-in dialog; it completes only with a redirect that
 * carries the token.
 */
public class OneDriveSession extends CloudSession {
    static final String DRIVE = "https://graph.microsoft.com/v1.0/me/drive";
    /**
     * This is an implicit-grant request, so the token comes back in the redirect itself;
     * addAccount appends the encoded REDIRECT to complete the query.
     */
    static final String AUTH_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize"
            + "?response_type=token&scope=Files.ReadWrite&redirect_uri=";
    static final String TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
    static final String REDIRECT = "https://login.microsoftonline.com/common/oauth2/nativeclient";

    private static OneDriveStore store;

    /**
     * The application context is kept rather than the caller's, so the shared store does not hold
     * on to an activity.
     */
    public static OneDriveStore getInstance(Context context) {
        if (store == null) {
            store = new OneDriveStore(context.getApplicationContext());
        }
        return store;
    }

    public static class OneDriveStore extends TokenStore {
        OneDriveStore(Context context) {
            super(context, "OneDrivePrefs", StorageLocation.ONEDRIVE);
        }

        public void addAccount(Activity activity, ConnectionListener listener) {
            signInWithDialog(activity, AUTH_URL + Uri.encode(REDIRECT), TOKEN_URL, REDIRECT, listener);
        }
    }

    @Override
    TokenStore store() {
        return getInstance(getContext());
    }

    /** The Graph address of the item at path ("/root" or "/root:/a/b:"). */
    static String item(String path) {
        path = PathUtils.normalizePath(path);
        // Slashes stay unencoded so Graph sees the path segments: "/My Docs/a.txt" becomes DRIVE +
        // "/root:/My%20Docs/a.txt:".
        return "/".equals(path) ? DRIVE + "/root" : DRIVE + "/root:" + Uri.encode(path, "/") + ":";
    }

    private CloudFile toEntry(String parentPath, JsonObject o) {
        return new CloudFile(this, PathUtils.joinPath(parentPath, str(o, "name")), str(o, "id"),
                o.has("folder"), num(o, "size"), time(str(o, "lastModifiedDateTime")));
    }

    @Override
    public FileItem resolvePath(String path) throws FileSystemException {
        path = PathUtils.normalizePath(path);
        if ("/".equals(path)) {
            // The root is answered without a request, as a directory with id "root".
            return new CloudFile(this, "/", "root", true, 0, 0);
        }
        try {
            return toEntry(PathUtils.getParentPath(path), json(request(item(path)).get().build()));
        } catch (UnspecifiedException e) {
            // A failed lookup gives a path-only entry instead of an exception, so callers get
            // something they can treat as an entry that does not exist yet.
            return new CloudFile(this, path);
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem dir) throws FileSystemException {
        String path = dir.getPath();
        String url = item(path) + "/children";
        List<FileItem> list = new ArrayList<>();
        // Graph returns children in pages, and each page may carry "@odata.nextLink". The loop
        // ends when str gives null for that key, so a folder spread over three pages takes three
        // requests.
        while (url != null) {
            JsonObject page = json(request(url).get().build());
            JsonArray values = page.getAsJsonArray("value");
            if (values != null) {
                for (JsonElement e : values) {
                    list.add(toEntry(path, e.getAsJsonObject()));
                }
            }
            url = str(page, "@odata.nextLink");
        }
        return list;
    }

    @Override
    public void createDirectory(FileItem dir) throws FileSystemException {
        JsonObject body = new JsonObject();
        body.addProperty("name", dir.getName());
        body.add("folder", new JsonObject());
        // With "fail", an existing name makes the request fail instead of Graph choosing a new
        // name.
        body.addProperty("@microsoft.graph.conflictBehavior", "fail");
        json(request(item(dir.getParentPath()) + "/children").post(jsonBody(body)).build());
    }

    @Override
    public void deleteFile(FileItem file) throws FileSystemException {
        // The response body is not needed; it is only closed so its connection is released.
        execute(request(item(file.getPath())).delete().build()).close();
    }

    @Override
    public void deleteRecursively(FileItem file) throws FileSystemException {
        // One DELETE request serves files and folders alike.
        deleteFile(file);
    }

    @Override
    public void moveFile(FileItem source, FileItem target, CancelCheck cancelCheck,
                         OverwritePolicy progress) throws FileSystemException {
        JsonObject body = new JsonObject();
        body.addProperty("name", target.getName());
        JsonObject parent = new JsonObject();
        String parentPath = PathUtils.normalizePath(target.getParentPath());
        // Graph's parent reference is "/drive/root:" plus the folder path, with nothing appended
        // for the root: parent "/a" gives "/drive/root:/a", and parent "/" gives "/drive/root:".
        parent.addProperty("path", "/drive/root:" + ("/".equals(parentPath) ? "" : parentPath));
        body.add("parentReference", parent);
        json(request(item(source.getPath())).patch(jsonBody(body)).build());
        // The move is a single request, so progress is reported once, as complete.
        if (progress != null) {
            progress.onProgress(source.getSize(), source.getSize());
        }
    }

    @Override
    public InputStream getInputStream(FileItem file, long offset) throws FileSystemException {
        Request.Builder b = request(item(file.getPath()) + "/content").get();
        return stream(b, offset);
    }

    @Override
    public void writeFile(FileItem target, InputStreamSource source, String name, long size,
                          Long lastModified, boolean append, CancelCheck cancelCheck,
                          OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
        // The whole body goes up in one PUT to the target's content address.
        json(request(item(target.getPath()) + "/content")
                .put(uploadBody(source, size, cancelCheck, progress)).build());
        // Cancellation is checked after the request returns and turned into
        // UnknownFailureException, so callers do not treat a cancelled upload as done.
        if (cancelCheck != null && cancelCheck.isCancelled()) {
            throw new UnknownFailureException();
        }
    }
}
