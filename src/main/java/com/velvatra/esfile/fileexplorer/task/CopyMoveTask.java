/*
 * Copies or moves a list of source items into a target folder as a background job in two phases.
 * First a ScanTask walks every source tree, adding file counts and bytes to the progress and
 * building per-folder stats. Then repeated CopyTask runs drain the work queues one item at a time;
 * a top-level source is taken from pendingFiles only when pendingFolders, which holds the children
 * queued while target folders are created, is empty. A CopyTask stops with a code when a target
 * clashes or a network failure occurs, and the overwrite or retry dialog then starts a new
 * CopyTask that first replays the current pair. A move either moves items in place, deleting
 * emptied source folders at the end, or copies each top-level source and deletes it once its tree
 * finished without new failures.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.dialog.OverwriteDialog;
import com.velvatra.esfile.fileexplorer.dialog.RetryDialogFragment;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.remote.BaseFileProvider;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileList;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileStat;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;
import com.velvatra.esfile.fileexplorer.remote.MediaFileInfo;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import util.check.Preconditions;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Logger;

public class CopyMoveTask extends FileOperation {
    /**
     * Cancel check that never reports cancellation; queueChildren passes it when rescanning the
     * thumbnail folder, so scanTree cannot throw because of a cancel there.
     */
    private static final CancelCheck NEVER_CANCELLED = new CancelCheck() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    private static final Logger LOG = FileLog.logFor(CopyMoveTask.class);

    /**
     * Top-level items chosen by the caller; the scan queues each one in pendingFiles, and the
     * result messages count and name them.
     */
    private List<FileItem> sourceFiles;
    /**
     * Folder that receives the sources; resolveTargetPath places each source under it relative to
     * the source's original parent.
     */
    private FileItem targetFile;
    /**
     * True for a move, false for a copy; it selects move or copy calls, enables source deletion
     * and decides the operation type and messages.
     */
    private boolean move;
    /**
     * Providers for both sides, acquired in the constructor and released in onComplete; every
     * list, copy, move and delete goes through them.
     */
    private FileSource sourceLocation;
    private FileSource targetLocation;
    /**
     * Current background runs; onAbort cancels whichever is still running, and copyTask is
     * replaced by a new run after each dialog answer and in completeOrContinue.
     */
    private ScanTask scanTask;
    private CopyTask copyTask;

    /**
     * Location names sent with the analytics event in onBeforeResult; set in onLaunch, with "-"
     * for the source when there are no sources.
     */
    private String sourceLabel;
    private String targetLabel;

    /**
     * Dialogs last shown, kept so onAbort can dismiss them or mark them for dismissal once
     * resumed.
     */
    private OverwriteDialog progressDialog;
    private RetryDialogFragment errorDialog;

    /**
     * Apply-to-all choices from the overwrite dialog, kept separately for files and folders; when
     * set, later conflicts of that kind use the stored mode without asking.
     */
    private boolean fileOverwriteAll;
    private boolean folderOverwriteAll;
    private ConflictAction fileOverwriteMode;
    private ConflictAction folderOverwriteMode;

    /**
     * Pair being worked on; dialogs and the replay after a dialog read these, and getSourcePath
     * and getTargetPath show them.
     */
    private FileItem currentSource;
    private FileItem currentTarget;
    /**
     * Top-level source and its target; a copy-then-delete move removes topSource once its whole
     * tree is done.
     */
    private FileItem topSource;
    private FileItem topTarget;
    /**
     * pendingFiles is used first in, first out (offer adds at the end, pop takes the head);
     * pendingFolders is used as a stack (push and pop both at the head).
     */
    private LinkedList<FileItem> pendingFiles;
    private LinkedList<FileItem> pendingFolders;
    /**
     * Failure count when the current top-level source was taken; applyOverwriteMode compares it to
     * decide whether that source may be deleted.
     */
    private int itemStart;

    /**
     * Size and file count of the thumbnail folder found during the scan,
     * and the free space of the target.
     */
    private long thumbBytes;
    private int thumbCount;
    /**
     * Stays null when the free space could not be read, was not positive, or the target type is
     * not checked; isLowSpace is then always false.
     */
    private Long freeSpace;

    /**
     * Path of the most recently created target folder, used only in an error report.
     */
    private String lastCreatedFolder;
    /**
     * Set when a failure covers a subtree that counted zero files, so conclude still reports
     * FAILURE although no failure result was added.
     */
    private boolean hadFailure;
    /**
     * Source folders of a move, inserted at the front so later-created, deeper folders come before
     * their parents; removeMarkedFiles deletes those left empty when not in copy-then-delete mode.
     */
    private List<FileItem> pendingDeletes;
    /**
     * Source-to-target mappings for renamed folders; the newest entry is at the head and is
     * checked first by findRenameTarget.
     */
    private LinkedList<PathPair> renameStack;
    /**
     * Maps each source path to the parent of its top-level source; queued children inherit their
     * folder's entry so the original layout is kept under the target.
     */
    private HashMap<String, String> sourceParentNames;

    /**
     * Stats for source folders
     */
    static class FolderStats {
        /**
         * Direct counts of this folder only; subfolders are reached through childPaths, which
         * sumFolderStats follows to get totals.
         */
        int fileCount;
        long totalBytes;
        ArrayList<String> childPaths = new ArrayList<String>();

        /**
         * Clears all three fields so rootStats can be reused by each countSubtreeItems call.
         */
        void reset() {
            fileCount = 0;
            totalBytes = 0;
            childPaths.clear();
        }
    }

    /**
     * Per-folder stats keyed by path, filled by scanTree; a folder whose listing failed still gets
     * an empty entry.
     */
    private HashMap<String, FolderStats> folderStats;
    /**
     * True if a move has to copy the sources and delete them afterwards.
     */
    private boolean copyThenDelete;
    private boolean finished2;

    // reused for subtree counts
    private FolderStats rootStats = new FolderStats();

    /**
     * Hash codes of the keys of handled sources; can produce false positives
     * but not false negatives.
     */
    private HashSet<Integer> movedHashes = new HashSet<Integer>();

    /**
     * Created target folders with the last modified time of their source folder.
     */
    private List<Map.Entry<FileItem, Long>> renamedFolders = new ArrayList<Map.Entry<FileItem, Long>>();

    /**
     * Thrown by applyOverwriteMode on a network failure; doInBackground catches it and returns 11,
     * which leads to the retry dialog.
     */
    private static class AbortException extends Exception {
    }

    /**
     * A folder's source path and the renamed target path its descendants must use.
     */
    private static class PathPair {
        String source;
        String target;

        PathPair(String source, String target) {
            this.source = source;
            this.target = target;
        }
    }

    /**
     * Outcome of one item; FAILURE_NETWORK is not recorded by copyFile and makes
     * applyOverwriteMode restore progress and abort the run.
     */
    private enum TaskResult {
        SUCCESS,
        FAILURE,
        CANCELLED,
        FAILURE_NETWORK
    }

    public CopyMoveTask(Command.Callback cb,
                        List<FileItem> sourceFiles,
                        FileSource sourceLocation, FileSource targetLocation,
                        FileItem targetFile, boolean move) {
        super(cb);
        this.sourceFiles = sourceFiles;
        this.sourceLocation = sourceLocation;
        this.targetLocation = targetLocation;
        this.targetFile = targetFile;
        this.move = move;
        // Both providers are acquired here and released only in onComplete, and both storage
        // locations are registered through addItem.
        sourceLocation.acquire();
        targetLocation.acquire();
        addItem(this.sourceLocation.getStorageLocation());
        addItem(this.targetLocation.getStorageLocation());
    }

    /**
     * Drops the failed item and every pending folder that contains it, so ancestors of an item
     * that was not moved are not deleted; does nothing before the first folder is marked.
     */
    private void removePendingMatches(FileItem file) {
        if (pendingDeletes == null) {
            return;
        }
        String parentPath = file.getPath();
        for (Iterator<FileItem> iterator = pendingDeletes.iterator();
             iterator.hasNext(); ) {
            FileItem f = iterator.next();
            String fparent = f.getPath();
            if (fparent.equals(parentPath)
                    || PathUtils.isSubdirectory(fparent, parentPath)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns true if a source folder can be moved to same location, as target
     * folder via move command.
     */
    private boolean canMoveInPlace(FileItem source, FileItem target) {
        // Needs a move, FileUtils.isSameFile for target and source, and a provider that can move
        // this source directly; allSourcesInPlace passes the target folder, processItem the
        // per-item target.
        if (!move) {
            return false;
        }
        if (!FileUtils.isSameFile(target, source)) {
            return false;
        }
        return sourceLocation.canMoveDirectly(source);
    }

    /**
     * Returns true if a source can be moved via move command to a target
     * that does not exist yet.
     */
    private boolean canMoveFileInPlace(FileItem source, FileItem target) {
        // Also requires a target that does not exist yet, so a folder merging into an existing one
        // is created and filled item by item instead.
        return canMoveInPlace(source, target) && !target.exists();
    }

    /**
     * Returns true if all of file in source file list, can be moved to same
     * location as target file, via move command.
     */
    private boolean allSourcesInPlace() {
        // An empty source list yields true, so a move of nothing never switches to
        // copy-then-delete.
        Iterator<FileItem> it = sourceFiles.iterator();
        while (it.hasNext()) {
            FileItem source = it.next();
            if (!canMoveInPlace(source, targetFile)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads free space for isLowSpace only for library targets backed by a media item, through the
     * helper of its base location, and for external or document targets; errors are ignored.
     */
    private void readRequiredSpace() {
        if (StorageLocation.isLibraryType(targetLocation.getLocation())
                && targetFile instanceof MediaFileInfo) {
            try {
                FileSource helper = FileHelperFactory.getOrCreateHelper(((MediaFileInfo) targetFile).getBaseLocation());
                FileStat stat = helper.getStat();
                if (stat != null && stat.freeSpace > 0) {
                    freeSpace = stat.freeSpace;
                }
            } catch (FileSystemException e) {
                // ignored
            }
            return;
        }

        if (StorageLocation.isExternalOrDocument(targetLocation.getLocation())) {
            try {
                FileStat stat = targetLocation.getStat();
                if (stat != null && stat.freeSpace > 0) {
                    freeSpace = stat.freeSpace;
                }
            } catch (FileSystemException e) {
                // ignored
            }
        }

    }

    /**
     * Walks the tree depth-first with an explicit stack, adding each file's size and a count of
     * one to the progress and storing each folder's direct stats. A plain file given as root is
     * counted directly. Listing errors are swallowed, leaving that folder with empty stats, and a
     * cancel surfaces as UnknownFailureException.
     */
    private void scanTree(FileSource fs, FileItem tree, HashMap<String, FolderStats> folderStats, CancelCheck cancelCheck) throws UnknownFailureException {
        Stack<FileItem> itemsToCount = new Stack<FileItem>();
        itemsToCount.push(tree);
        boolean hasThumbnail = false;
        while (itemsToCount.size() > 0) {
            if (cancelCheck.isCancelled()) {
                throw new UnknownFailureException();
            }
            FileItem file = itemsToCount.pop();
            if (file == null) {
                break;
            }

            if (!file.isDirectory()) {
                getProgress().addTotalBytes(file.getSize());
                // Files reached here are only root items; files inside folders are counted while
                // listing their parent below.
                getProgress().addFiles(1);
                continue;
            }

            FolderStats dirStats = new FolderStats();
            try {
                List<FileItem> listing = fs.listFiles(file);
                if (listing != null && listing.size() > 0) {
                    for (FileItem child : listing) {
                        if (!child.isDirectory()) {
                            long size = child.getSize();
                            getProgress().addTotalBytes(size);
                            getProgress().addFiles(1);
                            dirStats.fileCount += 1;
                            dirStats.totalBytes += size;
                        } else {
                            itemsToCount.push(child);
                            dirStats.childPaths.add(child.getPath());
                        }
                    }
                }
            } catch (FileSystemException e) {
                // ignored
                e.printStackTrace();
            }

            // Stored even for an empty or unreadable folder, so sumFolderStats finds an entry for
            // every scanned folder.
            folderStats.put(file.getPath(), dirStats);
            if (isThumbnailFolder(file)) {
                hasThumbnail = true;
            }
        }

        // For a move that contains the main-storage thumbnail folder, its file count and bytes are
        // kept so queueChildren can swap them for a fresh count and copyFile can skip missing
        // thumbnails.
        if (move && hasThumbnail) {
            // calculate for given thumbnail folder the amount of files e.t.c
            String thumb = thumbnailDirectory(tree.getStorageLocation());
            if (this.folderStats.containsKey(thumb)) {
                FolderStats s = sumFolderStats(thumb, null);
                thumbCount = s.fileCount;
                thumbBytes = s.totalBytes;
                LOG.fine("Thumbnail Detected :" + thumbCount + "/" + thumbBytes);
            }
        }
    }

    /**
     * Counts the files inside the given folder and all of its sub folders.
     */
    // Object mutex and return value: rootStats
    synchronized
    private int countSubtreeItems(String key) {
        // sumFolderStats resets rootStats first; example: folder A with 2 files and subfolder B
        // with 3 files returns 5.
        sumFolderStats(key, rootStats);
        return rootStats.fileCount;
    }


    /**
     * Sums fileCount and totalBytes over the folder and every folder reachable through childPaths
     * using a stack; a null argument gets a new FolderStats, otherwise the given one is reset and
     * filled, and childPaths of the result stays empty. A key absent from folderStats gives zero
     * counts.
     */
    private FolderStats sumFolderStats(String key, FolderStats sumStats) {
        Stack<FolderStats> depth = new Stack<FolderStats>();
        FolderStats current = folderStats.get(key);

        if (sumStats != null) {
            sumStats.reset();
        } else {
            sumStats = new FolderStats();
        }

        depth.push(current);

        while (depth.size() > 0) {
            current = depth.pop();
            if (current == null) {
                break;
            }

            sumStats.fileCount += current.fileCount;
            sumStats.totalBytes += current.totalBytes;
            for (String path : current.childPaths) {
                depth.push(folderStats.get(path));
            }
        }
        return sumStats;
    }

    /**
     * Rewrites the source path under the target of the first matching rename, or returns null.
     * Example: pair /a/x to /b/x2 and source /a/x/y give the path of y inside /b/x2.
     */
    private String findRenameTarget(String source) {
        Iterator<PathPair> it = renameStack.iterator();
        while (it.hasNext()) {
            PathPair pair = it.next();
            if (PathUtils.isSubdirectory(pair.source, source)) {
                String subPath = PathUtils.getSubPath(pair.source, source);
                return PathUtils.concatPath(pair.target, subPath);
            }
        }
        return null;
    }

    /**
     * For given (source / target) pair of absolute path the function preserves
     * folder structure.
     *
     * @return Correct relative path of virtualSource as a child of targetPath.
     */
    private String resolveTargetPath(FileItem virtualSource, FileItem targetFolderItem) {
        String targetPath = targetFolderItem.getPath();

        // check if we are directly pasting into virtualSource parent (root node)
        String sourceParent = sourceParentNames.get(virtualSource.getPath());
        String virtualSourcePath = virtualSource.getPath();
        // A source whose recorded parent is the target folder maps to its own path; doInBackground
        // then treats it as a rename or a conflict code.
        if (targetPath.equals(sourceParent)) {
            return virtualSourcePath;
        } else if (TextUtils.isEmpty(virtualSourcePath)
                || TextUtils.isEmpty(sourceParent) || TextUtils.isEmpty(targetPath)) {
            throw new IllegalArgumentException();
        } else if (!PathUtils.isSubdirectoryWithCase(sourceParent, virtualSourcePath, virtualSource.getLocation().isSearchable())) {
            // THis case should not happen
            ErrorReport error = Reporter.create();
            error.start();
            error.setTitle("COGTFP!!:");
            error.setDetail(sourceParent + ":" + virtualSourcePath + ":" + virtualSource.getLocation());
            error.send();
        }

        // relative path preserving
        String relativePath = PathUtils.getRelativePath(
                sourceParent, virtualSourcePath, virtualSource.getLocation().isSearchable());
        targetPath = PathUtils.concatPath(targetPath, relativePath);
        return targetPath;
    }

    /**
     * Builds the folder-stats key of /DCIM/.thumbnails at the root of the given storage location,
     * in the form scanTree stores.
     */
    private String thumbnailDirectory(com.velvatra.esfile.fileexplorer.remote.StorageLocation fsLoc) {
        // thumbnail folder location are manually crafted.
        return FileUtils.buildLocationUri(fsLoc,
                PathUtils.getRootedPath(fsLoc, "/DCIM/.thumbnails")
        );

    }

    /**
     * A file counts as a thumbnail when it is on an external volume and its parent is
     * /DCIM/.thumbnails directly under the storage root.
     */
    private boolean isThumbnailFile(FileItem file) {
        if (!StorageLocation.isExternalVolume(file.getLocation())) {
            return false;
        }
        return isThumbnailPath(file.getStorageLocation(), file.getParentPath());
    }

    private boolean isThumbnailFolder(FileItem folder) {
        if (!StorageLocation.isMainStorage(folder.getLocation())) {
            return false;
        }
        if (!folder.isDirectory()) {
            return false;
        }
        return isThumbnailPath(folder.getStorageLocation(), folder.getPath());
    }

    /**
     * Only the exact sub path /DCIM/.thumbnails matches; folders nested inside it do not.
     */
    private boolean isThumbnailPath(com.velvatra.esfile.fileexplorer.remote.StorageLocation fsLoc, String storagePath) {
        if (!PathUtils.isSubdirectory(fsLoc.getPath(), storagePath)) {
            return false;
        }
        String subPath = PathUtils.getSubPath(fsLoc.getPath(), storagePath);
        if ("/DCIM/.thumbnails".equals(subPath)) {
            return true;
        }
        return false;
    }

    /**
     * Used only to pick copyFile's addFileInfo flag; copy-then-delete mode compares count with
     * total plus one, otherwise total files with total count plus one.
     */
    private boolean isProgressComplete() {
        if (copyThenDelete) {
            return getProgress().getCount() == getProgress().getTotal() + 1;
        } else {
            return getProgress().getTotalFiles() == getProgress().getTotalCount() + 1;
        }
    }

    /**
     * An unknown (null) free space is never low. Example: 10 MB to copy is low unless at least 12
     * MB (10485760 + 2097152 bytes) is free.
     */
    private boolean isLowSpace() {
        if (move && !copyThenDelete) {
            // an in-place move only needs 2 MB of free space
            return freeSpace != null && freeSpace < 2097152L;
        }
        return freeSpace != null && freeSpace < (getProgress().getTotalBytes() + 2097152L);
    }

    /**
     * True when a source folder is the target itself or the target lies inside it, which
     * doInBackground returns as code 3; plain files never match.
     */
    private boolean isSelfOrAncestor(FileItem source, FileItem target) {
        if (!source.isDirectory()) {
            return false;
        }
        String sourcePath = source.getPath();
        String targetPath = target.getPath();
        if (PathUtils.isSamePath(targetPath, sourcePath)) {
            return true;
        }
        if (PathUtils.isSubdirectory(sourcePath, targetPath)) { // virtualSource is an ancestor of file target
            return true;
        }

        return false;
    }

    /**
     * Transfers one file and records its result: success adds one SUCCESS and one processed item,
     * FAILURE and CANCELLED go through recordFailure, and FAILURE_NETWORK records nothing so
     * applyOverwriteMode can roll back and abort.
     */
    private TaskResult copyFile(final FileItem source, final FileItem target, final CancelCheck cancel) {
        TaskResult result;
        try {
            if (move && !copyThenDelete) {
                // Applies only to direct moves after the scan found thumbnails; a thumbnail file
                // already gone counts as skipped rather than failing.
                if (thumbCount != 0 && isThumbnailFile(source)
                        && !source.exists()) {
                    // a missing thumbnail file is counted as skipped
                    getProgress().addResult(OperationStats.Result.SKIPPED, 1);
                    getProgress().addProcessed(1);
                    LOG.fine("Thumbnail file skipped!!");
                    return TaskResult.SUCCESS;
                }
                // USB targets always get addFileInfo, main-storage-only targets never, any other
                // target only when isProgressComplete holds.
                final boolean addFileInfo = StorageLocation.isUsbStorage(target.getLocation()) ? true
                        : (StorageLocation.isMainStorageOnly(target.getLocation()) ? false
                        : isProgressComplete());
                sourceLocation.moveFile(source, targetLocation, target,
                        addFileInfo,
                        cancel, new ProgressListener());
                result = TaskResult.SUCCESS;
            } else {
                final boolean addFileInfo = StorageLocation.isMainStorageOnly(target.getLocation()) ? false
                        : isProgressComplete();
                // A copy-then-delete move records the source path hash after copying, so cleanTree
                // and finishMove later delete only copied items.
                sourceLocation.copyFile(source, targetLocation, target,
                        true,
                        addFileInfo,
                        cancel, new ProgressListener());
                if (move) {
                    movedHashes.add(source.getPath().hashCode());
                }
                result = TaskResult.SUCCESS;
            }
        } catch (FileSystemException e) {
            // handleException turns the exception into an error code; 50 becomes FAILURE_NETWORK,
            // anything else FAILURE.
            int errCode = handleException(e);
            e.printStackTrace();

            if (errCode == 50) {
                result = TaskResult.FAILURE_NETWORK;
            } else {
                result = TaskResult.FAILURE; // we don't know if network failure or not)
            }
            // Reports are sent only on API 21 and newer; codes 10, 100 and 50 are not reported,
            // the listed known codes are sent with the code, 20 with the exception, and others are
            // sorted by message or by which side is account based.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                String detail;
                if(source != null)
                {
                    detail = "sourceLocation : " + source.getLocation();
                }else{
                    detail = "sourceFile null";
                }
                if(target != null)
                {
                    detail += ",targetLocation : " + target.getLocation();
                }else{
                    detail += ",targetFile null";
                }
                if (errCode == 10 || errCode == 100 || errCode == 50) {
                    // not reported
                } else if (errCode == 60 || errCode == 70 || errCode == 40 || errCode == 80 || errCode == 30 || errCode == 90) {
                    ErrorReport error = Reporter.create();
                    error.start();
                    error.setTitle("PASTE FAILED HAS KNOWN REASON");
                    error.setDetail(detail + "," + errCode);
                    error.send();
                } else if (errCode == 20) {
                    ErrorReport error = Reporter.create();
                    error.start();
                    error.setTitle("PASTE FAILED : FILE NOT FOUND");
                    error.setDetail(detail);
                    error.setThrowable(e);
                    error.send();
                } else if (e.getMessage() != null && e.getMessage().contains("CreateDocument Parent not exists")) {
                    String sourceParentPath = sourceParentNames.get(source.getPath());
                    if(target == null || (PathUtils.isSanitized(target.getName()) && PathUtils.isSanitized(PathUtils.getFileNameChecked(target.getParentPath())))){
                        try{
                            String error_detail = "target:" + targetFile.getPath() + ",currentTarget:" + target.getPath()
                                    + ",lastCreatedFolder:" + lastCreatedFolder + ",currentSource:" + source.getPath() + ",sourceParent:" + sourceParentPath;
                            ErrorReport error = Reporter.create();
                            error.start();
                            error.setTitle("PASTE FAILED NO PARENT");
                            error.setDetail(error_detail);
                            error.send();
                        }catch(Exception ex)
                        {}
                    }else{
                        setErrorCode(40);
                    }
                } else if((e.getMessage() != null && e.getMessage().contains("EIO")) ||
                        (e.getCause() != null && e.getCause().getMessage() != null && e.getCause().getMessage().contains("EIO"))){
                    // eio case , dont process it now
                } else if(source != null && StorageLocation.isAccountBased(source.getLocation())){
                    ErrorReport error = Reporter.create();
                    error.start();
                    error.setTitle("PASTE FAILED : SOURCE NETWORK");
                    error.setThrowable(e);
                    error.setDetail(detail);
                    error.send();
                }else if(target != null && StorageLocation.isAccountBased(target.getLocation())){
                    ErrorReport error = Reporter.create();
                    error.start();
                    error.setTitle("PASTE FAILED : TARGET NETWORK");
                    error.setThrowable(e);
                    error.setDetail(detail);
                    error.send();
                }else{
                    ErrorReport error = Reporter.create();
                    error.start();
                    error.setTitle("PASTE FAILED");
                    error.setThrowable(e);
                    error.setDetail(detail);
                    error.send();
                }
            }
        } catch (UnknownFailureException e) {
            result = TaskResult.CANCELLED;
        }
        if (result == TaskResult.SUCCESS) {
            getProgress().addResult(OperationStats.Result.SUCCESS, 1);
            getProgress().addProcessed(1);
        } else if (result != TaskResult.FAILURE_NETWORK){
            recordFailure(source, target.getName(), 1);
        }
        return result;
    }

    /**
     * Marks itemCount items as failed and processed, lists targetName among failed paths, and
     * keeps pending-delete folders above the source. A count of zero adds no failure, which is why
     * callers set hadFailure in that case.
     */
    private void recordFailure(FileItem source, String targetName, int itemCount) {
        removePendingMatches(source);
        getProgress().addResult(OperationStats.Result.FAILURE, itemCount);
        getProgress().addProcessed(itemCount);
        getProgress().addFailedPath(targetName);
    }

    /**
     * Asks how to resolve conflict errCode for the current pair; the choice is stored per kind
     * with its apply-to-all flag, then a new CopyTask replays the same pair in that mode. Sizes
     * and dates are passed only for a file with code 1, an existing target of the same type.
     */
    private void showOverwriteDialog(final FileItem source, final FileItem target, int errCode) {
        final OverwriteDialog dialog = new OverwriteDialog();
        final boolean isDirectory = source.isDirectory();
        final Bundle args = new Bundle();
        args.putString("progressTypeString", this.getSummary());
        args.putString("fileName", source.getName());
        args.putBoolean("isDirectory", isDirectory);
        args.putInt("errCode", errCode);
        //support show apply to all and merge folder
        args.putBoolean("applyToAll", true);
        args.putBoolean("useMergeForFolder", true);
        args.putBoolean("directoryRename", false);
        if (!isDirectory && (errCode == 1)) {
            args.putLong("new_file_date", source.getLastModified());
            args.putLong("new_file_size", source.getSize());
            args.putLong("old_file_date", target.getLastModified());
            args.putLong("old_file_size", target.getSize());

        }
        dialog.setArguments(args);

        dialog.setChoiceListener(new OverwriteDialog.OverwriteChoiceListener() {

            @Override
            public void choose(ConflictAction choice, boolean applyToAll) {
                if (isDirectory) {
                    folderOverwriteAll = applyToAll;
                    folderOverwriteMode = choice;
                } else {
                    fileOverwriteAll = applyToAll;
                    fileOverwriteMode = choice;
                }
                copyTask = new CopyTask(true, choice);
                copyTask.execute();
            }
        });
        progressDialog = dialog;
        getCommandService().showDialog(this, dialog);
    }

    /**
     * Retrying reruns the same pair in NORMAL mode. Declining records that item as failed and ends
     * the task through conclude, even if items are still queued.
     */
    private void showErrorDialog(final FileItem source, final FileItem target) {
        final RetryDialogFragment dialog = RetryDialogFragment.newInstance(source.getName());
        dialog.setCallback(new RetryDialogFragment.ResultListener() {

            @Override
            public void onResult(boolean success) {
                if (success) {
                    copyTask = new CopyTask();
                    copyTask.setForceNormalMode(true);
                    copyTask.execute();
                } else {
                    recordFailure(source, target.getName(), 1);
                    conclude();
                }
            }
        });
        errorDialog = dialog;
        getCommandService().showDialog(this, dialog);
    }

    /**
     * Cancels running tasks and dismisses dialogs, deferring dismissal when a dialog is not
     * resumed. notifyResult is called here only if no task was running; otherwise the cancelled
     * task's onCancelled calls it.
     */
    @Override
    protected void onAbort() {
        boolean cancelRequested = false;
        if (isRunning(scanTask)) {
            cancelRequested = true;
            scanTask.cancel();
        }

        if (isRunning(copyTask)) {
            cancelRequested = true;
            copyTask.cancel();
        }

        if (progressDialog != null && progressDialog.isAdded()) {
            if (progressDialog.isResumed()) {
                progressDialog.dismiss();
            } else {
                progressDialog.setDismissOnResume(true);
            }
        }

        if (errorDialog != null && errorDialog.isAdded()) {
            if (errorDialog.isResumed()) {
                errorDialog.dismiss();
            } else {
                errorDialog.setDismissPending(true);
            }
        }

        setResult(Command.Outcome.CANCELLED);
        cancel();
        if (!cancelRequested) {
            notifyResult();
        } // 注意当task结束时会调用 notifyResult
    }

    /**
     * SUCCESS needs every counted file to be a success or skip and no zero-count failure. Example:
     * 5 files with 4 successes and 1 skip succeed; 4 successes and 1 failure do not.
     */
    @Override
    protected void onConclude() {
        int successCount = getProgress().getSuccessCount();
        int skipCount = getProgress().getSkippedCount();
        if (getProgress().getTotalFiles() == successCount + skipCount && !hadFailure) {
            setResult(Command.Outcome.SUCCESS);
        } else {
            setResult(Command.Outcome.FAILURE);
        }
        finish();
        notifyResult();
    }

    /**
     * prepare runs first; the labels feed analytics, and the scan starts the chain that ends in
     * completeOrContinue.
     */
    @Override
    public void onLaunch() {
        prepare();
        targetLabel = targetFile.getLocation().getName();
        if (sourceFiles != null && sourceFiles.size() > 0) {
            sourceLabel = sourceFiles.get(0).getLocation().getName();
        } else {
            sourceLabel = "-";
        }
        hadFailure = false;
        scanTask = new ScanTask();
        scanTask.execute();
    }

    private class ScanTask extends BackgroundTask<Void, Void, Void> {
        public ScanTask() {
            super(BackgroundTask.TaskPriority.NORMAL);
        }

        /**
         * Resets all queues and maps, queues every top-level source, records its parent and scans
         * its tree. A cancel stops scanning the remaining sources, but the move-mode and
         * free-space setup below still runs.
         */
        @Override
        protected Void doInBackground(Void... params) {
            folderStats = new HashMap<String, FolderStats>();
            pendingFiles = new LinkedList<FileItem>();
            pendingFolders = new LinkedList<FileItem>();
            renameStack = new LinkedList<PathPair>();
            sourceParentNames = new HashMap<String, String>();

            try {
                for (FileItem source : sourceFiles) {
                    pendingFiles.offer(source);
                    sourceParentNames.put(source.getPath(), source.getParentPath());
                    scanTree(sourceLocation, source, folderStats, this);
                }
            } catch (UnknownFailureException e) {
                // ignored
            }

            if (move) {
                // if any source cannot be moved in place, sources are copied and
                // deleted afterwards, and progress is counted by processed items
                copyThenDelete = !allSourcesInPlace();
                if (copyThenDelete) {
                    // Progress then counts processed items against the scanned file total, and one
                    // extra file per top-level source covers the result that applyOverwriteMode
                    // adds after each finishMove.
                    getProgress().setUseProcessed(true);
                    getProgress().setExpectedCount(getProgress().getTotalFiles());
                    getProgress().addFiles(sourceFiles.size());
                }
            }
            readRequiredSpace();

            return null;
        }

        /**
         * Reports the result here, since a cancelled scan never reaches completeOrContinue.
         */
        @Override
        protected void onCancelled(Void unused) {
            notifyResult();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Called once scanning is done; when nothing was queued, completeOrContinue concludes
            // at once without a CopyTask.
            start();
            completeOrContinue();
        }
    }

    private class CopyTask extends BackgroundTask<Void, Void, Integer> {
        /**
         * Set by the overwrite dialog: the first loop pass replays currentSource and currentTarget
         * with presetMode, then normal queue processing resumes.
         */
        ConflictAction presetMode;
        boolean usePresetMode;
        /**
         * Set by the retry dialog: the first loop pass replays the current pair once in NORMAL
         * mode.
         */
        boolean forceNormalMode;

        public CopyTask() {
            this(false, ConflictAction.NORMAL);
        }

        public CopyTask(boolean usePresetMode, ConflictAction presetMode) {
            super(BackgroundTask.TaskPriority.NORMAL);
            this.usePresetMode = usePresetMode;
            this.presetMode = presetMode;
        }

        public void setForceNormalMode(boolean forceNormalMode) {
            this.forceNormalMode = forceNormalMode;
        }

        /**
         * Deletes recorded source folders that are now empty; because later-created, deeper
         * folders come first, their parents may be empty by the time they are reached. Non-empty
         * folders and delete errors are left alone, and the list is cleared.
         */
        private void removeMarkedFiles() {
            if (pendingDeletes == null) {
                return;
            }
            for (FileItem folder : pendingDeletes) {
                try {
                    if (!hasChildren(folder)) {
                        sourceLocation.delete(folder);
                    }
                } catch (FileSystemException e) {
                    e.printStackTrace();
                }
            }
            pendingDeletes.clear();
        }

        /**
         * Deletes a source tree in post-order: a folder is pushed back marked visited before its
         * children, so it is revisited after them and deleted only if its hash was recorded and it
         * is empty. Files go only when their hash was recorded; a file already gone is not a
         * failure, but a folder delete error stops the walk and returns false.
         */
        private boolean cleanTree(FileItem target) throws FileSystemException, UnknownFailureException {
            Stack<DeleteOperator.DeleteEntry> itemsToDelete = new Stack<DeleteOperator.DeleteEntry>();
            boolean allSuccess = true;
            itemsToDelete.push(new DeleteOperator.DeleteEntry(target));

            outer:
            while (itemsToDelete.size() > 0) {
                if (isCancelled()) {
                    throw new UnknownFailureException();
                }
                DeleteOperator.DeleteEntry entry = itemsToDelete.pop();
                FileItem file = entry.file;
                if (file.isDirectory()) {
                    if (!entry.visited) {
                        entry.visited = true;
                        itemsToDelete.push(entry);
                        List<FileItem> children = sourceLocation.listFiles(file);
                        if (children != null && children.size() > 0) {
                            Iterator<FileItem> it = children.iterator();
                            while (it.hasNext()) {
                                FileItem child = it.next();
                                itemsToDelete.push(new DeleteOperator.DeleteEntry(child));
                            }
                        }
                    } else {
                        try {
                            if (movedHashes.contains(file.getPath().hashCode()) && !hasChildren(file)) {
                                sourceLocation.delete(file);
                            }
                        } catch (FileSystemException e) {
                            allSuccess = false;
                            break outer;
                        }
                    }
                } else {
                    try {
                        if (movedHashes.contains(file.getPath().hashCode())) {
                            sourceLocation.delete(file);
                            notifyProgress(false);
                        }
                    } catch (FileSystemException e) {
                        // a file that is gone anyway does not count as failure
                        boolean fileGone;
                        try {
                            FileItem checkFile = sourceLocation.getFile(file.getPath());
                            fileGone = !checkFile.exists();
                        } catch (FileSystemException fse) {
                            fileGone = false;
                        }
                        if (!fileGone) {
                            allSuccess = false;
                        }
                    }
                }
            }
            return allSuccess;
        }

        /**
         * Removes a completed top-level source: a local one in a single recursive delete when its
         * hash was recorded, any other through cleanTree so only recorded items go. Any error or
         * cancel returns false.
         */
        private boolean finishMove(FileItem target) {
            if (sourceLocation.isLocal()) {
                try {
                    if (movedHashes.contains(target.getPath().hashCode())) {
                        sourceLocation.deleteRecursively(target);
                    }
                    return true;
                } catch (FileSystemException e) {
                    return false;
                }
            } else {
                try {
                    return cleanTree(target);
                } catch (FileSystemException e) {
                    return false;
                } catch (UnknownFailureException e) {
                    return false;
                }
            }
        }

        /**
         * For library sources the folder is resolved again through the helper for its path before
         * listing.
         */
        private boolean hasChildren(FileItem folder) throws FileSystemException {
            if (StorageLocation.isLibraryType(sourceLocation.getLocation())) {
                FileSource helper = FileHelperFactory.getHelperForPath(folder.getPath());
                FileItem result = helper.getFile(folder.getPath());
                return helper.listFiles(result).size() == 0 ? false : true;
            }
            return sourceLocation.listFiles(folder).size() == 0 ? false : true;
        }

        /**
         * Runs one item in the given conflict mode, then handles the result. Done bytes and
         * failure count are captured first so a network failure can restore them before throwing
         * AbortException.
         */
        private void applyOverwriteMode(FileItem source, FileItem target, ConflictAction mode)
                throws AbortException {
            TaskResult result;
            final long doneBytes = getProgress().getDoneBytes();
            final int failureCount = getProgress().getFailureCount();

            switch (mode) {
                case NORMAL:
                case OVERWRITE:
                    result = processItem(source, target);
                    break;
                case RENAME:
                    try {
                        boolean isSamePath = source.getPath().equals(target.getPath());
                        // For a folder the rename is pushed so children queued later resolve under
                        // the new name through findRenameTarget.
                        FileItem newTarget = targetLocation.getUniqueFile(target, isSamePath);
                        setCurrentTarget(newTarget);
                        if (source.isDirectory()) {
                            // keep it for sub-folder
                            pushRename(source.getPath(), newTarget.getPath());
                        }
                        result = processItem(source, newTarget);
                    } catch (FileSystemException e) {
                        // With no free name, the whole scanned subtree of a folder counts as
                        // failed.
                        int totalCount = 1;
                        if(source.isDirectory()){
                            totalCount = countSubtreeItems(source.getPath());
                        }
                        if(totalCount == 0){
                            hadFailure = true;
                        }
                        recordFailure(source, target.getName(), totalCount);
                        e.printStackTrace();
                        result = TaskResult.FAILURE;
                    }
                    break;
                // Skipping a folder counts every file of its subtree as skipped and processed, so
                // the totals still add up in onConclude.
                case SKIP: {
                    int itemCount = 1;
                    if (source.isDirectory()) {
                        itemCount = countSubtreeItems(source.getPath());
                    }
                    getProgress().addResult(OperationStats.Result.SKIPPED, itemCount);
                    getProgress().addProcessed(itemCount);
                    result = TaskResult.SUCCESS;
                }
                break;
                case CANCEL:
                    // Ends the whole operation from inside the background run; the result stays
                    // CANCELLED.
                    CopyMoveTask.this.abort();
                    result = TaskResult.CANCELLED;
                    break;
                default:
                    //received invalid overwrite mode
                    AssertHelper.failWithMessage("invalid overwrite type");
                    result = TaskResult.FAILURE;
                    break;
            }
            // on network failure roll back the progress and abort
            if (result == TaskResult.FAILURE_NETWORK) {
                getProgress().setDoneBytes(doneBytes);
                getProgress().setFailureCount(failureCount);
                throw new AbortException();
            } else if (copyThenDelete && result == TaskResult.SUCCESS) {
                // the top source is done without new failures: remove it from the source
                if (pendingFolders != null && pendingFolders.isEmpty() && !isCancelled() && itemStart == CopyMoveTask.this.progress.getFailureCount()) {
                    setCurrentSource(topSource);
                    setCurrentTarget(topTarget);
                    notifyProgress(true);
                    if (finishMove(topSource)) {
                        getProgress().addResult(OperationStats.Result.SUCCESS, 1);
                    } else {
                        getProgress().addResult(OperationStats.Result.FAILURE, 1);
                        getProgress().addFailedPath(topSource.getName());
                        // Error code 130 marks a top-level source that was copied but could not be
                        // removed.
                        setErrorCode(130);
                    }
                }
            }

        }

        // 0: done, 11: aborted, otherwise a conflict code for the overwrite dialog
        @Override
        protected Integer doInBackground(Void... unused) {
            // Each pass handles one step: a replayed pair, a queued child, or the next top-level
            // source. Codes returned here: 1 existing target of the same type, 2 types differ, 3
            // target inside the source folder, 4 move onto its own parent.
            try {
                while (!isCancelled()) {

                    // first check whether we still have space before each copy
                    if (isLowSpace()) {
                        LOG.severe("not enough free space. free : " + freeSpace + ", total:" + getProgress().getTotalBytes());
                        // Low space fails every file at once and clears both queues; returning 0
                        // lets completeOrContinue find them empty and conclude.
                        getProgress().addResult(OperationStats.Result.FAILURE, getProgress().getTotalFiles());
                        getProgress().addProcessed(getProgress().getCount());
                        pendingFiles.clear();
                        pendingFolders.clear();
                        setErrorCode(10);
                        return 0;
                    }

                    step:
                    {
                        // Preset and forced modes apply only to the first pass after a dialog, and
                        // both reuse the pair left in currentSource and currentTarget.
                        if (usePresetMode) {
                            usePresetMode = false;
                            applyOverwriteMode(currentSource, currentTarget, presetMode);
                            break step;
                        } else if (forceNormalMode) {
                            forceNormalMode = false;
                            applyOverwriteMode(currentSource, currentTarget,
                                    ConflictAction.NORMAL);
                            break step;
                        }

                        FileItem source;
                        boolean isTopSource = false;
                        // 首先处理文件夹，然后再处理文件
                        if (!pendingFolders.isEmpty()) {
                            source = pendingFolders.pop();
                        } else {
                            source = pendingFiles.pop();
                            // A new top-level source stores itself and the current failure count,
                            // which applyOverwriteMode compares once its tree is done.
                            setTopSource(source);
                            itemStart = getProgress().getFailureCount();
                            isTopSource = true;
                        }
                        setCurrentSource(source);

                        // detect storage root for source/path is not normalized
                        boolean abort = false;
                        String sourcePath = source.getPath();
                        // Sources with an unnormalized path or the root path are reported and
                        // failed with error code 40 instead of being copied.
                        if (!PathUtils.isNormalized(sourcePath)) {
                            abort = true;

                            if (sourcePath.endsWith("/")) {
                                String parent = source.getParentPath();
                                String sourcePathName = source.getName(); //will calc name

                                ErrorReport error = Reporter.create();
                                error.setMessage("Illegal File Path 1");
                                error.setDetail(sourceLocation.getLocation().toString()
                                        + ",parent=" + parent + ",path=" + sourcePath + ",name=" + sourcePathName);
                                error.send();

                            } else {
                                ErrorReport error = Reporter.create();
                                error.setMessage("Illegal File Path 2");
                                error.setDetail("loc=" + sourceLocation.getLocation().toString()
                                        + ",path=" + sourcePath);
                                error.send();
                            }
                        } else if ("/".equals(sourcePath)) {
                            abort = true;

                            ErrorReport error = Reporter.create();
                            error.setTitle("!!ROOTSRC");
                            error.setDetail(sourceLocation.getLocation().toString());
                            error.send();

                        }
                        FileItem target = null;
                        FileSystemException error = null;
                        String targetPath = null;
                        if (!abort) {
                            // A path under a renamed folder takes the renamed target; otherwise
                            // the target follows the original layout.
                            targetPath = findRenameTarget(source.getPath());
                            if (TextUtils.isEmpty(targetPath)) {
                                targetPath = resolveTargetPath(source, targetFile);
                            }
                            try {
                                target = targetLocation.getFile(targetPath);
                                setCurrentTarget(target);
                                if (isTopSource) {
                                    setTopTarget(target);
                                }
                            } catch (FileSystemException e) {
                                error = e;
                                e.printStackTrace();
                            }
                        }

                        // With no target the item, and for a folder its whole subtree, is failed
                        // and the loop moves on.
                        if (target == null) {
                            if (error != null) {
                                handleException(error);
                            }

                            if (abort) {
                                setErrorCode(40);
                            } else if (error == null) {
                                ErrorReport err = Reporter.create();
                                err.setTitle("CTNUL2");
                                err.setDetail(targetLocation.getLocation().toString() + ":" + targetPath);
                                err.send();
                            }

                            int itemCount = 1;
                            if (source.isDirectory()) {
                                itemCount = countSubtreeItems(source.getPath());
                            }
                            if (itemCount == 0) {
                                hadFailure = true;
                            }
                            recordFailure(source, source.getName(), itemCount);
                            break step;
                        }

                        notifyProgress(true);

                        // if work on same file
                        if (FileUtils.isEquivalentSource(source, targetFile)) {
                            if (isSelfOrAncestor(source, targetFile)) {
                                return 3;
                            }

                            if (PathUtils.isSamePath(targetFile.getPath(), source.getParentPath())) {
                                if (move) {
                                    return 4;
                                }
                                // normal case as RENAME
                                applyOverwriteMode(source, target,
                                        ConflictAction.RENAME);
                                break step;
                            }
                        }

                        //check if the target exists and whether we have the same type
                        if (target.exists()) {
                            // An existing target of another type returns 2; one of the same type
                            // uses the stored apply-to-all mode when set, otherwise returns 1 so
                            // the dialog asks.
                            if (source.isDirectory() != target.isDirectory()) {
                                return 2;
                            } else if (source.isDirectory() && folderOverwriteAll) {
                                applyOverwriteMode(source, target,
                                        folderOverwriteMode);
                                break step;
                            } else if (!source.isDirectory() && fileOverwriteAll) {
                                applyOverwriteMode(source, target,
                                        fileOverwriteMode);
                                break step;
                            }
                            return 1;
                        }
                        // the target does not exist, just use copy operator
                        applyOverwriteMode(source, target, ConflictAction.NORMAL);
                    }

                    // The loop ends when both queues are empty; cancellation is rechecked before
                    // each pass.
                    if (pendingFiles.isEmpty() && pendingFolders.isEmpty()) {
                        break;
                    }
                }

                finished2 = true;
                // 最后移动之前记录的删除文件
                if (!copyThenDelete) {
                    removeMarkedFiles();
                }

                // Restore timestamps of created folders
                if (StorageLocation.isListable(targetLocation.getLocation())) {
                    for (Map.Entry<FileItem, Long> entry : renamedFolders) {
                        FileItem targetFolder = entry.getKey();
                        Long originalLastModified = entry.getValue();
                        if (FileUtils.isVirtualEntry(targetFolder)) {
                            ((BaseFileProvider) targetLocation.getFileHelper())
                                    .setLastModified((LocalFileInfo) targetFolder, originalLastModified);
                        } else {
                            // Should not happen
                            AssertHelper.fail();
                        }
                    }
                }

                return 0;
            } catch (AbortException e) {
                // aborted;
            }
            // Reached only through AbortException; 11 makes onPostExecute show the retry dialog.
            return 11;
        }

        @Override
        protected void onCancelled(Integer unused) {
            notifyResult();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 0 continues or concludes, 11 opens the retry dialog, any other value is a conflict
            // code for the overwrite dialog; both dialogs act on the current pair.
            int index = result;
            if (index == 0) {
                completeOrContinue();
            } else if (index == 11) {
                showErrorDialog(currentSource, currentTarget);
            } else {
                showOverwriteDialog(currentSource, currentTarget, index);
            }
        }

        /**
         * Pushes each child onto pendingFolders and passes on the folder's recorded parent so the
         * child's target keeps its place. Children are sorted in DateDown order before pushing, so
         * the stack pops them in reverse; listing errors leave them unqueued.
         */
        private void queueChildren(FileSource fs, FileItem folder) {
            if (folder == null || !folder.isDirectory()) {
                return;
            }
            boolean thumbFile = false;
            // For the thumbnail folder the scan-time totals are removed and each child rescanned,
            // replacing the old count with what exists now.
            if (thumbCount != 0 && isThumbnailFolder(folder)) {
                thumbFile = true;
                getProgress().setTotalFiles(getProgress().getTotalFiles() - thumbCount);
                getProgress().setTotalBytes(getProgress().getTotalBytes() - thumbBytes);
            }
            try {
                List<FileItem> files = fs.listFiles(folder);
                List<FileItem> sortedFiles = FileUtils.sortFiles(
                        files, FileList.create("DateDown"));
                for (FileItem child : sortedFiles) {
                    if (thumbFile) {
                        try {
                            scanTree(fs, child, folderStats, NEVER_CANCELLED);
                        } catch (UnknownFailureException e) {
                            // should not happen
                        }
                    }
                    pendingFolders.push(child);
                    String parentPath = sourceParentNames.get(folder.getPath());
                    if (!TextUtils.isEmpty(parentPath)) {
                        sourceParentNames.put(child.getPath(), parentPath);
                    }
                }
            } catch (FileSystemException e) {
                e.printStackTrace();
            }
        }

        /**
         * Creates a missing target folder and remembers it for the timestamp restore, then queues
         * the source's children; for a move it marks the source for deletion and records its hash.
         */
        private void createTargetFolder(FileItem source, FileItem target) throws FileSystemException {
            if (!target.exists()) {
                if (!targetLocation.createFolder(target, false)) {
                    throw new FileSystemException("Could not create folder in addSubFiles");
                }
                // remember the source time for a later timestamp restore
                renamedFolders.add(new AbstractMap.SimpleEntry<FileItem, Long>(
                        target, source.getLastModified()));

                // On storage-like targets, when the folder is not found under its own name but
                // exists under the sanitized name, the rename is pushed so children go into the
                // folder actually created.
                if (StorageLocation.isStorageLike(target.getLocation())) {
                    String targetName = target.getName();
                    if (!PathUtils.isSanitized(targetName)) {
                        FileItem newTarget = targetLocation.getFile(target.getPath());
                        if (!newTarget.exists()) {
                            String newPath = PathUtils.joinPath(target.getParentPath(), PathUtils.sanitizeFileName(targetName));
                            newTarget = targetLocation.getFile(newPath);
                            if (newTarget.exists()) {
                                pushRename(source.getPath(),
                                        newTarget.getPath());
                            }
                        }
                    }
                }
                lastCreatedFolder = target.getPath();
            }
            queueChildren(sourceLocation, source);
            if (move) {
                if (pendingDeletes == null) {
                    pendingDeletes = new ArrayList<FileItem>();
                }
                pendingDeletes.add(0, source);
                movedHashes.add(source.getPath().hashCode());
            }
        }

        /**
         * Moves a whole folder in one provider call and accounts for its entire scanned subtree at
         * once: all files count as successes or all as failures.
         */
        private TaskResult moveFolder(FileItem source, FileItem target, CancelCheck cancelCheck) {
            Preconditions.checkTrue(source.isDirectory());
            TaskResult result;
            try {
                sourceLocation.moveFile(source, target, cancelCheck, null);
                result = TaskResult.SUCCESS;
            } catch (FileSystemException e) {
                result = TaskResult.FAILURE;
            } catch (UnknownFailureException e) {
                result = TaskResult.CANCELLED;
            }
            int count = countSubtreeItems(source.getPath());
            if (result == TaskResult.SUCCESS) {
                getProgress().addResult(OperationStats.Result.SUCCESS, count);
                getProgress().addProcessed(count);
            } else {
                if (count == 0) {
                    hadFailure = true;
                }
                recordFailure(source, target.getName(), count);
            }
            return result;
        }

        /**
         * Create target and queues children files
         */
        private TaskResult processItem(FileItem source, FileItem target) {
            notifyProgress(true);
            if (source.isDirectory()) {
                // A folder moves in one call only when in-place moving is allowed and the target
                // does not exist; otherwise its target is created and its children are handled in
                // later passes.
                if (canMoveFileInPlace(source, target)) {
                    return moveFolder(source, target, this);
                } else {
                    try {
                        createTargetFolder(source, target);
                        return TaskResult.SUCCESS;
                    } catch (FileSystemException e) {
                        e.printStackTrace();
                        int count = countSubtreeItems(source.getPath());
                        if (count == 0) {
                            hadFailure = true;
                        }
                        recordFailure(source, target.getName(), count);
                    }
                    return TaskResult.FAILURE;
                }
            } else {
                // Files always go through copyFile, which itself chooses between move and copy.
                return copyFile(source, target, this);
            }
        }

    }

    /**
     * Concludes when both queues are empty or not yet created, logging a mismatch between total
     * and done bytes; otherwise starts another CopyTask run.
     */
    private void completeOrContinue() {
        if ((pendingFiles == null || pendingFiles.isEmpty()) &&
                (pendingFolders == null || pendingFolders.isEmpty())) {
            notifyProgress(true);
            if (getProgress().getTotalBytes() != getProgress().getDoneBytes()) {
                LOG.severe("Total : " + getProgress().getTotalBytes()
                        + " != Progress : " + getProgress().getDoneBytes());
            }
            conclude();
            return;
        }
        copyTask = new CopyTask();
        copyTask.execute();
    }

    @Override
    public int getOperationType() {
        // 1 for a move, 0 for a copy.
        if (move) {
            return 1;
        }
        return 0;
    }

    @Override
    public String getSummary() {
        if (move) {
            return getContext().getString(R.string.progress_moving);
        } else {
            return getContext().getString(R.string.progress_copying);
        }
    }

    @Override
    public void onBeforeResult() {
        // Sends one analytics event with operation, result, both location labels and the total
        // count as value.
        String operation = move ? "file_move" : "file_copy";
        String result = Analytics.AnalyticsUtil.getResultName(getResult());
        Analytics.EventBuilder event = Analytics.getInstance().newEvent("command", operation);
        event.addParam("result", result);
        event.addParam("src", sourceLabel);
        event.addParam("tgt", targetLabel);

        event.setValue(getProgress().getTotalCount());

        event.send();
    }

    @Override
    public String getSourceName() {
        // Builds the result message; a SUCCESS with no successful file out of a non-empty total
        // gives an empty message. Example: 3 moved sources give the plural moved message with 3
        // and the target path.
        switch (getResult()) {
            case SUCCESS:
                if (getProgress().getSuccessCount() == 0 && getProgress().getTotalFiles() != 0) {
                    // nothing succeeded: show no "0 items" message
                    return "";
                }
                int itemCount = sourceFiles.size();
                if (itemCount == 1) {
                    String sourceName = sourceFiles.get(0).getName();
                    if (move) {
                        return getContext().getResources().getString(
                                R.string.msg_moved_single_item,
                                sourceName,
                                targetFile.getPath());
                    } else {
                        return getContext().getResources().getString(
                                R.string.msg_copied_single_item,
                                sourceName,
                                targetFile.getPath());
                    }
                } else {
                    if (move) {
                        return getContext().getResources().getQuantityString(
                                R.plurals.msg_moved_items_plurals,
                                itemCount,
                                itemCount,
                                targetFile.getPath());
                    } else {
                        return getContext().getResources().getQuantityString(
                                R.plurals.msg_copied_items_plurals,
                                itemCount,
                                itemCount,
                                targetFile.getPath());
                    }
                }
            case FAILURE:
                if (move) {
                    return getContext().getResources().getString(R.string.msg_move_failed);
                }
                return getContext().getResources().getString(R.string.msg_copy_failed);
            case CANCELLED:
                return getContext().getResources().getString(R.string.cancelled);
            default:
                return null;
        }
    }

    @Override
    public void onComplete() {
        // Balances the acquire calls made in the constructor.
        sourceLocation.release();
        targetLocation.release();
    }

    @Override
    public String getTitle() {
        return getTargetDisplay();
    }

    @Override
    public String getTargetName() {
        // Only a failure has text: the error text, flagged when the target location is SDCARD.
        switch (getResult()) {
            case SUCCESS:
                return "";
            case CANCELLED:
                return "";
            case FAILURE:
                boolean isExternalDestination =
                        (targetLocation.getLocation() == StorageLocation.SDCARD);
                return getErrorText(isExternalDestination);
            default:
                return "";
        }
    }

    @Override
    public String getSourcePath() {
        // Empty before any item was taken, otherwise the display path of the item being worked on.
        if (currentSource == null) {
            return "";
        } else {
            return currentSource.getDisplayPath();
        }
    }

    @Override
    public String getTargetPath() {
        if (currentTarget == null) {
            return "";
        } else {
            return currentTarget.getDisplayPath();
        }
    }

    private void setCurrentSource(FileItem source) {
        currentSource = source;
    }

    private void setCurrentTarget(FileItem target) {
        currentTarget = target;
    }

    private void setTopSource(FileItem source) {
        topSource = source;
    }

    private void setTopTarget(FileItem target) {
        topTarget = target;
    }

    private void pushRename(String sourcePath, String targetPath) {
        // The newest rename goes to the head, so findRenameTarget prefers the most recent matching
        // rename.
        renameStack.push(new PathPair(sourcePath, targetPath));
    }

}
