package com.velvatra.esfile.fileexplorer.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.bookmark.Bookmark;
import com.velvatra.esfile.fileexplorer.bookmark.BookmarkAdapter;
import com.velvatra.esfile.fileexplorer.bookmark.BookmarkHelper;
import com.velvatra.esfile.fileexplorer.bookmark.BookmarkManager;
import com.velvatra.esfile.fileexplorer.bookmark.HistoryManager;
import com.velvatra.esfile.fileexplorer.dialog.ChoosePathDialog;
import com.velvatra.esfile.fileexplorer.dialog.NewFileDialog;
import com.velvatra.esfile.fileexplorer.dialog.OpenAsDialogFragment;
import com.velvatra.esfile.fileexplorer.dialog.PopupDialogFragment;
import com.velvatra.esfile.fileexplorer.dialog.PopupSettingsDialog;
import com.velvatra.esfile.fileexplorer.dialog.RenameDialog2;
import com.velvatra.esfile.fileexplorer.dialog.BatchRenameDialogFragment;
import com.velvatra.esfile.fileexplorer.dialog.CompressNameDialog;
import com.velvatra.esfile.fileexplorer.dialog.ResolverFragment;
import com.velvatra.esfile.fileexplorer.dialog.ExtractDialog;
import com.velvatra.esfile.fileexplorer.dialog.ExtractDialog.ExtractMode;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.local.FileListCache;
import com.velvatra.esfile.fileexplorer.local.LaunchTarget;
import com.velvatra.esfile.fileexplorer.navigation.NavigationListener;
import com.velvatra.esfile.fileexplorer.remote.CachedFileEntry;
import com.velvatra.esfile.fileexplorer.remote.FileCategory;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.IntentHelper;
import com.velvatra.esfile.fileexplorer.remote.FileList;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.FileSystem;
import com.velvatra.esfile.fileexplorer.remote.AppItem;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;
import com.velvatra.esfile.fileexplorer.service.FileServerListener;
import com.velvatra.esfile.fileexplorer.service.HttpServerService;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.viewer.ViewerModel;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.task.ArchiveTaskBuilder;
import com.velvatra.esfile.fileexplorer.task.Command;
import com.velvatra.esfile.fileexplorer.task.CreateFileBuilder;
import com.velvatra.esfile.fileexplorer.task.DeleteOperation;
import com.velvatra.esfile.fileexplorer.task.FileTaskBuilder;
import com.velvatra.esfile.fileexplorer.task.RenameOperation;
import com.velvatra.esfile.fileexplorer.task.RestoreOperation;
import com.velvatra.esfile.fileexplorer.task.TransferState;
import com.velvatra.esfile.fileexplorer.thumbnail.IconLoader;
import com.velvatra.esfile.fileexplorer.user.SettingsStore;
import com.velvatra.esfile.fileexplorer.widget.BottomMenuController;
import com.velvatra.esfile.fileexplorer.widget.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The folder browser that the location fragments extend. It lists one folder of the location's
 * file source at a time, keeps the folders it went through so back goes up again, connects to
 * network locations first, and runs the selection through the bottom menu. Subclasses shape it
 * through the hooks below (header title, sort, what may be opened, which bottom items show).
 */
