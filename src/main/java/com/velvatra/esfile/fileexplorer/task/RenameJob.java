/*
 * Renames a list of items on one file source, one by one on a background worker, pairing each item
 * with the new name at the same index. A rename that differs only in letter case goes through a
 * temporary name first. A failed step moves the item back from that temporary name. Each item is
 * tallied as a success or a failure in the progress stats, and the job ends as SUCCESS only when
 * every item was renamed. The source is acquired in the constructor and released in onComplete.
 */
package com.velvatra.esfile.fileexplorer.task;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;

import java.util.List;

public class RenameJob extends FileOperation {
    private FileSource source;
    private List<String> names;
    private List<FileItem> items;
    private FileItem currentItem;
    private String currentName;
    /**
     * Reset at the start of each run and set when any item's target name is taken. It makes the
     * failure message read "file exists" rather than the generic failure text.
     */
    private boolean targetExists;

    public RenameJob(Command.Callback callback, FileSource source, List<String> names, List<FileItem> items, RenameOperation.RenameMode mode) {
        super(callback);
        this.source = source;
        this.names = names;
        this.items = items;

        // Paired with release in onComplete, so the source stays held for the whole life of the
        // job.
        source.acquire();

        addItem(source.getStorageLocation());
    }

    private class RenameWorker extends BackgroundTask<Void, Void, Boolean> {
        public RenameWorker() {
            super(TaskPriority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // currentItem and currentName are left on the last item after the loop, and
            // getSourcePath and getTargetPath read them.
            targetExists = false;
            for (int i = 0; i < items.size(); i++) {
                currentItem = items.get(i);
                // names must hold an entry for each item, at the same index as that item.
                currentName = names.get(i);
                notifyProgress(true);
                if (renameItem(currentItem, currentName)) {
                    getProgress().addResult(OperationStats.Result.SUCCESS, 1);
                } else {
                    getProgress().addResult(OperationStats.Result.FAILURE, 1);
                    // Only the item's name is recorded, not its full path.
                    getProgress().addFailedPath(currentItem.getName());
                }
            }
            notifyProgress(true);
            return true;
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            notifyResult();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            conclude();
        }

        boolean renameItem(FileItem srcFile, String newName) {
            // Renaming to the same exact name counts as a success without touching the file
            // system.
            if (srcFile.getName().equals(newName)) {
                return true;
            }

            FileItem src = srcFile;
            FileItem dest;
            // Names that differ only in case may point to the same file on a case-insensitive file
            // system. Moving the item to a temp name first means the existence check below won't
            // find the item itself.
            if (PathUtils.isEqualIgnoreCase(srcFile.getName(), newName)) {
                // create temp filename, to deal with case insensitive file system
                try {
                    FileItem tmp = FileUtils.createTempFile(source, srcFile);
                    if (tmp == null) {
                        return false;
                    }
                    source.moveFile(srcFile, tmp, this, null);
                    // The item is fetched again at its temp path, so src now differs from srcFile
                    // and restoreOriginal knows to move it back.
                    src = source.getFile(tmp.getPath());
                    if (src == null) {
                        return false;
                    }
                } catch (FileSystemException e) {
                    handleException(e);
                    return false;
                } catch (UnknownFailureException e) {
                    return false;
                }
            }

            try {
                String path = PathUtils.joinPath(srcFile.getParentPath(), newName);
                dest = source.getFile(path);
                if (dest == null) {
                    restoreOriginal(src, srcFile);
                    return false;
                }

                // An existing target is never overwritten; the item fails and is moved back from
                // its temp name.
                if (dest.exists()) {
                    targetExists = true;
                    restoreOriginal(src, srcFile);
                    return false;
                }

                source.moveFile(src, dest, this, null);
                return true;
            } catch (FileSystemException e) {
                e.printStackTrace();
                handleException(e);
                restoreOriginal(src, srcFile);
                return false;
            } catch (UnknownFailureException e) {
                restoreOriginal(src, srcFile);
                return false;
            }
        }

        private void restoreOriginal(FileItem src, FileItem srcFile) {
            // src equals srcFile only when no temp move happened, so there is nothing to undo.
            if (src == srcFile) {
                return;
            }
            try {
                FileItem original = source.getFile(srcFile.getPath());
                if (original != null) {
                    source.moveFile(src, original, this, null);
                }
            } catch (Exception e) {
                // A failure to move the item back is only printed, so the item can be left under
                // its temp name.
                e.printStackTrace();
            }
        }
    }

    private RenameWorker worker;

    @Override
    protected void onAbort() {
        // When the worker is running, its cancel path reports the result through onCancelled.
        // Otherwise the result is reported here, so it is reported once either way.
        boolean isRunning = isRunning(worker);
        if (isRunning) {
            worker.cancel();
        }
        setResult(Command.Outcome.CANCELLED);
        cancel();

        if (!isRunning) {
            notifyResult();
        }
    }

    @Override
    protected void onConclude() {
        // totalFiles is items.size() from onLaunch, so SUCCESS requires every item to be renamed.
        if (getProgress().getTotalFiles() == getProgress().getSuccessCount()) {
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
        // Marking the stats finished at launch makes getSizeText return an empty string for the
        // whole rename.
        getProgress().setFinished(true);
        getProgress().setTotalFiles(items.size());
        start();
        worker = new RenameWorker();
        worker.execute();
    }

    @Override
    public void onBeforeResult() {
        // Sends one analytics event with the outcome and the storage location name.
        String result = Analytics.AnalyticsUtil.getResultName(getResult());
        Analytics.EventBuilder builder = Analytics.getInstance().newEvent("command", "file_rename");
        builder.addParam("result", result);
        builder.addParam("loc", source.getLocation().getName());
        builder.send();
    }

    @Override
    public void onComplete() {
        source.release();
    }

    @Override
    public String getTitle() {
        return getSourceDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.dialog_title_rename_file);
    }

    @Override
    public String getSourceName() {
        // Picks the result message from the outcome, and returns null for any outcome not listed.
        switch (getResult()) {
            case SUCCESS: {
                return getContext().getResources().getString(R.string.msg_rename_file_success);
            }
            case FAILURE: {
                if (targetExists) {
                    return getContext().getResources().getString(R.string.msg_file_exists);
                }
                return getContext().getResources().getString(R.string.msg_rename_file_failure);
            }
            case CANCELLED:
                return getContext().getResources().getString(R.string.cancelled);
        }
        return null;
    }

    @Override
    protected String getTargetName() {
        switch (getResult()) {
            case FAILURE:
                // The error text depends on whether the source is on the SD card location.
                return getErrorText(source.getLocation() == StorageLocation.SDCARD);
            default:
                return "";
        }
    }


    @Override
    public String getSourcePath() {
        // Empty until the worker has reached its first item.
        if (currentItem == null) {
            return "";
        }

        return currentItem.getPath();
    }

    @Override
    public String getTargetPath() {
        if (currentItem == null) {
            return "";
        }

        // Rebuilds the new path from the current item's parent folder and the name it is being
        // given.
        return PathUtils.joinPath(PathUtils.getParentPath(currentItem.getPath()), currentName);
    }

    @Override
    public int getOperationType() {
        return 8;
    }
}
