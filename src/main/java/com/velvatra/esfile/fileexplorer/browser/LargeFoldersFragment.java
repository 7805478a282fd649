/*
 * Lists the largest folders for a storage location, using the CardDataSource instance keyed by
 * this layout id. It accepts any path, has no home-up or empty view, offers only the refresh menu
 * and turns grid mode on.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.FileList;

/**
 * Lists folders, always ordered by RecursiveDown whatever sort mode is requested. Scanner data is
 * loaded on attach and released in onDetach().
 */
public class LargeFoldersFragment extends FileListFragment{
    @Override
    public StorageLocation getLocation(){
        return StorageLocation.LARGE_FOLDERS;
    }

    @Override
    protected String getHeaderTitle(){
        return getCurrentLocation().getLabel(getContext());
    }

    @Override
    protected FileList createFileInfo(Context appContext, String sortMode) {
        return FileList.create("RecursiveDown");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getScanner().register();
    }

    /**
     * Looked up on each call, so attach, detach and selection changes all reach the same instance
     * while the layout id stays the same.
     */
    CardDataSource getScanner(){
        return CardDataSource.getInstance(CardDataSource.getLocation(getLayoutId()));
    }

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
        // Only the refresh menu is inflated; the base class's options are not added because super
        // is not called.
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
    public void setSelectionMode(boolean selectionMode) {
        // Scanner data is marked stale before the base class changes selection mode.
        getScanner().invalidate();
        super.setSelectionMode(selectionMode);
    }

    @Override
    protected boolean isGridModeEnabled() {
        return true;
    }
}
