/*
 * Shows the device's apps in two tabs of a pager, one keyed "APPS_DOWNLOADED" and one keyed
 * "APPS_ALL". It loads both lists on a background task, sorts them and hands them to the pager
 * adapter. A per-tab loading flag decides whether the pull-to-refresh spinner shows for the
 * selected tab. While items are checked, a bottom menu offers backup, uninstall, share, app info
 * and store actions, and the search field filters the all-apps page. The lists reload on resume,
 * on a package change, on a manual refresh and after a backup finishes.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.EventBus;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.activity.ResultActivity;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.async.UiUtils;
import com.velvatra.esfile.fileexplorer.bookmark.Bookmark;
import com.velvatra.esfile.fileexplorer.dialog.PopupDialogFragment;
import com.velvatra.esfile.fileexplorer.dialog.ResultDialog;
import com.velvatra.esfile.fileexplorer.listener.AppActionCallback;
import com.velvatra.esfile.fileexplorer.listener.AppItemListener;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.pkginfo.AppInfoHelper;
import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.task.AppBackupState;
import com.velvatra.esfile.fileexplorer.task.Command;
import com.velvatra.esfile.fileexplorer.task.TransferState;
import com.velvatra.esfile.fileexplorer.user.SettingsStore;
import com.velvatra.esfile.fileexplorer.widget.AppListView;
import com.velvatra.esfile.fileexplorer.widget.AppPagerAdapter;
import com.velvatra.esfile.fileexplorer.widget.BottomMenuController;
import com.velvatra.esfile.fileexplorer.widget.MyViewPager;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the item listener for each AppListView page and as the pager's page-change listener, so
 * selection, open and info events from any tab come back here.
 */
