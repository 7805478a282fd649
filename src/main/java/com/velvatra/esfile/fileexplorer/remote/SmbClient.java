/*
 * Performs SMB2/3 file operations for an SmbFileHelper through smbj, turning "/share/inner" paths
 * into a disk share plus a backslash path inside it. share() builds one client lazily, opens a
 * connection, logs on with the owner session's SMB2 credentials, and caches a DiskShare per share
 * name. It is synchronized with disconnect, which drops the connection, the logon and the cached
 * shares, so the next call reconnects. Each operation finds its share through shareFor, which
 * refuses the server root, and turns SMB errors into the app's failures through wrapException.
 * Methods that return streams close the smbj file handle when the stream is closed.
 */
package com.velvatra.esfile.fileexplorer.remote;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msdtyp.FileTime;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileBasicInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.hierynomus.smbj.share.Share;
import com.velvatra.esfile.fileexplorer.errors.AccessDeniedException;
import com.velvatra.esfile.fileexplorer.errors.ErrorClassifier;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.MessageOnlyException;
import com.velvatra.esfile.fileexplorer.errors.NoSpaceException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * SMB2/3 access of one SMB helper through smbj. Paths are "/share/dir/file"; the first segment is
 * the share, the rest goes to the share with backslashes. One connection and logon are kept and
 * reopened when they drop; smbj cannot list the shares of a server, so the root needs a share in
 * the location's path.
 */
public class SmbClient {
    /**
     * Used both for request timeouts and for the socket read timeout.
     */
    private static final long TIMEOUT_SECONDS = 20;

    private final SmbFileHelper owner;
    /**
     * Created on the first share call and kept across reconnects; disconnect resets only
     * connection, session and shares.
     */
    private SMBClient client;
    private Connection connection;
    private com.hierynomus.smbj.session.Session session;
    /**
     * Holds one open DiskShare per share name, valid only for the current session; disconnect
     * clears it.
     */
    private final Map<String, DiskShare> shares = new HashMap<>();

    public SmbClient(SmbFileHelper owner) {
        this.owner = owner;
    }

    public static SMBClient createClient() {
        SmbConfig config = SmbConfig.builder()
                .withTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .withSoTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        return new SMBClient(config);
    }

    /** Credentials for SMB2; an empty user name logs on anonymously. */
    public static AuthenticationContext createCredentials(String domain, String username, String password) {
        if (username == null || username.isEmpty()) {
            return AuthenticationContext.anonymous();
        }
        // A null password becomes an empty one and a null domain an empty domain, so a user
        // without a password still logs on by name.
        return new AuthenticationContext(username, password == null ? new char[0] : password.toCharArray(),
                domain == null ? "" : domain);
    }

    /** Opens a connection (protocol negotiation only); a port of 0 or less means 445. */
    public static Connection openSession(SMBClient client, String address, int port) throws IOException {
        if (client == null) {
            // Without a client, a fresh default one is made for this connection alone and is not
            // kept.
            client = createClient();
        }
        // Without a port, smbj's own default port is used.
        return port > 0 ? client.connect(address, port) : client.connect(address);
    }

    /** Tries a logon with the credentials and closes it again; throws when it is refused. */
    public static void connect(SMBClient client, String address, int port, AuthenticationContext credentials)
            throws IOException {
        Connection c = openSession(client, address, port);
        try {
            com.hierynomus.smbj.session.Session s = c.authenticate(credentials);
            s.close();
        } finally {
            c.close();
        }
    }

