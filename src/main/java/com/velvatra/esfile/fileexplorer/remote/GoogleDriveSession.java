/*
 * Connects one storage slot to a Google Drive account and runs file operations on it through
 * Drive's REST file endpoints. The shared GoogleDriveStore keeps each slot's account name and
 * token in preferences: addAccount or setAccount fills a slot, and requestAccess later fetches a
 * fresh token for the saved account through fetchToken on a background task, saves it and then
 * runs the base class's connect. Paths are turned into Drive ids with idOf and the ids map.
 * Creating, moving and deleting update that map, so later calls can reach a file by its path.
 * Reads and uploads go to the media endpoints by id.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * File source for one Google Drive account, on the Drive API v3 (files are addressed by id; the
 * ids of listed paths are remembered). The account is one of the device's Google accounts and
 * its token comes from the AccountManager: nothing signs in unless such an account with a token
 * is on the device.
 */
public class GoogleDriveSession extends CloudSession {
    /**
     * Account type used both to list the device's accounts and to build the Account objects passed
     * to AccountManager and the picker.
     */
    static final String ACCOUNT_TYPE = "com.google";
    /**
     * Token type handed to getAuthToken; the oauth2: prefix asks for an OAuth token with this
     * full-Drive scope.
     */
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    /**
     * Metadata endpoint, used for listing, creating, deleting, moving, and for downloads with
     * alt=media.
     */
    static final String API = "https://www.googleapis.com/drive/v3/files";
    /**
     * Content endpoint, used only by writeFile to send a file's bytes.
     */
    static final String UPLOAD = "https://www.googleapis.com/upload/drive/v3/files";
    /**
     * Drive marks folders by this mime type: toEntry reads it to set the folder flag, and create
     * sends it when making a folder.
     */
    static final String FOLDER = "application/vnd.google-apps.folder";

    /** The connect result that asks for an account to be picked (the one named, if any). */
    public static class AuthResult {
        /**
         * May be null or empty when the slot has no saved account, in which case the picker opens
         * with nothing preselected.
         */
        public final String accountName;

        public AuthResult(String accountName) {
            this.accountName = accountName;
        }
    }

    /**
     * Built on first use from the application context, so the shared instance holds no activity.
     */
    private static GoogleDriveStore store;

    public static GoogleDriveStore getStore(Context context) {
        if (store == null) {
            store = new GoogleDriveStore(context.getApplicationContext());
        }
        return store;
    }

    public static class GoogleDriveStore extends TokenStore {
        GoogleDriveStore(Context context) {
            // Slots are stored in the "GoogleDrivePrefs" preferences under keys suffixed with the
            // slot index.
            super(context, "GoogleDrivePrefs", StorageLocation.GOOGLEDRIVE);
        }

        /**
         * Chooses the device account of account index (its token is fetched on connect); an index
         * not saved yet becomes a new account.
         */
        public void setAccount(int index, String accountName) {
            // The account_ key is always written, but the label, creation time and count are set
            // only the first time an index is seen. For example, with count 2, setAccount(5, ...)
            // raises count to 6, while a new index 1 leaves it at 2.
            android.content.SharedPreferences sp = prefs();
            android.content.SharedPreferences.Editor editor = sp.edit().putString("account_" + index, accountName);
            if (!sp.contains("created_" + index)) {
                editor.putString("name_" + index, type.getLabel(context))
                        .putLong("created_" + index, System.currentTimeMillis());
                if (index >= sp.getInt("count", 0)) {
                    editor.putInt("count", index + 1);
                }
            }
            // commit writes synchronously, so the slot is on disk before the caller goes on.
            editor.commit();
        }

        /** The system's account picker for Google accounts, with accountName preselected. */
        public Intent createAccountIntent(String accountName) {
            Account selected = accountName == null ? null : new Account(accountName, ACCOUNT_TYPE);
            // With no preselected account and alwaysPromptForAccount false, the system picker may
            // skip the dialog when the device has exactly one Google account.
            return AccountManager.newChooseAccountIntent(selected, null, new String[]{ACCOUNT_TYPE},
                    false, null, null, null, null);
        }

