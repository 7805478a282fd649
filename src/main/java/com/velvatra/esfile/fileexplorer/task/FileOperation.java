/*
 * Tracks one file task from launch to result on behalf of a CommandService. prepare, start, finish
 * and cancel set a TaskState and report to that service, while abort and conclude reach the
 * subclass hooks only until setResult marks the task done. Byte counts flow through
 * ProgressListener into the shared OperationStats and go to the service in throttled steps.
 * handleException turns a failure into an integer code and a detail message, and getErrorText
 * later turns these into user text. setCommandService must run before the state methods or
 * getContext, and notifyResult delivers the outcome to the callback once.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.errors.AccessDeniedException;
import com.velvatra.esfile.fileexplorer.errors.CauseOnlyException;
import com.velvatra.esfile.fileexplorer.errors.DetailedException;
import com.velvatra.esfile.fileexplorer.errors.EncryptionException;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.FileTooLargeException;
import com.velvatra.esfile.fileexplorer.errors.InvalidArgumentException;
import com.velvatra.esfile.fileexplorer.errors.NetworkException;
import com.velvatra.esfile.fileexplorer.errors.NoSpaceException;
import com.velvatra.esfile.fileexplorer.errors.ReadOnlyException;
import com.velvatra.esfile.fileexplorer.errors.ReasonException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;
import com.velvatra.esfile.fileexplorer.errors.WrappedFailureException;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.service.CommandService;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for a long-running file task. Lifecycle: launch (prepare, start, the work), then one of
 * finish (conclude is the normal end) or cancel (abort is the user's cancel request). setResult
 * marks the task done, and abort, conclude and notifyProgress do nothing after that.
 */
public abstract class FileOperation {
    /**
     * May be null; launch and notifyResult check it before each call.
     */
    final Command.Callback callback;
    /**
     * Codes step by ten and 0 means no code; errorCodeOf never returns ERROR_DELETE_FAILED or
     * ERROR_CREATE_FOLDER_FAILED, so only a setErrorCode call sets those two.
     */
    private static final int ERROR_NO_SPACE = 10;
    private static final int ERROR_FILE_NOT_FOUND = 20;
    private static final int ERROR_ACCESS_DENIED = 30;
    private static final int ERROR_INVALID_FILENAME = 40;
    private static final int ERROR_TARGET_FILE_SYSTEM = 50;
    private static final int ERROR_USB_DEVICE_REMOVED = 60;
    private static final int ERROR_FILE_TOO_LARGE = 70;
    private static final int ERROR_ENCRYPTION = 80;
    private static final int ERROR_DELETE_REASON = 90;
    private static final int ERROR_READ_ONLY = 100;
    private static final int ERROR_FILE_BUSY = 110;
    private static final int ERROR_NAME_NOT_ALLOWED = 120;
    private static final int ERROR_DELETE_FAILED = 130;
    private static final int ERROR_CREATE_FOLDER_FAILED = 140;
    /**
     * Stays null until handleException runs, and getErrorText then shows no detail line.
     */
    private String errorMessage;
    private int errorCode;
    private CommandService commandService;
    /**
     * notifyResult treats a result still UNDEFINED as a failure.
     */
    private Command.Outcome result = Command.Outcome.UNDEFINED;
    // set when the work is launched
    private boolean launched = false;
    /**
     * Set only by setResult and read by isDone and notifyProgress; finish does not set it.
     */
    private boolean finished = false;
    /**
     * Set at the end of notifyResult so a second call is reported instead of delivering the result
     * again.
     */
    private boolean notified = false;
    /**
     * Changed by prepare, start, finish and cancel, independently of the finished flag.
     */
    private TaskState state = TaskState.NONE;
    private ArrayList<StorageLocation> items = new ArrayList<StorageLocation>();
    final OperationStats progress = new OperationStats(this);
    public enum TaskState {
        NONE, PREPARED, STARTED, FINISHED, CANCELLED
    }

    // When new name colliding happens
    public enum ConflictAction {
        NORMAL, SKIP, RENAME, OVERWRITE, CANCEL
    }

    abstract public void onBeforeResult();

    abstract public void onLaunch();

    abstract public void onComplete();

    public FileOperation(Command.Callback callback) {
        this.callback = callback;
    }

    public void prepare() {
        state = TaskState.PREPARED;
        // commandService must be set first, or this call throws a NullPointerException.
        commandService.onOperationPrepared(this);
    }

    public void start() {
        // Timing starts before the service sees STARTED, so the first report already has a start
        // time.
        progress.markStart();
        state = TaskState.STARTED;
        commandService.onOperationStarted(this);
    }

    public final void abort() {
        // Once setResult has run, a cancel request no longer reaches onAbort.
        if (this.isDone()) return;
        onAbort();
    }

    abstract protected void onAbort();

