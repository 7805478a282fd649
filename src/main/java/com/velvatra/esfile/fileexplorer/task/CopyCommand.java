/*
 * Saves a list of shared items, either content URIs with asset descriptors or plain text, as files
 * in a destination folder of a FileSource. onLaunch starts PrepareTask, which queues each entry in
 * pending and adds its size and file count to the progress. Its onPostExecute starts the
 * operation, and continueOrFinish runs a CopyTask that pops entries and writes them one by one.
 * When a target already exists, CopyTask stops with an error code, showErrorDialog asks the user,
 * and the choice starts a new CopyTask in resume mode for the same entry. When pending is empty,
 * onConclude sets the outcome, and onComplete closes the descriptors and releases the source
 * acquired in the constructor.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.dialog.OverwriteDialog;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.ParcelFileStream;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.remote.SingleUseStreamSource;
import com.velvatra.esfile.fileexplorer.remote.InputStreamSource;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class CopyCommand extends FileOperation {

    private static final Logger LOG = FileLog.logFor(CopyCommand.class);

    /**
     * Holds its content in one of three forms: an asset descriptor for a uri, a bare uri that
     * cannot be opened, or in-memory bytes from text. Every constructor reduces the name to a
     * single non-empty path segment through ensureName.
     */
    public static class SourceEntry {
        public String mimeType;
        public String name;
        public Uri uri;
        public AssetFileDescriptor descriptor;
        public byte[] data;
        // cached length
        public Long size;

        /**
         * Creates an entry backed by an AssetFileDescriptor.
         */
        public SourceEntry(Uri uri, AssetFileDescriptor descriptor, String mimeType, String name, long size) {
            this(uri, mimeType, name);
            this.descriptor = descriptor;
            // UNKNOWN_LENGTH leaves size null, so getSize asks the descriptor again later.
            if (size != AssetFileDescriptor.UNKNOWN_LENGTH) {
                this.size = size;
            }
        }

        public SourceEntry(Uri uri, String mimeType, String name) {
            this.uri = uri;
            // A null type falls back to the generic binary type, and text entries get text/plain,
            // so getMimeType does not return null.
            if (mimeType == null) {
                this.mimeType = "application/octet-stream";
            } else {
                this.mimeType = mimeType;
            }
            this.name = name;

            ensureName();
        }

        public SourceEntry(String text, String name) {
            // The text is encoded with the platform default charset, so the size becomes the byte
            // count, not the character count.
            this.data = text.getBytes(Charset.defaultCharset());
            this.mimeType = "text/plain";
            this.name = name;

            ensureName();
        }

        private void ensureName() {
            // filename check , Filename should be a single path segment
            if (name != null) {
                // Example: "a/b/c.txt" becomes "c.txt", "dir/" becomes an empty name, and "dir/.."
                // becomes "..", which the next check then empties.
                int sep = name.lastIndexOf('/');
                if (sep >= 0) {
                    name = name.substring(sep + 1);
                }
                if (".".equals(name) || "..".equals(name)) {
                    name = "";
                }
            }
            // filename check , Filename should not be empty
            if (TextUtils.isEmpty(name)) {
                name = "unknown_shared_file";
                ErrorReport report = Reporter.newReport();
                report.message("Save filename empty");
                report.beginDetails();
                report.details(String.valueOf(uri) + " , " + mimeType);
                report.send();
            }
        }

        boolean isLengthUnknown() {
            // A negative declared length means the descriptor runs to the end of its file with no
            // known size. doCopy writes such entries through the parcel descriptor instead of
            // openStream.
            return descriptor != null && descriptor.getDeclaredLength() < 0;
        }

        void closeDescriptor() {
            if (descriptor != null) {
                try {
                    // Close failures are swallowed, so onComplete can go on closing the remaining
                    // entries.
                    descriptor.close();
                } catch (IOException e) {
                }
            }
        }

        String getName() {
            return name;
        }

        long getSize() {
            // The result is cached after the first call. A uri entry with a descriptor takes
            // getLength, a uri entry without one reports -1, and a text entry reports its byte
            // count. PrepareTask adds this value to the progress total.
            if (size != null) {
                return size;
            }

            if (uri != null) {
                // There is a descriptor but size is unknown.
                if (descriptor != null) {
                    size = descriptor.getLength();
                } else {
                    // unknown content
                    size = -1L;
                }
            } else {
                size = (long) data.length;
            }

            return size;
        }

        InputStream openStream(Context context) throws IOException {
            // The returned stream closes the descriptor when it is closed. A uri without a
            // descriptor cannot be read, and the resulting IOException is counted as a failure in
            // doCopy.
            if (descriptor != null) {
                return new AssetFileDescriptor.AutoCloseInputStream(descriptor);
            } else if (uri != null) {
                throw new IOException("no asset file descriptor");
            } else {
                return new ByteArrayInputStream(data);
            }
        }

        String getMimeType() {
            return mimeType;
        }

        ParcelFileDescriptor getParcelDescriptor() {
            // Returns null unless the declared length is unknown, which matches the one branch of
            // doCopy that calls this.
            if (isLengthUnknown()) {
                return descriptor.getParcelFileDescriptor();
            }
            return null;
        }

        String getDisplayPath() {
            if (uri != null) {
                return uri.getPath();
            }
            return name;
        }
    }

    /**
     * Queue of entries still to copy, filled by PrepareTask and popped by CopyTask. It stays null
     * until PrepareTask runs.
     */
    private LinkedList<SourceEntry> pending;
    private List<SourceEntry> sources;
    /**
     * The entry being copied. It is kept across the conflict dialog so that the resumed CopyTask
     * handles the same entry.
     */
    private SourceEntry current;
    private FileSource source;
    private FileItem destFolder;
    /**
     * Target file for current. A RENAME choice may replace it with a uniquely named file.
     */
    private FileItem currentFile;
    private PrepareTask prepareTask;
    private CopyTask copyTask;
    /**
     * Holds the destination storage location name for analytics, not a file path. The local
     * variable of the same name in CopyTask shadows it.
     */
    private String targetPath;
    private OverwriteDialog dialog;
    /**
     * Set from the dialog's apply-to-all choice. When true, later existing files reuse
     * conflictChoice without asking again.
     */
    private boolean overwriteAll;
    private ConflictAction conflictChoice;

    public CopyCommand(Command.Callback callback, Intent intent, List<SourceEntry> sources, FileSource source,
            FileItem dest) {
        super(callback);

        this.sources = sources;
        this.source = source;
        this.destFolder = dest;

        // Acquired here and released in onComplete, so the source stays usable for the whole
        // operation.
        source.acquire();
        addItem(this.source.getStorageLocation());
    }

    private String buildTargetPath(SourceEntry source) {
        String destPath = destFolder.getPath();
        // The target path is the folder path joined with the entry's sanitized name. An empty
        // folder path throws IllegalArgumentException, which CopyTask does not catch.
        if (TextUtils.isEmpty(destPath)) {
            throw new IllegalArgumentException();
        }
        return PathUtils.joinPath(destPath, source.getName());
    }

    private class PrepareTask extends BackgroundTask<Void, Void, Void> {

        public PrepareTask() {
            super(TaskPriority.NORMAL);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cancellation leaves the loop through an exception caught just below, so pending
            // keeps only the entries queued so far.
            pending = new LinkedList<SourceEntry>();
            try {
                for (SourceEntry src : sources) {
                    if (isCancelled()) {
                        throw new UnknownFailureException();
                    }
                    pending.offer(src);
                    long size = src.getSize();
                    // A size of -1 switches progress to count mode, and the -1 is still added to
                    // the total.
                    if (size == -1) {
                        getProgress().setCountMode(true);
                    }
                    getProgress().addTotalBytes(size);
                    getProgress().addFiles(1);
                }
            } catch (UnknownFailureException e) {
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            // Cancelled before any copying, so the result is reported here and continueOrFinish is
            // never reached.
            notifyResult();
        }

        @Override
        protected void onPostExecute(Void result) {
            // start runs once, after the totals are known and before the first CopyTask.
            CopyCommand.this.start();
            continueOrFinish();
        }

    }

    private void continueOrFinish() {
        // A mismatch between total and done bytes is only logged and does not change the outcome,
        // which onConclude decides from file counts.
        if (pending == null || pending.isEmpty()) {
            notifyProgress(true);
            if (getProgress().getTotalBytes() != getProgress().getDoneBytes()) {
                LOG.severe("Total : " + getProgress().getTotalBytes() + " != Progress : " + getProgress().getDoneBytes());
            }
            conclude();
        } else {
            // continue
            copyTask = new CopyTask();
            copyTask.execute();
        }
    }

    private class CopyTask extends BackgroundTask<Void, Void, Integer> {
        /**
         * When true, the first loop pass applies conflictChoice to current instead of popping a
         * new entry.
         */
        boolean resume;
        ConflictAction conflictChoice;

        public CopyTask() {
            this(false, ConflictAction.NORMAL);
        }

        public CopyTask(boolean resume, ConflictAction conflictChoice) {
            super(TaskPriority.NORMAL);
            this.resume = resume;
            this.conflictChoice = conflictChoice;
        }

        /**
         * SKIP counts the entry as skipped, OVERWRITE writes over the existing file, RENAME writes
         * to a unique name, and CANCEL aborts the whole command. NORMAL does nothing.
         */
        private void handleConflict(ConflictAction action) {
            switch (action) {
                case SKIP:
                    getProgress().addResult(OperationStats.Result.SKIPPED, 1);
                    break;
                case OVERWRITE:
                    copyEntry(false);
                    break;
                case RENAME:
                    copyEntry(true);
                    break;
                case CANCEL:
                    CopyCommand.this.abort();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Each pass handles one entry. The loop ends when pending empties or the task is
            // cancelled, or it returns 1 for an existing file or 2 for an existing folder so that
            // onPostExecute can ask the user.
            while (!isCancelled()) {
                if (resume) {
                    resume = false;
                    handleConflict(conflictChoice);
                } else {
                    current = pending.pop();
                    String targetPath = buildTargetPath(current);
                    Integer error = null;
                    FileSystemException firstFSE = null;

                    currentFile = null;
                    try {
                        currentFile = source.getFile(targetPath);
                    } catch (FileSystemException fse) {
                        firstFSE = fse;
                        fse.printStackTrace();
                    }

                    // fail to create / touch target file
                    if (currentFile == null) {
                        // A null file without an exception is still counted as one failure for
                        // this entry.
                        if (firstFSE != null) {
                            handleException(firstFSE);
                        }
                        getProgress().addResult(OperationStats.Result.FAILURE, 1);
                        getProgress().addFailedPath(current.getName());
                    } else {
                        notifyProgress(true);
                        // An existing folder always leads to the dialog, even with overwriteAll.
                        // An existing file leads to it only when no apply-to-all choice was made.
                        if (currentFile.exists()) {
                            if (currentFile.isDirectory()) {
                                // existing folder
                                error = 2;
                            } else {
                                if (overwriteAll) {
                                    handleConflict(conflictChoice);
                                } else {
                                    // existing file
                                    error = 1;
                                }
                            }
                        } else {
                            copyEntry(false);
                        }
                        // Returning here leaves current and currentFile set, so showErrorDialog
                        // can name the file and the resumed task can finish this entry.
                        if (error != null) {
                            return error;
                        }
                    }
                }
                // next pending or stop
                if (pending.isEmpty()) {
                    break;
                }
            }
            return 0;
        }

        @Override
        protected void onCancelled(Integer result) {
            notifyResult();
        }

        @Override
        protected void onPostExecute(Integer error) {
            // 0 goes to continueOrFinish, which concludes once pending is empty. Codes 1 and 2
            // open the conflict dialog.
            if (error == 0) {
                continueOrFinish();
            } else {
                showErrorDialog(error);
            }
        }

        void copyEntry(boolean sameDirectory) {
            doCopy(sameDirectory, CopyTask.this);
        }

        /**
         * Writes current into currentFile and records a SUCCESS or FAILURE result for it. Entries
         * of unknown length are streamed from their parcel descriptor and the others from
         * openStream. The stream source gets length -1, while writeFile gets the cached size.
         */
        private void doCopy(boolean renameForSamePath, CancelCheck cancelCheck) {
            boolean success = false;
            InputStreamSource stream = null;
            try {
                if (renameForSamePath) {
                    // Replaces the target with a unique file so the existing one is kept.
                    currentFile = source.getUniqueFile(currentFile, false);
                }

                notifyProgress(true);
                String mimeType = current.getMimeType();
                long fileSize = current.getSize();

                // use parcel descriptor
                if (current.isLengthUnknown()) {
                    stream = new ParcelFileStream(current.getParcelDescriptor());
                } else {
                    stream = new SingleUseStreamSource(current.openStream(getContext()), -1);
                }
                source.writeFile(currentFile, stream, mimeType, fileSize, null, true, cancelCheck,
                        new ProgressListener());
                success = true;
            } catch (SecurityException e) {
                e.printStackTrace();
                ErrorReport report = Reporter.newReport();
                report.severe();
                report.message("!! ClipboardSaveOperator SecurityException !!");
                report.exception(e);
                report.send();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (FileSystemException e) {
                handleException(e);
                e.printStackTrace();
            } catch (UnknownFailureException e) {
            } finally {
                // Closing in finally releases the input even when the write fails or is cancelled.
                if (stream != null) {
                    stream.close();
                }
            }

            if (success) {
                getProgress().addResult(OperationStats.Result.SUCCESS, 1);
            } else {
                getProgress().addResult(OperationStats.Result.FAILURE, 1);
                getProgress().addFailedPath(currentFile.getName());
            }
        }

    }

    /**
     * errCode 1 means an existing file and 2 an existing folder. isDirectory is always passed as
     * false, and apply-to-all is offered. The listener stores the choice and starts a resumed
     * CopyTask for the same entry, which then goes on with the rest of pending.
     */
    private void showErrorDialog(int errCode) {
        dialog = new OverwriteDialog();

        String fileName = currentFile.getName();
        Bundle args = new Bundle();
        args.putString("progressTypeString", getSummary());
        args.putString("fileName", fileName);
        args.putBoolean("isDirectory", false);
        args.putInt("errCode", errCode);
        args.putBoolean("applyToAll", true);
        args.putBoolean("directoryRename", false);

        dialog.setArguments(args);

        dialog.setChoiceListener(new OverwriteDialog.OverwriteChoiceListener() {
            @Override
            public void choose(ConflictAction choice, boolean applyToAll) {
                overwriteAll = applyToAll;
                conflictChoice = choice;
                copyTask = new CopyTask(true, choice);
                copyTask.execute();
            }
        });

        getCommandService().showDialog(this, dialog);
    }

    @Override
    protected void onAbort() {
        // cancelled records whether a running task will report through its own onCancelled. The
        // result is sent here only when no task was running, so it goes out once.
        boolean cancelled = false;
        if (isRunning(prepareTask)) {
            prepareTask.cancel();
            cancelled = true;
        }

        if (isRunning(copyTask)) {
            copyTask.cancel();
            cancelled = true;
        }

        if (dialog != null && dialog.isAdded()) {
            // A dialog that is added but not resumed is flagged to dismiss itself when it next
            // resumes.
            if (dialog.isResumed()) {
                dialog.dismiss();
            } else {
                dialog.setDismissOnResume(true);
            }
        }

        setResult(Command.Outcome.CANCELLED);
        cancel();

        if (!cancelled) {
            notifyResult();
        }
    }

    @Override
    protected void onConclude() {
        int success = getProgress().getSuccessCount();
        int skipped = getProgress().getSkippedCount();
        int total = getProgress().getTotalFiles();
        // Example: 5 files with 3 copied and 2 skipped give SUCCESS, while 3 copied, 1 skipped and
        // 1 failed give FAILURE.
        if (total == success + skipped) {
            setResult(Command.Outcome.SUCCESS);
        } else {
            setResult(Command.Outcome.FAILURE);
        }
        finish();
        notifyResult();
    }

    @Override
    public void onLaunch() {
        // The storage type name is kept for the analytics event sent in onBeforeResult.
        prepare();

        targetPath = destFolder.getLocation().getName();

        // make a list of files to be copied
        prepareTask = new PrepareTask();
        prepareTask.execute();
    }

    @Override
    public void onBeforeResult() {
        String outcome = Analytics.AnalyticsUtil.getResultName(getResult());
        Analytics.EventBuilder ev = Analytics.getInstance().newEvent("command", "file_save");
        ev.addParam("result", outcome);
        ev.addParam("tgt", targetPath);
        ev.setValue(getProgress().getTotalCount());
        ev.send();
    }

    @Override
    public void onComplete() {
        // Closes the descriptor of every entry, copied or not, then releases the source acquired
        // in the constructor.
        for (SourceEntry src : sources) {
            src.closeDescriptor();
        }
        source.release();
    }

    @Override
    public String getTitle() {
        return getTargetDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.progress_copying);
    }

    @Override
    public String getSourceName() {
        switch (getResult()) {
            case SUCCESS:
                // A success with files present but none copied means every entry was skipped, so
                // no message is shown.
                if (getProgress().getSuccessCount() == 0 && getProgress().getTotalFiles() != 0) {
                    return "";
                }
                // The count comes from the sources, not from the files actually copied, so skipped
                // entries are included.
                int totalCount = sources.size();
                switch (totalCount) {
                    case 1:
                        String sourceName = sources.get(0).getName();
                        return getContext().getResources().getString(R.string.msg_copied_single_item, sourceName,
                                destFolder.getPath());
                    default:
                        return getContext()
                                .getResources().getQuantityString(R.plurals.msg_copied_items_plurals, totalCount,
                                        totalCount, destFolder.getPath());
                }
            case FAILURE:
                return getContext().getResources().getString(R.string.msg_copy_failed);
            case CANCELLED:
                return getContext().getResources().getString(R.string.cancelled);
            default:
                return null;
        }
    }

    @Override
    public String getTargetName() {
        switch (getResult()) {
            case FAILURE:
                // The error text varies with whether the source is on the SD card location.
                return getErrorText(source.getLocation() == StorageLocation.SDCARD);
            default:
                return "";
        }
    }

    @Override
    public String getSourcePath() {
        if (current == null) {
            return "";
        }
        return current.getDisplayPath();
    }

    @Override
    public String getTargetPath() {
        if (currentFile == null) {
            return "";
        }
        return currentFile.getDisplayPath();
    }

    @Override
    public int getOperationType() {
        return 12;
    }
}
