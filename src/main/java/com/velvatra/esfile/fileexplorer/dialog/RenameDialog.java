/*
 * Renames a bookmark, identified by its id, through a single-line text dialog pre-filled with the
 * current name. The id and name come from the arguments, and the hosting activity is kept as the
 * listener if it implements RenameListener. Pressing OK hides the keyboard, trims the text, and
 * skips empty names. The listener is told only when BookmarkHelper reports that the rename
 * succeeded.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.bookmark.BookmarkHelper;

public class RenameDialog extends BaseDialogFragment {

    /**
     * Id of the bookmark to rename, read from the "id" argument.
     */
    private long fileId;
    private String currentName;
    /**
     * Null when the activity does not implement RenameListener, in which case a successful rename
     * is not reported to anyone.
     */
    private RenameListener listener;

    /**
     * Stores the bookmark id and its current name in the arguments bundle, so both can be read
     * again in loadArguments.
     */
    public static RenameDialog newInstance(long id, String name){
        RenameDialog dialog=new RenameDialog();
        Bundle args=new Bundle();
        args.putLong("id", id);
        args.putString("name", name);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        // Reads the arguments without a null check, so the dialog is expected to be created
        // through newInstance.
        currentName=getArguments().getString("name");
        fileId=getArguments().getLong("id");
        if(getActivity() instanceof RenameListener){
            listener=(RenameListener)getActivity();
        }
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        LinearLayout layout=(LinearLayout)LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_singleline_text_input,null);
        final EditText input=(EditText)layout.findViewById(R.id.text);
        // The field starts with the current name, so pressing OK without any edits passes that
        // same name to renameBookmark.
        input.setText(currentName);
        input.requestFocus();
        builder.setView(layout);
        builder.setTitle(R.string.dialog_title_rename_file);

        builder.setPositiveButton(android.R.string.ok, new ConfirmOnceListener() {

            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                // Nothing happens when getActivity() is null.
                if(getActivity()==null) return;
                // The keyboard is hidden before the name is checked, so it also closes when the
                // name is empty and nothing is renamed.
                InputMethodManager inputManager=(InputMethodManager)getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);

                // The text is trimmed first, so a name of only spaces is treated as empty and
                // skipped. A builder button still closes the dialog after its listener returns.
                String name=input.getText().toString().trim();
                if(TextUtils.isEmpty(name)){
                    return;
                }

                // renameBookmark reports success as a boolean, and only a true result reaches the
                // listener.
                boolean renamed=BookmarkHelper.renameBookmark(getContext(),fileId,name);
                if(listener!=null && renamed){
                    listener.onRenamed();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        final Dialog dialog=builder.create();
        // Same keyboard setup as the other input dialogs: pan the window, and show the keyboard
        // once the focused field is displayed.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            }
        });
        return dialog;
    }

    /**
     * Implemented by the hosting activity, which is called after a successful rename.
     */
    public interface RenameListener{
        void onRenamed();
    }

}
