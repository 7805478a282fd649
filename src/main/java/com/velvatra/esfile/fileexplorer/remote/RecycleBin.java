/*
 * Keeps a recycle bin on local main storage and SD cards: moveToRecycleBin renames an item to a
 * ".$recycle_bin$_<time>_<n>" name and writes a three-line index file into the bin folder at the
 * storage root, and restoreFile reads that index back to return the item to its original path. At
 * the provider's root, listFiles builds RecycleBinFileInfo entries from the index files, and
 * openStream and copyFile serve an index file as the contents of the item it describes. The static
 * indexLock guards choosing names and creating, reading, rewriting and deleting index files across
 * threads. The static cleanupLock guards pendingCleanups, which holds the locations that have a
 * background RecycleCleanupTask still running after cleanup has emptied a bin.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.net.Uri;
import android.os.Build;

import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.EmptyException;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.RetryableException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.task.FileOperation;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;
import util.check.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class RecycleBin extends BaseFileProvider {
    public static Uri recycleBinUri;
    /**
     * Locations with a started but unfinished RecycleCleanupTask; cleanupLocation adds and the
     * task removes, both under cleanupLock, so at most one sweep per location is queued at a time
     * (by StorageLocation equality).
     */
    private static HashSet<StorageLocation> pendingCleanups = new HashSet<>();
    /**
     * Parsed form of an index file as written by writeIndex: line one is the format version, line
     * two the path the item came from, line three the path the recycled item now has; a field is
     * null when the file had fewer lines.
     */
    public static class RecycleIndexEntry {
        String version;
        String originalPath;
        String indexPath;

        /**
         * The second argument is stored as originalPath, matching the second line of the index
         * file.
         */
        public RecycleIndexEntry(String version, String location, String indexPath) {
            this.version = version;
            this.originalPath = location;
            this.indexPath = indexPath;
        }

        /**
         * True only when all three lines were present and both paths pass PathUtils.isNormalized.
         */
        boolean isValid() {
            return indexPath != null && version != null && originalPath != null && PathUtils.isNormalized(originalPath) && PathUtils.isNormalized(indexPath);
        }
    }

    /**
     * Low-priority background sweep that walks the tree under basePath and deletes items with
     * recycle-bin names last modified before timestamp.
     */
    private static class RecycleCleanupTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Cutoff in milliseconds, taken by cleanupLocation before it empties the bin, so items
         * recycled after cleanup started are left alone.
         */
        long timestamp;
        String basePath;
        StorageLocation location;

        private RecycleCleanupTask(long timestamp, StorageLocation location, String basePath) {
            super(BackgroundTask.TaskPriority.LOW);
            this.timestamp = timestamp;
            this.location = location;
            this.basePath = basePath;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                FileSource helper = FileHelperFactory.getOrCreateHelper(this.location);
                // The location's own bin folder also starts with the recycle-bin prefix, so its
                // path is passed in to be skipped; cleanupLocation has already emptied it.
                deleteExpiredEntries(helper, RecycleBin.getRecycleBinPath(this.location), helper.getFile(this.basePath));
            } catch(FileSystemException e) {
                e.printStackTrace();
            }
            // The location is removed only after the sweep finishes or throws FileSystemException,
            // which allows a later cleanup to queue another sweep for it.
            synchronized (RecycleBin.cleanupLock) {
                RecycleBin.pendingCleanups.remove(this.location);
                return null;
            }
        }

        // Deletes leftover recycle bin entries older than the timestamp, except the recycle bin folder itself.
        private void deleteExpiredEntries(FileSource helper, String excludePath, FileItem file) throws FileSystemException {
            // Iterative depth-first walk with an explicit stack: items with a recycle-bin name are
            // deleted or skipped but never descended into, other directories are pushed, and other
            // files are ignored.
            Stack<FileItem> stack = new Stack<>();
            stack.push(file);
            FileItem current;

            while(stack.size() > 0) {
                current = stack.pop();
                // An entry can disappear between being pushed and popped, so it is checked again
                // before listing.
                if (current.exists()) {
                    for(FileItem item : helper.listFiles(current)) {
                        if (RecycleBin.isRecycleBinName(item.getName())) {
                            // The exclusion is an exact path string match. Example: cutoff 1000,
                            // an item ".$recycle_bin$_900_0" modified at 900 is deleted, while one
                            // modified at 1200 stays.
                            if (!item.getPath().equals(excludePath) && item.getLastModified() < this.timestamp) {
                                helper.deleteRecursively(item);
                            }
                        } else if (item.isDirectory()) {
                            stack.push(item);
                        }
                    }
                }
            }

        }
    }

    /**
     * Static, so it is shared by every provider instance and by the static helpers.
     */
    private static final Object indexLock = new Object();
    /**
     * Guards every read and change of pendingCleanups.
     */
    private static final Object cleanupLock = new Object();

    /**
     * Returns the file's base location when it is main storage or an SD card; any other type is
     * reported and rejected, so bins are created only at those two kinds of root.
     */
    private static StorageLocation getBaseLocation(LocalFileInfo file) throws FileSystemException {
        StorageLocation location = file.getBaseLocation();
        switch(location.getType()) {
            case MAINSTORAGE:
            case SDCARD:
                return location;
            default:
                ErrorReport report = Reporter.create();
                report.prepare();
                report.error("Invalid Recycle Bin Base location");
                report.withTrace();
                report.detail("loc:" + file.getStorageLocation().toString() + ",base:" + location.toString());
                report.send();
                throw new FileSystemException("Invalid base location");
        }
    }

    /**
     * Sums the sizes of all non-directory entries below item; directories add nothing themselves.
     * A folder that cannot be listed is skipped after printing the trace, so the total can come
     * out smaller. Example: a folder holding files of 10 and 20 bytes and an empty subfolder gives
     * 30; a plain file gives its own size.
     */
    private static long calculateTotalSize(FileSource helper, FileItem item) {
        long size = 0L;
        Stack<FileItem> stack = new Stack<>();
        stack.push(item);

        while(!stack.isEmpty()) {
            FileItem entry = stack.pop();
            if (entry.isDirectory()) {
                try {
                    for (FileItem child : helper.listFiles(entry)) {
                        stack.push(child);
                    }
                } catch (FileSystemException e) {
                    e.printStackTrace();
                }
            } else {
                size += entry.getSize();
            }
        }

        return size;
    }

    /**
     * Creates the bin folder if missing, then the ".nomedia" marker and the "dirs" and "files"
     * subfolders. Only a failure to create the bin folder throws; the results for the marker and
     * subfolders are not checked. With debugFullException set, an info report is sent whether or
     * not the folder already existed.
     */
    public static void ensureRecycleBinFolders(FileSource helper, StorageLocation location, boolean debugFullException) throws FileSystemException {
        String path = getRecycleBinPath(location);
        // The helper must return a LocalFileInfo for this path, otherwise the cast throws
        // ClassCastException.
        LocalFileInfo file = (LocalFileInfo)helper.getFile(path);
        ErrorReport report;

        if (!file.exists()) {
            if (!helper.createFolder(file, false)) {
                throw new FileSystemException("Could not create Recycle Bin folder!");
            }

            if (debugFullException) {
                report = Reporter.create();
                report.prepare();
                report.info("CREATE RECYCLE BIN FOLDER");
                report.detail(path + ",writable:" + LocalManager.getInstance().isLocationReady(location) + ",useDocumentFile:" + file.needsDocumentAccess() + ",loc:" + file.getLocation().getName() + ",location:" + location.toString() + ",baseloc:" + file.getBaseLocation().toString());
                report.send();
            }
        } else if (debugFullException) {
            report = Reporter.create();
            report.prepare();
            report.info("CREATE RECYCLE BIN REPORT DIR EXIST");
            report.detail(path);
            report.send();
        }

        // On Android, a ".nomedia" file tells the media scanner to skip the folder's contents.
        FileItem marker = helper.getFile(PathUtils.joinPath(path, ".nomedia"));
        if (!marker.exists()) {
            helper.createFile(marker);
        }

        FileItem item = helper.getFile(PathUtils.joinPath(path, "dirs"));
        if (!item.exists()) {
            helper.createFolder(item, false);
        }

        item = helper.getFile(PathUtils.joinPath(path, "files"));
        if (!item.exists()) {
            helper.createFolder(item, false);
        }

    }

    /**
     * Appends ".$recycle_bin$" to the location's root. A root that is not normalized is reported
     * but still used. Example: root "/storage/emulated/0" gives
     * "/storage/emulated/0/.$recycle_bin$".
     */
    public static String getRecycleBinPath(StorageLocation location) {
        if (!PathUtils.isNormalized(location.getPath())) {
            ErrorReport report = Reporter.create();
            report.prepare();
            report.error("Not normalized root path in recycle bin :" + location.getPath());
            report.send();
        }

        return PathUtils.joinPath(location.getPath(), ".$recycle_bin$");
    }

    public static boolean isInRecycleBin(FileItem item) {
        // Items that are not virtual entries per FileUtils.isVirtualEntry return false whatever
        // their name.
        return !FileUtils.isVirtualEntry(item) ? false : isRecycleBinName(item.getName());
    }

    /**
     * Also accepts any item whose full path contains the marker anywhere, which covers items
     * inside the bin folder and inside renamed ".$recycle_bin$_<time>_<n>" folders.
     */
    private boolean isInRecycleBinPath(FileItem path) {
        if (isInRecycleBin(path)) {
            return true;
        }
        return path.getPath().contains(".$recycle_bin$");
    }

    // Index file names look like "<type>_<time>_<size>_<counter>".
    private static boolean isIndexFile(FileItem entry) {
        if (entry.isDirectory()) {
            return false;
        }
        // Requires at least four underscore-separated parts, a one-character first part, and
        // numeric second and third parts; the fourth part is not checked. Example:
        // "D_1700000000000_4096_0" passes, while "dirs" (one part) and "DX_1_2_3" (two-character
        // type) fail.
        String[] items = entry.getName().split("_");
        if (items.length < 4 || items[0].length() != 1) {
            return false;
        }

        try {
            Long.valueOf(items[1]);
            Long.valueOf(items[2]);
            return true;
        } catch(NumberFormatException ex) {
            return false;
        }
    }

    /**
     * True only for RecycleBinFileInfo instances whose isRecycled reports true.
     */
    public static boolean isRecycledItem(FileItem item) {
        return item instanceof  RecycleBinFileInfo && ((RecycleBinFileInfo)item).isRecycled();
    }

    public static boolean isRecycleBinFile(File path) {
        return isRecycleBinName(path.getName());
    }

    /**
     * A prefix match, so it covers both the bin folder ".$recycle_bin$" and renamed items
     * ".$recycle_bin$_<time>_<n>".
     */
    public static boolean isRecycleBinName(String name) {
        return name.startsWith(".$recycle_bin$");
    }

    /**
     * True only when the scoped-storage setting is on and BaseFileProvider judges the path
     * restricted.
     */
    public static boolean isRestricted(FileItem path) {
        return AppSettings.isScopedStorage() && BaseFileProvider.isRestrictedPath(path);
    }

    /**
     * Lists the location's bin folder and adds to returned a RecycleBinFileInfo for each index
     * file whose recycled item still exists. An index pointing outside the recycle area is
     * reported and left on disk without being listed. An index whose item is missing is deleted
     * once it is older than one hour and skipped before that, because moveToRecycleBin writes the
     * index before moving the item. If listing fails, nothing is added.
     */
    private void collectRecycledFiles(List<FileItem> returned, StorageLocation location) {
        String binPath = getRecycleBinPath(location);
        // Built directly on this provider instead of through a helper, so super.listFiles can list
        // it.
        FileItem binFolder = new LocalFileInfo(this, new File(binPath), location);
        if (!binFolder.exists()) {
            return;
        }
        List<FileItem> list = null;
        try {
            list = super.listFiles(binFolder);
        } catch (FileSystemException ex) {
        }
        if (list == null) {
            return;
        }

        // Taken once for the whole pass; 3600000 ms is the one-hour grace period used in every age
        // check below.
        long now = System.currentTimeMillis();
        for (FileItem file : list) {
            if (!file.isDirectory() && isIndexFile(file)) {
                // Each entry is built under the same lock that guards index writes and deletes in
                // moveToRecycleBin, restoreEntries and restoreFile.
                synchronized (indexLock) {
                    try {
                        RecycleBinFileInfo entry = new RecycleBinFileInfo(this, (LocalFileInfo) file, location, true);
                        // getIndexName is the recycled item's current path; restoreFile uses the
                        // same value as its move source.
                        if (entry.getIndexName() != null) {
                            FileItem item = new LocalFileInfo(this, new File(entry.getIndexName()), entry.getBaseLocation());
                            if (!isInRecycleBinPath(item)) {
                                ErrorReport report = Reporter.create();
                                report.prepare();
                                report.error("INVALID RECYCLED FILE");
                                report.detail("location:" + location.toString() + "," + item.getPath());
                                report.send();
                                continue;
                            }

                            if (item.exists()) {
                                returned.add(entry);
                                continue;
                            }

                            // Example: an index modified two hours ago gives now minus mtime =
                            // 7200000, above 3600000, so it is deleted; one modified ten minutes
                            // ago is kept and only reported.
                            if (entry.getLastModified() < now - 3600000L) {
                                ErrorReport report = Reporter.create();
                                report.prepare();
                                report.info("RECYCLED FILE DELETED");
                                report.detail("location:" + location.toString());
                                report.send();
                                deleteFile(file);
                                continue;
                            }

                            ErrorReport report = Reporter.create();
                            report.prepare();
                            report.info("RECYCLED FILE SKIPPED");
                            report.detail("location:" + location.toString());
                            report.send();
                            continue;
                        }

                        // A recent index without a recycled path is reported and kept; an older
                        // one is reported and then falls through to the deletion after the try
                        // block.
                        if (file.getLastModified() >= now - 3600000L) {
                            ErrorReport report = Reporter.create();
                            report.prepare();
                            report.info("RECYCLED FILE PATH == null 1-2");
                            report.detail("location:" + location.toString() + ",size:" + file.getSize() + ",exists:" + file.exists() + "," + (now - file.getLastModified()));
                            report.send();
                            continue;
                        }

                        ErrorReport report = Reporter.create();
                        report.prepare();
                        report.info("RECYCLED FILE PATH == null 1-1");
                        report.detail("location:" + location.toString() + ",size:" + file.getSize() + ",exists:" + file.exists() + "," + (now - file.getLastModified()));
                        report.send();
                    } catch (FileSystemException ex) {
                        // Only messages starting with "Invalid RecycleBin Index" count as a broken
                        // index: older ones are deleted and recent ones reported. Any other
                        // FileSystemException leaves the file untouched, and the loop moves on
                        // either way.
                        if (ex.getMessage() != null && ex.getMessage().startsWith("Invalid RecycleBin Index")) {
                            if (file.getLastModified() < now - 3600000L) {
                                ErrorReport report = Reporter.create();
                                report.prepare();
                                report.info("RECYCLED FILE PATH == null 2-1");
                                report.detail("location:" + location.toString() + ",size:" + file.getSize() + ",exists:" + file.exists() + "," + (now - file.getLastModified()));
                                report.send();

                                try {
                                    deleteFile(file);
                                } catch (FileSystemException e1) {
                                }
                            } else {
                                ErrorReport report = Reporter.create();
                                report.prepare();
                                report.info("RECYCLED FILE PATH == null 2-2");
                                report.detail("location:" + location.toString() + ",size:" + file.getSize() + ",exists:" + file.exists() + "," + (now - file.getLastModified()));
                                report.send();
                            }
                        }
                        continue;
                    }

                    // Reached only for an index older than one hour that yielded no recycled path;
                    // a failed delete is ignored.
                    try {
                        deleteFile(file);
                    } catch (FileSystemException ex) {
                    }
                }
            }
        }
    }

    /**
     * Reads the first three lines through the location's helper as version, original path and
     * recycled path. Missing first or third lines are reported as a warning, yet the entry is
     * still returned with null fields, so callers check them. An IOException is wrapped in
     * FileSystemException.
     */
    public static RecycleIndexEntry readRecycleIndex(FileItem file, StorageLocation location) throws FileSystemException {
        FileSource helper = FileHelperFactory.getOrCreateHelper(location);
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(helper.openInputStream(file, 0L)));
            String line1 = reader.readLine();
            String line2 = reader.readLine();
            String line3 = reader.readLine();
            // In this case the stream is opened once more and the three lines are read again;
            // there is no further retry.
            if (line1 == null && line3 != null) {
                reader.close();
                reader = new BufferedReader(new InputStreamReader(helper.openInputStream(file, 0L)));
                line1 = reader.readLine();
                line2 = reader.readLine();
                line3 = reader.readLine();
            }

            if (line3 == null || line1 == null) {
                // The report records whether the file changed within the last 5000 ms; a negative
                // difference, with the file time ahead of the clock, counts as not recently
                // changed.
                long elapsed = System.currentTimeMillis() - file.getLastModified();
                boolean justModified = elapsed < 5000L && elapsed >= 0L;
                ErrorReport report;
                if (location != null) {
                    report = Reporter.create();
                    report.prepare();
                    report.warning("LOAD RECYCLE INDEX");
                    report.withTrace();
                    report.detail("exists:" + file.exists() + "just mod :" + justModified + ",1:" + line1 + ",2:" + line2 + ",3:" + line3 + ",base:" + location.toString());
                    report.send();
                } else {
                    report = Reporter.create();
                    report.prepare();
                    report.warning("LOAD RECYCLE INDEX");
                    report.withTrace();
                    report.detail("exists:" + file.exists() + "just mod :" + justModified + ",1:" + line1 + ",2:" + line2 + ",3:" + line3);
                    report.send();
                }
            }

            return new RecycleIndexEntry(line1, line2, line3);
        } catch (IOException e) {
            throw new FileSystemException(e);
        } finally {
            // Closing happens in finally, and a failed close is ignored so it cannot replace the
            // result or the original exception.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Moves directory src to dst. If dst is missing and either the helper can move src directly or
     * both share a parent, a single moveFile call does the work. Otherwise dst is created with
     * parents and src's children are moved one at a time, recursing into subdirectories. An
     * existing dst that is not a directory raises EmptyException.
     */
    private static void moveDirectory(FileSource helper, FileItem src, FileItem dst, CancelCheck canceller, OverwritePolicy policy) throws FileSystemException, UnknownFailureException {
        Preconditions.checkState(src.isDirectory());
        FileItem dstFile;
        if (!dst.exists()) {
            if (!helper.canMoveDirectly(src) && !src.getParentPath().equals(dst.getParentPath())) {
                if (!helper.createFolder(dst, true)) {
                    throw new FileSystemException("Create folder failed in move directory");
                }

                // Fetched again after creation so that the isDirectory check sees the new folder.
                dstFile = helper.getFile(dst.getPath());
            } else {
                helper.moveFile(src, dst, canceller, policy);
                return;
            }
        } else {
            dstFile = dst;
        }

        if (!dstFile.isDirectory()) {
            throw new EmptyException();
        } else {
            // Each child's target is dst's path plus the child's name. Example: src "/a/x" holding
            // "f.txt" and "sub" into dst "/b/x" moves "/a/x/f.txt" to "/b/x/f.txt" and recurses
            // for "/b/x/sub".
            for(FileItem item : helper.listFiles(src)) {
                dstFile = helper.getFile(PathUtils.joinPath(dst.getPath(), item.getName()));
                if (item.isDirectory()) {
                    moveDirectory(helper, item, dstFile, canceller, policy);
                } else {
                    helper.moveFile(item, helper, dstFile, true, canceller, policy);
                }
            }
        }
    }

    /**
     * Returns the path of the new index file. The index name records the type, the time, the byte
     * size and a counter; the item itself gets a ".$recycle_bin$_<time>_<n>" name. Example: a
     * folder of 4096 bytes at now=1700000000000 gets index "D_1700000000000_4096_0" in the bin
     * folder and the target name ".$recycle_bin$_1700000000000_0".
     */
    public static String moveToRecycleBin(FileSource helper, FileItem file, Map<String, FileCountTask.ScanStats> scanStats) throws FileSystemException, UnknownFailureException {
        long now = System.currentTimeMillis();
        boolean isDir = file.isDirectory();
        String type;
        long size;
        if (isDir) {
            type = "D";
            // A size already counted by a scan, keyed by path, is reused instead of walking the
            // folder again; the size is used only in the index name.
            if (scanStats != null && scanStats.containsKey(file.getPath())) {
                size = scanStats.get(file.getPath()).byteCount;
            } else {
                size = calculateTotalSize(helper, file);
            }
        } else {
            type = "F";
            size = file.getSize();
        }

        // The bin belongs to the file's base storage root; getBaseLocation throws for other
        // location types, and the cast requires a LocalFileInfo.
        String binPath = getRecycleBinPath(getBaseLocation((LocalFileInfo)file));
        String sourcePath = file.getPath();
        boolean canMoveDirectly = helper.canMoveDirectly(file);
        boolean restricted = AppSettings.isScopedStorage() && BaseFileProvider.isRestrictedPath(file);

        int i;
        String folderPath;
        // With a direct move on an unrestricted path, the item goes into the bin's "dirs" or
        // "files" folder; otherwise it stays in its own parent folder and only its name changes.
        if (canMoveDirectly && !restricted) {
            if (isDir) {
                folderPath = PathUtils.joinPath(binPath, "dirs");
            } else {
                folderPath = PathUtils.joinPath(binPath, "files");
            }

            FileItem folder = helper.getFile(folderPath);
            if (!folder.exists() && !helper.createFolder(folder, false)) {
                throw new FileSystemException("Could not create recycle bin taret parent!");
            }
        } else {
            folderPath = file.getParentPath();
        }

        String folderPath1;
        FileItem targetFile;
        FileItem shortFile;
        // The lock is held from choosing names through writing the index and moving the item, so
        // two threads cannot claim the same target or index name.
        synchronized (indexLock) {
            // Counters are probed from 0 upward; items recycled in the same millisecond get _0, _1
            // and so on.
            for(i = 0; true; ++i) {
                folderPath1 = PathUtils.joinPath(folderPath, ".$recycle_bin$_" + now + "_" + i);
                targetFile = helper.getFile(folderPath1);
                if (!targetFile.exists()) {
                    break;
                }
            }

            // Separate counter for the index name, independent of the target counter.
            for(i = 0; true; ++i) {
                String indexPath = PathUtils.joinPath(binPath, type + "_" + now + "_" + size + "_" + i);
                shortFile = helper.getFile(indexPath);
                if (!shortFile.exists()) {
                    try {
                        // The index is written before the move. If the move then fails or is
                        // interrupted, an index without an item remains, which
                        // collectRecycledFiles removes after an hour.
                        writeIndex(helper, shortFile, sourcePath, folderPath1);
                    } catch (FileSystemException e) {
                        FileItem binFolder = helper.getFile(binPath);
                        ErrorReport report = Reporter.create();
                        report.prepare();
                        report.warning("FAILED TO WRITE RECYCLEBIN INDEX");
                        report.cause(e);
                        report.detail(binPath + ", exists=" + binFolder.exists());
                        report.send();
                        throw e;
                    }

                    try {
                        helper.moveFile(file, targetFile, null, null);
                    } catch (FileSystemException e) {
                        String baseLocation = "";
                        Boolean srcEx = null;
                        Boolean dstEx = null;
                        Boolean basePathEx = null;
                        Boolean indexFileEx = null;
                        Boolean restrictedEx = null;

                        // Gathers diagnostic flags only; any failure here is ignored, and flags
                        // that could not be read stay null in the report.
                        try {
                            if (FileUtils.isVirtualEntry(file)) {
                                baseLocation = ((LocalFileInfo)file).getBaseLocation().toString();
                            }

                            shortFile = helper.getFile(indexPath);
                            FileItem src = helper.getFile(file.getPath());
                            FileItem dst = helper.getFile(targetFile.getPath());
                            FileItem base = helper.getFile(PathUtils.getParentPath(targetFile.getPath()));
                            srcEx = src.exists();
                            dstEx = dst.exists();
                            basePathEx = base.exists();
                            indexFileEx = shortFile.exists();
                            restrictedEx = isRestricted(file);
                        } catch (Exception ex) {
                        }

                        ErrorReport report = Reporter.create();
                        report.prepare();
                        report.warning("FAILED MOVE TO RECYCLE BIN AFTER WRITING INDEX FILE");
                        report.cause(e);
                        report.detail("from:" + file.getLocation().getName() + "," + ((LocalFileInfo)file).getBaseLocation().toString() + ",to:" + targetFile.getLocation().getName() + "," + ((LocalFileInfo) targetFile).getBaseLocation().toString() + ",base:" + baseLocation + ",src:" + srcEx + ",dst:" + dstEx + ",index:" + indexFileEx + ",parent:" + basePathEx + ",sdk:" + Build.VERSION.SDK_INT + ",ext:" + ((LocalFileInfo) file).isSdcard() + ",limited:" + restrictedEx);
                        report.send();
                        // The index is deleted only when the target is known not to exist; when
                        // the target exists or its state is unknown, the index is kept, so a
                        // partly moved item can still be listed.
                        if (dstEx != null && !dstEx) {
                            helper.delete(shortFile);
                        }

                        throw new FileSystemException("Failed to move to recyclebin", e);
                    }

                    break;
                }
            }
        }

        // In this branch the folder was renamed inside its parent, so index files of items
        // recycled earlier below its old path now name paths that no longer exist; restoreEntries
        // rewrites them to paths under the new name.
        if (isDir && (!canMoveDirectly || restricted)) {
            restoreEntries(helper, binPath, sourcePath, folderPath1);
        }

        return shortFile.getPath();
    }

    // Rewrites index entries of items that were recycled inside a moved folder so they point to its new location.
    static void restoreEntries(FileSource helper, String newPathPrefix, String oldPathPrefix, String recycledIndexPrefix) {
        List<FileItem> recycledEntries;
        // The first argument is the folder listed for index files (callers pass the bin path), the
        // second is the old path prefix, and the third is the new prefix. For each index whose
        // recycled path lies below the old prefix, the part below it is appended to the new
        // prefix.
        try {
            FileItem recycleBinDir = helper.getFile(newPathPrefix);
            recycledEntries = helper.listFiles(recycleBinDir);
        } catch (FileSystemException e) {
            ErrorReport report = Reporter.create();
            report.warning("CANT GET RECYCLE BIN INDEX DIR");
            report.detail(e.getMessage());
            report.send();
            e.printStackTrace();
            return;
        }

        // A null listing is treated as an empty bin.
        if (recycledEntries != null) {
            for (FileItem file : recycledEntries) {
                // The cast assumes the helper lists LocalFileInfo entries.
                LocalFileInfo entry = (LocalFileInfo)file;
                if (!entry.isDirectory() && isIndexFile(entry)) {
                    try {
                        // Reading, deleting and rewriting one index happen under a single hold of
                        // the lock, so no other index operation can run between those steps.
                        synchronized (indexLock) {
                            RecycleIndexEntry index = readRecycleIndex(entry, entry.getBaseLocation());
                            if (index.indexPath != null) {
                                if (PathUtils.isNormalized(index.indexPath)) {
                                    if (PathUtils.isSubdirectory(oldPathPrefix, index.indexPath)) {
                                        String newIndexPath = PathUtils.concatPath(recycledIndexPrefix, PathUtils.getSubPath(oldPathPrefix, index.indexPath));
                                        // The old file is removed before writeIndex writes the
                                        // same name again, keeping the original path and writing
                                        // version 1 with the new recycled path.
                                        helper.delete(entry);
                                        writeIndex(helper, entry, index.originalPath, newIndexPath);
                                    }
                                } else {
                                    // A recycled path that is not normalized is reported and the
                                    // index is left unchanged.
                                    ErrorReport report = Reporter.create();
                                    report.prepare();
                                    report.error("!! INVALID RECYCLED FILE PATH !!");
                                    report.detail("path : " + index.indexPath);
                                    report.send();
                                }
                            }
                        }
                    } catch (FileSystemException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Moves a recycled item back to its original path. If the recycled item is gone, its index is
     * deleted and FileSystemException is thrown. On a name conflict, RENAME picks a unique name
     * via getUniqueFile, OVERWRITE moves into the existing path, and any other action throws
     * RetryableException carrying whether the file and directory kinds differ.
     */
    public static void restoreFile(FileSource helper, RecycleBinFileInfo indexFile, FileOperation.ConflictAction resolution, CancelCheck canceller) throws FileSystemException, UnknownFailureException {
        // src is the recycled item's current path, dst the path it came from, and index the index
        // file itself.
        FileItem src = helper.getFile(indexFile.getIndexName());
        FileItem dst = helper.getFile(indexFile.getOriginalPath());
        FileItem index = helper.getFile(indexFile.getIndexPath());
        if (!src.exists()) {
            helper.delete(index);
            throw new FileSystemException("Recycled file does not exist");
        } else {
            if (dst.exists()) {
                if (resolution == FileOperation.ConflictAction.RENAME) {
                    dst = helper.getUniqueFile(dst, false);
                } else if (resolution != FileOperation.ConflictAction.OVERWRITE) {
                    throw new RetryableException(dst.isDirectory() != src.isDirectory());
                }
            }

            // Missing parent folders of the destination are created, including intermediate ones.
            FileItem parent = helper.getFile(dst.getParentPath());
            if (!parent.exists() && !helper.createFolder(parent, true)) {
                throw new FileSystemException("Create parent failed");
            }

            // The kind is taken from the index entry, not from src.
            boolean isDir = indexFile.isDirectory();
            if (isDir) {
                moveDirectory(helper, src, dst, canceller, null);
            } else {
                helper.moveFile(src, helper, dst, true, canceller, null);
            }

            // The index is deleted only after the move has returned without an exception.
            synchronized (indexLock) {
                helper.delete(index);
            }

            // Mirrors the condition in moveToRecycleBin: index files of items recycled inside this
            // folder while it was in the bin are rewritten from its recycled path back to dst.
            if (isDir && (!helper.canMoveDirectly(indexFile) || isRestricted(dst))) {
                restoreEntries(helper, getRecycleBinPath(getBaseLocation(indexFile)), indexFile.getIndexName(), dst.getPath());
            }
        }
    }

    // Index file content: format version, original path and recycled path, one per line.
    private static void writeIndex(FileSource helper, FileItem indexFile, String originalPath, String recycledIndexDir) throws FileSystemException {
        // There is no trailing newline; readRecycleIndex's readLine still returns the last line.
        // Example: original "/sd/Docs/a.txt" and recycled
        // "/sd/Docs/.$recycle_bin$_1700000000000_0" give those two paths on lines two and three
        // after "1".
        String content = "1\n" + originalPath + "\n" + recycledIndexDir;
        byte[] indexData = content.getBytes(Charset.forName("UTF-8"));
        InputStreamSource src = StreamUtils.fromBytes(indexData);
        // The byte count of the UTF-8 data is passed as the length. The helper's file helper must
        // be a BaseFileProvider, and UnknownFailureException is wrapped so callers handle only
        // FileSystemException.
        try {
            ((BaseFileProvider) helper.getFileHelper()).writeFile(indexFile, src, "text/plain", indexData.length, null, true, null, null);
        } catch (UnknownFailureException ex) {
            throw new FileSystemException(ex);
        }
    }

    /**
     * Storage index 0 empties the main storage bin, plus the SD card bin when LocalManager reports
     * it available; any other index empties only that card's bin.
     */
    public static void cleanup(StorageLocation location) {
        if (location.getIndex() == 0) {
            cleanupLocation(StorageLocation.MAIN_LOCATION);
            if (LocalManager.getInstance().isRecycleBinAvailable()) {
                cleanupLocation(StorageLocation.SDCARD_LOCATION);
            }
        } else {
            cleanupLocation(CardDataSource.getLocation(location.getIndex()));
        }
    }

    /**
     * Empties a bin: the "dirs" and "files" folders and ".nomedia" are kept, the contents of those
     * folders are deleted, and every other child, including index files, is deleted recursively.
     * It then invalidates the cached data for this location and the default one, and may queue a
     * background sweep. A FileSystemException is printed and ends the remaining steps.
     */
    private static void cleanupLocation(StorageLocation location) {
        try {
            // Captured before any deletion; it becomes the sweep's cutoff.
            long time = System.currentTimeMillis();
            FileSource helper = FileHelperFactory.getOrCreateHelper(location);
            FileItem binDir = helper.getFile(getRecycleBinPath(location));
            if (!binDir.exists()) {
                return;
            }

            for (FileItem item : helper.listFiles(binDir)) {
                String name = item.getName();
                // Example: "D_1700000000000_4096_0" is deleted, the folder "dirs" is emptied but
                // kept, ".nomedia" stays, and a plain file named "files" is deleted.
                if (!"dirs".equals(name) && !"files".equals(name)) {
                    if (!".nomedia".equals(name)) {
                        helper.deleteRecursively(item);
                    }
                } else if (item.isDirectory()) {
                    for(FileItem child : helper.listFiles(item)) {
                        helper.deleteRecursively(child);
                    }
                } else {
                    helper.deleteRecursively(item);
                }
            }

            CardDataSource.getInstance(location).invalidate();
            CardDataSource.getDefault().invalidate();

            // For an SD card whose helper cannot move directly, the sweep starts at the location
            // root; for main storage under scoped storage, it covers only the "/Android/obb"
            // subtree.
            if (location.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD && !helper.canMoveDirectly(binDir)) {
                synchronized (cleanupLock) {
                    // The task is started before the location is added, but both steps run under
                    // cleanupLock, and the task takes the same lock to remove the location, so its
                    // removal cannot come before the add.
                    if (!pendingCleanups.contains(location)) {
                        (new RecycleCleanupTask(time, location, location.getPath())).execute(new Void[0]);
                        pendingCleanups.add(location);
                    }
                }
            } else if (location.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.MAINSTORAGE && AppSettings.isScopedStorage()) {
                synchronized (cleanupLock) {
                    if (!pendingCleanups.contains(location)) {
                        String basePath = PathUtils.concatPath(location.getPath(), "/Android/obb");
                        (new RecycleCleanupTask(time, location, basePath)).execute(new Void[0]);
                        pendingCleanups.add(location);
                    }
                }
            }

        } catch(FileSystemException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects names that are not index files; otherwise wraps the file, which must be a
     * LocalFileInfo, in a RecycleBinFileInfo under indexLock with no location given.
     */
    public RecycleBinFileInfo getRecycledFile(FileItem fi) throws FileSystemException {
        if (!isIndexFile(fi)) {
            throw new FileSystemException("invalid recycle bin index path");
        } else {
            synchronized (indexLock) {
                return new RecycleBinFileInfo(this, (LocalFileInfo)fi, null, true);
            }
        }
    }

    /**
     * The path is resolved through this provider's resolvePath before the index-name check.
     */
    public RecycleBinFileInfo getRecycledFileByPath(String path) throws FileSystemException {
        return getRecycledFile(resolvePath(path));
    }

    /**
     * An index file name is served as the contents of the item it describes, with the MIME type
     * taken from the original path's extension and "application/octet-stream" as the fallback; a
     * lookup failure yields an empty stream. Other names get the base behaviour.
     */
    @Override
    public InputStream openStream(String filePath, String fileName, String mime) {
        FileItem src = resolvePath(fileName);
        if (!isIndexFile(src)) {
            return super.openStream(filePath, fileName, mime);
        } else {
            try {
                RecycleBinFileInfo recycled = getRecycledFile(src);
                String path = recycled.getIndexName();
                String ext = PathUtils.getExtension(recycled.getOriginalPath());
                String newMime = FileUtils.getMimeTypeForExtension(ext);
                return openFileStream(path, ext, newMime != null ? newMime : "application/octet-stream");
            } catch (FileSystemException ex) {
                return StreamUtils.emptyStream();
            }
        }
    }

    /**
     * Same index-name handling as openStream, copying from the recycled item's path; a lookup
     * failure returns -1.
     */
    @Override
    public int copyFile(String filePath, String fileName) {
        FileItem src = resolvePath(fileName);
        if (!isIndexFile(src)) {
            return super.copyFile(filePath, fileName);
        } else {
            try {
                RecycleBinFileInfo recycled = getRecycledFile(src);
                String path = recycled.getIndexName();
                String mime = FileUtils.getMimeTypeForExtension(PathUtils.getExtension(recycled.getOriginalPath()));
                return copyFromPath(filePath, path, mime != null ? mime : "application/octet-stream");
            } catch (FileSystemException ex) {
                return -1;
            }
        }
    }

    @Override
    public boolean usesFileList() {
        return true;
    }

    /**
     * At the root, returns the bin entries of main storage (plus the SD card when available) for
     * storage index 0, or of that card's location otherwise; deeper folders use the base listing.
     */
    @Override
    public List<FileItem> listFiles(FileItem folder) throws FileSystemException {
        if(PathUtils.isRoot(folder)) {
            ArrayList<FileItem> files = new ArrayList<>();
            if (getStorageIndex() == 0) {
                collectRecycledFiles(files, StorageLocation.MAIN_LOCATION);
                if (LocalManager.getInstance().isRecycleBinAvailable()) {
                    collectRecycledFiles(files, StorageLocation.SDCARD_LOCATION);
                }
            } else {
                StorageLocation location = CardDataSource.getLocation(getStorageIndex());
                collectRecycledFiles(files, location);
            }
            return files;
        } else {
            return super.listFiles(folder);
        }
    }

    /**
     * Recycled items are exposed through a remote URI and anything else through a local URI; null
     * gives null.
     */
    @Override
    public String getMediaPath(FileItem file) {
        if (file == null) {
            return null;
        } else {
            return isRecycledItem(file) ? FileUtils.toRemoteUri(file) : FileUtils.toLocalUri(file);
        }
    }
}
