/*
 * Lists the "open as" choices from R.array.openas_menu. When one is picked, it calls openAs on the
 * target FileListFragment with the matching FileCategory and the showChooser flag. The flag is
 * read from the "SHOW_CHOOSER" argument in onAttach, which runs before the list can be tapped.
 * List positions 0 to 4 map to TEXT, IMAGE, AUDIO, VIDEO and OTHER, so the string array must keep
 * that order.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.remote.FileCategory;

public class OpenAsDialogFragment extends BaseDialogFragment {

    /**
     * Passed through unchanged to every openAs call, and false when the argument is absent.
     */
    boolean showChooser;

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] items = getResources().getStringArray(R.array.openas_menu);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(builder.getContext(),
                R.layout.select_dialog_item_material, items);

        builder.setAdapter(adapter, new ConfirmOnceListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {

                // Throws ClassCastException unless getTargetFragment() is a FileListFragment, and
                // NullPointerException on openAs if it is null.
                final FileListFragment fileListFragment = (FileListFragment) getTargetFragment();

                // Positions outside 0 to 4 fall through the switch and open nothing.
                switch (which) {
                    case 0: // text files
                        fileListFragment.openAs(FileCategory.TEXT, showChooser);
                        break;
                    case 1: // Image files
                        fileListFragment.openAs(FileCategory.IMAGE, showChooser);
                        break;
                    case 2: // Audio files
                        fileListFragment.openAs(FileCategory.AUDIO, showChooser);
                        break;
                    case 3: // Video
                        fileListFragment.openAs(FileCategory.VIDEO, showChooser);
                        break;
                    case 4: // other
                        fileListFragment.openAs(FileCategory.OTHER, showChooser);
                        break;
                }
            }
        });

        builder.setTitle(R.string.menu_open_as);
        builder.setCancelable(true);

        final Dialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here rather than in loadArguments, and defaults to false when the key is missing
        // from the arguments.
        this.showChooser = getArguments().getBoolean("SHOW_CHOOSER", false);
    }
}
