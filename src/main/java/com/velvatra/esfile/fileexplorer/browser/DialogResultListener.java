/*
 * Contract for a host that shows dialog fragments, optionally allowing state loss, and is told
 * when a file command finishes and whether to refresh.
 */
package com.velvatra.esfile.fileexplorer.browser;

import com.velvatra.esfile.fileexplorer.task.Command;

public interface DialogResultListener {
    boolean showDialog(final androidx.fragment.app.DialogFragment dialog, final String tag,
                       final boolean allowStateLoss);
    void onFileOperationDone(Command command, boolean refresh);
}
