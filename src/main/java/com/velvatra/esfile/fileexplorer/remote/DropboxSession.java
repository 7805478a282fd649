/*
 * Connects the file browser to one Dropbox account through Dropbox's HTTP API v2. Metadata calls
 * post a JSON body to the API host. Download and upload go to the content host and carry their
 * argument in the Dropbox-API-Arg header instead. Replies are turned into Dropbox SDK metadata by
 * toMetadata and wrapped as PathFileInfo entries. A single shared DropboxStore keeps the sign-in
 * listener between addAccount and finishSignIn, which resume triggers when the browse screen comes
 * back.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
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
import java.util.Date;
import java.util.List;

import okhttp3.Request;

/**
 * File source for one Dropbox account, on Dropbox's HTTP API v2 (paths address the files). The
 * sign-in goes through the Dropbox SDK's Auth, stood in by stubs/: only a test completes it.
 */
public class DropboxSession extends CloudSession {
    /**
     * Host for calls whose argument is the JSON request body: metadata, listing, create, delete
     * and move.
     */
    static final String API = "https://api.dropboxapi.com/2/files/";
    /**
     * Host for download and upload, where the body is file content and the argument travels in a
     * header.
     */
    static final String CONTENT = "https://content.dropboxapi.com/2/files/";
    /** This build carries no Dropbox app registration. */
    static final String APP_KEY = "";

    /**
     * Created on first use and shared by every DropboxSession; it is built from the application
     * context, not the caller's context.
     */
    private static DropboxStore store;

    public static DropboxStore getStore(Context context) {
        if (store == null) {
            store = new DropboxStore(context.getApplicationContext());
        }
        return store;
    }

    public static class DropboxStore extends TokenStore {
        /**
         * Listener of the sign-in started by addAccount, held until finishSignIn consumes it; a
         * second addAccount before that replaces it.
         */
        private ConnectionListener pending;

        DropboxStore(Context context) {
            super(context, "DropboxPrefs", StorageLocation.DROPBOX);
        }

        /** Starts the Dropbox sign-in; finishSignIn (when the app resumes) saves the account. */
        public void addAccount(Activity activity, ConnectionListener listener) {
            // Stored before the browser sign-in starts, so that finishSignIn can find it when the
            // app resumes.
            pending = listener;
            listener.onConnecting(StorageLocation.DROPBOX);
            Auth.startOAuth2Authentication(activity, APP_KEY);
        }

        /**
         * Ends a started sign-in: with a token the account is saved and reported, without one the
         * sign-in failed. Does nothing when no sign-in was started.
         */
        public void finishSignIn() {
            ConnectionListener listener = pending;
            if (listener == null) {
                return;
            }
            // Cleared before the token is read, so a later resume reports nothing twice.
            pending = null;
            String token = Auth.getOAuth2Token();
            if (token == null) {
                // A missing token is reported as a failure with only the location set; every other
                // argument is null or 0.
                listener.onError(StorageLocation.DROPBOX, null, 0, null, null);
            } else {
                listener.onConnected(StorageLocation.DROPBOX, saveAccount(null, token));
            }
        }
    }

    @Override
    TokenStore store() {
        return getStore(getContext());
    }

    /** Called when the browse screen resumes: finishes a sign-in started from it. */
    public void resume() {
        // Does nothing unless an addAccount is still waiting for its result.
        getStore(getContext()).finishSignIn();
    }

    static String apiPath(String path) {
        // Dropbox names its root with an empty path, so "/" becomes "" and any other path such as
        // "/Photos" is sent unchanged.
        return "/".equals(path) ? "" : path;
    }

    /**
     * Builds the {"path": ...} argument shared by most calls, sent as the body or, for content
     * calls, through headerArg.
     */
    static JsonObject pathArg(String path) {
        JsonObject arg = new JsonObject();
        arg.addProperty("path", apiPath(path));
        return arg;
    }

