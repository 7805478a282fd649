/*
 * Presents a storage volume reached through an Android document tree as a file system.
 * requestAccess has to succeed first: it checks the settings flag and the tree permission, stores
 * the tree Uri and sets the ready flag. After that, every path-based call builds a document Uri
 * from the storage location, that tree Uri and the path. Listing, lookup, writing, moving and
 * deleting are handed to DocumentFileOps, while resolvePath queries the content resolver itself
 * and openStream builds preview bytes for each media category. disconnect only clears the flag and
 * leaves the stored Uri as it is.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.listener.SearchResultListener;
import com.velvatra.esfile.fileexplorer.errors.ErrorClassifier;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;
import util.check.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentFileSystem extends BaseDocumentFileSystem {

    /**
     * Starts false and becomes true only through requestAccess; compareAndSet makes each change
     * happen only from the opposite state, so repeated grants or disconnects are no-ops.
     */
    private AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Root of the granted document tree, null until requestAccess succeeds; paths are always
     * resolved relative to it.
     */
    private Uri uri;

    /**
     * AutoCloseInputStream ties the descriptor to the stream, so the caller closes both by closing
     * the stream.
     */
    private InputStream openStreamFromPath(String path) throws IOException, FileSystemException {
        ParcelFileDescriptor fd =  openDescriptor(path);
        return new ParcelFileDescriptor.AutoCloseInputStream(fd);
    }

    /**
     * Opened with mode "r", so descriptors from here serve reads and previews only.
     */
    private ParcelFileDescriptor openDescriptor(String path) throws IOException, FileSystemException {
        Uri uri = DocumentFileOps.buildDocumentUri(getStorageLocation(),
                this.uri, path);
        return DocumentFileOps.openFileDescriptor(getContext(), uri, "r");
    }

    @Override
    public FileStat getStat() throws FileSystemException {
        // Reports space figures for the tree root, not for any single file.
        return DocumentFileOps.queryRoot(getContext(), getStorageLocation(), uri);
    }

    @Override
    public OutputStream openOutputStream(String path, boolean append) throws IOException {
        // The path is first resolved to an item with a content query; FileSystemException is
        // wrapped because this override may only throw IOException.
        try {
            return DocumentFileOps.openOutputStream(this, resolvePath(path), append);
        } catch (FileSystemException e) {
            throw new IOException(e);
        }
    }

    public Uri getUri() {
        return this.uri;
    }

    @Override
    public boolean isReady() {
        return ready.get();
    }

    @Override
    public void disconnect() {
        ready.compareAndSet(true, false);
    }

    @Override
    public void copyFile(FileItem src, FileItem dest, CancelCheck cancel, OverwritePolicy policy) throws FileSystemException, UnknownFailureException {
        // A copy is a write of dest from the source's input; the source name fills the parameter
        // writeFile calls checkSum, and useBackup is false.
        writeFile(dest, getInputSource(src), src.getName(), src.getSize(),
                    src.getLastModified(), false, cancel, policy);
    }

    @Override
    public InputStream openStream(String rootPath, String path, String flavor) {

        // Before access is granted there is no tree Uri, so no preview is attempted.
        if (!isReady()) return null;

        // The lower-case extension picks the preview: images give the raw file, videos a PNG
        // thumbnail, audio its embedded album art; any other category, or audio without art,
        // returns null.
        FileCategory type = MediaTypeResolver.resolve(PathUtils.getExtensionLowerSimple(path));
        if (FileCategory.IMAGE == type) {
            try {
                // Any failure is logged and turned into null, so callers of a preview never see an
                // exception.
                return openStreamFromPath(path);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        else if (FileCategory.VIDEO == type) {
            ParcelFileDescriptor fd = null;
            Bitmap bitmap = null;
            try {
                fd = openDescriptor(path);
                // Errors while opening or decoding leave bitmap null; the finally block closes the
                // descriptor either way.
                bitmap = DisplayUtils.createVideoThumbnail(getContext(), null,
                        fd.getFileDescriptor(), null, 512);
            } catch (IOException e) {
            } catch (FileSystemException e) {
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            // Without a thumbnail a 64x64 black placeholder is used, so a ready video file always
            // yields a stream.
            if (bitmap == null) {
                Bitmap nullVideo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                nullVideo.eraseColor(Color.BLACK);
                bitmap = nullVideo;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect; the whole image is held in
            // memory before being returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            return new ByteArrayInputStream(bos.toByteArray());
        }
        else if (FileCategory.AUDIO == type) {
            byte[] albumArt = null;
            try {
                ParcelFileDescriptor fd = openDescriptor(path);
                albumArt = DisplayUtils.getAlbumArt(getContext(),
                        null, fd.getFileDescriptor());
                fd.close();
            } catch (IOException e) {
            } catch (FileSystemException e) {
            }
            // When no art is found, control falls through to the final null.
            if (albumArt != null) {
                return new ByteArrayInputStream(albumArt);
            }
        }
        return null;
    }

    @Override
    public void requestAccess(Activity activity, Fragment fragment, FileSystem.Callback callback) {

        boolean state = AppSettings.supportsDocumentTree();

        // Both the settings flag and the tree permission for this storage location are required;
        // if either fails, ready is cleared and the callback gets false.
        if (!state || !DocumentFileOps.hasTreePermission(getContext(), getStorageLocation(), null)) {
            ready.compareAndSet(true, false);
            if (callback != null) {
                callback.onResult(false, null);
            }
            return;
        }

        // A repeat grant while already ready keeps the flag true and refreshes the stored Uri.
        uri = Uri.parse(DocumentFileOps.getTreeUri(getContext(), getStorageLocation(), null));
        ready.compareAndSet(false, true);
        if (callback != null) {
            callback.onResult(true, null);
        }
    }

    @Override
    public boolean isSupported(FileItem file) {
        // Depends only on the settings flag; the file argument is not consulted.
        return AppSettings.supportsDocumentMove();
    }

    @Override
    public void moveFile(FileItem src, FileItem dest, CancelCheck cancel, OverwritePolicy policy) throws FileSystemException {
        // The destination must be a directory; the source is moved into it.
        Preconditions.check(dest.isDirectory());
        Context context = getContext();
        // Same storage location moves inside the volume; otherwise a direct document move is used
        // when the setting allows it and canMoveDocument agrees; any other case copies and then
        // deletes.
        if (src.getStorageLocation().equals(dest.getStorageLocation())) {
            DocumentFileOps.moveInVolume(context,
                    src, dest, cancel, policy);
        }
        else if (AppSettings.supportsDocumentMove() && BaseFileProvider.canMoveDocument(src, dest)) {
            DocumentFileOps.moveDocument(context,
                    src, dest, cancel, policy);
        }
        else {
            // fallback when no direct document move is possible
            DocumentFileOps.copyAndDelete(this,
                    src, dest, cancel, policy);
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem file) throws FileSystemException {
        return DocumentFileOps.listFiles(this, file);
    }

    public String getMediaPath(FileItem file) {
        // Only image, audio and video items get an entry Uri; null and every other category give
        // null.
        if (file == null) return null;
        FileCategory category = file.getCategory();
        if (FileCategory.IMAGE == category
                || FileCategory.AUDIO == category
                || FileCategory.VIDEO == category
                ) {
            return FileUtils.toEntryUri(file);
        }
        return null;
    }

    public boolean isSeekable() {
        return true;
    }

    public boolean isAccessible(FileItem file) {
        try {
            // Directories are never reported as accessible; this lookup passes true where exists
            // passes false.
            if (file.isDirectory()) return false;
            return DocumentFileOps.findDocumentUri(this, file, true) != null;
        } catch (FileSystemException e) {
            e.printStackTrace();
            return false;
        }
    }

    public int getMatchScore(String hierarchy, String uri) {
        // Always -1, whatever hierarchy and uri are given.
        return -1;
    }

    @Override
    public boolean exists(FileItem file) {
        try {
            // Directories report false even when present, and a failed lookup counts as absent.
            if (file.isDirectory()) return false;
            return DocumentFileOps.findDocumentUri(this, file, false) != null;
        } catch (FileSystemException e) {
            // ignore
        }
        return false;
    }

    @Override
    public void deleteRecursively(FileItem file) throws FileSystemException {
        // Recursive delete is not offered here; the assertion helper is called instead.
        AssertHelper.failWithMessage("not support delete file recursively");
    }

    @Override
    public void writeFile(FileItem dest, InputStreamSource src, String checkSum, long fileSize, Long lastModified, boolean useBackup, CancelCheck cancel, OverwritePolicy policy) throws FileSystemException, UnknownFailureException {
        // A directory destination is rejected before any bytes are written.
        if (dest.isDirectory()) {
            throw new FileSystemException("DocumentFile writefile already exists");
        }
        DocumentFileOps.writeFile(this, dest, src, fileSize,
                lastModified, useBackup, cancel, policy);
    }

    @Override
    public FileItem resolvePath(String path) throws FileSystemException {

        AppItem file = null;

        // The path becomes a document Uri under the tree, and a single query with the row
        // projection decides the result: a first row builds the item from the cursor under the
        // parent path, and no row builds a bare item from the path alone.
        Uri uri = DocumentFileOps.buildDocumentUri(getStorageLocation(), this.uri, path);
        ContentResolver querier = getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = querier.query(uri,
                    DocumentCursorRow.PROJECTION, null, null, null);
            if (cursor == null) {
                // Because this sits inside the try, it is caught below and remapped, with the
                // message "getFileInfo : FileSystemException:query return null".
                throw new FileSystemException("query return null");
            }
            if (cursor.moveToFirst()) {
                file = new AppItem(this, PathUtils.getParentPath(path), cursor);
            }
            else {
                file = new AppItem(this, path);
            }
        } catch (IllegalArgumentException e) {
            // The provider signals a missing document through IllegalArgumentException; when the
            // message is non-empty and does not mention FileNotFoundException, it is also sent as
            // a non-fatal report, but either way a bare item is returned.
            if(!TextUtils.isEmpty(e.getMessage()) && !e.getMessage().contains("FileNotFoundException")) {
                e.printStackTrace();
                ErrorReport report = Reporter.newReport();
                report.setNonFatal();
                report.setMessage("DOCUMENT FILE EXCEPTION DO NOT CONTAIN FILENOTFOUND");
                report.setException(e);
                report.send();
            }
            file = new AppItem(this, path);
        } catch (Exception e) {
            // Other failures are mapped by class name and message, for example "getFileInfo :
            // SecurityException:<message>".
            throw ErrorClassifier.mapError("getFileInfo : " + e.getClass().getSimpleName()
                    + ":" + e.getMessage(), e);
        } finally {
            // Runs on every path, including a null cursor.
            StreamUtils.closeQuietly(cursor);
        }
        return file;
    }

    @Override
    public void deleteFile(FileItem file) throws FileSystemException {
        DocumentFileOps.delete(this, file);
    }

    @Override
    public InputStream getInputStream(FileItem file, long startByte) throws FileSystemException {
        // startByte lets a read begin partway into the document.
        return DocumentFileOps.openInputStream(getContext(), file, startByte);
    }

    @Override
    void search(FileItem file, String type, boolean allowRoot, SearchResultListener listener, CancelCheck cancel) {
        // Search adds nothing here and uses the base behaviour unchanged.
        super.search(file, type, allowRoot, listener, cancel);
    }

    public boolean isVirtual() {
        return false;
    }
}
