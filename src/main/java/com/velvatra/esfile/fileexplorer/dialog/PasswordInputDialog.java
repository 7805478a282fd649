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

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Asks for a password and hands it, trimmed, to the target fragment, but only when that fragment
 * implements PasswordListener.
 */
public class PasswordInputDialog extends BaseDialogFragment {

    String title;
    private EditText passwordEdit;
    private TextInputLayout passwordLayout;

    public static PasswordInputDialog newInstance(Fragment target, String title){
        PasswordInputDialog dialog = new PasswordInputDialog();
        dialog.o2(target, 0);
        Bundle args = new Bundle();
        args.putString("title", title);
        dialog.g2(args);
        return dialog;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        if(e0()!=null){
            // Without arguments, title stays null.
            title = e0().getString("title");
        }
    }

    @Override
    public Dialog createDialog() {
        androidx.appcompat.app.d_2.a_2 builder = new androidx.appcompat.app.d_2.a_2(Z());
        builder.t(title);
        View root = LayoutInflater.from(Z()).inflate(R.layout.dialog_password_input,
                null, false);

        passwordLayout = (TextInputLayout) root.findViewById(R.id.password_layout);
        passwordLayout.setHint(B0(R.string.dialog_entry_password));
        passwordEdit = (EditText) root.findViewById(R.id.password_edit);
        passwordEdit.requestFocus();

        builder.d(true);
        builder.u(root);
        builder.j(android.R.string.cancel, null);
        // The real positive-button handler is attached in onShow. There, an empty entry returns
        // early and shows an error, without reaching y2().
        builder.o(android.R.string.ok, null);

        final androidx.appcompat.app.d_2 dialog = builder.a();
        // STATE_VISIBLE raises the keyboard together with the dialog, and ADJUST_PAN keeps the
        // focused field in view.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button view = dialog.e(androidx.appcompat.app.d_2.BUTTON_POSITIVE);
                view.setOnClickListener(new ClickListener(){
                    @Override
                    public void onViewClick(View v) {
                        // Input made only of whitespace trims to empty and is rejected the same as
                        // empty input.
                        String password = passwordEdit.getText().toString().trim();
                        if(TextUtils.isEmpty(password)){
                            passwordLayout.setError(B0(R.string.error_password_empty));
                            return;
                        }
                        // If the target does not implement PasswordListener, the password is
                        // dropped, yet y2() still runs.
                        if(E0() instanceof PasswordListener){
                            ((PasswordListener)E0()).onPasswordEntered(password);
                        }
                        y2();
                    }
                });
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public interface PasswordListener {
        void onPasswordEntered(String password);
    }
}
