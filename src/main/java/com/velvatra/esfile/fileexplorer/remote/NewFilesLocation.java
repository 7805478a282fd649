/*
 * Serves the "new files" list as a file system whose only listable directory is its root. Listing
 * the root runs a MediaScanner pass, waits for it, and returns what FileListCache then holds for
 * the root. Moves and deletes go to the parent class first and then drop the item from that cached
 * root list. Paths resolve to LocalFile objects without a base location.
 */
package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.local.FileListCache;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class NewFilesLocation extends LibraryFileHelper {
    /**
     * Copies the cached root list, removes the item by equality and stores the copy only if
     * something was removed; a root with no cached list is left alone.
     */
    void removeFromCache(FileItem file) {
        FileItem p = this.resolvePath(this.getRootPath());
        List<FileItem> list = FileListCache.getInstance().getItems(p);
        if (list != null) {
            List<FileItem> nlist = new ArrayList<FileItem>(list);
            if (nlist.remove(file)) {
                FileListCache.getInstance().putItems(p, nlist);
            }
        }
    }

    @Override
    public void moveFile(FileItem file, FileItem fileItem, CancelCheck cancel, OverwritePolicy overwrite)
            throws FileSystemException, UnknownFailureException {
        super.moveFile(file, fileItem, cancel, overwrite);
        // A move to the same path keeps the item in place, so its cache entry is kept.
        if (!file.getPath().equals(fileItem.getPath())) {
            removeFromCache(file);
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem parent) throws FileSystemException {
        // Only the root can be listed; any other parent is reported under tag NF3L and throws.
        if (PathUtils.isRoot(parent)) {
            try {
                MediaScanner scanTask = MediaScanner.scan(getContext(), null);
                if (scanTask == null) {
                    throw new FileSystemException("New files exception : scanTask");
                }
                // Blocks the calling thread until the scan finishes. An interrupt or a scan
                // failure is reported under its own tag and rethrown as FileSystemException.
                scanTask.awaitResult();
                return FileListCache.getInstance().getItems(parent);
            } catch (InterruptedException e) {
                e.printStackTrace();
                ErrorReport report = Reporter.create();
                report.setTag("NF1L");
                report.addThrowable(e);
                report.submit();
                throw new FileSystemException("New files exception 1");
            } catch (ExecutionException e2) {
                e2.printStackTrace();
                ErrorReport report = Reporter.create();
                report.setTag("NF2L");
                report.addThrowable(e2);
                report.submit();
                throw new FileSystemException("New files exception 2");
            }
        }
        ErrorReport report = Reporter.create();
        report.setTag("NF3L:");
        report.addDetail(parent.getPath());
        report.submit();
        throw new FileSystemException("New files not reachable");
    }

    @Override
    public String getMediaPath(FileItem fileItem) {
        // Returns null for a null item, otherwise the item's local URI.
        if (fileItem == null) {
            return null;
        }
        return FileUtils.toLocalUri(fileItem);
    }

    @Override
    public FileItem resolvePath(String path) {
        // Builds the item without checking that the path exists.
        return new LocalFile(this, new File(path), null);
    }

    @Override
    public void deleteFile(FileItem file) throws FileSystemException {
        // Runs only after the parent delete succeeds; if that throws, the cache is left unchanged.
        super.deleteFile(file);
        removeFromCache(file);
    }

}