public abstract class FileListFragment extends BaseFileFragment implements NavigationListener,
        ResolverFragment.ResolverCallback {

    private static final Logger LOG = Logger.getLogger("FileManager.FileListFragment");

    /** Where a network location's connection stands. */
    public enum ConnectionState {
        NOT_CONNECTED, CONNECTING, CONNECTED
    }

    /**
     * The header line over the list: the location's root title followed by the folder path below
     * the root.
     */
    public static class PathBar {
        private final TextView view;
        private String rootTitle;
        private String relativePath;
        private boolean archive;

        PathBar(View view) {
            this.view = view instanceof TextView ? (TextView) view : null;
        }

        public void setRootTitle(String title) {
            rootTitle = title;
            update();
        }

        public void setPath(String path) {
            relativePath = path;
            update();
        }

        /** Inside an archive the path is shown after the archive name, "name.zip:/dir". */
        public void setIsArchiveFile(boolean archive) {
            this.archive = archive;
            update();
        }

        public void setVisible(boolean visible) {
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        private void update() {
            if (view == null) {
                return;
            }
            String title = rootTitle == null ? "" : rootTitle;
            if (!TextUtils.isEmpty(relativePath) && !"/".equals(relativePath)) {
                title = archive ? title + ":" + relativePath : title + relativePath;
            }
            view.setText(title);
        }
    }

    protected PathBar pathBar = new PathBar(null);
    protected FileListAdapter fileAdapter;

    /** Runs the fragment's bottom menu items on the checked items. */
    protected View.OnClickListener bottomClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<FileItem> selected = getSelectedItems();
            if (selected.isEmpty()) {
                return;
            }
            dispatchMenuAction(v.getId(), selected, true);
        }
    };

    /** The list, and the grid of the grid view modes: listView is the one shown. */
    private AbsListView listView;
    private ListView list;
    private GridView grid;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private View progressView;
    private BottomMenuController bottomMenu;
    private FileSource fileSource;
    private FileItem contextFile;
    /** Folders entered, the current one last. */
    private final LinkedList<String> history = new LinkedList<>();
    private ConnectionState connectionState = ConnectionState.NOT_CONNECTED;
    private boolean selectionMode;
    private boolean twoDepth;
    private LoadTask loadTask;
    /** The entry of the folder gone back to: its list scrolls where it was left. */
    private HistoryManager.HistoryEntry backEntry;
    /** The view mode of the rows shown (list, details, grid). */
    private int shownViewMode;
    private String searchQuery;
    private com.velvatra.esfile.fileexplorer.remote.StorageLocation extractSource;
    private ArchiveTaskBuilder.ArchiveType extractType;
    private String extractName;
    private ParcelFileDescriptor extractDescriptor;
    private CachedFileEntry extractArchive;
    private List<FileItem> extractFiles;

    // ---- hooks for subclasses ----

    /** The title shown at the root of the path bar. */
    protected String getHeaderTitle() {
        return getCurrentLocation().getLabel(getAppContext());
    }

    /** The sort of the listing; null keeps the saved sort of the folder. */
    protected FileList createFileInfo(Context context, String path) {
        return null;
    }

    /** Called with the outcome of connectRemote(); result is the failure (String, Throwable ...). */
    protected void onStateChanged(boolean success, Object result) {
        if (!isAdded()) {
            return;
        }
        handleConnectState(success, result, getHeaderTitle());
    }

    protected boolean isGridModeEnabled() {
        return true;
    }

    public boolean canGoUp() {
        return history.size() > 1;
    }

    protected boolean canShowHomeUp() {
        return true;
    }

    protected boolean isEmptyViewShown() {
        return true;
    }

    protected boolean canOpenPath(String path) {
        return true;
    }

    protected boolean canAccessAll() {
        return false;
    }

    protected boolean isHeaderVisible() {
        return true;
    }

    protected boolean isSortEnabled() {
        return true;
    }

    public boolean isNavigable() {
        return true;
    }

    public boolean canModifyFiles() {
        return true;
    }

    /** Frees what the location keeps cached; runs when the fragment goes away. */
    public void clearCache() {
    }

    protected void onListLoaded() {
    }

    protected void onOperationDone(Command.Outcome outcome) {
        // other folders changed too (the source of a move, the recycle bin): their kept listings go
        FileListCache.getInstance().clearItems();
        // the checked positions would point at other items of the new listing
        setSelectionMode(false);
        if (outcome == Command.Outcome.SUCCESS) {
            refreshList();
        }
    }

    /** The bottom items of the selection: copy, cut, delete, rename, share, more. */
    protected void initBottomMenu() {
        if (bottomMenu == null) {
            return;
        }
        bottomMenu.addItem(R.id.bottom_menu_copy, R.string.menu_copy, R.drawable.ic_content_copy, bottomClickListener);
        bottomMenu.addItem(R.id.bottom_menu_cut, R.string.menu_cut, R.drawable.ic_content_cut, bottomClickListener);
        bottomMenu.addItem(R.id.bottom_menu_delete, R.string.menu_delete, R.drawable.ic_delete, bottomClickListener);
        bottomMenu.addItem(R.id.bottom_menu_rename, R.string.menu_rename, R.drawable.ic_edit, bottomClickListener);
        bottomMenu.addItem(R.id.bottom_menu_share, R.string.menu_share, R.drawable.ic_share, bottomClickListener);
        bottomMenu.createMoreMenu();
        bottomMenu.setMenuListener(new BottomMenuController.OnItemSelectedListener() {
            @Override
            public boolean onItemSelected(int id) {
                List<FileItem> selected = getSelectedItems();
                return !selected.isEmpty() && dispatchMenuAction(id, selected, true);
            }
        });
    }

    protected void showSingleSelectMenu(FileItem item) {
        if (bottomMenu == null) {
            return;
        }
        bottomMenu.setItemEnabled(R.id.bottom_menu_rename, canModifyFiles());
        bottomMenu.setItemEnabled(R.id.bottom_menu_share, !item.isDirectory());
        bottomMenu.setItemEnabled(R.id.bottom_menu_more, true);
        bottomMenu.inflateMenu(R.menu.more_file_single);
    }

    protected void showMultiSelectMenu(List<FileItem> selected) {
        if (bottomMenu == null) {
            return;
        }
        bottomMenu.setItemEnabled(R.id.bottom_menu_rename, false);
        boolean anyFolder = false;
        for (FileItem item : selected) {
            anyFolder |= item.isDirectory();
        }
        bottomMenu.setItemEnabled(R.id.bottom_menu_share, !anyFolder);
        bottomMenu.inflateMenu(R.menu.more_file_multi);
    }

    /** Runs one menu action on the selection; true when handled. */
    protected boolean dispatchMenuAction(int action, List<FileItem> selected, boolean isBottomMenu) {
        if (action == R.id.bottom_menu_share || action == R.id.menu_share) {
            shareItems(getFileLoader(), selected);
        } else if (action == R.id.bottom_menu_properties || action == R.id.menu_properties) {
            showProperties(getFileLoader(), selected);
        } else if ((action == R.id.bottom_menu_shortcut || action == R.id.menu_shortcut) && selected.size() == 1) {
            addFileShortcut(selected.get(0));
        } else if (action == R.id.menu_open_as && selected.size() == 1) {
            OpenAsDialogFragment dialog = new OpenAsDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("SHOW_CHOOSER", false);
            dialog.setArguments(args);
            dialog.setTargetFragment(this, 0);
            // not on the back stack: its dismissal would pop the app chooser it opens
            showDialog(dialog, "open_as", false);
        } else if (action == R.id.bottom_menu_rename && selected.size() == 1) {
            renameItem(selected.get(0));
        } else if (action == R.id.menu_batch_rename) {
            batchRename(selected);
        } else if (action == R.id.menu_compress) {
            compress(selected);
        } else if (action == R.id.bottom_menu_copy || action == R.id.bottom_menu_cut
                || action == R.id.bottom_menu_delete || action == R.id.bottom_menu_permanently_delete
                || action == R.id.bottom_menu_restore) {
            runOperation(selected, action);
        } else if (action == R.id.menu_settings) {
            // the selection's settings: recycle bin and its confirmation
            showDialog(PopupSettingsDialog.newInstance(this), "selection_settings", false);
        } else {
            return false;
        }
        return true;
    }

    /** Copy/cut fill the clipboard for a later paste; delete asks first. */
    protected void runOperation(final List<FileItem> entries, final int operation) {
        if (operation == R.id.bottom_menu_copy || operation == R.id.bottom_menu_cut) {
            TransferState.getInstance().setupTransfer(getFileLoader(), getContextFile(), entries,
                    operation == R.id.bottom_menu_cut);
            setSelectionMode(false);
            refreshBottomMenu(true);
        } else if (operation == R.id.bottom_menu_delete || operation == R.id.bottom_menu_permanently_delete
                || operation == R.id.bottom_menu_restore) {
            Command.Callback callback = operationCallback();
            if (operation == R.id.bottom_menu_restore) {
                // Back to where each item was deleted from (conflicts ask through the service).
                RestoreOperation restore = RestoreOperation.create();
                restore.setup(getFileLoader(), entries, callback);
                onFileOperationDone(restore, true);
            } else if (operation == R.id.bottom_menu_permanently_delete) {
                // Action 4: delete for good and drop the entries from the recycle-bin index.
                DeleteOperation.deleteWithConfirm(this, getFileLoader(), entries, 4, false,
                        0, 0, callback);
            } else {
                // Recycled or deleted as the user's recycle-bin setting says, after asking; only
                // storage volumes and document trees have a recycle bin.
                DeleteOperation.deleteFiles(getFileLoader(), entries, 0,
                        StorageLocation.isExternalOrDocument(getLocation()), this, false, callback);
            }
        }
    }

    /** For the operations this list starts: the list is told the outcome, which is shown. */
    private Command.Callback operationCallback() {
        return new Command.Callback() {
            @Override
            public void onResult(Command.Outcome result, String title, String message,
                                 ArrayList<String> failedList) {
                onOperationDone(result);
                showCommandResult(result, title, message, failedList);
            }

            @Override
            public void onStart() {
            }
        };
    }

    /** Asks the new name of one item; a name another item here has is refused. */
    protected void renameItem(final FileItem item) {
        RenameDialog2 dialog = RenameDialog2.newInstance(getLocation(), item);
        dialog.setNameValidator(new RenameDialog2.NameValidator() {
            @Override
            public boolean validate(String name) {
                if (isTakenName(item, name)) {
                    return false;
                }
                runRename(Collections.singletonList(item), Collections.singletonList(name),
                        RenameOperation.RenameMode.SINGLE);
                return true;
            }
        });
        showDialog(dialog, "rename", true);
    }

    /** True when another item listed here has that name (the item's own name is not taken). */
    private boolean isTakenName(FileItem item, String name) {
        return !name.equals(item.getName()) && fileAdapter != null
                && fileAdapter.containsName(PathUtils.joinPath(item.getParentPath(), name));
    }

    /** One name pattern for all items, previewed live; a name another item here has is refused. */
    protected void batchRename(final List<FileItem> items) {
        BatchRenameDialogFragment dialog = BatchRenameDialogFragment.newInstance(getLocation(), items);
        dialog.setNameValidator(new BatchRenameDialogFragment.NameValidator() {
            @Override
            public boolean accept(List<String> names) {
                for (int i = 0; i < names.size(); i++) {
                    if (isTakenName(items.get(i), names.get(i))) {
                        return false;
                    }
                }
                runRename(items, names, RenameOperation.RenameMode.BATCH);
                return true;
            }
        });
        showDialog(dialog, "batch_rename", true);
    }

    /** Asks the archive's name (the folder's or the item's by default), then zips the items beside them. */
    protected void compress(List<FileItem> items) {
        final FileTaskBuilder builder = FileTaskBuilder.create();
        builder.init(getFileLoader(), items, operationCallback());
        CompressNameDialog dialog = CompressNameDialog.newInstance(builder.getResultName());
        dialog.setListener(new CompressNameDialog.NameConfirmListener() {
            @Override
            public void onNameConfirmed(String name) {
                builder.setResultName(name);
                setSelectionMode(false);
                onFileOperationDone(builder, true);
            }
        });
        showDialog(dialog, "compress", true);
    }

    /** Renames the items to the names of the same index through CommandService. */
    protected void runRename(List<FileItem> items, List<String> names, RenameOperation.RenameMode mode) {
        RenameOperation rename = RenameOperation.create();
        rename.setup(getFileLoader(), new ArrayList<FileItem>(items), mode, operationCallback());
        rename.setNames(new ArrayList<String>(names));
        setSelectionMode(false);
        onFileOperationDone(rename, false);
    }

    protected AdapterView.OnItemClickListener getItemSelectListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateSelectionMenu();
            }
        };
    }

    protected AdapterView.OnItemClickListener getItemOpenListener() {
        return getItemClickListener();
    }

    /** Opens a tapped folder or file. */
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (fileAdapter == null || position >= fileAdapter.getCount()) {
                    return;
                }
                FileItem item = fileAdapter.getItem(position);
                if (selectionMode) {
                    updateSelectionMenu();
                    return;
                }
                if (item.isDirectory()) {
                    if (isNavigable() && canOpenPath(item.getPath())) {
                        openPath(item.getPath());
                    }
                } else if (getBaseActivity().getMimeFilter().isPicking()) {
                    // another app asked for a file: one of the asked type is the answer
                    if (getBaseActivity().getMimeFilter().matches(item.getMimeType())) {
                        finishWithResult(getFileLoader(), Collections.singletonList(item));
                    }
                } else {
                    openFile(item, null, false);
                }
            }
        };
    }

    // ---- file source and folder ----

    /** The file source of this location; created on first use. */
    public FileSource getFileLoader() {
        if (fileSource == null) {
            fileSource = FileHelperFactory.getOrCreateHelper(getCurrentLocation());
            // held while this list shows it: a task that ends then does not close its connection
            fileSource.acquire();
        }
        return fileSource;
    }

    /** The folder now listed; null before the first listing. */
    public FileItem getContextFile() {
        return contextFile;
    }

    /** The list, or the grid in the grid view modes. */
    public AbsListView getListView() {
        return listView;
    }

    public BottomMenuController getBottomMenu() {
        return bottomMenu;
    }

    /** The location this browser was opened from (the parent type of the location). */
    public StorageLocation getRootLocation() {
        StorageLocation parent = getLocation().getParent();
        return parent != null ? parent : getLocation();
    }

    /** The name the network monitor knows this fragment by. */
    public String getListenerName() {
        return getLocation().getKey() + "/" + getLayoutId();
    }

    @Override
    public String getName() {
        return getListenerName();
    }

    @Override
    public void onNetworkChanged() {
        if (isAdded() && connectionState == ConnectionState.NOT_CONNECTED && !getFileLoader().isConnected()) {
            connectRemote();
        }
    }

    @Override
    public void openPath(String path) {
        if (path == null) {
            return;
        }
        if (history.isEmpty() || !path.equals(history.getLast())) {
            if (contextFile != null && listView != null) {
                // the folder left keeps its scroll position for the way back
                View first = listView.getChildAt(0);
                HistoryManager.getInstance(getCurrentLocation()).push(contextFile, listView.getFirstVisiblePosition(),
                        first == null ? 0 : first.getTop() - listView.getPaddingTop());
            }
            history.add(path);
        }
        loadFolder(path, true);
        // the visited folder goes to the history (a visit again makes it the newest)
        BookmarkManager.getInstance(getAppContext()).addBookmark(Bookmark.forHistory(getLocation(), getLayoutId(), path));
    }

    /** Starts over at the given location's folder (its root when it has no path). */
    public void openFolder(com.velvatra.esfile.fileexplorer.remote.StorageLocation location, boolean reload) {
        String path = location.getPath();
        // the fragment's own location stays at the folder it was opened at until it leaves it
        String start = getArguments() != null ? getArguments().getString("path") : null;
        if (start != null && location.equals(getCurrentLocation())
                && (history.isEmpty() || history.size() == 1 && start.equals(history.getLast()))) {
            path = start;
        }
        if (path == null) {
            path = "/";
        }
        history.clear();
        HistoryManager.getInstance(getCurrentLocation()).clear();
        history.add(path);
        loadFolder(path, reload);
    }

    /** Lists the current folder again (after connecting or when access came back). */
    public void restoreListing() {
        setConnectionState(ConnectionState.CONNECTED);
        if (history.isEmpty()) {
            String start = getArguments() != null ? getArguments().getString("path") : null;
            if (start == null) {
                start = getCurrentLocation().getPath();
            }
            history.add(start == null ? "/" : start);
        }
        loadFolder(history.getLast(), false);
    }

    public void refreshList() {
        if (!history.isEmpty()) {
            loadFolder(history.getLast(), true);
        }
    }

    /** Goes up one folder; false at the root. */
    public boolean goUp() {
        if (!canGoUp() || history.size() < 2) {
            return false;
        }
        history.removeLast();
        backEntry = HistoryManager.getInstance(getCurrentLocation()).findEntry(history.getLast());
        loadFolder(history.getLast(), false);
        return true;
    }

    private void loadFolder(String path, boolean reload) {
        if (loadTask != null) {
            loadTask.cancel();
        }
        pathBar.setRootTitle(getHeaderTitle());
        String root = getCurrentLocation().getPath();
        pathBar.setPath(root != null && path.startsWith(root) ? path.substring(root.length()) : path);
        loadTask = new LoadTask(path, reload);
        loadTask.execute();
    }

    /** Lists one folder off the main thread. */
    private class LoadTask extends BackgroundTask<Void, Void, List<FileItem>> {
        private final String path;
        private final boolean reload;
        private FileItem folder;
        /** Set when the path named a file: it opens once its folder is listed. */
        private FileItem file;
        private FileSystemException error;

        LoadTask(String path, boolean reload) {
            super(TaskPriority.HIGHER);
            this.path = path;
            this.reload = reload;
        }

        @Override
        protected void onPreExecute() {
            setRefreshing(true);
        }

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            try {
                folder = getFileLoader().getFile(path);
                if (folder != null && folder.exists() && !folder.isDirectory()) {
                    // a file's path (a search result, a favourite file): its folder is listed
                    file = folder;
                    folder = getFileLoader().getFile(file.getParentPath());
                }
                List<FileItem> items = reload ? null : FileListCache.getInstance().getItems(folder);
                if (items == null) {
                    items = getFileLoader().listFiles(folder);
                    FileListCache.getInstance().putItems(folder, items);
                }
                return sortAndFilter(items, file == null ? path : folder.getPath());
            } catch (FileSystemException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<FileItem> items) {
            if (loadTask == this) {
                loadTask = null;
            }
            if (!isAdded()) {
                return;
            }
            setRefreshing(false);
            if (items == null) {
                LOG.warning("listing failed: " + path + ": " + error);
                setTitles(R.string.error_loading, 0);
                if (error != null) {
                    Toast.makeText(getAppContext(), error.getMessage() != null ? error.getMessage()
                            : getString(R.string.error_loading), Toast.LENGTH_LONG).show();
                }
                return;
            }
            contextFile = folder;
            if (file != null && !history.isEmpty() && path.equals(history.getLast())) {
                history.removeLast();
                if (history.isEmpty() || !folder.getPath().equals(history.getLast())) {
                    history.add(folder.getPath());
                }
            }
            showItems(items);
            if (file != null) {
                openFile(file, null, false);
            }
        }
    }

    /**
     * Hidden entries are left out unless the folder's settings show them; the rest is sorted by
     * the subclass's order, else by the folder's saved sort.
     */
    private List<FileItem> sortAndFilter(List<FileItem> items, String path) {
        Context context = getAppContext();
        if (context == null) {
            return items;
        }
        boolean showHidden = SettingsStore.getShowHidden(context, getLocation(), getLayoutId(), path, false);
        List<FileItem> result = new ArrayList<>(items.size());
        for (FileItem item : items) {
            if (showHidden || !item.isHidden()) {
                result.add(item);
            }
        }
        FileList order = createFileInfo(context, path);
        if (order == null && isSortEnabled()) {
            order = FileList.create(getSortLabel(context, getLocation(), getLayoutId(), path, false));
        }
        if (order != null && order.getComparator() != null) {
            Collections.sort(result, order.getComparator());
        }
        if (order != null && order.isFoldersFirst()) {
            // a stable sort keeps the order within folders and within files
            Collections.sort(result, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem a, FileItem b) {
                    return Boolean.compare(!a.isDirectory(), !b.isDirectory());
                }
            });
        }
        return result;
    }

    /** Sort, view mode, icon size or hidden files changed in the settings popup: list the folder again. */
    @Override
    public void onLocationSettingsChanged() {
        refreshList();
    }

    private void showItems(List<FileItem> items) {
        if (fileAdapter == null) {
            return;
        }
        fileAdapter.setSuspended(true);
        int viewMode = getViewMode();
        if (viewMode != shownViewMode && listView != null) {
            // rows of another mode have another layout: the list makes new ones
            shownViewMode = viewMode;
            fileAdapter.setViewMode(viewMode);
            showIn(viewMode);
            listView.setAdapter(fileAdapter);
        }
        fileAdapter.clear();
        fileAdapter.addAll(items);
        fileAdapter.setSearchText(searchQuery);
        fileAdapter.setIconSize(SettingsStore.getIconSize(getAppContext(), getLocation(), getLayoutId(),
                history.isEmpty() ? null : history.getLast(), false));
        fileAdapter.setSuspended(false);
        fileAdapter.notifyDataSetChanged();
        if (emptyView != null) {
            emptyView.setVisibility(items.isEmpty() && isEmptyViewShown() ? View.VISIBLE : View.GONE);
        }
        if (backEntry != null && listView != null && contextFile != null
                && backEntry.getFile().getPath().equals(contextFile.getPath())) {
            listView.setSelectionFromTop(backEntry.getPosition(), backEntry.getOffset());
        }
        backEntry = null;
        onFolderChanged(contextFile != null ? contextFile.getPath() : null);
        onListLoaded();
    }

    // ---- connection ----

    /**
     * Signs in to the location through its file source (network, cloud, USB and document trees
     * need it; local storage answers at once). onStateChanged gets the outcome: on failure the
     * data is a message String, an Exception, or what the sign-in needs next (an Intent ...).
     */
    protected void connectRemote() {
        if (connectionState == ConnectionState.CONNECTING) {
            return;
        }
        setConnectionState(ConnectionState.CONNECTING);
        showFullProgress(true);
        getFileLoader().connect(new FileSystem.Callback() {
            @Override
            public void onResult(boolean ok, Object data) {
                showFullProgress(false);
                setConnectionState(ok ? ConnectionState.CONNECTED : ConnectionState.NOT_CONNECTED);
                onStateChanged(ok, data);
            }

            @Override
            public void onCancelled() {
                // Some helpers report this when their connect task starts; the result follows.
            }
        });
    }

    public void setConnectionState(ConnectionState state) {
        connectionState = state;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /** The shared connect outcome: list on success, else tell why and close. */
    protected void handleConnectState(boolean success, Object result, String account) {
        if (success) {
            restoreListing();
            return;
        }
        String msg;
        if (result instanceof String) {
            msg = (String) result;
        } else {
            msg = getString(R.string.msg_connection_failed, account);
        }
        finishConnect(false, msg);
    }

    /** handleConnectState with the header title as the account. */
    protected void onCloudConnected(boolean success, Object result) {
        handleConnectState(success, result, getHeaderTitle());
    }

    public void hideConnecting() {
        showFullProgress(false);
        setRefreshing(false);
        if (connectionState == ConnectionState.CONNECTING) {
            setConnectionState(ConnectionState.NOT_CONNECTED);
        }
    }

    /** Ends a connect attempt; a message is shown, a failure closes the fragment. */
    protected void finishConnect(boolean success, String message) {
        if (message != null && getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
        if (!success) {
            finishSelf("on_connect_result");
        }
    }

    /** Clears the cached listings of this location off the main thread. */
    class ClearCacheTask extends BackgroundTask<String, Void, Void> {
        ClearCacheTask() {
            super(TaskPriority.LOW);
        }

        @Override
        protected Void doInBackground(String... params) {
            String root = getCurrentLocation().getPath();
            if (root != null) {
                FileListCache.getInstance().invalidateRecursive(root);
            }
            return null;
        }
    }

    // ---- view ----

    protected void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    public void showFullProgress(boolean show) {
        if (progressView != null) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows a title (and an optional second line) in the empty view. */
    protected void setTitles(int titleId, int messageId) {
        if (emptyView == null) {
            return;
        }
        String text = titleId != 0 ? getString(titleId) : "";
        if (messageId != 0) {
            text = text + "\n" + getString(messageId);
        }
        emptyView.setText(text);
        emptyView.setVisibility(View.VISIBLE);
    }

    protected void setEmptyClickListener(View.OnClickListener listener) {
        if (emptyView != null) {
            emptyView.setOnClickListener(listener);
        }
    }

    /** Library lists have two levels (the groups, then their files); up stops at the groups. */
    public void setTwoDepth(boolean twoDepth) {
        this.twoDepth = twoDepth;
    }

    /** Filters the list by name as the query is typed. */
    protected void setupSearchMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_search);
        if (item == null || !(item.getActionView() instanceof SearchView)) {
            return;
        }
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                if (fileAdapter != null) {
                    fileAdapter.setSearchText(newText);
                    fileAdapter.getFilter().filter(newText);
                }
                return true;
            }
        });
    }

    /**
     * This list was opened from a search's result (it is at the result's folder already): the
     * query is marked in the names. (It opened the search's root folder instead, a slip.)
     */
    public void notifyFileOperation(String rootPath, String query, int firstVisiblePosition, int top) {
        searchQuery = query;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_list, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        list = (ListView) view.findViewById(R.id.list);
        grid = (GridView) view.findViewById(R.id.grid);
        listView = list;
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.listview_swipe_refresh_layout);
        emptyView = (TextView) view.findViewById(R.id.empty);
        progressView = view.findViewById(R.id.progressbar);
        pathBar = new PathBar(view.findViewById(R.id.pathbar));
        pathBar.setVisible(isHeaderVisible());
        pathBar.setRootTitle(getHeaderTitle());
        if (getActivity() instanceof AppCompatActivity && view.findViewById(R.id.bottom_menu_layout) != null) {
            bottomMenu = new BottomMenuController((AppCompatActivity) getActivity(),
                    view.findViewById(R.id.bottom_menu_layout), view.findViewById(R.id.bottom_menu_safe_area));
            initBottomMenu();
            bottomMenu.setVisibility(View.GONE);
        }
        shownViewMode = getViewMode();
        fileAdapter = new FileListAdapter(getActivity(), new ArrayList<FileItem>(), getFileLoader(),
                new IconLoader(getAppContext(), null), shownViewMode, new FileListAdapter.OnItemCheckListener() {
                    @Override
                    public void onItemCheck(int index) {
                        if (listView != null) {
                            listView.setItemChecked(index, !listView.isItemChecked(index));
                        }
                    }
                }, isSelectionEnabled());
        if (StorageLocation.isAnalysis(getLocation())) {
            // the analysis lists (large files and folders, app caches) show each entry's size
            fileAdapter.markSizeShown();
        }
        if (listView != null) {
            listView.setOnItemClickListener(getItemOpenListener());
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    if (!isSelectionEnabled()) {
                        return false;
                    }
                    setSelectionMode(true);
                    listView.setItemChecked(position, true);
                    updateSelectionMenu();
                    return true;
                }
            });
            showIn(shownViewMode);
            listView.setAdapter(fileAdapter);
        }
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    FileListFragment.this.onRefresh();
                }
            });
            // its child holds the list and the grid: the one shown tells whether it can scroll up
            refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                @Override
                public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                    return listView != null && listView.canScrollVertically(-1);
                }
            });
        }
        super.onViewCreated(view, savedInstanceState);
        initPageData();
    }

    /** The grid view modes show the items in the grid, the others in the list. */
    private void showIn(int viewMode) {
        AbsListView shown = grid != null && (viewMode == 2 || viewMode == 12 || viewMode == 16) ? grid : list;
        if (shown == listView) {
            return;
        }
        shown.setOnItemClickListener(listView.getOnItemClickListener());
        shown.setOnItemLongClickListener(listView.getOnItemLongClickListener());
        shown.setChoiceMode(listView.getChoiceMode());
        listView.setAdapter(null);
        listView.setVisibility(View.GONE);
        shown.setVisibility(View.VISIBLE);
        listView = shown;
    }

    private int getViewMode() {
        if (!isGridModeEnabled()) {
            return 0;
        }
        return SettingsStore.getViewType(getAppContext(), getLocation(), getLayoutId(),
                history.isEmpty() ? null : history.getLast(), false);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        clearCache();
        if (fileSource != null) {
            fileSource.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (selectionMode) {
            setSelectionMode(false);
            return true;
        }
        return goUp();
    }

    /** The folder's view settings, refresh, new folder and select all. */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.list_files, menu);
        menu.findItem(R.id.menu_view_settings).setVisible(isSortEnabled());
        menu.findItem(R.id.menu_new_folder).setVisible(canModifyFiles());
        menu.findItem(R.id.menu_new_file).setVisible(canModifyFiles());
        menu.findItem(R.id.menu_select_all).setVisible(isSelectionEnabled());
        MenuItem search = menu.findItem(R.id.menu_search);
        if (search.getActionView() instanceof SearchView) {
            ((SearchView) search.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchFiles(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }
    }

    /**
     * Searches the listed folder and the folders below it for names containing query, in the
     * search result screen. A query of blanks is refused (false), as the search box refuses it.
     */
    public boolean searchFiles(String query) {
        if (query == null || TextUtils.isEmpty(query.trim()) || getContextFile() == null
                || !(getActivity() instanceof MainActivity)) {
            return false;
        }
        ((MainActivity) getActivity()).openSearch(getCurrentLocation(), getContextFile().getPath(), query.trim());
        return true;
    }

    /** Adds the listed folder to the favourites, which the drawer lists. */
    public void addToFavorites() {
        FileItem folder = getContextFile();
        if (folder == null) {
            return;
        }
        BookmarkManager.getInstance(getAppContext()).addBookmark(Bookmark.create(folder.getName(), getLocation(),
                folder.getPath(), folder.getPath(), true));
    }

    /** The visited folders, newest first: a tap opens one, Clear empties the history. */
    public void showHistory() {
        final BookmarkAdapter adapter = new BookmarkAdapter(getActivity(), true, true);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_history)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).openBookmark((Bookmark) adapter.getItem(which), "history", null, null, null);
                    }
                })
                .setNeutralButton(R.string.menu_clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BookmarkHelper.removeAutoBookmarks(getAppContext());
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_view_settings) {
            // settings of the folder listed now; the popup offers to apply them to the location
            showDialog(PopupDialogFragment.newInstance(this, history.isEmpty() ? null : history.getLast(), false),
                    "location_settings", true);
            return true;
        } else if (id == R.id.menu_refresh) {
            onRefresh();
            return true;
        } else if (id == R.id.menu_new_folder) {
            createFile(true);
            return true;
        } else if (id == R.id.menu_new_file) {
            createFile(false);
            return true;
        } else if (id == R.id.menu_select_all) {
            onSelectAll();
            return true;
        } else if (id == R.id.menu_bookmark) {
            addToFavorites();
            return true;
        } else if (id == R.id.menu_history) {
            showHistory();
            return true;
        } else if (id == android.R.id.home && canShowHomeUp()) {
            return goUp();
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- BaseFileFragment ----

    @Override
    public void onRefresh() {
        if (connectionState == ConnectionState.NOT_CONNECTED && !getFileLoader().isConnected()) {
            connectRemote();
        } else {
            refreshList();
        }
    }

    @Override
    public void initPageData() {
        if (connectionState != ConnectionState.CONNECTED && !getFileLoader().isConnected()) {
            connectRemote();
        } else {
            restoreListing();
        }
    }

    @Override
    public int getLayoutId() {
        return getArguments() != null ? getArguments().getInt("location_key") : 0;
    }

    @Override
    public String getTitleText() {
        return contextFile != null ? contextFile.getPath() : null;
    }

    @Override
    public boolean hasSelection() {
        return contextFile != null && canModifyFiles();
    }

    @Override
    public boolean isSelectionEnabled() {
        return true;
    }

    @Override
    public void setSelectionMode(boolean enable) {
        selectionMode = enable;
        if (listView != null) {
            listView.setChoiceMode(enable ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
            if (!enable) {
                listView.clearChoices();
                listView.setOnItemClickListener(getItemOpenListener());
            } else {
                listView.setOnItemClickListener(getItemSelectListener());
            }
        }
        if (bottomMenu != null) {
            bottomMenu.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
        refreshMainActivity();
    }

    @Override
    public void onSelectAll() {
        if (listView == null || fileAdapter == null) {
            return;
        }
        setSelectionMode(true);
        for (int i = 0; i < fileAdapter.getCount(); i++) {
            listView.setItemChecked(i, true);
        }
        updateSelectionMenu();
    }

    @Override
    public void doPaste() {
        FileItem dest = getContextFile();
        if (dest == null) {
            return;
        }
        TransferState state = TransferState.getInstance();
        state.setupPaste(getFileLoader(), dest, operationCallback());
        onFileOperationDone(state, true);
    }

    @Override
    public void onFolderChanged(String path) {
        // paste and save are enabled only once there is a folder to put the items in
        refreshBottomMenu(false);
        refreshMainActivity();
    }

    /** The checked items of the list. */
    public List<FileItem> getSelectedItems() {
        List<FileItem> selected = new ArrayList<>();
        if (listView == null || fileAdapter == null) {
            return selected;
        }
        for (int i = 0; i < fileAdapter.getCount(); i++) {
            if (listView.isItemChecked(i)) {
                selected.add(fileAdapter.getItem(i));
            }
        }
        return selected;
    }

    private void updateSelectionMenu() {
        List<FileItem> selected = getSelectedItems();
        if (selected.isEmpty()) {
            setSelectionMode(false);
        } else if (selected.size() == 1) {
            showSingleSelectMenu(selected.get(0));
        } else {
            showMultiSelectMenu(selected);
        }
    }

    // ---- files ----

    /** Opens a file with an app; category null picks by the file's own type. */
    protected void openFile(FileItem item, FileCategory category, boolean showChooser) {
        if (getActivity() == null) {
            return;
        }
        String mimeType = item.getMimeType();
        if (category == null && item instanceof LocalFileInfo && ("application/zip".equals(mimeType)
                || ArchiveTaskBuilder.detectArchiveType(item.getName()) != ArchiveTaskBuilder.ArchiveType.ZIP)
                && getActivity() instanceof MainActivity) {
            // ZIP files and single .gz/.xz files of local storage open in the archive viewer
            ((MainActivity) getActivity()).openArchive(Uri.fromFile(new File(item.getPath())), item.getName());
            return;
        }
        FileCategory kind = category == null ? item.getCategory() : category;
        // with the setting "use the built-in video player" videos play in the app's player
        boolean ownVideoPlayer = kind == FileCategory.VIDEO && !showChooser
                && AppSettings.isInternalVideoPlayerEnabled() && UserPrefs.isInternalVideoPlayerUsed(getContext());
        if ((kind == FileCategory.IMAGE || kind == FileCategory.AUDIO || ownVideoPlayer) && fileAdapter != null) {
            // pictures open in the app's image viewer, audio in its music player and videos in its
            // player, each with the folder's files of that kind
            List<FileItem> media = new ArrayList<>();
            for (int i = 0; i < fileAdapter.getCount(); i++) {
                if (fileAdapter.getItem(i).getCategory() == kind || fileAdapter.getItem(i) == item) {
                    media.add(fileAdapter.getItem(i));
                }
            }
            if (kind == FileCategory.IMAGE) {
                startActivity(IntentHelper.createImageViewerIntent(getContext(), getCurrentLocation(),
                        item.getParentPath(), media, media.indexOf(item)));
            } else if (kind == FileCategory.AUDIO) {
                getBaseActivity().showMediaList(item, FileUtils.buildLocationUri(getCurrentLocation(),
                        item.getParentPath()), media, false, media.indexOf(item));
            } else {
                ArrayList<ViewerModel.ViewerItem> videos = new ArrayList<>();
                for (FileItem video : media) {
                    videos.add(new ViewerModel.ViewerItem(ResolverFragment.getUriForFileInfo(video), video.getName()));
                }
                startActivity(IntentHelper.createVideoPlayerIntent(getContext(),
                        ResolverFragment.getUriForFileInfo(item), videos, true));
            }
            return;
        }
        String openMimeType = category == null ? mimeType : getMimeTypeFor(category);
        // other apps read a remote file from the app's HTTP server on 127.0.0.1
        Uri uri = item instanceof LocalFileInfo || item instanceof AppItem ? ResolverFragment.getUriForFileInfo(item)
                : HttpServerService.getFileUri(FileServerListener.getInstance(getContext()).getPort(), item);
        ResolverFragment.resolveAndOpen(this, LaunchTarget.LaunchType.GENERAL,
                uri, openMimeType, openMimeType, showChooser, false);
    }

    private static String getMimeTypeFor(FileCategory category) {
        String name = category.name();
        if ("TEXT".equals(name)) {
            return "text/*";
        } else if ("IMAGE".equals(name)) {
            return "image/*";
        } else if ("AUDIO".equals(name)) {
            return "audio/*";
        } else if ("VIDEO".equals(name)) {
            return "video/*";
        }
        return "*/*";
    }

    @Override
    public void onIntentResolved(int reqCode, Intent intent) {
        if (getActivity() == null || intent == null) {
            return;
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getAppContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onIntentNotResolved() {
        if (getActivity() != null) {
            Toast.makeText(getAppContext(), R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResolveCancelled() {
    }

    /** "Open as": opens the single selected (or last tapped) file as the chosen kind. */
    public void openAs(FileCategory category, boolean showChooser) {
        List<FileItem> selected = getSelectedItems();
        if (selected.size() != 1) {
            return;
        }
        openFile(selected.get(0), category, showChooser);
    }

    /**
     * Keeps what is to be extracted (an archive, or some entries of it) and asks where to: here,
     * into a folder named after the archive, or a chosen folder. Without a source location only a
     * chosen folder is offered.
     */
    protected void showExtractDialog(com.velvatra.esfile.fileexplorer.remote.StorageLocation source,
                                     ArchiveTaskBuilder.ArchiveType type, String archiveName,
                                     ParcelFileDescriptor descriptor, CachedFileEntry archiveFile,
                                     List<FileItem> files) {
        extractSource = source;
        extractType = type;
        extractName = archiveName;
        extractDescriptor = descriptor;
        extractArchive = archiveFile;
        extractFiles = files;
        ExtractDialog dialog = new ExtractDialog();
        Bundle args = new Bundle();
        args.putString("fileName", archiveName);
        args.putBoolean("extractAll", files == null || files.isEmpty());
        args.putInt("selectedItemSize", files == null ? 0 : files.size());
        args.putInt("showOption", source == null || archiveFile == null ? 2 : 0);
        dialog.setArguments(args);
        dialog.setTargetFragment(this, 0);
        showDialog(dialog, "extract", true);
    }

    /** Runs the extraction kept by showExtractDialog into the place the user picked. */
    public void extractTo(ExtractMode mode) {
        if (mode == ExtractMode.CHOOSE || extractSource == null || extractArchive == null) {
            ChoosePathDialog dialog = ChoosePathDialog.newExtractInstance(this, extractSource);
            dialog.setListener(new ChoosePathDialog.PathChooseListener() {
                @Override
                public void onCancel2() {
                }

                @Override
                public void onChoose(FileSource currentLocation, FileItem currentFile) {
                    if (currentLocation != null && currentFile != null) {
                        runExtract(currentLocation, currentFile.getPath());
                    }
                }

                @Override
                public void onClear() {
                }
            });
            showDialog(dialog, "extract_to", true);
            return;
        }
        String destDir = extractArchive.getParentPath();
        if (mode == ExtractMode.AUTO) {
            destDir = PathUtils.joinPath(destDir, PathUtils.stripExtension(extractName));
        }
        runExtract(FileHelperFactory.getOrCreateHelper(extractSource), destDir);
    }

    private void runExtract(FileSource target, String destDir) {
        ArchiveTaskBuilder builder = ArchiveTaskBuilder.create();
        builder.setParameters(extractType, extractName, extractDescriptor, extractArchive, target, destDir,
                extractFiles, new Command.Callback() {
                    @Override
                    public void onResult(Command.Outcome result, String title, String message,
                                         ArrayList<String> failedList) {
                        showCommandResult(result, title, message, failedList);
                    }

                    @Override
                    public void onStart() {
                    }
                });
        onFileOperationDone(builder, true);
    }

    /** New folder or file in the current folder. */
    protected void createFile(final boolean directory) {
        FileItem folder = getContextFile();
        if (folder == null) {
            return;
        }
        final CreateFileBuilder builder = CreateFileBuilder.create();
        builder.configure(getFileLoader(), folder.getPath(), directory, operationCallback());
        showCreateFileDialog(builder, directory);
    }

    /** Asks the name; a name already listed here is refused, any other one is created. */
    protected void showCreateFileDialog(final CreateFileBuilder builder, boolean directory) {
        NewFileDialog dialog = new NewFileDialog();
        Bundle args = new Bundle();
        args.putBoolean("isDirectory", directory);
        dialog.setArguments(args);
        dialog.setCallback(new NewFileDialog.NameValidator() {
            @Override
            public boolean validate(String newName) {
                if (TextUtils.isEmpty(newName)) {
                    return false;
                }
                String path = PathUtils.joinPath(builder.getParentPath(), newName);
                if (fileAdapter != null && fileAdapter.containsName(path)) {
                    return false;
                }
                builder.setNewName(newName);
                onFileOperationDone(builder, false);
                return true;
            }
        });
        showDialog(dialog, "createFileName", true);
    }

    /** The saved sort key of a folder ("NameUp", "SizeDown" ...), as FileList.parse reads it. */
    public static String getSortLabel(Context context, StorageLocation location, int accountKey,
                                      String path, boolean analysisMode) {
        return SettingsStore.getSortType(context, location, accountKey, path, analysisMode);
    }
}
