package com.velvatra.esfile.fileexplorer;

import static com.velvatra.esfile.fileexplorer.TestApp.usbStick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.Auth;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.activity.UsbAttachActivity;
import com.velvatra.esfile.fileexplorer.bookmark.Bookmark;
import com.velvatra.esfile.fileexplorer.browser.BoxFragment;
import com.velvatra.esfile.fileexplorer.browser.CloudListFragment;
import com.velvatra.esfile.fileexplorer.browser.DropboxBrowseFragment;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.browser.GoogleDriveBrowseFragment;
import com.velvatra.esfile.fileexplorer.browser.SdcardDocumentFragment;
import com.velvatra.esfile.fileexplorer.browser.UsbStorageBrowseFragment;
import com.velvatra.esfile.fileexplorer.browser.YandexBrowseFragment;
import com.velvatra.esfile.fileexplorer.dialog.DocumentTreeGuideDialog;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.oauth.AuthDialog;
import com.velvatra.esfile.fileexplorer.remote.BoxSession;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;
import com.velvatra.esfile.fileexplorer.remote.DocumentFileOps;
import com.velvatra.esfile.fileexplorer.remote.DropboxSession;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.GoogleDriveSession;
import com.velvatra.esfile.fileexplorer.remote.OneDriveSession;
import com.velvatra.esfile.fileexplorer.remote.YandexSession;
import com.velvatra.esfile.fileexplorer.widget.LocationListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * From the app's start: cloud accounts through the stand-in sign-ins, USB mass storage
 * through the libaums stand-in, and an SD card's document tree served by a provider of the test.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudUsbTest {
    /**
     * Kept so leaveAndReturn() can drive the activity's lifecycle; it is null until start() runs.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Null until start(); cloudList() uses this to tell its first call in a test from later ones.
     */
    private MainActivity activity;

    /**
     * The cloud services' REST calls must not leave the machine: HTTPS goes through a proxy on a
     * closed port of 127.0.0.1, so every call is refused there.
     */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the socket closes at the end of this block,
        // so nothing listens on the port the proxy setting names.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // These are the JDK's standard proxy properties for HTTPS, so they reach only https URLs;
        // the Yandex test's WebDAV server on plain http is reached directly.
        System.setProperty("https.proxyHost", "127.0.0.1");
        // a process keeps its one Application in these caches; each test has a new one
        TestApp.forgetEarlierApplications(DropboxSession.class, GoogleDriveSession.class, YandexSession.class,
                OneDriveSession.class, BoxSession.class);
        // Runs before every test, ahead of any activity start.
        TestApp.bindCommandService();
    }

    /**
     * Both proxy properties are JVM-wide, so they are cleared here or they would apply to later
     * test classes in the same JVM.
     */
    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        UsbStorageManager.getInstance().release(); // the stick is gone with the test
    }

    // ---- steps ----

    private static void tick() {
        // the app's click listeners take one click in half a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Grants storage permission before launching so the activity has it from onCreate. setup()
     * takes the activity through create, start, post-create, resume and visible.
     */
    private MainActivity start() {
        TestApp.grantStoragePermission();
        // The package's launcher intent carries the same action and category as a start from the
        // home screen.
        Intent launcher = TestApp.app().getPackageManager().getLaunchIntentForPackage(TestApp.app().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // Lets work the activity posted while starting finish before the caller looks at its
        // views.
        TestApp.idle();
        return activity;
    }

    /**
     * Linear search of the home grid's adapter; returns the position of the first card whose type
     * equals type, or -1 when none does.
     */
    private int homeCard(StorageLocation type) {
        GridView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Items of the grid adapter are remote.StorageLocation objects, matched here by
            // getType().
            if (((com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i)).getType() == type) {
                return i;
            }
        }
        return -1;
    }

    private void clickHomeCard(StorageLocation type) {
        int pos = homeCard(type);
        // A missing card fails here with the type in the message, instead of clicking position -1.
        assertTrue(type + " card", pos >= 0);
        ((GridView) activity.findViewById(R.id.grid)).performItemClick(null, pos, pos);
        // The click only queues the navigation; idling runs it so the caller sees the new
        // fragment.
        TestApp.idle();
    }

    /** The CLOUD card of the home grid on the first call, the cloud list's tab later. */
    private CloudListFragment cloudList() {
        // First call in a test: launch the app and enter through the CLOUD home card. Later calls
        // navigate straight to the CLOUD location of index 0, with the same flags as the other
        // navigateTo calls in this file.
        if (activity == null) {
            start();
            clickHomeCard(StorageLocation.CLOUD);
        } else {
            activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.of(StorageLocation.CLOUD, 0),
                    null, true, false);
            TestApp.idle();
        }
        // Assumes the navigation ended on the cloud list; anything else fails with a
        // ClassCastException.
        return (CloudListFragment) activity.getCurrentFragment();
    }

    private static ListView listOf(CloudListFragment f) {
        // getView() is the fragment's root view, so the fragment must already be created.
        return f.getView().findViewById(R.id.list);
    }

    /** The cloud list's add footer, then the service's row of the add dialog. */
    private void addCloud(StorageLocation type) {
        // Goes through cloudList(), so the first addCloud of a test also starts the app.
        ListView list = listOf(cloudList());
        // Waits out the half-second click guard left by the previous click.
        tick();
        // The add footer is the adapter's last row: row 0 with no accounts, row 1 with one account
        // (count 2, as the Dropbox test checks).
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        TestApp.idle();
        // The footer click opens the chooser of services; it is the newest dialog.
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Rows are matched by their LocationItem type, not by position, so the order of services
        // in the dialog does not matter.
        for (int row = 0; row < choose.getListView().getAdapter().getCount(); row++) {
            if (((LocationListAdapter.LocationItem) choose.getListView().getAdapter().getItem(row)).type == type) {
                choose.getListView().performItemClick(null, row, row);
                TestApp.idle();
                return;
            }
        }
        // The dialog has no row for this service.
        throw new AssertionError("no row " + type);
    }

    /** The app goes to the background (the sign-in page) and comes back. */
    private void leaveAndReturn() {
        // Pause, stop, restart, start and resume is the path of an app that goes behind the
        // sign-in page and comes back. The Dropbox tests show the sign-in result is taken on this
        // return, not when the token is handed out.
        controller.pause().stop().restart().start().resume();
        TestApp.idle();
    }

    /**
     * Fails unless the view is found, enabled and shown, so the test presses only what a user
     * could press; performClick alone would still run the listener of a disabled view.
     */
    private static void press(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("view " + id, v != null && v.isEnabled() && v.isShown());
        // The click guard needs half a second since the previous click.
        tick();
        v.performClick();
        TestApp.idle();
    }

    /**
     * Presses the positive button of the newest dialog and returns that dialog so callers can
     * check it after the press.
     */
    private static AlertDialog pressOk() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        tick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        return d;
    }

    /**
     * Names as the fragment's list view shows them, read by TestApp.names().
     */
    private static List<String> names(FileListFragment f) {
        return TestApp.names(f.getListView());
    }

    /**
     * String.valueOf turns a missing toast into the text "null", so callers can use startsWith,
     * contains or equals without a null check.
     */
    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The connection-failed message with the service's label filled in, as the app shows it.
     */
    private String failed(StorageLocation type) {
        return activity.getString(R.string.msg_connection_failed, type.getLabel(activity));
    }

    // ---- cloud ----

    /**
     * A Dropbox sign-in that the user completes saves the account and opens its browse fragment
     * (which lists nothing here: Dropbox is not reachable); the cloud list shows it, renames it
     * and deletes it.
     */
    @Test
    public void dropboxAccountIsAddedOpenedRenamedAndDeleted() {
        // Picking Dropbox starts the sign-in; the app stays on the cloud list until it returns.
        addCloud(StorageLocation.DROPBOX);
        // Nothing is saved or opened before the sign-in finishes and the app comes back.
        assertTrue(activity.getCurrentFragment() instanceof CloudListFragment);
        // The token is handed to Auth while the app is away, as a finished browser sign-in would
        // do.
        Auth.completeSignIn("token-1");
        leaveAndReturn();

        // The return with a token opens the new account's browse fragment.
        assertTrue(activity.getCurrentFragment() instanceof DropboxBrowseFragment);
        DropboxBrowseFragment browse = (DropboxBrowseFragment) activity.getCurrentFragment();
        assertEquals(StorageLocation.DROPBOX, browse.getCurrentLocation().getType());
        // Exactly one account is saved, and its storage is the location now being browsed.
        List<FileRecord> accounts = CloudFileOps.listAccounts(activity);
        assertEquals(1, accounts.size());
        assertEquals(browse.getCurrentLocation(), accounts.get(0).getStorage());
        // its listing asks Dropbox, which is refused here
        TestApp.waitFor(() -> toast().startsWith("https://api.dropboxapi.com/"));
        // A refused listing leaves the list empty.
        assertTrue(names(browse).isEmpty());

        // Second call in this test, so it navigates to the cloud list instead of launching again.
        CloudListFragment f = cloudList();
        ListView list = listOf(f);
        assertEquals(2, list.getAdapter().getCount()); // the account and the add footer
        // A new account is named after its service.
        assertEquals("Dropbox", ((FileRecord) list.getAdapter().getItem(0)).getName());

        // Checking row 0 selects the account; press() below asserts that the rename button is
        // shown, which needs this selection.
        list.setItemChecked(0, true);
        TestApp.idle();
        press(f.getView(), R.id.bottom_menu_rename);
        // The rename dialog's field starts with the current name.
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.file_name);
        assertEquals("Dropbox", name.getText().toString());
        name.setText("Work files");
        pressOk();
        // The new name shows in the list and is stored with account 0 of the service, as the next
        // line reads back.
        assertEquals("Work files", ((FileRecord) list.getAdapter().getItem(0)).getName());
        assertEquals("Work files", CloudFileOps.get(activity, StorageLocation.DROPBOX).getAccount(0).getName());
        list.setItemChecked(0, true); // an empty name gives back the service's name
        TestApp.idle();
        press(f.getView(), R.id.bottom_menu_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.file_name)).setText(" ");
        pressOk();
        assertEquals("Dropbox", ((FileRecord) list.getAdapter().getItem(0)).getName());

        list.setItemChecked(0, true);
        TestApp.idle();
        // Delete asks for confirmation; pressOk() answers it.
        press(f.getView(), R.id.bottom_menu_delete);
        pressOk();
        // Deletion finishes later; when only the add footer is left the count is 1.
        TestApp.waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(CloudFileOps.listAccounts(activity).isEmpty());
        // The plural form for one deleted item, with 1 filled in.
        assertEquals(activity.getResources().getQuantityString(R.plurals.msg_deleted_items_plurals, 1, 1), toast());
    }

    /** A sign-in the user does not complete ends in the failure message, saving nothing. */
    @Test
    public void dropboxSignInNotCompletedFails() {
        // No token is handed out this time.
        addCloud(StorageLocation.DROPBOX);
        // Returning without a token ends the sign-in as failed.
        leaveAndReturn();
        // The toast is exactly the connection-failed message for Dropbox.
        assertEquals(failed(StorageLocation.DROPBOX), toast());
        assertTrue(activity.getCurrentFragment() instanceof CloudListFragment);
        assertTrue(CloudFileOps.listAccounts(activity).isEmpty());

        // the ended sign-in is not ended again: a late token saves nothing
        ShadowToast.reset();
        // A token that comes after the sign-in has already failed.
        Auth.completeSignIn("late");
        leaveAndReturn();
        // Toasts were reset just before, so null means the late token showed nothing.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(CloudFileOps.listAccounts(activity).isEmpty());
    }

    /**
     * Google Drive without a Google account on the device fails at once; with one whose Drive
     * token is handed out, that account is added and opened.
     */
    /** The device's Google account alice@example.com, with a Drive token. */
    private void addGoogleAccount() {
        // An account of type com.google, the kind of device account the Drive sign-in is expected
        // to use.
        android.accounts.Account account = new android.accounts.Account("alice@example.com", "com.google");
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(activity);
        shadowOf(accounts).addAccount(account);
        // The token type is the Drive OAuth scope, so the account manager has gd-token for that
        // type.
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive", "gd-token");
    }

    @Test
    public void googleDriveTakesTheDeviceAccount() {
        // With no Google account on the device, adding fails at once, with no leaving and
        // returning needed.
        addCloud(StorageLocation.GOOGLEDRIVE);
        assertEquals(failed(StorageLocation.GOOGLEDRIVE), toast());
        assertTrue(activity.getCurrentFragment() instanceof CloudListFragment);
        assertTrue(CloudFileOps.listAccounts(activity).isEmpty());

        // The account is added through the shadow account manager after the first attempt failed.
        addGoogleAccount();
        addCloud(StorageLocation.GOOGLEDRIVE);
        // The token is fetched off the click, so the browse fragment appears later.
        TestApp.waitFor(() -> activity.getCurrentFragment() instanceof GoogleDriveBrowseFragment);
        // Entry 0 of the Drive store holds the device account's name and its token.
        assertEquals("alice@example.com", GoogleDriveSession.getStore(activity).getAccountName(0));
        assertEquals("gd-token", GoogleDriveSession.getStore(activity).getToken(0));
    }

    /** The service's page in the sign-in dialog goes to the redirect address url. */
    private static void redirect(String url) {
        // The sign-in dialog is the newest dialog; its WebView is found by searching the dialog's
        // view tree.
        AuthDialog auth = (AuthDialog) ShadowDialog.getLatestDialog();
        WebView web = find(auth.getWindow().getDecorView(), WebView.class);
        // Calls the WebView client as if the page navigated to url; true means the dialog took the
        // URL itself instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        TestApp.idle();
        // The dialog closes whether the redirect carries a refusal or a token, as the Yandex test
        // uses both.
        assertFalse(auth.isShowing());
    }

    /**
     * Depth-first search: returns root itself when it matches, otherwise the first match among
     * children in child order, or null when none matches.
     */
    private static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Yandex Disk's sign-in page: a refusal cancels quietly; the redirect with a token saves the
     * account, which (set to a WebDAV server on 127.0.0.1) lists the disk.
     */
    @Test
    public void yandexDiskListsItsWebDavServer() throws Exception {
        // Temporary folder whose files the WebDAV server lists as the disk's content.
        File disk = Files.createTempDirectory("disk").toFile();
        TestApp.write(disk, "disk.txt", "on the disk");
        // Basic credentials with an empty user name and the token as password; the handler accepts
        // only this exact Authorization header.
        String auth = "Basic " + java.util.Base64.getEncoder().encodeToString(":ya-token".getBytes("UTF-8"));
        // Port 0 lets the system choose; a backlog of 0 uses the system default.
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path; it answers only the root folder's listing.
        http.createContext("/", ex -> {
            // PROPFIND of the root: the folder and, with depth 1, its files
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">"
                    + "<d:response><d:href>/</d:href><d:propstat><d:prop><d:resourcetype><d:collection/></d:resourcetype>"
                    + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
            // A Depth header of "0" asks for the root alone; any other value, or none, adds one
            // entry per file. With disk.txt present, depth 1 gives two responses: "/" and
            // "/disk.txt".
            if (!"0".equals(ex.getRequestHeaders().getFirst("Depth"))) {
                for (File f : disk.listFiles()) {
                    // Each file gets an empty resourcetype, marking it as a plain file, and its
                    // byte length.
                    b.append("<d:response><d:href>/").append(f.getName()).append("</d:href><d:propstat><d:prop><d:resourcetype/>")
                            .append("<d:getcontentlength>").append(f.length()).append("</d:getcontentlength></d:prop>")
                            .append("<d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
                }
            }
            // The body is built for every request but sent only on the accepted branch.
            byte[] body = b.append("</d:multistatus>").toString().getBytes("UTF-8");
            // Any method other than PROPFIND gets 405; a PROPFIND without the expected header gets
            // 401. A length of -1 sends no body.
            if (!ex.getRequestMethod().equals("PROPFIND") || !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.sendResponseHeaders(ex.getRequestMethod().equals("PROPFIND") ? 401 : 405, -1);
            } else {
                ex.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
                // 207 Multi-Status with the exact body length.
                ex.sendResponseHeaders(207, body.length);
                ex.getResponseBody().write(body);
            }
            // Closing the exchange ends the response.
            ex.close();
        });
        http.start();
        // The server is stopped in finally, so a failed assertion does not leave it running.
        try {
            // server_0 is written before the account is added, so account 0 talks to this server.
            TestApp.app().getSharedPreferences("YandexPrefs", 0).edit()
                    .putString("server_0", "http://127.0.0.1:" + http.getAddress().getPort()).commit();
            addCloud(StorageLocation.YANDEX);
            // The refusal redirect carries error=access_denied.
            redirect("https://oauth.yandex.ru/verification_code?error=access_denied");
            // A refusal shows no toast and saves no account.
            assertNull(ShadowToast.getTextOfLatestToast());
            assertTrue(CloudFileOps.listAccounts(activity).isEmpty());
            addCloud(StorageLocation.YANDEX);
            // The token comes in the URL's fragment part.
            redirect("https://oauth.yandex.ru/verification_code#access_token=ya-token&token_type=bearer");
            assertTrue(activity.getCurrentFragment() instanceof YandexBrowseFragment);
            YandexBrowseFragment f = (YandexBrowseFragment) activity.getCurrentFragment();
            // Waits until the listing is exactly the one file on the disk.
            TestApp.waitFor(() -> names(f).equals(Collections.singletonList("disk.txt")));
        } finally {
            // A delay of 0 stops the server at once.
            http.stop(0);
        }
    }

    // ---- USB mass storage ----

    private static UsbManager usbManager() {
        // The application's UsbManager, on which the shadow holds the listed devices.
        return (UsbManager) TestApp.app().getSystemService(android.content.Context.USB_SERVICE);
    }

    /** Plugs the stick in: the system lists it and tells the app; the app looks again 6 s later. */
    private UsbDevice plugIn(UsbManager usb) {
        // The device comes from TestApp.usbStick().
        UsbDevice device = usbStick();
        // Listed without permission (false), so the app has to ask the user.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        // The attach broadcast the system sends, with the device as extra.
        TestApp.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        // Seven seconds of main-looper time cover the app's second look, six seconds after the
        // broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        return device;
    }

    /**
     * The app's own permission action; EXTRA_PERMISSION_GRANTED carries the user's answer.
     */
    private static void answerPermission(boolean granted) {
        TestApp.app().sendBroadcast(new Intent("com.velvatra.action.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        TestApp.idle();
    }

    /** Starts the app with the stick over folder plugged in and opens it from its home card. */
    private UsbDevice openStick(File folder) {
        // Sets the stick's content to folder before the app starts, so the first read of the stick
        // already sees it.
        UsbMassStorageDevice.presentFolder(folder);
        UsbManager usb = usbManager();
        // Started before plugging in, so the attach broadcast reaches a running app.
        start();
        UsbDevice device = plugIn(usb);
        clickHomeCard(StorageLocation.USBSTORAGE);
        assertFalse(activity.getCurrentFragment() instanceof UsbStorageBrowseFragment); // waits for the user
        // Permission is recorded in UsbManager first, then the answer is broadcast, the order in
        // which the system does both.
        usb.grantPermission(device);
        answerPermission(true);
        return device;
    }

    /**
     * The stick appears on the home grid once plugged in; its card asks for the permission, and
     * the grant opens it listing the stick's files; one is copied to main storage. Unplugged, its
     * location closes.
     */
    @Test
    public void usbStickIsListedCopiedFromAndUnplugged() throws Exception {
        // The stick holds one file and one folder, so two names are expected.
        File stick = Files.createTempDirectory("stick").toFile();
        byte[] bytes = "bytes on the stick".getBytes("UTF-8");
        Files.write(new File(stick, "report.txt").toPath(), bytes);
        new File(stick, "Photos").mkdir();
        UsbDevice device = openStick(stick);

        assertTrue(activity.getCurrentFragment() instanceof UsbStorageBrowseFragment);
        UsbStorageBrowseFragment f = (UsbStorageBrowseFragment) activity.getCurrentFragment();
        // The listing is filled in later; waits for both entries.
        TestApp.waitFor(() -> names(f).size() == 2);
        assertTrue(names(f).containsAll(Arrays.asList("report.txt", "Photos")));
        // A folder on the stick carries the mime type application/x-directory. The adapter item is
        // taken at the name's index, so list and adapter order must agree.
        assertEquals("application/x-directory", ((FileItem) f.getListView().getAdapter().getItem(names(f).indexOf("Photos"))).getMimeType());

        int pos = names(f).indexOf("report.txt");
        // The long-click listener is called directly, which selects report.txt the same way a long
        // press would.
        f.getListView().getOnItemLongClickListener().onItemLongClick(f.getListView(), null, pos, pos);
        TestApp.idle();
        press(f.getView(), R.id.bottom_menu_copy);
        // Paste target: a folder in main storage, created before navigating to it.
        File local = new File(TestApp.mainStorage(), "FromUsb");
        local.mkdirs();
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION,
                local.getAbsolutePath(), true, false);
        TestApp.idle();
        FileListFragment main = (FileListFragment) activity.getCurrentFragment();
        main.openPath(local.getAbsolutePath());
        // Waits until the fragment's context file is the target folder, so the paste goes there.
        TestApp.waitFor(() -> main.getContextFile() != null && main.getContextFile().getPath().equals(local.getAbsolutePath()));
        // The paste button is looked for in the whole window, not in one fragment's view.
        press(activity.getWindow().getDecorView(), R.id.bottom_menu_paste);
        File copied = new File(local, "report.txt");
        // Copying runs off the main thread; the bytes are compared only once the full length has
        // arrived.
        TestApp.waitFor(() -> copied.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(copied.toPath()));

        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.USB_LOCATION, null, true, false);
        TestApp.idle();
        // Going back to the USB location brings back the same fragment instance.
        assertTrue(activity.getCurrentFragment() == f);
        UsbManager usb = usbManager();
        // The device is dropped from the manager's list before the detach broadcast, as when a
        // stick is pulled out.
        shadowOf(usb).removeUsbDevice(device);
        TestApp.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Two seconds of main-looper time let the app handle the detach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The USB fragment is removed once its device is gone.
        assertFalse(f.isAdded());
        assertFalse(activity.getCurrentFragment() instanceof UsbStorageBrowseFragment);
    }

    /** A stick that does not answer: its location tells so and closes. */
    @Test
    public void usbStickNotAnsweringClosesItsLocation() throws Exception {
        // The stick's folder does not exist, so reading it fails after the permission is granted.
        openStick(new File(TestApp.mainStorage(), "no-such-stick"));
        TestApp.waitFor(() -> !(activity.getCurrentFragment() instanceof UsbStorageBrowseFragment));
        // The toast is the assertion's message, so a failure shows the text actually shown.
        assertTrue(toast(), toast().contains("device does not answer"));
    }

    /** A refused permission opens nothing; without permission the stick is never read. */
    @Test
    public void usbPermissionRefusedOpensNothing() throws Exception {
        // The stick has content, so a stick with nothing on it cannot explain the result.
        UsbMassStorageDevice.presentFolder(Files.createTempDirectory("stick").toFile());
        UsbManager usb = usbManager();
        start();
        plugIn(usb);
        clickHomeCard(StorageLocation.USBSTORAGE);
        // The refusal is broadcast without granting permission in UsbManager.
        answerPermission(false);
        // Leaves time for any opening that might follow the answer.
        tick();
        assertFalse(activity.getCurrentFragment() instanceof UsbStorageBrowseFragment);
        // Without permission in UsbManager, init() returns false.
        assertFalse(UsbStorageManager.getInstance().init(activity));
    }

    /** The system's start on a plugged-in device opens the main screen, but not in the first 5 minutes after boot. */
    @Test
    public void usbAttachOpensMainScreenAfterBoot() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Started on the clock at its starting point, within the first five minutes: the activity
        // finishes and starts nothing.
        UsbAttachActivity early = Robolectric.buildActivity(UsbAttachActivity.class, attached).setup().get();
        assertTrue(early.isFinishing());
        assertNull(shadowOf(early).getNextStartedActivity());
        // After five more minutes the same start passes the limit.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        UsbAttachActivity later = Robolectric.buildActivity(UsbAttachActivity.class, attached).setup().get();
        assertTrue(later.isFinishing());
        // This time the next started activity is MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- SD card document tree ----

    static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Document id prefix of the card's root, the volume's id followed by a colon. A child's id
     * adds its path: "ABCD-1234:Music", then "ABCD-1234:Music/song.mp3".
     */
    static final String CARD = "ABCD-1234:";

    /** The system's external storage documents provider, over a folder of the test. */
    public static class CardProvider extends DocumentsProvider {
        /**
         * Static, because Robolectric builds the provider itself from the class;
         * installCardProvider() sets it before building.
         */
        static File folder;

        /**
         * Removes the CARD prefix and takes the rest as a path below folder: "ABCD-1234:Music"
         * maps to folder/Music. Every id handed in is expected to start with CARD.
         */
        private static File file(String id) {
            return new File(folder, id.substring(CARD.length()));
        }

        /**
         * One document row. MatrixCursor's RowBuilder sets only the columns in the cursor's
         * projection and skips the others. Flags of 0 offer no write, rename or delete.
         */
        private static void addRow(MatrixCursor c, String id) {
            File f = file(id);
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain")
                    .add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length())
                    .add(Document.COLUMN_FLAGS, 0);
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            MatrixCursor c = new MatrixCursor(projection);
            c.newRow().add(DocumentsContract.Root.COLUMN_ROOT_ID, "ABCD-1234")
                    .add(DocumentsContract.Root.COLUMN_AVAILABLE_BYTES, 1000L).add("capacity_bytes", 4000L);
            return c;
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            MatrixCursor c = new MatrixCursor(projection);
            if (file(id).exists()) addRow(c, id);
            return c;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String name : file(parentId).list()) {
                // Children of the root are CARD + name; deeper ones are parent + "/" + name, e.g.
                // "ABCD-1234:Music" and "song.mp3" give "ABCD-1234:Music/song.mp3".
                addRow(c, parentId.equals(CARD) ? CARD + name : parentId + "/" + name);
            }
            return c;
        }

        @Override
        public boolean isChildDocument(String parentId, String id) {
            // A prefix check: a document lies under a granted tree when its id starts with the
            // tree's id.
            return id.startsWith(parentId);
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            // parseMode turns the mode string, such as "r" or "rw", into ParcelFileDescriptor
            // flags.
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; folder is set before the provider is built.
            return true;
        }
    }

    /**
     * Robolectric's resolver asks providers in the query form before Android O, which a
     * DocumentsProvider refuses: this hands the queries on to it in the current form.
     */
    static class Resolver extends ContentProvider {
        /**
         * The DocumentsProvider that receives every call this resolver takes.
         */
        final DocumentsProvider provider;

        Resolver(DocumentsProvider provider) {
            this.provider = provider;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection, arguments and sort order are dropped; the DocumentsProvider gets the bare
            // URI and projection.
            return provider.query(uri, projection, (Bundle) null, null);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Files are opened by the wrapped provider.
            return provider.openFile(uri, mode);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Mime types come from the wrapped provider.
            return provider.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // No writes: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The provider over a folder of the test, and the volume it serves: an SD card whose folder
     * the app cannot reach, beside the readable one (the secondary storage); the volume scan makes
     * it an SD card document location, shown in the drawer.
     */
    private void installCardProvider() throws Exception {
        // Set before the provider is built, since the provider's static helpers read it.
        CardProvider.folder = Files.createTempDirectory("sdcard").toFile();
        // The card's root holds card.txt and the folder Music, two entries; Music holds song.mp3.
        TestApp.write(CardProvider.folder, "card.txt", "on the card");
        TestApp.write(new File(CardProvider.folder, "Music"), "song.mp3", "la");
        // Authority and permissions of the system's external storage documents provider.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // create(info) attaches the provider under that authority.
        CardProvider provider = Robolectric.buildContentProvider(CardProvider.class).create(info).get();
        // The wrapper is registered under the authority, so queries the app makes reach the
        // DocumentsProvider through Resolver.
        ShadowContentResolver.registerProviderInternal(AUTHORITY, new Resolver(provider));
        // The readable volume: a real folder, marked mounted.
        File readable = Files.createTempDirectory("card").toFile();
        ShadowEnvironment.setExternalStorageState(readable, Environment.MEDIA_MOUNTED);
        StorageManager storage = TestApp.app().getSystemService(StorageManager.class);
        // Removable, not primary, with its own uuid, listed first.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:179,1", readable, "SD card",
                Process.myUserHandle(), "mounted").setIsPrimary(false).setIsRemovable(true).setFsUuid("1111-2222").build());
        // The card's volume: its path is never created, so the app cannot read it as files; its
        // uuid matches the CARD prefix.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("public:179,65", new File("/storage/ABCD-1234"), "SD card",
                Process.myUserHandle(), "mounted").setIsPrimary(false).setIsRemovable(true).setFsUuid("ABCD-1234").build());
        // Rescans the volumes so the two just added are seen.
        StorageVolumes.forceRefresh();
        TestApp.forgetEarlierApplications();
        // The first SD card volume the app offers for documents, used to find the drawer entry and
        // to check grants.
        sdDoc = LocalManager.getInstance().getAvailableSdcardVolumes().get(0);
    }

    /**
     * Set by installCardProvider(); grantThroughGuide() and the SD card tests compare against it.
     */
    private com.velvatra.esfile.fileexplorer.remote.StorageLocation sdDoc;

    /**
     * Opens the SD card from the drawer (refused: no tree yet), accepts the guide the app shows
     * and answers the system's tree picker with treeId.
     */
    private SdcardDocumentFragment grantThroughGuide(String treeId, int result) {
        // Each call launches a new activity, so the cancelled-picker test gets a fresh activity
        // for its second grant.
        start();
        ListView drawer = activity.findViewById(R.id.navigation_list);
        // Clicks the drawer's Bookmark entry whose location equals the card's location.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof Bookmark && sdDoc.equals(((Bookmark) item).getLocation())) {
                drawer.performItemClick(null, i, i);
            }
        }
        TestApp.idle();
        SdcardDocumentFragment f = (SdcardDocumentFragment) activity.getCurrentFragment();
        // With no tree granted yet the fragment stays not connected.
        assertEquals(FileListFragment.ConnectionState.NOT_CONNECTED, f.getConnectionState());
        // The guide dialog is found by its fragment tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("document_tree_guide") instanceof DocumentTreeGuideDialog);
        // Accepting the guide starts the system's tree picker.
        pressOk();
        // Stays true while the picker is out, until its result comes back.
        assertTrue(activity.isRequestingAccess());
        // The picker intent the app started for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The same tree URI goes back with either result; the cancelled-picker test shows that
        // RESULT_CANCELED grants nothing.
        shadowOf(activity).receiveResult(pick, result,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, treeId)));
        TestApp.idle();
        assertFalse(activity.isRequestingAccess());
        return f;
    }

    /** The tree of the card's root, granted through the guide and the picker, lists the card. */
    @Test
    public void sdcardDocumentTreeGrantedListsItsFiles() throws Exception {
        installCardProvider();
        SdcardDocumentFragment f = grantThroughGuide(CARD, Activity.RESULT_OK);
        // A null path asks about the card's root.
        assertTrue(DocumentFileOps.hasTreePermission(activity, sdDoc, null));
        assertTrue(activity.getCurrentFragment() == f);
        // The listing arrives later; waits for the root's two entries.
        TestApp.waitFor(() -> names(f).size() == 2);
        assertTrue(names(f).containsAll(Arrays.asList("card.txt", "Music")));
    }

    /** A cancelled picker, or a sub folder picked instead of the card's root, grants nothing. */
    @Test
    public void sdcardPickerCancelledOrSubFolderGrantsNothing() throws Exception {
        installCardProvider();
        SdcardDocumentFragment f = grantThroughGuide(CARD, Activity.RESULT_CANCELED);
        // A cancelled picker leaves no tree for the card's root.
        assertNull(DocumentFileOps.getTreeUri(activity, sdDoc, null));
        assertEquals(FileListFragment.ConnectionState.NOT_CONNECTED, f.getConnectionState());

        // Music is picked instead of the card's root.
        SdcardDocumentFragment g = grantThroughGuide(CARD + "Music", Activity.RESULT_OK);
        assertFalse(DocumentFileOps.hasTreePermission(activity, sdDoc, null));
        // The Music tree is kept for the path "/Music" but does not count for the root.
        assertTrue(DocumentFileOps.getTreeUri(activity, sdDoc, "/Music") != null);
        tick();
        // Without the root's tree the listing stays empty.
        assertTrue(names(g).isEmpty());
    }

    // ---- the cloud services' replacement (stubs/cloud/CloudServer) ----

    private FileListFragment openCloud(StorageLocation type) {
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.of(type, 0), null, true, false);
        TestApp.idle();
        FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        TestApp.waitFor(() -> f.getContextFile() != null);
        return f;
    }

    private static void longPress(FileListFragment f, String name) {
        // Waits for the name to be listed, then long-clicks its position.
        TestApp.waitFor(() -> names(f).contains(name));
        int pos = names(f).indexOf(name);
        f.getListView().getOnItemLongClickListener().onItemLongClick(f.getListView(), null, pos, pos);
        TestApp.idle();
    }

    private static void typeAndOk(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.file_name)).setText(text);
        pressOk();
    }

    /**
     * The account, pointed at the replacement over a folder with a file and a sub folder and
     * signed in by signIn, lists them; a file goes there from main storage and one comes back
     * with the same bytes; new folder, rename and delete act on the folder.
     */
    private void listCopyRenameDelete(StorageLocation type, String prefs, Runnable signIn) throws Exception {
        // The folder the server serves: cloud.txt and the folder Docs.
        File folder = Files.createTempDirectory("cloud").toFile();
        File remote = TestApp.write(folder, "cloud.txt", "in the cloud");
        new File(folder, "Docs").mkdir();
        cloud.CloudServer server = new cloud.CloudServer(folder);
        // The server's address goes into server_0 of the service's preferences before the sign-in,
        // so account 0 talks to it.
        TestApp.app().getSharedPreferences(prefs, 0).edit().putString("server_0", server.start()).commit();
        try {
            // Tests start with no activity, so this launches the app; signIn's addCloud then
            // navigates inside it.
            if (activity == null) start();
            signIn.run();
            FileListFragment f = openCloud(type);
            // Waits for exactly the two entries of the served folder.
            TestApp.waitFor(() -> names(f).size() == 2 && names(f).containsAll(Arrays.asList("cloud.txt", "Docs")));

            File local = new File(TestApp.mainStorage(), "cloud");
            File upload = TestApp.write(local, "upload.txt", "uploaded bytes");
            // upload.txt lives in a main storage folder that is opened before copying.
            FileListFragment lf = TestApp.openFolder(activity, local);
            longPress(lf, "upload.txt");
            press(lf.getView(), R.id.bottom_menu_copy);
            openCloud(type);
            // Paste in the cloud folder uploads the copied file.
            press(activity.getWindow().getDecorView(), R.id.bottom_menu_paste);
            File arrived = new File(folder, "upload.txt");
            // Bytes are compared only once the full length has arrived in the served folder.
            TestApp.waitFor(() -> arrived.length() == upload.length());
            assertArrayEquals(Files.readAllBytes(upload.toPath()), Files.readAllBytes(arrived.toPath()));

            FileListFragment back = openCloud(type);
            TestApp.waitFor(() -> names(back).contains("upload.txt")); // listed again when done
            // Downloads cloud.txt back into the local folder.
            longPress(back, "cloud.txt");
            press(back.getView(), R.id.bottom_menu_copy);
            TestApp.openFolder(activity, local);
            press(activity.getWindow().getDecorView(), R.id.bottom_menu_paste);
            File fetched = new File(local, "cloud.txt");
            // Waits for the full length before comparing bytes.
            TestApp.waitFor(() -> fetched.length() == remote.length());
            assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(fetched.toPath()));

            FileListFragment r = openCloud(type);
            // The New folder menu item is passed straight to onOptionsItemSelected.
            r.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_new_folder));
            TestApp.idle();
            typeAndOk("Made");
            TestApp.waitFor(() -> names(r).contains("Made")); // listed again when done
            // The new folder exists in the served folder.
            assertTrue(new File(folder, "Made").isDirectory());
            longPress(r, "upload.txt");
            press(r.getView(), R.id.bottom_menu_rename);
            typeAndOk("renamed.txt");
            // After the rename the served folder holds renamed.txt and no longer upload.txt.
            TestApp.waitFor(() -> new File(folder, "renamed.txt").exists() && !arrived.exists());
            longPress(r, "renamed.txt");
            press(r.getView(), R.id.bottom_menu_delete);
            // Waits until the confirmation's OK button is shown before pressing it.
            TestApp.waitFor(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
            pressOk();
            // Deletion removes the file from the served folder.
            TestApp.waitFor(() -> !new File(folder, "renamed.txt").exists());
        } finally {
            // The server is stopped even when a step fails.
            server.stop();
        }
    }

    @Test
    public void dropboxOnTheReplacement() throws Exception {
        // Dropbox settings live in DropboxPrefs; the sign-in is the one of the first Dropbox test.
        listCopyRenameDelete(StorageLocation.DROPBOX, "DropboxPrefs", () -> {
            addCloud(StorageLocation.DROPBOX);
            Auth.completeSignIn("dropbox-token");
            leaveAndReturn();
        });
    }

    /** Google Drive asks for the accounts permission first, and lists once it is granted. */
    @Test
    public void googleDriveOnTheReplacement() throws Exception {
        // A device account with a Drive token is added, then the account permission is answered.
        listCopyRenameDelete(StorageLocation.GOOGLEDRIVE, "GoogleDrivePrefs", () -> {
            addGoogleAccount();
            addCloud(StorageLocation.GOOGLEDRIVE);
            TestApp.waitFor(() -> activity.getCurrentFragment() instanceof GoogleDriveBrowseFragment);
            // The permission request the app made last, which must ask only for GET_ACCOUNTS.
            org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS), Arrays.asList(asked.requestedPermissions));
            // Granted in the shadow application first, then reported to the activity, as the
            // system would.
            shadowOf(TestApp.app()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
            // Four seconds of main-looper time let the app act on the grant.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        });
    }

    @Test
    public void oneDriveOnTheReplacement() throws Exception {
        // OneDrive's token comes in the fragment of the redirect to its native client address.
        listCopyRenameDelete(StorageLocation.ONEDRIVE, "OneDrivePrefs", () -> {
            addCloud(StorageLocation.ONEDRIVE);
            redirect("https://login.microsoftonline.com/common/oauth2/nativeclient#access_token=od-token");
        });
    }

    /** Box's sign-in gives a code, which the replacement exchanges for a token. */
    @Test
    public void boxOnTheReplacement() throws Exception {
        listCopyRenameDelete(StorageLocation.BOX, "BoxPrefs", () -> {
            addCloud(StorageLocation.BOX);
            // The code comes as a query parameter; the local server exchanges it for a token.
            redirect("https://localhost/box?state&code=box-code");
            // The exchange runs off the click, so the Box fragment appears later.
            TestApp.waitFor(() -> activity.getCurrentFragment() instanceof BoxFragment);
        });
    }

    /** A sign-in page that shows the code in its title, without a redirect, signs in too. */
    @Test
    public void boxCodeInThePageTitleSignsIn() throws Exception {
        // An empty served folder is enough: only the sign-in is checked.
        cloud.CloudServer server = new cloud.CloudServer(Files.createTempDirectory("cloud").toFile());
        TestApp.app().getSharedPreferences("BoxPrefs", 0).edit().putString("server_0", server.start()).commit();
        try {
            addCloud(StorageLocation.BOX);
            AuthDialog auth = (AuthDialog) ShadowDialog.getLatestDialog();
            WebView web = find(auth.getWindow().getDecorView(), WebView.class);
            // The page title carries the code and no redirect happens.
            shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Success code=box-code");
            TestApp.waitFor(() -> activity.getCurrentFragment() instanceof BoxFragment);
            // The sign-in dialog closes once the code is taken from the title.
            assertFalse(auth.isShowing());
        } finally {
            server.stop();
        }
    }

    /** A Box code that its server does not exchange (Box is refused here) ends in the failure message, saving nothing. */
    @Test
    public void boxCodeNotExchangedFails() {
        // No server is set for Box, so the code exchange goes through the closed proxy.
        addCloud(StorageLocation.BOX);
        redirect("https://localhost/box?code=box-code");
        // Waits for the connection-failed message for Box.
        TestApp.waitFor(() -> failed(StorageLocation.BOX).equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog
        // No account is saved.
        assertTrue(CloudFileOps.listAccounts(activity).isEmpty());
    }
}