    /** The file system failure an SMB2 error (carried as cause of e) stands for. */
    public static FileSystemException wrapException(Exception e) {
        // The SMB status may sit on e itself or on its direct cause, for example an IOException
        // wrapping an SMBApiException; deeper nesting is not searched.
        Throwable cause = (e instanceof SMBApiException) ? e : e.getCause();
        if (cause instanceof SMBApiException) {
            NtStatus status = ((SMBApiException) cause).getStatus();
            switch (status) {
                case STATUS_ACCESS_DENIED:
                case STATUS_LOGON_FAILURE:
                    return new AccessDeniedException(e);
                case STATUS_OBJECT_NAME_NOT_FOUND:
                case STATUS_OBJECT_PATH_NOT_FOUND:
                case STATUS_NO_SUCH_FILE:
                case STATUS_BAD_NETWORK_NAME:
                    return new UnspecifiedException(e);
                case STATUS_DISK_FULL:
                    return new NoSpaceException(e);
                default:
                    return new FileSystemException(e);
            }
        }
        // Anything without an SMB status is classified by the shared fallback.
        return ErrorClassifier.mapFallback("smb2", e);
    }

    public synchronized void disconnect() {
        // Cached shares belong to the session being closed, so they are dropped first.
        shares.clear();
        try {
            if (session != null) {
                session.close();
            }
        } catch (Exception e) {
            // already gone
        }
        try {
            if (connection != null) {
                // Failures of either close are swallowed because the link may already be broken,
                // and the fields below are cleared regardless.
                connection.close(true);
            }
        } catch (Exception e) {
            // already gone
        }
        session = null;
        connection = null;
    }

    private synchronized DiskShare share(String shareName) throws FileSystemException {
        SmbSession s = owner.getSession();
        // Credentials come from the owner's current session, so nothing can connect before the
        // helper has set up SMB2 credentials.
        if (s == null || s.smb2Credentials == null) {
            throw new MessageOnlyException("Not connected to server");
        }
        try {
            // A dropped connection is rebuilt from scratch: disconnect clears the stale session
            // and shares before a new connection and logon are made.
            if (connection == null || !connection.isConnected()) {
                disconnect();
                if (client == null) {
                    client = createClient();
                }
                connection = openSession(client, s.address, s.port);
                session = connection.authenticate(s.smb2Credentials);
            }
            DiskShare share = shares.get(shareName);
            // A cached share is reused only while it is still connected; otherwise it is
            // reconnected and replaces the cache entry.
            if (share == null || !share.isConnected()) {
                Share opened = session.connectShare(shareName);
                // Pipe and printer shares are refused, since only disk shares hold files.
                if (!(opened instanceof DiskShare)) {
                    throw new UnspecifiedException("not a disk share: " + shareName);
                }
                share = (DiskShare) opened;
                shares.put(shareName, share);
            }
            return share;
        } catch (SMBRuntimeException e) {
            // Any failure tears the whole connection down, so the next call starts over instead of
            // reusing a half-open state.
            disconnect();
            throw wrapException(e);
        } catch (IOException e) {
            disconnect();
            throw ErrorClassifier.mapFallback("smb2 connect", e);
        }
    }

    /** Share name of a path ("/share/a" gives "share"), null at the root. */
    static String shareOf(String path) {
        // For example, "docs/x/y" gives "docs" and "/" gives null.
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (p.isEmpty()) {
            return null;
        }
        int slash = p.indexOf('/');
        return slash < 0 ? p : p.substring(0, slash);
    }

    /** Path inside the share, with backslashes ("/share/a/b" gives "a\b"; the share itself ""). */
    static String innerPath(String path) {
        // Trailing slashes are dropped before the conversion: "/share/a/b/" gives "a\b", and both
        // "/share" and "/share/" give "".
        String p = path.startsWith("/") ? path.substring(1) : path;
        int slash = p.indexOf('/');
        if (slash < 0) {
            return "";
        }
        String inner = p.substring(slash + 1);
        while (inner.endsWith("/")) {
            inner = inner.substring(0, inner.length() - 1);
        }
        return inner.replace('/', '\\');
    }

    private DiskShare shareFor(String path) throws FileSystemException {
        String name = shareOf(path);
        if (name == null) {
            // Every per-path operation goes through this method, so each one fails with this
            // message at the server root.
            throw new MessageOnlyException("SMB2 cannot list the shares of a server: add the share to the path");
        }
        return share(name);
    }

