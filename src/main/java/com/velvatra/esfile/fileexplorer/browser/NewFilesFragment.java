/*
 * Shows a file list fixed to the NEW_FILES location. It always builds its listing from FileList
 * "DateDown", whatever the context or path. It offers no home-up, empty view or selection, and its
 * options menu holds only a refresh entry.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.FileList;

public class NewFilesFragment extends FileListFragment {

    @Override
    protected FileList createFileInfo(Context context, String path) {
        // The path and context are ignored; the same query is used on every call.
        return FileList.create("DateDown");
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
    protected String getHeaderTitle() {
        return getCurrentLocation().getLabel(getContext());
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.NEW_FILES;
    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_refresh);
    }

}
