/*
 * Runs a file-name search under a root folder on a background task and shows the matches in a
 * sorted, multi-select list. onAttach reads the arguments, onCreateView builds the views and
 * bottom menu, and the first onResume calls initSearch, which sets up the file source and adapter
 * and starts the inner SearchTask. Each batch of matches arrives through onResults and is merged
 * into foundItems under lock. A refresh of the adapter is posted to the main thread unless the
 * last one was under 250 ms ago, and the final batch is always posted. Two choice-mode listeners
 * exist: the fragment itself for normal selection with copy, move, delete and share actions, and
 * actionModeCallback for file-picker mode. Hiding the fragment, destroying its view, a key press
 * or opening an item stops the search.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.MimeFilter;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.async.UiUtils;
import com.velvatra.esfile.fileexplorer.bookmark.Bookmark;
import com.velvatra.esfile.fileexplorer.thumbnail.IconLoader;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.listener.SearchResultListener;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileList;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.task.Command;
import com.velvatra.esfile.fileexplorer.task.DeleteOperation;
import com.velvatra.esfile.fileexplorer.task.TransferState;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.widget.BottomActionMenu;
import com.velvatra.esfile.fileexplorer.widget.BottomMenuController;
import com.velvatra.esfile.fileexplorer.widget.CheckedItemsHelper;
import com.velvatra.esfile.fileexplorer.widget.FileListAdapter;
import com.google.android.material.snackbar.Snackbar;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SearchResultFragment extends BaseFileFragment implements SearchResultListener,
        AbsListView.MultiChoiceModeListener {

    /**
     * Folder the search starts from, read from the "ROOT" argument; it is also handed to the list
     * screen opened from a result.
     */
    private String rootPath;

    /**
     * Search text; it is shown in quotes above the list and passed to the adapter for
     * highlighting.
     */
    private String query;

    /**
     * Built from the "LOCATION" and "LOCATION_KEY" arguments in readArguments.
     */
    private com.velvatra.esfile.fileexplorer.remote.StorageLocation location;

    /**
     * File source acquired in initSearch and released in onDestroyView; each SearchTask takes its
     * own hold in onPreExecute and drops it when it finishes or is cancelled.
     */
    private FileSource cursor;

    /**
     * -1 means not read yet; getLayoutId fills it from the "location_key" argument on first call.
     */
    private int locationKey = -1;

    /**
     * List that backs the adapter; it stays null until initSearch, and item clicks are ignored
     * while it is null.
     */
    private List<FileItem> results;

    private ListView listView;

    private FileListAdapter adapter;

    private View progressBar;

    private TextView queryText;

    private IconLoader iconLoader;

    /**
     * Running task, set to null by onPostExecute once a search completes.
     */
    private SearchTask searchTask;

    /**
     * Tracks check changes in normal action mode so select-all and select-range can work on the
     * list.
     */
    private BaseFileFragment.SelectionTracker rangeSelector = new SelectionTracker();

    /**
     * Scroll position from the "INDEX" and "TOP" arguments, restored after a search completes when
     * index is above 0.
     */
    private int index, top;

    protected BottomMenuController bottomMenu;

    /**
     * True when the activity's mime filter allows multiple picks; clicks on files then check them
     * instead of opening them.
     */
    private boolean customChoiceMode;

    /**
     * Makes initSearch run only on the first onResume.
     */
    private boolean loaded;

    /**
     * Synchronized set ordered by the searchPaths comparator, so items the comparator sees as
     * equal are kept once; the search adds to it and refreshResults reads it.
     */
    private Set<FileItem> foundItems;

    private final Object lock = new Object();

    /**
     * Main-thread handler that runs refreshRunnable for batches reported by the search.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Time in milliseconds of the last posted refresh; it is reset to 0 when a search finishes so
     * the next search's first batch is posted at once.
     */
    private long lastPublishTime;

    /**
     * Created in onAttach; only its comparator is used here, to order foundItems.
     */
    private FileList searchPaths;

    @Override
    public void onHiddenChanged(boolean hidden) {
        // cancelSearch also closes this fragment, so hiding it ends the search screen rather than
        // pausing it.
        super.onHiddenChanged(hidden);
        if (hidden) {
            // stop while fragment is hidden
            cancelSearch();
        }
    }

    /**
     * Runs one bottom-menu action on the selection and then ends action mode. Both callers in this
     * class pass false for staredList, so the checked items, with nested entries dropped, are
     * always used.
     */
    private void onBottomMenuClick(int itemId, boolean actionMode, boolean staredList) {

        // if still transfering file, cancel it first.
        if (TransferState.getInstance().hasPendingItems()) {
            // A pending copy or move in the shared TransferState is cancelled before a new action
            // starts.
            cancelPaste(false);
        }

        List<FileItem> selectedItems = getSelectedItems(staredList && listView.hasFocus()
                && listView.getSelectedItemPosition() != ListView.INVALID_POSITION);
        // With nothing selected, a silent report is sent and action mode ends without running any
        // action.
        if (selectedItems.size() <= 0) {
            ErrorReport report = Reporter.newReport();
            report.setSilent();
            report.setMessage("NO SELECTED ITEM");
            report.setDetail("size:" + selectedItems.size());
            report.send();
            finishActionMode();
            return;
        }


        // Ids not listed here do nothing and leave action mode open.
        switch (itemId) {
            case R.id.bottom_menu_copy:
                copyOrMove(selectedItems, false);
                finishActionMode();
                break;
            case R.id.bottom_menu_cut:
                copyOrMove(selectedItems, true);
                finishActionMode();
                break;
            case R.id.bottom_menu_delete:
                deleteItems(selectedItems, 0);
                finishActionMode();
                break;
            case R.id.bottom_menu_open_parent:
                // Only the first item is used; updateBottomMenu enables this entry only when
                // exactly one row is checked.
                openParentFolder(selectedItems.get(0));
                finishActionMode();
                break;
            case R.id.bottom_menu_properties:
            case R.id.menu_properties:
                showProperties(cursor, selectedItems);
                finishActionMode();
                break;
            case R.id.bottom_menu_share:
            case R.id.menu_share:
                shareItems(cursor, selectedItems);
                finishActionMode();
                break;
        }
    }

    /**
     * Called from onPrepareActionMode. With no checked rows the menu state is left as it was;
     * share is disabled when the selection holds any folder.
     */
    private void updateBottomMenu() {
        int size = listView.getCheckedItemCount();
        if (size == 0) return;

        if (size == 1) {

            bottomMenu.setItemEnabled(R.id.bottom_menu_open_parent, true);
        } else {

            bottomMenu.setItemEnabled(R.id.bottom_menu_open_parent, false);
        }

        if (FileUtils.containsDirectory(getSelectedItems(false))) {
            bottomMenu.setItemEnabled(R.id.menu_share, false);

        } else {
            bottomMenu.setItemEnabled(R.id.menu_share, true);
        }
    }

    /**
     * Logs the delete, then deletes through DeleteOperation; recycle-bin handling is enabled only
     * for external or document storage types.
     */
    private void deleteItems(List<FileItem> items, final int mode) {
        String type = Analytics.EventTypeHelper.getType(items);
        String loc = getLocation().getName();
        Analytics.EventBuilder builder = Analytics.getInstance().newEvent("menu_folder", "delete");
        builder.addParam("loc", loc);
        builder.addParam("type", type);
        builder.send();
        boolean recyclable = StorageLocation.isExternalOrDocument(location.getType());
        DeleteOperation.deleteFiles(cursor, items, mode, recyclable, this, true,
                new Command.Callback() {
                    @Override
                    public void onResult(Command.Outcome outcome, String cmd, String paste, ArrayList<String> deletedFileList) {
                        // The search is rerun after every delete so removed files drop out of the
                        // results, whatever the outcome.
                        restartSearch();
                        // A successful delete with a non-empty list of deleted files offers the
                        // recycle-bin snackbar; every other outcome shows the plain command
                        // result.
                        if (outcome == Command.Outcome.SUCCESS && deletedFileList != null && deletedFileList.size() > 0) {
                            showRecycleBinSnackbar(cmd, deletedFileList);
                        } else {
                            showCommandResult(outcome, cmd, paste, deletedFileList);
                        }
                    }

                    @Override
                    public void onStart() {
                    }
                });
    }

    private void openItem(FileItem item) {
        // The item is opened by turning its uri into a bookmark and opening that in the main
        // activity.
        Uri uri = Uri.parse(item.getUri());
        openBookmark(uri);
    }

    private void openParentFolder(FileItem item) {
        Analytics.EventBuilder builder = Analytics.getInstance()
                .newEvent("menu_search", "search_open_parent");
        builder.addParam("loc", location.getType().getName());
        builder.send();
        // Builds a uri for the folder holding the item, in the item's own storage location.
        Uri uri = Uri.parse(FileUtils.buildLocationUri(item.getStorageLocation(), item.getParentPath()));
        openBookmark(uri);
    }

    /**
     * Hands the uri to the main activity as a bookmark, then stops the search and closes this
     * screen.
     */
    private void openBookmark(Uri uri) {
        Bookmark bm = Bookmark.fromUri(getAppContext(), uri);
        final MainActivity activity = (MainActivity) getActivity();
        // Scroll state is captured before leaving. For example, a first child at top 40 with
        // padding 8 gives an offset of 32. The opened FileListFragment receives it with rootPath
        // and query.
        final int firstVisiblePosition = listView.getFirstVisiblePosition();
        View child = listView.getChildAt(0);
        final int top = (child == null) ? 0 : child.getTop() - listView.getPaddingTop();
        activity.openBookmark(bm, null, null, null, new MainActivity.FragmentCallback() {

            @Override
            public void onFragment(BaseFileFragment f) {
                if (f instanceof FileListFragment) {
                    FileListFragment frag = (FileListFragment) f;
                    frag.notifyFileOperation(rootPath, query, firstVisiblePosition, top);
                }
            }
        });
        cancelSearch();
    }

    /**
     * Called from onAttach. Missing "INDEX" and "TOP" read as 0, which turns off scroll restore; a
     * missing "LOCATION_KEY" reads as 0.
     */
    private void readArguments() {
        Bundle b = getArguments();
        rootPath = b.getString("ROOT");
        location = com.velvatra.esfile.fileexplorer.remote.StorageLocation.of((StorageLocation) b.getSerializable("LOCATION"),
                b.getInt("LOCATION_KEY", 0));
        query = b.getString("query");
        index = b.getInt("INDEX");
        top = b.getInt("TOP");
    }


    public void onDataChanged() {
    }


    /**
     * The bottom menu is shown only while action mode is active and hidden otherwise.
     */
    private void refreshBottomMenuVisibility() {

        refreshBottomMenu(false);


        if (isActionModeActive()) {
            bottomMenu.setVisibility(View.VISIBLE);
            bottomMenu.updateMoreVisibility();
        } else {
            bottomMenu.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSelectionMode(boolean enable) {
        restartSearch();
    }

    /**
     * Stops the current task, empties both the result set and the adapter, then starts a new task
     * with the same query, root and file source. It needs initSearch to have run first, since
     * foundItems and adapter are created there.
     */
    private void restartSearch() {
        stopSearchTask();
        foundItems.clear();
        adapter.clear();

        searchTask = new SearchTask(query, rootPath, location, cursor);
        searchTask.execute();
    }


    /**
     * Title reads checked/total, for example "3/120".
     */
    private void updateActionModeTitle(ActionMode actionMode) {

        actionMode.setTitle(listView.getCheckedItemCount() + "/" + listView.getCount());
    }

    private boolean canSelect() {

        return true;
    }

    @Override
    public void onRefresh() {
    }


    @Override
    public boolean hasSelection() {

        return false;
    }


    /**
     * Runs on the main thread and rebuilds the adapter from foundItems while keeping the same
     * files checked, even when new matches shift their rows.
     */
    private void refreshResults() {
        if (getActivity() == null) {

            return;
        }
        boolean firstTime = adapter.getCount() == 0;
        // onResults also holds lock while adding, so the background thread cannot change
        // foundItems while adapter.addAll iterates it.
        synchronized (lock) {
            // Checked files are captured by identity before the adapter is replaced, because their
            // row positions may change.
            List<FileItem> selectedItems = getCheckedItems(false);
            listView.getCheckedItemCount();
            adapter.clear();
            adapter.addAll(foundItems);
            List<Integer> selectedPositions = new ArrayList<>();
            // Each previously checked file is checked again at its new row. For example, a file at
            // row 5 moves to row 7 when two earlier-sorting matches arrive, so row 7 becomes
            // checked.
            for (FileItem f : selectedItems) {

                try {
                    int position = adapter.getPosition(f);
                    listView.setItemChecked(position, true);
                    selectedPositions.add(position);
                } catch (Exception e) {

                }
            }

            // Rows still marked from before that no longer hold a selected file are unchecked; in
            // the example above, row 5 is cleared unless another selected file landed there.
            SparseBooleanArray selection = listView.getCheckedItemPositions();
            for (int i = 0; i < selection.size(); i++) {
                if (selection.valueAt(i)) {
                    int position = selection.keyAt(i);
                    if (position < adapter.getCount()
                            && !selectedPositions.contains(position)) {
                        try {

                            listView.setItemChecked(position, false);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();

        if (getActionMode() != null) {
            updateActionModeTitle(getActionMode());
        }

        // The list takes focus only on the first fill.
        if (firstTime) {


            listView.requestFocus();
        }
    }

    @Override
    public void onFolderChanged(String name) {

    }

    @Override
    public void onResults(List<FileItem> results, boolean completed) {
        if (getActivity() == null) {

            return;
        }

        if (results == null) {
            return;
        }

        synchronized (lock) {
            foundItems.addAll(results);
        }

        long now = System.currentTimeMillis();
        // Batches that come within 250 ms of the last posted refresh are only stored; the next
        // posted refresh shows them. For example, with a post at 1000, a batch at 1200 is held and
        // one at 1300 is posted. The final batch is always posted.
        if (!completed && (now - lastPublishTime) < 250) {
            return;
        }

        lastPublishTime = now;


        handler.post(refreshRunnable);
    }

    /**
     * Stops the search and closes the fragment through finishSelf.
     */
    private void cancelSearch() {
        stopSearchTask();

        finishSelf("search_result");
    }

    /** Stops a running search task; the screen stays. */
    private void stopSearchTask() {
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancelSearch();
        }
    }

    @Override
    public boolean isSelectionEnabled() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        stopSearchTask();
        return false;
    }

    @Override
    public void onError() {
        View root = getView();
        if (root == null) {
            return;
        }

        // the screen's content frame holds the fragment's view, so it is looked up from the top
        View parentView = root.getRootView().findViewById(android.R.id.content);
        if (parentView == null) {
            return;
        }

        Snackbar snackbar = DisplayUtils.makeSnackbar(parentView,
                R.string.error_file_search, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(android.R.string.ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);

        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }


    /**
     * Background wrapper around the search package's SearchTask. onPreExecute takes a hold on the
     * file source, doInBackground runs the search, which reports through onResults, and
     * onPostExecute or onCancelled drops the hold.
     */
    class SearchTask extends BackgroundTask<Void, Void, Void> {

        private String query;

        private com.velvatra.esfile.fileexplorer.search.SearchTask search;

        private String rootPath;

        private com.velvatra.esfile.fileexplorer.remote.StorageLocation location;

        private FileSource cursor;

        public SearchTask(String query, String rootPath, com.velvatra.esfile.fileexplorer.remote.StorageLocation location, FileSource cursor) {
            super(TaskPriority.HIGHER);
            this.query = query;
            this.rootPath = rootPath;
            this.location = location;
            this.cursor = cursor;
        }

        @Override
        protected void onCancelled(Void result) {
            if (cursor != null) {
                cursor.release();
            }
        }

        @Override
        protected void onPreExecute() {
            if (cursor != null) {
                cursor.acquire();
            }
        }

        /**
         * Cancels the inner search if doInBackground has created it yet, then marks this task
         * cancelled.
         */
        public void cancelSearch() {
            if (search != null) {
                search.cancel();
            }

            cancel();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The inner search is created on the background thread, so a cancel before this point
            // only marks the task cancelled.
            search = new com.velvatra.esfile.fileexplorer.search.SearchTask(getAppContext(), location, SearchResultFragment.this);

            search.search(rootPath, query);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (cursor != null) {
                cursor.release();
            }

            searchTask = null;
            progressBar.setVisibility(View.GONE);
            refreshResults();
            lastPublishTime = 0;

            // The scroll position from the arguments is applied only once the full result list is
            // in place.
            if (index > 0) {
                listView.setSelectionFromTop(index, top);
            }
        }
    }


    /**
     * Stores the items in the shared TransferState as a pending copy, or a move when delete is
     * true. The options and bottom menus are then refreshed so the paste state shows.
     */
    private void copyOrMove(List<FileItem> items, boolean delete) {
        Analytics.EventTypeHelper.getType(items);
        TransferState lastCopy = TransferState.getInstance();
        lastCopy.setupTransfer(cursor, null, items, delete);
        getActivity().supportInvalidateOptionsMenu();
        refreshBottomMenu(true);
    }

    private List<FileItem> getCheckedItems(boolean staredList) {
        return CheckedItemsHelper.getCheckedItems(listView, adapter, staredList);
    }

    /**
     * Returns the checked items without any that sit inside another checked folder. For example,
     * with /a and /a/b.txt checked, only /a is kept. The length check stops a folder from removing
     * itself.
     */
    private List<FileItem> getSelectedItems(boolean staredList) {
        List<FileItem> items = CheckedItemsHelper.getCheckedItems(listView, adapter, staredList);

        List<FileItem> dirList = new ArrayList<>();

        for (FileItem f : items) {
            if (f.isDirectory()) {
                dirList.add(f);
            }
        }
        // drop items that lie inside an already selected folder
        for (FileItem dir : dirList) {
            Iterator<FileItem> it = items.iterator();
            while (it.hasNext()) {
                FileItem f = it.next();
                if (f.getPath().length() > dir.getPath().length()
                        && PathUtils.isSubdirectory(dir.getPath(), f.getPath())) {
                    it.remove();
                }
            }
        }
        return items;
    }

    /**
     * Sets the action bar title from the location label, with the path relative to the location as
     * subtitle unless the search starts at its root. It then creates the bottom menu and list and
     * picks the choice-mode listener.
     */
    private void initViews(View root) {
        String title = getString(R.string.search_location, location.getLabel(getAppContext()));

        MainActivity activity = (MainActivity) getActivity();
        if (PathUtils.isRootPath(location, rootPath)) {
            activity.setActionBarTitle(title, null);
        } else {
            activity.setActionBarTitle(title, PathUtils.getRelativePath(location.getPath(), rootPath, true));
        }
        progressBar = root.findViewById(R.id.progressbar);
        queryText = (TextView) root.findViewById(R.id.query);

        bottomMenu = new BottomMenuController(getBaseActivity(), root.findViewById(R.id.bottom_menu_layout), root.findViewById(R.id.bottom_menu_safe_area));
        initBottomMenu();

        listView = (ListView) root.findViewById(R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (results == null) {
                    return;
                }
                FileItem info = adapter.getItem(position);
                // In picker mode a file click checks the row; folders, and every click in normal
                // mode, open the item.
                if (customChoiceMode && !info.isDirectory()) {
                    listView.setItemChecked(position, true);
                } else {
                    openItem(info);
                }
            }
        });

        // Picker mode uses actionModeCallback; otherwise the fragment itself handles multi-choice.
        if (getBaseActivity().getMimeFilter().isMultiple()) {
            customChoiceMode = true;
            listView.setMultiChoiceModeListener(actionModeCallback);
        } else {
            customChoiceMode = false;
            listView.setMultiChoiceModeListener(this);
        }
    }

    @Override
    public void onSelectAll() {
        if (getActivity() == null) return;
        List<FileItem> list = getSelectedItems(false);
        finishWithResult(cursor, list);
    }

    /**
     * Returns 0 when getContext() is null. Devices before API 23 use a separate status bar colour.
     */
    @Override
    protected int getStatusBarColor() {
        if (getContext() == null)
            return 0;
        int color;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            color = ContextCompat.getColor(getContext(), R.color.statusbar_color_before_23);
        } else {
            color = ContextCompat.getColor(getContext(), R.color.search_statusbar_color);
        }
        return color;
    }

    @Override
    protected int getActionBarColor() {
        if (getContext() == null)
            return 0;
        return ContextCompat.getColor(getContext(), R.color.search_actionbar_color);
    }

    @Override
    public void doPaste() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public String getTitleText() {
        return "/";
    }

    /**
     * Adds copy, move, delete and open-parent as bottom buttons, plus an overflow filled from
     * more_search_result. Clicks are ignored while the menu is hidden; both click paths go to
     * onBottomMenuClick.
     */
    protected void initBottomMenu() {
        ClickListener listener = new ClickListener() {
            @Override
            public void onSingleClick(View v) {

                if (bottomMenu.getVisibility() != View.VISIBLE) {
                    return;
                }

                onBottomMenuClick(v.getId(), false, false);
            }
        };
        bottomMenu.addItem(R.id.bottom_menu_copy, R.string.menu_copy, R.drawable.ic_content_copy, listener);
        bottomMenu.addItem(R.id.bottom_menu_cut, R.string.menu_move, R.drawable.ic_content_cut, listener);
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete, R.drawable.ic_delete, listener);
        bottomMenu.addItem(R.id.bottom_menu_open_parent, R.string.menu_open_parent, R.drawable.ic_open_in_new, listener);
        bottomMenu.createMoreMenu();
        bottomMenu.setMenuListener(new BottomMenuController.OnItemSelectedListener() {

            @Override
            public boolean onItemSelected(int itemId) {
                onBottomMenuClick(itemId, false, false);
                return false;
            }
        });
        bottomMenu.inflateMenu(R.menu.more_search_result);
    }

    /**
     * Choice-mode listener for picker mode. It refuses folders and files the mime filter rejects.
     * Unless the filter is local-only, it keeps at most one file checked.
     */
    AbsListView.MultiChoiceModeListener actionModeCallback = new AbsListView.MultiChoiceModeListener() {

        private boolean localOnly;

        private MimeFilter mimeFilter;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The filter is read when action mode starts and reused for every check change.
            mimeFilter = getBaseActivity().getMimeFilter();
            localOnly = mimeFilter.isLocalOnly();

            onActionModeCreated(mode, menu, 0);
            handleListMode(ListMode.FILE_PICKER);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            BottomActionMenu bottomMenu = getBaseActivity().getBottomMenu();
            bottomMenu.showSelect(false);

            clearActionMode();
            refreshMainActivity();

        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {

            updateActionModeTitle(mode);

            mode.invalidate();

            FileItem item = adapter.getItem(position);
            // A newly checked folder or non-matching file is unchecked at once.
            if (checked) {
                if (item.isDirectory()) {

                    listView.setItemChecked(position, false);
                    return;
                } else if (!mimeFilter.matches(item.getMimeType())) {

                    listView.setItemChecked(position, false);
                    return;
                }
            }


            // When more than one row is checked, the first other checked row found is unchecked,
            // so a new pick replaces the old one. For example, with row 2 checked, checking row 5
            // unchecks row 2.
            if (!localOnly && listView.getCheckedItemCount() > 1) {
                SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
                for (int i = 0; i < checkedPositions.size(); i++) {
                    if (checkedPositions.valueAt(i)) {
                        if (position != checkedPositions.keyAt(i)) {
                            listView.setItemChecked(checkedPositions.keyAt(i), false);
                            return;
                        }
                    }
                }
                return;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            if (adapter.getCount() == 0) {
                return false;
            }

            BottomActionMenu bottomMenu = getBaseActivity().getBottomMenu();

            if (canSelect()) {
                if (listView.getCheckedItemCount() <= 0) {
                    bottomMenu.showSelect(false);
                } else {
                    bottomMenu.showSelect(true);
                }
            } else {
                bottomMenu.showSelect(false);
            }


            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            return false;
        }

    };

    protected boolean isSearchEnabled() {
        return UserPrefs.isSearchEnabled();
    }

    @Override
    public void initPageData() {
        if (listView != null) {

            listView.requestFocus();
        }
    }

    /**
     * Runs once from the first onResume, after the views exist. It swaps in a fresh hold on the
     * file source for the location, creates the icon loader on the first run only, and builds an
     * adapter over results. It then starts the search, or closes the fragment when the source is
     * not connected.
     */
    private void initSearch() {
        queryText.setText("\"" + query + "\"");
        progressBar.setVisibility(View.VISIBLE);
        results = new ArrayList<FileItem>();
        foundItems = Collections.synchronizedSet(new TreeSet<FileItem>(searchPaths.getComparator()));
        if (cursor != null) {
            cursor.release();
        }
        cursor = FileHelperFactory.getOrCreateHelper(location);
        cursor.acquire();

        if (iconLoader == null) {
            iconLoader = new IconLoader(getAppContext(), cursor);
        }
        FileListAdapter.OnItemCheckListener checkListener = new FileListAdapter.OnItemCheckListener() {
            @Override
            public void onItemCheck(int position) {
                listView.setItemChecked(position,
                        !listView.isItemChecked(position));
            }

        };
        adapter = new FileListAdapter(getActivity(), results, cursor, iconLoader,
                3, checkListener, isSearchEnabled());
        adapter.setSearchText(query);
        listView.setAdapter(adapter);

        if (!cursor.isConnected()) {

            cancelSearch();
            return;
        }
        searchTask = new SearchTask(query, rootPath, location, cursor);
        searchTask.execute();

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        readArguments();
        searchPaths = FileList.create("SearchPath");
    }

    @Override
    public int getLayoutId() {
        if (locationKey < 0) {
            locationKey = getArguments().getInt("location_key");
        }
        return locationKey;
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.SEARCH_RESULT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, null);

        initViews(root);

        return root;
    }

    @Override
    public void onDestroyView() {

        stopSearchTask();
        if (results != null) {
            adapter.clear();
            foundItems.clear();
        }
        if (cursor != null) {
            cursor.release();
            cursor = null;
        }
        super.onDestroyView();
    }


    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (!isActionModeActive()) {
            return false;
        }
        List<FileItem> checkedItems = getCheckedItems(false);
        switch (menuItem.getItemId()) {
            case R.id.menu_select_all:
                if (checkedItems.size() == adapter.getCount()) {
                    Analytics.EventBuilder builder = Analytics.getInstance()
                            .newEvent("menu_folder", "deselect");
                    builder.addParam("loc", getLocation().getName());
                    builder.send();
                    finishActionMode();
                    return true;
                } else {
                    Analytics.EventBuilder builder = Analytics.getInstance()
                            .newEvent("menu_folder", "select_all");
                    builder.addParam("loc", getLocation().getName());
                    builder.send();
                    rangeSelector.checkAll(listView);
                    return true;
                }
            case R.id.menu_select_range:
                rangeSelector.checkRange(listView);

                if (getActionMode() != null) {
                    getActionMode().invalidate();
                }
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        if (adapter == null) {
            return false;
        }
        // A new action mode starts with an empty range selection and shows the bottom menu.
        onActionModeCreated(actionMode, menu, R.menu.action_mode_search_result);

        rangeSelector.clearSelection();


        refreshBottomMenuVisibility();


        handleListMode(ListMode.FILE_NORMAL);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        clearActionMode();
        refreshMainActivity();
        rangeSelector.clearSelection();


        refreshBottomMenuVisibility();

    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l,
                                          boolean checked) {
        // Every check change goes to rangeSelector so select-range knows the picked rows.
        rangeSelector.updateSelection(i, checked);
        actionMode.setTitle(listView.getCheckedItemCount() + "/" + listView.getCount());
        actionMode.invalidate();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        if (adapter.getCount() == 0) {
            return false;
        }


        MenuItem selectRangeMenuItem = menu.findItem(R.id.menu_select_range);
        if (selectRangeMenuItem != null) {
            UiUtils.tintMenuIcon(getAppContext(), selectRangeMenuItem, R.color.action_mode_icon);
            if (rangeSelector.hasRangeSelected()) {
                selectRangeMenuItem.setEnabled(true);
            } else {
                selectRangeMenuItem.setEnabled(false);
            }
        }

        updateBottomMenu();

        return false;
    }

    @Override
    protected void refreshMainActivity() {
        super.refreshMainActivity();
        if (getActivity() == null) {

        }
    }

    @Override
    protected void handleListMode(ListMode listMode) {
        super.handleListMode(listMode);
        if (getActivity() == null) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            loaded = true;
            initSearch();
        }
    }

    /**
     * Posted by onResults and run on the main thread to push stored matches into the adapter.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {

            refreshResults();
        }
    };

}
