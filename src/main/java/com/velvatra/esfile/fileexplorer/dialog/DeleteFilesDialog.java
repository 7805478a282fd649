/*
 * Confirms deleting files by first scanning what the delete will touch, then showing the totals
 * before the user can press OK. loadArguments fetches the DeleteOperation by its id, and
 * createDialog builds the dialog with its buttons hidden. When the dialog first shows, one of
 * three paths starts. An empty-recycle-bin command lists the bin in LoadFilesTask, filters the
 * result in RunCommandTask and then scans it. A clean-index command is filtered first and then
 * scanned. Any other command is scanned at once by runDelete. The scan's completion writes counts
 * and stats into the shared command and reveals the buttons; OK hands off through
 * OnConfirmListener.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.remote.BaseFileProvider;
import com.velvatra.esfile.fileexplorer.remote.FileCountTask;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.task.Command;
import com.velvatra.esfile.fileexplorer.task.CommandManager;
import com.velvatra.esfile.fileexplorer.task.DeleteOperation;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.List;
import java.util.Map;

public class DeleteFilesDialog extends BaseDialogFragment {
    /**
     * Looked up by id in loadArguments and shared with the background tasks, which filter it, set
     * it up and fill in its counts; a null value means the fragment was dismissed during
     * loadArguments.
     */
    private DeleteOperation command;
    private List<FileItem> selectedFiles;
    private FileSource location;
    private StorageLocation commandLocation;
    private FileCountTask deleteTask;
    private TextView infoText;
    private TextView countText;
    /**
     * Keeps the load-and-scan chain from starting a second time if onShow fires again for the same
     * dialog.
     */
    private boolean started;
    private Button negativeButton;
    private Button positiveButton;

    private CheckBox permanentCheckBox;

    /**
     * Zero means no custom resource, because getInt returns 0 when the argument is absent.
     */
    private int customTitleRes;
    private int customMessageRes;
    private boolean defaultMoveToRecycleBin;
    private boolean showRecycleCheckbox;
    private OnConfirmListener confirmListener;

    /**
     * A single item gets the string that embeds its name; any other count, zero included, uses the
     * plural resource with the count as both quantity and format argument. For example, 3 files to
     * the recycle bin pick the "items" plural for 3 and format it with 3. Relies on selectedFiles
     * having been set.
     */
    private String getConfirmMessage(boolean toRecylebin) {
        if (selectedFiles.size() == 1) {
            return getActivity().getResources().getString(toRecylebin ? R.string
                            .confirm_recyclebin_single_item : R.string.confirm_delete_item
                    , selectedFiles.get(0).getName());
        } else {
            return getActivity()
                    .getResources()
                    .getQuantityString(
                            toRecylebin ? R.plurals.confirm_recyclebin_items_plurals : R.plurals.confirm_delete_items_plurals,
                            selectedFiles.size(), selectedFiles.size());
        }
    }

    /**
     * Hides OK and Cancel until the scan finishes, so the user cannot confirm before the command
     * holds its counts. Returns early when the command lookup failed.
     */
    private void onDialogShown(final AlertDialog dialog) {
        if (command == null) {
            return;
        }
        // Buttons are read from the shown dialog and cached, so a later show keeps the same
        // references and does not hide them again.
        if (positiveButton == null) {
            positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setVisibility(View.GONE);
        }
        if (negativeButton == null) {
            negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setVisibility(View.GONE);
        }

        if (!started) {
            // An empty-recycle-bin command has no file list yet and must load it first. A
            // clean-index command must be filtered before scanning. Any other command is scanned
            // directly.
            if (command.isEmptyRecycleBin()) {
                new LoadFilesTask().execute();
            } else if (command.isCleanIndex()) {
                new RunCommandTask().execute();
            } else {
                runDelete();
            }
            started = true;
        }
    }

    /**
     * Counts the directories, files and bytes under the command's files in the current location.
     * Progress updates the count line. On completion the results go into the command and the
     * hidden buttons appear.
     */
    private void runDelete() {
        deleteTask = new FileCountTask(location, command.getFiles(), command.isCleanIndex(),
                new FileCountTask.ScanListener() {
                    @Override
                    public void onProgress(int dirsCount, int filesCount, long totalSize) {
                        // Callbacks can arrive after the dialog has gone. View updates are skipped
                        // unless isAdded() holds and getActivity() is non-null.
                        if (isAdded() && getActivity() != null) {
                            countText.setText(getString(R.string.delete_file_count,
                                    dirsCount, filesCount,
                                    FileUtils.formatFileSize(getActivity(), totalSize)));
                        }
                    }

                    @Override
                    public void onComplete(int dirsCount, int filesCount, long totalSize,
                                           Map<String, FileCountTask.ScanStats> mStats) {
                        if (isAdded() && getActivity() != null) {
                            // The figures are stored before the buttons become visible, so a
                            // confirm always sees the scanned totals.
                            command.setCount(filesCount);
                            command.setTotalSize(totalSize);
                            command.setExtraInfo(mStats);


                            // A custom message replaces the generated count or name message.
                            if (customMessageRes != 0) {
                                infoText.setText(customMessageRes);
                            } else {
                              infoText.setText(getConfirmMessage(command.isRecycle()));
                            }
                            // Focus moves to OK once it is visible, so a keyboard or D-pad user
                            // lands on the confirm action.
                            positiveButton.setVisibility(View.VISIBLE);
                            negativeButton.setVisibility(View.VISIBLE);
                            positiveButton.requestFocus();
                        }
                    }
                });
        deleteTask.execute();

    }

    /**
     * Reads command_id, location, location_key, custom_title, custom_message and the two
     * recycle-bin flags from the arguments.
     */
    @Override
    public void loadArguments() {
        super.loadArguments();
        command = (DeleteOperation) CommandManager.getCommand(getArguments().getLong("command_id"));
        if (command == null) {
            ErrorReport report = Reporter.newReport();
            report.severe();
            report.errorMessage("not existing command id");
            report.send();
            // The dialog is turned off before dismissing, so no dialog is shown for a command that
            // no longer exists.
            setShowsDialog(false);
            dismiss();
            return;
        }
        // For emptying the recycle bin only the storage location is kept; LoadFilesTask later
        // resolves the bin and its contents. A missing location argument leaves commandLocation
        // null.
        if (command.isEmptyRecycleBin()) {
            com.velvatra.esfile.fileexplorer.StorageLocation locationValue = (com.velvatra.esfile.fileexplorer.StorageLocation) getArguments().getSerializable("location");
            if (locationValue == null) {
                commandLocation = null;
            } else {
                commandLocation = StorageLocation.of(locationValue,
                        getArguments().getInt("location_key"));
            }
        } else {
            selectedFiles = command.getFiles();
            com.velvatra.esfile.fileexplorer.StorageLocation location = (com.velvatra.esfile.fileexplorer.StorageLocation) getArguments().getSerializable("location");
            // For an ordinary delete the file list comes from the command, and the helper for the
            // given location is resolved now.
            this.location = FileHelperFactory.getHelper(location,
                    getArguments().getInt("location_key"));
        }
        customTitleRes = getArguments().getInt("custom_title");
        customMessageRes = getArguments().getInt("custom_message");

        // Both flags default to false when the caller does not pass them.
        defaultMoveToRecycleBin = getArguments().getBoolean("default_move_to_recycle_bin", false);
        showRecycleCheckbox = getArguments().getBoolean("show_recycle_checkbox", false);
    }

    @Override
    public Dialog createDialog() {
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_delete, null, false);

        infoText = (TextView) view.findViewById(R.id.delete_tv_info);
        countText = (TextView) view.findViewById(R.id.delete_tv_count);

        // Checked means delete permanently. For example, a default of moving to the recycle bin
        // starts the box unchecked, and the box stays hidden unless showRecycleCheckbox is set.
        final CheckBox cb = permanentCheckBox = (CheckBox) view
                .findViewById(R.id.check_permanently_delete);
        if (showRecycleCheckbox) {
            cb.setVisibility(View.VISIBLE);
        }
        cb.setChecked(!defaultMoveToRecycleBin);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A toggle keeps the command's recycle flag, the message and the title consistent.
                // Checking the box sets recycle to false and switches to the permanent-delete
                // wording.
                command.setRecycle(!b);
                infoText.setText(getConfirmMessage(!b));
                getDialog().setTitle(getDeleteTitle(!b));
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (customTitleRes != 0) {
            builder.setTitle(customTitleRes);
        } else {
            // Without a custom title, the title follows the default recycle setting rather than
            // the command's current flag.
            builder.setTitle(getDeleteTitle(defaultMoveToRecycleBin));
        }


        // Placeholder text shown until the scan's completion replaces it.
        infoText.setText(R.string.dialog_msg_prepare_delete);
        builder.setCancelable(true);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Wrapped in ConfirmOnceListener, so a repeated click cannot confirm twice; the listener
        // always receives true.
        builder.setPositiveButton(android.R.string.ok, new ConfirmOnceListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                if (confirmListener != null) {
                    confirmListener.onConfirm(true);
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // Work starts only once the dialog is on screen, because onDialogShown needs the created
        // buttons.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                onDialogShown(dialog);

            }

        });
        return dialog;
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public void onDetach() {
        // Stops an in-flight scan when the fragment detaches. The scan callbacks also check
        // isAdded() in case one still arrives.
        if (deleteTask != null) {
            deleteTask.cancel();
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The recycle bin gets its own title resource; everything else uses the plain delete title.
     */
    private int getDeleteTitle(boolean toRecyclebin) {
        return toRecyclebin ? R.string.menu_move_to_recycle_bin : R.string.dialog_title_delete;
    }

    public interface OnConfirmListener {
        void onConfirm(boolean checked);
    }

    /**
     * Runs the command's recycle-file filtering off the main thread, then starts the scan only if
     * the fragment is still attached.
     */
    class RunCommandTask extends BackgroundTask<Void, Void, Void> {

        RunCommandTask() {
            super(TaskPriority.NORMAL);
        }

        @Override
        protected Void doInBackground(Void... params) {
            command.filterRecycleFiles();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded() && getActivity() != null) {
                runDelete();
            }
        }
    }

    /**
     * Lists the root of the recycle bin that belongs to the command's storage root. On success it
     * makes that list the command's files and continues to filtering and scanning. On failure it
     * reports, notifies the command's callback with FAILURE and dismisses.
     */
    class LoadFilesTask extends BackgroundTask<Void, Void, List<FileItem>> {
        /**
         * Field initializers run when the task is constructed on the main thread, so
         * commandLocation must already be loaded.
         */
        FileSource location = FileHelperFactory.getOrCreateHelper(
                StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.RECYCLE_BIN,
                        CardDataSource.getIndexForRoot(commandLocation))
        );
        Exception error;
        /**
         * Captured at construction so onPostExecute still has a context for the toast and message
         * even if the fragment has since detached.
         */
        Context context = getContext();

        LoadFilesTask() {
            super(TaskPriority.HIGH);
        }

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            try {
                FileItem recycled = location.getFile(location.getRootPath());
                return location.listFiles(recycled);
            } catch (FileSystemException e) {
                error = e;
            }

            // A null result tells onPostExecute that listing failed, with the cause kept in error.
            return null; // error
        }

        @Override
        protected void onPostExecute(List<FileItem> deletedItems) {
            Command.Callback callback = command.getCallback();
            if (deletedItems != null) {
                // If any listed item lacks storage permission, the callback gets the
                // NEED_STORAGE_PERMISSION marker and the dialog closes without deleting.
                if (BaseFileProvider.findFileWithoutPermission(location.getStorageLocation(), deletedItems) != null) {
                    callback.onResult(Command.Outcome.FAILURE,
                            "NEED_STORAGE_PERMISSION",
                            null,
                            null
                    );
                    dismissAllowingStateLoss();
                    return;
                }

                // Replacing the fragment's location makes runDelete scan the recycle bin instead
                // of the original location.
                DeleteFilesDialog.this.location = location;
                selectedFiles = deletedItems;
                command.setUp(location, selectedFiles, true, callback);
                new RunCommandTask().execute();
            } else {
                ErrorReport report = Reporter.newReport();
                report.event("EMPTY_RECYCLE BIN");
                report.exception(error);
                report.send();

                // The toast shows a generic error, while the callback receives the delete-failed
                // message text.
                String message = context.getString(R.string.msg_delete_failed);
                Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
                callback.onResult(Command.Outcome.FAILURE,
                        message,
                        null,
                        null
                );
                dismissAllowingStateLoss();
            }
        }
    }

}
