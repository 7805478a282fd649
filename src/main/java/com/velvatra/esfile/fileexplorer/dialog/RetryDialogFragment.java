/*
 * Asks whether to retry after a network error. The title comes from the arguments, the message is
 * always R.string.error_network, and Retry and Cancel are the only ways out. The pressed button
 * reports true or false to the ResultListener given through setCallback, which must be set before
 * either button is pressed. setDismissPending lets a caller ask for a dismissal that is carried
 * out on the next onResume.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.concurrent.atomic.AtomicBoolean;

public class RetryDialogFragment extends BaseDialogFragment {

    public static RetryDialogFragment newInstance(String title) {
        final RetryDialogFragment fragment = new RetryDialogFragment();

        Bundle b = new Bundle();
        b.putString("title", title);

        fragment.setArguments(b);
        return fragment;
    }

    private CharSequence message;
    private String title;
    private ResultListener callback;
    private boolean dismissPending;

    public void loadArguments() {
        super.loadArguments();
        final Bundle args = getArguments();
        String title = args.getString("title");

        // The message is fixed to the network error text whatever the caller passes, and only the
        // title varies.
        message = getString(R.string.error_network);
        this.title = title;
    }

    @Override
    public Dialog createDialog() {
        // Together with setCanceledOnTouchOutside(false), this stops back presses and outside
        // touches from closing the dialog, so only the buttons end it.
        setCancelable(false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        // Created per dialog, so the guard covers both buttons of one dialog. A second result is
        // not forwarded and is instead sent as an assertion report.
        final AtomicBoolean resultReceived = new AtomicBoolean(false);

        final ConfirmOnceListener listener = new ConfirmOnceListener() {

            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                if (resultReceived.get()) {
                    ErrorReport errorReport = Reporter.newReport();
                    errorReport.markAssertion();
                    errorReport.setMessage("ONRESULT CALLED TWICE");
                    errorReport.send();
                    return;
                }

                resultReceived.set(true);

                // Any button code other than positive and negative is recorded as received but
                // reported to nobody.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        callback.onResult(true);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        callback.onResult(false);
                        break;
                    }
                }
            }
        };

        builder.setPositiveButton(R.string.retry, listener);
        builder.setNegativeButton(R.string.dialog_button_cancel, listener);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void setCallback(ResultListener callback) {
        this.callback = callback;
    }

    /**
     * When set, the dialog dismisses itself the next time onResume is called.
     */
    public void setDismissPending(boolean pending) {
        this.dismissPending = pending;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (dismissPending) {
            // Cleared before dismiss so the pending request acts only once.
            dismissPending = false;
            dismiss();
        }

        AlertDialog dialog = (AlertDialog) getDialog();
        // When getDialog gives null, no button is focused.
        if (dialog != null) {
            // Focuses Retry on each resume, so a key press selects it by default.
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.requestFocus();
        }
    }

    public interface ResultListener {
        void onResult(boolean retry);
    }


}
