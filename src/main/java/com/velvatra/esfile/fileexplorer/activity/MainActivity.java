package com.velvatra.esfile.fileexplorer.activity;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.ads.AdLoader;
import com.velvatra.esfile.fileexplorer.bookmark.Bookmark;
import com.velvatra.esfile.fileexplorer.bookmark.BookmarkAdapter2;
import com.velvatra.esfile.fileexplorer.bookmark.BookmarkProvider;
import com.velvatra.esfile.fileexplorer.bookmark.BookmarkHelper;
import com.velvatra.esfile.fileexplorer.bookmark.BookmarkManager2;
import com.velvatra.esfile.fileexplorer.bookmark.NavigationAdapter;
import com.velvatra.esfile.fileexplorer.browser.BaseFileFragment;
import com.velvatra.esfile.fileexplorer.dialog.AddLocationDialog;
import com.velvatra.esfile.fileexplorer.dialog.RenameDialog;
import com.velvatra.esfile.fileexplorer.dialog.ServerAddressDialog;
import com.velvatra.esfile.fileexplorer.dialog.ServerDialogFragment;
import com.velvatra.esfile.fileexplorer.dialog.SmbChooseDialog;
import com.velvatra.esfile.fileexplorer.listener.ActivityCallback;
import com.velvatra.esfile.fileexplorer.listener.ConnectionListener;
import com.velvatra.esfile.fileexplorer.local.FileLocation;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;
import com.velvatra.esfile.fileexplorer.remote.NextCloudFileHelper;
import com.velvatra.esfile.fileexplorer.remote.ArchiveViewerSession;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.widget.BottomActionMenu;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: toolbar, navigation drawer, the shared bottom menu, the bottom ad container and
 * one fragment per open location (tag "type:index"), switched with hide and show. It starts on
 * HOME and takes the intents FileIntents builds.
 */
public class MainActivity extends ExplorerActivity implements ActivityCallback, ServerAddressDialog.ServerListener {

    public static final String ACTION_OPEN_FILE = "com.velvatra.esfile.fileexplorer.OPEN_FILE";
    public static final String ACTION_SAVE_FILE = "com.velvatra.esfile.fileexplorer.SAVE_FILE";
    public static final String ACTION_OPEN_ANALYSIS = "com.velvatra.esfile.fileexplorer.OPEN_ANALYSIS";
    public static final String EXTRA_CALLING_PACKAGE = "com.velvatra.plugin.extra.CALLING_PACKAGE";

    /** Called once the fragment of an opened location exists. */
    public interface FragmentCallback {
        void onFragment(BaseFileFragment fragment);
    }

    public interface LocationListener {
        void onNavigate(com.velvatra.esfile.fileexplorer.StorageLocation type, int index);

        void onLocationChanged(com.velvatra.esfile.fileexplorer.StorageLocation type, int index);
    }

    public interface FragmentCallbacks {
        void onOperationFinished(com.velvatra.esfile.fileexplorer.StorageLocation type, int status);

        void onOperationUpdate(com.velvatra.esfile.fileexplorer.StorageLocation type, int status);
    }

    public interface LocationSelectListener {
        void onLocationSelected(com.velvatra.esfile.fileexplorer.StorageLocation type, Object extra);
    }

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ListView navigationList;
    private NavigationAdapter navigationAdapter;
    private BookmarkAdapter2 favoritesAdapter;
    private ContentObserver favoritesObserver;
    private BookmarkManager2 bookmarkManager;
    private BottomActionMenu bottomMenu;
    private CoordinatorLayout bottomLayout;
    private View mainBar;

    private String currentTag;
    /** More arguments for the fragment showLocation creates next (the archive viewer's). */
    private Bundle extraArgs;
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private final List<LocationListener> locationListeners = new ArrayList<>();
    private final List<FragmentCallbacks> fragmentCallbacks = new ArrayList<>();

