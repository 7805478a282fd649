/*
 * Provides a blocking progress dialog that fills the screen, using a transparent full-screen theme
 * and a progress layout.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.Context;

import com.velvatra.esfile.fileexplorer.R;

public class ProgressDialogFragment extends BaseDialogFragment {

    public static class FullScreenProgressDialog extends Dialog {
        public FullScreenProgressDialog(Context context) {
            super(context, R.style.FullScreenTransparentDialogTheme);
            setContentView(R.layout.dialog_fullscreen_progress);
            // The user cannot dismiss it with back, so code must dismiss it.
            setCancelable(false);
        }
    }

    @Override
    public Dialog createDialog() {
        return new FullScreenProgressDialog(getContext());
    }
}
