/*
 * Connects to stored FTP and FTPS accounts through commons-net and serves them as a file source.
 * Accounts live in a private preferences file as field name plus index, with a "count" entry one
 * past the highest index written and passwords encrypted against the host. requestAccess runs a
 * ConnectTask in the background, which opens a client with openClient and installs it through
 * setClient. Later operations take the shared lock and get the kept client from client(), which
 * reopens it when it is missing or no longer answers a NOOP; on an IOException they close it so
 * the next call starts fresh. getInputStream opens a separate client that closes together with the
 * returned stream, so a long read never holds the lock.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.dialog.ServerDialogFragment;
import com.velvatra.esfile.fileexplorer.errors.AccessDeniedException;
import com.velvatra.esfile.fileexplorer.errors.ErrorClassifier;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.MessageOnlyException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.service.RemoteDevice;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * File source for one stored FTP or FTPS account, on commons-net. One control connection is kept
 * per account and reopened when it drops; downloads open their own connection, so browsing goes
 * on while a file is read.
 */
public class FtpSession extends FileHelperBase {
    private static final Logger log = Logger.getLogger("FileManager.FtpSession");
    /**
     * Name of the preferences file read by the static checks below and by FtpAccountStore, so they
     * all see the same account entries.
     */
    static final String PREFS = "FTPPrefs";

    /**
     * Guards client, settings, homePath and connected in setClient and disconnect, and every
     * command sent on the kept client; getInputStream works on its own client without it.
     */
    private final Object lock = new Object();
    private FTPClient client;
    /**
     * Account settings used to reopen the kept client; client() and getInputStream load them from
     * the store when no ConnectTask has set them.
     */
    private com.velvatra.esfile.fileexplorer.local.FileItem settings;
    /**
     * Normalized start folder set by setClient; while it is null getRootPath answers "/".
     */
    private String homePath;
    /**
     * Set by setClient and by a successful reconnect in client(), cleared only by disconnect;
     * closeClient on its own leaves it unchanged.
     */
    private boolean connected;

    public static int getDefaultPort() {
        return FTP.DEFAULT_PORT;
    }

    /**
     * One store per process, created on the first getStore call and built on the application
     * context so no Activity is kept.
     */
    private static FtpAccountStore store;

    public static FtpAccountStore getStore(Context context) {
        if (store == null) {
            store = new FtpAccountStore(context.getApplicationContext());
        }
        return store;
    }

    /**
     * Whether the location key ("<type>#<index>") names an FTP account saved for a device of the
     * app's own FTP server, whose reachability is then checked before it is shown.
     */
    public static boolean isConfigured(String key) {
        com.velvatra.esfile.fileexplorer.remote.StorageLocation location =
                com.velvatra.esfile.fileexplorer.remote.StorageLocation.parse(key);
        // A key that does not parse as a location counts as not configured.
        if (location == null) {
            return false;
        }
        Context context = FileHelperFactory.getAppContext();
        // Only the presence of "device_<index>" matters, and writeAccount writes that entry only
        // when given a device id, as addSession does.
        return context != null && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("device_" + location.getIndex(), null) != null;
    }

    /** Whether the saved account at index logs in as guest (no user name, or "anonymous"). */
    public static boolean isGuest(int index) {
        Context context = FileHelperFactory.getAppContext();
        if (context == null) {
            return false;
        }
        // A missing entry defaults to "anonymous", so an index with nothing saved also counts as
        // guest.
        String user = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("username_" + index, "anonymous");
        return TextUtils.isEmpty(user) || "anonymous".equals(user);
    }

    /** Saved FTP accounts, in "FTPPrefs" by index. */
    public static class FtpAccountStore extends AbstractRenameOperation {
        final Context context;
        final CipherHelper cipher;

        FtpAccountStore(Context context) {
            this.context = context;
            this.cipher = new CipherHelper("File Manager FTPHelper Cipher");
        }

