/*
 * Shows the progress of a FileOperation in a non-cancelable dialog and closes it when the task
 * reports a change. setTask must run before the dialog is shown. onCreateDialog inflates and binds
 * the views, and onCreateView shows either the preparing text or the progress depending on
 * taskReady. onTaskPrepared switches to progress, and updateProgress is throttled and posts its
 * stats to the UI thread. onTaskChanged fills the bar and dismisses, or sets updatePending so
 * onResume dismisses later. Cancel opens a ButtonsDialog whose onPositive aborts the task, and the
 * optional hide button hands the task to its command service.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.task.FileOperation;
import com.velvatra.esfile.fileexplorer.task.OperationStats;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;

import java.util.logging.Logger;

public class ProgressDialog2 extends DialogFragment implements ButtonsDialog.ButtonListener {
    static {
        Logger.getLogger("FileManager.FileProgressDialog");
    }

    private Handler handler = new Handler(Looper.getMainLooper());
    private TextView fromText;
    private TextView toText;
    private TextView percentText;
    private TextView sizeText;
    private TextView countText;
    private TextView titleText;
    private TextView prepareText;
    private LinearLayout filePathLayout;
    private TextView elapsedTimeText;
    private TextView remainingTimeText;
    private ProgressBar progressBar;
    private TextView rateText;
    /**
     * Uptime, in milliseconds, of the last update that got through the 100 ms throttle in
     * updateProgress.
     */
    private long lastUpdateTime;
    private long elapsedMillis;
    private long remainingMillis;
    /**
     * Copied from the task in setTask; it chooses which preparing text and which source and
     * destination lines are shown.
     */
    private int operationType;
    /**
     * Set when the dialog must close but is not resumed; onResume consumes it and calls dismiss().
     */
    private boolean updatePending;
    /**
     * False until onTaskPrepared; onCreateView reads it to choose between the preparing view and
     * the progress view.
     */
    private boolean taskReady;
    private View sizeContainer;
    /**
     * Kept so onDismiss can close a confirm dialog that is still open, and cleared once either of
     * its buttons answers.
     */
    private ButtonsDialog confirmDialog;
    private FileOperation task;

    private void stopTask() {
        task.abort();
    }

    /**
     * The dialog itself is passed along with the task to the command service's hide call.
     */
    private void hideInBackground() {
        task.getCommandService().hide(task, this);
    }

    public static ProgressDialog2 newInstance() {
        return new ProgressDialog2();
    }

    private void resetProgressView() {
    }

    private void clearPendingUpdate() {
    }

    /**
     * A negative duration is shown as an empty value inside the formatted label rather than as a
     * formatted time.
     */
    private void showElapsedTime(long elapsed) {
        String elapsedText = elapsed < 0 ? "" :
                DisplayUtils.formatDuration(elapsed);
        elapsedTimeText.setText(
                getString(R.string.progress_elapsed_time, elapsedText));
    }

    private void showTitle(String summary) {
        titleText.setText(summary);
    }

    private void showRemainingTime(long remainingMillis) {
        String remainingTimeStr = remainingMillis < 0 ? "" :
                DisplayUtils.formatDuration(remainingMillis);
        remainingTimeText.setText(remainingTimeStr);
    }

    /**
     * These operation types show only a source line; updateProgress fills just fromText for the
     * same set.
     */
    private void hideToTextForState(int state) {
        switch (state) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
                toText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Returning when the fragment is not added avoids using getParentFragmentManager while
     * detached. This fragment is the target, and it implements ButtonsDialog.ButtonListener, whose
     * onPositive and onNegative are defined below.
     */
    private void confirmCancel() {
        if (!isAdded()) {
            return;
        }

        int title = 0;
        int message = R.string.msg_confirm_cancel;
        int okButton = R.string.yes;
        int cancelButton = R.string.no;

        confirmDialog = ButtonsDialog.newInstance(title, message,
                okButton, cancelButton, false);
        confirmDialog.setTargetFragment(this, 0);

        DisplayUtils.showDialog(getParentFragmentManager(), confirmDialog,
                "confirmcancel", true);
    }

    private void showPreparing() {
        filePathLayout.setVisibility(View.GONE);
        prepareText.setVisibility(View.VISIBLE);
        updateSizeVisibility();
        // Types 0 and 1 get their own preparing message; every other type gets the generic one.
        if (operationType == 0
                || operationType == 1) {
            prepareText.setText(R.string.prepare_paste_information);
        } else {
            prepareText.setText(R.string.preparing);
        }
    }

    private void showProgress() {
        filePathLayout.setVisibility(View.VISIBLE);
        prepareText.setVisibility(View.GONE);
        updateSizeVisibility();

        hideToTextForState(operationType);

        // The maximum is set before the forced update so the done value is drawn against the
        // current total.
        progressBar.setMax(task.getProgress().getTotalDisplay());

        updateProgress(task, true);
        resetProgressView();
    }

    private void updateSizeVisibility() {
        // The size row is hidden once the stats report finished and shown otherwise.
        if (task.getProgress().isFinished()) {
            sizeContainer.setVisibility(View.GONE);
        } else {
            sizeContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        updatePending = false;
        // The dialog is not cancelable, so the back key does not close it and cancelling must go
        // through the confirm dialog.
        setCancelable(false);
        View layout = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_file_progress, null, false);

        filePathLayout = (LinearLayout) layout.findViewById(R.id.file_progress_ll_file_path);
        prepareText = (TextView) layout.findViewById(R.id.file_progress_tv_prepare);
        fromText = (TextView) layout.findViewById(R.id.file_progress_tv_from);
        toText = (TextView) layout.findViewById(R.id.file_progress_tv_to);
        percentText = (TextView) layout.findViewById(R.id.file_progress_tv_progress_percent);
        sizeText = (TextView) layout.findViewById(R.id.file_progress_tv_progress_size);
        countText = (TextView) layout.findViewById(R.id.file_progress_tv_progress_count);
        progressBar = (ProgressBar) layout.findViewById(R.id.file_progress_pb_total_progress);
        rateText = (TextView) layout.findViewById(R.id.file_progress_tv_transfer_rate);
        titleText = (TextView) layout.findViewById(R.id.file_progress_tv_title);
        remainingTimeText = (TextView) layout.findViewById(R.id.file_progress_tv_remaining_time);
        sizeContainer = layout.findViewById(R.id.file_progress_size_container);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);

        boolean modeChooserEnabled = true;

        // hiding is not offered for archive sources or non-writable FTP sources
        if (task != null) {
            for (StorageLocation location : task.getItems()) {
                com.velvatra.esfile.fileexplorer.StorageLocation type = location.getType();
                // && binds tighter than ||: any archive-viewer item disables hiding, while an FTP
                // item disables it only when its helper is read-only.
                if (type == com.velvatra.esfile.fileexplorer.StorageLocation.ARCHIVE_VIEWER
                        || type == com.velvatra.esfile.fileexplorer.StorageLocation.FTP
                        && FileHelperFactory.getOrCreateHelper(location).isReadOnly()) {
                    modeChooserEnabled = false;
                }
            }
        }
        if (modeChooserEnabled) {
            builder.setPositiveButton(R.string.dialog_button_hide,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideInBackground();
                        }
                    });
        }

        // A null listener only creates the button. Its real handler is attached in onShow, because
        // the builder's listeners always close the dialog and this one has to stay open for
        // confirmation.
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new android.content.DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setOnClickListener(new ClickListener() {
                            @Override
                            public void onSingleClick(View v) {
                                confirmCancel();
                            }
                        });
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        // The screen stays on while the progress window is showing.
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return dialog;
    }

    @Override
    public void onPositive(ButtonsDialog dialog) {
        // Yes in the confirm dialog aborts the task.
        stopTask();
        confirmDialog = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A forced update runs first. If resumed, the bar and count are set to full on the UI thread
     * and the dialog closes. Otherwise the close waits for onResume.
     */
    public void onTaskChanged(final FileOperation task) {
        updateProgress(task, true);
        clearPendingUpdate();
        if (isResumed()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }

                    // The bar's maximum is used as the final count so the dialog ends visibly
                    // complete, whatever the last stats said.
                    int done = progressBar.getMax();
                    countText.setText(getString(R.string.progress_count, String.valueOf(done)));
                    progressBar.setProgress(done);
                    dismiss();
                }
            });
        } else {
            // The close is deferred, and onResume() calls dismiss() when it next runs.
            updatePending = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a task, no view is built and the dialog is marked so onResume() calls dismiss().
        if (task == null) {
            updatePending = true;
            return null;
        }
        // The title is set before the preparing or progress view is chosen, and it uses the task
        // from setTask.
        showTitle(task.getSummary());
        if (!taskReady) {
            showPreparing();
        } else {
            showProgress();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * taskReady is reset for the new task, and the operation type is cached for the display
     * switches.
     */
    public void setTask(FileOperation task) {
        taskReady = false;
        this.task = task;
        this.operationType = task.getOperationType();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearPendingUpdate();
    }

    public void onTaskPrepared(FileOperation task) {
        taskReady = true;
        // Without the isAdded() check the view is not touched now. onCreateView shows progress later
        // because taskReady is already set.
        if (isAdded()) {
            showProgress();
        }
    }

    /**
     * Unforced calls within 100 ms of the last accepted one are dropped. For example, with the
     * last update at 1000, a call at 1100 is dropped and one at 1101 goes through. The stats are
     * read on the calling thread and applied on the UI thread.
     */
    public void updateProgress(final FileOperation task, boolean forceUpdate) {
        final OperationStats stats = task.getProgress();
        long now = SystemClock.uptimeMillis();
        if (!forceUpdate && now - lastUpdateTime <= 100) {
            return;
        }
        // With no activity the method returns before lastUpdateTime moves, so the next call is not
        // throttled.
        if (getActivity() == null) {
            return;
        }
        lastUpdateTime = now;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable can run after the fragment has detached, so views and getString are
                // used only while it is added.
                if (!isAdded()) {
                    return;
                }

                sizeText.setText(stats.getSizeText(getContext()));
                percentText.setText(stats.getPercentText());
                countText.setText(getString(R.string.progress_count, stats.getCountText()));
                progressBar.setProgress(stats.getDoneDisplay());
                // The transfer rate is written only when the stats are not in count mode.
                if (rateText != null && !stats.isCountMode()) {
                    String rateString = FileUtils.formatShortFileSize(getContext(), stats.getSpeed()) + "/s";
                    rateText.setText(rateString);
                }
                if (elapsedTimeText != null) {
                    long elapsed = stats.getElapsedSeconds();
                    elapsedMillis = elapsed;
                    showElapsedTime(elapsed);
                }
                if (remainingTimeText != null) {
                    long remainingMillis = stats.getRemainingTime();
                    ProgressDialog2.this.remainingMillis = remainingMillis;
                    showRemainingTime(remainingMillis);
                }
                // Type 2 shows hint and title. The listed types show only the operation title.
                // Types 0, 1, 8 and 12 show detail and message, and any other type leaves the
                // lines unchanged.
                switch (operationType) {
                    case 2:
                        fromText.setText(getString(R.string.from, stats.getHint()));
                        toText.setText(getString(R.string.to, stats.getTitle()));
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                        fromText.setText(stats.getOperationTitle());
                        break;
                    case 0:
                    case 1:
                    case 8:
                    case 12:
                        fromText.setText(getString(R.string.from, stats.getDetail()));
                        toText.setText(getString(R.string.to, stats.getMessage()));
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Lets a caller ask for the dismiss to happen on the next onResume.
     */
    public void setUpdatePending(boolean updatePending) {
        this.updatePending = updatePending;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // dismissAllowingStateLoss lets the confirm dialog close even after state has been saved.
        if (confirmDialog != null && confirmDialog.isAdded()) {
            confirmDialog.dismissAllowingStateLoss();
            confirmDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updatePending) {
            // The flag is cleared first so the deferred dismiss() runs only once.
            updatePending = false;
            dismiss();
        }
    }

    @Override
    public void onNegative(ButtonsDialog dialog) {
        // No only forgets the confirm dialog; the task keeps running.
        confirmDialog = null;
    }
}
