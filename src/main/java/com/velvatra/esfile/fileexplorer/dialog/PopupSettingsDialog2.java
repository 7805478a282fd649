/*
 * Pops up a cancelable dialog whose content view hosts the video player settings fragment, added
 * as a child of this dialog fragment.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentTransaction;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.browser.SettingsVideoPlayerFragment;

public class PopupSettingsDialog2 extends BaseDialogFragment {

    public static PopupSettingsDialog2 newInstance() {
        return new PopupSettingsDialog2();
    }

    /**
     * The transaction targets the view with id content, so the inflated fragment_popup_settings
     * layout must provide that container.
     */
    @Override
    public void setupContent() {
        SettingsVideoPlayerFragment settingsFragment = new SettingsVideoPlayerFragment();
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.content, settingsFragment);
        ft.commit();

    }

    @Override
    public Dialog createDialog() {
        Dialog dialog = new AppCompatDialog(getContext());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_popup_settings, container, false);
    }

}
