/*
 * Shows the saved remote locations as a list and lets the user add, edit, rename or delete them.
 * onViewCreated wires everything up: the list gets a selectable "add" footer, a modal multi-choice
 * listener and an adapter filled from CloudFileOps.listRemotes, and the bottom menu gets its
 * action handlers. Checking rows opens an action mode that swaps the footer's add button for the
 * bottom menu. Each bottom-menu action reads the checked rows, opens a dialog targeted back at
 * this fragment and ends the mode. Every reload goes through setSelectionMode, which runs after
 * finished operations, renames and deletions and on resume.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.dialog.DeleteLocationsDialog;
import com.velvatra.esfile.fileexplorer.dialog.RenameEntryDialog;
import com.velvatra.esfile.fileexplorer.dialog.ServerDialogFragment;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.listener.ClipboardListener;
import com.velvatra.esfile.fileexplorer.listener.ItemClickListener;
import com.velvatra.esfile.fileexplorer.listener.ProgressListener;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.service.CommandService;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.widget.BottomMenuController;
import com.velvatra.esfile.fileexplorer.widget.NetworkItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows a list of Network locations.
 */
public class NetworkFragment extends BaseFileFragment implements MainActivity.FragmentCallbacks, ClipboardListener, ProgressListener {

    /**
     * Created in onViewCreated. Its checked positions are the selection that the bottom-menu
     * actions read.
     */
    private ListView listView;
    /**
     * Holds only the remote entries. The footer is added to the ListView, not the adapter, so
     * listView.getCount() is adapter.getCount() + 1.
     */
    private NetworkItemAdapter adapter;