        /** Adds the device's first Google account that hands out a Drive token. */
        public void addAccount(Activity activity, final ConnectionListener listener) {
            listener.onConnecting(StorageLocation.GOOGLEDRIVE);
            final Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
            // Reported at once on the calling thread, with no background work, when the device has
            // no Google account.
            if (accounts.length == 0) {
                listener.onError(StorageLocation.GOOGLEDRIVE, null, 0, null, "no Google account on this device");
                return;
            }
            new BackgroundTask<Void, Void, Object>(BackgroundTask.TaskPriority.HIGHER) {
                // Starts at the first account so that account.name is never null in onPostExecute,
                // even if the loop never reassigns it.
                Account account = accounts[0];

                @Override
                protected Object doInBackground(Void... params) {
                    Object failure = null;
                    // Accounts are tried in device order, and the first one that yields a token
                    // wins. Otherwise the kept failure is the first result, unless a later account
                    // asks for consent. For example, A throws, B returns an Intent and C throws:
                    // B's Intent and B's name are kept.
                    for (Account a : accounts) {
                        Object result = fetchToken(context, a);
                        if (result instanceof String) {
                            account = a;
                            return result;
                        }
                        if (failure == null || (result instanceof Intent && !(failure instanceof Intent))) {
                            failure = result;
                            account = a;
                        }
                    }
                    return failure;
                }

                @Override
                protected void onPostExecute(Object result) {
                    if (result instanceof String) {
                        // saveAccount picks the slot index that is then reported to the listener.
                        int index = saveAccount(account.name, (String) result);
                        listener.onConnected(StorageLocation.GOOGLEDRIVE, index);
                    } else {
                        // The consent screen is opened, but the attempt is still reported as an
                        // error; the account is added only once a later attempt gets a token.
                        if (result instanceof Intent && activity != null) {
                            activity.startActivity((Intent) result);
                        }
                        listener.onError(StorageLocation.GOOGLEDRIVE, null, 0, account.name,
                                result instanceof Exception ? ((Exception) result).getMessage() : null);
                    }
                }
            }.execute();
        }
    }

