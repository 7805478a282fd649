/*
 * Maps the app's path-based file calls onto Box's id-based API: each path is turned into an id
 * through idOf, and listings record the ids and which paths are folders. Each request goes through
 * the request, json and stream helpers of CloudSession, and the token store is one shared BoxStore
 * that runs the sign-in dialog. Folders are told apart from files only by the folders set, which
 * fills as listFiles and createDirectory see them. Uploads send a multipart form whose attributes
 * part names the file and, for a new one, its parent folder id.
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
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.Request;

/**
 * File source for one Box account, on Box's API 2.0 (files and folders addressed by id; the root
 * folder is "0", ids of listed paths are remembered). The sign-in is the OAuth page in the app's
 * sign-in dialog; it completes only with a redirect that carries the token.
 */
public class BoxSession extends CloudSession {
    static final String API = "https://api.box.com/2.0";
    static final String UPLOAD = "https://upload.box.com/api/2.0/files";
    static final String AUTH_URL = "https://account.box.com/api/oauth2/authorize?response_type=code&redirect_uri=";
    static final String TOKEN_URL = "https://api.box.com/oauth2/token";
    static final String REDIRECT = "https://localhost/box";

    /**
     * Created on first use from the application context and then shared by every session.
     */
    private static BoxStore store;

    public static BoxStore getInstance(Context context) {
        if (store == null) {
            store = new BoxStore(context.getApplicationContext());
        }
        return store;
    }

    public static class BoxStore extends TokenStore {
        BoxStore(Context context) {
            super(context, "BoxPrefs", StorageLocation.BOX);
        }

        public void addAccount(Activity activity, ConnectionListener listener) {
            // The redirect address is URL-encoded into the authorization address, and the same
            // address is passed so the dialog can spot the redirect.
            signInWithDialog(activity, AUTH_URL + Uri.encode(REDIRECT), TOKEN_URL, REDIRECT, listener);
        }
    }

    @Override
    TokenStore store() {
        return getInstance(getContext());
    }

    @Override
    String rootId() {
        return "0";
    }

    private boolean isFolder(String path) {
        // Only the root and paths seen as folders in a listing or creation count as folders; any
        // other path, including one never listed, is treated as a file.
        return "/".equals(PathUtils.normalizePath(path)) || folders.contains(PathUtils.normalizePath(path));
    }

    /**
     * Normalized paths of known folders; synchronized because listings may run on several threads.
     */
    private final java.util.Set<String> folders = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    private CloudFile toEntry(String parentPath, JsonObject o) {
        boolean folder = "folder".equals(str(o, "type"));
        String path = PathUtils.joinPath(parentPath, str(o, "name"));
        if (folder) {
            // Folder paths are stored normalized so isFolder matches them however the caller
            // writes the path.
            folders.add(PathUtils.normalizePath(path));
        }
        return new CloudFile(this, path, str(o, "id"), folder, num(o, "size"), time(str(o, "modified_at")));
    }

    @Override
    public List<FileItem> listFiles(FileItem dir) throws FileSystemException {
        String id = idOf(dir.getPath());
        List<FileItem> list = new ArrayList<>();
        long offset = 0;
        while (true) {
            // Items come in pages of up to 1000 and the offset moves on by the number received.
            JsonObject page = json(request(API + "/folders/" + id + "/items?fields=id,type,name,size,modified_at&limit=1000&offset=" + offset).get().build());
            JsonArray entries = page.getAsJsonArray("entries");
            int n = 0;
            if (entries != null) {
                for (JsonElement e : entries) {
                    list.add(toEntry(dir.getPath(), e.getAsJsonObject()));
                    n++;
                }
            }
            offset += n;
            // Listing stops at an empty page or when the offset reaches total_count; for 2500
            // items the pages hold 1000, 1000 and 500, then the offset is 2500 and the list is
            // returned.
            if (n == 0 || offset >= num(page, "total_count")) {
                return list;
            }
        }
    }

    @Override
    public void createDirectory(FileItem dir) throws FileSystemException {
        JsonObject body = new JsonObject();
        body.addProperty("name", dir.getName());
        JsonObject parent = new JsonObject();
        parent.addProperty("id", idOf(dir.getParentPath()));
        body.add("parent", parent);
        // The response is passed to toEntry so the new folder is recorded as a folder at once.
        toEntry(dir.getParentPath(), json(request(API + "/folders").post(jsonBody(body)).build()));
    }

    @Override
    public void deleteFile(FileItem file) throws FileSystemException {
        String path = file.getPath();
        // A folder is deleted with its whole contents through the recursive flag; a file by its
        // file id.
        String url = isFolder(path) ? API + "/folders/" + idOf(path) + "?recursive=true" : API + "/files/" + idOf(path);
        execute(request(url).delete().build()).close();
        // The cached id is dropped so a later item at the same path is looked up again.
        ids.remove(PathUtils.normalizePath(path));
    }

    @Override
    public void deleteRecursively(FileItem file) throws FileSystemException {
        // Deleting a folder on Box already removes its contents, so one call is enough.
        deleteFile(file);
    }

    @Override
    public void moveFile(FileItem source, FileItem target, CancelCheck cancelCheck,
                         OverwritePolicy progress) throws FileSystemException {
        String path = source.getPath();
        JsonObject body = new JsonObject();
        body.addProperty("name", target.getName());
        JsonObject parent = new JsonObject();
        parent.addProperty("id", idOf(target.getParentPath()));
        body.add("parent", parent);
        String url = (isFolder(path) ? API + "/folders/" : API + "/files/") + idOf(path);
        // One update sets both the new name and the new parent, so a rename and a move are the
        // same request.
        json(request(url).put(jsonBody(body)).build());
        if (progress != null) {
            // Progress is reported once as complete, since the move happens on the server in one
            // step.
            progress.onProgress(source.getSize(), source.getSize());
        }
    }

    @Override
    public InputStream getInputStream(FileItem file, long offset) throws FileSystemException {
        Request.Builder b = request(API + "/files/" + idOf(file.getPath()) + "/content").get();
        return stream(b, offset);
    }

    @Override
    public void writeFile(FileItem target, InputStreamSource source, String name, long size,
                          Long lastModified, boolean append, CancelCheck cancelCheck,
                          OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("name", target.getName());
        String url;
        // An existing target gets a new version uploaded to its own id; a new file is created in
        // the parent's folder.
        if (target.exists()) {
            url = UPLOAD + "/" + idOf(target.getPath()) + "/content";
        } else {
            JsonObject parent = new JsonObject();
            parent.addProperty("id", idOf(target.getParentPath()));
            attributes.add("parent", parent);
            url = UPLOAD + "/content";
        }
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("attributes", attributes.toString())
                .addFormDataPart("file", target.getName(), uploadBody(source, size, cancelCheck, progress))
                .build();
        json(request(url).post(body).build());
        // A cancel noticed during the upload is reported as failure even though the request
        // finished.
        if (cancelCheck != null && cancelCheck.isCancelled()) {
            throw new UnknownFailureException();
        }
    }
}
