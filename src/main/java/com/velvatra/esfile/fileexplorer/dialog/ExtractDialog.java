/*
 * Shows a list of extract choices for an archive and reports the chosen ExtractMode to the
 * fragment that opened it. loadArguments reads the file name, the selection count and showOption,
 * and builds the title from them. createDialog then keeps the whole extract_menu array (showOption
 * 0), only its first two entries (1) or only its third entry (2), and on the auto entry shows the
 * target folder. The row index tapped is mapped to HERE, AUTO or CHOOSE. The mapping depends on
 * which slice is shown, and the result goes to the target fragment's extractTo.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;

import java.io.File;
import java.util.Arrays;

public class ExtractDialog extends BaseDialogFragment {

    private String title;
    private boolean extractAll;
    private int selectedItemSize;
    private String fileName;
    private int showOption;

    @Override
    public void loadArguments() {
        super.loadArguments();
        fileName = getArguments().getString("fileName");
        // extractAll defaults to true when the argument is absent, so the title falls back to the
        // file name.
        extractAll = getArguments().getBoolean("extractAll", true);
        selectedItemSize = getArguments().getInt("selectedItemSize", 0);
        showOption = getArguments().getInt("showOption", 0);
        if (extractAll) {
            title = fileName;
        } else {
            // The count is passed both as the plural quantity selector and as the format argument
            // of the plural string.
            title = getResources().getQuantityString(R.plurals.num_items_plurals, selectedItemSize, selectedItemSize);
        }
    }

    @Override
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] extracts = getResources().getStringArray(R.array.extract_menu);

        // The indexes here must match the switch in onConfirm: slice 0..2 keeps rows 0 and 1, and
        // slice 2..3 leaves row 0 holding the original CHOOSE entry.
        if (showOption == 1) { // here & auto
            extracts = Arrays.copyOfRange(extracts, 0, 2);
        } else if (showOption == 2) { // choose
            extracts = Arrays.copyOfRange(extracts, 2, 3);
        }

        // show the target folder name on the auto entry
        if (showOption == 1 || showOption == 0) {
            String extractTo = PathUtils.stripExtension(fileName) + File.separator;
            extracts[1] = getString(R.string.extract_to_file_name, extractTo);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(builder.getContext(),
                R.layout.select_dialog_item_material, extracts);
        builder.setAdapter(adapter, new ConfirmOnceListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                // The caller must have set a FileListFragment as target fragment, otherwise this
                // cast fails.
                FileListFragment activity = (FileListFragment) getTargetFragment();
                // In mode 2 the only row is index 0 and means CHOOSE. In the other modes the
                // tapped index equals the original array index.
                if (showOption == 2) { // choose folder
                    if (which == 0) {
                        activity.extractTo(ExtractMode.CHOOSE);
                    }
                } else {
                    switch (which) {
                        case 0:
                            activity.extractTo(ExtractMode.HERE);
                            break;
                        case 1:
                            activity.extractTo(ExtractMode.AUTO);
                            break;
                        case 2:
                            activity.extractTo(ExtractMode.CHOOSE);
                            break;
                    }
                }
            }
        });
        builder.setTitle(title);
        return builder.create();
    }

    public enum ExtractMode {
        HERE, AUTO, CHOOSE
    }
}
