package com.velvatra.esfile.fileexplorer.activity;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velvatra.esfile.fileexplorer.MimeFilter;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.browser.BaseFileFragment;
import com.velvatra.esfile.fileexplorer.widget.BottomActionMenu;

/**
 * A screen that hosts file fragments: the shared bottom menu, the picking filter and navigation
 * between locations. The subclasses say where a location opens.
 */
public abstract class FileActivity extends BaseActivity {

    private final MimeFilter mimeFilter = new MimeFilter();

    public MimeFilter getMimeFilter() {
        return mimeFilter;
    }

    public abstract BottomActionMenu getBottomMenu();

    public abstract Fragment getCurrentFragment();

    /**
     * Opens location at path (its root when null). mode says who asked; addToBackStack keeps the
     * current location to come back to, clearTop drops the locations opened after it.
     */
    public abstract void navigateTo(int mode, com.velvatra.esfile.fileexplorer.remote.StorageLocation location, String path,
                                    boolean addToBackStack, boolean clearTop);

    /**
     * Closes the fragment of that location, for example when its storage went away, and goes
     * back.
     */
    public abstract void closeWith(StorageLocation type, int index, String reason);

    public abstract void toggleListMode();

    public void refresh() {
        invalidateOptionsMenu();
    }

    public void setActionBarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * An action mode took over the screen: the shared bottom menu steps aside.
     */
    public void onSelectionStarted() {
        BottomActionMenu menu = getBottomMenu();
        if (menu != null) {
            menu.setVisibility(View.GONE);
        }
    }

    /**
     * The action mode ended: the current fragment sets the shared bottom menu up again.
     */
    public void onSelectionEnded() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFileFragment) {
            ((BaseFileFragment) fragment).refreshBottomMenu(false);
        }
    }

    public FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }
}
