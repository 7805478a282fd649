package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.d_2;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.remote.FileCategory2;

/**
 * Lists file categories and opens the current file as the chosen one through the FileListFragment.
 */
public class OpenAsDialogFragment extends BaseDialogFragment {

    boolean showChooser;

    @Override
    public Dialog createDialog() {
        final d_2.a_2 builder = new d_2.a_2(Z());

        // The order of openas_menu must match cases 0 to 4; extra entries do nothing.
        String[] items = v0().getStringArray(R.array.openas_menu);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(builder.b(),
                R.layout.select_dialog_item_material, items);

        builder.c(adapter, new ConfirmOnceListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {

                // Throws ClassCastException unless E0() is a FileListFragment, and
                // NullPointerException on openAs if it is null.
                final FileListFragment fileListFragment = (FileListFragment) E0();

                switch (which) {
                    case 0: // text files
                        fileListFragment.openAs(FileCategory2.TEXT, showChooser);
                        break;
                    case 1: // Image files
                        fileListFragment.openAs(FileCategory2.IMAGE, showChooser);
                        break;
                    case 2: // Audio files
                        fileListFragment.openAs(FileCategory2.AUDIO, showChooser);
                        break;
                    case 3: // Video
                        fileListFragment.openAs(FileCategory2.VIDEO, showChooser);
                        break;
                    case 4: // other
                        fileListFragment.openAs(FileCategory2.OTHER, showChooser);
                        break;
                }
            }
        });

        builder.s(R.string.menu_open_as);
        builder.d(true);

        final Dialog dialog = builder.a();

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void X0(Activity activity) {
        super.X0(activity);
        // Read from the arguments; false when SHOW_CHOOSER is absent.
        this.showChooser = e0().getBoolean("SHOW_CHOOSER", false);
    }
}