    private long lastAdTime;
    private long adLoadTime;
    private AdLoader.AdState adState = AdLoader.AdState.NOT_LOADED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // usage and the recycle bin's entry may have changed since the drawer was made
                navigationAdapter.reloadUsage();
            }
        };
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        bookmarkManager = new BookmarkManager2(this);
        bookmarkManager.load();
        navigationAdapter = new NavigationAdapter(this, bookmarkManager, true);
        bookmarkManager.addListener(navigationAdapter);
        navigationList = (ListView) findViewById(R.id.navigation_list);
        navigationList.setAdapter(navigationAdapter);
        navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = navigationAdapter.getItem(position);
                if (item instanceof Bookmark) {
                    openBookmark((Bookmark) item, "drawer", null, null, null);
                }
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        // the favourites (BookmarkProvider rows of type 2) below the locations
        favoritesAdapter = new BookmarkAdapter2(this);
        ListView favoritesList = (ListView) findViewById(R.id.bookmark_list);
        favoritesList.setAdapter(favoritesAdapter);
        favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBookmark((Bookmark) favoritesAdapter.getItem(position), "drawer", null, null, null);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });
        favoritesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showFavoriteMenu((Bookmark) favoritesAdapter.getItem(position), view);
                return true;
            }
        });
        favoritesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                favoritesAdapter.reloadBookmarks();
            }
        };
        getContentResolver().registerContentObserver(BookmarkProvider.CONTENT_URI, true, favoritesObserver);

        mainBar = findViewById(R.id.bottom_menu_layout);
        bottomMenu = new BottomActionMenu(this, mainBar, findViewById(R.id.bottom_menu_safe_area));
        bottomMenu.addButtons();
        bottomMenu.setVisibility(View.GONE);
        bottomLayout = (CoordinatorLayout) findViewById(R.id.bottom_layout);

        if (savedInstanceState != null) {
            currentTag = savedInstanceState.getString("current_tag");
        }
        if (savedInstanceState == null || getCurrentFragment() == null) {
            handleIntent(getIntent());
        }
    }

    /** A favourite's menu: rename (RenameDialog) or remove it; the provider's observer redraws the list. */
    private void showFavoriteMenu(final Bookmark bookmark, View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.context_favorite, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_rename) {
                    RenameDialog.newInstance(bookmark.getId(), bookmark.getDisplayName())
                            .show(getSupportFragmentManager(), "rename_favorite");
                } else {
                    BookmarkHelper.removeBookmark(MainActivity.this, bookmark);
                }
                return true;
            }
        });
        popup.show();
    }

    /** Settings, below the shown location's own items. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menu_settings, Menu.CATEGORY_SECONDARY, R.string.menu_settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CloudFileOps.onAppResumed(this);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(favoritesObserver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bookmarkManager.save();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_tag", currentTag);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * MAIN opens HOME; VIEW opens the folder of a file uri (the folder itself for a directory);
     * the picking actions fill the MimeFilter so the fragments return their choice.
     */
    void handleIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        Uri data = intent == null ? null : intent.getData();
        if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_OPEN_DOCUMENT.equals(action)
                || Intent.ACTION_PICK.equals(action)) {
            getMimeFilter().reset();
            getMimeFilter().setAction(action);
            getMimeFilter().setMimeType(intent.getType());
            getMimeFilter().setLocalOnly(intent.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));
            getMimeFilter().setMultiple(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            getMimeFilter().setTitle(intent.getStringExtra(EXTRA_CALLING_PACKAGE));
            navigateTo(0, StorageLocation.MAIN_LOCATION, null, false, true);
        } else if (ACTION_OPEN_ANALYSIS.equals(action)) {
            openAnalysis(StorageLocation.MAIN_LOCATION, "intent");
        } else if (ACTION_SAVE_FILE.equals(action)) {
            navigateTo(0, StorageLocation.MAIN_LOCATION, null, true, false);
        } else if (ShortcutActivity.ACTION_OPEN_SHORTCUT.equals(action) && data != null) {
            FileLocation location = FileLocation.fromUri(data);
            navigateTo(0, location.getStorage(), location.getPath(), false, true);
        } else if ((Intent.ACTION_VIEW.equals(action) || ACTION_OPEN_FILE.equals(action))
                && data != null && "file".equals(data.getScheme()) && data.getPath() != null) {
            openLocalPath(data.getPath());
        } else if (getCurrentFragment() == null) {
            showLocation(com.velvatra.esfile.fileexplorer.StorageLocation.HOME, 0, null, false);
        }
    }

    private void openLocalPath(String path) {
        File file = new File(path);
        String folder = file.isDirectory() ? file.getAbsolutePath() : file.getParent();
        StorageLocation location = LocalManager.getInstance().findLocationForPath(folder);
        if (location == null) {
            location = StorageLocation.SYSTEM_LOCATION;
        }
        navigateTo(0, location, folder, false, true);
    }

    static String tagFor(com.velvatra.esfile.fileexplorer.StorageLocation type, int index) {
        return type.name() + ":" + index;
    }

    /**
     * Shows the fragment of type and index, creating it from the enum's viewer class with the
     * arguments "location", "location_key" and "path" the first time. An open fragment is sent to
     * path when one is given.
     */
    BaseFileFragment showLocation(com.velvatra.esfile.fileexplorer.StorageLocation type, int index, String path,
                                  boolean addToBackStack) {
        if (type.getViewerClass() == null) {
            return null;
        }
        String tag = tagFor(type, index);
        FragmentManager fm = getSupportFragmentManager();
        BaseFileFragment fragment = (BaseFileFragment) fm.findFragmentByTag(tag);
        Fragment current = getCurrentFragment();
        FragmentTransaction ft = fm.beginTransaction();
        if (current != null && current != fragment) {
            ft.hide(current);
            if (addToBackStack && currentTag != null) {
                history.remove(currentTag);
                history.push(currentTag);
            }
        }
        Bundle args = null;
        if (fragment == null) {
            try {
                fragment = type.getViewerClass().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            args = new Bundle();
            args.putSerializable("location", type);
            args.putInt("location_key", index);
            args.putString("path", path);
            if (extraArgs != null) {
                args.putAll(extraArgs);
            }
            fragment.setArguments(args);
            ft.add(R.id.fragment_container, fragment, tag);
        } else {
            ft.show(fragment);
            if (path != null) {
                fragment.openPath(path);
            }
        }
        currentTag = tag;
        if (type.getAccessorClass() != null) {
            // the drawer's recent locations
            bookmarkManager.addBookmark(Bookmark.forLocation(this, type, index));
        }
        ft.commitNowAllowingStateLoss();
        if (args != null) {
            // a new fragment hears its first folder (the card pages start loading on it), once
            // its view exists: while this screen is being created, that is after this call
            final BaseFileFragment created = fragment;
            final String folder = path;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (created.isAdded() && created.getView() != null) {
                        created.onFolderChanged(folder);
                    }
                }
            });
        }
        history.remove(tag);
        refresh();
        for (LocationListener l : new ArrayList<>(locationListeners)) {
            l.onLocationChanged(type, index);
        }
        return fragment;
    }

    @Override
    public Fragment getCurrentFragment() {
        return currentTag == null ? null : getSupportFragmentManager().findFragmentByTag(currentTag);
    }

    @Override
    public BottomActionMenu getBottomMenu() {
        return bottomMenu;
    }

    @Override
    public void navigateTo(int mode, StorageLocation location, String path, boolean addToBackStack, boolean clearTop) {
        if (clearTop) {
            history.clear();
        }
        showLocation(location.getType(), location.getIndex(), path, addToBackStack);
    }

    @Override
    public void closeWith(com.velvatra.esfile.fileexplorer.StorageLocation type, int index, String reason) {
        String tag = tagFor(type, index);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        history.remove(tag);
        if (fragment != null && tag.equals(currentTag)) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        } else if (fragment != null) {
            // a hidden fragment closes itself while another is being shown (the search results
            // do): it goes after that transaction
            getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        if (tag.equals(currentTag)) {
            currentTag = null;
            goBack();
        }
    }

    @Override
    public void toggleListMode() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFileFragment) {
            ((BaseFileFragment) fragment).onRefresh();
        }
    }

    /**
     * Shows the previous location, or HOME when there is none. Returns false when HOME is already
     * shown.
     */
    boolean goBack() {
        FragmentManager fm = getSupportFragmentManager();
        while (!history.isEmpty()) {
            String tag = history.pop();
            BaseFileFragment fragment = (BaseFileFragment) fm.findFragmentByTag(tag);
            if (fragment != null) {
                showLocation(fragment.getLocation(), fragment.getLayoutId(), null, false);
                return true;
            }
        }
        String home = tagFor(com.velvatra.esfile.fileexplorer.StorageLocation.HOME, 0);
        if (home.equals(currentTag)) {
            return false;
        }
        showLocation(com.velvatra.esfile.fileexplorer.StorageLocation.HOME, 0, null, false);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFileFragment && ((BaseFileFragment) fragment).onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
            return;
        }
        if (getMimeFilter().isMultiple() || !goBack()) {
            super.onBackPressed();
        }
    }

    public void openFolder(StorageLocation location, String by) {
        navigateTo(1, location, null, true, false);
    }

    public void openRecycleBin(String by) {
        showLocation(com.velvatra.esfile.fileexplorer.StorageLocation.RECYCLE_BIN, 0, null, true);
    }

    /** Opens a local archive file in the archive viewer; each archive has its own index. */
    public void openArchive(Uri uri, String name) {
        Bundle args = new Bundle();
        args.putParcelable("archive_uri", uri);
        args.putInt("archive_file_type", 1);
        args.putString("archive_name", name);
        extraArgs = args;
        showLocation(com.velvatra.esfile.fileexplorer.StorageLocation.ARCHIVE_VIEWER,
                ArchiveViewerSession.volumeIdOf(uri), null, true);
        extraArgs = null;
    }

    public void openAnalysis(StorageLocation location, String by) {
        showLocation(com.velvatra.esfile.fileexplorer.StorageLocation.STORAGE_ANALYSIS,
                CardDataSource.getIndexForRoot(location), null, true);
    }

    public void openBookmark(StorageLocation current, boolean newTab, Bookmark bookmark, String by) {
        openBookmark(bookmark, by, null, null, null);
    }

    /**
     * Opens the bookmark's location at its folder; callback gets the fragment once it exists.
     */
    public void openBookmark(Bookmark bookmark, String by, String origin, Bundle extras, FragmentCallback callback) {
        StorageLocation location = bookmark.getLocation();
        bookmarkManager.addToHistory(bookmark);
        BaseFileFragment fragment = showLocation(location.getType(), location.getIndex(),
                TextUtils.isEmpty(bookmark.getPath()) ? null : bookmark.getPath(), true);
        if (callback != null && fragment != null) {
            callback.onFragment(fragment);
        }
    }

    /**
     * Shows the results of a search by name for query below path of location, in place of an
     * earlier search.
     */
    public void openSearch(StorageLocation location, String path, String query) {
        String tag = tagFor(com.velvatra.esfile.fileexplorer.StorageLocation.SEARCH_RESULT, 0);
        Fragment old = getSupportFragmentManager().findFragmentByTag(tag);
        if (old != null) {
            history.remove(tag);
            if (tag.equals(currentTag)) {
                currentTag = null;
            }
            getSupportFragmentManager().beginTransaction().remove(old).commitNowAllowingStateLoss();
        }
        Bundle args = new Bundle();
        args.putString("ROOT", path);
        args.putSerializable("LOCATION", location.getType());
        args.putInt("LOCATION_KEY", location.getIndex());
        args.putString("query", query);
        extraArgs = args;
        showLocation(com.velvatra.esfile.fileexplorer.StorageLocation.SEARCH_RESULT, 0, null, true);
        extraArgs = null;
    }

    /** Opens a saved account at its start folder (the record's path is the account's user, shown under its name). */
    public void openRecord(FileRecord record, String origin, String by) {
        navigateTo(2, record.getStorage(), null, true, false);
    }

    public void updateLocation(com.velvatra.esfile.fileexplorer.StorageLocation type, int index) {
        if (tagFor(type, index).equals(currentTag)) {
            refresh();
        }
        for (LocationListener l : new ArrayList<>(locationListeners)) {
            l.onNavigate(type, index);
        }
    }

    @Override
    public void openLocation(StorageLocation location) {
        navigateTo(1, location, null, true, false);
    }

    public void setActionBarTitle(String title, String subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showAddCloudDialog() {
        AddLocationDialog.newCloudInstance().show(getSupportFragmentManager(), "add_cloud");
    }

    public void showAddRemoteDialog() {
        AddLocationDialog.newRemoteInstance().show(getSupportFragmentManager(), "add_remote");
    }

    private final LocationSelectListener locationSelectListener = new LocationSelectListener() {
        @Override
        public void onLocationSelected(com.velvatra.esfile.fileexplorer.StorageLocation type, Object extra) {
            if (type == com.velvatra.esfile.fileexplorer.StorageLocation.LOCAL_NETWORK) {
                new SmbChooseDialog().show(getSupportFragmentManager(), "smb_choose");
            } else if (com.velvatra.esfile.fileexplorer.StorageLocation.isNetworkProtocol(type)) {
                boolean ftps = type == com.velvatra.esfile.fileexplorer.StorageLocation.FTP && extra != Boolean.FALSE;
                ServerDialogFragment.newAddInstance(type, ftps, null).show(getSupportFragmentManager(), "server");
            } else if (com.velvatra.esfile.fileexplorer.StorageLocation.isCloud(type)) {
                CloudFileOps.addAccount(MainActivity.this, type, cloudListener);
            } else {
                showLocation(type, 0, null, true);
            }
        }
    };

    /** A cloud sign-in that ends with a saved account opens it. */
    private final ConnectionListener cloudListener = new ConnectionListener() {
        @Override
        public void onConnecting(com.velvatra.esfile.fileexplorer.StorageLocation type) {
        }

        @Override
        public void onConnected(com.velvatra.esfile.fileexplorer.StorageLocation type, int index) {
            showLocation(type, index, null, true);
        }

        @Override
        public void onError(com.velvatra.esfile.fileexplorer.StorageLocation type, String host, int port, String user, String message) {
            Toast.makeText(MainActivity.this, getString(R.string.msg_connection_failed, type.getLabel(MainActivity.this)),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancelled(com.velvatra.esfile.fileexplorer.StorageLocation type) {
        }
    };

    /** A Nextcloud server answered at address: its login follows, then the new account opens. */
    @Override
    public void onServerAdded(com.velvatra.esfile.fileexplorer.StorageLocation service, String address) {
        if (service == com.velvatra.esfile.fileexplorer.StorageLocation.NEXTCLOUD) {
            NextCloudFileHelper.getAccountStore(this).addAccountWithLogin(this, address, cloudListener);
        }
    }

    public LocationSelectListener getLocationSelectListener() {
        return locationSelectListener;
    }

    private final SmbChooseDialog.HostSelectListener hostSelectListener = new SmbChooseDialog.HostSelectListener() {
        @Override
        public void onHostSelected(SmbChooseDialog.HostEntry host) {
            ServerDialogFragment.newAddInstance(com.velvatra.esfile.fileexplorer.StorageLocation.SMB, false,
                    host == null ? null : host.host)
                    .show(getSupportFragmentManager(), "server");
        }
    };

    public SmbChooseDialog.HostSelectListener getHostSelectListener() {
        return hostSelectListener;
    }

    public void addLocationListener(LocationListener listener) {
        locationListeners.add(listener);
    }

    public void removeLocationListener(LocationListener listener) {
        locationListeners.remove(listener);
    }

    /**
     * The listener whose fragment has that tag; one that does nothing when there is none.
     */
    public LocationListener getLocationListener(String tag) {
        for (LocationListener l : locationListeners) {
            if (l instanceof Fragment && tag.equals(((Fragment) l).getTag())) {
                return l;
            }
        }
        return NO_LOCATION_LISTENER;
    }

    private static final LocationListener NO_LOCATION_LISTENER = new LocationListener() {
        @Override
        public void onNavigate(com.velvatra.esfile.fileexplorer.StorageLocation type, int index) {
        }

        @Override
        public void onLocationChanged(com.velvatra.esfile.fileexplorer.StorageLocation type, int index) {
        }
    };

    public void addFragmentCallbacks(FragmentCallbacks callbacks) {
        if (!fragmentCallbacks.contains(callbacks)) {
            fragmentCallbacks.add(callbacks);
        }
    }

    public void removeFragmentCallbacks(FragmentCallbacks callbacks) {
        fragmentCallbacks.remove(callbacks);
    }

    /**
     * The callbacks of the fragment with that tag; ones that do nothing when there is none.
     */
    public FragmentCallbacks getFragmentByTag(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return fragment instanceof FragmentCallbacks ? (FragmentCallbacks) fragment : NO_FRAGMENT_CALLBACKS;
    }

    private static final FragmentCallbacks NO_FRAGMENT_CALLBACKS = new FragmentCallbacks() {
        @Override
        public void onOperationFinished(com.velvatra.esfile.fileexplorer.StorageLocation type, int status) {
        }

        @Override
        public void onOperationUpdate(com.velvatra.esfile.fileexplorer.StorageLocation type, int status) {
        }
    };

    public CoordinatorLayout getBottomLayout() {
        return bottomLayout;
    }

    public View getAdView() {
        return bottomLayout == null ? null : bottomLayout.getChildAt(0);
    }

    public void setLastAdTime(long lastAdTime) {
        this.lastAdTime = lastAdTime;
    }

    public void notifyAdState(AdLoader.AdState state) {
        adState = state;
        if (state == AdLoader.AdState.LOADED) {
            adLoadTime = System.currentTimeMillis();
        }
    }

    public long getAdLoadTime() {
        return adLoadTime;
    }

    public AdLoader.AdState getAdState() {
        return adState;
    }

    /**
     * The ad slot is free while the shared bottom menu is hidden.
     */
    public boolean isAdsSlotAvailable() {
        return !isMainActivityBarShown();
    }

    public boolean isMainActivityBarShown() {
        return mainBar != null && mainBar.getVisibility() == View.VISIBLE;
    }

    public void showMainActivityBar(boolean show, String by) {
        bottomMenu.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