    /** The account's Drive token (String), an Intent asking the user's consent, or the failure. */
    static Object fetchToken(Context context, Account account) {
        try {
            AccountManagerFuture<Bundle> future = AccountManager.get(context)
                    .getAuthToken(account, SCOPE, null, false, null, null);
            Bundle bundle = future.getResult(30, TimeUnit.SECONDS);
            String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null) {
                return token;
            }
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            return intent != null ? intent : new FileSystemException("no token");
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    TokenStore store() {
        // Gives the base CloudSession the same shared store that the static helpers use.
        return getStore(getContext());
    }

    /**
     * Connects with the chosen device account: its token is fetched (the result is an Intent when
     * the user must consent first, an AuthResult when the account must be picked).
     */
    @Override
    public void requestAccess(Activity activity, Fragment fragment, final FileSystem.Callback callback) {
        final GoogleDriveStore s = getStore(getContext());
        final int index = getStorageIndex();
        final String accountName = s.getAccountName(index);
        // The saved account must still exist on the device; a removed or never-chosen account goes
        // to the picker path below instead of failing a token request.
        boolean present = false;
        if (!TextUtils.isEmpty(accountName)) {
            for (Account a : AccountManager.get(getContext()).getAccountsByType(ACCOUNT_TYPE)) {
                present |= accountName.equals(a.name);
            }
        }
        if (!present) {
            if (callback != null) {
                // The AuthResult carries the saved name (possibly null or empty), so the caller
                // can open createAccountIntent with it preselected.
                callback.onResult(false, new AuthResult(accountName));
            }
            return;
        }
        new BackgroundTask<Void, Void, Object>(BackgroundTask.TaskPriority.HIGHER) {
            @Override
            protected Object doInBackground(Void... params) {
                return fetchToken(getContext(), new Account(accountName, ACCOUNT_TYPE));
            }

            @Override
            protected void onPostExecute(Object result) {
                boolean ok = result instanceof String;
                if (ok) {
                    // The token is saved before the base class's requestAccess runs with no
                    // activity, fragment or callback, so only this method reports to the caller.
                    s.setToken(index, (String) result);
                    GoogleDriveSession.super.requestAccess(null, null, null);
                }
                if (callback != null) {
                    // On failure the caller gets the consent Intent or the exception from
                    // fetchToken as the result object.
                    callback.onResult(ok, ok ? null : result);
                }
            }
        }.execute();
    }

    /**
     * The entry path is the listed folder's path joined with the Drive name, and the entry keeps
     * its Drive id. The folder flag comes only from the mime type.
     */
    private CloudFile toEntry(String parentPath, JsonObject o) {
        boolean folder = FOLDER.equals(str(o, "mimeType"));
        return new CloudFile(this, PathUtils.joinPath(parentPath, str(o, "name")), str(o, "id"), folder,
                num(o, "size"), time(str(o, "modifiedTime")));
    }

    @Override
    public List<FileItem> listFiles(FileItem dir) throws FileSystemException {
        // Each request asks for the non-trashed children of the folder's id, with only the fields
        // toEntry reads and at most 1000 per page. Pages are fetched until no nextPageToken comes
        // back, so 2500 children take at least three requests.
        String parentId = idOf(dir.getPath());
        List<FileItem> list = new ArrayList<>();
        String pageToken = null;
        do {
            HttpUrl.Builder url = HttpUrl.parse(API).newBuilder()
                    .addQueryParameter("q", "'" + parentId + "' in parents and trashed=false")
                    .addQueryParameter("fields", "nextPageToken,files(id,name,mimeType,size,modifiedTime)")
                    .addQueryParameter("pageSize", "1000");
            if (pageToken != null) {
                url.addQueryParameter("pageToken", pageToken);
            }
            JsonObject page = json(request(url.build().toString()).get().build());
            JsonArray files = page.getAsJsonArray("files");
            if (files != null) {
                for (JsonElement e : files) {
                    list.add(toEntry(dir.getPath(), e.getAsJsonObject()));
                }
            }
            pageToken = str(page, "nextPageToken");
        } while (pageToken != null);
        return list;
    }

    /**
     * Sends only metadata: the name and the parent folder's id, plus the folder mime type for
     * folders. A file made this way has no content until writeFile uploads it. The new id is
     * recorded under the normalized path so idOf can find it right away.
     */
    private String create(String path, boolean folder) throws FileSystemException {
        JsonObject meta = new JsonObject();
        meta.addProperty("name", RemoteFileEntry.nameOf(path));
        JsonArray parents = new JsonArray();
        parents.add(idOf(PathUtils.getParentPath(path)));
        meta.add("parents", parents);
        if (folder) {
            meta.addProperty("mimeType", FOLDER);
        }
        String id = str(json(request(API).post(jsonBody(meta)).build()), "id");
        ids.put(PathUtils.normalizePath(path), id);
        return id;
    }

    @Override
    public void createDirectory(FileItem dir) throws FileSystemException {
        create(dir.getPath(), true);
    }

    @Override
    public void deleteFile(FileItem file) throws FileSystemException {
        String id = idOf(file.getPath());
        // The response body is closed at once because nothing is read from it, which frees the
        // connection.
        execute(request(API + "/" + id).delete().build()).close();
        ids.remove(file.getPath());
    }

    @Override
    public void deleteRecursively(FileItem file) throws FileSystemException {
        deleteFile(file);
    }

    @Override
    public void moveFile(FileItem source, FileItem target, CancelCheck cancelCheck,
                         OverwritePolicy progress) throws FileSystemException {
        // A single PATCH both renames and moves: the name becomes the target's, and the parent is
        // swapped from the source folder's id to the target folder's id. Moving /a/x to /b/y sends
        // name y with addParents id(/b) and removeParents id(/a). For a rename in place, both ids
        // are the same.
        String id = idOf(source.getPath());
        String oldParent = idOf(source.getParentPath());
        String newParent = idOf(target.getParentPath());
        JsonObject meta = new JsonObject();
        meta.addProperty("name", target.getName());
        HttpUrl url = HttpUrl.parse(API + "/" + id).newBuilder()
                .addQueryParameter("addParents", newParent)
                .addQueryParameter("removeParents", oldParent).build();
        json(request(url.toString()).patch(jsonBody(meta)).build());
        ids.remove(source.getPath());
        ids.put(target.getPath(), id);
        // No bytes are copied on the server, so progress is reported once, as already complete.
        if (progress != null) {
            progress.onProgress(source.getSize(), source.getSize());
        }
    }

    @Override
    public InputStream getInputStream(FileItem file, long offset) throws FileSystemException {
        // alt=media returns the file's bytes instead of its metadata; the offset is left to the
        // stream helper.
        Request.Builder b = request(API + "/" + idOf(file.getPath()) + "?alt=media").get();
        return stream(b, offset);
    }

    @Override
    public void writeFile(FileItem target, InputStreamSource source, String name, long size,
                          Long lastModified, boolean append, CancelCheck cancelCheck,
                          OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
        // An existing target keeps its id and has its content replaced. A new one first gets a
        // metadata entry through create, whose id then takes the upload.
        String id = target.exists() ? idOf(target.getPath()) : create(target.getPath(), false);
        json(request(UPLOAD + "/" + id + "?uploadType=media")
                .patch(uploadBody(source, size, cancelCheck, progress)).build());
        // A cancel during the upload is turned into an exception, so the caller does not count the
        // cut-off file as written.
        if (cancelCheck != null && cancelCheck.isCancelled()) {
            throw new UnknownFailureException();
        }
    }
}
