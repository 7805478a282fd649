/*
 * Lists the largest files for a storage location, using the CardDataSource instance keyed by this
 * layout id. The list has no home-up and no empty view, and it offers only the refresh menu. Its
 * bottom menu disables rename and more and adds a properties item that shows only when a single
 * file is selected.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileList;

import java.util.List;

public class LargeFilesFragment extends FileListFragment{

    @Override
    public StorageLocation getLocation(){
        return StorageLocation.LARGE_FILES;
    }

    @Override
    protected String getHeaderTitle(){
        return getCurrentLocation().getLabel(getContext());
    }

    @Override
    protected FileList createFileInfo(Context appContext, String sortMode) {
        // sortMode is ignored; a request to sort by name, for example, still gives a SizeDown
        // list.
        return FileList.create("SizeDown");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Scanner data is loaded on attach and released in onDetach(). Both look up the same instance by
        // the key for this layout id.
        getScanner().register();
    }

    /**
     * Looked up on each call rather than stored, so register, unregister and invalidate all reach
     * the instance for the current layout id.
     */
    CardDataSource getScanner(){
        return CardDataSource.getInstance(CardDataSource.getLocation(getLayoutId()));
    }

    /**
     * Paths and access are not restricted here: canOpenPath and canAccessAll both return true.
     */
    @Override
    protected boolean canOpenPath(String path) {
        return true;
    }

    @Override
    protected boolean canShowHomeUp() {
        return false;
    }

    @Override
    protected boolean isEmptyViewShown() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_refresh);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getScanner().unregister();
    }
    @Override
    protected boolean canAccessAll() {
        return true;
    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    protected void showMultiSelectMenu(List<FileItem> files) {
        // Properties is hidden for several selected files and shown again for one, so the item
        // follows whichever selection menu was shown last.
        super.showMultiSelectMenu(files);
        getBottomMenu().setItemVisible(R.id.bottom_menu_properties, false);
    }

    @Override
    protected void showSingleSelectMenu(FileItem file) {
        super.showSingleSelectMenu(file);
        getBottomMenu().setItemVisible(R.id.bottom_menu_properties, true);
    }

    @Override
    protected boolean isHeaderVisible() {
        return true;
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        // Scanner data is marked stale before the base class switches mode, on both entering and
        // leaving selection.
        getScanner().invalidate();
        super.setSelectionMode(selectionMode);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rename and more are disabled for this list, and a properties item is added that uses the
        // shared bottomClickListener.
        getBottomMenu().setItemEnabled(R.id.bottom_menu_rename, false);
        getBottomMenu().setItemEnabled(R.id.bottom_menu_more, false);
        getBottomMenu().addItem(R.id.bottom_menu_properties, R.string.menu_properties, R.drawable.ic_info_outline, bottomClickListener);
    }
}
