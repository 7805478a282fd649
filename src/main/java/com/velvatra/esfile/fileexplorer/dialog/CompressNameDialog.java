/*
 * Asks for an archive name in a text field prefilled from the FILE_NAME argument and passes the
 * trimmed name to a NameConfirmListener. loadArguments reads the default name, and createDialog
 * inflates the input. The keyboard's Enter or Done action and the OK button both lead to submit,
 * which validates the name and then notifies. The OK click handler is replaced in onShow, so a
 * failed check keeps the dialog open instead of the builder's automatic dismiss.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;

/**
 * Asks for the name of a compressed file
 */
public class CompressNameDialog extends BaseDialogFragment{
    /**
     * The given path is used as-is as the default text of the name field.
     */
    public static CompressNameDialog newInstance(String path) {
        CompressNameDialog dialog = new CompressNameDialog();
        Bundle bundle = new Bundle();
        bundle.putString("FILE_NAME", path);
        dialog.setArguments(bundle);
        return dialog;
    }

    private EditText nameEditText;
    private String defaultName;

    /**
     * Set once the listener has received a name, so a second Enter or OK tap does not report it
     * again.
     */
    private boolean submitted = false;

    public CompressNameDialog() {
        super();
    }

    /**
     * Checks run in order: empty after trimming, then invalid characters. Each failure shows a
     * long toast and leaves the dialog open; for example "  " trims to empty and is rejected.
     */
    private void submit() {
        if (submitted) {
            return;
        }

        String name = nameEditText.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), R.string.file_name_cannot_be_empty, Toast.LENGTH_LONG).show();
            return;
        }

        if (PathUtils.hasInvalidChars(name)) {
            Toast toast;
            toast = Toast.makeText(getActivity(), getString(R.string.contains_special_characters), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // With no listener set, a valid name neither closes the dialog nor sets submitted, so the
        // dialog stays open.
        if (listener != null) {
            listener.onNameConfirmed(name);
            submitted = true;
            dismiss();
        }

    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        defaultName = getArguments().getString("FILE_NAME");
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_compress_file);
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_compress_file_name, null, false);
        nameEditText = (EditText) view
                .findViewById(R.id.compress_file_name_et_compress_file_name);

        nameEditText.setText(defaultName);

        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Matches a hardware Enter key or the soft keyboard's Done action.
                if ((event != null
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // A key press sends a down and an up event. The up is consumed without acting,
                    // so one press submits once, while a Done action with no event submits
                    // directly.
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

        builder.setView(view);
        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The null listener still creates the button; its real click handler is set in onShow
        // below.
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();

        // Opens the soft keyboard with the dialog and pans the window instead of resizing it,
        // which keeps the field in view.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The AlertDialog's buttons exist only once it is shown, which is why the handler
                // is attached here.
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

    public void setListener(NameConfirmListener listener) {
        this.listener = listener;
    }

    public interface NameConfirmListener {
        void onNameConfirmed(String name);
    }

    /**
     * Held only in this field, so it is null after the fragment is re-created until setListener is
     * called again.
     */
    private NameConfirmListener listener;
}
