/*
 * Shows the outcome of a command with a single OK button: a title, an optional message, an
 * optional error line and an optional scrolling list of file names. newResultInstance puts
 * everything into arguments, and loadArguments only checks that the bundle exists. createDialog
 * reads the bundle directly and inflates the result layout, but attaches that layout only when the
 * error or the list has something to show. When the dialog is dismissed, the host activity is told
 * if it implements OnDismissListener.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;

import java.util.ArrayList;

/**
 * Shows the result of a command with an optional error message and file name list
 */
public class ResultDialog extends BaseDialogFragment {

    static {
        FileLog.logFor(ResultDialog.class);
    }

    /**
     * A titleRes of 0 leaves the title out. A null or empty errorMessage, or a null or empty list,
     * hides the matching view.
     */
    public static ResultDialog newResultInstance(int titleRes, String message,
                                                 String errorMessage, ArrayList<String> filenameList) {

        ResultDialog dialog = new ResultDialog();

        Bundle bundle = new Bundle();

        bundle.putInt("TITLE", titleRes);
        bundle.putString("MESSAGE", message);
        bundle.putString("ERROR_MESSAGE", errorMessage);
        bundle.putStringArrayList("FILENAME_LIST", filenameList);

        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();

        Bundle bundle = getArguments();

        // A missing bundle is reported and the fragment is switched off showing as a dialog, since
        // createDialog reads the bundle without a null check.
        if (bundle == null) {
            AssertHelper.releaseFail("no bundle?");
            setShowsDialog(false);
            return;
        }
    }

    @Override
    public Dialog createDialog() {
        Bundle bundle = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Falls back to the failure title only when the key is absent; an explicit 0 gives no
        // title.
        int titleRes = bundle.getInt("TITLE", R.string.dialog_title_failure);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }

        // newResultInstance never sets TITLE_STRING. When it is present, it overrides the resource
        // title because this setTitle call comes second.
        String titleString = bundle.getString("TITLE_STRING");
        if (titleString != null) {
            builder.setTitle(titleString);
        }

        String message = bundle.getString("MESSAGE");

        if (message != null) {
            builder.setMessage(message);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view =
                inflater.inflate(R.layout.dialog_command_result, null, false);

        boolean hasContent = false;

        String errorMessage = bundle.getString("ERROR_MESSAGE");
        if (!TextUtils.isEmpty(errorMessage)) {
            TextView errorMessageView = (TextView) view.findViewById(R.id.error_message);
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(errorMessage);
            hasContent = true;
        }

        ArrayList<String> filenameList = bundle.getStringArrayList("FILENAME_LIST");

        if (filenameList != null && filenameList.size() > 0) {
            View scrollView = view.findViewById(R.id.filenames_scroll);
            scrollView.setVisibility(View.VISIBLE);
            LinearLayout container = (LinearLayout) view.findViewById(R.id.filenames_container);
            for (String filename : filenameList) {
                TextView filenameView = (TextView) inflater.inflate(R.layout.dialog_command_result_filename,
                        null, false);
                filenameView.setText(filename);
                container.addView(filenameView);
            }

            // With six or more names the scroll area is fixed at 100dp. Five or fewer keep the
            // layout's own height.
            if (filenameList.size() > 5) {
                // keep the scroll region from getting too large
                ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                params.height = DisplayUtils.dpToPx(getContext(), 100);
                scrollView.setLayoutParams(params);
            }

            hasContent = true;
        }

        // With neither an error nor any names, the inflated view is dropped and the dialog shows
        // only the title, the message and OK.
        if (hasContent) {
            builder.setView(view);
        }

        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }

    /**
     * Passes the dismiss on to the activity so it can react when the result is closed. Hosts that
     * do not implement the interface get no call.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

}
