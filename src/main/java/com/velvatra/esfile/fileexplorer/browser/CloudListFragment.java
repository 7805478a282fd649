/*
 * Shows the user's cloud accounts as a list with an extra footer row for adding a new one. The
 * list is rebuilt from CloudFileOps.listAccounts whenever setSelectionMode runs, which happens on
 * resume, on location change, after a rename and after a delete. Long-pressing or checking a row
 * starts a multi-choice action mode. While that mode is active, the bottom menu replaces the
 * footer button and offers rename, delete and shortcut actions on the checked records. The
 * fragment registers with MainActivity as a location listener between onAttach and onDetach and
 * hands record opening back to the activity.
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.dialog.DeleteConfirmDialog;
import com.velvatra.esfile.fileexplorer.dialog.RenameEntryDialog;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.listener.ClipboardListener;
import com.velvatra.esfile.fileexplorer.listener.ItemClickListener;
import com.velvatra.esfile.fileexplorer.listener.ProgressListener;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.widget.BottomMenuController;
import com.velvatra.esfile.fileexplorer.widget.NetworkItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class CloudListFragment extends BaseFileFragment implements MainActivity.LocationListener,
        ProgressListener, ClipboardListener {

    /**
     * Holds only account records, so adapter positions 0 to getCount()-1 are accounts and the
     * footer sits at position getCount() in the ListView.
     */
    private NetworkItemAdapter      adapter;
    private ListView                listView;
    private SwipeRefreshLayout      swipeRefreshLayout;
    private LinearLayout            footerLayout;
    private BottomMenuController    bottomMenu;
    /**
     * Shown outside action mode and hidden inside it, toggled by refreshMainActivity and
     * handleListMode.
     */
    private View                    footerAddButton;

    /**
     * Uses only the first checked record; the bottom menu enables rename only when exactly one row
     * is checked, so in practice that is the only one.
     */
    private void renameItem(List<FileRecord> entries) {
        if (entries.size() == 0)
            return;

        FileRecord entry = entries.get(0);
        RenameEntryDialog dialog = RenameEntryDialog.newRenameInstance(entry.getStorage());
        dialog.setTargetFragment(this, 0);
        // The dialog reports back to this fragment as its target, with request code 0.
        showDialog(dialog, "rename", /*allowStateLoss*/true);
    }

    /**
     * Collects the storage location of every checked record into one dialog, so a multi-row delete
     * is confirmed once.
     */
    private void deleteItems(List<FileRecord> entries) {
        if (entries.size() == 0)
            return;

        List<StorageLocation> paths = new ArrayList<StorageLocation>();
        for (FileRecord r : entries)
            paths.add(r.getStorage());
        DeleteConfirmDialog dialog = DeleteConfirmDialog.newInstance(paths);
        // Request code 1001 identifies the delete dialog's result to this target fragment.
        dialog.setTargetFragment(this, 1001);
        showDialog(dialog, "delete", /*allowStateLoss*/true);
    }

    /**
     * Builds a shortcut for the first checked record only; any further checked records are
     * ignored.
     */
    private void createShortcuts(List<FileRecord> entries) {
        if (entries.size() == 0)
            return;

        FileRecord fileRecord = entries.get(0);
        createFolderShortcut(fileRecord.getStorage(), fileRecord, false);
    }

    /**
     * Returns true only when it handled the item by ending the action mode because every account
     * was already checked. Otherwise it checks every account row and returns false. Example: with
     * 3 accounts and 1 checked, rows 0 to 2 become checked. With all 3 checked, the mode closes
     * instead. The loop stops at adapter.getCount(), so the footer row is never checked.
     */
    private boolean selectAll(int id) {
        if (id != R.id.menu_select_all) {
            return false;
        }
        if (getCheckedItems().size() == adapter.getCount()) {
            /* when select all and operate on select all take all unselect*/
            finishActionMode();
            return true;
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                listView.setItemChecked(i, true);
            }
            return false;
        }

    }

    /**
     * Always reports no selection, whatever rows are checked in the action mode.
     */
    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public void initPageData() {
        if (listView != null)
            listView.requestFocus();
    }

    @Override
    public void onEntryRenamed(com.velvatra.esfile.fileexplorer.StorageLocation location, int key) {
        setSelectionMode(false);
    }

    /**
     * One account was removed. The list is reloaded once, when onItemsDeleted reports the total.
     */
    @Override
    public void onProgress(com.velvatra.esfile.fileexplorer.StorageLocation location, int key) {
    }

    @Override
    public void onFolderChanged(String path) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).addLocationListener(this);
    }

    /**
     * Forwards navigation to the listener MainActivity keeps under the "cloud_fragment" key. It
     * does nothing when hosted by any other activity.
     */
    @Override
    public void onNavigate(com.velvatra.esfile.fileexplorer.StorageLocation Location, int dir) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).getLocationListener("cloud_fragment").onNavigate(Location, dir);
        }
    }

    @Override
    public com.velvatra.esfile.fileexplorer.StorageLocation getLocation() {
        return com.velvatra.esfile.fileexplorer.StorageLocation.CLOUD;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_network);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        return inflater.inflate(R.layout.fragment_file_list, null);
    }

    @Override
    public void onLocationChanged(com.velvatra.esfile.fileexplorer.StorageLocation Location, int dir) {
        setSelectionMode(false);
    }

    @Override
    public void onDetach() {
        ((MainActivity) getActivity()).removeLocationListener(this);
        super.onDetach();
    }

    /**
     * Walks the ListView's checked-position map and skips entries whose flag is false, which are
     * rows that were checked and then unchecked. Example: a map of {0:true, 1:false, 2:true}
     * yields the records at positions 0 and 2, in that order.
     */
    public List<FileRecord> getCheckedItems() {
        List<FileRecord> checkedItems = new ArrayList<FileRecord>();
        SparseBooleanArray cic = listView.getCheckedItemPositions();

        for (int i = 0; i < cic.size(); i++) {
            if (cic.valueAt(i)) {
                try {
                    checkedItems.add(adapter.getItem(cic.keyAt(i)));
                } catch (IndexOutOfBoundsException ioobe) {
                    continue; // position is no longer in the adapter, skip it
                }
            }
        }
        return checkedItems;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        // The same analytics event is also sent from the footer, and only the "by" parameter tells
        // the two entry points apart.
        if (item.getItemId() == R.id.menu_add_location) {
            Analytics.EventBuilder builder = Analytics.getInstance()
                    .newEvent("menu_network", "add_cloud");
            builder.addParam("by", "actionbar");
            builder.send();

            ((MainActivity) getActivity()).showAddCloudDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends an active action mode and reports true, meaning the call was consumed; otherwise it
     * returns false and changes nothing.
     */
    @Override
    public boolean isSelectionEnabled() {
        if (isActionModeActive()) {
            finishActionMode();
            return true;
        }
        return false;
    }

    /**
     * Restores the normal layout after the action mode closes: the bottom menu is hidden, the
     * footer add button is shown, and the bottom menu is refreshed.
     */
    @Override
    protected void refreshMainActivity() {
        super.refreshMainActivity();

        if (getActivity() == null) {
            return;
        }

        // Returns early while detached, when getActivity() is null, and leaves the views untouched.
        bottomMenu.setVisibility(View.GONE);
        footerAddButton.setVisibility(View.VISIBLE);
        refreshBottomMenu(false);
    }

    /**
     * Switches to the selection layout when the action mode opens: the bottom menu is shown with
     * its enter animation and the footer add button is hidden.
     */
    @Override
    protected void handleListMode(ListMode mode) {
        super.handleListMode(mode);

        if (getActivity() == null) {
            return;
        }

        bottomMenu.setVisibility(View.VISIBLE);
        bottomMenu.playEnterAnimation();
        footerAddButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the account list each time the fragment returns to the foreground.
        setSelectionMode(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The cloud list has no path to show, and pull-to-refresh is turned off because onRefresh
        // does nothing.
        view.findViewById(R.id.pathbar).setVisibility(View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.listview_swipe_refresh_layout);
        swipeRefreshLayout.setEnabled(false);

        // The controller must exist before setupBottomMenu adds items to it. The host activity
        // must be an AppCompatActivity or this cast fails.
        bottomMenu = new BottomMenuController(
                (androidx.appcompat.app.AppCompatActivity) getActivity(),
                view.findViewById(R.id.bottom_menu_layout),
                view.findViewById(R.id.bottom_menu_safe_area));

        setupBottomMenu();

        listView = (ListView) view.findViewById(R.id.list);

        // The footer is added before setAdapter is called, an order that older ListView versions
        // require.
        addFooterView();

        // In modal mode, the first checked row opens the action mode through the listener below,
        // and unchecking the last row closes it.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (selectAll(item.getItemId())) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                onActionModeCreated(mode, menu, R.menu.action_mode);

                handleListMode(ListMode.SUBLOCATION);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                clearActionMode();
                refreshMainActivity();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // the footer row is not counted
                mode.setTitle(listView.getCheckedItemCount() + "/" + (listView.getCount() - 1));
                // Invalidating re-runs onPrepareActionMode, so rename enablement follows each
                // check change.
                mode.invalidate();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Rename is enabled only for exactly one checked row. Returning false tells the
                // framework the action menu itself was not changed.
                if (listView.getCheckedItemCount() == 1) {
                    CloudListFragment.this.bottomMenu.setItemEnabled(R.id.bottom_menu_rename, true);
                } else {
                    CloudListFragment.this.bottomMenu.setItemEnabled(R.id.bottom_menu_rename, false);
                }
                return false;
            }
        });

        NetworkItemAdapter.OnItemSelectedListener itemSelectListener = new NetworkItemAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                // The adapter's own checkbox toggles the row's check state, which goes through the
                // same modal flow as a long-press.
                listView.setItemChecked(position, !listView.isItemChecked(position));
            }
        };

        // Whether rows show checkboxes is read from user preferences once, when the adapter is
        // built.
        adapter = new NetworkItemAdapter(getActivity(), itemSelectListener,
                UserPrefs.isCheckboxEnabled());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClicked(AdapterView<?> av, View view, final int position, long id) {


                // The footer has no adapter item, so its position equals the adapter count. Any
                // position past it is ignored instead of being passed to getItem.
                if (position == adapter.getCount()) { //Footer add cloud button clicked
                    Analytics.EventBuilder builder = Analytics.getInstance()
                            .newEvent("menu_network", "add_cloud");
                    builder.addParam("by", "footer");
                    builder.send();
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).showAddCloudDialog();
                    }
                    return;
                } else if (position > adapter.getCount())
                    return;
                final FileRecord r = adapter.getItem(position);

                if (CloudListFragment.this.getActivity() instanceof MainActivity) {
                    ((MainActivity) CloudListFragment.this.getActivity()).openRecord(r, null, "cloud_fragment");
                }
            }
        });
        setHasOptionsMenu(true);
    }

    /**
     * Ignores its argument and reloads the full account list into the adapter. It is skipped while
     * detached, when no activity is available for the lookup.
     */
    @Override
    public void setSelectionMode(boolean mode) {
        if (getActivity() == null) {
            return;
        }
        adapter.setItems(CloudFileOps.listAccounts(getActivity()));
    }

    private void addFooterView() {
        // The footer view and its button are kept in fields so their visibility can be toggled
        // when the action mode opens and closes.
        footerLayout = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.network_list_footer, null);
        footerAddButton = footerLayout.findViewById(R.id.network_footer_bt_add);
        TextView footerText = (TextView)footerLayout.findViewById(R.id.network_footer_bt_text);
        footerText.setText(R.string.menu_add_cloud);
        // Passing true makes the footer selectable, so its clicks reach the item click listener at
        // position adapter.getCount().
        listView.addFooterView(footerLayout, null, true);
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Each action reads the checked records before calling finishActionMode, because closing a
     * modal action mode clears the ListView's checked rows.
     */
    private void setupBottomMenu() {
        bottomMenu.addItem(R.id.bottom_menu_rename, R.string.menu_rename,
                R.drawable.ic_rename, new ClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        Analytics.EventBuilder builder = Analytics.getInstance()
                                .newEvent("menu_network", "rename_location");
                        builder.addParam("loc", getLocation().getName());
                        builder.send();

                        renameItem(getCheckedItems());
                        finishActionMode();
                    }
                });
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete,
                R.drawable.ic_delete, new ClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        Analytics.getInstance().newEvent("menu_network", "delete_location").send();
                        deleteItems(getCheckedItems());
                        finishActionMode();
                    }
                });


        bottomMenu.addItem(R.id.bottom_menu_shortcut, R.string.menu_add_to_home_screen,
                R.drawable.ic_ab_add_to_homescreen, new ClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        createShortcuts(getCheckedItems());
                        finishActionMode();
                    }
                });
        // The shortcut action is registered but starts hidden.
        bottomMenu.setItemVisible(R.id.bottom_menu_shortcut, false);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    /**
     * Shows a plural-aware toast; for example, an itemCount of 2 picks the plural form and inserts
     * 2. The list is reloaded only when at least one item was deleted.
     */
    @Override
    public void onItemsDeleted(int itemCount) {
        String text = getActivity().getResources().getQuantityString(R.plurals
                .msg_deleted_items_plurals, itemCount, itemCount);
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();

        if (itemCount > 0)
            setSelectionMode(false);
    }

    @Override
    public void doPaste() {

    }

    @Override
    public String getTitleText() {
        return null;
    }
}
