/*
 * Collects a new base name and, optionally, a new extension for renaming several items at once,
 * and previews the resulting names. newInstance stores the location, whether every item is a
 * directory, and the item names, and loadArguments reads them back. createDialog builds the form
 * and wires both text fields to refreshPreview, which rebuilds previewNames through buildNewNames.
 * OK or the Enter/Done key runs validateAndConfirm, which hands previewNames to the NameValidator
 * set by setNameValidator and dismisses only when it accepts. Without a validator, confirming does
 * nothing.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class BatchRenameDialogFragment extends BaseDialogFragment {

    private TextInputLayout filenameLayout;
    private TextInputLayout extLayout;
    private EditText nameEdit;
    private EditText extEdit;
    private View dotView;
    private ListView listView;

    private ArrayList<String> fileNames;
    private List<String> previewNames;

    /**
     * True only when every name shares one extension, which shows the extension field;
     * originalExtension then holds that shared extension.
     */
    private boolean hasExtension;
    private String originalExtension;

    /**
     * Set once the validator accepts, so further confirm clicks or key presses before the dismiss
     * completes are ignored.
     */
    private boolean done = false;
    private NameValidator nameValidator;
    /**
     * Chooses between the folder and file wording of the empty-name error.
     */
    private boolean isDirectory;

    public static BatchRenameDialogFragment newInstance(
            StorageLocation location, List<FileItem> files) {
        final BatchRenameDialogFragment f = new BatchRenameDialogFragment();

        Bundle b = new Bundle();
        b.putSerializable("LOCATION", location);
        // An empty list counts as all directories, because allDirectories returns true when no
        // item fails the check.
        b.putBoolean("IS_DIRECTORY", allDirectories(files));
        b.putStringArrayList("FILENAME_LIST", collectFileNames(files));
        f.setArguments(b);
        return f;
    }

    private static ArrayList<String> collectFileNames(List<FileItem> files) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            FileItem file = files.get(i);
            list.add(file.getName());
        }
        return list;
    }

    private static boolean allDirectories(List<FileItem> files) {
        for (FileItem file : files) {
            if (!file.isDirectory()) {
                return false;
            }
        }
        return true;
    }

    public interface NameValidator {
        boolean accept(List<String> names);
    }

    /**
     * Confirms only when the base name is non-empty or the shown extension differs from the
     * original. For example, an empty name with the extension left as is gives the empty-name
     * error. It checks previewNames as last built by refreshPreview and does not recompute it.
     */
    private void validateAndConfirm() {
        if (done) {
            return;
        }
        String name = nameEdit.getText().toString().trim();
        final String ext = extEdit.getText().toString().trim();

        if ((hasExtension && !ext.equals(originalExtension))
                || !TextUtils.isEmpty(name)) {
            // Invalid characters in either field are reported on the name field, since the
            // extension layout never gets an error.
            if (PathUtils.hasInvalidChars(name) || PathUtils.hasInvalidChars(ext)) {
                filenameLayout.setError(
                        getString(R.string.contains_special_characters));
                return;
            }
            if (nameValidator != null) {
                if (nameValidator.accept(previewNames)) {
                    done = true;
                    dismiss();
                } else {
                    filenameLayout.setError(getString(R.string.msg_file_exists));
                }
            }
        } else {
            if (isDirectory) {
                filenameLayout.setError(
                        getString(R.string.folder_name_cannot_be_empty));
            } else {
                filenameLayout.setError(
                        getString(R.string.file_name_cannot_be_empty));
            }
        }
    }

    /**
     * Picks one of three preview modes. A changed extension renames every item with it. With an
     * unchanged extension, an empty name shows the original list itself (not a copy), and a
     * non-empty name keeps each item's own extension. For example, with "a.txt" and "b.txt", name
     * "doc" and extension "md" give "doc (1).md" and "doc (2).md".
     */
    private void refreshPreview() {
        final Context context = listView.getContext();
        String name = nameEdit.getText().toString().trim();
        String ext = extEdit.getText().toString().trim();

        if (hasExtension && !ext.equals(originalExtension)) {
            previewNames = buildNewNames(fileNames, name, ext);
        } else {
            if (TextUtils.isEmpty(name)) {
                previewNames = fileNames;
            } else {
                previewNames = buildNewNames(fileNames, name, null);
            }
        }
        // A new adapter is set on each edit rather than updating the old one, because previewNames
        // may be a different list each time.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context, R.layout.item_batch_rename, previewNames);
        listView.setAdapter(adapter);
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        StorageLocation location = (StorageLocation) getArguments().getSerializable(
                "LOCATION");
        isDirectory = getArguments().getBoolean("IS_DIRECTORY");
        fileNames = getArguments().getStringArrayList("FILENAME_LIST");
    }

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.menu_batch_rename);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View content = inflater.inflate(R.layout.dialog_batch_rename, null, false);
        filenameLayout = (TextInputLayout) content.findViewById(R.id.filename_layout);

        extLayout = (TextInputLayout) content.findViewById(R.id.ext_layout);
        nameEdit = (EditText) content.findViewById(R.id.file_name);

        extEdit = (EditText) content.findViewById(R.id.file_ext);
        dotView = content.findViewById(R.id.dot);
        listView = (ListView) content.findViewById(R.id.list);

        // Runs before the extension field is set up, so the first preview always has hasExtension
        // false and an empty name, and it shows the original names.
        refreshPreview();

        // The extension field and dot become visible only for a shared extension, pre-filled from
        // the first name. The watchers are not attached yet, so setText here triggers no refresh.
        if (PathUtils.haveSameExtension(fileNames)) {
            extLayout.setVisibility(View.VISIBLE);
            dotView.setVisibility(View.VISIBLE);
            originalExtension = PathUtils.getExtension(fileNames.get(0));
            extEdit.setText(originalExtension);
            hasExtension = true;
        }

        nameEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The empty-name error appears live only without an extension field, because with
                // one a changed extension alone is a valid rename.
                if (!hasExtension && TextUtils.isEmpty(s.toString())) {
                    if (isDirectory) {
                        filenameLayout.setError(getString(R.string.folder_name_cannot_be_empty));
                    } else {
                        filenameLayout.setError(getString(R.string.file_name_cannot_be_empty));
                    }
                } else if (PathUtils.hasInvalidChars(s.toString())) {
                    filenameLayout.setError(getString(R.string.contains_special_characters));
                } else {
                    filenameLayout.setError(null);
                    filenameLayout.setErrorEnabled(false);
                }

                refreshPreview();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        extEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                refreshPreview();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent event) {
                // Handles both a hardware Enter key and the IME Done action. Validation runs for
                // key-down events and for actions without an event, but not for the Enter key-up,
                // so one press confirms once. Returning true consumes both.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
                        validateAndConfirm();
                    }
                    return true;
                }
                return false;
            }
        });
        nameEdit.requestFocus();

        builder.setCancelable(true);

        builder.setView(content);

        builder.setNegativeButton(android.R.string.cancel, null);
        // A null listener is set here and the real handler is attached in onShow. AlertDialog's
        // built-in button handling would dismiss on every click, but this way the dialog stays
        // open when validation fails.
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        // Pans the window instead of resizing it and shows the keyboard at once, because nameEdit
        // has focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new ClickListener() {
                            @Override
                            public void onSingleClick(View v) {
                                validateAndConfirm();
                            }
                        });

            }
        });
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Builds one name per input, in the same order. A non-null ext replaces each extension,
     * otherwise each item keeps its own. An empty name keeps each old base name, otherwise it
     * becomes name plus a 1-based index in parentheses. An empty extension adds no dot. For
     * example, ["x.jpg","y.png"] with "pic" and a null ext give "pic (1).jpg" and "pic (2).png".
     */
    List<String> buildNewNames(List<String> names, String name, String ext) {
        List<String> rv = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            String oldName = names.get(i);
            final String newExt;
            if (ext != null) {
                newExt = ext;
            } else {
                newExt = PathUtils.getExtension(oldName);
            }
            String newName;
            if (TextUtils.isEmpty(name)) {
                newName = PathUtils.stripExtension(oldName);
            } else {
                newName = name + " (" + (i + 1) + ")";
            }
            if (!TextUtils.isEmpty(newExt)) {
                newName = newName + "." + newExt;
            }
            rv.add(newName);
        }
        return rv;
    }

    public void setNameValidator(NameValidator nameValidator) {
        this.nameValidator = nameValidator;
    }

}
