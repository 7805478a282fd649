package com.velvatra.esfile.fileexplorer.listener;

import android.view.ActionMode;
import android.view.Menu;

import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;

import java.util.List;

/**
 * What the app list (AppListView) reports to its fragment: taps and the selection.
 */
public interface AppActionCallback {
    void onItemOpen(AppItem appItem);

    void onInfoClick(AppItem appItem);

    void onSelectionStarted(ActionMode mode, Menu menu);

    void onSelectionEnded();

    void onCheckedItemsChanged(List<AppItem> checkedItems);
}
