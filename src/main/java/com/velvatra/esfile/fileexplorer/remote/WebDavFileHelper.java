/*
 * Connects to a WebDAV server and maps the app's file operations onto a client object, keeping
 * account settings in the "WebDAVPrefs" shared preferences under keys suffixed with the account
 * index. A ConnectTask builds the client in the background from saved or freshly entered settings.
 * On success it gives the helper its base URL, path prefix and client, which marks the helper
 * connected. File operations then build a percent-encoded URL from basePath plus the item path,
 * call the client, and turn its exceptions into the app's file-system exceptions through
 * convertError. Listing results come back as hrefs that getPathFromUrl strips of pathPrefix to
 * recover app paths.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.dialog.ServerDialogFragment;
import com.velvatra.esfile.fileexplorer.errors.AccessDeniedException;
import com.velvatra.esfile.fileexplorer.errors.ErrorClassifier;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.FileTooLargeException;
import com.velvatra.esfile.fileexplorer.errors.MessageOnlyException;
import com.velvatra.esfile.fileexplorer.errors.NoSpaceException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.listener.SearchResultListener;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;
import com.socialnmobile.dav.gson.ServerType;
import common.debug.Assert;
import util.check.Preconditions;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class WebDavFileHelper extends FileHelperBase {
    private static final Logger log = Logger.getLogger("FileManager.WebDAVFileHelper");
    /**
     * Lazily created account store shared by all helpers; getStore builds it once.
     */
    static WebDavAccountStore instance;
    /**
     * Set true by setClient after a successful connect, and set false by the account store when
     * that account's settings are saved again.
     */
    boolean connected;
    /**
     * Scheme, host, port and optional normalized root path, with no trailing slash, so item paths
     * beginning with "/" can be appended directly.
     */
    String basePath;
    /**
     * The normalized root path, or null when the account has none; getPathFromUrl removes it from
     * hrefs.
     */
    String pathPrefix;

    /**
     * Null until a connect succeeds; openInputStream and resolvePath check for that.
     */
    c.m.b.a_2 client;
    /**
     * Cached result of resolvePath("/"), filled on the first successful lookup of the root.
     */
    FileItem rootFile;

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Returns the index of the first "/" after the "://" separator, which is where the path
     * begins. buildEncodedUrl relies on such a slash being present, since a result of -1 would
     * make its substring calls throw.
     */
    private int findPathStart(String url) {
        int found = url.indexOf("://");
        int first = url.indexOf("/", found + 3);
        return first;
    }

    /**
     * Same value createOperation uses when no port is saved for an account.
     */
    public static int getDefaultPort() {
        return 443;
    }

    /**
     * Uses the application context so the shared store does not hold on to an activity. Later
     * calls return the same instance.
     */
    public static WebDavAccountStore getStore(Context context) {
        if (instance == null) {
            instance = new WebDavAccountStore(context.getApplicationContext());
        }
        return instance;
    }

    private static class ConnectTask extends BackgroundTask<Object, Void, Boolean> {
        String host;
        String user;
        String password;
        String rootPath;
        boolean secure;
        boolean ignoreCert;
        int port;
        /**
         * Set only when assigning the root URL throws; onPostExecute hands it to the listener as
         * the extra value.
         */
        c.m.b.d.a_2 exception;
        FileSystem.Callback listener;
        /**
         * Null when the task was built from a FileItem. In that case doInBackground only checks
         * that the connection can be set up and updates no helper.
         */
        WebDavFileHelper owner;

        /**
         * Loads the saved account at this index through the store, so the helper reconnects with
         * its stored settings.
         */
        public ConnectTask(Context context, WebDavFileHelper owner, int index, FileSystem.Callback listener) {
            super(TaskPriority.HIGHER);
            this.owner = owner;
            this.listener = listener;
            com.velvatra.esfile.fileexplorer.local.FileItem info = getStore(context).createOperation(index);
            loadConfig(info);
        }

        /**
         * Used by the account store to try settings the user entered before they are saved.
         */
        public ConnectTask(Context context, com.velvatra.esfile.fileexplorer.local.FileItem info, FileSystem.Callback listener) {
            super(TaskPriority.HIGHER);
            this.listener = listener;
            loadConfig(info);
        }

        /**
         * When the settings come from createOperation, the password has already been decrypted
         * there.
         */
        private void loadConfig(com.velvatra.esfile.fileexplorer.local.FileItem info) {
            host = info.getHost();
            port = info.getPort();
            user = info.getUsername();
            password = info.getPassword();
            rootPath = info.getInitialPath();
            secure = info.isHttps();
            ignoreCert = info.isIgnoreCert();
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) listener.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            c.m.b.a_2 newClient = c.m.b.b_2.c(ServerType.TYPE_COMMON, user, password, ignoreCert, 12000L);
            newClient.h(true);
            String url;
            // The URL is the scheme, host, colon and port, with no trailing slash yet.
            if (secure) {
                url = "https://" + host + ":" + port;
            } else {
                url = "http://" + host + ":" + port;
            }
            String path = null;
            // A non-empty root path is normalized, appended and kept as path so it becomes the
            // helper's pathPrefix. An empty one leaves path null.
            if (!TextUtils.isEmpty(rootPath)) {
                path = PathUtils.normalizePath(rootPath);
                url += path;
            }
            // rootUrl carries a trailing slash for the client, while url without it becomes
            // basePath.
            String rootUrl = url + "/";
            try {
                // OkHttp's HttpUrl.parse returns null for a malformed URL, such as a bad host or
                // port. The task then fails without an exception, so the listener receives a null
                // extra.
                if (okhttp3.HttpUrl.parse(rootUrl) == null) return false;
                newClient.j(rootUrl);
                int serverType = ServerType.TYPE_COMMON;
                log.fine("server type : " + serverType);
                // Paths are stored before setClient marks the helper connected, so a connected
                // helper already has basePath and pathPrefix.
                if (owner != null) {
                    owner.setPaths(url, path);
                    owner.setClient(newClient);
                    owner.setServerType(serverType);
                }
                return true;
            } catch (c.m.b.d.a_2 e) {
                exception = e;
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (listener != null) {
                listener.onResult(result, exception);
            }
        }
    }

    /**
     * Stores accounts as "<field>_<index>" keys plus a "count" key one past the highest index ever
     * written. Removing an account leaves count alone, so indices stay stable and getAccounts
     * skips the gaps.
     */
    public static class WebDavAccountStore extends AbstractRenameOperation {
        Context context;
        CipherHelper cipher;
        /**
         * The most recent settings-test task started by runOperation.
         */
        ConnectTask connectTask;

        WebDavAccountStore(Context context) {
            this.context = context;
            // Encrypts passwords in writeAccount and decrypts them in createOperation.
            cipher = new CipherHelper("File Manager WebDAV Cipher");
        }

        @Override
        public void removeAccount(int index) {
            context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE).edit()
                    .remove("version_"+index)
                    .remove("name_"+index)
                    .remove("host_"+index)
                    .remove("port_"+index)
                    .remove("username_"+index)
                    .remove("password_"+index)
                    .remove("initialPath_"+index)
                    .remove("encryption_"+index)
                    .remove("ignorecert_"+index)
                    .remove("created_"+index)
                    .remove("expectcontinue_"+index)
                    .commit();
        }

        @Override
        public FileRecord getAccount(int index) {
            SharedPreferences pref = context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);

            String title = pref.getString("name_"+index, null);
            String userName = pref.getString("username_"+index, "anonymous");
            long created = pref.getLong("created_"+index, 0);

            return new FileRecord(StorageLocation.WEBDAV, index, title, userName, null, created);
        }

        @Override
        public com.velvatra.esfile.fileexplorer.local.FileItem createOperation(int index) {
            com.velvatra.esfile.fileexplorer.local.FileItem info = new com.velvatra.esfile.fileexplorer.local.FileItem();
            SharedPreferences pref = context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);

            int version = pref.getInt("version_"+index, 0);
            String host = pref.getString("host_"+index, "");

            info.setPath(host);
            info.setIndex(pref.getInt("port_"+index, 443));
            info.setParent(pref.getString("username_"+index, "anonymous"));
            String pass = pref.getString("password_"+index, "");
            // Version 2 entries, which writeAccount always writes, are decrypted with the host as
            // an extra input. Entries with any other or no version go through decryptDes.
            if (version == 2) {
                info.setExtension(cipher.decrypt(host, pass));
            } else {
                info.setExtension(cipher.decryptDes(pass));
            }
            info.setSubtitle(pref.getString("initialPath_"+index, null));
            // The "encryption" key is 1 for https; with a default of 1, an entry lacking it is
            // treated as https.
            if (pref.getInt("encryption_"+index, 1) == 1) {
                info.setStarred(true);
            } else {
                info.setStarred(false);
            }
            info.setSelected(pref.getBoolean("ignorecert_"+index, false));
            info.setName(pref.getString("name_"+index, ""));
            return info;
        }

        @Override
        public void runOperation(final int requested, final com.velvatra.esfile.fileexplorer.local.FileItem info, final ConnectionListener listener, boolean backgroundMode) {
            final int index = resolveIndex(requested);
            if (backgroundMode) {
                connectTask = new ConnectTask(context, info, new FileSystem.Callback() {
                    @Override
                    public void onCancelled() {
                        listener.onConnecting(StorageLocation.WEBDAV);
                    }

                    @Override
                    public void onResult(boolean result, Object extra) {
                        // On success the account is saved. If a helper for that index is already
                        // connected, it is marked disconnected so it no longer reports a
                        // connection made with the old settings.
                        if (result) {
                            writeAccount(index, info);
                            StorageLocation key = StorageLocation.WEBDAV;
                            FileSource helper = FileHelperFactory.getHelper(key, index);
                            if (helper.isConnected()) {
                                WebDavFileHelper dav = (WebDavFileHelper) helper.getFileHelper();
                                dav.setConnected(false);
                            }
                            listener.onConnected(key, index);
                        } else {
                            // The message comes from the exception passed as extra. A failure from
                            // the URL check passes null, so error stays null.
                            String error = null;
                            if (extra instanceof Exception) {
                                error = ((Exception) extra).getMessage();
                            }
                            listener.onError(StorageLocation.WEBDAV, info.getHost(), info.getPort(), info.getUsername(), error);
                        }
                    }
                });
                connectTask.execute();
            } else {
                writeAccount(index, info);
                listener.onConnected(StorageLocation.WEBDAV, index);
            }
        }

        /**
         * NEW_INDEX maps to the current count, so a new account takes the slot after the last one
         * ever written.
         */
        int resolveIndex(int index) {
            if (index == ServerDialogFragment.NEW_INDEX) return getCount();
            return index;
        }

        int getCount() {
            SharedPreferences pref = context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);
            return pref.getInt("count", 0);
        }

        @Override
        public List<FileRecord> getAccounts() {
            List<FileRecord> accounts = new ArrayList<FileRecord>();
            SharedPreferences pref = context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);
            int count = pref.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                String host = pref.getString("host_" + i, null);
                if (host == null) continue;
                FileRecord info = getAccount(i);
                accounts.add(info);
            }
            return accounts;
        }

        /**
         * isnew is true when index is at or past count. For example, with count 2 a new account at
         * index 2 gets a creation time and count becomes 3. Saving index 0 again keeps its
         * creation time and the count.
         */
        void writeAccount(int index, com.velvatra.esfile.fileexplorer.local.FileItem info) {
            SharedPreferences pref = context.getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);
            boolean isnew = (index >= pref.getInt("count", 0));
            SharedPreferences.Editor ed = pref.edit();
            // Always writes version 2, so createOperation later decrypts the password with the
            // host-based method. Because the host is part of the encryption, re-saving with a new
            // host re-encrypts with that host.
            ed.putInt("version_"+index, 2)
                    .putString("host_"+index, info.getHost())
                    .putInt("port_"+index, info.getPort())
                    .putString("username_"+index, info.getUsername())
                    .putString("password_"+index, cipher.encrypt(info.getHost(), info.getPassword()))
                    .putString("name_"+index, info.getName())
                    .putString("initialPath_"+index, info.getInitialPath())
                    .putInt("encryption_"+index, info.isHttps() ? 1 : 0)
                    .putBoolean("ignorecert_"+index, info.isIgnoreCert());
            if (isnew) {
                ed.putLong("created_"+index, System.currentTimeMillis());
            }
            if (isnew) {
                ed.putInt("count", index + 1);
            }
            // commit writes synchronously, so getAccounts and createOperation see the new values
            // as soon as this returns.
            ed.commit();
        }
    }

    protected String buildUrl(FileItem item) {
        return buildEncodedUrl(item.getPath(), item.isDirectory());
    }

    /**
     * Splits the full URL into scheme-plus-authority and path, then rebuilds it so
     * Uri.Builder.path percent-encodes the path while the authority is kept as it is. For example,
     * with basePath ending in "/dav", a directory path "/My Docs" becomes "/dav/My Docs/" and is
     * encoded as "/dav/My%20Docs/".
     */
    protected String buildEncodedUrl(String path, boolean isDirectory) {
        String url = basePath + path;
        if (isDirectory) {
            url = PathUtils.addTrailingSeparator(url);
        }
        int pos = findPathStart(url);
        String host = url.substring(0, pos);
        String pathOnly = url.substring(pos);

        // Only the scheme and encoded authority of the front part are used.
        Uri uri = Uri.parse(host);
        Uri.Builder sb = new Uri.Builder();
        sb.scheme(uri.getScheme());
        sb.encodedAuthority(uri.getEncodedAuthority());
        sb.path(pathOnly);
        return sb.build().toString();
    }

    /**
     * Tries java.net.URI first and falls back to Android's Uri for hrefs that java.net.URI
     * rejects; both give a decoded path. With a root path of "/dav", an href path "/dav/a/b"
     * becomes "/a/b" before normalization.
     */
    protected String getPathFromUrl(String fullUrl) throws FileSystemException {
        // the href may be a full URL; keep only its path
        String rawPath;
        try {
            rawPath = new URI(fullUrl).getPath();
        } catch (URISyntaxException e) {
            rawPath = Uri.parse(fullUrl).getPath();
        }
        if (rawPath != null) {
            if (!TextUtils.isEmpty(pathPrefix)) {
                if (!rawPath.startsWith(pathPrefix)) {
                    // A path outside the root prefix cannot be mapped to an app path, so the url,
                    // prefix and raw path are recorded in an error report before failing.
                    final ErrorReport report = Reporter.newReport();
                    report.prepare();
                    report.setMessage("WEBDAV PATH ERROR");
                    report.setDetails("url:"+fullUrl+",prefix:"+pathPrefix+",rawPath:"+rawPath);
                    throw new FileSystemException("Unknown URL");
                }
                rawPath = rawPath.substring(pathPrefix.length());
            }
            return PathUtils.normalizePath(rawPath);
        } else {
            // Reached when neither parser yields a path, for example for an opaque string.
            final ErrorReport report = Reporter.newReport();
            report.prepare();
            report.setTitle("WEBDAV PATH NULL");
            report.setDetails("url:"+fullUrl+",prefix:"+basePath+","+pathPrefix);
            throw new FileSystemException();
        }
    }

    protected c.m.b.a_2 getClient() {
        return client;
    }

    /**
     * Defaults to true when nothing has been stored for this account yet.
     */
    private boolean isExpectContinue() {
        SharedPreferences pref = getContext().getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);
        return pref.getBoolean("expectcontinue_"+getStorageIndex(), true);
    }

    /**
     * Tells whether a setting has already been recorded for this account; doWriteFile uses it to
     * decide whether to store a setting and whether a retry is allowed.
     */
    private boolean hasExpectContinue() {
        SharedPreferences pref = getContext().getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);
        return pref.contains("expectcontinue_" + getStorageIndex());
    }

    /**
     * apply writes in the background, so the value is visible to later reads of the same
     * preferences right away.
     */
    private void setExpectContinue(boolean expectContinue) {
        SharedPreferences pref = getContext().getSharedPreferences("WebDAVPrefs", Context.MODE_PRIVATE);
        pref.edit().putBoolean("expectcontinue_" + getStorageIndex(), expectContinue).apply();
    }

    @Override
    public void writeFile(FileItem target, InputStreamSource source, String name, long size, Long lastModified, boolean append, CancelCheck cancelCheck, OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
        boolean expectContinue = isExpectContinue();
        doWriteFile(target, source, name, size, lastModified, append, cancelCheck, progress, expectContinue);
    }

    /**
     * The target must not exist yet. The first attempt uses the stored expect-continue setting, or
     * true if none is stored. After a success, the setting just used is recorded only if none was
     * stored before.
     */
    private void doWriteFile(FileItem target, InputStreamSource source, String name, long size, Long lastModified, boolean append, CancelCheck cancelCheck, OverwritePolicy progress, boolean continueRequest) throws FileSystemException, UnknownFailureException {
        Preconditions.assertFalse(target.exists());
        long written = 0;
        // getCachedClient returns null in this class, so the connected client is used.
        c.m.b.a_2 cacheClient = getCachedClient(size);
        c.m.b.a_2 client = (cacheClient != null) ? cacheClient : getClient();
        try {
            // The source is reopened on each attempt, so a retry starts from a fresh stream.
            InputStream in = source.openStream();
            client.f(buildUrl(target), new ProgressInputStream(in, written, size, cancelCheck, progress), name, continueRequest, size, lastModified);

            if (!hasExpectContinue()) {
                setExpectContinue(continueRequest);
            }

            if (lastModified != null) {
                lastModified.longValue();
            }
        } catch (c.m.b.d.a_2 e) {
            // An UnknownFailureException found as the cause, or the cause's cause, is rethrown as
            // it is rather than converted. A socket timeout with expect-continue on and no stored
            // setting retries once with it off. The retry passes false, so it cannot trigger
            // another retry, and if it succeeds it records false.
            if (e.getCause() instanceof UnknownFailureException) {
                throw (UnknownFailureException) e.getCause();
            } else if ((e.getCause() instanceof SocketTimeoutException) && continueRequest && !hasExpectContinue()) {
                // retry once with expect-continue turned off
                doWriteFile(target, source, name, size, lastModified, append, cancelCheck, progress, false);
                return;
            } else if (e.getCause() != null
                    && e.getCause().getCause() instanceof UnknownFailureException) {
                throw (UnknownFailureException) e.getCause().getCause();
            }
            // Every other failure becomes a FileSystemException subtype through convertError.
            throw convertError("webdav writeFile", e);
        }
    }

    /**
     * Returns null here, so doWriteFile falls back to getClient.
     */
    protected c.m.b.a_2 getCachedClient(long size) {
        return null;
    }

    @Override
    public InputStream getInputStream(FileItem info, long offset) throws FileSystemException {
        return openInputStream(buildUrl(info), offset);
    }

    @Override
    public InputStream openStream(String path, String f, String p) {
        return getThumbnailStream(path, f);
    }

    /**
     * A non-zero offset adds an HTTP Range header; offset 1024 gives "bytes=1024-", which asks for
     * everything from byte 1024 to the end. Offset 0 uses the call without headers.
     */
    protected InputStream openInputStream(String url, long offset) throws FileSystemException {
        HashMap<String,String> headers = null;
        if (offset != 0) {
            headers = new HashMap<String,String>();
            headers.put("Range", "bytes=" + offset + "-");
        }
        c.m.b.a_2 client = getClient();
        if (client == null) throw new MessageOnlyException("Not connected : webdav");
        try {
            InputStream ret = (headers != null) ? client.k(url, headers) : client.a(url);
            return ret;
        } catch (c.m.b.d.a_2 e) {
            throw convertError("webdav getinputstream", e);
        }
    }

    /**
     * Matches e.b() against HTTP status codes. 0 goes to ErrorClassifier; 401, 402 and 403 become
     * access denied; 507 (WebDAV's Insufficient Storage) becomes no space; 404 becomes
     * unspecified; 413 becomes file too large. Any other value becomes a plain
     * FileSystemException.
     */
    protected FileSystemException convertError(String description, c.m.b.d.a_2 e) {
        switch(e.b()) {
            case 0:
                return ErrorClassifier.mapFallback(description, e);
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                return new AccessDeniedException(e);
            case 507:
                return new NoSpaceException(e);
            case HttpURLConnection.HTTP_NOT_FOUND:
                return new UnspecifiedException(e);
            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                return new FileTooLargeException(e);
            default:
                return new FileSystemException(e);
        }
    }

    public String getUrl(FileItem info) {
        // Only media files get a URL; for them FileUtils.toEntryUri supplies it.
        if (!MediaTypeResolver.isMediaFile(info)) return null;
        return FileUtils.toEntryUri(info);
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    void search(FileItem dir, String prefix, boolean recursive, SearchResultListener l, CancelCheck work) {
        super.search(dir, prefix, recursive, l, work);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * The helper's current connect task; requestAccess cancels an unfinished one before starting
     * another.
     */
    protected BackgroundTask connectTask;

    /**
     * Builds the task from this helper and its own storage index; the activity, fragment, helper
     * and index arguments are not used.
     */
    protected BackgroundTask createConnectTask(Activity activity, Fragment fragment, WebDavFileHelper helper, int index, FileSystem.Callback listener) {
        return new ConnectTask(getContext(), this, getStorageIndex(), listener);
    }

    @Override
    public void requestAccess(Activity activity, Fragment fragment, FileSystem.Callback listener) {
        try {
            if (connectTask != null && !connectTask.isCancelled()) {
                connectTask.cancel();
            }
            connectTask = createConnectTask(activity, fragment, this, getStorageIndex(), listener);
            connectTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onCancelled();
                listener.onResult(false, e.getMessage());
            }
        }
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean exists(FileItem item) {
        try {
            getClient().q(buildUrl(item));
        } catch (c.m.b.d.a_2 e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void deleteRecursively(FileItem item) throws FileSystemException {
        try {
            getClient().g(buildUrl(item));
        } catch (c.m.b.d.a_2 e) {
            if (e.getCause() instanceof ProtocolException
                    && e.getCause().getMessage() != null
                    && (e.getCause().getMessage().contains("HTTP 204")
                    || e.getCause().getMessage().contains("HTTP 205"))) {
                // a response without content still means the delete succeeded
            } else {
                e.printStackTrace();
                throw convertError("webdav deleteRecursively", e);
            }
        }
    }

    @Override
    public void deleteFile(FileItem item) throws FileSystemException {
        deleteRecursively(item);
    }

    @Override
    public void copyFile(FileItem s, FileItem d, CancelCheck w, OverwritePolicy overwritePolicy) throws FileSystemException, UnknownFailureException {
        Preconditions.assertFalse(d.exists());
        try {
            long written = s.getSize();
            getClient().d(buildUrl(s), buildUrl(d), false);
            if (overwritePolicy != null) {
                overwritePolicy.onProgress(written, written);
            }
        } catch (c.m.b.d.a_2 e) {
            throw convertError("webdav copyFile", e);
        }
    }

    @Override
    public void moveFile(FileItem s, FileItem d, CancelCheck w, OverwritePolicy overwritePolicy) throws FileSystemException {
        Preconditions.assertFalse(d.exists());
        try {
            long written = s.getSize();
            getClient().b(buildUrl(s), buildUrl(d), false);
            if (overwritePolicy != null) {
                overwritePolicy.onProgress(written, written);
            }
        } catch (c.m.b.d.a_2 e) {
            throw convertError("webdav moveFile", e);
        }
    }

    @Override
    public boolean canRead(FileItem item) {
        return super.canRead(item);
    }

    @Override
    public boolean canWrite(FileItem item) {
        return true;
    }

    @Override
    public int compareNames(String a, String b) {
        return -1;
    }

    @Override
    public List<FileItem> listFiles(FileItem dir) throws FileSystemException {
        if (!dir.exists()) throw new UnspecifiedException();
        Assert.assertTrue(dir.isDirectory());
        try {
            ArrayList<FileItem> items = new ArrayList<FileItem>();
            List<c.m.b.c_2> resources = listResources(getClient(), dir.getPath(), 1, true);
            for (c.m.b.c_2 res : resources) {
                String href = getPathFromUrl(res.l());
                // skip the listed directory itself
                if (dir.getPath().equals(href)) continue;
                // An entry that WebDavFile cannot build from is dropped instead of failing the
                // whole listing.
                try {
                    FileItem info = new WebDavFile(this, res);
                    items.add(info);
                } catch (FileSystemException e) { }
            }
            return items;
        } catch (c.m.b.d.a_2 e) {
            throw convertError("webdav listFiles", e);
        }
    }

    /**
     * Builds the encoded URL for the path and passes the depth through to the client.
     */
    protected List<c.m.b.c_2> listResources(c.m.b.a_2 client, String path, int depth, boolean isDirectory) throws c.m.b.d.a_2 {
        return client.e(buildEncodedUrl(path, isDirectory), depth);
    }

    @Override
    public FileItem resolvePath(String path) throws FileSystemException {
        boolean isRoot = path.equals("/");
        if (isRoot && rootFile != null) return rootFile;
        try {
            c.m.b.a_2 client = getClient();
            if (client == null) throw new MessageOnlyException("Not connected : webdav");
            List<c.m.b.c_2> items = listResources(client, path, 0, false);
            if (items.size() == 0) return new WebDavFile(this, path);
            FileItem file = new WebDavFile(this, items.get(0));
            if (isRoot) {
                rootFile = file;
            }
            return file;
        } catch (c.m.b.d.a_2 e) {
            if (e.b() == HttpURLConnection.HTTP_NOT_FOUND) {
                return new WebDavFile(this, path);
            }
            throw convertError("webdav getfileinfo", e);
        }
    }

    void setServerType(int serverType) {
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Also marks the helper connected, so isConnected reports true from here on.
     */
    void setClient(c.m.b.a_2 client) {
        setConnected(true);
        this.client = client;
    }

    void setPaths(String basePath, String pathPrefix) {
        this.basePath = basePath;
        this.pathPrefix = pathPrefix;
    }
}
