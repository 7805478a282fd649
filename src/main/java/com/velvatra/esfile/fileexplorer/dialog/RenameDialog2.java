/*
 * Asks for a new name for one file or folder and hands the result to a NameValidator, which
 * decides whether the rename is accepted. newInstance stores the location, the entry's name and
 * its directory flag, and loadArguments reads them back. createDialog fills the input with either
 * the full name or only the base name, shown next to a fixed extension label. A text watcher shows
 * errors while typing. Enter, Done and OK all call submit, which validates again, appends the
 * split-off extension and closes the dialog only when the validator returns true.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Rename dialog for a file or folder
 */
public class RenameDialog2 extends BaseDialogFragment {
    /**
     * Used only to decide whether the extension is split off into its own label.
     */
    private StorageLocation location;

    private boolean isDirectory;

    private String fileName;
    private EditText nameInput;
    private TextInputLayout filenameLayout;

    /**
     * Set by the caller. Without one, submit never dismisses the dialog.
     */
    private NameValidator nameValidator;

    /**
     * Set only after the validator accepts a name; later calls to submit return early, so the
     * validator is not run again and dismissAllowingStateLoss() is not called twice.
     */
    private boolean submitted = false;
    /**
     * True when the input holds the whole name. False when the extension lives in extensionView
     * and submit must append it.
     */
    private boolean extensionInName;
    private TextView extensionView;

    /**
     * Only the entry's name and directory flag go into the arguments, not the FileItem itself.
     */
    public static RenameDialog2 newInstance(StorageLocation location, FileItem entry) {
        RenameDialog2 dialog = new RenameDialog2();
        Bundle bundle = new Bundle();
        bundle.putSerializable("LOCATION", location);
        bundle.putString("FILE_NAME", entry.getName());
        bundle.putBoolean("IS_DIRECTORY", entry.isDirectory());
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        location = (StorageLocation) getArguments().getSerializable("LOCATION");
        fileName = getArguments().getString("FILE_NAME");
        isDirectory = getArguments().getBoolean("IS_DIRECTORY");
    }

    @Override
    public Dialog createDialog() {
        final String defaultName = fileName;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_rename_file);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filename_input,null,false);

        filenameLayout = (TextInputLayout) view.findViewById(R.id.filename_layout);
        nameInput = (EditText) view.findViewById(R.id.file_name);
        extensionView = (TextView) view.findViewById(R.id.file_extension);

        // Files in library locations or NEW_FILES expose only the base name for editing. The
        // extension sits in a separate label that starts with a dot (empty when the name has no
        // extension), and submit appends it.
        // For example, typing "report" next to ".pdf" submits "report.pdf".
        if ((StorageLocation.isLibraryType(location) || location == StorageLocation.NEW_FILES) && !isDirectory) {
            extensionInName = false;
            nameInput.setText(PathUtils.stripExtension(defaultName));
            extensionView.setVisibility(View.VISIBLE);
            String extension = PathUtils.getExtension(defaultName);
            extensionView.setText(TextUtils.isEmpty(extension) ? "" : "." + extension);
            nameInput.selectAll();
        } else {
            extensionInName = true;
            nameInput.setText(defaultName);
            // The base name is preselected so typing replaces it and keeps the extension. For
            // "photo.jpg", lastIndexOf gives 4, so the selection covers "photo".
            if (defaultName.contains(".")) {
                int dotIndex = defaultName.lastIndexOf('.');
                if (dotIndex < nameInput.getText().length()) {
                    nameInput.setSelection(0, dotIndex);
                } else {
                    nameInput.selectAll();
                }
            } else {
                nameInput.selectAll();
            }
        }

        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Checks the untrimmed text, while submit trims first. The two checks can therefore
            // disagree when there are leading or trailing spaces.
            @Override
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(editable.toString())) {
                    // do not allow empty filename
                    if (isDirectory) {
                        filenameLayout.setError(getString(R.string.folder_name_cannot_be_empty));
                    } else {
                        filenameLayout.setError(getString(R.string.file_name_cannot_be_empty));
                    }
                } else {
                    String name = editable.toString();
                    if (PathUtils.hasInvalidChars(name)) {
                        filenameLayout.setError(getString(R.string.contains_special_characters));
                    } else {
                        // Disabling the error as well as clearing it removes the space reserved
                        // for the error under the field.
                        filenameLayout.setError(null);
                        filenameLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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

        nameInput.requestFocus();
        builder.setCancelable(true);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, null);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Replaces the OK button's default click, which would always dismiss, so submit
                // can keep the dialog open on an error.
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
     * Runs the same checks as the text watcher, but on the trimmed text. The appended extension is
     * added after the character check, so the extension itself is never checked.
     */
    public void submit () {
        if (submitted) {
            return;
        }
        String name = nameInput.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            if (isDirectory) {
                filenameLayout.setError(getString(R.string.folder_name_cannot_be_empty));
            } else {
                filenameLayout.setError(getString(R.string.file_name_cannot_be_empty));
            }

            return;
        }

        if (PathUtils.hasInvalidChars(name)) {
            filenameLayout.setError(getString(R.string.contains_special_characters));
            return;
        }

        if (!extensionInName) {
            name = name + extensionView.getText().toString();
        }

        // A false result is shown as an existing-file error and the dialog stays open for another
        // try. With no validator set, nothing happens.
        if (nameValidator != null) {
            if (nameValidator.validate(name)) {
                submitted = true;
                // dismissAllowingStateLoss lets the dialog close even after the host's state has
                // been saved.
                dismissAllowingStateLoss();
            } else {
                filenameLayout.setError(getString(R.string.msg_file_exists));
            }
        }
    }

    public void setNameValidator(NameValidator nameValidator) {
        this.nameValidator = nameValidator;
    }

    /**
     * Returns true to accept the name and close the dialog. Returns false to keep it open with an
     * existing-file error.
     */
    public interface NameValidator {
        boolean validate(String name);
    }

}
