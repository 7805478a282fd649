/*
 * Gives file access to a USB mass storage device through the UsbStorageManager singleton, which
 * holds the device's root folder. Connecting happens in ConnectTask on a background thread, and
 * the result goes to the caller's callback. Each file operation takes the lock, then finds its
 * device file by searching from the root with a slash-free relative path. Listed or resolved files
 * are wrapped in UsbFileEntry objects that carry the device file. Nothing is cached here: every
 * call looks its path up again.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;
import com.velvatra.esfile.fileexplorer.UsbStorageManager;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.MessageOnlyException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File source for a USB mass storage device opened without the system's mount (libaums): the
 * file system of the device's first partition, kept by UsbStorageManager. The device's file
 * system is not thread-safe, so every access holds one lock.
 */
public class UsbStorageSession extends FileHelperBase {
    /**
     * Shared with ConnectTask, which takes it around manager init. Manager setup and release
     * therefore never overlap a locked file operation of this session.
     */
    private final Object lock = new Object();

    /**
     * Connects with HIGHER task priority. error keeps only the message of a FileSystemException
     * thrown during init; when init just returns false, error stays null.
     */
    private static class ConnectTask extends BackgroundTask<Void, Void, Boolean> {
        final UsbStorageSession owner;
        final FileSystem.Callback callback;
        String error;

        ConnectTask(UsbStorageSession owner, FileSystem.Callback callback) {
            super(TaskPriority.HIGHER);
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context context = owner.getContext();
            UsbStorageManager manager = UsbStorageManager.getInstance();
            // Fast path: when the manager is ready and the device is still attached, it reports
            // success without init or taking the lock.
            if (manager.isReady() && manager.isDeviceAttached(context)) {
                return true;
            }
            try {
                synchronized (owner.lock) {
                    // Success needs init to return true and a root folder to exist afterwards.
                    // Either failing gives false with a null error.
                    return manager.init(context) && manager.getFileSystemInfo() != null;
                }
            } catch (FileSystemException e) {
                error = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            // The callback is optional, and a cancelled task reports onCancelled instead of a
            // result.
            if (callback != null) {
                callback.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.onResult(result, error);
            }
        }
    }

    @Override
    public void requestAccess(Activity activity, Fragment fragment, FileSystem.Callback callback) {
        // The activity and fragment are not used; the outcome arrives only through the callback,
        // after the background work.
        new ConnectTask(this, callback).execute();
    }

    @Override
    public boolean isConnected() {
        // Checks only the manager's readiness, not whether the device is still attached as
        // ConnectTask does.
        return UsbStorageManager.getInstance().isReady();
    }

