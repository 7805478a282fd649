package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.async.ResourcePool;
import util.check.Preconditions;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.dialog.ServerDialogFragment;
import com.velvatra.esfile.fileexplorer.errors.AccessDeniedException;
import com.velvatra.esfile.fileexplorer.errors.ErrorClassifier;
import com.velvatra.esfile.fileexplorer.errors.ExceptionWrapper;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.TextException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.listener.SearchResultListener;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

public class SftpFileHelper extends FileHelperBase {

    class ChannelWrapper {
        ChannelPool pool;
        ChannelSftp channel;
        AtomicInteger users;

        ChannelWrapper(ChannelPool pool, ChannelSftp channel, AtomicInteger users) {
            this.pool = pool;
            this.channel = channel;
            this.users = users;
        }

        void disconnect() {
            channel.disconnect();
        }

        InputStream openRead(String path, long resumePos) throws SftpException {
            return channel.get(escapeGlob(path), null, resumePos);
        }

        String getPwd() throws SftpException {
            return channel.pwd();
        }

        Vector list(String path) throws SftpException {
            return channel.ls(escapeGlob(path));
        }

        SftpATTRS stat(String path) throws SftpException {
            return channel.stat(escapeGlob(path));
        }

        void makeDirectory(String path) throws SftpException {
            channel.mkdir(path);
        }

        void uploadFile(InputStream src, String dst, SftpProgressMonitor monitor) throws SftpException {
            channel.put(src, escapeGlob(dst), monitor, ChannelSftp.OVERWRITE);
        }

        // Escapes characters that the SFTP channel treats as glob patterns.
        String escapeGlob(String path) {
            int count = 0;
            for (int i = 0; i < path.length(); i++) {
                final char c = path.charAt(i);
                if (c == '\\' || c == '?' || c == '*') {
                    count++;
                }
            }
            if (count == 0) {
                return path;
            }

            final StringBuffer buf = new StringBuffer(path.length() + count);
            for (int i = 0; i < path.length(); i++) {
                final char c = path.charAt(i);
                if (c == '\\' || c == '?' || c == '*') {
                    buf.append('\\');
                }
                buf.append(c);
            }
            return buf.toString();
        }

        void release() {
            final int users2 = users.decrementAndGet();

            pool.releaseChannel(channel);
            if (users2 <= 0) {
                scheduleIdleCheck();
            }
        }

        void rename(String oldP, String newP) throws SftpException {
            channel.rename(escapeGlob(oldP), escapeGlob(newP));

        }

        void removeFile(String path) throws SftpException {
            channel.rm(escapeGlob(path));
        }

        void removeDirectory(String path) throws SftpException {
            channel.rmdir(escapeGlob(path));
        }

        void setMtime(String path, int mtime) throws SftpException {
            channel.setMtime(escapeGlob(path), mtime);
        }

        SftpATTRS lstat(String path) throws SftpException {
            return channel.lstat(escapeGlob(path));
        }
    }

    static class ChannelPool extends ResourcePool<ChannelSftp> {
        Session session;

        public ChannelPool(Session session) {
            this.session = session;
        }

        public ChannelSftp acquire() throws TextException {
            try {
                ChannelSftp c = super.borrow();
                if (c.isClosed()) {
                    c = createChannel();
                }

                if (!c.isConnected()) {
                    c.connect();
                }

                return c;
            } catch (final JSchException e) {
                e.printStackTrace();

                ErrorReport report = Reporter.newReport();
                report.begin();
                report.setMessage("SFTP CHANNEL OPEN ERROR 1");
                report.setException(e);
                report.send();

                throw new TextException("Could not acquire channel", e);

            }
        }

        @Override
        protected void disposeChannel(ChannelSftp channel) {
            channel.disconnect();
        }

        @Override
        protected ChannelSftp createChannel() throws TextException {
            try {
                return (ChannelSftp) session.openChannel("sftp");
            } catch (final JSchException e) {
                ErrorReport report = Reporter.newReport();
                report.begin();
                report.setMessage("SFTP CHANNEL OPEN ERROR 2");
                report.setException(e);
                report.send();

                throw new TextException("Could not open channel", e);
            }
        }

        public void releaseChannel(ChannelSftp channel) {
            if (channel == null) {
                logger.severe("Null channel object error");
                return;
            }
            if (channel.isConnected()) {
                super.giveBack(channel);
            }
        }
    }

    public static class SftpConnectionStore extends AbstractRenameOperation {

