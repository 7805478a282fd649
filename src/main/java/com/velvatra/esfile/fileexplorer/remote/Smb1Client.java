/*
 * Carries out SMB1 file operations for an SmbFileHelper through jcifs, building an SmbFile for
 * each call from a base URL and the entry's path. configure sets the credentials and an optional
 * host URL that is used ahead of the owner's host name, so it must run before the first operation.
 * Every SmbException goes through mapError, which turns NT status codes into the app's access,
 * missing-entry, no-space or generic failures. The stream and timestamp helpers report through
 * IOException instead.
 */
package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.errors.AccessDeniedException;
import com.velvatra.esfile.fileexplorer.errors.ErrorClassifier;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.NoSpaceException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * SMB1 access of one SMB helper through jcifs. URLs are the session's server URL followed by the
 * entry's path ("smb://srv/share/dir/"); folders end with "/" as jcifs requires.
 */
public class Smb1Client {
    private final SmbFileHelper owner;
    /**
     * Both stay null until configure runs; a null host falls back to the owner's host name on each
     * call.
     */
    private NtlmPasswordAuthentication auth;
    private String host;

    public Smb1Client(SmbFileHelper owner) {
        this.owner = owner;
    }

    public void configure(NtlmPasswordAuthentication auth, String host) {
        this.auth = auth;
        this.host = host;
    }

    /** Maps an SMB1 failure to the file system failure it stands for. */
    public static FileSystemException mapError(String description, SmbException e) {
        // This check comes before the status switch, so an authentication failure is AccessDenied
        // whatever status it carries.
        if (e instanceof SmbAuthException) {
            return new AccessDeniedException(description, e);
        }
        switch (e.getNtStatus()) {
            case NtStatus.NT_STATUS_ACCESS_DENIED:
            case NtStatus.NT_STATUS_LOGON_FAILURE:
            case NtStatus.NT_STATUS_WRONG_PASSWORD:
                return new AccessDeniedException(description, e);
            case NtStatus.NT_STATUS_OBJECT_NAME_NOT_FOUND:
            case NtStatus.NT_STATUS_OBJECT_PATH_NOT_FOUND:
            case NtStatus.NT_STATUS_NO_SUCH_FILE:
            case NtStatus.NT_STATUS_BAD_NETWORK_NAME:
                // Missing entries and unknown shares become UnspecifiedException, which carries no
                // description.
                return new UnspecifiedException(e);
            case 0xC000007F: // NT_STATUS_DISK_FULL
                return new NoSpaceException(description, e);
            default:
                return new FileSystemException(e);
        }
    }

    private String urlOf(String path, boolean directory) {
        String base = host != null ? host : owner.getHostName();
        String url = SmbFileHelper.joinPath(base, path);
        if (directory && !url.endsWith("/")) {
            url += "/";
        }
        return url;
    }

    SmbFile open(String path, boolean directory) throws FileSystemException {
        try {
            return new SmbFile(urlOf(path, directory), auth);
        } catch (MalformedURLException e) {
            throw new FileSystemException("bad smb path " + path, e);
        }
    }

