/*
 * Shows app caches as a grid list built from a FileList created with the "RecursiveDown" tag,
 * whatever path is asked for. It has no up navigation, no empty view and no selection state. Its
 * bottom menu hides copy, cut, rename and the overflow, and adds a properties item. A
 * CardDataSource is looked up from getLayoutId() each time it is needed; it is registered on
 * attach, unregistered on detach, and invalidated whenever selection mode changes. Properties is
 * switched on for a single selected item and off for several.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileList;

import java.util.List;

public class AppCacheFragment extends FileListFragment {

    /**
     * Each call resolves the source again from getLayoutId(). The attach in onAttach and the
     * detach in onDetach must reach the same source for the pairing to balance.
     */
    CardDataSource analysis() {
        // The layout id is first mapped to a location, and the source is then looked up for that
        // location.
        return CardDataSource.getInstance(CardDataSource.getLocation(getLayoutId()));
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.APP_CACHES;
    }

    @Override
    protected FileList createFileInfo(Context context, String path) {
        // The path argument is not used, so every listing is built from the same tag.
        return FileList.create("RecursiveDown");
    }

    @Override
    protected boolean isGridModeEnabled() {
        return true;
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
    protected AdapterView.OnItemClickListener getItemSelectListener() {
        // Selecting and opening return the same listener, so a tap behaves the same in both roles.
        return getItemClickListener();
    }

    @Override
    protected AdapterView.OnItemClickListener getItemOpenListener() {
        return getItemClickListener();
    }

    @Override
    protected String getHeaderTitle() {
        return getCurrentLocation().getLabel(getContext());
    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
       // Paired with the unregister in onDetach, so each attach adds exactly one registration that
       // detach removes.
       analysis().register();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_refresh);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        analysis().unregister();
    }

    @Override
    protected boolean canOpenPath(String path) {
        return true;
    }

    @Override
    protected boolean canAccessAll() {
        return true;
    }

    @Override
    protected void initBottomMenu() {
        super.initBottomMenu();
        // These calls come after super.initBottomMenu() so that they act on the menu the base
        // class has just built.
        getBottomMenu().setItemVisible(R.id.bottom_menu_copy, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_cut, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_rename, false);
        getBottomMenu().setItemVisible(R.id.bottom_menu_more, false);
        // Properties uses the shared bottomClickListener; whether it is enabled is set per
        // selection size in showSingleSelectMenu and showMultiSelectMenu.
        getBottomMenu().addItem(R.id.bottom_menu_properties, R.string.menu_properties, R.drawable.ic_info_outline, bottomClickListener);
    }

    @Override
    protected boolean isEmptyViewShown() {
        return false;
    }

    @Override
    protected void showSingleSelectMenu(FileItem item) {
        super.showSingleSelectMenu(item);
        // The base method runs first, and then properties is turned on for the single selected
        // item.
        getBottomMenu().setItemEnabled(R.id.bottom_menu_properties, true);
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        // The source is invalidated before the base class switches mode, both when entering and
        // when leaving selection.
        analysis().invalidate();
        super.setSelectionMode(selectionMode);
    }

    @Override
    protected void showMultiSelectMenu(List<FileItem> selectedItems) {
        super.showMultiSelectMenu(selectedItems);
        // Properties stays disabled while more than one item is selected.
        getBottomMenu().setItemEnabled(R.id.bottom_menu_properties, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
