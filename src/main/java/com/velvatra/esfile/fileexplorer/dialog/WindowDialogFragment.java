/*
 * Lets subclasses build their dialog knowing whether DialogUtils.isPhoneSized counts the current
 * screen as phone-sized.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;

public abstract class WindowDialogFragment extends BaseDialogFragment {
    public abstract Dialog createDialog(boolean phoneSized);

    @Override
    public Dialog createDialog() {
        boolean isPhoneSized = DialogUtils.isPhoneSized(getActivity());
        return createDialog(isPhoneSized);
    }
}