    /**
     * Serves the stream and timestamp methods, whose signatures allow only IOException; the
     * message and cause are kept.
     */
    private SmbFile openForIo(String path) throws IOException {
        try {
            return open(path, false);
        } catch (FileSystemException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public boolean exists(FileItem item) {
        try {
            // The item's own directory flag picks the URL form. Any failure, network errors
            // included, reads as false.
            return open(item.getPath(), item.isDirectory()).exists();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isDirectory(FileItem item) {
        try {
            // The path is always opened in folder form, since the question is whether it is a
            // folder.
            return open(item.getPath(), true).isDirectory();
        } catch (Exception e) {
            return false;
        }
    }

    public SmbFileInfo getFileInfo(String path) throws FileSystemException {
        // The root, given as "/" or "", is reported as a folder without contacting the server.
        if ("/".equals(path) || path.isEmpty()) {
            return new SmbFileInfo(owner, "/", true, 0, 0, false);
        }
        try {
            SmbFile file = open(path, false);
            if (!file.exists()) {
                // A missing entry gives a path-only info instead of an exception.
                return new SmbFileInfo(owner, path);
            }
            boolean directory = file.isDirectory();
            long modified = file.lastModified();
            // Folders report size 0, and the hidden flag comes from the server.
            return new SmbFileInfo(owner, path, directory, directory ? 0 : file.length(),
                    modified, file.isHidden());
        } catch (SmbException e) {
            throw mapError("smb1 getFileInfo " + path, e);
        }
    }

    /** Lists a folder; at the server root the shares, leaving out the hidden ones ("IPC$" ...). */
    public List<FileItem> listFiles(FileItem folder) throws FileSystemException {
        String path = folder.getPath();
        List<FileItem> list = new ArrayList<>();
        try {
            SmbFile dir = open(path, true);
            for (SmbFile child : dir.listFiles()) {
                String name = child.getName();
                // Names of folders and shares come back with a trailing slash, which is dropped
                // before the child path is joined.
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                int type = child.getType();
                // Only share entries are filtered by name here, so a folder whose name ends in "$"
                // is still listed.
                if (type == SmbFile.TYPE_SHARE && name.endsWith("$")) {
                    continue;
                }
                // Every entry type other than a share or a file-system entry is left out.
                if (type != SmbFile.TYPE_SHARE && type != SmbFile.TYPE_FILESYSTEM) {
                    continue;
                }
                // Shares count as folders with no modification time and are never marked hidden.
                boolean directory = type == SmbFile.TYPE_SHARE || child.isDirectory();
                long modified = type == SmbFile.TYPE_SHARE ? 0 : child.lastModified();
                list.add(new SmbFileInfo(owner, PathUtils.joinPath(path, name), directory,
                        directory ? 0 : child.length(), modified,
                        type != SmbFile.TYPE_SHARE && child.isHidden()));
            }
        } catch (SmbException e) {
            throw mapError("smb1 listFiles " + path, e);
        }
        return list;
    }

    /** Deletes a file, or a folder with what it holds. */
    public void remove(FileItem item) throws FileSystemException {
        try {
            open(item.getPath(), item.isDirectory()).delete();
        } catch (SmbException e) {
            throw mapError("smb1 remove " + item.getPath(), e);
        }
    }

    public void mkdir(FileItem folder) throws FileSystemException {
        try {
            open(folder.getPath(), true).mkdir();
        } catch (SmbException e) {
            throw mapError("smb1 mkdir " + folder.getPath(), e);
        }
    }

    /** Moves (renames) an entry to the path of target on the same server. */
    public void move(FileItem from, FileItem target) throws FileSystemException {
        try {
            SmbFile src = open(from.getPath(), from.isDirectory());
            // The target is opened in the source's form, so moving a folder gives both URLs a
            // trailing slash.
            SmbFile dst = open(target.getPath(), from.isDirectory());
            src.renameTo(dst);
        } catch (SmbException e) {
            throw mapError("smb1 move " + from.getPath(), e);
        }
    }

    /** Renames an entry within its folder. */
    public void rename(FileItem item, String newName) throws FileSystemException {
        try {
            SmbFile src = open(item.getPath(), item.isDirectory());
            // The new name is joined to the current parent, so "/s/a/old.txt" renamed to "new.txt"
            // becomes "/s/a/new.txt".
            SmbFile dst = open(PathUtils.joinPath(item.getParentPath(), newName), item.isDirectory());
            src.renameTo(dst);
        } catch (SmbException e) {
            throw mapError("smb1 rename " + item.getPath(), e);
        }
    }

    /** Writes the file at the path of target, replacing one that is there. */
    public OutputStream getOutputStream(FileItem target) throws IOException {
        // The false argument opens the file without append, so writing starts at the beginning.
        return new SmbFileOutputStream(openForIo(target.getPath()), false);
    }

    public void setLastModified(FileItem file, long modified) throws IOException {
        openForIo(file.getPath()).setLastModified(modified);
    }

    public InputStream getInputStream(FileItem item, long offset) throws FileSystemException {
        InputStream in = null;
        try {
            in = new SmbFileInputStream(open(item.getPath(), false));
            long skipped = 0;
            // skip may return less than asked, so it repeats: an offset of 100 with skips of 60
            // and then 40 ends at byte 100. A skip of 0 or less stops the loop at whatever
            // position was reached.
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            return in;
        } catch (SmbException e) {
            StreamUtils.closeQuietly(in);
            throw mapError("smb1 getInputStream " + item.getPath(), e);
        } catch (IOException e) {
            StreamUtils.closeQuietly(in);
            throw ErrorClassifier.mapFallback("smb1 getInputStream " + item.getPath(), e);
        }
    }
}
