/*
 * Shows the storage cards of a home screen and handles the storage and USB permission flows around
 * them, along with snackbars for a full disk, the recycle bin and a denied permission. The nested
 * loader works out each card's count, byte totals and size texts on a background thread, using a
 * formula chosen by location type, and subclasses redraw through refreshDesktop. onCreate and
 * onHiddenChanged post a storage permission request with code 11. Its result handler records a
 * state, logs an event, refreshes or shows a snackbar, and then runs the ad consent check. A USB
 * request registers a broadcast receiver before asking UsbManager, and onStop unregisters that
 * receiver.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.loader.content.AsyncTaskLoader;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.Analytics.EventBuilder;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageVolumes;
import com.velvatra.esfile.fileexplorer.UsbStorageManager;
import com.velvatra.esfile.fileexplorer.activity.ExplorerActivity;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.ads.ConsentDialogFragment;
import com.velvatra.esfile.fileexplorer.ads.GdprConsentHelper;
import com.velvatra.esfile.fileexplorer.pkginfo.AppInfoHelper;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.local.NavigationRoots;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.listener.ActivityCallback;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.musicplayer.MusicPlayerControl;
import com.velvatra.esfile.fileexplorer.service.CommandService;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileStat;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.MediaScanner;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.user.AdsConfig;
import com.velvatra.esfile.fileexplorer.user.ProStatus;
import com.velvatra.esfile.fileexplorer.user.SettingsStore;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.async.PermissionUtil;
import com.velvatra.esfile.fileexplorer.widget.BaseDiskListAdapter;
import com.velvatra.esfile.fileexplorer.widget.PopupMenuBuilder;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.snackbar.Snackbar;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.ErrorReporter;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

public abstract class BaseFileFragment2 extends BaseFileFragment implements ConsentDialogFragment.ConsentListener {

    private static final Logger LOG = Logger.getLogger("FileManager.DesktopParentFragment");

    /**
     * Host activity, cast in onAttach, so an activity that does not implement ActivityCallback
     * throws ClassCastException there. It receives openStorage calls and is the callback for the
     * USB permission flow.
     */
    private ActivityCallback listener;

    /**
     * While true, CleanupTask finishes without redrawing the desktop. It changes only through
     * setPermissionsHandled.
     */
    private boolean permissionsHandled;

    /**
     * Sent as the count of each logged storage_permission event and then incremented, so the first
     * logged result carries 0 and the next carries 1. Results that are not logged leave it
     * unchanged.
     */
    private int requestCount;

    /**
     * Kept so dismissSnackbars can close it when the fragment is hidden.
     */
    private Snackbar diskFullSnackbar;

    /**
     * Holds whichever snackbar showSnackbar showed last, either the deleted message or the full
     * message.
     */
    private Snackbar recycleBinSnackbar;

    private Snackbar storagePermissionSnackbar;

    /**
     * Non-null only while a USB permission answer is awaited. It is cleared when the answer
     * arrives, when a new request replaces it, or in onStop.
     */
    private BroadcastReceiver usbReceiver;

    /**
     * Calls LocalManager.refreshAll off the main thread, then redraws the desktop without
     * reloading data.
     */
    private class CleanupTask extends BackgroundTask<Void, Void, Void> {

        CleanupTask() {
            super(TaskPriority.HIGH);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LocalManager.getInstance().refreshAll();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The task can end after the fragment was detached, and in that case the redraw is
            // skipped.
            if (!isAdded()) {
                return;
            }
            if (getPermissionsHandled()) {
                return;
            }

            refreshDesktop(false);
        }


    }

    /**
     * Called with false after the cleanup task and with true after storage permission is granted
     * and the recycle bin check passes.
     */
    abstract protected void refreshDesktop(boolean reloadData);

    /**
     * Loads one card's figures into fields instead of returning a result, so callers read them
     * through the getters once the load is done.
     */
    public static class FileLoader extends AsyncTaskLoader<Void> {

        private StorageLocation storage;

        private int itemCount;
        private long usedBytes;
        private long usableSpace;

        private String sizeText;

        private String detailText;
        private float usedPercent;
        private boolean nearlyFull;

        public FileLoader(Context context, NavigationRoots roots, StorageLocation storage) {
            super(context);
            this.storage = storage;
        }

        /**
         * Used for the camera, download and new-files cards: it shows the item count, and the used
         * bytes as medium and short size text.
         */
        void applyStorageInfo(Context context, FileStat info) {
            itemCount = info.itemCount;
            usedBytes = info.usedBytes;
            sizeText = FileUtils.formatMediumFileSize(context, usedBytes);
            detailText = FileUtils.formatShortFileSize(context, usedBytes);
        }

        /**
         * Used for volumes: the count is zeroed and the texts become a total/used pair. With a
         * total of 0 the texts are left untouched, which after the reset in loadInBackground means
         * null.
         */
        void applyUsageInfo(Context context, FileStat info) {
            itemCount = 0;
            usedBytes = info.usedBytes;
            long totalBytes = info.totalBytes;

            if (totalBytes != 0) {
                sizeText = FileUtils.formatSizePair(context, totalBytes, usedBytes, FileUtils.SizeStyle.MEDIUM);
                detailText = FileUtils.formatSizePair(context, info.totalBytes, info.usedBytes, FileUtils.SizeStyle.SHORT);
            }
        }

        public int getItemCount() {
            return itemCount;
        }

        /**
         * Set only by the recycle bin card. It is never reset, so other cards keep 0 or an earlier
         * value.
         */
        public long getUsableSpace2() {
            return usableSpace;
        }

        public String getSizeText() {
            return sizeText;
        }

        public com.velvatra.esfile.fileexplorer.StorageLocation getStorageType() {
            return storage.getType();
        }

        public StorageLocation getStorage() {
            return storage;
        }

        public String getDetailText() {
            return detailText;
        }

        public long getUsedBytes() {
            return usedBytes;
        }

        /**
         * Takes the shared helper for the location and holds it with acquire, while release in
         * finally runs on each path after acquire. With force set, a disconnected helper is
         * connected first. The result is null when the helper is still not connected or getStat
         * throws FileSystemException.
         */
        FileStat queryStorageInfo(StorageLocation storage, boolean force) {
            FileSource fs = FileHelperFactory.getOrCreateHelper(storage);
            fs.acquire();
            try {
                if (force && !fs.isConnected()) {

                    fs.connect(null);
                }

                if (fs.isConnected()) {
                    try {
                        FileStat stat = fs.getStat();
                        return stat;
                    } catch (FileSystemException e) {
                        return null;
                    }
                }
            } finally {
                fs.release();
            }
            return null;
        }

        public float getUsedPercent() {
            return usedPercent;
        }

        public boolean isNearlyFull() {
            return nearlyFull;
        }

        /**
         * Resets the per-load fields, handles an unavailable location, and then picks a
         * calculation by location type. Types without a case keep the reset values.
         */
        @Override
        public Void loadInBackground() {
            // Returns before the reset, so a loader without a context keeps whatever the last load
            // set.
            if (getContext() == null) {
                return null;
            }

            Context context = getContext().getApplicationContext();

            // Texts and the count are reset on each load, so a card whose stat fails shows no
            // text. nearlyFull is cleared too. usedBytes and usedPercent are not reset and keep
            // earlier values unless overwritten below.
            itemCount = 0;
            sizeText = null;
            detailText = null;
            nearlyFull = false;

            // Read once here and used only by the APP case, for both the count and the total size.
            final boolean isShowHidden = SettingsStore.getShowHidden(getContext(), com.velvatra.esfile.fileexplorer.StorageLocation.APP, 0, null, false);

            // check availability
            if (!com.velvatra.esfile.fileexplorer.StorageLocation.isAvailable(storage, true)) {
                // An unavailable location puts a message in both texts and skips every stat. An SD
                // card that still needs fallback setup gets the set-up text instead of "not
                // available".
                if (storage == StorageLocation.SDCARD_LOCATION && LocalManager.getInstance().isSdcardFallbackNeeded()) {
                    sizeText = detailText = getContext().getString(R.string.menu_set_up);
                } else {
                    sizeText = detailText = getContext().getString(R.string.storage_not_available);
                }
                return null;
            }

            switch (storage.getType()) {
                case MAINSTORAGE:
                case SDCARD:
                    // With force true, a disconnected volume is connected before its stat is read.
                    FileStat info = queryStorageInfo(storage, true);
                    if (info != null) {
                        applyUsageInfo(context, info);
                        long totalBytes = info.totalBytes;
                        if (totalBytes != 0) {
                            // Multiplying by the double 100.0 avoids integer division: 3000 used
                            // of 4000 total gives 300000.0 / 4000 = 75.0.
                            usedPercent = (float) (info.usedBytes * 100.0 / totalBytes);
                            // nearlyFull is set to true here, after being cleared above. The
                            // percent is compared with the value StorageVolumes.getStorageFullThreshold
                            // returns.
                            if (usedPercent >= StorageVolumes.getStorageFullThreshold(context)) {
                                nearlyFull = true;
                            }
                        }
                    }
                    break;

                case USBMOUNT:
                case USBVOLUME:
                case USBDOCUMENT:
                case SDCARD_VOLUME:
                case SDCARD_DOCUMENT:
                case ODD_DOCUMENT:
                case CHROME_DOCUMENT:
                case UNKNOWN_DOCUMENT:
                    // These volumes get usage text but never usedPercent or nearlyFull, so
                    // usedPercent keeps whatever value it held before.
                    info = queryStorageInfo(storage, true);
                    if (info != null) {
                        applyUsageInfo(context, info);
                    }
                    break;

                case USBSTORAGE:
                    // This case calls the helper directly, with no acquire, connect or release. A
                    // FileSystemException leaves both texts null.
                    FileSource fs = FileHelperFactory.getOrCreateHelper(storage);
                    try {
                        FileStat stat = fs.getStat();
                        applyUsageInfo(context, stat);
                    } catch (FileSystemException e) {
                        // ignored
                    }
                    break;

                case CAMERA:
                case DOWNLOAD:
                case NEW_FILES:
                    info = queryStorageInfo(storage, true);
                    if (info != null) {
                        applyStorageInfo(context, info);
                    }
                    break;

                case SYSTEM:
                    // Empty strings, not null, so this card's texts differ from those of a card
                    // whose stat failed.
                    detailText = "";
                    sizeText = "";
                    break;

                case APP:
                    // Values are read before any scan is started, and the scan runs through
                    // execute, so this load reports the figures from before the scan.
                    itemCount = AppInfoHelper.getInstance(context).getCount(isShowHidden);
                    usedBytes = AppInfoHelper.getInstance(context).getTotalSize(isShowHidden);
                    sizeText = FileUtils.formatMediumFileSize(context, usedBytes);
                    detailText = FileUtils.formatShortFileSize(context, usedBytes);
                    if (AppInfoHelper.getInstance(getContext()).isScanRequired()) {
                        new AppInfoHelper.ScanTask(getContext()).execute();
                    }
                    break;

                case CLOUD:
                    // Only the account count is set, and both texts stay null.
                    itemCount = CloudFileOps.listAccounts(context).size();
                    break;

                case REMOTE:
                    itemCount = CloudFileOps.listRemotes(context).size();
                    break;

                case RECYCLE_BIN_CARD:
                    usedBytes = LocalManager.getInstance().getRecycleBinUsedBytes(null);
                    // getUsableSpace returns 0 when the recycle bin path does not name an existing
                    // location.
                    File file = new File(StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.RECYCLE_BIN, 0).getPath());
                    usableSpace = file.getUsableSpace();
                    itemCount = 0;
                    sizeText = String.format("%s", FileUtils.formatMediumFileSize(context, usedBytes));
                    detailText = String.format("%s", FileUtils.formatShortFileSize(context, usedBytes));
                    break;
            }

            return null;
        }

        @Override
        protected void onStartLoading() {
            // Each start runs a new load, because no earlier result is kept to deliver.
            forceLoad();
        }

        @Override
        protected void onReset() {
            cancelLoad();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Code 33 is the app settings screen opened from the permission snackbar. The
            // permission is checked again on return and resultCode is ignored.
            case 33: {
                String result;
                if (PermissionUtil.hasStoragePermission(getActivity())) {
                    refreshAfterPermission();
                    result = "details_granted";
                } else {
                    // true makes the snackbar button open app settings again rather than show the
                    // system dialog.
                    showPermissionSnackbar(true);
                    result = "details_denied";
                }

                EventBuilder event = Analytics.getInstance().newEvent("permission", "storage_permission_app_details");
                event.addParam("result", result);
                event.send();

                break;
            }
        }
    }

    @Override
    public boolean isSelectionEnabled() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public String getTitleText() {
        return null;
    }

    public boolean getPermissionsHandled() {
        return permissionsHandled;
    }

    public void setPermissionsHandled(boolean permissionsHandled) {
        this.permissionsHandled = permissionsHandled;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for openStorage and for the USB permission callback.
        listener = (ActivityCallback) activity;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onFolderChanged(String path) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here means a USB permission answer that arrives after the fragment stops
        // is not handled.
        if (usbReceiver != null) {
            getContext().unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    @Override
    public boolean hasSelection() {
        return false;
    }

    @Override
    public com.velvatra.esfile.fileexplorer.StorageLocation getLocation() {
        // The fragment always reports HOME, whatever card it shows.
        return com.velvatra.esfile.fileexplorer.StorageLocation.HOME;
    }

    @Override
    public void doPaste() {
    }

    @Override
    public void setSelectionMode(boolean enable) {
    }

    @Override
    public void initPageData() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    void openStorage(StorageLocation location) {
        listener.openLocation(location);
    }

    protected void setupContextMenu(PopupMenuBuilder menu, final StorageLocation storage) {

        final com.velvatra.esfile.fileexplorer.StorageLocation type = storage.getType();


        // Items in the inflated menu are shown according to the menu resource. Below, only the
        // settings item or the eject item is made visible and given the click listener.
        getActivity().getMenuInflater().inflate(R.menu.context_desktop, menu);

        menu.setTitleText(storage.getLabel(getActivity()));

        MenuItem.OnMenuItemClickListener l = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The menu can be clicked after the activity has gone, so the click is consumed
                // without doing anything.
                if (getActivity() == null) {
                    // activity is closed
                    return true;
                }
                switch (item.getItemId()) {
                    case R.id.menu_settings:
                        ((ExplorerActivity) getActivity()).openSettings(storage);
                        break;

                    case R.id.menu_eject:

                        // While CommandService reports this type in use, eject is refused with a
                        // toast. Otherwise a USB rescan is requested from LocalManager.
                        if (CommandService.isInUse(type)) {
                            Toast.makeText(getActivity(), R.string.error_device_is_in_use, Toast.LENGTH_LONG).show();
                        } else {
                            LocalManager.getInstance().onUsbRescanRequested();
                        }
                        break;
                    case R.id.menu_shortcut:

                        createFolderShortcut(storage, null, false);
                        break;
                }
                return true;
            }
        };

        // USB mount and document types get the settings item. USBSTORAGE gets the eject item, and
        // other types get neither.
        if (com.velvatra.esfile.fileexplorer.StorageLocation.isUsbMountOrDocument(type)) {
            MenuItem menuItem = menu.findItem(R.id.menu_settings);
            menuItem.setVisible(true);
            menuItem.setOnMenuItemClickListener(l);
        } else if (type == com.velvatra.esfile.fileexplorer.StorageLocation.USBSTORAGE) {
            MenuItem menuItem = menu.findItem(R.id.menu_eject);
            menuItem.setVisible(true);
            menuItem.setOnMenuItemClickListener(l);
        }
    }

    /**
     * Returns true only when a device was found without permission and a request was started, so
     * the caller should wait. Returns false when there is no device or permission is already held.
     */
    protected boolean ensureUsbPermission(StorageLocation storage) {
        UsbDevice device = UsbStorageManager.getInstance().findUsbDevice(getActivity());
        if (device != null && !UsbStorageManager.getInstance().hasPermission2(getActivity(), device)) {
            requestUsbPermission(device, storage, listener);
            return true;
        }
        return false;
    }

    protected void onDesktopInfoLoaded() {
        LOG.fine("desktop info load finished");

        // The second argument is one hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
        MusicPlayerControl.resumeIfNeeded(this, 60 * 60 * 1000L);
    }

    /**
     * Each reference is nulled after dismiss, so calling this a second time does nothing.
     */
    protected void dismissSnackbars() {
        if (diskFullSnackbar != null) {
            diskFullSnackbar.dismiss();
            diskFullSnackbar = null;
        }

        if (recycleBinSnackbar != null) {
            recycleBinSnackbar.dismiss();
            recycleBinSnackbar = null;
        }

        if (storagePermissionSnackbar != null) {
            storagePermissionSnackbar.dismiss();
            storagePermissionSnackbar = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding closes every tracked snackbar, and showing the fragment again asks for storage
        // permission if it is missing.
        if (hidden) {
            dismissSnackbars();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * The request is posted to the main looper so it runs after the current callback returns. The
     * activity is checked again because the fragment may detach before the post runs. Code 11 is
     * matched in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (!PermissionUtil.hasStoragePermission(getActivity())) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    PermissionUtil.requestStoragePermission(BaseFileFragment2.this, 11);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestStoragePermission();
    }

    @Override
    protected boolean canShowAds() {
        return true;
    }

    protected void runCleanup() {
        (new CleanupTask()).execute();
    }

    protected void requestUsbPermission(final UsbDevice device, final StorageLocation storage, final ActivityCallback callback) {
        // A receiver from an earlier request is dropped first, so at most one is registered.
        if (usbReceiver != null) {
            getActivity().unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }

        // Handles one answer: on a grant it opens the storage if the fragment is still added, and
        // in every case it unregisters itself.
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.velvatra.action.USB_PERMISSION".equals(action)) {
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        if (isAdded()) {
                            callback.openLocation(storage);
                        }
                    }

                    if (usbReceiver != null) {
                        getActivity().unregisterReceiver(usbReceiver);
                        usbReceiver = null;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velvatra.action.USB_PERMISSION");
        // Registered before requestPermission, so the broadcast that carries the answer has a
        // receiver.
        getActivity().registerReceiver(usbReceiver, filter);

        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        PendingIntent permissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent("com.velvatra.action.USB_PERMISSION"), 0);

        try {
            // On SecurityException the error is reported and a toast shown. The receiver stays
            // registered until the next request or onStop.
            usbManager.requestPermission(device, permissionIntent);
        } catch (SecurityException e) {
            ErrorReport er = ErrorReporter.getInstance();
            er.setMessage("USB permission error");
            er.setThrowable(e);
            er.send();

            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted results store state 1 and refresh. Denied results with a rationale store 2 and
        // show a snackbar that asks again. Other denials show a snackbar that opens settings, and
        // they store 3 and log "blocked" only when the state was not 3 already.
        switch (requestCode) {
            case 11: {
                String result = null;
                if (PermissionUtil.allGranted(grantResults)) {
                    UserPrefs.setPermissionState(getContext(), 1);
                    refreshAfterPermission();
                    result = "granted";
                } else if (PermissionUtil.shouldShowRationale(this)) {
                    UserPrefs.setPermissionState(getContext(), 2);
                    showPermissionSnackbar(false);
                    result = "denied";
                } else {
                    int state = UserPrefs.getPermissionState(getContext());
                    if (state != 3) {
                        UserPrefs.setPermissionState(getContext(), 3);
                        result = "blocked";
                    }
                    showPermissionSnackbar(true);
                }

                // A repeated block leaves result null, so no event is sent and requestCount does
                // not change.
                if (result != null) {
                    EventBuilder event = Analytics.getInstance().newEvent("permission", "storage_permission");
                    event.addParam("result", result);
                    event.addParam("count", requestCount++);
                    event.send();
                }

                // Runs after every code 11 result, whatever was granted.
                showConsentIfNeeded();
            }
        }
    }

    private void refreshAfterPermission() {
        // Caches and volume lists are cleared before the refresh so that writable checks and sizes
        // are computed again under the new permission.
        FileUtils.clearWritableCache();
        StorageVolumes.forceRefresh();
        LocalManager.getInstance().resetRecycleBinSize();
        LocalManager.getInstance().refreshAll();

        String path = StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.RECYCLE_BIN, 0).getPath();
        // An empty recycle bin path skips both branches, so there is no restart and no redraw.
        if (!TextUtils.isEmpty(path)) {
            File recycleBin = new File(path);
            // A recycle bin that exists but still cannot be read or written triggers the restart.
            // Otherwise the desktop is redrawn with a data reload.
            if (recycleBin.exists() && (!recycleBin.canRead() || !recycleBin.canWrite())) {
                // restart the app so the new permission takes effect
                PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), 0,
                        getActivity().getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                // The activity's own intent is scheduled 1000 ms ahead with RTC, and then the
                // process exits.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                System.exit(0);
            } else {
                refreshDesktop(true);
            }
        }
    }

    protected void showConsentIfNeeded() {
        // Runs 1000 ms later on the main looper. By then the fragment may be detached, which the
        // context check handles.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null) {
                    return;
                }
                if (ProStatus.isPremiumActive()) {
                    // premium is active, no need to check
                    return;
                }

                ProStatus.ensureInstallTime(getContext());

                UserPrefs.resetPrompts();

                if (!AdsConfig.getInstance().isGdprConsentRequired()) {
                    // no consent needed, request ads now
                    requestDesktopAds();
                    return;
                }
                if (!GdprConsentHelper.getInstance().isConsentUnknown()) {
                    // consent is already known, request ads now
                    LOG.fine("Consent is loaded. Non Personal = " + GdprConsentHelper.getInstance().isNonPersonalized());
                    requestDesktopAds();
                    return;
                }

                // Reached only when consent is required and still unknown. After the update, ads
                // are requested unless consent and EEA are both still required, in which case a
                // non-cancelable dialog is shown. A failed update also requests ads.
                GdprConsentHelper.getInstance().requestConsentUpdate(new ConsentInfoUpdateListener() {

                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        LOG.fine("Consent Info Updated : " + consentStatus.name());

                        if (!AdsConfig.getInstance().isGdprConsentRequired() ||
                                !GdprConsentHelper.getInstance().isEeaRequired()) {
                            requestDesktopAds();
                        } else {
                            ConsentDialogFragment dialog = new ConsentDialogFragment();
                            dialog.setCancelable(false);
                            showDialog(dialog, "GDPR", true);
                            // This fragment is set as target with code 44, and as a
                            // ConsentListener its onConsentChosen requests ads.
                            dialog.setTargetFragment(BaseFileFragment2.this, 44);
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String error) {
                        requestDesktopAds();
                    }

                });

            }
        }, 1000);                                   // delay request
    }

    /**
     * The button re-requests with code 11, or after a permanent denial opens app settings with
     * code 33, which onActivityResult handles.
     */
    protected void showPermissionSnackbar(final boolean permanentlyDenied) {
        storagePermissionSnackbar = PermissionUtil.showSnackbar(getActivity().findViewById(android.R.id.content),
                R.string.request_storage_permissions, new ClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        if (!permanentlyDenied) {
                            PermissionUtil.requestStoragePermission(BaseFileFragment2.this, 11);
                        } else {
                            PermissionUtil.openAppSettings(BaseFileFragment2.this, 33);
                        }
                    }
                });
    }

    @Override
    public void onConsentChosen(boolean shouldShowAds) {
        requestDesktopAds();
    }

    protected void showDiskFullSnackbar(final StorageLocation location, float usedPercent) {
        // The percent is wrapped in a red font tag, and Html.fromHtml turns it into styled text.
        Spanned spanned = Html.fromHtml(getString(R.string.storage_is_full,
                location.getLabel(getContext()),
                "<font color='red'>" + DisplayUtils.formatPercent(usedPercent) + "</font>"));
        // Stays until it is dismissed. Its Analyze button logs the source and opens the analysis
        // screen for this location.
        diskFullSnackbar = DisplayUtils.showSnackbar(getView().findViewById(R.id.snackbar_container), spanned, Snackbar.LENGTH_INDEFINITE,
                R.string.analyze, new ClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        EventBuilder event = Analytics.getInstance().newEvent("menu_desktop", "analyze");
                        event.addParam("by", "disk_full_snackbar");
                        event.send();
                        analyzeStorage(location, "disk_full_snackbar");
                    }
                });
        diskFullSnackbar.show();
    }

    protected void showRecycleBinDeletedMessage(long deletedSize) {
        String message = getString(R.string.msg_recycle_bin_deleted_size,
                "<font color='red'>" + FileUtils.formatShortFileSize(getContext(), deletedSize) + "</font>");
        // Shown for LENGTH_LONG, while the full message is indefinite. Both go through
        // showSnackbar and share its Open button.
        showSnackbar(Html.fromHtml(message), Snackbar.LENGTH_LONG);
    }

    protected void showRecycleBinFullMessage(long usedSize) {
        String message = getString(R.string.msg_recycle_bin_full,
                "<font color='red'>" + FileUtils.formatShortFileSize(getContext(), usedSize) + "</font>");
        showSnackbar(Html.fromHtml(message), Snackbar.LENGTH_INDEFINITE);
    }

    /**
     * Returns when detached. The new snackbar replaces the reference in recycleBinSnackbar without
     * dismissing the previous one, and its click logs recycle_bin_full_snackbar as the source for
     * both messages.
     */
    protected void showSnackbar(CharSequence message, int duration) {
        if (getContext() == null) {
            return;
        }
        recycleBinSnackbar = DisplayUtils.showSnackbar(getView().findViewById(R.id.snackbar_container), message, duration,
                R.string.menu_open, new ClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        EventBuilder event = Analytics.getInstance().newEvent("menu_desktop", "open_recycle_bin");
                        event.addParam("by", "recycle_bin_full_snackbar");
                        event.send();

                        ((MainActivity) getActivity()).openRecycleBin("recycle_bin_full_snackbar");
                    }
                });
        recycleBinSnackbar.show();
    }

    public void analyzeStorage(StorageLocation location, String event) {
        ((MainActivity) getActivity()).openAnalysis(location, event);
    }

    /**
     * For each library-type card, writes the scan count and size, a fixed 0 percent and formatted
     * texts into rootData, along with the used and free bytes for the type. Adapter observers are
     * notified once, after the loop.
     */
    protected void updateStorageItems(Context context, BaseDiskListAdapter adapter, NavigationRoots
            rootData, HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, MediaScanner.ScanResult> storageData) {

        for (int i = 0; i < adapter.getCount(); i++) {
            StorageLocation storage = adapter.getItem(i);
            com.velvatra.esfile.fileexplorer.StorageLocation type = storage.getType();

            if (com.velvatra.esfile.fileexplorer.StorageLocation.isLibraryType(type)) {
                // storageData must hold an entry for every library type in the adapter, because a
                // missing one gives null and info.size throws NullPointerException.
                MediaScanner.ScanResult info = storageData.get(type);
                String sizeText = FileUtils.formatMediumFileSize(context, info.size);
                String detailText = FileUtils.formatShortFileSize(context, info.size);
                rootData.updateRootState(storage, info.count, info.size, 0.0F, sizeText, detailText);
                rootData.putStorageEntry(type, info.usedBytes, info.freeBytes);
            }
        }

        adapter.notifyDataSetChanged();
    }


}
