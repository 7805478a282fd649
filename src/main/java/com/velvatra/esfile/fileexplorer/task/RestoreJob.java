/*
 * Restores recycle-bin entries to their original paths on a background worker. The entries are
 * sorted, queued, and restored one at a time. When an entry hits a name conflict or a retryable
 * error, the worker stops and an overwrite dialog is shown. The user's choice starts a new worker
 * that settles that entry and then drains the rest of the queue. The progress stats count the
 * entries as successes, failures or skips, and onConclude turns these counts into the outcome. The
 * source is acquired in the constructor and released in onComplete.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.os.Bundle;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.dialog.OverwriteDialog;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.RetryableException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileList;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.remote.RecycleBin;
import com.velvatra.esfile.fileexplorer.remote.RecycleBinFileInfo;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RestoreJob extends FileOperation {
    private List<RecycleBinFileInfo> items;
    private FileSource source;

    OverwriteDialog overwriteDialog;

    public RestoreJob(Command.Callback callback, FileSource source, List<FileItem> items) {
        super(callback);
        this.source = source;
        source.acquire();

        this.items = new ArrayList<>();
        // Entries are sorted before queuing, so restore order and items.get(0) follow that sort.
        // Each item must be a RecycleBinFileInfo for the cast to hold.
        for (FileItem item : FileUtils.sortFiles(items, FileList.create("DateUpNoSeparate"))) {
            this.items.add((RecycleBinFileInfo) item);
            // The sizes are summed once here and handed to the stats as totalBytes in onLaunch.
            totalSize += item.getSize();
        }

        addItem(source.getStorageLocation());
    }

    private long totalSize;
    /**
     * Filled in onLaunch and drained by workers. When a worker stops on a conflict, it leaves the
     * remaining items queued for the next worker.
     */
    private ConcurrentLinkedQueue<RecycleBinFileInfo> pendingItems = new ConcurrentLinkedQueue<RecycleBinFileInfo>();
    private RecycleBinFileInfo currentItem;
    /**
     * originalFile and indexFile are kept only to show date and size details in the conflict
     * dialog; both are null when the lookup fails.
     */
    private FileItem originalFile;
    private FileItem indexFile;

    private class RestoreWorker extends BackgroundTask<Void, Void, Integer> {
        boolean resumeFromDialog;
        ConflictAction action;

        public RestoreWorker(boolean resume, ConflictAction action) {
            super(TaskPriority.NORMAL);
            resumeFromDialog = resume;
            this.action = action;
        }

        // returns 0 when done, 1 on a name conflict, 2 on a retryable failure
        int restoreItem(RecycleBinFileInfo item, ConflictAction action) {
            // currentItem is kept across workers so a resumed worker can settle the same entry the
            // dialog was about.
            currentItem = item;
            originalFile = null;
            indexFile = null;
            try {
                RecycleBin.restoreFile(source, item, action, this);
                getProgress().addDoneBytes(item.getSize());
                getProgress().addResult(OperationStats.Result.SUCCESS, 1);
            } catch (RetryableException e) {
                if (e.getRetryable()) {
                    // A retryable error returns before anything is counted, and the entry has
                    // already left the queue, so only the dialog's resume path handles it again.
                    return 2;
                }
                try {
                    originalFile = source.getFile(item.getOriginalPath());
                    indexFile = source.getFile(item.getIndexName());
                } catch (FileSystemException ignore) {
                    originalFile = null;
                    indexFile = null;
                }
                // A non-retryable RetryableException is treated as a name conflict. It returns 1
                // so the dialog can offer overwrite, rename or skip.
                return 1;
            } catch (FileSystemException | UnknownFailureException e) {
                // Other failures are counted and the loop moves on, so one bad entry does not stop
                // the rest.
                getProgress().addResult(OperationStats.Result.FAILURE, 1);
                getProgress().addFailedPath(item.getName());
            }
            notifyProgress(true);

            return 0;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (resumeFromDialog) {
                // A non-zero result while settling the dialog's entry is only reported with its
                // code; the loop still goes on with the queue.
                int ret = resolveConflict(currentItem, action);
                if (ret != 0) {
                    final ErrorReport report = Reporter.getInstance();
                    report.setMessage("PROCCED OVERWRITE RECYCLE BIN ERROR");
                    report.setErrorCode(ret);
                    report.send();
                }
            }

            // restore remaining items
            while (true) {
                // The queue is checked before cancellation, so an empty queue finishes normally
                // even after a cancel.
                if (pendingItems.isEmpty()) {
                    break;
                }

                if (isCancelled()) {
                    return 0;
                }

                int ret = restoreItem(pendingItems.remove(), FileOperation.ConflictAction.NORMAL);
                if (ret != 0) {
                    return ret;
                }
            }
            return 0;
        }

        @Override
        protected void onCancelled(Integer result) {
            notifyResult();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 0 means the queue is drained; any other code is the conflict or retry code for
            // currentItem, passed on to the dialog.
            if (result == 0) {
                conclude();
            } else {
                showOverwriteDialog(currentItem.isDirectory(), result);
            }
        }

        int resolveConflict(RecycleBinFileInfo item, FileOperation.ConflictAction action) {
            int ret = 0;
            switch (action) {
                // NORMAL counts nothing, so onConclude treats the item as not done.
                case NORMAL:
                    break;
                case OVERWRITE:
                    // OVERWRITE and RENAME try the same entry again with that action, so its
                    // result can again be 1 or 2 and lead to another dialog.
                    ret = restoreItem(item, FileOperation.ConflictAction.OVERWRITE);
                    break;
                case RENAME:
                    ret = restoreItem(item, FileOperation.ConflictAction.RENAME);
                    break;
                case SKIP:
                    getProgress().addResult(OperationStats.Result.SKIPPED, 1);
                    break;
                // The item is counted as skipped after the job's abort() is called.
                case CANCEL:
                    RestoreJob.this.abort();
                    getProgress().addResult(OperationStats.Result.SKIPPED, 1);
                    break;
            }

            return ret;
        }
    }

    private RestoreWorker worker;

    private void showOverwriteDialog(boolean isDirectory, int errCode) {
        overwriteDialog = new OverwriteDialog();
        Bundle args = new Bundle();
        args.putString("progressTypeString", getSummary());
        args.putString("fileName", getTitle());
        args.putBoolean("isDirectory", isDirectory);
        args.putInt("errCode", errCode);
        args.putBoolean("applyToAll", false);
        // The dialog is told this is a single choice, with applyToAll off.
        args.putBoolean("directoryRename", true);

        // File details are added only for a file conflict (code 1) where both the original file
        // and the index file were found. The index file is shown as the new one and the original
        // path as the old one.
        if (!isDirectory) {
            if (errCode == 1) {
                if (originalFile != null && indexFile != null) {
                    args.putLong("new_file_date", indexFile.getLastModified());
                    args.putLong("new_file_size", indexFile.getSize());
                    args.putLong("old_file_date", originalFile.getLastModified());
                    args.putLong("old_file_size", originalFile.getSize());
                }
            }
        }

        overwriteDialog.setArguments(args);
        overwriteDialog.setChoiceListener(new OverwriteDialog.OverwriteChoiceListener() {
            @Override
            public void choose(ConflictAction choice, boolean remember) {
                // Each choice starts a fresh worker that first settles currentItem with the chosen
                // action and then drains the queue.
                worker = new RestoreWorker(true, choice);
                worker.execute();
            }
        });

        getCommandService().showDialog(this, overwriteDialog);
    }

    @Override
    protected void onAbort() {
        boolean running = isRunning(worker);
        if (running) {
            worker.cancel();
        }

        // A dialog that is attached but not resumed can't be dismissed yet, so it is flagged to
        // dismiss itself when it resumes.
        if (overwriteDialog != null && overwriteDialog.isAdded()) {
            if (overwriteDialog.isResumed()) {
                overwriteDialog.dismiss();
            } else {
                overwriteDialog.setDismissOnResume(true);
            }
        }

        setResult(Command.Outcome.CANCELLED);
        // cancel all
        cancel();
        // When no worker is running, for example while the dialog is open, nothing else would
        // report the result, so it is reported here.
        if (!running) {
            notifyResult();
        }
    }

    @Override
    protected void onConclude() {
        // Skipped entries count as done. With 5 entries, 3 restored and 2 skipped give SUCCESS,
        // but one failure or one unsettled entry gives FAILURE.
        if (getProgress().getSuccessCount() + getProgress().getSkippedCount() == items.size()) {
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

        // Count mode drives the percent and speed, while totalBytes still feeds the size text.
        getProgress().setCountMode(true);
        getProgress().setTotalBytes(totalSize);
        getProgress().setTotalFiles(items.size());
        start();

        // The queue is filled after start(), and the first worker runs without a pending dialog
        // choice.
        pendingItems.addAll(items);
        worker = new RestoreWorker(false, ConflictAction.NORMAL);
        worker.execute();
    }

    @Override
    public void onBeforeResult() {
        String result = Analytics.AnalyticsUtil.getResultName(getResult());
        Analytics.EventBuilder builder = Analytics.getInstance().newEvent("command", "file_restore");
        builder.addParam("result", result);
        builder.addParam("loc", source.getLocation().getName());
        builder.setValue(getProgress().getTotalCount());
        builder.send();
    }

    @Override
    public void onComplete() {
        source.release();
    }

    @Override
    public String getTitle() {
        return getTargetDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.progress_restoring_from_recycle_bin);
    }

    @Override
    protected String getSourceName() {
        switch (getResult()) {
            case SUCCESS: {
                int success = getProgress().getSuccessCount();
                // A single success names the first entry in sorted order, which is the restored
                // one only when one entry was given.
                if (success == 1) {
                    String name = PathUtils.getFileNameChecked(items.get(0).getOriginalPath());
                    return getContext().getResources().getString(R.string.msg_restored_single_item, name);
                } else {
                    return getContext().getResources().getQuantityString(R.plurals.msg_restored_items_plurals, success, success);
                }
            }
            case FAILURE: {
                return getContext().getString(R.string.msg_restore_failed);
            }
            case CANCELLED:
                return getContext().getString(R.string.cancelled);
        }
        return null;
    }

    @Override
    protected String getTargetName() {
        return "";
    }

    @Override
    public String getSourcePath() {
        return "";
    }

    @Override
    public String getTargetPath() {
        if (currentItem == null) {
            return "";
        }

        return currentItem.getOriginalPath();
    }

    @Override
    public int getOperationType() {
        return 10;
    }
}
