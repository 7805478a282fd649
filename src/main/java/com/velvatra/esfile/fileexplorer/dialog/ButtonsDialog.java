/*
 * Shows a message dialog with a positive button and, when a negative label is given, a negative
 * button, and reports clicks to a ButtonListener. newInstance packs the title, message, button
 * labels and outside-touch flag into arguments. onAttach unpacks them into fields, and
 * createDialog builds the AlertDialog from those fields. Both click handlers look up their
 * listener the same way at click time, so setListener may be called after the dialog is built.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog with a positive and an optional negative button
 */
public class ButtonsDialog extends BaseDialogFragment {
    /**
     * Receives the button clicks. Both methods get this dialog, so one listener can tell several
     * dialogs apart.
     */
    public interface ButtonListener {
        void onPositive(ButtonsDialog dialog);

        void onNegative(ButtonsDialog dialog);
    }

    /**
     * Resource ids read in onAttach. A titleRes of 0 means no title, and a negativeRes of 0 means
     * no negative button.
     */
    int titleRes;
    int messageRes;
    int positiveRes;
    int negativeRes;

    boolean canceledOnTouchOutside;

    /**
     * Explicit listener from setListener; it takes precedence over the target fragment and the
     * activity. It is not stored in the arguments, so after the fragment is re-created it is null
     * and the fallback lookup applies.
     */
    ButtonListener listener;

    public ButtonsDialog() {
        super();
    }

    /**
     * Pass 0 as titleRes to leave out the title, and 0 as negativeRes for a dialog with one
     * button.
     */
    public static ButtonsDialog newInstance(int titleRes, int messageRes,
                                             int positiveRes, int negativeRes, boolean canceledOnTouchOutside) {
        Bundle bundle = new Bundle();

        bundle.putInt("TITLE", titleRes);
        bundle.putInt("MESSAGE", messageRes);
        bundle.putInt("POSITIVE", positiveRes);
        bundle.putInt("NEGATIVE", negativeRes);
        bundle.putBoolean("CANCELED_ON_TOUCHOUTSIDE", canceledOnTouchOutside);

        ButtonsDialog dialog = new ButtonsDialog();

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog createDialog() {
        return buildDialog(getActivity());
    }

    private Dialog buildDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }

        builder.setMessage(messageRes);

        builder.setPositiveButton(positiveRes, new ConfirmOnceListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {

                // The listener is resolved at click time, in this order: one given through
                // setListener, then getTargetFragment() if it is a ButtonListener, then getActivity(). A click with none of
                // these does nothing beyond the button's default handling.
                ButtonListener listener = null;

                if (ButtonsDialog.this.listener == null) {
                    if (getTargetFragment() instanceof ButtonListener) {
                        listener = (ButtonListener) getTargetFragment();
                    } else if (getActivity() instanceof ButtonListener) {
                        listener = (ButtonListener) getActivity();
                    }
                } else {
                    listener = ButtonsDialog.this.listener;
                }

                if (listener != null) {
                    listener.onPositive(ButtonsDialog.this);
                }
            }
        });


        // Without a negative label the dialog has only the positive button, so onNegative is never
        // called. Cancelling by back key or outside touch does not call it either.
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, new ConfirmOnceListener() {

                @Override
                public void onConfirm(DialogInterface dialog, int which) {

                    // Uses the same lookup order as the positive handler: setListener first, then
                    // the target fragment, then the activity.
                    ButtonListener listener = null;

                    if (ButtonsDialog.this.listener == null) {
                        if (getTargetFragment() instanceof ButtonListener) {
                            listener = (ButtonListener) getTargetFragment();
                        } else if (getActivity() instanceof ButtonListener) {
                            listener = (ButtonListener) getActivity();
                        }
                    } else {
                        listener = ButtonsDialog.this.listener;
                    }

                    if (listener != null) {
                        listener.onNegative(ButtonsDialog.this);
                    }
                }
            });

        }

        Dialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        return dialog;
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        titleRes = getArguments().getInt("TITLE");
        messageRes = getArguments().getInt("MESSAGE");
        positiveRes = getArguments().getInt("POSITIVE");
        negativeRes = getArguments().getInt("NEGATIVE");
        // getBoolean defaults to true, so a bundle without this key still lets outside touches
        // cancel the dialog.
        canceledOnTouchOutside = getArguments().getBoolean("CANCELED_ON_TOUCHOUTSIDE", true);
    }

}