    @Override
    public boolean requiresAccess() {
        return true;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public void disconnect() {
        // Releasing under the lock makes it wait for any running locked operation rather than
        // cutting into it.
        synchronized (lock) {
            UsbStorageManager.getInstance().release();
        }
    }

    private UsbFile root() throws FileSystemException {
        // Null when the manager holds no device file system, either before a successful init or
        // after release.
        UsbFile root = UsbStorageManager.getInstance().getFileSystemInfo();
        if (root == null) {
            throw new MessageOnlyException("USB storage is not connected");
        }
        return root;
    }

    /** The device's file at path, or null when there is none. Call with lock held. */
    private UsbFile find(String path) throws FileSystemException {
        UsbFile root = root();
        // Null, empty and "/" all mean the root folder.
        if (path == null || "/".equals(path) || path.isEmpty()) {
            return root;
        }
        try {
            // The device search takes a path relative to the root, so one leading slash is
            // dropped. For example, "/DCIM/a.jpg" is searched as "DCIM/a.jpg". A RuntimeException
            // from the search counts as not found.
            return root.search(path.startsWith("/") ? path.substring(1) : path);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Same lookup as find, but a missing file throws with its path. The caller must hold the lock.
     */
    private UsbFile require(FileItem item) throws FileSystemException {
        UsbFile file = find(item.getPath());
        if (file == null) {
            throw new UnspecifiedException("not found: " + item.getPath());
        }
        return file;
    }

    @Override
    public FileItem resolvePath(String path) throws FileSystemException {
        synchronized (lock) {
            // The device file may be null here, so the entry can stand for a path that does not
            // exist yet.
            return new UsbFileEntry(this, path, find(path));
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem dir) throws FileSystemException {
        synchronized (lock) {
            // A missing folder throws from require; an existing path that is a file throws an
            // UnspecifiedException without a message.
            UsbFile folder = require(dir);
            if (!folder.isDirectory()) {
                throw new UnspecifiedException();
            }
            List<FileItem> list = new ArrayList<>();
            try {
                for (UsbFile child : folder.listFiles()) {
                    // Child paths join the listed folder's own path with the child name, so they
                    // keep the form the caller used for dir.
                    list.add(new UsbFileEntry(this, PathUtils.joinPath(dir.getPath(), child.getName()), child));
                }
            } catch (IOException e) {
                throw new FileSystemException("usb list " + dir.getPath(), e);
            }
            return list;
        }
    }

    @Override
    public void createDirectory(FileItem dir) throws FileSystemException {
        synchronized (lock) {
            // Only the parent must exist; missing ancestors are not created, and a device
            // IOException is wrapped with the new folder's path.
            UsbFile parent = find(dir.getParentPath());
            if (parent == null) {
                throw new UnspecifiedException("no folder " + dir.getParentPath());
            }
            try {
                parent.createDirectory(dir.getName());
            } catch (IOException e) {
                throw new FileSystemException("usb mkdir " + dir.getPath(), e);
            }
        }
    }

    /** Deletes a file, or a folder with what it holds. */
    @Override
    public void deleteFile(FileItem file) throws FileSystemException {
        synchronized (lock) {
            try {
                require(file).delete();
            } catch (IOException e) {
                throw new FileSystemException("usb delete " + file.getPath(), e);
            }
        }
    }

    /** Moves source to the path of target (another folder, another name, or both). */
    @Override
    public void moveFile(FileItem source, FileItem target, CancelCheck cancelCheck,
                         OverwritePolicy progress) throws FileSystemException {
        // Read before the lock and used only for the single progress report after the move.
        long size = source.getSize();
        synchronized (lock) {
            UsbFile file = require(source);
            try {
                // Moves to the other folder first, then renames. For example, "/a/x.txt" to
                // "/b/y.txt" moves into /b, then sets the name "y.txt". Same folder and same name
                // does nothing.
                if (!source.getParentPath().equals(target.getParentPath())) {
                    UsbFile folder = find(target.getParentPath());
                    if (folder == null) {
                        throw new UnspecifiedException("no folder " + target.getParentPath());
                    }
                    file.moveTo(folder);
                }
                if (!source.getName().equals(target.getName())) {
                    file.setName(target.getName());
                }
            } catch (IOException e) {
                throw new FileSystemException("usb move " + source.getPath(), e);
            }
        }
        // Reported once, as complete, after the lock is released.
        if (progress != null) {
            progress.onProgress(size, size);
        }
    }

    @Override
    public InputStream getInputStream(FileItem file, long offset) throws FileSystemException {
        synchronized (lock) {
            InputStream in = new UsbFileInputStream(require(file));
            try {
                long skipped = 0;
                // skip may skip fewer bytes than asked, so it loops. A return of 0 or less ends
                // the loop, leaving the stream at the furthest point reached.
                while (skipped < offset) {
                    long n = in.skip(offset - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
            } catch (IOException e) {
                // Closes the opened stream before wrapping the error, so a failed skip does not
                // leave it open.
                StreamUtils.closeQuietly(in);
                throw new FileSystemException("usb read " + file.getPath(), e);
            }
            return in;
        }
    }

    /** Writes the source at the path of target, replacing a file there. */
    @Override
    public void writeFile(FileItem target, InputStreamSource source, String name, long size,
                          Long lastModified, boolean append, CancelCheck cancelCheck,
                          OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
        synchronized (lock) {
            // An existing file is written in place; a missing one is created by name in its
            // parent, which must already exist.
            UsbFile file = find(target.getPath());
            InputStream in = null;
            OutputStream out = null;
            try {
                if (file == null) {
                    UsbFile folder = find(target.getParentPath());
                    if (folder == null) {
                        throw new UnspecifiedException("no folder " + target.getParentPath());
                    }
                    file = folder.createFile(target.getName());
                }
                in = source.openStream();
                out = new UsbFileOutputStream(file, append);
                StreamUtils.copyStream(in, out, size, cancelCheck, progress);
                // Closing inside the try turns a close failure into a FileSystemException;
                // clearing out keeps the finally block from closing it a second time.
                out.close();
                out = null;
            } catch (IOException e) {
                throw new FileSystemException("usb write " + target.getPath(), e);
            } finally {
                StreamUtils.closeQuietly(in);
                StreamUtils.closeQuietly(out);
            }
        }
    }

    @Override
    public FileStat getStat() {
        UsbStorageManager manager = UsbStorageManager.getInstance();
        // The used space is capacity minus free. For example, 16000 capacity and 4000 free gives
        // 12000 used.
        long capacity = manager.getCapacity();
        long free = manager.getFreeSpace();
        return new FileStat(capacity, capacity - free, free);
    }
}