    private LinearLayout footerView;
    /**
     * The add button inside the footer. It is visible outside selection and hidden while the
     * bottom menu is shown.
     */
    private View addButton;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Built in onViewCreated. refreshMainActivity and handleListMode use it after only a
     * getActivity() check, so they depend on the view having been created.
     */
    private BottomMenuController bottomMenu;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only menu_add_location is consumed in onOptionsItemSelected; other items go to the base
        // class.
        inflateMenu(inflater, menu, R.menu.list_network);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the container's layout params are not applied to the inflated root.
        final View rootView = inflater.inflate(R.layout.fragment_file_list, null);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // After the base attach, registers with MainActivity for fragment callbacks. The host must
        // be a MainActivity or the cast throws ClassCastException.
        super.onAttach(activity);
        ((MainActivity) activity).addFragmentCallbacks(this);
    }

    /**
     * Undoes the registration from onAttach before the base detach runs.
     */
    @Override
    public void onDetach() {
        ((MainActivity) getActivity()).removeFragmentCallbacks(this);

        super.onDetach();
    }

    @Override
    public String getTitleText() {
        return null;
    }

    /**
     * Leaves the selection UI: this runs from onDestroyActionMode, hides the bottom menu, brings
     * back the footer's add button and refreshes the bottom menu with false.
     */
    @Override
    protected void refreshMainActivity() {
        super.refreshMainActivity();
        // Without an attached activity there is no UI to update.
        if (getActivity() == null) {
            return;
        }
        bottomMenu.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);
        refreshBottomMenu(false);
    }

    /**
     * The counterpart of refreshMainActivity. onCreateActionMode calls it with SUBLOCATION to show
     * the bottom menu with its enter animation and hide the add button.
     */
    @Override
    protected void handleListMode(ListMode mode) {
        super.handleListMode(mode);
        if (getActivity() == null) {
            return;
        }

        bottomMenu.setVisibility(View.VISIBLE);
        bottomMenu.playEnterAnimation();
        addButton.setVisibility(View.GONE);
    }

    @Override
    public void onOperationFinished(com.velvatra.esfile.fileexplorer.StorageLocation location, int status) {
        // Reloads the list whatever the location or status.
        setSelectionMode(false);
    }

    @Override
    public void onOperationUpdate(com.velvatra.esfile.fileexplorer.StorageLocation location, int status) {
        // Passes updates on to the fragment tagged "remote_fragment". That fragment is used
        // without a null check, so it must be present whenever the host is a MainActivity.
        if(getActivity() instanceof MainActivity){
            ((MainActivity) getActivity()).getFragmentByTag("remote_fragment").onOperationUpdate(location, status);
        }
    }

    @Override
    public com.velvatra.esfile.fileexplorer.StorageLocation getLocation() {
        // Its name is sent as the "loc" parameter by the edit, rename and delete handlers.
        return com.velvatra.esfile.fileexplorer.StorageLocation.REMOTE;
    }

    @Override
    public void onFolderChanged(String dirPath) {
        /* Ignore */
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the remote list each time the fragment resumes.
        setSelectionMode(false);
    }

    @Override
    public void onEntryRenamed(com.velvatra.esfile.fileexplorer.StorageLocation location, int key) {
        // A rename only needs a reload of the list.
        setSelectionMode(false);
    }

    /**
     * One account was removed. The list is reloaded once, when onItemsDeleted reports the total.
     */
    @Override
    public void onProgress(com.velvatra.esfile.fileexplorer.StorageLocation location, int key) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This list has no path bar and no pull-to-refresh, which matches hasSelection()
        // returning false.
        view.findViewById(R.id.pathbar).setVisibility(View.GONE);
        swipeRefreshLayout = ((SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout));
        swipeRefreshLayout.setEnabled(false);
        // The host must be an AppCompatActivity for this cast.
        bottomMenu = new BottomMenuController((AppCompatActivity) getActivity(),
                view.findViewById(R.id.bottom_menu_layout), view.findViewById(R.id.bottom_menu_safe_area));
        // Must follow the creation of bottomMenu, because it adds items to it.
        setupBottomMenu();
        listView = (ListView) view.findViewById(R.id.list);
        // Needs listView assigned first. It also runs before setAdapter, which older platform
        // versions require for addFooterView.
        initFooter();
        // In modal multi-choice mode, a long press or a checked row starts the action mode handled
        // below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long id, boolean checked) {
                // the footer row is not counted as an item
                actionMode.setTitle(listView.getCheckedItemCount() + "/" + (listView.getCount() - 1));
                // Makes onPrepareActionMode run again. With 2 entries plus the footer, one checked
                // row gives the title "1/2".
                actionMode.invalidate();
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // handleSelectAll returns true only when every entry was already selected and the
                // mode was closed. After checking all rows it returns false, so this path reports
                // false too.
                if (handleSelectAll(menuItem.getItemId()))
                    return true;
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Edit and rename act only on the first selected record, so they are enabled only
                // when exactly one row is checked.
                if (listView.getCheckedItemCount() == 1) {
                    bottomMenu.setItemEnabled(R.id.bottom_menu_edit, true);
                    bottomMenu.setItemEnabled(R.id.bottom_menu_rename, true);
                } else {
                    bottomMenu.setItemEnabled(R.id.bottom_menu_edit, false);
                    bottomMenu.setItemEnabled(R.id.bottom_menu_rename, false);
                }
                // Returning false tells the framework the action-mode menu itself was not changed;
                // only the bottom menu was.
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // Inflates the action_mode menu, then switches to SUBLOCATION mode to show the
                // bottom menu. Returning true lets the mode start.
                onActionModeCreated(actionMode, menu, R.menu.action_mode);
                handleListMode(ListMode.SUBLOCATION);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                // Clears the stored mode before refreshMainActivity restores the add button.
                clearActionMode();
                refreshMainActivity();
            }
        });

        NetworkItemAdapter.OnItemSelectedListener selectListener = new NetworkItemAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int pos) {
                // Toggles the row tapped through its checkbox. In modal multi-choice mode,
                // checking a row this way also starts the action mode.
                listView.setItemChecked(pos, !(listView.isItemChecked(pos)));
            }
        };

        // The checkbox preference is read once, when the view is created.
        adapter = new NetworkItemAdapter(getActivity(),
                selectListener, UserPrefs.isCheckboxEnabled());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> parent, View view, int pos, long id) {
                // the position right after the last item is the "add" footer
                if (pos == adapter.getCount()) {
                    // The same event as the action-bar path in onOptionsItemSelected, told apart
                    // by "by".
                    Analytics.EventBuilder event = Analytics.getInstance()
                            .newEvent("menu_network", "add_remote");
                    event.addParam("by", "footer");
                    event.send();
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).showAddRemoteDialog();
                    return;
                } else if (pos > adapter.getCount()) {
                    return;
                }
                // With 3 entries, positions 0–2 open a record through MainActivity under the
                // "remote_fragment" tag, and position 3 is the footer.
                FileRecord item = adapter.getItem(pos);
                if(getActivity() instanceof MainActivity)
                    ((MainActivity)getActivity()).openRecord(item, null, "remote_fragment");
            }
        });

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void setSelectionMode(boolean enable) {
        if (getActivity() == null) {
            return;
        }
        // The flag is not read. Every call reloads the adapter from CloudFileOps.listRemotes,
        // which makes this the single reload path for the callbacks above.
        adapter.setItems(CloudFileOps.listRemotes(getActivity()));
    }

    @Override
    public void onItemsDeleted(int deletedItemCount) {
        // The plural form is picked by the count, and the count is also formatted into the
        // message. A count of 0 still shows a toast.
        String msg = getActivity().getResources().getQuantityString(R.plurals.msg_deleted_items_plurals, deletedItemCount, deletedItemCount);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

        // Reloads only when something was actually deleted.
        if(deletedItemCount > 0) {
            setSelectionMode(false);
        }
    }

    @Override
    public void doPaste() {

    }

    @Override
    public boolean isSelectionEnabled() {
        // Returns true only when an action mode was open and has just been finished; otherwise the
        // caller gets false.
        if (isActionModeActive()) {
            finishActionMode();
            return true;
        }
        return false;
    }

    @Override
    public void initPageData() {
        // May be called before onViewCreated has assigned listView.
        if(listView != null){
            listView.requestFocus();
        }
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public void onRefresh() {

    }

    private void initFooter() {
        footerView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.network_list_footer, null);
        addButton = footerView.findViewById(R.id.network_footer_bt_add);
        TextView tv = (TextView) footerView.findViewById(R.id.network_footer_bt_text);
        tv.setText(R.string.menu_add_remote);
        // Passing true for isSelectable makes the footer clickable, so taps reach onItemClicked at
        // pos == adapter.getCount().
        listView.addFooterView(footerView, null, true);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The same add flow as the footer tap, but this path casts without an instanceof check, so
        // the host must be a MainActivity.
        if (item.getItemId() == R.id.menu_add_location) {
            Analytics.EventBuilder event = Analytics.getInstance()
                    .newEvent("menu_network", "add_remote");
            event.addParam("by", "actionbar");
            event.send();
            ((MainActivity) getActivity()).showAddRemoteDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupBottomMenu() {
        // Each handler sends its analytics event, acts on getSelectedItems() and only then ends
        // the action mode. The order matters because ending a modal multi-choice mode clears the
        // checked rows.
        bottomMenu.addItem(R.id.bottom_menu_edit, R.string.menu_edit, R.drawable.ic_edit, new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                Analytics.EventBuilder event = Analytics.getInstance()
                        .newEvent("menu_network", "edit_location");
                event.addParam("loc", getLocation().getName());
                event.send();
                editSelected(getSelectedItems());
                finishActionMode();
            }
        });

        bottomMenu.addItem(R.id.bottom_menu_rename, R.string.menu_rename, R.drawable.ic_rename, new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                Analytics.EventBuilder event = Analytics.getInstance()
                        .newEvent("menu_network", "rename_location");
                event.addParam("loc", getLocation().getName());
                event.send();
                renameSelected(getSelectedItems());
                finishActionMode();
            }
        });

        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete, R.drawable.ic_delete, new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                Analytics.EventBuilder event = Analytics.getInstance()
                        .newEvent("menu_network", "delete_location");
                event.addParam("loc", getLocation().getName());
                event.send();
                deleteSelected(getSelectedItems());
                finishActionMode();
            }
        });

        bottomMenu.addItem(R.id.bottom_menu_shortcut, R.string.menu_add_to_home_screen, R.drawable.ic_ab_add_to_homescreen, new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                addShortcut(getSelectedItems());
                finishActionMode();
            }
        });

        // The shortcut item is registered but kept hidden.
        bottomMenu.setItemVisible(R.id.bottom_menu_shortcut, false);
    }

    /**
     * Builds the records for the checked positions in ascending position order. Unchecked rows can
     * remain as false entries: rows 0 and 2 checked plus row 1 checked then unchecked gives
     * {0:true, 1:false, 2:true} and two records. A position for which getItem throws
     * IndexOutOfBoundsException is skipped.
     */
    public List<FileRecord> getSelectedItems() {
        List<FileRecord> records = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        int size = checked.size();
        for (int i = 0; i < size; i++) {
            if (checked.valueAt(i)) {
                try {
                    records.add(adapter.getItem(checked.keyAt(i)));
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }

        return records;
    }

    private void renameSelected(List<FileRecord> records) {
        if (records.size() == 0) {
            return;
        }

        // Only the first selected record is renamed.
        FileRecord item = records.get(0);

        RenameEntryDialog d = RenameEntryDialog.newRenameInstance(item.getStorage());
        // The dialog targets this fragment so it can report its result back here.
        d.setTargetFragment(this, 0);
        showDialog(d, "rename", true);
    }

    private void deleteSelected(List<FileRecord> records) {
        if (records.size() == 0) {
            return;
        }

        // Collects the storage of every selected record, so one dialog deletes them all.
        ArrayList<StorageLocation> locations = new ArrayList<>();

        for(FileRecord record : records) {
            locations.add(record.getStorage());
        }
        DeleteLocationsDialog d = DeleteLocationsDialog.newInstance(locations);
        d.setTargetFragment(this, 0);
        showDialog(d, "delete", true);
    }

    private boolean handleSelectAll(int menuId) {
        switch (menuId) {
            case R.id.menu_select_all:
                // If every entry is already checked, select-all closes the mode instead. Otherwise
                // positions 0 to adapter.getCount()-1 are checked, which leaves out the footer:
                // with 3 entries and 1 checked, rows 0, 1 and 2 end up checked.
                if (getSelectedItems().size() == adapter.getCount()) {
                    finishActionMode();
                    return true;
                } else {
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        listView.setItemChecked(i, true);
                    }
                }
                break;
            default:
                return false;
        }
        return false;
    }

    private void editSelected(List<FileRecord> records) {
        if (records.size() == 0) {
            return;
        }
        FileRecord item = records.get(0);
        StorageLocation storage = item.getStorage();
        // Editing is refused with a toast while CommandService reports the storage as in use.
        if (CommandService.isStorageInUse(storage)) {
            Toast.makeText(getAppContext(), R.string.error_storage_in_use, Toast.LENGTH_LONG).show();
            return;
        }
        ServerDialogFragment d = ServerDialogFragment.newEditInstance(storage);
        d.setTargetFragment(this, 0);
        showDialog(d, "edit", true);
    }

    private void addShortcut(List<FileRecord> records) {
        if (records.size() == 0) {
            return;
        }

        FileRecord item = records.get(0);

        // Makes a shortcut for the first selected record's storage only.
        createFolderShortcut(item.getStorage(), item, false);
    }

}
