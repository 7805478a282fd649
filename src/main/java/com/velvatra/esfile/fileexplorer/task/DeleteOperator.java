/*
 * Deletes a list of items on a background task and reports progress and outcome through the
 * FileOperation base. The constructor acquires the listing and onComplete releases it. onLaunch
 * sets progress totals and starts DeleteTask. For each item, DeleteTask either deletes the item as
 * one list entry or walks it depth-first, then deletes the index file at the same position. After
 * the loop it may clean the recycle-bin index. onConclude sets SUCCESS or FAILURE by comparing the
 * success count with the expected total. onAbort cancels and sets CANCELLED, and onBeforeResult
 * sends an analytics event.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;
import com.velvatra.esfile.fileexplorer.remote.RecycleBin;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * The plain, non-recycling delete task, including deletes inside the recycle bin itself.
 */
public class DeleteOperator extends FileOperation {

    static final Logger L = Logger.getLogger("FileManager.DeleteOperator");

    private FileSource listing;
    private List<FileItem> files;
    /**
     * May be shorter than files; only positions below its size get an index-file delete.
     */
    private List<FileItem> indexFiles;
    private DeleteTask task;
    private int count;
    private long totalSize;
    /**
     * Read once from the listing. It chooses flat or recursive deletion and which total onConclude
     * compares against.
     */
    private boolean useFileList;
    /**
     * When true, the walk skips children that RecycleBin reports as being in the recycle bin.
     */
    private boolean skipRecycleItems;
    private boolean cleanIndex;
    /**
     * The item being processed, written on the background thread and shown by getTargetPath.
     */
    private FileItem currentFile = null;

    public DeleteOperator(Command.Callback callback,
                   FileSource listing, List<FileItem> files, List<FileItem> indexs,
                   int count, long totalSize, boolean skipRecycleItems, boolean cleanIndex) {
        super(callback);
        this.listing = listing;
        this.files = files;
        this.indexFiles = indexs;
        this.count = count;
        this.totalSize = totalSize;
        this.useFileList =  listing.usesFileList();
        this.skipRecycleItems = skipRecycleItems;
        this.cleanIndex = cleanIndex;
        // Paired with release in onComplete.
        this.listing.acquire();
        addItem(this.listing.getStorageLocation());
    }


    @Override
    protected void onAbort() {
        boolean pending = false;
        if (isRunning(task)) {
            task.cancel();
            pending = true;
        }
        setResult(Command.Outcome.CANCELLED);
        cancel();
        if (!pending) {
            notifyResult();
        }
    }

    @Override
    protected void onConclude() {
        boolean success;
        if (useFileList) {
            success = getProgress().getSuccessCount() == files.size();
        } else {
            success = getProgress().getSuccessCount() == count;
        }
        if (success) {
            setResult(Command.Outcome.SUCCESS);
        } else {
            setResult(Command.Outcome.FAILURE);
        }
        finish();
        notifyResult();
    }

    @Override
    public void onLaunch() {
        prepare();
        getProgress().setCountMode(true);
        if (useFileList) {
            getProgress().setTotalBytes(totalSize);
            getProgress().setTotalFiles(files.size());
        } else {
            getProgress().setTotalBytes(totalSize);
            getProgress().setTotalFiles(count);
        }
        start();
        task = new DeleteTask();
        task.execute();
    }

    private class DeleteTask extends BackgroundTask<Void, Void, Integer> {

        long lastUpdate;

        public DeleteTask() {
            super(BackgroundTask.TaskPriority.NORMAL);
        }