public class AppTabsFragment extends BaseFileFragment
        implements AppItemListener, ViewPager.OnPageChangeListener, AppActionCallback {

    private MyViewPager viewPager;
    private TabLayout tabLayout;
    private MenuItem searchMenuItem;
    private EditText searchEditText;
    private BottomMenuController bottomMenu;
    private Context appContext;
    private AppPagerAdapter pagerAdapter;
    /**
     * Built in the constructor with no Looper argument, so it posts to the thread that created the
     * fragment; every spinner and tabLoadings update goes through it.
     */
    private Handler handler;
    /**
     * Loading flag per page key, seeded false in onAttach and reset in reloadApps. onTabSelected
     * reads it to decide whether the newly selected tab should show the spinner.
     */
    private HashMap<String, Boolean> tabLoadings;
    /**
     * The running AppLoadTask, kept so reloadApps can cancel it before starting another one.
     */
    private AppLoadTask loadTask;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Spinner state requested while swipeRefresh had no window token; the attach listener set up
     * in onViewCreated applies it once the view is attached.
     */
    private boolean refreshPending = false;

    public AppTabsFragment() {
        tabLoadings = new HashMap<String, Boolean>();
        handler = new Handler();
    }

    @Override
    public int getLayoutId() {
        // No layout id is given here, because onCreateView inflates fragment_app_tabs itself.
        return 0;
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.APP;
    }

    @Override
    public String getTitleText() {
        return getCurrentLocation().getLabel(getAppContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the view is not attached to container here and the
        // fragment machinery adds it.
        View view = inflater.inflate(R.layout.fragment_app_tabs, null);
        return view;
    }

    @Override
    public void initPageData() {
        // viewPager is null until onViewCreated runs, so this does nothing if called earlier.
        if (viewPager != null) {
            viewPager.requestFocus();
        }
    }

    @Override
    public Context getAppContext() {
        return appContext;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is kept rather than the activity, so the load task and the
        // toasts it backs do not hold the activity.
        appContext = activity.getApplicationContext();

        // Both keys are seeded so the lookup in onTabSelected finds a value before the first load
        // has written one.
        tabLoadings.put("APPS_DOWNLOADED", false);
        tabLoadings.put("APPS_ALL", false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefresh = view.findViewById(R.id.app_list_swipe_refresh_layout);
        // Pulling is disabled; the spinner is only switched on and off from code through
        // setRefreshIndicator.
        swipeRefresh.setEnabled(false);
        // If the layout is not yet attached, setRefreshing is deferred. This one-shot listener
        // applies refreshPending on attach and then removes itself, so it fires at most once.
        if (swipeRefresh.getWindowToken() == null) {
            swipeRefresh.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            if (refreshPending) {
                                swipeRefresh.setRefreshing(true);
                                refreshPending = false;
                            }
                            swipeRefresh.removeOnAttachStateChangeListener(this);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                        }
                    });
        }

        viewPager = (MyViewPager) view.findViewById(R.id.app_tabs_vp_pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // Set up before the adapter exists; with autoRefresh true the TabLayout rebuilds its tabs
        // when setAdapter runs below.
        tabLayout.setupWithViewPager(viewPager, true);
        viewPager.addOnPageChangeListener(this);
        pagerAdapter = new AppPagerAdapter(getActivity(), this);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the two known page keys react; any other key falls through the switch
                // unchanged. On a switch the selection and search are closed and the spinner is
                // matched to the new tab's stored flag, e.g. a tab still loading shows the spinner
                // at once.
                String pageKey = pagerAdapter.getPageKey(tab.getPosition());
                switch (pageKey) {
                    case "APPS_DOWNLOADED":
                    case "APPS_ALL":
                        viewPager.setCurrentItem(tab.getPosition(), true);
                        finishActionMode();
                        collapseSearch();
                        setRefreshIndicator(tabLoadings.get(pageKey));
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Keeps the tab indicator in step with swipes, while the listener above moves the pager
        // when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        View bottomMenuDiv = view.findViewById(R.id.bottom_menu_layout);
        View safeArea = view.findViewById(R.id.bottom_menu_safe_area);
        bottomMenu = new BottomMenuController((AppCompatActivity) getActivity(), bottomMenuDiv, safeArea);
        // Bottom menu items are added once per created view, right after the controller is built.
        addBottomMenuItems();

        setHasOptionsMenu(true);
        // Paired with the unregister in onDestroyView, so each view lifetime registers exactly
        // once.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);
        // Removes the listener added in onViewCreated so a destroyed view does not keep calling
        // back into the fragment.
        viewPager.removeOnPageChangeListener(this);
        super.onDestroyView();
    }

    /**
     * One click listener serves every bottom item and dispatches on the view id. A pending paste
     * is cancelled first, then the checked items of the current page are read. Backup and
     * uninstall end the selection even when nothing is checked, while share, info, store and open
     * act only on the first checked item and end the selection only if there was one.
     */
    private void addBottomMenuItems() {
        ClickListener puiListener = new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (TransferState.getInstance().hasPendingItems()) {
                    cancelPaste(false);
                }
                List<AppItem> selectedItems = currentPage().getCheckedItems();

                switch (v.getId()) {
                    case R.id.bottom_menu_backup:
                        if (selectedItems != null && !selectedItems.isEmpty()) {
                            backupApps(selectedItems);
                        }
                        finishActionMode();
                        break;
                    case R.id.bottom_menu_uninstall:
                        uninstallApps(selectedItems);
                        finishActionMode();
                        break;
                    case R.id.bottom_menu_share:
                        if (selectedItems != null && !selectedItems.isEmpty()) {
                            shareApp(selectedItems.get(0));
                            finishActionMode();
                        }
                        break;
                    case R.id.bottom_menu_info:
                        if (selectedItems != null && !selectedItems.isEmpty()) {
                            openAppInfo(selectedItems.get(0).getPackageName(), "bottombar");
                            finishActionMode();
                        }
                        break;
                    case R.id.bottom_menu_store:
                        if (selectedItems != null && !selectedItems.isEmpty()) {
                            openInStore(selectedItems.get(0).getPackageName());
                            finishActionMode();
                        }
                        break;
                    case R.id.bottom_menu_open:
                        if (selectedItems != null && !selectedItems.isEmpty()) {
                            openApp(selectedItems.get(0).getPackageName());
                            finishActionMode();
                        }
                        return;
                }
            }
        };

        // Five items are registered here, and share, info and store are later switched by
        // setSingleSelectionMenus.
        bottomMenu.addItem(
                R.id.bottom_menu_backup,
                R.string.menu_backup,
                R.drawable.ic_app_backup,
                puiListener);
        bottomMenu.addItem(
                R.id.bottom_menu_uninstall,
                R.string.menu_uninstall,
                R.drawable.ic_delete,
                puiListener);
        bottomMenu.addItem(
                R.id.bottom_menu_share,
                R.string.menu_share,
                R.drawable.ic_share,
                puiListener);
        bottomMenu.addItem(
                R.id.bottom_menu_info,
                R.string.menu_info,
                R.drawable.ic_info_outline,
                puiListener);
        bottomMenu.addItem(
                R.id.bottom_menu_store,
                R.string.menu_store,
                R.drawable.ic_store,
                puiListener);
    }

    private void shareApp(AppItem selectedItem) {
        Analytics.getInstance()
                .newEvent("menu_app", "app_share")
                .send();
        File apkFile = selectedItem.getApkFile();
        shareApkFile(selectedItem, apkFile);
    }

    /**
     * Shares only when the APK file exists, passing a provider URI with the Android package MIME
     * type and the app label as text. A missing file or null path does nothing and shows no
     * message.
     */
    private void shareApkFile(AppItem appItem, File apkFile) {
        if (apkFile != null && apkFile.exists()) {
            Uri uri = FileIntents.getProviderUri(getContext(), apkFile);
            FileIntents.shareUriWithText(getActivity(),
                    "application/vnd.android.package-archive",
                    uri, appItem.getLabel(), null);
        }
    }

    private void setRefreshIndicator(boolean refresh) {
        // Posted through the handler made in the constructor, so it runs on the thread that built
        // the fragment. AppLoadTask reaches this through setTabRefreshing, which also posts.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Without a window token setRefreshing cannot take effect, so the wanted state is
                // parked in refreshPending for the attach listener.
                if (swipeRefresh.getWindowToken() == null) {
                    refreshPending = refresh;
                    return;
                }
                // Calls setRefreshing only when the state actually changes.
                if (swipeRefresh.isRefreshing() != refresh) {
                    swipeRefresh.setRefreshing(refresh);
                }
            }
        });
    }

    /**
     * Posted so tabLoadings is written on the handler's thread even when called from
     * doInBackground. The spinner follows only if pageKey is the page now shown. For example,
     * "APPS_ALL" finishing while "APPS_DOWNLOADED" is visible just stores false, and onTabSelected
     * shows that state when the user switches.
     */
    private void setTabRefreshing(String pageKey, boolean refresh) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String selectedPageKey = pagerAdapter.getPageKey(viewPager.getCurrentItem());
                tabLoadings.put(pageKey, refresh);
                if (selectedPageKey.equals(pageKey)) {
                    setRefreshIndicator(refresh);
                }
            }
        });
    }

    /**
     * Sorts the list in place with the comparator for the stored APP sort type and returns that
     * same list. A null comparator leaves the order untouched. An IllegalArgumentException from
     * Collections.sort, which the JDK sort throws when a comparator breaks its contract, is
     * reported, and the list keeps whatever order it reached.
     */
    private List<AppItem> sortAppsByOrder(Context context, List<AppItem> items) {
        String sortType = SettingsStore.getSortType(context,
                StorageLocation.APP, 0, null, false);
        Comparator<AppItem> comparator = AppItem.comparatorByName(sortType);
        if (comparator != null) {
            try {
                Collections.sort(items, comparator);
            } catch (IllegalArgumentException e) {
                ErrorReport report = Reporter.newReport();
                report.prepare();
                report.setTitle("APPINFO SORT ERROR");
                report.setException(e);
                report.send();
            }
        }
        return items;
    }

    /**
     * The order in doInBackground matters. Package infos are loaded first because onProgressUpdate
     * passes them to setPageData, then both uncached tabs are flagged as loading, then each tab is
     * fetched and published in turn.
     */
    private class AppLoadTask extends BackgroundTask<Void, Object, Void> {
        Context context;
        AppTabsFragment owner;
        /**
         * Written in doInBackground before the first publishProgress and read in onProgressUpdate
         * on the UI side.
         */
        Map<String, PackageInfo> packageInfos;

        public AppLoadTask(AppTabsFragment owner) {
            // Runs at the HIGHER priority of BackgroundTask.
            super(com.velvatra.esfile.fileexplorer.async.BackgroundTask.TaskPriority.HIGHER);
            this.owner = owner;
            context = owner.getAppContext();
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * A tab whose list the helper already caches is not flagged, so a fast reload does not
         * flash the spinner.
         */
        private void startLoadingIfUncached(String pageKey) {
            if (!AppInfoHelper.getInstance(context).isCached(pageKey)) {
                owner.setTabRefreshing(pageKey, true);
            }
        }

        /**
         * The loading flag is cleared before the list is published, whether or not the fetch
         * returned anything. A null or empty result is still published but ignored by
         * onProgressUpdate, so the page keeps its earlier data.
         */
        private List<AppItem> loadTabApps(String pageKey) {
            List<AppItem> items = AppInfoHelper.getInstance(context)
                    .getAppItems(pageKey);
            if (items != null && !items.isEmpty()) {
                sortAppsByOrder(context, items);
            }
            owner.setTabRefreshing(pageKey, false);
            publishProgress(pageKey, items);
            return items;
        }

        private void loadPackageInfos() {
            packageInfos = AppInfoHelper.getInstance(context).getPackageInfos();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Unpacks the two values in the order loadTabApps passes them to publishProgress: page
            // key, then list.
            String key = (String) values[0];
            List<AppItem> items = (List<AppItem>) values[1];
            if (items != null && !items.isEmpty()) {
                owner.pagerAdapter.setPageData(key, items, packageInfos);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only show the refresh indicator if loading the package infos takes a while
            final Runnable showProgress = new Runnable() {
                @Override
                public void run() {
                    owner.setRefreshIndicator(true);
                }
            };
            // The 20 ms delayed post is removed once the package infos are loaded, so it only runs
            // if loading took longer. If it did run, the spinner is switched off later by
            // loadTabApps through setTabRefreshing for the selected tab.
            handler.postDelayed(showProgress, 20);
            loadPackageInfos();
            handler.removeCallbacks(showProgress);

            // Both tabs are flagged before either loads, so whichever tab is selected shows
            // loading while the other one is still being fetched.
            startLoadingIfUncached("APPS_DOWNLOADED");
            startLoadingIfUncached("APPS_ALL");

            // The downloaded tab is fetched and published before the all-apps tab.
            loadTabApps("APPS_DOWNLOADED");
            loadTabApps("APPS_ALL");

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Once both tabs are published, a non-empty search query is applied again, so a query
            // typed during loading still filters the newly delivered all-apps data.
            if (owner.viewPager != null) {
                owner.viewPager.requestFocus();
            }
            if (owner.searchEditText != null) {
                String query = owner.searchEditText.getText()
                        .toString().trim();
                if (!TextUtils.isEmpty(query)) {
                    filterApps(query);
                }
            }
        }

        @Override
        protected void onCancelled(Void result) {
        }
    }

    /**
     * In selection mode the bottom menu shows and swiping between tabs is disabled. Focus links
     * from the list and grid are set left to the selected action view and right to the first
     * bottom item, and a negative id becomes View.NO_ID. Outside selection mode all four links are
     * reset and paging is enabled again.
     */
    private void updateFocusLinks() {
        updateBottomVisibility(false);
        if (isActionModeActive()) {
            bottomMenu.setVisibility(View.VISIBLE);
            viewPager.setPagingEnabled(false);
            if (currentPage() == null) {
                return;
            }
            final AppListView pageView = currentPage();
            final View listView = pageView.getListView();
            final View gridView = pageView.getGridView();
            // Posted to the list view, so it runs after pending layout. It checks selection mode
            // again because the selection may have ended before the post runs.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (!isActionModeActive()) {
                        return;
                    }
                    int selViewId = getSelectedActionViewId();
                    int firstViewId = bottomMenu.getFirstItemId();
                    if (selViewId < 0) {
                        selViewId = View.NO_ID;
                    }
                    if (firstViewId < 0) {
                        firstViewId = View.NO_ID;
                    }
                    listView.setNextFocusLeftId(selViewId);
                    gridView.setNextFocusLeftId(selViewId);
                    listView.setNextFocusRightId(firstViewId);
                    gridView.setNextFocusRightId(firstViewId);
                }
            });
        } else {
            bottomMenu.setVisibility(View.GONE);
            viewPager.setPagingEnabled(true);
            if (currentPage() == null) {
                return;
            }
            AppListView pageView = currentPage();
            View listView = pageView.getListView();
            View gridView = pageView.getGridView();
            listView.setNextFocusLeftId(View.NO_ID);
            gridView.setNextFocusLeftId(View.NO_ID);
            listView.setNextFocusRightId(View.NO_ID);
            gridView.setNextFocusRightId(View.NO_ID);
        }
    }

    /**
     * Info, share and store need exactly one checked app. With three checked, single is false and
     * all three are disabled; backup and uninstall are never touched here.
     */
    private void setSingleSelectionMenus(boolean single) {
        if (single) {
            bottomMenu.setItemEnabled(R.id.bottom_menu_info, true);
        } else {
            bottomMenu.setItemEnabled(R.id.bottom_menu_info, false);
        }
        if (single) {
            bottomMenu.setItemEnabled(R.id.bottom_menu_share, true);
            bottomMenu.setItemEnabled(R.id.bottom_menu_store, true);
        } else {
            bottomMenu.setItemEnabled(R.id.bottom_menu_share, false);
            bottomMenu.setItemEnabled(R.id.bottom_menu_store, false);
        }
    }

    private void collapseSearch() {
        if (searchMenuItem != null) {
            // Collapsing runs the collapse listener set up in onCreateOptionsMenu, which clears
            // the query.
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }
    }

    /**
     * Returns true as soon as one item is not removable; a null or empty list gives false.
     */
    private boolean hasSystemApps(List<AppItem> selectedItems) {
        if (selectedItems == null || selectedItems.isEmpty()) {
            return false;
        }
        for (AppItem item : selectedItems) {
            if (!item.isRemovable()) {
                return true;
            }
        }
        return false;
    }

    private void uninstallApps(List<AppItem> selectedItems) {
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        // If any checked app is not removable, the whole request is refused with a snackbar, so no
        // partial uninstall starts.
        if (hasSystemApps(selectedItems)) {
            Snackbar snackbar = DisplayUtils.makeSnackbar(
                    getActivity().findViewById(android.R.id.content),
                    R.string.include_system_apps, Snackbar.LENGTH_LONG);
            snackbar.show();
            return;
        }
        Analytics.EventBuilder builder = Analytics.getInstance()
                .newEvent("menu_app", "uninstall");
        builder.addParam("size", selectedItems.size());
        builder.send();
        // Starts one ACTION_DELETE per app with a package: URI. A missing handler shows a toast
        // and sends a report for that app, and the loop goes on with the rest.
        for (AppItem item : selectedItems) {
            if (item.isRemovable()) {
                Uri uri = Uri.fromParts("package", item.getPackageName(), null);
                Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getAppContext(), R.string.error, Toast.LENGTH_LONG).show();
                    ErrorReport report = Reporter.newReport();
                    report.setMessage("APP DELETE ACTIVITY NOT FOUND");
                    report.send();
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    private AppListView currentPage() {
        // Can return null when the adapter has no view for the current index, which is why
        // updateFocusLinks checks the result.
        return pagerAdapter.getPageView(viewPager.getCurrentItem());
    }

    /**
     * The old task is cancelled even when the fragment is detached; then both flags are reset and
     * a new task started only if an activity is present. It is called from onResume, onRefresh,
     * onPackageChanged and the backup callback.
     */
    private void reloadApps() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        if (getActivity() == null) {
            return;
        }
        tabLoadings.put("APPS_DOWNLOADED", false);
        tabLoadings.put("APPS_ALL", false);
        loadTask = new AppLoadTask(this);
        loadTask.execute();
    }

    public void openInStore(String packageName) {
        try {
            Intent intent = FileIntents.createStoreIntent(packageName);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device handles the store intent, so a toast is shown instead.
            Toast.makeText(appContext, R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always filters the page at the index of "APPS_ALL", whichever tab is shown. If that page
     * view does not exist yet, nothing is filtered until onPostExecute applies the query again.
     */
    void filterApps(String newText) {
        AppListView pageView = pagerAdapter.getPageView(
                pagerAdapter.indexOfPage("APPS_ALL"));
        if (pageView != null) {
            pageView.filterItems(newText.toString());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void setSelectionMode(boolean selectionMode) {

    }

    @Override
    public void onSelectionEnded() {
        if (getActivity() == null) {
            return;
        }

        // Search is enabled again here after onSelectionStarted disabled it for the length of the
        // selection.
        if (searchEditText != null) {
            searchEditText.setEnabled(true);
        }
        updateFocusLinks();
        getBaseActivity().onSelectionEnded();
    }

    @Override
    public void onSelectionStarted(ActionMode mode, Menu menu) {
        if (getActivity() == null) {
            return;
        }
        updateFocusLinks();
        // Inflates the action_mode menu into the new action mode, after the focus links and bottom
        // menu have been switched for selection.
        onActionModeCreated(mode, menu, R.menu.action_mode);
        bottomMenu.updateMoreVisibility();
        if (searchEditText != null) {
            searchEditText.setEnabled(false);
        }
        getBaseActivity().onSelectionStarted();
    }

    @Override
    public void onCheckedItemsChanged(List<AppItem> checkedItems) {
        // A null list leaves the bottom items as they were.
        if (checkedItems == null) {
            return;
        }
        setSingleSelectionMenus(checkedItems.size() == 1);
    }

    @Override
    public void onFolderChanged(String newPath) {

    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public void doPaste() {
    }

    /**
     * Handles one close step: it ends selection mode first, otherwise collapses a visible search
     * field. It returns true when it closed one of these and false when there was nothing to
     * close.
     */
    @Override
    public boolean isSelectionEnabled() {
        if (isActionModeActive()) {
            finishActionMode();
            return true;
        }
        if (searchEditText != null && searchEditText.isShown()) {
            searchMenuItem.collapseActionView();
            return true;
        }
        return false;
    }

    /**
     * Each caught failure shows a snackbar: SecurityException and NullPointerException give the
     * generic error, and ActivityNotFoundException gives the no-application text. The analytics
     * event with the "by" tag, such as "bottombar" or "button", is sent whatever the outcome.
     */
    public void openAppInfo(String packageName, String by) {

        Intent intent = FileIntents.createAppDetailsIntent(packageName);
        try {
            startActivity(intent);
        } catch (SecurityException e) {
            DisplayUtils.makeSnackbar(getActivity().findViewById(android.R.id.content),
                    R.string.error, Snackbar.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            DisplayUtils.makeSnackbar(getActivity().findViewById(android.R.id.content),
                    R.string.error, Snackbar.LENGTH_LONG).show();

        } catch (ActivityNotFoundException e) {
            DisplayUtils.makeSnackbar(getActivity().findViewById(android.R.id.content),
                    R.string.no_application, Snackbar.LENGTH_LONG).show();
        }
        Analytics.EventBuilder builder = Analytics.getInstance()
                .newEvent("menu_app", "app_info");
        builder.addParam("by", by);
        builder.send();
    }

    public void openApp(String packageName) {
        PackageManager packageManager = getActivity().getPackageManager();
        String result;
        try {
            // getLaunchIntentForPackage returns null for a package with no launcher entry; that
            // case is logged as "failure" with no message to the user.
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                startActivity(launchIntent);
                result = "success";
            } else {
                result = "failure";
            }
        } catch (ActivityNotFoundException e) {
            // The result tags tell failures apart: "failure2" for no handling activity and
            // "failure3" for a security refusal, both shown as an error toast.
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
            result = "failure2";
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
            result = "failure3";
        }
        Analytics.EventBuilder builder = Analytics.getInstance()
                .newEvent("menu_app", "app_open");
        builder.addParam("result", result);
        builder.send();
    }

    @Override
    public void onItemOpen(AppItem appItem) {
        openApp(appItem.getPackageName());
    }

    @Override
    public void onInfoClick(AppItem appItem) {
        openAppInfo(appItem.getPackageName(), "button");
    }

    @Override
    public void onPackageChanged(String packageName) {
        // Any reported package change triggers a full reload of both tabs.
        reloadApps();
    }

    /**
     * Wires the search action view. Focus shows the keyboard after a 100 ms post and losing focus
     * hides it. Tapping search moves the pager from index 0 to 1, and expanding logs the search
     * and focuses the field. Collapsing clears the text, so the text watcher calls filterApps with
     * an empty string. Every keystroke filters the all-apps page.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_app);
        searchMenuItem = menu.findItem(R.id.menu_search);

        searchEditText = (EditText) searchMenuItem
                .getActionView()
                .findViewById(R.id.edit);

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (getActivity() == null) {
                    return;
                }
                final InputMethodManager imm =
                        (InputMethodManager) getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    // Showing the keyboard is delayed so the field can finish taking focus first;
                    // hiding happens at once.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 100);
                } else {
                    imm.hideSoftInputFromWindow(
                            v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        searchEditText.setFocusable(true);
        searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only index 0 is moved, to index 1; any other current page stays where it is.
                if (viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(1);
                }
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Analytics.EventBuilder builder = Analytics.getInstance()
                        .newEvent("menu_app", "search");
                builder.addParam("loc", getLocation().getName());
                builder.send();
                searchEditText.requestFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchEditText.clearComposingText();
                searchEditText.setText("");
                searchEditText.clearFocus();
                return true;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterApps(s.toString());
            }
        });
    }

    @Override
    public void finishActionMode() {
        // Every page is checked because selection mode may be active on a page other than the
        // visible one.
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            AppListView pageView = pagerAdapter.getPageView(i);
            if (pageView != null && pageView.isInActionMode()) {
                pageView.finishActionMode();
            }
        }
    }

    @Override
    public void invalidateActionMode() {
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            AppListView pageView = pagerAdapter.getPageView(i);
            if (pageView != null && pageView.isInActionMode()) {
                pageView.invalidateActionMode();
            }
        }
    }

    @Override
    public boolean isActionModeActive() {
        // Guards calls made before onViewCreated has built the adapter, returning false then.
        if (pagerAdapter == null) {
            return false;
        }
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            AppListView pageView = pagerAdapter.getPageView(i);
            if (pageView != null && pageView.isInActionMode()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_view_settings) {
            Analytics.EventBuilder builder = Analytics.getInstance()
                    .newEvent("menu_app", "view_settings");
            builder.addParam("loc", getLocation().getName());
            builder.send();
            openSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (getActivity() == null) {
            return;
        }
        // The view-settings icon follows the stored APP view type and is resolved against the
        // action bar's themed context. It is skipped when the item or the action bar is missing.
        MenuItem changeViewItem = menu.findItem(R.id.menu_view_settings);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar bar = activity.getSupportActionBar();
        if (changeViewItem != null && bar != null) {
            int viewType = SettingsStore.getViewType(getContext(),
                    StorageLocation.APP, 0, null, false);
            changeViewItem.setIcon(UiUtils.getViewModeIcon(bar.getThemedContext(), viewType));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so packages installed or removed while away show up.
        reloadApps();
    }

    @Override
    public void onRefresh() {
        reloadApps();
        // Each page view is refreshed as well as reloaded, and the options menu is invalidated so
        // onPrepareOptionsMenu picks up the current view-type icon.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.getPageView(i).refreshView();
        }
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public void openSettings() {
        // Shows the popup settings dialog for this fragment under the "settings" tag.
        PopupDialogFragment dialogFragment = PopupDialogFragment.newInstance(this, null, false);
        showDialog(dialogFragment, "settings", true);
    }

    void backupApps(List<AppItem> items) {
        Analytics.getInstance()
                .newEvent("menu_app", "app_backup")
                .send();
        // The backup runs through onFileOperationDone. Its callback reloads the app list whatever the
        // outcome, then reports the result. isDialogSafe chooses between UI tied to the activity
        // and a toast or activity started from the application context.
        AppBackupState backup = AppBackupState.create();
        backup.fill(items, new Command.Callback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(com.velvatra.esfile.fileexplorer.task.Command.Outcome outcome, String message, String title, ArrayList<String> messages) {
                reloadApps();

                ResultDialog resultDialog;
                switch (outcome) {
                    // The Open action builds a bookmark from the current activity and opens it
                    // with the "apps" tag through MainActivity, returning early if the fragment
                    // has lost its activity.
                    case SUCCESS:
                        if (isDialogSafe()) {
                            final Snackbar snackbar = DisplayUtils.makeSnackbar(
                                    getActivity().findViewById(android.R.id.content), message,
                                    Snackbar.LENGTH_LONG);
                            snackbar.setAction(getString(R.string.menu_open),
                                    new ClickListener() {
                                        @Override
                                        public void onSingleClick(View v) {
                                            if (getActivity() == null) {
                                                return;
                                            }
                                            Bookmark bookmark = Bookmark.create(getActivity());
                                            MainActivity activity = (MainActivity) getActivity();
                                            activity.openBookmark(bookmark, "apps",
                                                    null, null, null);
                                        }
                                    });
                            snackbar.show();
                        } else {
                            Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show();
                        }
                        break;

                    case FAILURE:
                        if (!isDialogSafe()) {
                            // Started from the application context, which needs
                            // FLAG_ACTIVITY_NEW_TASK to launch an activity outside an activity
                            // context. The outcome, message, title and per-item messages go along
                            // as extras.
                            Intent intent = new Intent(getAppContext(), ResultActivity.class);
                            intent.putExtra(ResultActivity.EXTRA_RESULT, outcome);
                            intent.putExtra(ResultActivity.EXTRA_MESSAGE, message);
                            intent.putExtra(ResultActivity.EXTRA_TITLE, title);
                            intent.putExtra(ResultActivity.EXTRA_ERRORS, messages);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getAppContext().startActivity(intent);
                        } else {
                            // When the UI can take a dialog, the same details are shown in a
                            // failure ResultDialog under the "result" tag.
                            resultDialog = ResultDialog.newResultInstance(R.string.dialog_title_failure,
                                    message, title, messages);
                            showDialog(resultDialog, "result", false);
                        }
                        break;

                    case CANCELLED:
                        // A cancelled backup only shows the message, as a snackbar or a toast
                        // depending on isDialogSafe.
                        if (isDialogSafe()) {
                            DisplayUtils.makeSnackbar(
                                    getActivity().findViewById(android.R.id.content), message,
                                    Snackbar.LENGTH_LONG)
                                    .show();
                        } else {
                            Toast.makeText(getAppContext(), message, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });
        // fill must come first, so the items and callback are set when the backup is handed to
        // onFileOperationDone.
        onFileOperationDone(backup, true);
    }
}