    public boolean exists(FileItem item) {
        try {
            String path = item.getPath();
            // The server root is reported as present without connecting.
            if (shareOf(path) == null) {
                return true;
            }
            DiskShare share = shareFor(path);
            String inner = innerPath(path);
            // An empty inner path is the share itself, which exists once shareFor has connected to
            // it; otherwise a file or a folder of that name counts.
            return inner.isEmpty() || share.fileExists(inner) || share.folderExists(inner);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isDirectory(FileItem item) {
        try {
            String path = item.getPath();
            String inner = innerPath(path);
            // The short-circuit order keeps the root from connecting: the root and share roots are
            // folders, and only deeper paths ask the server.
            return shareOf(path) == null || inner.isEmpty() || shareFor(path).folderExists(inner);
        } catch (Exception e) {
            return false;
        }
    }

    public SmbFileInfo getFileInfo(String path) throws FileSystemException {
        // Both the root and a share root are answered as folders without querying file
        // information.
        if (shareOf(path) == null) {
            return new SmbFileInfo(owner, "/", true, 0, 0, false);
        }
        DiskShare share = shareFor(path);
        String inner = innerPath(path);
        if (inner.isEmpty()) {
            return new SmbFileInfo(owner, path, true, 0, 0, false);
        }
        try {
            // A missing entry yields a path-only info rather than an error.
            if (!share.fileExists(inner) && !share.folderExists(inner)) {
                return new SmbFileInfo(owner, path);
            }
            FileAllInformation info = share.getFileInformation(inner);
            boolean directory = info.getStandardInformation().isDirectory();
            long attributes = info.getBasicInformation().getFileAttributes();
            // Size is the end-of-file value for files and folders alike, and the hidden flag is
            // read from the attribute bits.
            return new SmbFileInfo(owner, path, directory, info.getStandardInformation().getEndOfFile(),
                    info.getBasicInformation().getLastWriteTime().toEpochMillis(),
                    (attributes & FileAttributes.FILE_ATTRIBUTE_HIDDEN.getValue()) != 0);
        } catch (SMBRuntimeException e) {
            throw wrapException(e);
        }
    }

    public List<FileItem> listFiles(FileItem folder) throws FileSystemException {
        String path = folder.getPath();
        DiskShare share = shareFor(path);
        List<FileItem> list = new ArrayList<>();
        try {
            // The listing uses the folder's inner path, so a share root is listed with "".
            for (FileIdBothDirectoryInformation entry : share.list(innerPath(path))) {
                String name = entry.getFileName();
                // The server lists the folder itself and its parent as "." and "..", which are not
                // children.
                if (".".equals(name) || "..".equals(name)) {
                    continue;
                }
                long attributes = entry.getFileAttributes();
                boolean directory = (attributes & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
                boolean hidden = (attributes & FileAttributes.FILE_ATTRIBUTE_HIDDEN.getValue()) != 0;
                list.add(new SmbFileInfo(owner, PathUtils.joinPath(path, name), directory,
                        entry.getEndOfFile(), entry.getLastWriteTime().toEpochMillis(), hidden));
            }
        } catch (SMBRuntimeException e) {
            throw wrapException(e);
        }
        return list;
    }

    /** Deletes a file, or a folder with what it holds. */
    public void remove(FileItem item) throws FileSystemException {
        String path = item.getPath();
        DiskShare share = shareFor(path);
        String inner = innerPath(path);
        try {
            // Folders are removed with a recursive rmdir, everything else with rm; the existence
            // check and the delete are separate requests.
            if (share.folderExists(inner)) {
                share.rmdir(inner, true);
            } else {
                share.rm(inner);
            }
        } catch (SMBRuntimeException e) {
            throw wrapException(e);
        }
    }

    public void mkdir(FileItem folder) throws FileSystemException {
        String path = folder.getPath();
        try {
            shareFor(path).mkdir(innerPath(path));
        } catch (SMBRuntimeException e) {
            throw wrapException(e);
        }
    }

    private DiskEntry openEntry(DiskShare share, String inner, boolean write) {
        // DELETE access is requested alongside read or full access because an SMB rename needs it.
        // FILE_OPEN opens only an existing entry.
        return share.open(inner,
                EnumSet.of(write ? AccessMask.GENERIC_ALL : AccessMask.GENERIC_READ, AccessMask.DELETE),
                null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
    }

    /** Moves (renames) an entry to the path of target, in the same share. */
    public void move(FileItem from, FileItem target) throws FileSystemException {
        // The target's path is taken as given, so it must already include the new name.
        renameTo(from, target.getPath());
    }

    public void rename(FileItem item, String newName) throws FileSystemException {
        renameTo(item, PathUtils.joinPath(item.getParentPath(), newName));
    }

    private void renameTo(FileItem item, String newPath) throws FileSystemException {
        String path = item.getPath();
        // A different share, such as "/s/a" to "/t/a", is refused, and a null share of newPath
        // never matches. A source path at the root fails later in shareFor.
        if (!String.valueOf(shareOf(path)).equals(shareOf(newPath))) {
            throw new MessageOnlyException("SMB2 moves only within one share");
        }
        DiskShare share = shareFor(path);
        // The rename runs on an open handle, and the new name is given as a path inside the same
        // share. Try-with-resources closes the handle whether or not the rename succeeds.
        try (DiskEntry entry = openEntry(share, innerPath(path), true)) {
            entry.rename(innerPath(newPath));
        } catch (SMBRuntimeException e) {
            throw wrapException(e);
        }
    }

    /** Writes the file at the path of target, replacing one that is there; closing it closes the file. */
    public OutputStream getOutputStream(FileItem target) throws IOException {
        String path = target.getPath();
        final File file;
        try {
            // FILE_OVERWRITE_IF creates the file or truncates an existing one, and
            // FILE_NON_DIRECTORY_FILE makes the open fail if the path is a folder.
            file = shareFor(path).openFile(innerPath(path), EnumSet.of(AccessMask.GENERIC_WRITE),
                    EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OVERWRITE_IF,
                    EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
        } catch (FileSystemException e) {
            // Both connection failures and SMB failures are reported as IOException to fit the
            // stream signature.
            throw new IOException(e.getMessage(), e);
        } catch (SMBRuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
        return new FilterOutputStream(file.getOutputStream()) {
            // FilterOutputStream would otherwise write a block one byte at a time; this override
            // passes each block straight to the smbj stream.
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // The smbj handle is closed even when flushing or closing the stream throws.
                try {
                    super.close();
                } finally {
                    file.close();
                }
            }
        };
    }

    public void setLastModified(FileItem file, long modified) throws IOException {
        String path = file.getPath();
        try {
            FileTime time = FileTime.ofEpochMillis(modified);
            // Only the last-write time is set. DONT_SET leaves the creation, access and change
            // times alone, and attributes of 0 leave the attributes unchanged.
            shareFor(path).setFileInformation(innerPath(path), new FileBasicInformation(
                    FileBasicInformation.DONT_SET, FileBasicInformation.DONT_SET, time,
                    FileBasicInformation.DONT_SET, 0));
        } catch (FileSystemException | SMBRuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public InputStream getInputStream(FileItem item, long offset) throws FileSystemException {
        String path = item.getPath();
        InputStream in = null;
        try {
            // The file is opened read-only and only if it exists; sharing all access lets other
            // clients keep using the file meanwhile.
            final File file = shareFor(path).openFile(innerPath(path), EnumSet.of(AccessMask.GENERIC_READ),
                    null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
            in = new FilterInputStream(file.getInputStream()) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        file.close();
                    }
                }
            };
            long skipped = 0;
            // skip may return less than asked, so it repeats. The loop stops at the first skip of
            // 0 or less, which leaves the stream wherever skipping stopped.
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            return in;
        } catch (SMBRuntimeException e) {
            // A stream created before the failure is closed, which also closes its smbj handle.
            StreamUtils.closeQuietly(in);
            throw wrapException(e);
        } catch (IOException e) {
            StreamUtils.closeQuietly(in);
            throw ErrorClassifier.mapFallback("smb2 getInputStream", e);
        }
    }
}