        SharedPreferences prefs() {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        @Override
        public void removeAccount(int index) {
            // Removes each per-index field but leaves "count" as it is, so other accounts keep
            // their indexes and getAccounts skips this slot because its host entry is gone.
            prefs().edit().remove("version_" + index)
                    .remove("name_" + index)
                    .remove("host_" + index)
                    .remove("port_" + index)
                    .remove("username_" + index)
                    .remove("password_" + index)
                    .remove("initialPath_" + index)
                    .remove("encryption_" + index)
                    .remove("encoding_" + index)
                    .remove("passive_" + index)
                    .remove("device_" + index)
                    .remove("created_" + index)
                    .commit();
        }

        @Override
        public FileRecord getAccount(int index) {
            SharedPreferences sp = prefs();
            // Only name, user, start path and creation time go into the record; host, port and
            // password are read by createOperation.
            return new FileRecord(StorageLocation.FTP, index, sp.getString("name_" + index, null),
                    sp.getString("username_" + index, "anonymous"), sp.getString("initialPath_" + index, null),
                    sp.getLong("created_" + index, 0));
        }

        @Override
        public List<FileRecord> getAccounts() {
            List<FileRecord> list = new ArrayList<>();
            SharedPreferences sp = prefs();
            // Walks every index below count and skips slots whose host entry is missing, which is
            // how removed accounts drop out of the list.
            int count = sp.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                if (sp.getString("host_" + i, null) != null) {
                    list.add(getAccount(i));
                }
            }
            return list;
        }

        int getCount() {
            return prefs().getInt("count", 0);
        }

        /** The settings of account index; index NEW_INDEX gives a new account's defaults. */
        @Override
        public com.velvatra.esfile.fileexplorer.local.FileItem createOperation(int index) {
            com.velvatra.esfile.fileexplorer.local.FileItem op = new com.velvatra.esfile.fileexplorer.local.FileItem();
            SharedPreferences sp = prefs();
            // The host is read first because it is also the key the password was encrypted with in
            // writeAccount.
            String host = sp.getString("host_" + index, "");
            op.setHost(host);
            op.setPort(sp.getInt("port_" + index, getDefaultPort()));
            op.setUsername(sp.getString("username_" + index, "anonymous"));
            String password = sp.getString("password_" + index, "");
            // An empty stored password stays empty without calling the cipher, matching
            // writeAccount, which stores "" for an empty password.
            op.setPassword(password.isEmpty() ? "" : cipher.decrypt(host, password));
            op.setInitialPath(sp.getString("initialPath_" + index, null));
            // Stored value 1 selects FTPS and any other value plain FTP; passive mode defaults to
            // true when nothing is saved.
            op.setFtps(sp.getInt("encryption_" + index, 0) == 1);
            op.setEncoding(sp.getString("encoding_" + index, null));
            op.setPassive(sp.getBoolean("passive_" + index, true));
            op.setName(sp.getString("name_" + index, ""));
            return op;
        }

        /**
         * Index NEW_INDEX adds an account after the existing ones. With verify the connection is tried
         * first and the account is saved only when it logs in.
         */
        @Override
        public void runOperation(int index, final com.velvatra.esfile.fileexplorer.local.FileItem op, final ConnectionListener listener, boolean verify) {
            // NEW_INDEX becomes the current count, the next free slot: with accounts 0 to 2
            // written the new one gets 3, and writeAccount raises count to 4.
            final int accountIndex = index == ServerDialogFragment.NEW_INDEX ? getCount() : index;
            // Without verify the account is saved and reported as connected at once, with no
            // network access.
            if (!verify) {
                writeAccount(accountIndex, op, null);
                listener.onConnected(StorageLocation.FTP, accountIndex);
                return;
            }
            // This task has no owner, so it only checks the login and then logs out; the account
            // is written only after that succeeds.
            new ConnectTask(op, new FileSystem.Callback() {
                @Override
                public void onCancelled() {
                    listener.onCancelled(StorageLocation.FTP);
                }

                @Override
                public void onResult(boolean result, Object data) {
                    if (result) {
                        writeAccount(accountIndex, op, null);
                        // Closes the kept connection of the helper for this index so that its next
                        // operation opens a new one.
                        FileSource source = FileHelperFactory.getHelper(StorageLocation.FTP, accountIndex);
                        ((FtpSession) source.getFileHelper()).disconnect();
                        listener.onConnected(StorageLocation.FTP, accountIndex);
                    } else {
                        // On failure data holds the error message from ConnectTask; any other
                        // value is passed on as null.
                        listener.onError(StorageLocation.FTP, op.getHost(), op.getPort(), op.getUsername(),
                                data instanceof String ? (String) data : null);
                    }
                }
            }).execute();
            // Called after the task has been started; the outcome reaches the listener later
            // through the callback above.
            listener.onConnecting(StorageLocation.FTP);
        }