        @Override
        protected Integer doInBackground(Void... params) {
            int ret = 0;


            for (int i = 0; i < files.size(); ++i) {

                FileItem filename = files.get(i);
                if (isCancelled()) {
                    return ret;
                }

                currentFile = filename;
                if (useFileList) {
                    try {
                        // Flat mode records exactly one result per item, and a failure stores the
                        // item's name.
                        listing.delete(filename);
                        getProgress().addDoneBytes(filename.getSize());
                        getProgress().addResult(OperationStats.Result.SUCCESS, 1);
                    } catch (FileSystemException e) {
                        handleException(e);
                        getProgress().addResult(OperationStats.Result.FAILURE, 1);

                        getProgress().addFailedPath(filename.getName());
                    }
                } else {
                    try {
                        // Failures inside the walk are already recorded there. An escaping
                        // FileSystemException, such as from listing a folder, is recorded against
                        // currentFile. UnknownFailureException only signals cancellation, and the
                        // next loop check returns.
                        deleteRecursively(filename);
                    } catch (FileSystemException e) {
                        handleException(e);
                        getProgress().addResult(OperationStats.Result.FAILURE, 1);

                        getProgress().addFailedPath(currentFile.getName());
                    } catch (UnknownFailureException e) {
                    }
                }
                // Forced progress update after each top-level item, besides the throttled ones
                // inside the walk.
                notifyProgress(true);

                // The index file is deleted whether or not the item itself was deleted. A failure
                // here is only reported and does not touch the progress counts.
                if (i < indexFiles.size() ) {

                    try {
                        listing.delete(indexFiles.get(i));
                    } catch (FileSystemException e) {
                        ErrorReport report = Reporter.newReport();
                        report.markError();
                        report.setMessage("INDEX FILE DELETE FAILED");
                        report.send();
                    }
                }
            }
            // clean up

            if (cleanIndex) {
                // check whether any failure
                if (getProgress().getFailureCount() == 0 && !isCancelled()) {
                    common.debug.Assert.assertTrue(listing.getStorageLocation().getType() == StorageLocation.RECYCLE_BIN);
                    RecycleBin.cleanup(listing.getStorageLocation());
                }

            }

            return ret;
        }


        /**
         * Uses an explicit stack instead of recursion. Example: folder D holding a and b: pop D,
         * mark it visited, push D, a and b; delete b, then a, then D on its second pop. It returns
         * false on the first failed delete and leaves the rest unvisited; the caller ignores the
         * return value.
         */
        private boolean deleteRecursively(FileItem filename) throws FileSystemException, UnknownFailureException {

            final Stack<DeleteEntry> queue = new Stack<DeleteEntry>();

            queue.push(new DeleteEntry(filename));

            while (queue.size() > 0) {
                if (isCancelled()) {
                    throw new UnknownFailureException();
                }

                DeleteEntry entry = queue.pop();
                FileItem item = entry.file;
                currentFile = item;

                if (item.isDirectory()) {

                    // children go first; the directory itself is deleted on its second visit
                    if (!entry.visited) {
                        entry.visited = true;
                        queue.push(entry);
                        List<FileItem> items = listing.listFiles(item);
                        if (items != null && items.size() > 0) {
                            for (FileItem subItem: items) {
                                if (skipRecycleItems && RecycleBin.isInRecycleBin(subItem)) {
                                    continue;
                                }
                                queue.push(new DeleteEntry(subItem));
                            }
                        }
                    } else {
                        // A folder that cannot be deleted ends the walk without adding a progress
                        // result.
                        try {
                            listing.delete(item);
                        } catch (FileSystemException e) {
                            return false;
                        }
                    }
                } else {
                    // one single file item
                    long bytes = item.getSize();
                    try {

                        listing.delete(item);
                        getProgress().addDoneBytes(bytes);
                        getProgress().addResult(OperationStats.Result.SUCCESS, 1);

                    } catch (FileSystemException e) {
                        // innerFailure turns true when the file is gone despite the exception, and
                        // the delete then counts as a success. If the re-check itself throws, the
                        // item counts as still there and is a failure.
                        boolean innerFailure = false;
                        try {
                            FileItem itemInner = listing.getFile(item.getPath());
                            innerFailure = !itemInner.exists();
                        } catch (FileSystemException e2) {
                        }

                        if (!innerFailure) {
                            int errorCode = handleException(e);
                            // Extra error reports are sent only for virtual entries on Lollipop or
                            // later. The detail is the location name plus the base location.
                            if (FileUtils.isVirtualEntry(item) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                LocalFileInfo info = (LocalFileInfo)item;
                                String lo = item.getLocation().getName();
                                lo = lo + ",base:"+(info.getBaseLocation()==null?"null":info.getBaseLocation().toString());

                                // errors with a known cause are reported without the exception
                                if (errorCode == 10
                                        || errorCode == 50
                                        || errorCode == 60
                                        || errorCode == 40
                                        || errorCode == 100
                                        || errorCode == 90
                                        || errorCode == 30) {

                                    ErrorReport report = Reporter.newReport();
                                    report.markError();
                                    report.setEvent("DELETE FAILED HAS KNOWN REASON");
                                    report.setDetail(lo + ","+errorCode);
                                    report.send();
                                } else {
                                    ErrorReport report = Reporter.newReport();
                                    report.markError();
                                    report.setEvent("DELETE FAILED!");
                                    report.setException(e);
                                    report.setDetail(lo);
                                    report.send();
                                }

                            }
                            // One failure and the failed name are recorded, and the walk stops.
                            getProgress().addResult(OperationStats.Result.FAILURE, 1);

                            getProgress().addFailedPath(item.getName());
                            return false;
                        } else {
                            // mark as success
                            if (FileUtils.isVirtualEntry(item) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ErrorReport report = Reporter.newReport();
                                report.markError();
                                report.setEvent("DELETE NOT EXIST!");
                                report.setException(e);
                                LocalFileInfo info = (LocalFileInfo)item;
                                report.setDetail(info.getBaseLocation()==null?"null":info.getBaseLocation().toString());
                                report.send();
                            }
                            getProgress().addDoneBytes(bytes);
                            getProgress().addResult(OperationStats.Result.SUCCESS, 1);
                        }


                    }

                }



                // Progress is sent at most once per 100 ms. lastUpdate starts at 0, so the first
                // check sends.
                long now = SystemClock.uptimeMillis();
                if (now - lastUpdate >= 100) {
                    lastUpdate = now;
                    notifyProgress(false);
                }
            }


            return true;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            conclude();
        }