    /** The argument as JSON for an HTTP header: characters past ASCII are written as \\u escapes. */
    private static String headerArg(JsonObject arg) {
        String s = arg.toString();
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Picks the metadata class from the ".tag" field; any tag other than "folder" or "deleted" is
     * read as a file with its dates, rev and size.
     */
    static Metadata toMetadata(JsonObject o) {
        String tag = str(o, ".tag");
        String name = str(o, "name");
        String lower = str(o, "path_lower");
        String display = str(o, "path_display");
        if ("folder".equals(tag)) {
            return new FolderMetadata(name, str(o, "id"), lower, display);
        }
        if ("deleted".equals(tag)) {
            return new DeletedMetadata(name, lower, display);
        }
        return new FileMetadata(name, str(o, "id"), new Date(time(str(o, "client_modified"))),
                new Date(time(str(o, "server_modified"))), str(o, "rev"), num(o, "size"), lower, display);
    }

    @Override
    public FileItem resolvePath(String path) throws FileSystemException {
        path = PathUtils.normalizePath(path);
        // The root is built locally without asking the server.
        if ("/".equals(path)) {
            return new PathFileInfo(this, "/");
        }
        try {
            JsonObject o = json(request(API + "get_metadata").post(jsonBody(pathArg(path))).build());
            return new PathFileInfo(this, toMetadata(o));
        } catch (com.velvatra.esfile.fileexplorer.errors.UnspecifiedException e) {
            return new PathFileInfo(this, path);
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem dir) throws FileSystemException {
        List<FileItem> list = new ArrayList<>();
        // The first page comes from list_folder; further pages are fetched through the cursor
        // until has_more is false or absent.
        JsonObject page = json(request(API + "list_folder").post(jsonBody(pathArg(dir.getPath()))).build());
        while (true) {
            JsonArray entries = page.getAsJsonArray("entries");
            if (entries != null) {
                for (JsonElement e : entries) {
                    Metadata m = toMetadata(e.getAsJsonObject());
                    // Entries tagged "deleted" are left out of the listing.
                    if (!(m instanceof DeletedMetadata)) {
                        list.add(new PathFileInfo(this, m));
                    }
                }
            }
            JsonElement more = page.get("has_more");
            if (more == null || !more.getAsBoolean()) {
                return list;
            }
            // The continue call takes only the cursor of the page just read.
            JsonObject arg = new JsonObject();
            arg.addProperty("cursor", str(page, "cursor"));
            page = json(request(API + "list_folder/continue").post(jsonBody(arg)).build());
        }
    }

    @Override
    public void createDirectory(FileItem dir) throws FileSystemException {
        json(request(API + "create_folder_v2").post(jsonBody(pathArg(dir.getPath()))).build());
    }

    @Override
    public void deleteFile(FileItem file) throws FileSystemException {
        json(request(API + "delete_v2").post(jsonBody(pathArg(file.getPath()))).build());
    }

    @Override
    public void deleteRecursively(FileItem file) throws FileSystemException {
        // Recursive deletion is the same single delete_v2 call as deleteFile.
        deleteFile(file);
    }

    @Override
    public void moveFile(FileItem source, FileItem target, CancelCheck cancelCheck,
                         OverwritePolicy progress) throws FileSystemException {
        JsonObject arg = new JsonObject();
        arg.addProperty("from_path", source.getPath());
        arg.addProperty("to_path", target.getPath());
        json(request(API + "move_v2").post(jsonBody(arg)).build());
        // Progress is reported once, after the move returns, with the source size as both done and
        // total.
        if (progress != null) {
            progress.onProgress(source.getSize(), source.getSize());
        }
    }

    @Override
    public InputStream getInputStream(FileItem file, long offset) throws FileSystemException {
        // The path goes in the header and the POST body is empty; the offset is handled by stream.
        Request.Builder b = request(CONTENT + "download")
                .header("Dropbox-API-Arg", headerArg(pathArg(file.getPath())))
                .post(okhttp3.RequestBody.create(null, new byte[0]));
        return stream(b, offset);
    }

    @Override
    public void writeFile(FileItem target, InputStreamSource source, String name, long size,
                          Long lastModified, boolean append, CancelCheck cancelCheck,
                          OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
        JsonObject arg = pathArg(target.getPath());
        // Overwrite mode replaces a file already at the target path.
        arg.addProperty("mode", "overwrite");
        json(request(CONTENT + "upload").header("Dropbox-API-Arg", headerArg(arg))
                .post(uploadBody(source, size, cancelCheck, progress)).build());
        // Cancellation is checked only after the upload request returns, and it turns into
        // UnknownFailureException.
        if (cancelCheck != null && cancelCheck.isCancelled()) {
            throw new UnknownFailureException();
        }
    }
}
