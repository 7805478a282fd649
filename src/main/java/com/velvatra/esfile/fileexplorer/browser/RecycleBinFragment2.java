/*
 * Lists the recycle bin of one storage volume, where the only bottom actions are restore and
 * permanent delete. The volume comes from getLayoutId: 0 means the default CardDataSource and no
 * volume folder, and any other value is resolved to a location through CardDataSource. Restore and
 * permanent delete invalidate that data source before the parent carries them out, and the options
 * menu can empty the whole bin.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileList;
import com.velvatra.esfile.fileexplorer.task.Command;
import com.velvatra.esfile.fileexplorer.task.DeleteOperation;

import java.util.ArrayList;
import java.util.List;

public class RecycleBinFragment2 extends FileListFragment {
    /**
     * Hides the usual copy, cut, rename, more and delete entries and adds restore and
     * permanent-delete entries, which use the parent's bottomClickListener.
     */
    @Override
    protected void initBottomMenu() {
        super.initBottomMenu();
        getBottomMenu().setItemVisible(R.id.bottom_menu_copy, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_cut, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_rename, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_more, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_delete,false);
        getBottomMenu().addItem(R.id.bottom_menu_restore, R.string.menu_restore, R.drawable.ic_restore,
                bottomClickListener);
        getBottomMenu().addItem(R.id.bottom_menu_permanently_delete, R.string.menu_permanently_delete, R.drawable.ic_delete_forever,
                bottomClickListener);
    }

    /**
     * Selecting an item and opening it use the same click listener.
     */
    @Override
    protected AdapterView.OnItemClickListener getItemSelectListener() {
        return getItemClickListener();
    }

    /**
     * Logs an analytics event, then deletes everything in the bin of the current volume, passing
     * null for the default one. A failure coded NEED_STORAGE_PERMISSION requests SD card access;
     * any other outcome, success included, leaves selection mode.
     */
    private void emptyRecycleBin() {
        Analytics.getInstance().newEvent(
                "menu_recycle_bin",
                "empty_recycle_bin").send();

        DeleteOperation.emptyRecycleBin(this, getVolumeFolder(),
                new Command.Callback() {
                    @Override
                    public void onResult(Command.Outcome outcome, String code, String message,
                                          ArrayList<String> backupTokens) {
                        if (outcome == Command.Outcome.FAILURE && "NEED_STORAGE_PERMISSION".equals(code)) {
                            handleSdcardAccess(com.velvatra.esfile.fileexplorer.remote.StorageLocation.SDCARD_LOCATION);
                        } else {
                            setSelectionMode(false);
                        }
                    }

                    @Override
                    public void onStart() {
                    }
                });
    }

    /**
     * A layout id of 0 maps to the default source; any other id is first turned into a location.
     */
    private CardDataSource getFileOperator() {
        if (getLayoutId() == 0) {
            return CardDataSource.getDefault();
        } else {
            return CardDataSource.getInstance(CardDataSource.getLocation(getLayoutId()));
        }
    }

    /**
     * Null stands for the default volume, matching the 0 case in getFileOperator.
     */
    private com.velvatra.esfile.fileexplorer.remote.StorageLocation getVolumeFolder() {
        if (getLayoutId() == 0) {
            return null;
        } else {
            return CardDataSource.getLocation(getLayoutId());
        }
    }

    @Override
    protected AdapterView.OnItemClickListener getItemOpenListener() {
        return getItemClickListener();
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.RECYCLE_BIN;
    }

    @Override
    protected String getHeaderTitle() {
        return getCurrentLocation().getLabel(getContext());
    }

    @Override
    protected boolean isHeaderVisible() {
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_recycle_bin);
    }

    /**
     * Restore and permanent delete invalidate the volume's data source before the parent performs
     * them; other ids pass straight through.
     */
    @Override
    protected boolean dispatchMenuAction(int action, List<FileItem> selected, boolean isBottomMenu) {
        if (action == R.id.bottom_menu_restore ||
                action == R.id.bottom_menu_permanently_delete) {
            getFileOperator().invalidate();
        }
        return super.dispatchMenuAction(action, selected, isBottomMenu);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View rootView, Bundle state) {
        super.onViewCreated(rootView, state);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_empty) {
            emptyRecycleBin();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false whatever items are checked.
     */
    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        super.setSelectionMode(selectionMode);
    }

    @Override
    public boolean canGoUp() {
        return false;
    }

    @Override
    protected boolean canShowHomeUp() {
        return false;
    }

    @Override
    protected boolean isGridModeEnabled() {
        return true;
    }

    /**
     * Returns a fixed FileList built from the given key, ignoring the context and path.
     */
    @Override
    protected FileList createFileInfo(Context context, String currentPath) {
        return FileList.create("DateDownNoSeparate");
    }

    @Override
    protected boolean isEmptyViewShown() {
        return false;
    }

    @Override
    protected boolean canAccessAll() {
        return true;
    }

    /**
     * After the parent builds the menu, restore and permanent delete are enabled again, here for
     * several items and below for one.
     */
    @Override
    protected void showMultiSelectMenu(List<FileItem> selected) {
        super.showMultiSelectMenu(selected);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_restore, true);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_permanently_delete, true);
    }

    @Override
    protected void showSingleSelectMenu(FileItem bean) {
        super.showSingleSelectMenu(bean);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_restore, true);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_permanently_delete, true);
    }

    @Override
    protected boolean canOpenPath(String path) {
        return true;
    }
}
