/*
 * Downloads a list of remote files into their local copies on a background worker and reports the
 * result. The constructor acquires the file source and onComplete releases it, so the two bracket
 * the task's life. onLaunch sets the byte and file totals, then starts a DownloadWorker. The
 * worker walks the list, fetches each file unless its local copy is up to date, and records one
 * success or failure per file. When the worker ends, onConclude turns the counts into an outcome;
 * onAbort cancels the worker and marks the task CANCELLED.
 */
package com.velvatra.esfile.fileexplorer.task;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.util.List;

public class DownloadTask extends FileOperation {

    private DownloadWorker worker;
    private FileSource location;

    private List<FileItem> files;
    /**
     * Item being processed, set by the worker before each file. getSourcePath reads it and returns
     * an empty path until the first file starts.
     */
    FileItem currentFile;

    public DownloadTask(Command.Callback callback, FileSource location, List<FileItem> files) {
        super(callback);
        this.location = location;
        this.files = files;

        // Held until onComplete calls release; the source's storage location is added as the
        // task's item.
        location.acquire();
        addItem(this.location.getStorageLocation());
    }

    private class DownloadWorker extends BackgroundTask<Void, Void, Boolean> {
        public DownloadWorker() {
            super(TaskPriority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Each file that passes the cancel check gets exactly one result. The early continue
            // paths record their own, and the others fall through to the count at the end of the
            // loop. Files left over when the worker is cancelled get none.
            for (FileItem fileEntry: files) {
                if (isCancelled()) {
                    return false;
                }

                currentFile = fileEntry;

                notifyProgress(true);


                boolean success = false;
                try {


                    FileItem remoteFile;

                    // The entry is looked up again on the source to get its current state. If that
                    // lookup throws, the entry passed in is used as is.
                    try {
                        remoteFile = location.getFile(fileEntry.getPath());
                    } catch (FileSystemException e) {
                        remoteFile = fileEntry;
                    }

                    // A missing remote file sets an error code and counts as a failure, without an
                    // error report.
                    if(!remoteFile.exists()) {
                        setErrorCode(20);
                        getProgress().addResult(OperationStats.Result.FAILURE, 1);
                        continue;
                    }

                    // Directories are never downloaded: each one sends an error report with the
                    // location and the entry's directory flag, and counts as a failure.
                    if(remoteFile.isDirectory()) {
                        ErrorReport report = Reporter.getInstance();
                        report.begin();
                        report.setTitle("DOWNLOAD DIRECTORY ERROR");
                        report.setDetail("location:" + fileEntry.getLocation().getName() + ",dir:" + fileEntry.isDirectory());
                        report.send();

                        getProgress().addResult(OperationStats.Result.FAILURE, 1);
                        continue;
                    }


                    File destination = remoteFile.getFile();
                    // When the local copy is already up to date, the download is skipped. The file
                    // counts as a success and its local length is added to the done bytes, so
                    // skipped files still advance byte progress.
                    if(FileUtils.isFileUpToDate(destination, remoteFile)) {
                        getProgress().addResult(OperationStats.Result.SUCCESS, 1);
                        getProgress().addDoneBytes(destination.length());
                        continue;
                    }
                    // Passes this worker and a ProgressListener to the download. Afterwards the
                    // false ownerOnly argument makes the local file readable and writable for
                    // every user, not just the owner.
                    location.download(remoteFile, destination, this, new ProgressListener());
                    destination.setReadable(true, false);
                    destination.setWritable(true, false);
                    success = true;



                } catch (UnknownFailureException e) {
                    // counted as a failure below, without a report
                } catch (FileSystemException e) {
                    // Both branches send a report with the exception and the location name. A
                    // non-zero value from handleException only selects the "known reason" message.
                    boolean handle = handleException(e) != 0;
                    if(handle) {
                        ErrorReport report = Reporter.getInstance();
                        report.begin();
                        report.setMessage("DOWNLOAD FAILED KNOWN REASON");
                        report.setException(e);
                        report.setDetail("location:" + fileEntry.getLocation().getName() );
                        report.send();
                    }else {

                        ErrorReport report = Reporter.getInstance();
                        report.begin();
                        report.setMessage("DOWNLOAD FAILED");
                        report.setException(e);
                        report.setDetail("location:" + fileEntry.getLocation().getName() );
                        report.send();
                    }
                }

                if (success) {
                    getProgress().addResult(OperationStats.Result.SUCCESS, 1);
                } else {
                    getProgress().addResult(OperationStats.Result.FAILURE, 1);
                }
            }

            // One last progress update after the loop, so the final counts are reported.
            notifyProgress(true);

            // Returns true even when some files failed. The outcome is decided in onConclude from
            // the counts.
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {

                conclude();

        }

        @Override
        protected void onCancelled(Boolean result) {
            // Skips conclude, so the CANCELLED outcome set in onAbort is the one that gets
            // delivered.
            notifyResult();
        }
    }

    @Override
    protected void onAbort() {
        boolean isRunning = false;

        // A running worker is cancelled, and its onCancelled calls notifyResult. When no worker
        // runs, the result is sent below, so it goes out once either way.
        if(isRunning(worker)) {
            worker.cancel();
            isRunning = true;
        }
        setResult(Command.Outcome.CANCELLED);
        cancel();
        if(!isRunning) {
            // there was no running task. we should notify cancel immediately
            notifyResult();
        }
    }

    @Override
    protected void onConclude() {
        // SUCCESS only when the success count equals the total count. For example, five files with
        // one directory among them give four successes and so FAILURE.
        if (getProgress().getTotalCount() == getProgress().getSuccessCount()) {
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
        // Byte totals use the sizes reported by the entries passed in, not the freshly looked-up
        // remote files.
        for (FileItem fileEntry: files) {

            getProgress().addTotalBytes(fileEntry.getSize());
        }
        getProgress().setTotalFiles(files.size());
        start();
        worker = new DownloadWorker();
        worker.execute();
    }

    @Override
    public void onBeforeResult() {
        // Sends one analytics event with the outcome name and the source's location name.
        Command.Outcome outcome = getResult();
        String result = Analytics.AnalyticsUtil.getResultName(outcome);

        Analytics.EventBuilder builder = Analytics.getInstance()
                .newEvent("command", "file_download");
        builder.addParam("result", result);
        builder.addParam("loc", location.getLocation().getName());
        builder.send();
    }

    @Override
    public void onComplete() {
        location.release();
    }

    @Override
    public String getTitle() {
        return getSourceDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.progress_downloading);
    }

    @Override
    public String getSourcePath(){
        if(currentFile == null){
            return "";
        }else{
            return currentFile.getPath();
        }
    }


    @Override
    public int getOperationType() {
        return 4;
    }

    @Override
    public String getTargetPath(){
            return "";
    }

    @Override
    public String getSourceName()  {
        // Returns a fixed message for each of the three outcomes; any other outcome yields null.
        switch(getResult()) {
            case SUCCESS:
                return getContext().getResources().getString(R.string.msg_download_complete);
            case FAILURE:
                return getContext().getResources().getString(R.string.msg_download_failed);
            case CANCELLED:
                return getContext().getResources().getString(R.string.cancelled);
        }
        return null;
    }

    @Override
    protected String getTargetName() {

        // Only FAILURE produces text, from getErrorText(false); every other outcome gives an empty
        // string.
        switch(getResult()) {
            case FAILURE: {

                return getErrorText(false);
            }
        }
        return "";
    }
}