        void writeAccount(int index, com.velvatra.esfile.fileexplorer.local.FileItem op, String deviceId) {
            SharedPreferences sp = prefs();
            // An index at or past count is a new slot. With count 2, index 2 adds an account,
            // while index 1 overwrites one and keeps its creation time.
            boolean add = index >= sp.getInt("count", 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("version_" + index, 2)
                    .putString("host_" + index, op.getHost())
                    .putInt("port_" + index, op.getPort())
                    .putString("username_" + index, op.getUsername())
                    .putString("password_" + index, TextUtils.isEmpty(op.getPassword()) ? ""
                            : cipher.encrypt(op.getHost(), op.getPassword()))
                    .putString("initialPath_" + index, op.getInitialPath())
                    .putInt("encryption_" + index, op.isFtps() ? 1 : 0)
                    .putString("encoding_" + index, op.getEncoding())
                    .putBoolean("passive_" + index, op.isPassive())
                    .putString("name_" + index, op.getName());
            // The device entry is written only when an id is given, so rewriting an account with a
            // null id keeps an older device entry.
            if (deviceId != null) {
                editor.putString("device_" + index, deviceId);
            }
            if (add) {
                editor.putLong("created_" + index, System.currentTimeMillis());
                // count becomes index + 1, so an index beyond count leaves unwritten slots in
                // between, which getAccounts skips.
                editor.putInt("count", index + 1);
            }
            // commit writes synchronously, so reads that follow at once see the new entries.
            editor.commit();
        }

        /**
         * Saves an account for a device that runs the app's FTP server: its address and port,
         * this device's id as user and the password the user typed (already encoded). Returns the
         * account's index.
         */
        public int addSession(RemoteDevice device, String key, String encodedPassword) {
            // Reuses the slot already saved for this device, so adding it again overwrites that
            // account instead of adding a second one.
            int index = findSavedSession(device);
            if (index == 0) {
                // 0 means "none saved" to the callers of findSavedSession, so a device's account
                // never takes index 0
                index = Math.max(getCount(), 1);
            }
            com.velvatra.esfile.fileexplorer.local.FileItem op = new com.velvatra.esfile.fileexplorer.local.FileItem();
            op.setHost(device.getAddress());
            op.setPort(device.getPort());
            // The key takes the place of the user name at login.
            op.setUsername(key);
            op.setPassword(encodedPassword);
            op.setPassive(true);
            op.setName(device.getName());
            writeAccount(index, op, device.getId());
            return index;
        }

        /** Forgets the account when it was saved for a discovered device (addSession). */
        void forgetDevice(int index) {
            // Only accounts with a device entry are removed; accounts the user added by hand stay
            // even after a failed login.
            if (prefs().getString("device_" + index, null) != null) {
                removeAccount(index);
            }
        }

        /** The index of the account saved for device, 0 when there is none. */
        public int findSavedSession(RemoteDevice device) {
            SharedPreferences sp = prefs();
            int count = sp.getInt("count", 0);
            for (int i = 0; i < count; i++) {
                // A device without an id never matches, so 0 comes back and addSession makes a new
                // slot; a match also needs a host entry, so removed slots are skipped.
                if (device.getId() != null && device.getId().equals(sp.getString("device_" + i, null))
                        && sp.getString("host_" + i, null) != null) {
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * Returns a client that is connected, logged in and set up. Once connect has succeeded, each
     * step that fails disconnects before its exception leaves.
     */
    static FTPClient openClient(com.velvatra.esfile.fileexplorer.local.FileItem op) throws IOException {
        // FTPSClient(false) uses explicit TLS, negotiated with AUTH over the plain control
        // connection, rather than implicit TLS.
        FTPClient c = op.isFtps() ? new FTPSClient(false) : new FTPClient();
        c.setConnectTimeout(15000);
        // Allows 15 seconds to connect and 30 seconds for each socket read.
        c.setDefaultTimeout(30000);
        c.setParserFactory(new FtpParserFactory());
        // The control encoding decides how file names are sent and parsed; UTF-8 applies when the
        // account sets none.
        if (!TextUtils.isEmpty(op.getEncoding())) {
            c.setControlEncoding(op.getEncoding());
        } else {
            c.setControlEncoding("UTF-8");
        }
        // A port of 0 or less falls back to the standard FTP port.
        c.connect(op.getHost(), op.getPort() > 0 ? op.getPort() : getDefaultPort());
        // A greeting reply that is not a positive completion (2xx) ends the attempt before login.
        if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
            c.disconnect();
            throw new IOException("FTP server refused connection: " + c.getReplyString());
        }
        String user = TextUtils.isEmpty(op.getUsername()) ? "anonymous" : op.getUsername();
        String password = op.getPassword() == null ? "" : op.getPassword();
        // An empty user name logs in as "anonymous" and a null password is sent as "".
        if (!c.login(user, password)) {
            String reply = c.getReplyString();
            try {
                c.disconnect();
            } catch (IOException ignored) {
            }
            // A separate type lets callers tell rejected credentials from network failures:
            // toFileException maps it to AccessDeniedException, and ConnectTask forgets device
            // accounts on it.
            throw new LoginException(reply != null ? reply.trim() : "login failed");
        }
        try {
            // PBSZ 0 followed by PROT P asks for an encrypted data channel, so transfers are
            // protected as well as commands.
            if (c instanceof FTPSClient) {
                ((FTPSClient) c).execPBSZ(0);
                ((FTPSClient) c).execPROT("P");
            }
            if (op.isPassive()) {
                c.enterLocalPassiveMode();
            } else {
                c.enterLocalActiveMode();
            }
            // Binary type moves file bytes unchanged, without line-ending conversion.
            c.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException e) {
            try {
                c.disconnect();
            } catch (IOException ignored) {
            }
            throw e;
        }
        return c;
    }

    /** The server refused the user name or password. */
    static class LoginException extends IOException {
        LoginException(String message) {
            super(message);
        }
    }

    /**
     * With owner set it installs the new client on that session; without owner it only checks that
     * the login works and then logs out. Either way the callback receives the result with the
     * normalized start path or the error message.
     */
    private static class ConnectTask extends BackgroundTask<Object, Void, Boolean> {
        final com.velvatra.esfile.fileexplorer.local.FileItem op;
        final FileSystem.Callback callback;
        FtpSession owner;
        String error;
        String initialPath;

        ConnectTask(com.velvatra.esfile.fileexplorer.local.FileItem op, FileSystem.Callback callback) {
            super(TaskPriority.HIGHER);
            this.op = op;
            this.callback = callback;
            // Starts from the saved start path; an empty one is replaced after login by the
            // server's working directory.
            this.initialPath = op.getInitialPath();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                FTPClient c = openClient(op);
                if (owner != null) {
                    if (TextUtils.isEmpty(initialPath)) {
                        // After login the server's current directory is the account's home, which
                        // then serves as the root.
                        initialPath = c.printWorkingDirectory();
                    }
                    owner.setClient(c, op, initialPath);
                } else {
                    try {
                        // Logout sits in try and disconnect in finally, so the socket closes even
                        // if QUIT fails.
                        c.logout();
                    } finally {
                        c.disconnect();
                    }
                }
                return true;
            } catch (IOException e) {
                log.fine("ftp connect failed: " + e);
                // Kept for onPostExecute, which hands it to the callback as the result data.
                error = e.getMessage();
                // Only login rejections count here, and only for a session with an owner, so a
                // network failure never removes a saved device account.
                if (e instanceof LoginException && owner != null) {
                    // a discovered device refused the password saved for it: the next tap asks again
                    getStore(owner.getContext()).forgetDevice(owner.getStorageIndex());
                }
                return false;
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            if (callback != null) {
                callback.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                // On success data is the normalized start path, or null when none is known; on
                // failure it is the error message.
                callback.onResult(result, result ? (TextUtils.isEmpty(initialPath) ? null
                        : PathUtils.normalizePath(initialPath)) : error);
            }
        }
    }

    void setClient(FTPClient c, com.velvatra.esfile.fileexplorer.local.FileItem op, String home) {
        synchronized (lock) {
            // Any earlier client is logged out and dropped under the same lock, so no operation
            // ever sees the old and new clients mixed.
            closeClient();
            client = c;
            settings = op;
            homePath = TextUtils.isEmpty(home) ? "/" : PathUtils.normalizePath(home);
            connected = true;
        }
    }

    /**
     * Failures while logging out or disconnecting are ignored because the connection is dropped
     * anyway; setting client to null makes client() open a fresh one next time.
     */
    private void closeClient() {
        if (client != null) {
            try {
                if (client.isConnected()) {
                    try {
                        client.logout();
                    } finally {
                        client.disconnect();
                    }
                }
            } catch (IOException e) {
                // already gone
            }
            client = null;
        }
    }

    @Override
    public void requestAccess(Activity activity, Fragment fragment, FileSystem.Callback callback) {
        // Settings are read from the store on every request, so edits saved since the last connect
        // take effect.
        ConnectTask task = new ConnectTask(getStore(getContext()).createOperation(getStorageIndex()), callback);
        task.owner = this;
        task.execute();
    }

    @Override
    public String getRootPath() {
        return homePath != null ? homePath : "/";
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        synchronized (lock) {
            connected = false;
            closeClient();
        }
    }

    @Override
    public int compareNames(String name1, String name2) {
        return -1;
    }

    /** The kept connection, reopened when the server dropped it. Call with lock held. */
    private FTPClient client() throws FileSystemException {
        // Settings are loaded on first use when no ConnectTask has set them.
        if (settings == null) {
            settings = getStore(getContext()).createOperation(getStorageIndex());
        }
        try {
            // The NOOP round trip checks that the server still answers; a missing, disconnected or
            // silent client is replaced by a fresh login with the saved settings.
            if (client == null || !client.isConnected() || !client.sendNoOp()) {
                closeClient();
                client = openClient(settings);
                connected = true;
            }
            return client;
        } catch (IOException e) {
            // The broken client is dropped so the next call does not try to reuse it.
            closeClient();
            throw toFileException("ftp connect", e);
        }
    }

    private FileSystemException toFileException(String description, IOException e) {
        if (e instanceof LoginException) {
            return new AccessDeniedException(description, e);
        }
        // Errors other than rejected logins are left to ErrorClassifier's general mapping.
        return ErrorClassifier.mapFallback(description, e);
    }

    private FileSystemException replyError(String description, FTPClient c) {
        int code = c.getReplyCode();
        String reply = c.getReplyString();
        String message = description + ": " + (reply != null ? reply.trim() : code);
        // Reply 530 (not logged in) and 532 (account needed for storing) become access denied, 550
        // (file unavailable) becomes UnspecifiedException, and every other code a plain
        // FileSystemException that carries the server's reply text.
        if (code == FTPReply.NOT_LOGGED_IN || code == FTPReply.NEED_ACCOUNT_FOR_STORING_FILES) {
            return new AccessDeniedException(message);
        }
        if (code == FTPReply.FILE_UNAVAILABLE) {
            return new UnspecifiedException(message);
        }
        return new FileSystemException(message);
    }

    private String ftpPath(String path) {
        // Null or empty paths mean the server root.
        return TextUtils.isEmpty(path) ? "/" : path;
    }

    private RemoteFileEntry toEntry(String parent, FTPFile f) {
        // Entries whose timestamp could not be parsed get 0 as modification time.
        long modified = f.getTimestamp() != null ? f.getTimestamp().getTimeInMillis() : 0;
        return new RemoteFileEntry(this, PathUtils.joinPath(parent, f.getName()), f.isDirectory(), f.getSize(), modified);
    }

    @Override
    public FileItem resolvePath(String path) throws FileSystemException {
        path = ftpPath(path);
        // The root is answered without contacting the server and is always a directory.
        if ("/".equals(path)) {
            return new RemoteFileEntry(this, "/", true, 0, 0);
        }
        synchronized (lock) {
            FTPClient c = client();
            try {
                String parent = PathUtils.getParentPath(path);
                String name = RemoteFileEntry.nameOf(path);
                // A successful CWD identifies a directory without a listing; it also moves the
                // kept client's working directory to that path.
                if (c.changeWorkingDirectory(path)) {
                    return new RemoteFileEntry(this, path, true, 0, 0);
                }
                // Otherwise the parent is listed and searched by exact name: for "/pub/a.txt" it
                // lists "/pub" and looks for "a.txt".
                FTPFile[] files = c.listFiles(parent);
                if (files != null) {
                    for (FTPFile f : files) {
                        if (f != null && name.equals(f.getName())) {
                            return toEntry(parent, f);
                        }
                    }
                }
                return new RemoteFileEntry(this, path);
            } catch (IOException e) {
                closeClient();
                throw toFileException("ftp resolvePath", e);
            }
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem dir) throws FileSystemException {
        if (!dir.isDirectory()) {
            throw new UnspecifiedException();
        }
        String path = ftpPath(dir.getPath());
        synchronized (lock) {
            FTPClient c = client();
            try {
                // Changes into the folder and lists it there; if the CWD fails, the error carries
                // the server's reply to it.
                if (!c.changeWorkingDirectory(path)) {
                    throw replyError("ftp list " + path, c);
                }
                FTPFile[] files = c.listFiles();
                List<FileItem> list = new ArrayList<>();
                if (files != null) {
                    for (FTPFile f : files) {
                        // Skips null entries and the "." and ".." entries some servers include.
                        if (f == null || PathUtils.isDotOrDotDot(f.getName())) {
                            continue;
                        }
                        // Child paths are built from the requested path, not from anything the
                        // server reports.
                        list.add(toEntry(path, f));
                    }
                }
                return list;
            } catch (IOException e) {
                closeClient();
                throw toFileException("ftp listFiles", e);
            }
        }
    }

    @Override
    public boolean exists(FileItem file) {
        // Any error while resolving counts as not existing.
        try {
            return resolvePath(file.getPath()).exists();
        } catch (FileSystemException e) {
            return false;
        }
    }

    @Override
    public void createDirectory(FileItem dir) throws FileSystemException {
        synchronized (lock) {
            FTPClient c = client();
            try {
                // Creates one level only; FileSource.createFolder creates missing parents first
                // when asked to.
                if (!c.makeDirectory(dir.getPath())) {
                    throw replyError("ftp mkdir", c);
                }
            } catch (IOException e) {
                closeClient();
                throw toFileException("ftp mkdir", e);
            }
        }
    }

    @Override
    public void deleteFile(FileItem file) throws FileSystemException {
        synchronized (lock) {
            FTPClient c = client();
            try {
                // Directories are removed with RMD and files with DELE, chosen by the item's own
                // directory flag.
                boolean ok = file.isDirectory() ? c.removeDirectory(file.getPath()) : c.deleteFile(file.getPath());
                if (!ok) {
                    throw replyError("ftp delete", c);
                }
            } catch (IOException e) {
                closeClient();
                throw toFileException("ftp delete", e);
            }
        }
    }

    /** Renames file to newPath on the server. */
    public void rename(FileItem file, String newPath) throws FileSystemException {
        synchronized (lock) {
            FTPClient c = client();
            try {
                // Sends the RNFR and RNTO pair; false means the server refused one of them.
                if (!c.rename(file.getPath(), newPath)) {
                    throw replyError("ftp rename", c);
                }
            } catch (IOException e) {
                closeClient();
                throw toFileException("ftp rename", e);
            }
        }
    }

    @Override
    public void moveFile(FileItem source, FileItem target, CancelCheck cancelCheck,
                         OverwritePolicy progress) throws FileSystemException {
        // The rename gives no partial progress, so the size is read first and reported once as
        // complete.
        long size = source.getSize();
        rename(source, target.getPath());
        if (progress != null) {
            progress.onProgress(size, size);
        }
    }

    /** Reads through a connection of its own, closed with the stream. */
    @Override
    public InputStream getInputStream(FileItem file, long offset) throws FileSystemException {
        // Settings are loaded the same way client() loads them.
        if (settings == null) {
            settings = getStore(getContext()).createOperation(getStorageIndex());
        }
        final FTPClient c;
        try {
            // A connection of its own keeps the kept client and its lock free while the stream
            // stays open.
            c = openClient(settings);
        } catch (IOException e) {
            throw toFileException("ftp open", e);
        }
        try {
            if (offset > 0) {
                // REST makes the server start sending at that byte; offset 1048576 resumes after
                // the first MiB.
                c.setRestartOffset(offset);
            }
            InputStream raw = c.retrieveFileStream(file.getPath());
            // A null stream means the server refused the transfer; the reply is read before
            // disconnecting because it is lost afterwards.
            if (raw == null) {
                FileSystemException error = replyError("ftp read " + file.getPath(), c);
                c.disconnect();
                throw error;
            }
            // The wrapper ties the lifetime of the dedicated connection to the stream.
            return new FilterInputStream(raw) {
                boolean closed;

                @Override
                public void close() throws IOException {
                    // The flag makes a second close do nothing, so the completion and logout
                    // commands are never sent twice.
                    if (closed) {
                        return;
                    }
                    closed = true;
                    try {
                        super.close();
                        // commons-net needs the transfer's final reply read with
                        // completePendingCommand after retrieveFileStream, before the client sends
                        // further commands.
                        c.completePendingCommand();
                        c.logout();
                    } finally {
                        // Disconnects even when completion or logout throws.
                        c.disconnect();
                    }
                }
            };
        } catch (IOException e) {
            try {
                c.disconnect();
            } catch (IOException ignored) {
            }
            throw toFileException("ftp read", e);
        }
    }

    /** Stores the source at the path of target, replacing a file there (appending when append). */
    @Override
    public void writeFile(FileItem target, InputStreamSource source, String name, long size,
                          Long lastModified, boolean append, CancelCheck cancelCheck,
                          OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
        String path = target.getPath();
        InputStream in = null;
        synchronized (lock) {
            FTPClient c = client();
            try {
                in = new ProgressInputStream(source.openStream(), 0, size, cancelCheck, progress);
                // STOR replaces the file and APPE appends to it; both read the stream until it
                // ends.
                boolean ok = append ? c.appendFile(path, in) : c.storeFile(path, in);
                // Cancellation is checked after the transfer and reported as
                // UnknownFailureException rather than as a reply error.
                if (cancelCheck != null && cancelCheck.isCancelled()) {
                    throw new UnknownFailureException();
                }
                if (!ok) {
                    throw replyError("ftp write " + path, c);
                }
                // MFMT takes the time as UTC in yyyyMMddHHmmss form; a null or non-positive time
                // leaves the server's date as it is.
                if (lastModified != null && lastModified > 0) {
                    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);
                    f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                    c.setModificationTime(path, f.format(new java.util.Date(lastModified)));
                }
            } catch (IOException e) {
                closeClient();
                throw toFileException("ftp write", e);
            } finally {
                // The source stream is closed on every path, success or failure.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, CancelCheck cancelCheck,
                         OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
        // A copy on the same server reads the source and stores it under the new path, keeping the
        // source's modification time.
        writeFile(target, getInputSource(source), source.getName(), source.getSize(),
                source.getLastModified(), false, cancelCheck, progress);
    }
}