        Context context;

        CipherHelper cipher;

        SftpConnectionStore(Context context) {
            this.context = context;

            cipher = new CipherHelper("File Manager SFTPHelper Cipher");
        }

        @Override
        public void removeAccount(int index) {
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("version_" + index);
            editor.remove("name_" + index);
            editor.remove("host_" + index);
            editor.remove("port_" + index);
            editor.remove("username_" + index);
            editor.remove("password_" + index);
            editor.remove("initialPath_" + index);
            editor.remove("name_" + index);
            editor.remove("created_" + index);
            editor.commit();

            SharedPreferences keyPrefs = context.getSharedPreferences("SFTPKeyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor keyEditor = keyPrefs.edit();
            keyEditor.remove("privateKey_" + index);
            keyEditor.commit();
        }

        @Override
        public FileRecord getAccount(int index) {
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", Context.MODE_PRIVATE);
            String display = prefs.getString("name_" + index, null);
            String title = prefs.getString("username_" + index, "anonymous");
            String path = prefs.getString("initialPath_" + index, null);
            long created = prefs.getLong("created_" + index, 0);
            return new FileRecord(StorageLocation.SFTP, index, display, title, path, created);
        }

        @Override
        public com.velvatra.esfile.fileexplorer.local.FileItem createOperation(int index) {
            com.velvatra.esfile.fileexplorer.local.FileItem op = new com.velvatra.esfile.fileexplorer.local.FileItem();

            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", Context.MODE_PRIVATE);

            int version = prefs.getInt("version_" + index, 0);

            String host = prefs.getString("host_" + index, "");
            op.setHost(host);
            op.setPort(prefs.getInt("port_" + index, getDefaultPort()));
            op.setUsername(prefs.getString("username_" + index, "anonymous"));

            String password = prefs.getString("password_" + index, "");
            if (version == 2) {
                op.setPassword(cipher.decrypt(host, password));
            } else {
                op.setPassword(cipher.decryptDes(password));
            }
            op.setInitialPath(prefs.getString("initialPath_" + index, null));
            op.setName(prefs.getString("name_" + index, ""));

            SharedPreferences keyPrefs = context.getSharedPreferences("SFTPKeyPrefs", Context.MODE_PRIVATE);
            op.setPrivateKey(keyPrefs.getString("privateKey_" + index, null));
            return op;
        }

        @Override
        public void runOperation(int index, com.velvatra.esfile.fileexplorer.local.FileItem op, final ConnectionListener listener, boolean verify) {
            if (index == ServerDialogFragment.NEW_INDEX) {
                index = getCount();
            }
            final int index_ = index;

            if (verify) {
                ConnectTask task = new ConnectTask(op, new FileSystem.Callback() {
                    @Override
                    public void onCancelled() {
                        listener.onCancelled(StorageLocation.SFTP);
                    }

                    @Override
                    public void onResult(boolean result, Object extra) {
                        if (result) {
                            saveConnectionAt(index_, op);
                            FileSource helper = FileHelperFactory.getHelper(StorageLocation.SFTP, index_);
                            new FileHelperBase.CloseIfConnectedTask(helper.getFileHelper()).execute(new Long[0]);
                            listener.onConnected(StorageLocation.SFTP, index_);

                        } else {
                            listener.onError(StorageLocation.SFTP, op.getHost(), op.getPort(), op.getUsername(), null);
                        }
                    }
                });
                task.execute();

            } else {
                saveConnectionAt(index_, op);
                listener.onConnected(StorageLocation.SFTP, index_);
            }
        }

        int getCount() {
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", Context.MODE_PRIVATE);
            return prefs.getInt("count", 0);
        }

        @Override
        public List<FileRecord> getAccounts() {
            List<FileRecord> list = new ArrayList<FileRecord>();
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", Context.MODE_PRIVATE);
            int count = prefs.getInt("count", 0);
            for (int i = 0; i < count; i++) {

                String host = prefs.getString("host_" + i, null);
                if (host == null) {
                    continue;
                }

                list.add(getAccount(i));
            }
            return list;
        }

        void saveConnectionAt(final int index, com.velvatra.esfile.fileexplorer.local.FileItem op) {
            SharedPreferences prefs = context.getSharedPreferences("SFTPPrefs", Context.MODE_PRIVATE);
            int count = prefs.getInt("count", 0);

            boolean insert = (index >= count);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("version_" + index, 2).putString("host_" + index, op.getHost()).putInt("port_" + index, op
                    .getPort()).putString("username_" + index, op.getUsername()).putString("password_" + index, cipher
                    .encrypt(op.getHost(), op.getPassword())).putString("initialPath_" + index, op.getInitialPath()).putString
                    ("name_" + index, op.getName());
            if (insert) {
                    editor.putLong("created_" + index, System.currentTimeMillis());
            }
            if (insert) {
                editor.putInt("count", index + 1);
            }
            editor.commit();

            SharedPreferences keyPrefs = context.getSharedPreferences("SFTPKeyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor keyEditor = keyPrefs.edit();
            keyEditor.putString("privateKey_" + index, op.getPrivateKey());
            keyEditor.commit();
        }
    }

    private static final Logger logger = Logger.getLogger("FileManager.SftpFileHelper");

    /*
     * local data
     */

    private final Object lock = new Object();
    private Session primarySession;
    private Session secondarySession;
    private ChannelPool primaryPool;
    private ChannelPool secondaryPool;
    private String host;
    private String username;
    private String password;
    private String homePath;
    private int port;
    private String privateKey;

    private AtomicInteger primaryUsers;
    private AtomicInteger secondaryUsers;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public SftpFileHelper() {
        JSch.setConfig("StrictHostKeyChecking", "no");
    }

    private Runnable idleTimeoutTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (isIdle()) {
                    logger.fine("SFTP session idle timeout disconnect");
                    disconnect();
                }
            }
        }
    };

    private void cancelIdleTimeout() {
        mainHandler.removeCallbacks(idleTimeoutTask);
    }

    private FileSystemException toFileException(String path, SftpException e) {
        if (e.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
            return new AccessDeniedException(path, e);
        } else if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
            return new UnspecifiedException(e);
        }
        return ErrorClassifier.mapFallback(path, e);
    }

    public static String getKeyType(String key) {
        BufferedReader br = new BufferedReader(new StringReader(key));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                line = line.replaceAll("-", "").trim();
                if (line.startsWith("BEGIN")) {
                    return line.substring(5).trim();
                }
                return line;
            }
        } catch (IOException e) {
            // ignore all and fall down
        }
        return "########";
    }

    private ChannelWrapper openChannelWrapper(boolean primary) throws FileSystemException {
        try {
            synchronized (lock) {
                ensureConnected(primary);
                ChannelPool pool = primary ? primaryPool : secondaryPool;
                ChannelSftp channel = pool.acquire();
                if (channel == null) {
                    throw new FileSystemException("open channel returns null");
                }
                cancelIdleTimeout();
                if (primary) {
                    primaryUsers.incrementAndGet();
                    return new ChannelWrapper(pool, channel, primaryUsers);
                } else {
                    secondaryUsers.incrementAndGet();
                    return new ChannelWrapper(pool, channel, secondaryUsers);
                }
            }

        } catch (final JSchException e) {
            throw ErrorClassifier.mapFallback("getChannelWrapper", e);
        } catch (TextException e) {
            throw new FileSystemException(e.getMessage(), e);
        }
    }

    public static SftpConnectionStore getInstance(Context context) {
        if (instance == null) {
            instance = new SftpConnectionStore(context.getApplicationContext());
        }
        return instance;
    }

    static SftpConnectionStore instance;

    @Override
    public boolean isReadOnly() {
        return false;
    }

    private ChannelWrapper getPrimaryWrapper() throws FileSystemException {
        return openChannelWrapper(true);
    }

    static Session createSession(String username, String password, String host, int port, String privateKey) throws JSchException {
        try {
            boolean secure = (privateKey != null);
            JSch jsch;
            if (secure) {
                jsch = new JSch();
                byte[] pass = !TextUtils.isEmpty(password) ? password.getBytes("UTF-8") : null;
                byte[] prv = !TextUtils.isEmpty(privateKey) ? privateKey.getBytes("UTF-8") : null;
                jsch.addIdentity("name", prv, null, pass);
            } else {
                jsch = new JSch();
            }

            Session session = jsch.getSession(username, host, port);

            Properties config = new Properties();
            // StrictHostKeyChecking=no
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);

            // if use private key, not this
            if (!secure) {
                session.setPassword(password);
            }

            session.connect();
            return session;
        } catch (UnsupportedEncodingException e) {
            throw new JSchException("unsupported encoding", e);
        } catch (NullPointerException e) {
            throw new JSchException("unsupported key", e);
        }
    }

    private ChannelWrapper getSecondaryWrapper() throws FileSystemException {
        return openChannelWrapper(false);
    }

    private boolean isIdle() {
        boolean primaryIdle = (primaryUsers == null || primaryUsers.get() == 0);
        boolean secondaryIdle = (secondaryUsers == null || secondaryUsers.get() == 0);
        return primaryIdle && secondaryIdle;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    public static boolean isPrivateKeyFile(FileSource source, FileItem file) {
        KeyPair kpair;
        long size = file.getSize();
        // has size limit
        if (size > 512 * 1024) {
            return false;
        }
        InputStream in = null;
        try {
            in = source.openInputStream(file, 0);
            byte[] buf = StreamUtils.readBytes(in, (int) file.getSize());

            JSch jsch = new JSch();
            kpair = KeyPair.load(jsch, buf, null);
            boolean secure = (kpair != null);
            return secure;

        } catch (JSchException e) {
            e.printStackTrace();
        } catch (FileSystemException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            ErrorReport report = Reporter.newReport();
            report.begin();
            report.setTag("SSH KEY OOM");
            report.setException(e);
            report.send();
        } catch (RuntimeException e) {
            ErrorReport report = Reporter.newReport();
            report.begin();
            report.setTag("SSH KEY RUNTIME");
            report.setException(e);
            report.send();
        } finally {
            if (in != null) {
                StreamUtils.closeQuietly(in);
            }
        }
        return false;
    }

    private void setPrimarySession(Session session) {
        synchronized (lock) {
            primarySession = session;
            primaryUsers = new AtomicInteger(0);
            try {
                primarySession.setServerAliveInterval(60 * 1000 / 4);
            } catch (JSchException e) {
            }
            primaryPool = new ChannelPool(primarySession);

            scheduleIdleCheck();
        }
    }

    private void setSecondarySession(Session session) {
        synchronized (lock) {
            secondarySession = session;
            secondaryUsers = new AtomicInteger(0);
            try {
                secondarySession.setServerAliveInterval(60 * 1000 / 4);
            } catch (JSchException e) {
            }
            secondaryPool = new ChannelPool(secondarySession);

            scheduleIdleCheck();
        }
    }

    final static long IDLE_DISCONNECT_TIME = 3 * 60 * 1000;

    private void scheduleIdleCheck() {
        mainHandler.removeCallbacks(idleTimeoutTask);
        if (isIdle()) {
            mainHandler.postDelayed(idleTimeoutTask, IDLE_DISCONNECT_TIME);
        }
    }

    private void ensureConnected(boolean primary) throws JSchException {
        Session session = primary ? primarySession : secondarySession;
        if (session == null || !session.isConnected()) {
            logger.fine("SFTP session created");
            Session newSession = createSession(username, password, host, port, privateKey);
            if (primary) {
                setPrimarySession(newSession);
            } else {
                setSecondarySession(newSession);
            }
        }
    }

    @Override
    public boolean canRead(FileItem file) {
        return true;
    }

    @Override
    public boolean exists(FileItem file) {
        return super.exists(file);
    }

    @Override
    public String getRootPath() {
        return homePath;
    }

    @Override
    public boolean isConnected() {
        return primarySession != null && primarySession.isConnected();
    }

    @Override
    public void disconnect() {
        cancelIdleTimeout();

        if (primarySession != null && primarySession.isConnected()) {
            primarySession.disconnect();
        }
        if (secondarySession != null && secondarySession.isConnected()) {
            secondarySession.disconnect();
        }
    }

    @Override
    public void moveFile(FileItem file, FileItem target, CancelCheck cancel, OverwritePolicy progress) throws
            FileSystemException {
        Preconditions.assertFalse(target.isDirectory());

        final ChannelWrapper wrapper = getPrimaryWrapper();

        try {

            long size = file.getSize();
            wrapper.rename(file.getPath(), target.getPath());

            if (progress != null) {
                progress.onProgress(size, size);
            }

        } catch (final SftpException e) {
            e.printStackTrace();
            throw toFileException("moveFile 2", e);

        } finally {
            wrapper.release();
        }
    }

    @Override
    public void copyFile(FileItem src, FileItem dstDir, CancelCheck cancel, OverwritePolicy progress) throws
            FileSystemException, UnknownFailureException {
        InputStreamSource source = getInputSource(src);
        writeFile(dstDir, source, src.getName(), src.getSize(), src.getLastModified(), false, cancel, progress);
    }

    public String getHomePath() throws FileSystemException {
        final ChannelWrapper wrapper = getPrimaryWrapper();
        try {
            return wrapper.getPwd();
        } catch (final SftpException e) {
            throw toFileException("getHomePath", e);
        } finally {
            wrapper.release();
        }
    }

    @Override
    public InputStream openStream(String path, String name, String header) {
        return getThumbnailStream(path, name);
    }

    @Override
    public void requestAccess(Activity activity, Fragment fragment, FileSystem.Callback callback) {
        try {
            new ConnectTask(getContext(), this, callback, getStorageIndex()).execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onCancelled();
                callback.onResult(false, e.getMessage());
            }
        }
    }

    private static class ConnectTask extends BackgroundTask<Object, Void, Boolean> {
        SftpFileHelper owner;
        FileSystem.Callback callback;
        String initialPath;

        String host;
        int port;
        String username;
        String password;
        String privateKey;

        public ConnectTask(com.velvatra.esfile.fileexplorer.local.FileItem conn, FileSystem.Callback callback) {
            super(BackgroundTask.TaskPriority.HIGHER);
            this.callback = callback;

            loadConfig(conn);
        }

        public ConnectTask(Context context, SftpFileHelper owner, FileSystem.Callback callback, int which) {
            super(BackgroundTask.TaskPriority.HIGHER);

            this.owner = owner;
            this.callback = callback;

            com.velvatra.esfile.fileexplorer.local.FileItem conn = SftpFileHelper.getInstance(context).createOperation(which);
            loadConfig(conn);
        }

        private void loadConfig(com.velvatra.esfile.fileexplorer.local.FileItem conn) {
            host = conn.getHost();
            port = conn.getPort();
            username = conn.getUsername();
            password = conn.getPassword();
            initialPath = conn.getInitialPath();
            privateKey = conn.getPrivateKey();
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);

            if (callback != null) {
                callback.onCancelled();
            }
        }

        @Override
        protected Boolean doInBackground(Object... args) {

            Session session = null;
            try {
                session = SftpFileHelper.createSession(username, password, host, port, privateKey);
            } catch (JSchException e) {
                e.printStackTrace();
                return false;
            }

            if (owner != null) {
                owner.setPrimarySession(session);
                owner.setCredentials(username, password, host, port, privateKey);
                if (initialPath == null) {
                    try {
                        initialPath = owner.getHomePath();
                    } catch (FileSystemException e) {
                    }
                }
                owner.setHomePath(initialPath);
            } else {
                session.disconnect();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                if (!TextUtils.isEmpty(initialPath)) {
                    initialPath = PathUtils.normalizePath(initialPath);
                }
                callback.onResult(result, initialPath);
            }
        }
    }

    void setCredentials(String username2, String password2, String host2, int port2, String privateKey) {
        this.username = username2;
        this.password = password2;
        this.host = host2;
        this.port = port2;
        this.privateKey = privateKey;

    }

    @Override
    public List<FileItem> listFiles(FileItem parent) throws FileSystemException {
        if (!parent.isDirectory()) {
            throw new UnspecifiedException();
        }

        final String parentPath = parent.getParentPath();
        Preconditions.checkNotNull(parentPath);

        final String path = parent.getPath();
        final ChannelWrapper wrapper = getPrimaryWrapper();
        List<FileItem> list = new ArrayList<FileItem>();
        try {
            final Vector o = wrapper.list(path);
            for (int i = 0; i < o.size(); i++) {
                if (o.get(i) instanceof ChannelSftp.LsEntry) {

                    final ChannelSftp.LsEntry v = (ChannelSftp.LsEntry) o.get(i);
                    String filename = v.getFilename();
                    if (PathUtils.isDotOrDotDot(filename)) {
                        continue;
                    }
                    final String childPath = PathUtils.joinPath(path, filename);
                    final SftpATTRS attr = v.getAttrs();

                    final SftpFileItem file = new SftpFileItem(this, wrapper, attr, childPath);
                    list.add(file);
                }
            }
        } catch (final SftpException e) {
            if (e.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
                throw new AccessDeniedException(e);
            } else if (e.id == ChannelSftp.SSH_FX_FAILURE) {
                wrapper.disconnect();
                throw new ExceptionWrapper(e);
            } else {
                wrapper.disconnect();
                throw toFileException("listFiles", e);
            }
        } finally {
            wrapper.release();
        }
        return list;
    }

    public String getUrl(FileItem file) {
        if (!MediaTypeResolver.isMediaFile(file)) {
            return null;
        }
        return FileUtils.toEntryUri(file);
    }

    @Override
    public void createDirectory(FileItem file) throws FileSystemException {
        ChannelWrapper sftp = null;
        try {
            sftp = getPrimaryWrapper();
            sftp.makeDirectory(file.getPath());
        } catch (SftpException e) {
            e.printStackTrace();
            throw toFileException("createDirectory", e);
        } finally {
            if (sftp != null) {
                sftp.release();
            }
        }
    }

    public void setHomePath(String path) {
        if (TextUtils.isEmpty(path)) {
            homePath = super.getRootPath();
        } else {
            homePath = path;
        }
    }

    @Override
    public void deleteRecursively(FileItem dir) throws FileSystemException {
        AssertHelper.failWithMessage("not support delete file recursively");
    }

    @Override
    public void writeFile(FileItem target, InputStreamSource source, String name, final long size, Long modified,
                          final boolean append, final CancelCheck cancel, final OverwritePolicy progress) throws
            FileSystemException, UnknownFailureException {

        Preconditions.assertFalse(target.isDirectory());

        InputStream src = null;
        final ChannelWrapper wrapper = getSecondaryWrapper();
        try {
            src = source.openStream();
            wrapper.uploadFile(src, target.getPath(), new SftpProgressMonitor() {

                long progressed = 0;

                @Override
                public void init(int operation, String src2, String dest, long max) {
                    progressed = 0;
                }

                @Override
                public void end() {
                }

                @Override
                public boolean count(long datasize) {
                    progressed += datasize;
                    if (progress != null) {
                        progress.onProgress(progressed, size);
                    }
                    if (cancel != null && cancel.isCancelled()) {
                        return false;
                    } else {
                        return true;
                    }
                }
            });

            if (cancel != null && cancel.isCancelled()) {
                throw new UnknownFailureException();
            }
            if (modified != null && modified > 0) {
                try {
                    wrapper.setMtime(target.getPath(), (int) (modified / 1000));
                } catch (Exception ignored) {}
            }

        } catch (SftpException e) {
            throw toFileException("sftp writeFile", e);

        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            wrapper.release();
        }
    }

    @Override
    public FileItem resolvePath(String path) throws FileSystemException {
        SftpATTRS sftpAttrs;
        final ChannelWrapper wrapper = getPrimaryWrapper();
        try {
            sftpAttrs = wrapper.stat(path);
            return new SftpFileItem(this, wrapper, sftpAttrs, path);
        } catch (SftpException e) {
            e.printStackTrace();
            if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
                return new SftpFileItem(this, path);
            } else if (e.id == ChannelSftp.SSH_FX_FAILURE) {
                wrapper.disconnect();
                throw new FileSystemException(e);
            }
            throw toFileException("resolvePath", e);
        } finally {
            wrapper.release();
        }
    }

    @Override
    public void deleteFile(FileItem file) throws FileSystemException {
        final ChannelWrapper wrapper = getPrimaryWrapper();

        try {
            final SftpATTRS stat = wrapper.lstat(file.getPath());
            if (stat.isDir()) {
                wrapper.removeDirectory(file.getPath());

            } else {
                wrapper.removeFile(file.getPath());
            }

        } catch (final SftpException e) {
            e.printStackTrace();
            throw toFileException("delete", e);

        } finally {
            wrapper.release();
        }
    }

    class SftpInputStream extends SafeInputStream {
        boolean closed = false;
        ChannelWrapper wrapper;

        SftpInputStream(ChannelWrapper wrapper, InputStream raw) {
            super(raw);
            this.wrapper = wrapper;
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            super.close();
            wrapper.release();
            closed = true;
        }

    }

    @Override
    public InputStream getInputStream(FileItem file, long offset) throws FileSystemException {
        final ChannelWrapper wrapper = getPrimaryWrapper();
        try {
            SftpInputStream in = new SftpInputStream(wrapper, wrapper.openRead(file.getPath(), offset));
            return in;
        } catch (final SftpException e) {
            wrapper.release();
            throw toFileException("sftp getInputStream", e);
        }
    }

    @Override
    synchronized void search(FileItem src, String basePath, boolean includeSrc, SearchResultListener listener,
                                  CancelCheck cancel) {
        super.search(src, basePath, includeSrc, listener, cancel);
    }

    @Override
    public int compareNames(String name1, String name2) {
        return -1;
    }

    public static int getDefaultPort() {
        return 22;
    }

}