    /**
     * Locks the same monitor as setResult, so no progress report begins after setResult has
     * returned.
     */
    public synchronized void notifyProgress(boolean force) {
        if (finished) return;
        commandService.onOperationProgress(this, force);
    }

    /**
     * Does not mark the task done; isDone stays false until setResult.
     */
    public void finish() {
        state = TaskState.FINISHED;
        commandService.onOperationFinished(this);
    }

    public void cancel() {
        state = TaskState.CANCELLED;
        commandService.onOperationCancelled(this);
    }


    public final void conclude() {
        if (this.isDone()) return;
        onConclude();
    }

    abstract protected void onConclude();

    /**
     * Turns cumulative byte counts into increments: with calls at 100 KB and 300 KB, 100 KB and
     * then 200 KB are added, and only the second call reports (300 KB reaches the 262144 byte
     * step), unless the first already equals doneBytes.
     */
    class ProgressListener implements OverwritePolicy{
        long lastReported=0;
        long lastBytes=0;
        @Override
        public void onProgress(long bytes, long doneBytes) {
            // Counts may restart lower for a new transfer, which makes reportPortion negative and
            // forces a report.
            long delta = bytes - lastBytes;
            lastBytes=bytes;
            getProgress().addDoneBytes(delta);

            // report at most every 256 KB, on a reset, or when done
            long reportPortion = bytes - lastReported;
            if (reportPortion >= 256*1024 || reportPortion<0 || bytes==doneBytes){
                lastReported=bytes;
                notifyProgress(false);
            }
        }
    }

    public CommandService getCommandService() {
        return this.commandService;
    }

    /**
     * Returns 0 for an unmapped type and then keeps any earlier code, but the message is always
     * replaced, as in "NoSpaceException:msg:cause message".
     */
    protected int handleException(FileSystemException e) {
        int errorCode = this.errorCodeOf(e);
        if (errorCode != 0) {
            this.setErrorCode(errorCode);
        }
        this.errorMessage = e.getClass().getSimpleName() + ":" + e.getMessage();
        if (e.getCause() != null) {
            this.errorMessage = this.errorMessage + ":" + e.getCause().getMessage();
        }
        return errorCode;
    }

    protected int getErrorCode() {
        return this.errorCode;
    }

    private String getErrorMessage() {
        return this.errorMessage;
    }

    // 获取异常码
    private int errorCodeOf(FileSystemException e) {
        if (e instanceof NoSpaceException) {
            return ERROR_NO_SPACE;
        } else if (e instanceof AccessDeniedException) {
            return ERROR_ACCESS_DENIED;
        } else if (e instanceof UnspecifiedException) {
            return ERROR_FILE_NOT_FOUND;
        } else if (e instanceof InvalidArgumentException) {
            return ERROR_INVALID_FILENAME;
        } else if (e instanceof DetailedException) {
            return ERROR_NAME_NOT_ALLOWED;
        } else if (e instanceof NetworkException) {
            return ERROR_TARGET_FILE_SYSTEM;
        } else if (e instanceof WrappedFailureException) {
            return ERROR_USB_DEVICE_REMOVED;
        } else if (e instanceof FileTooLargeException) {
            return ERROR_FILE_TOO_LARGE;
        } else if (e instanceof EncryptionException) {
            return ERROR_ENCRYPTION;
        } else if (e instanceof ReasonException) {
            return ERROR_DELETE_REASON;
        } else if (e instanceof ReadOnlyException) {
            return ERROR_READ_ONLY;
        } else if (e instanceof CauseOnlyException) {
            return ERROR_FILE_BUSY;
        } else {
            return 0;
        }
    }

    // 获取错误提示信息
    protected String getErrorText(boolean isDetail) {
        int errorStr;
        if (isDetail) {
            errorStr = resolveErrorResource(getErrorCode(), isDetail);
        } else {
            errorStr = getErrorResource(getErrorCode());
        }
        if (getErrorMessage() == null || !UserPrefs.shouldShowDetail(getContext())) {
            return errorStr != 0 ? getContext().getResources().getString(errorStr) : "";
        }
        if (errorStr != 0) {
            return getContext().getResources().getString(errorStr) + "\n" + this.getErrorMessage();
        }
        // No resource for the code but a detail message exists, so the raw message is shown alone.
        return this.getErrorMessage();
    }

    protected void setErrorCode(int arg) {
        this.errorCode = arg;
    }

