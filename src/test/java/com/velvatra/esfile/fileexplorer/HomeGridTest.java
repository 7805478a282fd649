package com.velvatra.esfile.fileexplorer;

import static com.velvatra.esfile.fileexplorer.TestApp.sized;
import static com.velvatra.esfile.fileexplorer.TestApp.usbStick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.browser.FileGridFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home grid's popup, pull to refresh, storage permission and recycle-bin snackbars. */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {
    private static final int SNACK = com.google.android.material.R.id.snackbar_text;
    private MainActivity activity;
    private final File root = TestApp.mainStorage();

    @Before
    public void setUp() throws Exception {
        // 1 GiB of 4 KiB blocks, a quarter of it free
        ShadowStatFs.registerStats(root, 262144, 65536, 65536);
        // a process keeps its first Application in these; each test has a new one
        TestApp.forgetEarlierApplications();
        TestApp.bindCommandService();
    }

    private int cardIndex(StorageLocation type) {
        GridView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i)).getType() == type) {
                return i;
            }
        }
        return -1;
    }

    /** The main storage card's used / total. */
    private String mainCard() {
        GridView grid = activity.findViewById(R.id.grid);
        View card = grid.getAdapter().getView(cardIndex(StorageLocation.MAINSTORAGE), null, grid);
        return ((TextView) card.findViewById(R.id.info)).getText().toString();
    }

    private String snackbar() {
        return snackbar(activity.getWindow().getDecorView());
    }

    private static String snackbar(View parent) {
        View v = parent.findViewById(SNACK);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private void snackbarAction() {
        snackbarAction(activity.getWindow().getDecorView());
    }

    private static void snackbarAction(View parent) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // one click in half a second
        parent.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestApp.idle();
    }

    /** Starts the app from the launcher without storage permission; returns the request it makes. */
    private ShadowActivity.PermissionsRequest startWithoutPermission() {
        shadowOf(TestApp.app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // nor all-files access (sdk 30+), which a device gives no app by itself
        shadowOf(TestApp.app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                TestApp.app().getApplicationInfo().uid, TestApp.app().getPackageName(), AppOpsManager.MODE_ERRORED);
        Intent launcher = TestApp.app().getPackageManager().getLaunchIntentForPackage(TestApp.app().getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        TestApp.idle();
        return shadowOf(activity).getLastRequestedPermission();
    }

    /** Answers as the system does: the request is over (another may come), then the result. */
    private void answer(ShadowActivity.PermissionsRequest asked, int result) throws Exception {
        Field busy = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        busy.setAccessible(true);
        busy.set(activity, false);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result, result});
        TestApp.idle();
    }

    @Test
    public void deniedStoragePermissionIsAskedAgainFromTheSnackbarAndGrantReloadsTheCards() throws Exception {
        ShadowActivity.PermissionsRequest asked = startWithoutPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(asked.requestedPermissions));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answer(asked, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.request_storage_permissions), snackbar());
        snackbarAction();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertTrue(again != asked);
        ShadowStatFs.registerStats(root, 262144, 131072, 131072); // half used now
        TestApp.grantStoragePermission();
        answer(again, PackageManager.PERMISSION_GRANTED);
        TestApp.waitFor(() -> "537 MB / 1.1 GB".equals(mainCard()));
    }

    @Test
    public void storagePermissionDeniedForGoodOpensTheAppsSettingsPage() throws Exception {
        answer(startWithoutPermission(), PackageManager.PERMISSION_DENIED);
        snackbarAction();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // back without the permission: the snackbar again; with it: the cards reload
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        TestApp.idle();
        assertEquals(activity.getString(R.string.request_storage_permissions), snackbar());
        snackbarAction();
        settings = shadowOf(activity).getNextStartedActivityForResult();
        ShadowStatFs.registerStats(root, 262144, 131072, 131072);
        TestApp.grantStoragePermission();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        TestApp.waitFor(() -> "537 MB / 1.1 GB".equals(mainCard()));
    }

    /** What the layout does once pulled down far enough (its animation needs drawing): spins and tells its listener. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void pullToRefreshReloadsTheCardsAndStopsTheSpinner() throws Exception {
        activity = TestApp.startMain();
        TestApp.waitFor(() -> "805 MB / 1.1 GB".equals(mainCard()));
        ShadowStatFs.registerStats(root, 262144, 131072, 131072);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.gridview_swipe_refresh_layout);
        pull(swipe);
        TestApp.waitFor(() -> "537 MB / 1.1 GB".equals(mainCard()) && !swipe.isRefreshing());
    }

    /**
     * Starts with empty bins of earlier use (on main storage and on what Robolectric's volumes
     * give as an SD card), deletes the file, alone in its folder, with the bottom menu to the
     * recycle bin, goes home and pulls to refresh; returns the home's snackbar.
     */
    private View deleteToBinAndRefreshHome(File file) throws Exception {
        new File(root, ".$recycle_bin$").mkdirs();
        new File(com.velvatra.esfile.fileexplorer.remote.StorageLocation.SDCARD_LOCATION.getPath(), ".$recycle_bin$").mkdirs();
        activity = TestApp.startMain();
        TestApp.waitFor(() -> "805 MB / 1.1 GB".equals(mainCard()));
        View home = activity.getCurrentFragment().getView();
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION, null, true, false);
        TestApp.idle();
        FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        f.openPath(file.getParent());
        TestApp.waitFor(() -> f.getListView().getAdapter() != null && f.getListView().getAdapter().getCount() == 1);
        TestApp.deleteFirst(f, file);
        while (!(activity.getCurrentFragment() instanceof FileGridFragment)) {
            activity.onBackPressed();
        }
        pull(activity.findViewById(R.id.gridview_swipe_refresh_layout));
        TestApp.waitFor(() -> snackbar(home) != null);
        return home;
    }

    @Test
    public void overFiftyMegabytesDeletedToTheBinIsToldOnHomeWithTheBinToOpen() throws Exception {
        View home = deleteToBinAndRefreshHome(sized(new File(root, "Old/big.bin"), 60L << 20));
        assertEquals(activity.getString(R.string.msg_recycle_bin_deleted_size, "63 MB"), snackbar(home));
        snackbarAction(home);
        assertEquals(StorageLocation.RECYCLE_BIN, ((FileListFragment) activity.getCurrentFragment()).getLocation());
    }

    @Test
    public void binOverAFifthOfTheFreeSpaceIsToldFullFirst() throws Exception {
        // sparse: takes no room; the bin's free space is the machine's, so the size follows it
        long size = root.getUsableSpace() + (1L << 30);
        View home = deleteToBinAndRefreshHome(sized(new File(root, "Old/huge.bin"), size));
        assertEquals(activity.getString(R.string.msg_recycle_bin_full, FileUtils.formatShortFileSize(activity, size)), snackbar(home));
    }

    /** Long-presses the card; returns the titles of the popup's items, null when the press is not taken. */
    private List<String> longPress(StorageLocation type) {
        GridView grid = activity.findViewById(R.id.grid);
        int i = cardIndex(type);
        View card = grid.getChildAt(i - grid.getFirstVisiblePosition());
        if (!grid.getOnItemLongClickListener().onItemLongClick(grid, card, i, i)) {
            return null;
        }
        TestApp.idle();
        popup = TestApp.popupList();
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < popup.getAdapter().getCount(); n++) {
            if (popup.getAdapter().getItem(n) instanceof MenuItem) { // not the header: the card's name
                titles.add(((MenuItem) popup.getAdapter().getItem(n)).getTitle().toString());
            }
        }
        return titles;
    }

    private ListView popup;

    /**
     * A card's long press offers what its type has: main storage nothing (its popup has no item
     * the code shows), a USB stick Eject, which drops the stick's card.
     */
    @Test
    public void longPressOnAUsbStickOffersEjectWhichDropsItsCard() throws Exception {
        UsbMassStorageDevice.presentFolder(Files.createTempDirectory("stick").toFile());
        activity = TestApp.startMain();
        assertNull(longPress(StorageLocation.MAINSTORAGE));
        UsbDevice stick = usbStick();
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(stick, false);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // the app looks again 6 s later
        assertEquals(Arrays.asList(activity.getString(R.string.menu_eject)), longPress(StorageLocation.USBSTORAGE));
        int eject = popup.getCount() - 1;
        popup.performItemClick(null, eject, eject);
        TestApp.waitFor(() -> cardIndex(StorageLocation.USBSTORAGE) < 0);
    }
}
