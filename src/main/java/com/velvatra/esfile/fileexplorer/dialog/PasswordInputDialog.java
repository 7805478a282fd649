/*
 * Asks the user for a password in an AlertDialog and passes the trimmed, non-empty text to the
 * target fragment through PasswordListener. The title arrives in the arguments bundle and is read
 * by loadArguments before createDialog uses it. The positive button gets its own click handler
 * once the dialog is shown, so an empty entry leaves the dialog open with an error on the input
 * field.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.google.android.material.textfield.TextInputLayout;

public class PasswordInputDialog extends BaseDialogFragment {

    /**
     * Set from the arguments in loadArguments. It stays null, which gives an untitled dialog, if
     * no arguments are present.
     */
    String title;
    private EditText passwordEdit;
    private TextInputLayout passwordLayout;

    /**
     * The result is delivered to the target fragment instead of the activity; request code 0 is
     * not read anywhere in this class.
     */
    public static PasswordInputDialog newInstance(Fragment target, String title){
        PasswordInputDialog dialog = new PasswordInputDialog();
        dialog.setTargetFragment(target, 0);
        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        // Without an arguments bundle, title keeps its current value.
        if(getArguments()!=null){
            title = getArguments().getString("title");
        }
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_password_input,
                null, false);

        passwordLayout = (TextInputLayout) root.findViewById(R.id.password_layout);
        passwordLayout.setHint(getString(R.string.dialog_entry_password));
        passwordEdit = (EditText) root.findViewById(R.id.password_edit);
        // Focus goes to the password field so that the SOFT_INPUT_STATE_VISIBLE mode set below
        // opens the keyboard on it.
        passwordEdit.requestFocus();

        builder.setCancelable(true);
        builder.setView(root);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The real positive-button handler is attached in onShow. There, an empty entry returns
        // early and shows an error, without reaching dismissAllowingStateLoss().
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        // ADJUST_PAN moves the window so the field stays visible above the keyboard, and
        // STATE_VISIBLE asks for the keyboard when the window gains focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // AlertDialog buttons can only be fetched once the dialog has been shown. Setting
                // a View click listener here replaces the builder's handling, which would
                // otherwise dismiss the dialog on every click.
                Button view = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                view.setOnClickListener(new ClickListener(){
                    @Override
                    public void onSingleClick(View v) {
                        // The input is trimmed, so an entry of only spaces becomes "" and gets the
                        // same empty-password error as a blank field.
                        String password = passwordEdit.getText().toString().trim();
                        if(TextUtils.isEmpty(password)){
                            passwordLayout.setError(getString(R.string.error_password_empty));
                            return;
                        }
                        // If the target does not implement PasswordListener, the password is
                        // dropped, yet dismissAllowingStateLoss() still runs.
                        if(getTargetFragment() instanceof PasswordListener){
                            ((PasswordListener)getTargetFragment()).onPasswordEntered(password);
                        }
                        dismissAllowingStateLoss();
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Implemented by the fragment passed to newInstance, which receives the non-empty, trimmed
     * password.
     */
    public interface PasswordListener {
        void onPasswordEntered(String password);
    }
}
