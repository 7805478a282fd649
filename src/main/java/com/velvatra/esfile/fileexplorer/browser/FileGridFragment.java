/*
 * Shows storage roots from a NavigationRoots model in a grid through a DiskListAdapter, and fills
 * in each root's counts and sizes with one loader per enabled root index plus a separate media
 * scan. reloadFiles starts a loader for each enabled root and, unless a scan is already running, a
 * MediaScanner task. The loadingIds set and the loading flag together decide when the progress bar
 * is hidden and onDesktopInfoLoaded runs, which is once both the loaders and the scan are done.
 * Finished loaders write their results back into the model and may raise a disk-full or
 * recycle-bin message. onViewCreated builds the model and adapter before onActivityCreated
 * triggers the first reload, and broadcast and EventBus registration lives between onAttach and
 * onDetach.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.EventBus;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageVolumes;
import com.velvatra.esfile.fileexplorer.activity.PaymentActivity;
import com.velvatra.esfile.fileexplorer.pkginfo.AppInfoHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.LocalBroadcaster;
import com.velvatra.esfile.fileexplorer.listener.AppItemListener;
import com.velvatra.esfile.fileexplorer.local.CacheDirectories;
import com.velvatra.esfile.fileexplorer.local.FileListCache;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.local.NavigationRoots;
import com.velvatra.esfile.fileexplorer.remote.MediaScanner;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.user.AdPolicy;
import com.velvatra.esfile.fileexplorer.user.AdsConfig;
import com.velvatra.esfile.fileexplorer.user.ProStatus;
import com.velvatra.esfile.fileexplorer.user.SettingsStore;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.widget.DiskListAdapter;
import com.velvatra.esfile.fileexplorer.widget.PopupMenuBuilder;
import com.velvatra.esfile.fileexplorer.widget.RefreshProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FileGridFragment extends BaseFileFragment2
        implements LoaderManager.LoaderCallbacks<Void>, AppItemListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    static {
        FileLog.logFor(FileGridFragment.class);
    }

    /**
     * Created and registered in onAttach and set to null after unregistering in onDetach, so a
     * second onDetach does not unregister it twice.
     */
    private BroadcastReceiver receiver;
    private DiskListAdapter adapter;
    private NavigationRoots dataModel;
    private GridView gridView;
    /**
     * True while a MediaScanner scan runs; onLoadFinished checks it so the progress bar is not
     * hidden while the scan is still going.
     */
    private boolean loading;
    /**
     * Most recent scan task; reloadFiles starts a new one only when this is null or FINISHED, so
     * at most one scan runs at a time.
     */
    private MediaScanner loadTask;
    private RefreshProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set when a main-storage disk-full message is shown, which then suppresses the SD-card one
     * for the rest of this reload; reloadFiles resets it. If the SD card finishes first, both
     * messages appear.
     */
    private boolean storageScanned;
    /**
     * Wall-clock millis of the last cache cleanup; it starts at 0, so the first finished scan
     * always triggers a cleanup.
     */
    private long lastScanTime;
    /**
     * Ids of loaders created but not yet finished; an empty set means every root has reported.
     */
    private Set<Integer> loadingIds = new HashSet<>();

    /**
     * Column width is read from resources each time, so calls on resume, configuration change and
     * storage change pick up the current dimension.
     */
    private void updateGridLayout() {
        gridView.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.large_icon_grid_column_width));

        adapter.setViewMode(2);
    }

    /**
     * Resets and reloads only the roots named in the broadcast. A null list or a detached fragment
     * does nothing.
     */
    private void handleStorageChanges(ArrayList<String> changedStorages) {
        if (changedStorages == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        for (String path : changedStorages) {
            // Paths that do not parse are skipped. A parsed root that is no longer in the model,
            // or is disabled, is reset but gets no loader.
            StorageLocation v = StorageLocation.parse(path);
            if (v != null) {
                dataModel.resetRoot(v);
                int index = dataModel.indexOfRoot(v);
                if (index >= 0 && dataModel.isRootEnabled(index)) {
                    startLoader(index);
                }
            }

        }
        // The adapter is notified once after the loop, even if no path parsed.
        notifyDataChanged();
    }

    private void setupGrid() {
        updateGridLayout();
        gridView.setAdapter(adapter);
    }

    /**
     * Both view changes are posted to the views' queues, so they run on the UI thread after the
     * current work. The swipe spinner is only ever stopped here; it is started by the swipe
     * gesture.
     */
    private void showLoading(final boolean loading) {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
        if (!loading && this.swipeRefresh.isRefreshing()) {
            this.swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * The loader id is the root index (or the new-files id). initLoader is used the first time;
     * later calls use restartLoader so an existing loader reloads instead of handing back its old
     * result.
     */
    private void startLoader(int rootId) {
        Loader<Void> loader = getLoaderManager().getLoader(rootId);
        if (loader == null) {
            getLoaderManager().initLoader(rootId, null, this);
        } else {
            getLoaderManager().restartLoader(rootId, null, this);
        }
    }

    protected void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Void> onCreateLoader(int id, Bundle bundle) {
        // Recorded so onLoadFinished can tell when the last outstanding load is done.
        loadingIds.add(id);
        // 10000 is the loader id of the "new files" root
        if (id == 10000) {
            return new FileLoader(getActivity(), dataModel,
                    StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.NEW_FILES, 0));
        } else {
            return new FileLoader(getActivity(), dataModel,
                    dataModel.getRootAt(id));
        }
    }

    @Override
    public void onLoadFinished(
            Loader<Void> loader,
            Void v
    ) {
        loadingIds.remove(loader.getId());
        // Whichever finishes last, the final loader or the scan callback, ends the loading state;
        // the scan callback makes the same check from its side.
        if (loadingIds.size() == 0 && !loading) {
            setPermissionsHandled(false);
            showLoading(false);
            onDesktopInfoLoaded();

        }
        // Safe cast because onCreateLoader only ever creates FileLoader instances.
        FileLoader fileLoader = (FileLoader) loader;
        dataModel.updateRootState(fileLoader.getStorage(), fileLoader.getItemCount(),
                fileLoader.getUsedBytes(), fileLoader.getUsedPercent(), fileLoader.getSizeText(),
                fileLoader.getDetailText());
        adapter.notifyDataSetChanged();

        // Disk-full messages apply only to main storage and the SD card, and only when the loader
        // reports them nearly full.
        if (((fileLoader.getStorageType() == com.velvatra.esfile.fileexplorer.StorageLocation.MAINSTORAGE) || (fileLoader.getStorageType() ==
                com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD)) && (fileLoader.isNearlyFull())) {
            if (isAdded() && !isRemoving()) {
                // Main storage always warns and sets storageScanned; the SD card warns only if
                // main storage has not warned during this reload.
                if (fileLoader.getStorageType() != com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD || !storageScanned) {
                    if (fileLoader.getStorageType() == com.velvatra.esfile.fileexplorer.StorageLocation.MAINSTORAGE) {
                        storageScanned = true;
                    }
                    showDiskFullSnackbar(fileLoader.getStorage(), fileLoader.getUsedPercent());
                }
            }
        } else {
            // For the recycle bin, the full message wins. The deleted-amount message is considered
            // only when hasEnoughSpace returns false and the delta counts as a large file.
            if (fileLoader.getStorageType() == com.velvatra.esfile.fileexplorer.StorageLocation.RECYCLE_BIN_CARD &&
                    isAdded() && !isRemoving()) {
                long delta = LocalManager.getInstance().getRecycleBinDelta();

                if (StorageVolumes.hasEnoughSpace(fileLoader.getUsedBytes(),
                        fileLoader.getUsableSpace2())) {
                    showRecycleBinFullMessage(fileLoader.getUsedBytes());
                } else if (StorageVolumes.isLargeFile(delta)) {
                    showRecycleBinDeletedMessage(delta);
                }
            }
        }
    }

    /**
     * Loaders carry no data (Void), so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(
            Loader<Void> loader
    ) {
    }

    @Override
    public void setUserVisibleHint(boolean visibleToUser) {
        super.setUserVisibleHint(visibleToUser);
        // Snackbars are dismissed when the page becomes hidden so they do not linger over another
        // page.
        if (!visibleToUser) {
            dismissSnackbars();
        }
    }

    /**
     * Does nothing before the view exists, and any RuntimeException from requestFocus is ignored.
     */
    public void focusGrid() {
        GridView gridView = this.gridView;
        if (gridView != null) {
            try {
                gridView.requestFocus();
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // First load, with the progress bar shown.
        reloadFiles(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every action except the license change is ignored while the fragment is not added. The
        // license change only removes ads when desktop native ads are disabled.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(
                    Context context,
                    Intent intent
            ) {
                if (intent == null) {
                    return;
                }
                if ("local.intent.action.USB_DETECTING_STARTED".equals(intent.getAction())) {
                    if (isAdded()) {
                        showLoading(true);
                    }
                } else if ("local.intent.action.USB_DETECTING_ENDED".equals(intent.getAction())) {
                    if (isAdded()) {
                        showLoading(false);
                    }
                } else if ("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED".equals(
                        intent.getAction())) {
                    if (isAdded()) {
                        // The layout is updated before the changed roots are reloaded.
                        updateGridLayout();
                        handleStorageChanges(
                                intent.getStringArrayListExtra("CHANGED_STORAGES"));
                    }
                } else if ("local.intent.action.LICENSE_STATUS_CHANGED".equals(intent.getAction())) {
                    if (!AdPolicy.isDesktopNativeAdsEnabled()) {
                        removeAds();
                    }
                } else if ("local.intent.action.FILE_SIZE_UNIT_CHANGED".equals(intent.getAction())) {
                    if (isAdded()) {
                        refreshDesktop(false);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");
        intentFilter.addAction("local.intent.action.USB_DETECTING_STARTED");
        intentFilter.addAction("local.intent.action.USB_DETECTING_ENDED");
        intentFilter.addAction("local.intent.action.LICENSE_STATUS_CHANGED");
        intentFilter.addAction("local.intent.action.FILE_SIZE_UNIT_CHANGED");

        // The filter lists the same five actions that onReceive handles.
        LocalBroadcaster.getInstance().registerReceiver(intentFilter,
                this.receiver);
        EventBus.getInstance().register(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The analyze item becomes an action when the analysis menu type is 1. The premium item is
        // shown to non-premium users. The reward item is shown when rewarded toolbar ads are
        // allowed and ready. Otherwise the premium item becomes an action for upgrade button type
        // 2, and reward is shown only with the main activity bar and rewarded style 2.
        inflateMenu(inflater, menu, R.menu.list_desktop);

            MenuItem item = menu.findItem(R.id.menu_analyze);
            if (item != null) {
                if(AdsConfig.getInstance().getAnalysisMenuType() == 1) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
            MenuItem upgrade = menu.findItem(R.id.menu_premium);
            if (upgrade!= null && !ProStatus.isPremiumActive()) {
                upgrade.setVisible(true);
            }
            if (AdsConfig.getInstance().isRewardedAdsAllowed() &&
                    AdsConfig.getInstance().isRewardedToolbarAdsReady()) {
                MenuItem reward = menu.findItem(R.id.menu_reward);
                if (reward != null && !ProStatus.isPremiumActive()) {
                    reward.setVisible(true);
                    reward.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            } else {
                upgrade = menu.findItem(R.id.menu_premium);
                if (upgrade != null && !ProStatus.isPremiumActive()) {
                    if (AdsConfig.getInstance().getUpgradeButtonType() ==
                            2) {
                        upgrade.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                }
                if (isMainActivityBarShown()) {
                    if (AdsConfig.getInstance().getRewardedStyle() == 2) {
                        MenuItem reward = menu.findItem(R.id.menu_reward);
                        if (reward != null && !ProStatus.isPremiumActive()) {
                            reward.setVisible(true);
                            reward.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    }
                }
            }
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflated without a parent, so root layout params from the XML are not applied against
        // the container.
        return inflater.inflate(R.layout.fragment_grid, null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (this.receiver != null) {
            LocalBroadcaster.getInstance().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
        EventBus.getInstance().unregister(this);
    }

    /**
     * storageScanned is reset even when detached, so the next attached reload starts with no
     * warning suppressed.
     */
    protected void reloadFiles(boolean showProgressBar) {
        storageScanned = false;
        if (!isAdded()) {
            return;
        }
        // Clearing drops ids left over from an earlier round, so they cannot keep the progress bar
        // up.
        loadingIds.clear();
        setPermissionsHandled(true);
        showLoading(showProgressBar);
        dataModel.updateRootFlags();
        int N = dataModel.getRootCount();
        for (int i = 0; i < N; i++) {
            if (dataModel.isRootEnabled(i)) {
                startLoader(i);
            }
        }

        // loading is set before the scan starts, so loaders finishing in the meantime do not end
        // the loading state early.
        if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            loading = true;
            loadTask = MediaScanner.scan(getActivity(), new MediaScanner.ScanCallback() {
                @Override
                public void onScanFinished(boolean mediaExists) {
                    loading = false;
                    // Returns early once detached; loading is already false, so a later reload is
                    // not blocked.
                    if (getContext() == null) {
                        return;
                    }
                    if (mediaExists) {
                        // The new-files loader starts only when the scan found media. If its id is
                        // still pending in loadingIds, the check below leaves ending the load to
                        // onLoadFinished.
                        startLoader(10000);
                    }

                    if (loadingIds.size() == 0) {
                        setPermissionsHandled(false);
                        showLoading(false);
                        onDesktopInfoLoaded();
                    }
                    long currentTime = System.currentTimeMillis();
                    // Cleanup runs at most once an hour per fragment instance. With lastScanTime
                    // 0, the first finished scan cleans; a scan finishing 30 minutes later skips
                    // it.
                    if (currentTime - lastScanTime > DateUtils.HOUR_IN_MILLIS) {
                        lastScanTime = currentTime;
                        new CacheDirectories.CleanupTask(getContext()).execute();
                    }
                }

                @Override
                public void onScanResult(
                        HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, MediaScanner.ScanResult> scanResult
                ) {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    if (scanResult != null) {
                        updateStorageItems(context, adapter, dataModel, scanResult);
                    }
                }
            });
            // If scan returned no task, loading is cleared so onLoadFinished can still end the
            // loading state.
            if (loadTask == null) {
                loading = false;
            }
        }
    }

    @Override
    public void onPackageChanged(String packageName) {
        if (getActivity() == null) return;
        if (dataModel != null && adapter != null) {
            // The app count respects the show-hidden setting for the APP location. Only the count
            // is updated; the byte, percent and text fields are passed as zero or null.
            boolean showHidden = SettingsStore.getShowHidden(getActivity(), com.velvatra.esfile.fileexplorer.StorageLocation.APP, 0, null, false);
            int apps = AppInfoHelper.getInstance(getActivity()).getCount(showHidden);
            dataModel.updateRootState(StorageLocation.of(
                    com.velvatra.esfile.fileexplorer.StorageLocation.APP, 0), apps, 0, 0, null, null);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(
            Configuration newConfig
    ) {
        super.onConfigurationChanged(newConfig);
        // The grid is set up again so column width and adapter follow the new configuration.
        setupGrid();
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item
    ) {
        // Each choice sends its analytics event before acting. The result always comes from the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_analyze:
                Analytics.EventBuilder builder = Analytics.getInstance().newEvent("menu_desktop", "analyze");
                builder.addParam("by","desktop_menu");
                builder.send();
                analyzeStorage(null, "desktop_menu");
                break;
            case R.id.menu_premium:
                builder = Analytics.getInstance().newEvent("menu_desktop", "go_premium");
                builder.addParam("from","desktop_menu");
                builder.send();
                Intent paymentIntent = new Intent(getContext(), PaymentActivity.class);
                startActivity(paymentIntent);
                break;
            case R.id.menu_reward:
                builder = Analytics.getInstance().newEvent("menu_desktop", "rewarded_ad");
                builder.addParam("from","desktop_menu");
                builder.send();
                if (getActivity() != null) {
                    showMainActivityBar(true, "toolbar");
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateGridLayout();
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);
        this.dataModel = new NavigationRoots(getActivity());
        this.progressBar = (RefreshProgressBar) view.findViewById(R.id.progressbar);
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.gridview_swipe_refresh_layout);
        this.gridView = (GridView) view.findViewById(R.id.grid);
        this.adapter = new DiskListAdapter(getActivity(), this.dataModel);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView,
                    View view,
                    int position,
                    long id
            ) {
                // For USB storage, nothing is opened when ensureUsbPermission returns true; every
                // other case opens the root.
                StorageLocation v = adapter.getItem(position);
                if ((v.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.USBSTORAGE) && ensureUsbPermission(v)) {
                } else {
                    openStorage(v);
                }

            }
        });
        this.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(
                    AdapterView<?> adapterView,
                    View view,
                    int position,
                    long id
            ) {
                Activity activity = getActivity();
                if (activity == null) {
                    return false;
                }

                // The themed wrapper gives the popup the context-menu style.
                Context contextWrapper = new ContextThemeWrapper(getContext(), R.style.ContextPopupMenu);
                PopupMenuBuilder contextMenu = new PopupMenuBuilder(contextWrapper);
                StorageLocation item = adapter.getItem(position);

                setupContextMenu(contextMenu, item);
                if (contextMenu.hasVisibleItems()) {
                    // The popup is anchored at the middle of the cell. The long press is consumed
                    // only when the menu has visible items.
                    contextMenu.showPopup(view, view.getWidth() / 2, -1 * view.getHeight() / 2);
                    return true;
                }
                return false;
            }
        });
        setupGrid();
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshDesktop(true);
            }
        });
        setHasOptionsMenu(true);
        // Cleanup is skipped only on a first run where ads are not allowed.
        if (!UserPrefs.isFirstRun() || areAdsAllowed()) {
            runCleanup();
        }
    }

    @Override
    public void refreshDesktop(boolean clearCache) {
        if (clearCache) {
            LocalManager.getInstance().refreshAll();
        }
        dataModel.initRoots();
        adapter.notifyDataSetChanged();
        for (StorageLocation v : StorageLocation.all()) {
            FileListCache.getInstance().invalidatePath(v, v.getPath());
        }
        StorageLocation v = StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.NEW_FILES, 0);
        FileListCache.getInstance().invalidatePath(v, v.getPath());
        if (getContext() != null) {
            if (clearCache) {
                MediaScanner.clearCache(getContext());
                AppInfoHelper.getInstance(getContext()).refresh();
            }
        }
        reloadFiles(true);
    }
}
