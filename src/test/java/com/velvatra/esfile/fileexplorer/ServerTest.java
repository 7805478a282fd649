package com.velvatra.esfile.fileexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.browser.ServerFragment;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.service.FtpServerService;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private MainActivity activity;

    @Before
    public void bindRealServices() {
        // Robolectric then creates bound services and calls onBind/onUnbind as Android does
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @After
    public void plainBinding() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static HttpURLConnection get(Uri uri, String header, String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
        if (header != null) {
            c.setRequestProperty(header, value);
        }
        return c;
    }

    @Test
    public void httpServerServesMainStorageFileWithRangesAndEtag() throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        File file = new File(TestApp.mainStorage(), "page.html");
        Files.write(file.toPath(), data);
        activity = TestApp.startMain();
        // the address "open with" hands to other apps for an HTML file
        Uri uri = FileIntents.getHttpUri(activity, file);
        System.out.println("URI " + uri);
        assertEquals("127.0.0.1", uri.getHost());

        HttpURLConnection c = get(uri, null, null);
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(data, read(c.getInputStream()));
        String etag = c.getHeaderField("ETag");

        c = get(uri, "Range", "bytes=10-19");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 10-19/3000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), read(c.getInputStream()));

        assertEquals(304, get(uri, "If-None-Match", etag).getResponseCode());
        assertEquals(416, get(uri, "Range", "bytes=5000-").getResponseCode());
        assertEquals(404, get(Uri.parse(uri.toString().replace("page.html", "nope.html")), null, null).getResponseCode());
    }

    @Test
    public void explore() throws Exception {
        File file = TestApp.write(TestApp.mainStorage(), "page.html", "<html>hi</html>");
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addDataType("text/html");
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Browse");
        shadowOf(TestApp.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(TestApp.app().getPackageManager()).addIntentFilterForActivity(browser, filter);
        activity = TestApp.startMain();
        GridView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i)).getType() == StorageLocation.MAINSTORAGE) {
                grid.performItemClick(null, i, i);
            }
        }
        com.velvatra.esfile.fileexplorer.browser.FileListFragment f = (com.velvatra.esfile.fileexplorer.browser.FileListFragment) activity.getCurrentFragment();
        TestApp.waitFor(() -> f.getContextFile() != null && f.getListView().getAdapter().getCount() > 0);
        android.widget.ListView list = f.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.velvatra.esfile.fileexplorer.remote.FileItem) list.getAdapter().getItem(i)).getName().equals("page.html")) list.performItemClick(null, i, i);
        }
        for (int k = 0; k < 20; k++) { TestApp.idle(); Thread.sleep(50); }
        System.out.println("FRAGS " + activity.getSupportFragmentManager().getFragments() + " n=" + list.getAdapter().getCount() + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        System.out.println("DIALOG " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        System.out.println("INTENT " + shadowOf(activity).getNextStartedActivity());
    }

    /** Wi-Fi connected with the loopback address: the server screen offers its start step. */
    private ServerFragment openServer() throws Exception {
        WifiManager wifi = (WifiManager) TestApp.app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("\"Home\"");
        shadowOf(wifi).setConnectionInfo(info);
        activity = TestApp.startMain();
        GridView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((com.velvatra.esfile.fileexplorer.remote.StorageLocation) grid.getAdapter().getItem(i)).getType() == StorageLocation.SERVER) {
                grid.performItemClick(null, i, i);
                TestApp.idle();
                return (ServerFragment) activity.getCurrentFragment();
            }
        }
        throw new AssertionError("no server on the home grid");
    }

    private static void fixedSettings(View v, int port, String passcode) {
        ((CheckBox) v.findViewById(R.id.random_passcode)).setChecked(false);
        ((EditText) v.findViewById(R.id.port)).setText(String.valueOf(port));
        ((EditText) v.findViewById(R.id.passcode_edit)).setText(passcode);
    }

    @Test
    public void ftpServerFromServerScreenServesMainStorage() throws Exception {
        TestApp.write(TestApp.mainStorage(), "f.txt", "hello ftp");
        ServerFragment server = openServer();
        View v = server.getView();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        fixedSettings(v, port, "123456");
        v.findViewById(R.id.start_service).performClick();
        TestApp.waitFor(FtpServerService::isRunning);
        assertEquals("ftp://127.0.0.1:" + port, ((TextView) v.findViewById(R.id.ip_address)).getText().toString());
        assertEquals("123456", ((TextView) v.findViewById(R.id.passcode)).getText().toString());

        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", port);
        assertFalse(ftp.login("me", "000000"));
        ftp.disconnect();
        ftp = new FTPClient();
        ftp.connect("127.0.0.1", port);
        assertTrue(ftp.login("me", "123456"));
        ftp.enterLocalPassiveMode();
        boolean listed = false;
        for (FTPFile f : ftp.listFiles()) {
            listed |= f.getName().equals("f.txt");
        }
        assertTrue(listed);
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("f.txt", got));
        assertEquals("hello ftp", got.toString("UTF-8"));
        ftp.logout();
        ftp.disconnect();

        v.findViewById(R.id.stop_service).performClick();
        TestApp.waitFor(() -> !FtpServerService.isRunning());
    }

    @Test
    public void portInUseIsRefused() throws Exception {
        ServerFragment server = openServer();
        View v = server.getView();
        try (ServerSocket taken = new ServerSocket(0)) {
            fixedSettings(v, taken.getLocalPort(), "123456");
            v.findViewById(R.id.start_service).performClick();
            TestApp.idle();
            assertEquals(activity.getString(R.string.port_in_use, taken.getLocalPort()), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(FtpServerService.isRunning());
    }
}
