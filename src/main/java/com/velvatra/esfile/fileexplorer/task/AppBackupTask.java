/*
 * Backs up a list of installed apps by copying each app's APK file to a backup path, in two
 * background passes. onLaunch starts a size pass that adds each APK's length and one file per app
 * to the shared progress, then calls start and launches the copy pass. The copy pass works through
 * the list on a system file source, records one success or failure per app, then pushes final
 * progress and concludes. onConclude reports success only when every counted file succeeded.
 * onAbort cancels whichever pass is running, and the result is reported either by that pass's
 * onCancelled or by onAbort itself.
 */
package com.velvatra.esfile.fileexplorer.task;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.pkginfo.AppInfoHelper;
import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;

import java.io.File;
import java.util.List;

public class AppBackupTask extends FileOperation {
    /**
     * Apps to back up; its size also picks the singular or plural success message.
     */
    private List<AppItem> items2;

    /**
     * Set by the copy loop on the background thread and read by getTitle; it is null until the
     * first app starts, so the title is empty.
     */
    private AppItem currentItem;

    /**
     * Both passes are kept in fields so onAbort can find and cancel whichever one is running.
     */
    private CopyTask copyTask;
    private SizeCheckTask sizeTask;

    public AppBackupTask(Command.Callback callback, List<AppItem> appItems) {
        super(callback);
        items2 = appItems;

        addItem(StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.APP, 0));
    }

    @Override
    protected void onAbort() {
        boolean callNotify = false;

        if (isRunning(sizeTask)) {
            sizeTask.cancel();
            callNotify = true;
        }

        if (isRunning(copyTask)) {
            copyTask.cancel();
            callNotify = true;
        }

        // The result is set before any notification, so whichever path calls notifyResult reports
        // CANCELLED.
        setResult(Command.Outcome.CANCELLED);
        cancel();

        // running subtasks report back through their own cancel callbacks
        if (!callNotify) {
            notifyResult();
        }
    }

    @Override
    protected void onConclude() {
        // SizeCheckTask adds one file per app, so with 3 apps of which 2 copy successfully, 3 != 2
        // and the result is FAILURE.
        final int successCount = getProgress().getSuccessCount();

        if (getProgress().getTotalFiles() == successCount) {
            setResult(Command.Outcome.SUCCESS);
        } else {
            setResult(Command.Outcome.FAILURE);
        }

        // The operation is finished before listeners are told the result.
        this.finish();

        notifyResult();
    }

    @Override
    public void onLaunch() {
        prepare();
        sizeTask = new SizeCheckTask();
        sizeTask.execute();
    }

    @Override
    public String getTitle() {
        // Shows the app currently being copied, or an empty title before the copy loop starts.
        return currentItem == null ? "" : currentItem.getLabel();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.title_backup);
    }

    @Override
    public String getSourcePath() {
        return "";
    }

    @Override
    public String getSourceName() {
        // With one app backed up this yields the singular message with "/backups/apps"; any result
        // other than SUCCESS, FAILURE or CANCELLED yields null.
        switch (getResult()) {
            case SUCCESS:
                if (items2.size() == 1) {
                    return getContext().getResources().getString(
                            R.string.msg_backed_up_one,
                            "/backups/apps"
                    );
                } else {
                    return getContext().getResources().getString(
                            R.string.msg_backed_up,
                            "/backups/apps"
                    );
                }
            case FAILURE:
                return getContext().getResources().getString(R.string.msg_backup_failed);
            case CANCELLED:
                return getContext().getResources().getString(R.string.cancelled);
            default:
                return null;
        }
    }

    @Override
    public String getTargetPath() {
        return "";
    }

    @Override
    public String getTargetName() {
        switch (getResult()) {
            case FAILURE:
                return getErrorText(false);
            default:
                return "";
        }
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onBeforeResult() {
        Analytics.EventBuilder event = Analytics.getInstance().newEvent("command", "app_backup");
        String result = Analytics.AnalyticsUtil.getResultName(getResult());

        event.addParam("result", result);
        // The event value is the progress total count gathered during the run.
        event.setValue(getProgress().getTotalCount());
        event.send();
    }

    @Override
    public int getOperationType() {
        return 11;
    }

    /**
     * Fills in progress totals before any copying, so progress can be shown against known sizes;
     * it always returns TRUE.
     */
    private class SizeCheckTask extends BackgroundTask<Void, Void, Boolean> {
        public SizeCheckTask() {
            super(BackgroundTask.TaskPriority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            for (AppItem item : items2) {
                // File.length gives 0 for a missing APK, so such an app adds no bytes but is still
                // counted as a file.
                getProgress().addTotalBytes(item.getApkFile().length());
                getProgress().addFiles(1);
            }

            return Boolean.TRUE;
        }

        @Override
        protected void onCancelled(Boolean result) {
            notifyResult();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // start runs only after the totals are in place, and only then does the copy pass
            // begin.
            start();
            copyTask = new CopyTask();
            copyTask.execute();
        }
    }

    private class CopyTask extends BackgroundTask<Void, Void, Integer> {
        public CopyTask() {
            super(BackgroundTask.TaskPriority.NORMAL);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            final AppInfoHelper helper = AppInfoHelper.getInstance(getContext());
            final FileSource fs;
            boolean copySucceeded;

            // The system file source is acquired once for the whole loop and released after it;
            // helper.load runs before any backupFile lookup.
            fs = FileHelperFactory.getHelper(com.velvatra.esfile.fileexplorer.StorageLocation.SYSTEM, 0);
            fs.acquire();
            helper.load();
            for (AppItem appItem : items2) {
                // Cancellation is checked once per app, before that app's copy starts.
                if (isCancelled()) {
                    break;
                }

                copySucceeded = false;
                currentItem = appItem;
                final File backupDir = helper.backupFile(appItem);

                final File dest = appItem.getApkFile();
                try {
                    FileItem srcItem;
                    FileItem destitem;
                    // Despite the names, srcItem is the backup location and destitem is the
                    // installed APK; the APK item is passed to copyFile first.
                    srcItem = fs.getFile(backupDir.getAbsolutePath());
                    destitem = fs.getFile(dest.getAbsolutePath());
                    // replace an older backup of the same app
                    if (srcItem.exists()) {
                        fs.delete(srcItem);
                        // Fetched again after the delete so the copy gets an item for the
                        // now-empty backup path.
                        srcItem = fs.getFile(backupDir.getAbsolutePath());
                    }

                    fs.copyFile(destitem, fs, srcItem, false, false, this, AppBackupTask.this.new ProgressListener());
                    copySucceeded = true;
                } catch (FileSystemException e) {
                    // A FileSystemException goes through handleException, while an
                    // UnknownFailureException is only counted as a failure.
                    handleException(e);
                    e.printStackTrace();

                }catch (UnknownFailureException e) {
                    // counted as a failure below
                }

                // Each processed app adds exactly one SUCCESS or FAILURE, which onConclude
                // compares against the file count; failed apps are listed by label.
                if (copySucceeded) {
                    getProgress().addResult(OperationStats.Result.SUCCESS, 1);
                } else {
                    getProgress().addResult(OperationStats.Result.FAILURE, 1);
                    getProgress().addFailedPath(currentItem.getLabel());
                }
            }


            // Also reached when the loop breaks on cancellation.
            fs.release();
            // onPostExecute does not read this value.
            return 0;
        }

        @Override
        protected void onCancelled(Integer result) {
            notifyResult();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Final progress is pushed before conclude.
            notifyProgress(true);
            conclude();
        }
    }
}
