package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.AccessDeniedException;
import com.velvatra.esfile.fileexplorer.errors.ErrorClassifier;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.MessageOnlyException;
import com.velvatra.esfile.fileexplorer.errors.NoSpaceException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.oauth.AuthDialog;
import com.velvatra.esfile.fileexplorer.oauth.AuthException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Base of the cloud file sources that sign in with an OAuth token (Dropbox, Google Drive,
 * OneDrive, Box): the account store (display name, account name, token per index), the connect
 * step that checks a token is saved, the HTTP calls of the services' REST APIs, and a path to id
 * cache for the services that address files by id.
 */
public abstract class CloudSession extends FileHelperBase {
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    private String token;
    /** Known ids of paths, for the services that address files by id. */
    final Map<String, String> ids = new HashMap<>();

    /** The account store of this service. */
    abstract TokenStore store();

    /** One entry as the service lists it. */
    static class CloudFile extends RemoteFileEntry {
        CloudFile(CloudSession helper, String path, String id, boolean directory, long size, long modified) {
            super(helper, path, directory, size, modified);
            if (id != null) {
                helper.ids.put(getPath(), id);
            }
        }

        CloudFile(CloudSession helper, String path) {
            super(helper, path);
        }
    }

    /**
     * Saved accounts of one service, in its own shared preferences: "name_" display name,
     * "account_" account name, "token_" access token, "created_" time, "server_" the server its
     * calls go to (scheme, host and port; the service's own when not set), and "count".
     */
    public static class TokenStore extends CloudFileOps {
        final Context context;
        final String prefsName;
        final StorageLocation type;

        TokenStore(Context context, String prefsName, StorageLocation type) {
            this.context = context;
            this.prefsName = prefsName;
            this.type = type;
        }

        SharedPreferences prefs() {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        @Override
        public FileRecord getAccount(int index) {
            SharedPreferences sp = prefs();
            return new FileRecord(type, index, sp.getString("name_" + index, type.getLabel(context)),
                    sp.getString("account_" + index, ""), null, sp.getLong("created_" + index, 0));
        }

        @Override
        public void removeAccount(int index) {
            prefs().edit().remove("name_" + index).remove("account_" + index)
                    .remove("token_" + index).remove("created_" + index).remove("server_" + index).commit();
        }

        @Override
        public List<FileRecord> getAccounts() {
            List<FileRecord> list = new ArrayList<>();
            SharedPreferences sp = prefs();
            int count = sp.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                if (sp.contains("created_" + i)) {
                    list.add(getAccount(i));
                }
            }
            return list;
        }

        @Override
        public void rename(int index, String name) {
            prefs().edit().putString("name_" + index, name).commit();
        }

        public String getToken(int index) {
            return prefs().getString("token_" + index, null);
        }

        public String getAccountName(int index) {
            return prefs().getString("account_" + index, null);
        }

        /** The service's address url on the "server_" of account index, when one is set. */
        String server(int index, String url) {
            String server = prefs().getString("server_" + index, null);
            return server == null || url == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
        }

        /** Saves a signed-in account after the existing ones; returns its index. */
        public int saveAccount(String accountName, String token) {
            SharedPreferences sp = prefs();
            int index = sp.getInt("count", 0);
            sp.edit().putString("name_" + index, type.getLabel(context))
                    .putString("account_" + index, accountName == null ? "" : accountName)
                    .putString("token_" + index, token)
                    .putLong("created_" + index, System.currentTimeMillis())
                    .putInt("count", index + 1)
                    .commit();
            return index;
        }

        /** Replaces the token of account index (a new sign-in of the same account). */
        public void setToken(int index, String token) {
            prefs().edit().putString("token_" + index, token).commit();
        }

        /**
         * Signs in through the service's OAuth page in the app's sign-in dialog and saves the
         * account when a token comes back. Without a client registration of this build the page
         * cannot complete by itself: the redirect carrying the token, or a code, completes it. A
         * code is exchanged at tokenUrl on the "server_" of the account to be saved, with an empty
         * client id and secret (this build has none).
         */
        void signInWithDialog(Activity activity, String authUrl, String tokenUrl, String redirectUri,
                              final ConnectionListener listener) {
            listener.onConnecting(type);
            AuthDialog.createOAuth(activity, authUrl, server(prefs().getInt("count", 0), tokenUrl), "", "", redirectUri,
                    new AuthDialog.AuthCallback() {
                        @Override
                        public void onCancelled() {
                            listener.onCancelled(type);
                        }

                        @Override
                        public void onError(AuthException e) {
                            listener.onError(type, null, 0, null, e.getMessage());
                        }

                        @Override
                        public void onSuccess(Bundle bundle) {
                            String token = bundle.getString("access_token");
                            if (TextUtils.isEmpty(token)) {
                                listener.onError(type, null, 0, null, "no access token");
                                return;
                            }
                            int index = saveAccount(bundle.getString("user_id"), token);
                            listener.onConnected(type, index);
                        }
                    }).show();
        }
    }