        @Override
        protected void onCancelled(Integer integer) {
            notifyResult();
        }
    }

    @Override
    public void onBeforeResult() {
        String result = Analytics.AnalyticsUtil.getResultName(getResult());

        Analytics.EventBuilder builder = Analytics.getInstance()
                .newEvent("command", "file_delete");

        builder.addParam("result", result);


        builder.addParam("loc", listing.getLocation().getName());

        builder.setValue(getProgress().getTotalCount());

        builder.send();
    }

    @Override
    public void onComplete() {
        listing.release();
    }

    @Override
    public String getTitle() {
        return getTargetDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.progress_deleting);
    }


    @Override
    public String getSourceName() {
        String message;
        switch (getResult()) {
            case SUCCESS :
                int size = files.size();
                if (size == 1) {
                    String filename = files.get(0).getName();
                    message = getContext().getResources().getString(
                            R.string.msg_deleted_single_item, filename);
                } else {
                    Resources resources = getContext().getResources();
                    message = resources.getQuantityString(
                            R.plurals.msg_deleted_items_plurals, size, size);
                }
                break;
            case FAILURE :
                message = getContext().getString(R.string.msg_delete_failed);
                break;
            case CANCELLED :
                message = getContext().getString(R.string.cancelled);
                break;
            default : return null;
        }
        return message;
    }

    @Override
    protected String getTargetName() {
        String message;
        switch (getResult()) {
            case FAILURE : message = getErrorText(listing.getLocation() == StorageLocation.SDCARD);
                break;
            default : return "";
        }
        return message;
    }

    @Override
    public String getTargetPath() {
        // Stays empty until the task has touched an item.
        if (currentFile == null) {
            return "";
        }
        return currentFile.getDisplayPath();
    }

    @Override
    public int getOperationType() {
        return 7;
    }


    @Override
    public String getSourcePath() {
        return "";
    }

    /**
     * One stack slot of the walk. visited marks a folder whose children have already been pushed,
     * so its next pop deletes it.
     */
    static class DeleteEntry {
        boolean visited;
        FileItem file;

        DeleteEntry(FileItem file) {
            this.file = file;
            this.visited = false;
        }
    }
}
