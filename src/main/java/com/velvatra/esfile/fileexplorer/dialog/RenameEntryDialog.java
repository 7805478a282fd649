/*
 * Renames a saved location entry: either a cloud account or another kind handled by a rename
 * operation. newRenameInstance stores the entry's type and index, and loadArguments reads them
 * into location and entryKey. createDialog prefills the field with the entry's current name from
 * getDefaultName. Enter, Done and the OK button call submit, which renames through the same store
 * that getDefaultName reads, notifies a ClipboardListener target fragment and dismisses the
 * dialog.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.listener.ClipboardListener;
import com.velvatra.esfile.fileexplorer.remote.AbstractRenameOperation;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Rename dialog for a location entry
 */
public class RenameEntryDialog extends BaseDialogFragment {
    private StorageLocation location;

    /**
     * Identifies the entry within the store that location selects: CloudFileOps.get for cloud
     * locations, the rename operation for everything else.
     */
    private int entryKey;

    private EditText nameEditText;

    /**
     * Takes the remote StorageLocation, not the enum with the same simple name. Its type and index
     * are the only things the dialog keeps.
     */
    public static RenameEntryDialog newRenameInstance(com.velvatra.esfile.fileexplorer.remote.StorageLocation path) {
        RenameEntryDialog dialog = new RenameEntryDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LOCATION", path.getType());
        bundle.putInt("LOCATION_KEY", path.getIndex());
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        location = (StorageLocation) getArguments().getSerializable("LOCATION");
        entryKey = getArguments().getInt("LOCATION_KEY");
    }

    @Override
    public Dialog createDialog() {

        // Looked up each time the dialog is built, so a re-created dialog shows the entry's
        // current name rather than a stored one.
        String defaultName = getDefaultName();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_rename_file);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filename_input, null, false);

        TextInputLayout filenameLayout = (TextInputLayout) view.findViewById(R.id.filename_layout);
        nameEditText = (EditText) view.findViewById(R.id.file_name);
        nameEditText.setText(defaultName);
        nameEditText.selectAll();
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                if ((event != null
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // Consumes the key-up half of an Enter press, so one press submits only once.
                    if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    submit();
                    return true;
                }
                return false;
            }
        });
        nameEditText.requestFocus();
        builder.setCancelable(true);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Routes the OK click through submit, which dismisses the dialog itself.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                confirmButton.setOnClickListener(new ClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        submit();
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Cloud types read the account from CloudFileOps.get, and all other types read it from the
     * rename operation; both look it up by entryKey. getName is called on the result directly, so
     * an account must exist at that key.
     */
    String getDefaultName() {
        String name = "";
        if(StorageLocation.isCloud(location)){
            name = CloudFileOps.get(getActivity(), location).getAccount(entryKey).getName();
        }else {
            AbstractRenameOperation op = CloudFileOps.getRenameOperation(getActivity(), location);
            name = op.getAccount(entryKey).getName();
        }
        return name;
    }

    /**
     * No validation happens here: an empty name is replaced by a default inside rename, and the
     * dialog always closes. getTargetFragment() is notified only after rename returns and only if it is a
     * ClipboardListener.
     */
    public void submit () {
        // Trimmed, so a name made only of spaces counts as empty in rename.
        String name = nameEditText.getText().toString().trim();
        rename(name);
        if(getTargetFragment() instanceof ClipboardListener){
            ((ClipboardListener) getTargetFragment()).onEntryRenamed(location,entryKey);
        }
        dismiss();
    }

    /**
     * An empty name falls back to a different default in each store. A cloud entry takes the
     * location's label; for example, clearing the field renames it to that label. Any other entry
     * takes the name from createOperation.
     */
    void rename(String name) {

        if(StorageLocation.isCloud(location)){
            CloudFileOps op = CloudFileOps.get(getActivity(),location);
            if(TextUtils.isEmpty(name)){
                name = location.getLabel(getActivity());
            }
            op.rename(entryKey, name);

        }else {
            AbstractRenameOperation op = CloudFileOps.getRenameOperation(getActivity(), location);
            if(TextUtils.isEmpty(name)){
                // The default is the name of the object that createOperation returns for this
                // entry.
                String newFolderDefaultName = op.createOperation(entryKey).getName();
                name = newFolderDefaultName;
            }

            op.rename(entryKey, name);
        }

    }



}
