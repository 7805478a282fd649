package com.velvatra.esfile.fileexplorer;

import static com.velvatra.esfile.fileexplorer.TestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Looper;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.browser.ServerFragment;
import com.velvatra.esfile.fileexplorer.navigation.NavigationListener;
import com.velvatra.esfile.fileexplorer.network.NetworkMonitor;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.service.FtpServerService;
import com.velvatra.esfile.fileexplorer.service.HttpServerService;
import com.velvatra.esfile.fileexplorer.service.ServerPrefs;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * Set by startMain in each test, directly or through openServerScreen; the helpers read the
     * window, dialogs and fragments from it.
     */
    private MainActivity activity;

    @Before
    public void bindRealServices() {
        // Robolectric then creates bound services and calls onBind/onUnbind as Android does
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void plainBinding() {
        // Cleared after each test so the property does not carry over to other test classes in the
        // same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * Copies the stream through an 8 KB buffer until read reports the end of the stream, then
     * returns every byte read.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Only opens the connection object; the request, with the optional header, is sent when the
     * caller asks for the response code or the stream.
     */
    private static HttpURLConnection get(Uri uri, String header, String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        if (header != null) {
            c.setRequestProperty(header, value);
        }
        return c;
    }

    /**
     * Returns -1 when the list view, its adapter or the name is missing, so it can be polled
     * inside waitFor.
     */
    private static int position(FileListFragment f, String name) {
        ListAdapter list = f.getListView() == null ? null : f.getListView().getAdapter();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (((FileItem) list.getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** A browser for http addresses of HTML and text files (exported: the resolver keeps only those). */
    private static void installBrowser() throws Exception {
        // Registering both the activity and the filter lets the package manager resolve
        // ACTION_VIEW of an http URI with these types to this component, which the tests then read
        // as the started activity's package.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        ActivityInfo info = new ActivityInfo();
        info.packageName = browser.getPackageName();
        info.name = browser.getClassName();
        info.exported = true;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = browser.getPackageName();
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("text/html");
        filter.addDataType("text/plain");
        shadowOf(TestApp.app().getPackageManager()).addOrUpdateActivity(info);
        shadowOf(TestApp.app().getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void htmlFileOpensInBrowserThroughHttpServerWithRangesAndEtag() throws Exception {
        // Each byte is its index cast to byte, wrapping every 256, so a range served from the
        // wrong offset shows up in the content.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(new File(TestApp.mainStorage(), "page.html").toPath(), data);
        installBrowser();
        activity = TestApp.startMain();
        tapOnGrid(StorageLocation.MAINSTORAGE);
        FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        TestApp.waitFor(() -> f.getContextFile() != null && f.getListView().getAdapter().getCount() > 0);
        f.getListView().performItemClick(null, position(f, "page.html"), 0);
        TestApp.idle();
        // The click started ACTION_VIEW, resolved to the installed browser, with a loopback http
        // URI served by the app's HTTP server.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.browser", view.getComponent().getPackageName());
        Uri uri = view.getData();
        assertEquals("127.0.0.1", uri.getHost());

        HttpURLConnection c = get(uri, null, null);
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(data, read(c.getInputStream()));
        String etag = c.getHeaderField("ETag");

        // The range 10-19 is inclusive, 10 bytes, which matches copyOfRange(data, 10, 20) with its
        // exclusive end.
        c = get(uri, "Range", "bytes=10-19");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 10-19/3000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), read(c.getInputStream()));

        // The ETag from the first response gives 304; a range starting at 5000, past 3000 bytes,
        // gives 416; an unknown name gives 404; dropping "/page.html" leaves the folder's path,
        // which gives 403.
        assertEquals(304, get(uri, "If-None-Match", etag).getResponseCode());
        assertEquals(416, get(uri, "Range", "bytes=5000-").getResponseCode());
        assertEquals(404, get(Uri.parse(uri.toString().replace("page.html", "nope.html")), null, null).getResponseCode());
        assertEquals(403, get(Uri.parse(uri.toString().replace("/page.html", "")), null, null).getResponseCode());
        // while clients are connected the HTTP service keeps the app running
        assertEquals(HttpServerService.class.getName(),
                shadowOf(TestApp.app()).getNextStartedService().getComponent().getClassName());
    }

    /** Wi-Fi connected with the loopback address: the server screen offers its start step. */
    private ServerFragment openServer() throws Exception {
        wifiOnLoopback();
        return openServerScreen();
    }

    private static void wifiOnLoopback() throws Exception {
        WifiManager wifi = (WifiManager) TestApp.app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    private ServerFragment openServerScreen() {
        activity = TestApp.startMain();
        tapOnGrid(StorageLocation.SERVER);
        return (ServerFragment) activity.getCurrentFragment();
    }

    /**
     * Clicks the first home grid tile whose location type equals type; the test fails if no tile
     * has it.
     */
    private void tapOnGrid(StorageLocation type) {
        GridView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i)).getType() == type) {
                grid.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no " + type + " on the home grid");
    }

    /**
     * Unchecking random passcode makes the typed passcode and port the ones used at start.
     */
    private static void fixedSettings(View v, int port, String passcode) {
        ((CheckBox) v.findViewById(R.id.random_passcode)).setChecked(false);
        ((EditText) v.findViewById(R.id.port)).setText(String.valueOf(port));
        ((EditText) v.findViewById(R.id.passcode_edit)).setText(passcode);
    }

    /**
     * Logs in with the passcode after a wrong one is refused; lists main storage (its names are
     * returned) and downloads a file.
     */
    private static List<String> useFtp(int port, String passcode) throws Exception {
        // The first login uses a passcode sure to differ from the right one ("111111" when it is
        // "000000", otherwise "000000") and must be refused; a fresh client then logs in with the
        // right one.
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", port);
        assertFalse(ftp.login("me", passcode.equals("000000") ? "111111" : "000000"));
        ftp.disconnect();
        ftp = new FTPClient();
        ftp.connect("127.0.0.1", port);
        assertTrue(ftp.login("me", passcode));
        // Passive mode makes the client open the data connections; binary type keeps the
        // downloaded bytes unchanged.
        ftp.enterLocalPassiveMode();
        List<String> names = new ArrayList<>();
        for (FTPFile f : ftp.listFiles()) {
            names.add(f.getName());
        }
        assertTrue(names.contains("f.txt"));
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("f.txt", got));
        assertEquals("hello ftp", got.toString("UTF-8"));
        ftp.logout();
        ftp.disconnect();
        return names;
    }

    private boolean screenKeptOn() {
        // Tests the FLAG_KEEP_SCREEN_ON bit of the activity window's flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void ftpServerWithFixedPasscodeServesMainStorageAndStopsAfterConfirm() throws Exception {
        TestApp.write(TestApp.mainStorage(), "f.txt", "hello ftp");
        TestApp.write(TestApp.mainStorage(), ".secret", "s");
        ServerFragment server = openServer();
        View v = server.getView();
        assertTrue(v.findViewById(R.id.start_service).isShown());
        int port;
        // A ServerSocket on port 0 gets a free port from the system; it is closed at once so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        fixedSettings(v, port, "123456");
        v.findViewById(R.id.start_service).performClick();
        TestApp.waitFor(FtpServerService::isRunning);
        assertEquals("ftp://127.0.0.1:" + port, text(v, R.id.ip_address));
        assertEquals("123456", text(v, R.id.passcode));
        assertTrue(v.findViewById(R.id.stop_service).isShown());
        assertTrue(screenKeptOn());
        // published for discovery under the device's name
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo published = new NsdServiceInfo();
        published.setServiceName(Build.MODEL);
        published.setServiceType("_ftp._tcp.");
        assertEquals(port, nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(published)).getPort());
        // show_hidden_files is not checked here, so .secret is not listed; the random-passcode
        // test checks it and does see the file.
        assertFalse(useFtp(port, "123456").contains(".secret"));

        v.findViewById(R.id.ip_address).performClick();
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ftp://127.0.0.1:" + port, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // back asks first; the server runs until the stop is confirmed
        activity.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(FtpServerService.isRunning());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> !FtpServerService.isRunning());
        assertFalse(screenKeptOn());
        // the settings stay for the next start
        assertEquals(port, ServerPrefs.getPort(activity));
        assertEquals("123456", ServerPrefs.getPasscode(activity));
    }

    @Test
    public void randomPasscodeServerShowsHiddenFilesAndStopsWithStopButton() throws Exception {
        TestApp.write(TestApp.mainStorage(), "f.txt", "hello ftp");
        TestApp.write(TestApp.mainStorage(), ".secret", "s");
        ServerFragment server = openServer();
        View v = server.getView();
        assertTrue(((CheckBox) v.findViewById(R.id.random_passcode)).isChecked());
        ((CheckBox) v.findViewById(R.id.show_hidden_files)).setChecked(true);
        v.findViewById(R.id.start_service).performClick();
        TestApp.waitFor(FtpServerService::isRunning);
        String passcode = text(v, R.id.passcode);
        // Six digits with a non-zero first digit.
        assertTrue(passcode, passcode.matches("[1-9][0-9]{5}"));
        String address = text(v, R.id.ip_address);
        // The port is the text after the last ':' of the shown address.
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        assertTrue(useFtp(port, passcode).contains(".secret"));
        v.findViewById(R.id.stop_service).performClick();
        TestApp.waitFor(() -> !FtpServerService.isRunning());
        assertTrue(v.findViewById(R.id.start_service).isShown());
    }

    @Test
    public void portInUseIsRefused() throws Exception {
        ServerFragment server = openServer();
        View v = server.getView();
        // The socket stays open while start is pressed, so the port is busy; a toast names the
        // port and the server does not start.
        try (ServerSocket taken = new ServerSocket(0)) {
            fixedSettings(v, taken.getLocalPort(), "123456");
            v.findViewById(R.id.start_service).performClick();
            TestApp.idle();
            assertEquals(activity.getString(R.string.port_in_use, taken.getLocalPort()), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(FtpServerService.isRunning());
        assertFalse(screenKeptOn());
    }

    /**
     * Sends the action with apState under the extra wifi_state and runs the main looper so the
     * screen's receivers update it before the asserts.
     */
    private static void broadcast(String action, int apState) {
        TestApp.app().sendBroadcast(new Intent(action).putExtra("wifi_state", apState));
        TestApp.idle();
    }

    @Test
    public void serverScreenFollowsWifiAndHotspotStateAndStopsWithoutNetwork() throws Exception {
        ServerFragment server = openServerScreen();
        View v = server.getView();
        // hotspot off (11) and no Wi-Fi address: the Wi-Fi step, no start
        broadcast("android.net.wifi.WIFI_AP_STATE_CHANGED", 11);
        assertTrue(v.findViewById(R.id.step_wifi).isShown());
        assertEquals(activity.getString(R.string.dialog_msg_not_connected), text(v, R.id.wifi_status));
        assertFalse(v.findViewById(R.id.start_service).isShown());
        // hotspot on (13)
        broadcast("android.net.wifi.WIFI_AP_STATE_CHANGED", 13);
        assertEquals(activity.getString(R.string.dialog_msg_hotspot_is_on), text(v, R.id.wifi_status));
        assertTrue(v.findViewById(R.id.start_service).isShown());
        broadcast("android.net.wifi.WIFI_AP_STATE_CHANGED", 11);
        assertFalse(v.findViewById(R.id.start_service).isShown());
        // Wi-Fi connected
        wifiOnLoopback();
        broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION, 0);
        assertTrue(v.findViewById(R.id.start_service).isShown());
        // losing every network stops a running server
        v.findViewById(R.id.start_service).performClick();
        TestApp.waitFor(FtpServerService::isRunning);
        WifiManager wifi = (WifiManager) TestApp.app().getSystemService(Context.WIFI_SERVICE);
        // An empty WifiInfo has no address; with the hotspot also off, no network is left, so the
        // running server stops and the Wi-Fi step returns.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION, 0);
        TestApp.waitFor(() -> !FtpServerService.isRunning());
        assertTrue(v.findViewById(R.id.step_wifi).isShown());
    }

    /** What the network would tell discovery: a server found, then resolved on loopback. */
    private static NsdServiceInfo announce(ShadowNsdManager nsd, NsdManager.DiscoveryListener discovery,
            String name, int port) throws Exception {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType("_ftp._tcp.");
        discovery.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType("_ftp._tcp.");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(port);
        resolved.setAttribute("id", name + "-id");
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        TestApp.idle();
        return found;
    }

    /**
     * Kept as fields so finally can unbind the service with the same intent it was bound with.
     */
    private FtpServerService otherDevice;
    private Intent otherBind;

    /** The other device's FTP server (password 654321), on loopback; returns its port. */
    private int startOtherDevice() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The intent's extras set the port and password; onBind is called directly with it, and
        // later logins on that port depend on the server it brings up.
        otherBind = new Intent(TestApp.app(), FtpServerService.class)
                .putExtra(FtpServerService.EXTRA_PORT_NUMBER, port).putExtra(FtpServerService.EXTRA_PASSWORD, "654321");
        otherDevice = Robolectric.buildService(FtpServerService.class, otherBind).create().get();
        otherDevice.onBind(otherBind);
        return port;
    }

    @Test
    public void discoveredServerIsListedAndOpensAfterPassword() throws Exception {
        TestApp.write(TestApp.mainStorage(), "f.txt", "hello ftp");
        int port = startOtherDevice();
        installBrowser();
        try {
            View v = openServer().getView();
            // discovery runs on the device's network (Robolectric's NsdManager: nothing leaves the
            // machine); servers found are listed, and dropped when lost
            ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
            // The first discovery listener registered for the FTP type, which belongs to the
            // server screen just opened.
            NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_ftp._tcp.").get(0);
            announce(nsd, discovery, "Desk", port);
            // Laptop is announced on port 2121, where no server is started; it is only used to
            // check that lost servers are dropped.
            NsdServiceInfo laptop = announce(nsd, discovery, "Laptop", 2121);
            RecyclerView devices = v.findViewById(R.id.device_list);
            assertEquals(2, devices.getAdapter().getItemCount());
            discovery.onServiceLost(laptop);
            TestApp.idle();
            assertEquals(1, devices.getAdapter().getItemCount());
            // Measuring and laying out the RecyclerView creates the view holder for position 0 so
            // it can be clicked.
            devices.measure(0, 0);
            devices.layout(0, 0, 1000, 300);
            devices.findViewHolderForAdapterPosition(0).itemView.performClick();
            TestApp.idle();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ask.findViewById(R.id.password_edit)).setText("654321");
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestApp.idle();
            // the device's FTP account is saved and opened: it lists the other device's main storage
            FileListFragment ftp = (FileListFragment) activity.getCurrentFragment();
            assertEquals(StorageLocation.FTP, ftp.getLocation());
            TestApp.waitFor(() -> position(ftp, "f.txt") >= 0);
            // a remote file opens in another app through the app's HTTP server
            ftp.getListView().performItemClick(null, position(ftp, "f.txt"), 0);
            TestApp.idle();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals("org.example.browser", view.getComponent().getPackageName());
            assertEquals("127.0.0.1", view.getData().getHost());
            // The FTP file is fetched through the loopback HTTP URI given to the browser, and its
            // content must match.
            assertEquals("hello ftp", new String(read(get(view.getData(), null, null).getInputStream()), "UTF-8"));

            // back on the server screen the saved account is found: a tap opens it without asking
            activity.onBackPressed();
            TestApp.idle();
            v = ((ServerFragment) activity.getCurrentFragment()).getView();
            // Back reopens the server screen, which starts a new discovery; the last listener
            // registered is the new screen's, so Desk is announced to it.
            List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners("_ftp._tcp.");
            announce(nsd, listeners.get(listeners.size() - 1), "Desk", port);
            devices = v.findViewById(R.id.device_list);
            // a second later: the device's click listener drops taps coming sooner
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            devices.measure(0, 0);
            devices.layout(0, 0, 1000, 300);
            devices.findViewHolderForAdapterPosition(0).itemView.performClick();
            TestApp.idle();
            // No new dialog was shown: the latest dialog is still the old, closed password prompt,
            // and the FTP list opened directly.
            assertFalse(ask.isShowing());
            assertSame(ask, ShadowDialog.getLatestDialog());
            assertEquals(StorageLocation.FTP, ((FileListFragment) activity.getCurrentFragment()).getLocation());
        } finally {
            otherDevice.onUnbind(otherBind);
        }
    }

    @Test
    public void connectivityChangeNotifiesNetworkListeners() {
        TestApp.startMain();
        // A one-element array so the anonymous listener can change the count.
        final int[] told = {0};
        NetworkMonitor.getInstance().addListener(new NavigationListener() {
            @Override
            public String getName() {
                return "test";
            }

            @Override
            public void onNetworkChanged() {
                told[0]++;
            }
        });
        ConnectivityManager cm = (ConnectivityManager) TestApp.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to connected Wi-Fi, then the connectivity broadcast is sent;
        // the listener should be told exactly once and the monitor should report connected.
        // Clearing the active network then makes it report not connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestApp.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        assertEquals(1, told[0]);
        assertTrue(NetworkMonitor.getInstance().isConnected());
        shadowOf(cm).setActiveNetworkInfo(null);
        TestApp.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.idle();
        assertFalse(NetworkMonitor.getInstance().isConnected());
    }

    /** Taps the first discovered device (a second after the last tap) and answers the password it asks. */
    private void tapDeviceAndAnswer(String password) {
        // Waits one second first, because the device's click listener drops taps that come sooner
        // after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView devices = activity.getCurrentFragment().getView().findViewById(R.id.device_list);
        devices.measure(0, 0);
        devices.layout(0, 0, 1000, 300);
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestApp.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.password_edit)).setText(password);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    @Test
    public void refusedDevicePasswordIsAskedAgainAndTheRightOneOpens() throws Exception {
        TestApp.write(TestApp.mainStorage(), "g.txt", "hello");
        int port = startOtherDevice();
        try {
            openServer();
            ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
            announce(nsd, nsd.getDiscoveryListeners("_ftp._tcp.").get(0), "Den", port);
            // A wrong password makes the server refuse the login with FTP reply 530 (not logged
            // in); the app shows it in a toast and goes back to the server screen.
            tapDeviceAndAnswer("111111");
            // refused (530): the message is shown and the device's screen closes
            TestApp.waitFor(() -> activity.getCurrentFragment() instanceof ServerFragment);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("530"));
            // The screen opened again after the refusal, so the device is announced to the newest
            // listener before the right password is tried.
            List<NsdManager.DiscoveryListener> listeners = nsd.getDiscoveryListeners("_ftp._tcp.");
            announce(nsd, listeners.get(listeners.size() - 1), "Den", port);
            tapDeviceAndAnswer("654321");
            FileListFragment ftp = (FileListFragment) activity.getCurrentFragment();
            assertEquals(StorageLocation.FTP, ftp.getLocation());
            TestApp.waitFor(() -> position(ftp, "g.txt") >= 0);
        } finally {
            otherDevice.onUnbind(otherBind);
        }
    }
}
