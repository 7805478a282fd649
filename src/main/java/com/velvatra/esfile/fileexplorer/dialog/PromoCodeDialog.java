/*
 * Asks for a promo code, formats it live into four dash-separated groups of four upper-case
 * characters, and submits it only when it matches that shape. A TextWatcher rewrites the text on
 * each change and tracks whether the user is adding or deleting. The OK button is rewired after
 * the dialog shows so that an invalid code shows an error instead of closing the dialog. A valid
 * code goes to the attaching context if it implements PromoCodeListener.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class PromoCodeDialog extends BaseDialogFragment {
    /**
     * Set in onAttach only when the context implements PromoCodeListener; otherwise it stays null
     * and submitting just closes the dialog.
     */
    PromoCodeListener listener;
    TextInputEditText promoInput;
    TextInputLayout promoLayout;

    @Override
    public void loadArguments() {
        super.loadArguments();
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.payment_promo_code);
        View promoDialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_promocode_input, null, false);
        promoInput = promoDialogContent.findViewById(R.id.promo_text);
        promoLayout = promoDialogContent.findViewById(R.id.promo_layout);

        promoInput.addTextChangedListener(new PromoCodeFormatter());
        promoInput.requestFocus();
        builder.setCancelable(true);
        builder.setView(promoDialogContent);
        builder.setNegativeButton(android.R.string.cancel, null);
        // No listener is set here; onShow replaces the button's click handler, which keeps
        // AlertDialog from dismissing automatically and lets an invalid code leave the dialog
        // open.
        builder.setPositiveButton(android.R.string.ok, null);

        final AlertDialog dialog = builder.create();
        // Opens the keyboard with the dialog and pans the window so the field stays visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        submitCode();
                    }
                });
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Requires at least one character, so an empty string is not alphanumeric.
     */
    public boolean isAlphanumeric(String text) {
        return text.matches("[a-zA-Z0-9]+");
    }

    void submitCode() {
        String code = promoInput.getText().toString();
        if (isValidCode(code)) {
            if (listener != null) listener.onPromoCodeSubmitted(code);
            dismiss();
        } else {
            promoLayout.setError(getString(R.string.invalid_promo_code));
        }
    }

    /**
     * Rewrites the field on every change. Dashes are stripped, other non-alphanumeric characters
     * are dropped, letters are upper-cased and a dash goes before every fourth position.
     */
    public class PromoCodeFormatter implements TextWatcher {
        private String lastText = "";
        private boolean allowFormatting = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Track whether the user is typing or deleting
            if (before == 0 && count == 1) {
                // User is adding a character, allow formatting
                allowFormatting = true;
            } else if (before == 1 && count == 0) {
                // User is deleting a character, disable formatting
                allowFormatting = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            String currentText = s.toString();

            // The replace below triggers this callback again with the same text, and this check
            // ends that second pass.
            if (lastText.equals(currentText)) {
                return; // Avoid infinite loop
            }

            // Format: 4 groups of 4 character, divided by "-" (19 character long)
            String digitsOnly = currentText.replace("-", "");
            StringBuilder formatted = new StringBuilder();

            // For example, "abcd1" becomes "ABCD-1", since a dash precedes index 4.
            for (int i = 0; i < digitsOnly.length(); i++) {
                if (i > 0 && i % 4 == 0) {
                    formatted.append("-");
                }
                if (isAlphanumeric(String.valueOf(digitsOnly.charAt(i)))) {
                    formatted.append(Character.toUpperCase(digitsOnly.charAt(i)));
                }
            }

            // While typing, add "-" right after each complete group of 4
            if (allowFormatting) {
                // While adding, a full group gets its dash immediately, so typing "abcd" shows
                // "ABCD-". While deleting no dash is appended, so backspacing after "ABCD-" leaves
                // "ABCD".
                String currentRaw = formatted.toString();
                // The length limit stops a dash after the last group, for example
                // "ABCD-EFGH-IJKL-MNOP" is already 19 characters.
                if (currentRaw.length() < 19 && !currentRaw.endsWith("-")){
                    int digitCount = currentRaw.replace("-", "").length();

                    if (digitCount > 0 && digitCount % 4 == 0) {
                        formatted.append("-");
                    }
                }
            }

            lastText = formatted.toString();
            s.replace(0, s.length(), lastText);
        }
    }

    /**
     * Accepts text that is exactly 19 characters long and whose characters other than dashes are
     * all letters or digits, for example "ABCD-EFGH-IJKL-MNOP".
     */
    boolean isValidCode(String code) {
        if (code.length() != 19){
            return false;
        }

        if (!isAlphanumeric(code.replace("-", ""))){
            return false;
        }

        return true;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PromoCodeListener) {
            listener = (PromoCodeListener) context;
        }
    }

    public interface PromoCodeListener {
        void onPromoCodeSubmitted(String code);
    }

}