    @Override
    public void requestAccess(Activity activity, Fragment fragment, final FileSystem.Callback callback) {
        token = store().getToken(getStorageIndex());
        if (callback != null) {
            if (TextUtils.isEmpty(token)) {
                callback.onResult(false, "Not signed in to " + getStorageType().getLabel(getContext()));
            } else {
                callback.onResult(true, null);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return token != null;
    }

    @Override
    public void disconnect() {
        token = null;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public int compareNames(String name1, String name2) {
        return -1;
    }

    String token() throws FileSystemException {
        if (token == null) {
            token = store().getToken(getStorageIndex());
        }
        if (token == null) {
            throw new MessageOnlyException("Not signed in");
        }
        return token;
    }

    Request.Builder request(String url) throws FileSystemException {
        return new Request.Builder().url(store().server(getStorageIndex(), url)).header("Authorization", "Bearer " + token());
    }

    /** Runs a call; a failed status becomes the file system failure it stands for. */
    Response execute(Request request) throws FileSystemException {
        Response response;
        try {
            response = HTTP.newCall(request).execute();
        } catch (IOException e) {
            throw ErrorClassifier.mapFallback(request.url().toString(), e);
        }
        if (!response.isSuccessful()) {
            int code = response.code();
            String message = request.method() + " " + request.url().encodedPath() + ": " + code;
            response.close();
            switch (code) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new AccessDeniedException(message);
                case HttpURLConnection.HTTP_NOT_FOUND:
                case HttpURLConnection.HTTP_CONFLICT:
                    throw new UnspecifiedException(message);
                case 507:
                    throw new NoSpaceException(message);
                default:
                    throw new FileSystemException(message);
            }
        }
        return response;
    }

    JsonObject json(Request request) throws FileSystemException {
        try (Response response = execute(request)) {
            String body = response.body() == null ? "" : response.body().string();
            JsonElement element = body.isEmpty() ? new JsonObject() : new JsonParser().parse(body);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            throw new FileSystemException("bad answer of " + request.url().encodedPath(), e);
        }
    }

    /** The body of the answer, from offset on (a Range request where offset is past the start). */
    InputStream stream(Request.Builder b, long offset) throws FileSystemException {
        if (offset > 0) {
            b.header("Range", "bytes=" + offset + "-");
        }
        final Response response = execute(b.build());
        if (response.body() == null) {
            response.close();
            throw new FileSystemException("empty answer");
        }
        return new FilterInputStream(response.body().byteStream()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    response.close();
                }
            }
        };
    }

    static RequestBody jsonBody(JsonObject object) {
        return RequestBody.create(JSON, object.toString());
    }

    /** A request body streaming the source, reporting progress and stopping on cancel. */
    static RequestBody uploadBody(final InputStreamSource source, final long size,
                                  final CancelCheck cancelCheck, final OverwritePolicy progress) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return size >= 0 ? size : -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                InputStream in;
                try {
                    in = new ProgressInputStream(source.openStream(), 0, size, cancelCheck, progress);
                } catch (FileSystemException e) {
                    throw new IOException(e.getMessage(), e);
                }
                try (Source s = Okio.source(in)) {
                    sink.writeAll(s);
                }
            }
        };
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    /** Milliseconds of an ISO 8601 time ("2020-01-02T03:04:05Z", fractions allowed), 0 if none. */
    static long time(String iso) {
        if (iso == null) {
            return 0;
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX"};
        String value = iso.replaceAll("\\.(\\d{3})\\d+", ".$1");
        for (String p : patterns) {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(p, java.util.Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            try {
                return f.parse(value).getTime();
            } catch (java.text.ParseException e) {
                // next pattern
            }
        }
        return 0;
    }

    /** The id of the entry at path, looked up folder by folder from the root when not known yet. */
    String idOf(String path) throws FileSystemException {
        path = PathUtils.normalizePath(path);
        if ("/".equals(path)) {
            return rootId();
        }
        String id = ids.get(path);
        if (id != null) {
            return id;
        }
        FileItem parent = resolvePath(PathUtils.getParentPath(path));
        if (parent.isDirectory()) {
            listFiles(parent);
        }
        id = ids.get(path);
        if (id == null) {
            throw new UnspecifiedException("not found: " + path);
        }
        return id;
    }

    /** The id the service gives the root folder. */
    String rootId() {
        return "root";
    }

    @Override
    public FileItem resolvePath(String path) throws FileSystemException {
        path = PathUtils.normalizePath(path);
        if ("/".equals(path)) {
            return new CloudFile(this, "/", rootId(), true, 0, 0);
        }
        String parentPath = PathUtils.getParentPath(path);
        FileItem parent = resolvePath(parentPath);
        if (parent.exists() && parent.isDirectory()) {
            for (FileItem child : listFiles(parent)) {
                if (child.getPath().equals(path)) {
                    return child;
                }
            }
        }
        return new CloudFile(this, path);
    }

    @Override
    public void copyFile(FileItem source, FileItem target, CancelCheck cancelCheck,
                         OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
        writeFile(target, getInputSource(source), source.getName(), source.getSize(),
                source.getLastModified(), false, cancelCheck, progress);
    }
}