    // 异常信息转换为字符串资源,resolveErrorResource调用
    private int getErrorResource(int err) {
        switch (err) {
            case ERROR_NO_SPACE:
                return R.string.error_not_enough_storage;
            case ERROR_FILE_NOT_FOUND:
                return R.string.error_file_not_found;
            case ERROR_ACCESS_DENIED:
                return R.string.error_access_denied;
            case ERROR_INVALID_FILENAME:
                return R.string.error_illegal_filename;
            case ERROR_TARGET_FILE_SYSTEM:
                return R.string.error_network;
            case ERROR_USB_DEVICE_REMOVED:
                return R.string.error_usb_removed;
            case ERROR_FILE_TOO_LARGE:
                return R.string.error_file_too_large;
            case ERROR_ENCRYPTION:
                return R.string.error_unsupported_encryption;
            case ERROR_DELETE_REASON:
                return R.string.error_read_only_delete;
            case ERROR_READ_ONLY:
                return R.string.error_read_only_file_system;
            case ERROR_FILE_BUSY:
                return R.string.error_file_is_in_use;
            case ERROR_NAME_NOT_ALLOWED:
                return R.string.error_name_not_allowed;
            case ERROR_DELETE_FAILED:
                return R.string.msg_delete_failed;
            case ERROR_CREATE_FOLDER_FAILED:
                return R.string.msg_create_folder_failure;
        }
        return 0;
    }

    // 获取异常信息
    private int resolveErrorResource(int errorCode, boolean flag) {
        int errorMsg = getErrorResource(errorCode);
        if (!AppSettings.isKitKatSdCardLimited() || !flag) {
            return errorMsg;
        }
        switch (errorCode) {
            case ERROR_ACCESS_DENIED:
            case ERROR_READ_ONLY:
            case ERROR_DELETE_REASON:
                return R.string.error_kitkat_sdcard;
            default:
                return errorMsg != 0 ? errorMsg : R.string.error_kitkat_sdcard;
        }
    }

    public OperationStats getProgress() {
        return this.progress;
    }

    public boolean isLaunched() {
        return this.launched;
    }

    public Context getContext() {
        // The service doubles as the Context, so this is null before setCommandService.
        return this.commandService;
    }

    /**
     * The flag is set before the callbacks run, so code that checks isLaunched sees it during
     * onLaunch.
     */
    public void launch() {
        this.launched = true;
        if (this.callback != null) {
            this.callback.onStart();
        }
        onLaunch();
    }

    public TaskState getState() {
        return this.state;
    }

    public Command.Outcome getResult() {
        return this.result;
    }

    /**
     * Leaves state unchanged; callers pair it with finish or cancel.
     */
    public synchronized void setResult(Command.Outcome result) {
        this.result = result;
        finished = true;
    }

    protected boolean isRunning(BackgroundTask task) {
        // False for a null task, one flagged cancelled, or one not yet or no longer RUNNING.
        return task != null && !task.isCancelled() && task.getStatus() == BackgroundTask.TaskStatus.RUNNING;
    }

    protected void notifyResult() {
        // A repeat call is only logged to the error reporter, so callback and onComplete run once.
        if (this.notified) {
            ErrorReport errorReport = Reporter.getInstance();
            errorReport.addEntry("COMOP CALL AGAIN");
            errorReport.save();
            errorReport.clear();
            return;
        }
        if (this.result == Command.Outcome.UNDEFINED) {
            // The task ended on an unchecked exception (BackgroundTask hands it to onCancelled):
            // the operation fails and ends as the other failures do.
            setResult(Command.Outcome.FAILURE);
            finish();
        }
        onBeforeResult();
        if (this.callback != null) {
            // On success the callback gets the skipped paths, on any other outcome the failed
            // ones.
            ArrayList<String> skipAndFailedPaths = this.getResult() == Command.Outcome.SUCCESS
                    ? this.getProgress().getSkippedPaths()
                    : this.getProgress().getFailedPaths();
            this.callback.onResult(this.getResult(), this.getSourceName(), this.getTargetName(), skipAndFailedPaths);
        }
        onComplete();
        notified = true;
    }

    public void setCommandService(CommandService commandService) {
        this.commandService = commandService;
    }

    /**
     * Returns the live list, so changes by callers show in the task.
     */
    public List<StorageLocation> getItems() {
        return this.items;
    }

    public void addItem(StorageLocation item) {
        this.items.add(item);
    }

    abstract public String getTitle();

    abstract public String getSummary();

    abstract protected String getSourceName();

    public abstract String getSourcePath();

    public String getSourceDisplay() {
        // An empty or null path gives "" rather than calling PathUtils.
        if (!TextUtils.isEmpty(getSourcePath())) {
            return PathUtils.getFileNameChecked(this.getSourcePath());
        }
        return "";
    }

    abstract protected String getTargetName();

    public abstract String getTargetPath();

    public String getTargetDisplay() {
        if (!TextUtils.isEmpty(this.getTargetPath())) {
            return PathUtils.getFileNameChecked(this.getTargetPath());
        }
        return "";
    }

    abstract public int getOperationType();

    public boolean isDone() {
        return this.finished;
    }
}
