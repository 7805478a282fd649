/*
 * Holds a ListView and a GridView from app_list_layout, each with its own AppListAdapter, and
 * shows one at a time. The list adapter uses mode 0 with optional checkboxes; the grid adapter
 * uses mode 2 without them. currentView and currentAdapter point to the visible pair, and
 * filtering, checked-item queries, clicks and select-all all go through them. Both views use modal
 * multi-choice with this class as listener. It keeps the running ActionMode in actionMode and
 * forwards opens, info taps and selection changes to AppActionCallback. setItems feeds both
 * adapters, so switching view needs no reload.
 */
package com.velvatra.esfile.fileexplorer.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.listener.AppActionCallback;
import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;
import com.velvatra.esfile.fileexplorer.user.SettingsStore;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;

import java.util.List;
import java.util.Map;

public class AppListView extends LinearLayout implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        GridView.MultiChoiceModeListener {

    private ListView listView;
    private GridView gridView;
    private AppListAdapter listAdapter;
    private AppListAdapter gridAdapter;

    private AbsListView currentView;
    private AppListAdapter currentAdapter;

    private ActionMode actionMode;
    private AppActionCallback callback;

    private Context context;

    /**
     * initViews runs before callback is set; every callback use is null-checked.
     */
    public AppListView(Context context, AppActionCallback callback) {
        super(context);
        this.context = context;

        initViews();
        this.callback = callback;
    }

    /**
     * Select all leaves action mode when every item is already checked. Otherwise it checks every
     * position in currentView and returns false.
     */
    private boolean handleMenuItem(int itemId) {
        switch (itemId) {
            case R.id.menu_select_all:
                List<AppItem> items = getCheckedItems();
                if (items.size() == currentAdapter.getCount()) {
                    finishActionMode();
                    return true;
                } else {
                    for (int i = 0; i < currentAdapter.getCount(); i++) {
                        currentView.setItemChecked(i, true);
                    }

                    return false;
                }
        }
        return false;
    }

    private void initViews() {
        View rootView = LayoutInflater.from(context).inflate(
                R.layout.app_list_layout, this, false);
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        listView = (ListView) rootView.findViewById(R.id.list);
        gridView = (GridView) rootView.findViewById(R.id.grid);

        // Toggles checks on listView only, since only the list adapter is given this listener.
        AppListAdapter.OnCheckboxClickListener checkboxClickListener = new AppListAdapter.OnCheckboxClickListener() {
            @Override
            public void onCheckboxClick(int position) {
                boolean checked = listView.isItemChecked(position);
                listView.setItemChecked(position, !checked);

            }
        };

        // Passing this as click listener routes the rows' info buttons to onClick.
        listAdapter = new AppListAdapter(context, 0, this,
                checkboxClickListener, UserPrefs.isCheckboxEnabled());
        gridAdapter = new AppListAdapter(context, 2, this,
                null, false);
        listView.setAdapter(listAdapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnItemClickListener(this);

        gridView.setAdapter(gridAdapter);
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(this);
        gridView.setOnItemClickListener(this);
        // set user selected view
        int mode = SettingsStore.getViewType(context, StorageLocation.APP,
                0, null, false);
        switchView(mode);
    }

    private void dispatchInfoClick(AppItem info) {
        if (callback != null) {
            callback.onInfoClick(info);
        }
    }

    /**
     * Modes 0 and 1 share listView, and the adapter is told which of the two to render. Every
     * other value shows the grid.
     */
    private void switchView(int viewMode) {
        if (viewMode == 0 || viewMode == 1) {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            currentView = listView;
            currentAdapter = listAdapter;
            currentAdapter.setViewMode(viewMode);
        } else {
            // any other mode uses the grid
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);

            currentView = gridView;
            currentAdapter = gridAdapter;
        }

        currentView.requestFocus();
        // Resetting the adapter makes the now-visible view bind its rows again.
        currentView.setAdapter(currentAdapter);
    }

    /**
     * actionMode is non-null only between onCreateActionMode and onDestroyActionMode, so these
     * calls do nothing outside a selection.
     */
    public void finishActionMode() {
        if (actionMode == null)
            return;

        actionMode.finish();
    }

    public void invalidateActionMode() {
        if (actionMode == null)
            return;

        actionMode.invalidate();
    }

    public boolean isInActionMode() {
        return actionMode != null;
    }

    public void refreshView() {
        // Re-reads the saved view type, so a changed preference takes effect on the next refresh.
        int mode = SettingsStore.getViewType(context, StorageLocation.APP,
                0, null, false);
        switchView(mode);
    }

    public List<AppItem> getCheckedItems() {
        return CheckedItemsHelper.getCheckedItems(currentView, currentAdapter, false);
    }

    public GridView getGridView() {
        return gridView;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Filters only the visible adapter; the other keeps its full list.
     */
    public void filterItems(String query) {
        if (currentAdapter != null) {
            Filter filter = currentAdapter.getFilter();
            filter.filter(query);
        }
    }

    public void setItems(List<AppItem> items,
                         Map<String, PackageInfo> packageInfoMap) {
        // Both adapters get the data so either view is ready after a switch; only the visible one
        // is told explicitly to redraw.
        listAdapter.updateData(items, packageInfoMap);
        gridAdapter.updateData(items, packageInfoMap);
        currentAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (handleMenuItem(item.getItemId())) {
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.info:
                // The tag is set in bind. A position beyond the current count, for example after
                // filtering shrank the list, is ignored.
                int position = (Integer) v.getTag();
                if (position >= currentAdapter.getCount()) {
                    return;
                }

                dispatchInfoClick(currentAdapter.getItem(position));
                break;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;
        if (callback != null) {
            callback.onSelectionStarted(mode, menu);
        }

        // Returning true starts the selection mode.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;

        if (callback != null) {
            callback.onSelectionEnded();
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                          long id, boolean checked) {
        // The title shows checked over total, for example "3/20".
        mode.setTitle(currentView.getCheckedItemCount() + "/"
                + currentView.getCount());
        // Invalidating calls onPrepareActionMode, which sends the new checked items to the
        // callback.
        mode.invalidate();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        AppItem item = currentAdapter.getItem(position);
        if (callback != null) {
            callback.onItemOpen(item);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (callback != null) {
            callback.onCheckedItemsChanged(getCheckedItems());
        }
        // False tells the action mode the menu was not changed here.
        return false;
    }
}
