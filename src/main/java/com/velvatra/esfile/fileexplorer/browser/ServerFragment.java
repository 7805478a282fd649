/*
 * Runs a screen that starts and stops a local FTP server and, when AppSettings enables discovery,
 * lists nearby devices that can be opened as remote storage. updateUi reads Wi-Fi, hotspot and
 * Ethernet state to pick one of three modes, and the Wi-Fi receiver, service callbacks and
 * lifecycle hooks all lead back into it. The start button turns the typed or random port and
 * passcode into fields, saves them through ServerPrefs and binds FtpServerService. Binding
 * publishes the server through ServerManager and unbinding withdraws it. Discovered devices go
 * into one list that the adapter reads, and tapping one opens a saved session or asks for a
 * password.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.cache.DensityBitmapCache;
import com.velvatra.esfile.fileexplorer.dialog.ConfirmOnceListener;
import com.velvatra.esfile.fileexplorer.dialog.PasswordInputDialog;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.local.FileRecord;
import com.velvatra.esfile.fileexplorer.network.NetworkMonitor;
import com.velvatra.esfile.fileexplorer.network.WifiApManager;
import com.velvatra.esfile.fileexplorer.network.WifiApState;
import com.velvatra.esfile.fileexplorer.remote.FtpSession;
import com.velvatra.esfile.fileexplorer.service.FtpServerService;
import com.velvatra.esfile.fileexplorer.service.RemoteDevice;
import com.velvatra.esfile.fileexplorer.service.ServerManager;
import com.velvatra.esfile.fileexplorer.service.ServerPrefs;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.widget.OnItemClickListener;
import com.velvatra.esfile.fileexplorer.widget.RefreshProgressBar;
import com.velvatra.esfile.fileexplorer.widget.TransferDeviceAdapter;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import util.check.Preconditions;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implements PasswordListener so the password dialog opened for a discovered device reports back
 * through onPasswordEntered.
 */
public class ServerFragment extends BaseFileFragment implements
        PasswordInputDialog.PasswordListener{

    /**
     * Application context taken in onAttach; onCreate and the receiver registration use it, so
     * onAttach has to run first, as the fragment lifecycle orders it.
     */
    private Context context;
    /**
     * Main-looper handler used here only to time out a manual scan through refreshRunnable.
     */
    private Handler handler;

    private TextView passcodeText;
    private EditText portEdit;
    private EditText passcodeEdit;
    private View passcodeLayout;
    private View addressStepView;
    private View wifiStepView;
    private RefreshProgressBar progressBar;

    private TransferDeviceAdapter deviceAdapter;
    /**
     * Device whose password dialog is open; onPasswordEntered reads it, and it is not cleared
     * afterwards.
     */
    private RemoteDevice selected;

    private View portStepView;
    private TextView wifiStatusText;
    private RecyclerView deviceList;
    private CheckBox showHiddenCheck;
    private CheckBox randomPasscodeCheck;
    private View startButton;
    private View turnOnWifiButton;

    private View passcodeContainer;

    /**
     * Created only when server discovery is enabled, so every use checks it for null.
     */
    private ServerManager serverManager;
    private WifiManager wifiManager;

    /**
     * Service instance taken from the binder in onServiceConnected and cleared again by
     * unbindFtpService.
     */
    private FtpServerService ftpServer;
    /**
     * True between onServiceConnected and unbindFtpService; while it is true the start button does
     * nothing.
     */
    private boolean serviceBound;

    /**
     * Non-null from the moment binding is requested until unbind, so it also keeps startServer
     * from binding twice.
     */
    private ServiceConnection serviceConnection;
    private TextView ipAddressText;

    /**
     * True while a manual scan shows the progress bar; setSelectionMode sets it and stopScanning
     * clears it.
     */
    private boolean scanning;

    private BroadcastReceiver wifiApReceiver;
    private WifiApManager wifiApManager;
    /**
     * Hotspot state read once in onCreate, then kept current by the receiver's AP-state
     * broadcasts.
     */
    private WifiApState wifiApState;

    /**
     * Address, port and passcode handed to the service as extras and shown on screen; updateUi
     * rewrites ipAddress on every call.
     */
    private String ipAddress;
    private String passcode;
    private int port;

    // 1: not connected, 2: waiting for devices, 3: server running
    private int mode = 1;

    /**
     * The same list instance is given to TransferDeviceAdapter, so every change here must be
     * followed by refreshDeviceList to redraw.
     */
    private final List<RemoteDevice> devices = Collections.synchronizedList(new ArrayList<RemoteDevice>());

    /**
     * Posted 30 seconds after a scan starts, so a scan that finds nothing still ends and hides the
     * progress bar.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            stopScanning();
        }
    };

    /**
     * Receives discovery results from ServerManager; startDiscovery passes this listener in.
     */
    ServerManager.ServerManagerListener mng = new ServerManager.ServerManagerListener() {

        @Override
        public void onDeviceAdded(RemoteDevice device) {
            // The first reported device ends the manual scan, even when that device is already
            // listed.
            stopScanning();
            // Duplicates are skipped by RemoteDevice equality, so a device announced twice appears
            // once.
            if (!devices.contains(device)) {
                devices.add(device);
                refreshDeviceList();
            }
        }

        @Override
        public void onDeviceRemoved(String id) {

            boolean removed = false;
            Iterator<RemoteDevice> i = devices.iterator();

            // A null id removes nothing and leaves the list untouched.
            if (id == null) {
                return;
            }

            // Every entry with a matching id is removed, not just the first, and the list is
            // redrawn only if something was removed.
            while (i.hasNext()) {
                RemoteDevice device = i.next();
                if (id.equals(device.getId())) {
                    i.remove();
                    removed = true;
                }
            }

            if (removed) {
                refreshDeviceList();
            }
        }
    };

    /**
     * Modes 2 and 3 both have a network, so discovery is wanted in either.
     */
    private boolean isServerMode() {
        return (mode == 2) || (mode == 3);
    }

    /**
     * Serves as the manual scan trigger: the flag argument is ignored, the UI is refreshed, and a
     * scan starts only if none is running.
     */
    @Override
    public void setSelectionMode(boolean selectionMode) {
        updateUi();
        if (!scanning) {
            scanning = true;
            progressBar.setVisibility(View.VISIBLE);
            refreshServiceState();
            // Any earlier timeout is cancelled first so only one is pending.
            handler.removeCallbacks(refreshRunnable);
            // stop scanning after 30 seconds
            handler.postDelayed(refreshRunnable, 30000L);
        }
    }

    /**
     * Has a side effect: while the server runs it opens the stop dialog and returns true, which
     * onKeyDown uses to consume Back.
     */
    @Override
    public boolean isSelectionEnabled() {
        if (FtpServerService.isRunning()) {
            confirmStop();
            return true;
        } else {
            return false;
        }
    }

    /** Back while the server runs asks to stop it (isSelectionEnabled) and stays here. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && isSelectionEnabled();
    }

    /**
     * Repeated calls return at once because of the scanning flag; the pending timeout is cancelled
     * along with the scan.
     */
    public void stopScanning() {
        if (!scanning) {
            return;
        }
        scanning = false;
        progressBar.setVisibility(View.GONE);
        handler.removeCallbacks(refreshRunnable);
        if (AppSettings.isServerDiscoveryEnabled()) {
            if (serverManager != null) {
                serverManager.stopScan();
            }
        }
    }

    @Override
    public void doPaste() {
    }

    @Override
    public boolean hasSelection() {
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

    @Override
    public void onPrepareOptionsMenu(android.view.Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.menu_scan);
        if (item == null) {
            return;
        }

        // The scan item is hidden when discovery is off or the manager was never created.
        if (!AppSettings.isServerDiscoveryEnabled() || serverManager == null) {
            item.setVisible(false);
            return;
        }

        // Shown only in mode 2; updateUi calls invalidateOptionsMenu, so this reruns after each
        // mode change.
        if (mode == 2) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Uses the context assigned in onAttach.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        wifiApManager = new WifiApManager(getContext());
        wifiApState = wifiApManager.getApState();

        if (AppSettings.isServerDiscoveryEnabled()) {
            serverManager = new ServerManager(context);
        }

        // Registered here and unregistered in onDestroy, so the receiver spans the fragment's
        // whole life, not only its view.
        registerWifiReceiver();
    }

    private String getHotspotIp() {
        return wifiApManager.getHotspotAddress();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateMenu(inflater, menu, R.menu.list_server);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_scan:
                // The scan menu item reuses setSelectionMode as its scan trigger.
                setSelectionMode(false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root
        // view.
        return inflater.inflate(R.layout.fragment_server, null);
    }

    /**
     * Binds rather than just starting the service; BIND_AUTO_CREATE creates it if needed, and
     * onServiceConnected then sets the listener and publishes the server.
     */
    private void startServer() {

        if (serviceConnection != null) {
            return;
        }

        Intent intent = new Intent(getActivity(), FtpServerService.class);

        // The extras carry the values onStartClicked just chose, so that method must set them
        // before calling here.
        intent.putExtra("extra_ip_address", ipAddress);
        intent.putExtra("extra_port_number", port);
        intent.putExtra("extra_password", passcode);

        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ServerFragment.this.ftpServer = ((FtpServerService.FtpServiceBinder) binder).getService();
                // The hidden-file option comes from the checkbox at connect time, not from the
                // saved preference.
                ServerFragment.this.ftpServer.setShowHiddenFiles(showHiddenCheck.isChecked());
                ServerFragment.this.ftpServer.setListener(new FtpServerService.FtpServiceListener() {

                    @Override
                    public void onMessage(final String desc) {
                        // Service callbacks can arrive after the fragment is detached; with no
                        // activity they are dropped, otherwise the work is moved to the UI thread
                        // before any widget is touched.
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() instanceof MainActivity) {
                                    ((MainActivity)getActivity()).showMessage(desc);
                                }
                            }
                        });
                    }

                    @Override
                    public void onStopped() {

                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUi();
                            }
                        });
                    }

                    @Override
                    public void onStarted() {

                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUi();
                            }
                        });
                    }
                });

                // Marking bound publishes the server through sendServerStart; updateUi then shows
                // mode 3 if the service reports running.
                setServiceBound(true);
                updateUi();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the connection still in use reacts, and unbindFtpService clears both
                // checked fields, so this runs at most once per connection.
                if (serviceBound && serviceConnection == this) {
                    unbindFtpService();
                }
            }
        };

        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerWifiReceiver in onCreate.
        context.unregisterReceiver(wifiApReceiver);
        // Stopping here also withdraws the published server and clears keep-screen-on.
        stopServer();
        stopScanning();
    }

    public void showStopDialog() {
        confirmStop();
    }

    /**
     * Hiding stops discovery and any scan and empties the list; showing again restarts discovery
     * only when a network is present.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            resetService(null);
        } else {
            if (isServerMode()) {
                startDiscovery();
            }
        }
    }

    /**
     * Requires a live connection, so callers check serviceConnection first. It unbinds, clears
     * both fields, withdraws the published server through setServiceBound, then refreshes the UI.
     */
    private void unbindFtpService() {
        Preconditions.checkNotNull(serviceConnection);
        context.unbindService(serviceConnection);

        serviceConnection = null;
        ftpServer = null;

        setServiceBound(false);
        updateUi();
    }

    private void stopDiscoveryService() {
        if (AppSettings.isServerDiscoveryEnabled()) {
            if (serverManager != null) {
                serverManager.unpublishServer();
            }
        }
    }

    /**
     * Ties the bound flag to publishing, so the server is announced exactly while the service is
     * bound.
     */
    private void setServiceBound(boolean bound) {
        serviceBound = bound;
        if (bound) {
            sendServerStart();
        } else {
            stopDiscoveryService();
        }
    }

    /**
     * Accepts 1 through 65534 and then asks DisplayUtils whether the port is free; 0 or 65535 are
     * refused before that check.
     */
    private boolean isValidPort(int port) {
        if (port <= 0) {
            return false;
        }
        if (port > 65534) {
            return false;
        }
        return DisplayUtils.isPortAvailable(port);
    }

    /**
     * Keeps the saved port while it passes isValidPort; otherwise finds a free one and saves it so
     * the next start reuses it.
     */
    private int choosePort(Context context) {
        int port = ServerPrefs.getPort(context);

        if (!isValidPort(port)) {
            port = DisplayUtils.findFreePort();
            ServerPrefs.setPort(getActivity(), port);
        }

        return port;
    }

    /**
     * Writes only when the value differs from the stored one.
     */
    private void savePort() {
        if (ServerPrefs.getPort(requireContext()) != port) {
            ServerPrefs.setPort(requireContext(), port);
        }
    }

    /**
     * nextInt(899999) yields 0 to 899998, so the result runs from 100000 to 999998 and always has
     * six digits.
     */
    public static String generateRandomPasscode() {
        SecureRandom generator = new SecureRandom();
        return String.valueOf(generator.nextInt(899999) + 100000);
    }

    /**
     * Random mode is stored as a null passcode; loadSavedSettings reads null back as random mode
     * switched on.
     */
    private void savePasscode() {
        if (!randomPasscodeCheck.isChecked()) {
            ServerPrefs.setPasscode(getActivity(), passcode);
        } else {
            ServerPrefs.setPasscode(getActivity(), null);
        }
    }

    /**
     * The port is restored only together with a saved passcode; in random mode the field stays
     * empty and choosePort supplies a port at start. The checkbox listener is attached before this
     * runs, so setChecked here fires it whenever the state changes.
     */
    private void loadSavedSettings() {

        passcode = ServerPrefs.getPasscode(getActivity());
        if (passcode == null) {
            randomPasscodeCheck.setChecked(true);
        } else {
            randomPasscodeCheck.setChecked(false);
            passcodeEdit.setText(passcode);

            int port = ServerPrefs.getPort(getActivity());
            if (port > 0) {
                this.port = port;
                portEdit.setText(String.valueOf(port));
            }
        }

        boolean sh = ServerPrefs.getShowHiddenFiles(getActivity());
        showHiddenCheck.setChecked(sh);
    }

    private void saveHiddenFilesOption() {
        boolean ch = showHiddenCheck.isChecked();
        ServerPrefs.setShowHiddenFiles(getActivity(), ch);
    }

    /**
     * OK calls finishSelf with this tag; Cancel only dismisses the dialog.
     */
    private void confirmStop() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_title_confirm);
        builder.setMessage(R.string.dialog_msg_service_stop);
        builder.setPositiveButton(android.R.string.ok, new ConfirmOnceListener() {

            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                finishSelf("ftp_server_dialog");
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * If discovery is already running it is stopped first and restarted from the stop callback, so
     * the list is rebuilt from scratch; passing a callback also leaves the scan flag and progress
     * bar on.
     */
    private void refreshServiceState() {
        if (AppSettings.isServerDiscoveryEnabled()) {
            if (serverManager == null) {
                return;
            }
            if (!serverManager.isDiscovering()) {
                startDiscovery();
            } else {
                resetService(new ServerManager.StopCallback() {
                    @Override
                    public void onStopped() {
                        startDiscovery();
                    }
                });
            }
        }
    }

    private void startDiscovery() {
        if (AppSettings.isServerDiscoveryEnabled()) {
            if (serverManager == null) {
                return;
            }
            if (serverManager.isDiscovering()) {
                return;
            }
            // Clearing before starting drops devices found in an earlier run.
            devices.clear();
            refreshDeviceList();
            serverManager.startDiscovery(mng);
        }
    }

    /**
     * Without a callback this is a full stop that also ends a manual scan; with one, the scan
     * stays on because discovery is about to restart.
     */
    private void resetService(ServerManager.StopCallback callback) {
        if (callback == null) {
            stopScanning();
        }
        if (AppSettings.isServerDiscoveryEnabled()) {
            if (serverManager != null) {
                serverManager.stopDiscovery(callback);
                devices.clear();
                refreshDeviceList();
            }
        }
    }

    private void refreshDeviceList() {
        deviceAdapter.notifyDataSetChanged();
        updateDeviceListVisibility();
    }

    /**
     * A server started with an empty passcode is not announced through ServerManager.
     */
    private void sendServerStart() {
        if (TextUtils.isEmpty(passcode)) {
            return;
        }
        if (AppSettings.isServerDiscoveryEnabled()) {
            if (serverManager == null) {
                return;
            }
            serverManager.publishServer(ipAddress, port);
        }
    }

    private void showDevicePasswordDialog(RemoteDevice device) {
        if (getContext() == null) {
            return;
        }
        // Remembered so onPasswordEntered knows which device the new session is for.
        selected = device;

        PasswordInputDialog dialog = PasswordInputDialog.newInstance(this, device.getName());
        DisplayUtils.showDialog(getParentFragmentManager(), dialog, "password", true);
    }

    /**
     * The password arrives already encoded from the dialog; it is stored with the local device id
     * as a new session, and the returned record id is opened.
     */
    @Override
    public void onPasswordEntered(String encodedPassword) {
        if (getContext() == null) {
            return;
        }
        if (selected == null) {
            return;
        }

        String key = RemoteDevice.getLocalDeviceId(getContext());
        FtpSession.FtpAccountStore s = FtpSession.getStore(getContext());

        int record = s.addSession(selected, key, encodedPassword);
        openDeviceFragment(record);
    }

    /**
     * Acts only inside MainActivity: the record id is turned into a FileRecord and opened with
     * this fragment's tag.
     */
    private void openDeviceFragment(int record) {
        if (getActivity() instanceof MainActivity) {
            FileRecord r = FtpSession.getStore(getContext()).getAccount(record);
            ((MainActivity)getActivity()).openRecord(r, getTag(), "server_fragment");
        }
    }

    /**
     * Does nothing once bound. Random mode takes a saved-or-free port and a new six-digit
     * passcode; otherwise the typed values are checked step by step below.
     */
    private void onStartClicked() {

        // Screen-on is requested once the input is accepted. stopServer always clears it.

        if (!serviceBound) {
            if (randomPasscodeCheck.isChecked()) {
                port = choosePort(requireContext());
                passcode = generateRandomPasscode();
            } else {
                try {
                    // Text that is not a number, such as an empty field, shows a toast and aborts
                    // before anything is saved.
                    port = Integer.parseInt(portEdit.getText().toString());
                } catch (NumberFormatException ex) {
                    Toast.makeText(context, getResources().getString(R.string.enter_port_number), Toast.LENGTH_LONG).show();
                    return;
                }

                if (port <= 0) {
                    Toast.makeText(context, getResources().getString(R.string.enter_port_number), Toast.LENGTH_LONG).show();
                    return;
                }

                // Large ports are clamped rather than refused: typing 70000 starts on 65534 and
                // writes 65534 back into the field.
                if (port > 65534) {
                    port = 65534;
                    portEdit.setText(String.valueOf(65534));
                }

                // Runs after clamping, so the clamped value is the one tested.
                if (!DisplayUtils.isPortAvailable(port)) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.port_in_use, port), Toast.LENGTH_LONG).show();
                    portEdit.requestFocus();
                    return;
                }
                passcode = passcodeEdit.getText().toString();

                // An empty passcode stays empty, and mode 3 then hides the passcode panel; a
                // non-numeric one such as abc is replaced by a random six-digit code without
                // notice.
                if (TextUtils.isEmpty(passcode)) {
                    passcode = "";
                } else {
                    try {
                        Integer.parseInt(passcode);
                    } catch (NumberFormatException ex) {

                        passcode = generateRandomPasscode();
                    }
                }
            }

            // Both views are refreshed so the user sees the passcode actually used, including a
            // replacement.
            passcodeEdit.setText(passcode);
            passcodeText.setText(passcode);

            // Settings are saved before binding, so they stay stored even if binding never
            // connects.
            savePasscode();
            savePort();
            mode = 3;
            keepScreenOn(true);
            startServer();
        }
    }

    private void keepScreenOn(boolean on) {
        if (getActivity() == null) {
            return;
        }
        if (on) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Keep-screen-on is cleared even when there is no connection; unbinding runs only when there
     * is one.
     */
    private void stopServer() {
        keepScreenOn(false);
        if (serviceConnection != null) {
            unbindFtpService();
        }
    }

    /**
     * Recomputes the mode from live network and service state rather than trusting the stored
     * mode, so any callback can call it; it returns at once when the fragment is not added.
     */
    private void updateUi() {

        String wifiName;
        boolean wifiConnected;
        boolean ethernetConnected;
        boolean hotspotOn;

        if (!isAdded()) {
            return;
        }

        // Every step panel is hidden first; updateStatusViews then shows the one for the new mode.
        wifiStepView.setVisibility(View.GONE);
        portStepView.setVisibility(View.GONE);
        addressStepView.setVisibility(View.GONE);

        wifiName = "";
        wifiConnected = false;
        ethernetConnected = false;
        hotspotOn = false;

        // Checked in the order Wi-Fi, hotspot, Ethernet, and the first match supplies ipAddress;
        // Wi-Fi counts only when enabled and holding a nonzero address.
        if ((wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) &&
                (wifiManager.getConnectionInfo().getIpAddress() != 0)) {
            ipAddress = getWifiIpAddress();
            wifiName = stripQuotes(wifiManager.getConnectionInfo().getSSID());
            wifiConnected = true;
        } else if (wifiApState == WifiApState.WIFI_AP_STATE_ENABLED) {

            ipAddress = getHotspotIp();
            hotspotOn = true;
            WifiConfiguration config = wifiApManager.getApConfiguration();
            if (config != null) {
                wifiName = config.SSID;
            }
        } else if (NetworkMonitor.isEthernetConnected(context)) {
            String ip = NetworkMonitor.getLocalIpAddress();
            if (ip != null) {
                ipAddress = ip;
                ethernetConnected = true;
            } else {

                // Ethernet with no readable address still counts as connected, with a placeholder
                // shown as the address.
                ipAddress = "x.x.x.x";
                ethernetConnected = true;
            }
        }

        if (wifiConnected || ethernetConnected || hotspotOn) {

            // A running service means mode 3 and discovery is stopped; otherwise mode 2 starts
            // discovery.
            if (FtpServerService.isRunning()) {
                mode = 3;

                resetService(null);
            } else {
                mode = 2;
                startDiscovery();
            }
        } else {
            // Losing every network stops a running server before dropping to mode 1.
            if (mode == 3) {
                stopServer();
            }

            mode = 1;
            resetService(null);
        }

        updateStatusViews(mode, wifiConnected, hotspotOn, wifiName);
        // Lets onPrepareOptionsMenu show or hide the scan item for the new mode.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The device list is visible only in mode 2.
     */
    public void updateDeviceListVisibility() {
        if (mode == 2) {
            deviceList.setVisibility(View.VISIBLE);
        } else {
            deviceList.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the mode as a parameter and shows its panel; any value other than 1, 2 or 3 changes
     * nothing here.
     */
    public void updateStatusViews(int mode, boolean wifiConnected, boolean hotspotOn, String wifiName) {
        if (!isAdded()) {
            return;
        }

        Context context = getContext();
        switch (mode) {
            case 1:

                wifiStepView.setVisibility(View.VISIBLE);
                turnOnWifiButton.requestFocus();

                wifiStatusText.setText(R.string.dialog_msg_not_connected);
                wifiStatusText.setCompoundDrawables(null, null, null, null);
                updateDeviceListVisibility();
                break;

            case 2:
            case 3:
                if (mode == 3) {
                    addressStepView.setVisibility(View.VISIBLE);
                    ipAddressText.setText(FtpServerService.formatAddress(ipAddress, port));

                    ipAddressText.requestFocus();
                    // The passcode panel is hidden when the server runs with an empty passcode.
                    if (TextUtils.isEmpty(passcode)) {
                        passcodeContainer.setVisibility(View.GONE);
                    } else {
                        passcodeContainer.setVisibility(View.VISIBLE);
                    }

                    updateDeviceListVisibility();
                } else {

                    portStepView.setVisibility(View.VISIBLE);
                    ipAddressText.setText("");

                    startButton.requestFocus();

                    updateDeviceListVisibility();
                }

                if (wifiConnected) {

                    // The network name is shown only when AppSettings allows it, with a Wi-Fi icon
                    // sized to 16 dp; setCompoundDrawables draws only with explicit bounds, hence
                    // setBounds.
                    if (AppSettings.canShowWifiName()) {
                        wifiStatusText.setText(wifiName);
                        Drawable wifiIcon = DensityBitmapCache.loadDensityDrawable(context, R.drawable.ic_wifi);
                        int size = DisplayUtils.dpToPx(context, 16);
                        wifiIcon.setBounds(0, 0, size, size);
                        wifiStatusText.setCompoundDrawables(wifiIcon, null, null, null);
                        wifiStatusText.setVisibility(View.VISIBLE);
                    } else {
                        wifiStatusText.setVisibility(View.GONE);
                    }
                } else if (hotspotOn) {
                    wifiStatusText.setText(R.string.dialog_msg_hotspot_is_on);

                    wifiStatusText.setVisibility(View.VISIBLE);
                    wifiStatusText.setCompoundDrawables(null, null, null, null);
                } else {
                    wifiStatusText.setText("");

                    wifiStatusText.setVisibility(View.GONE);
                }

                break;
        }
    }

    private void openWifiSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If setWifiEnabled returns false or throws, the system Wi-Fi settings open instead; the
     * connecting toast appears whenever the call returns.
     */
    private void enableWifi() {
        Context activityContext;
        boolean wifiAccessPoint;
        try {
            wifiAccessPoint = wifiManager.setWifiEnabled(true);
            activityContext = getActivity();
            if (activityContext != null) {
                Toast.makeText(activityContext,

                        activityContext.getString(R.string.dialog_msg_connecting_to, activityContext.getString(R.string.wifi)),
                        Toast.LENGTH_LONG).show();
            }

            if (!wifiAccessPoint) {
                openWifiSettings();
            }
        } catch (Exception e) {
            openWifiSettings();
        }
    }

    /**
     * All three actions end in updateUi; only the hotspot action carries a state, which is
     * converted and stored first.
     */
    private void registerWifiReceiver() {
        wifiApReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                    // -1 is the fallback when the extra is missing; WifiApManager converts
                    // whatever value arrives.
                    int wifiState = intent.getIntExtra("wifi_state", -1);
                    wifiApState = WifiApManager.toWifiApState(wifiState);
                }

                updateUi();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

        context.registerReceiver(wifiApReceiver, filter);
    }

    /**
     * Returns the placeholder x.x.x.x when there is no address or the conversion fails.
     */
    public String getWifiIpAddress() {

        String ipString = "x.x.x.x";
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return ipString;
        }

        // the address comes in little-endian byte order
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(ip);
        }
        try {
            ipString = InetAddress.getByAddress(BigInteger.valueOf(ip).toByteArray()).getHostAddress();
        } catch (UnknownHostException | ArithmeticException e) {
            e.printStackTrace();
            // A failure is reported together with the raw int value, and the placeholder is
            // returned.
            ErrorReport report = Reporter.newReport();
            report.markError();
            report.setMessage("Invalid IpAddress");
            report.setException(e);
            report.addExtra("ip : " + ip);
            report.send();
        }

        return ipString;
    }

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.SERVER;
    }

    @Override
    public void initPageData() {
    }

    /**
     * Finds the widgets and attaches listeners, then loads saved settings and runs the first
     * updateUi; both depend on the fields assigned here, so they come last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        progressBar = (RefreshProgressBar) view.findViewById(R.id.progressbar);

        portStepView = view.findViewById(R.id.step_port_setting);
        addressStepView = view.findViewById(R.id.step_enter_address);
        wifiStepView = view.findViewById(R.id.step_wifi);

        turnOnWifiButton = view.findViewById(R.id.turn_on_wifi);
        startButton = view.findViewById(R.id.start_service);

        View stopButton = view.findViewById(R.id.stop_service);

        view.findViewById(R.id.server_image);

        wifiStatusText = (TextView) view.findViewById(R.id.wifi_status);

        passcodeContainer = view.findViewById(R.id.passcode_container);
        passcodeText = (TextView) view.findViewById(R.id.passcode);

        ipAddressText = (TextView) view.findViewById(R.id.ip_address);
        // Tap and long press both copy the shown address.
        ipAddressText.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                copyIpAddress();
            }
        });

        ipAddressText.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                copyIpAddress();
                return true;
            }
        });

        randomPasscodeCheck = (CheckBox) view.findViewById(R.id.random_passcode);
        showHiddenCheck = (CheckBox) view.findViewById(R.id.show_hidden_files);
        portEdit = (EditText) view.findViewById(R.id.port);
        passcodeEdit = (EditText) view.findViewById(R.id.passcode_edit);
        passcodeLayout = view.findViewById(R.id.passcode_layout);
        // Checking random mode clears and disables both fields and stores a null passcode, but
        // first keeps a valid typed port as the saved one, so unchecking later can bring it back
        // through choosePort.
        randomPasscodeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passcodeLayout.setVisibility(View.GONE);
                    passcodeEdit.setEnabled(false);
                    passcodeEdit.setText(null);
                    savePasscode();

                    try {
                        int port = Integer.parseInt(portEdit.getText().toString());
                        if (isValidPort(port)) {
                            ServerFragment.this.port = port;
                            savePort();
                        }
                    } catch (NumberFormatException ex) {
                    }
                    portEdit.setEnabled(false);
                    portEdit.setText(null);
                } else {
                    // Unchecking refills empty fields: the last passcode or a new random one, and
                    // the saved-or-free port from choosePort.
                    passcodeLayout.setVisibility(View.VISIBLE);

                    passcodeEdit.setEnabled(true);
                    if (passcodeEdit.getText().length() == 0) {
                        if (passcode == null) {
                            passcode = generateRandomPasscode();
                        }
                        passcodeEdit.setText(passcode);
                        savePasscode();
                    }

                    portEdit.setEnabled(true);
                    if (portEdit.getText().length() == 0) {
                        port = choosePort(portEdit.getContext());
                        portEdit.setText(String.valueOf(port));
                    }
                }
            }
        });
        showHiddenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveHiddenFilesOption();
            }
        });

        turnOnWifiButton.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                enableWifi();
            }
        });

        startButton.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                onStartClicked();
            }
        });

        stopButton.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The stop button unbinds straight away, without the confirmation dialog that Back
                // shows.
                stopServer();
            }
        });

        deviceList = (RecyclerView) view.findViewById(R.id.device_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        deviceList.setLayoutManager(layoutManager);

        // The adapter reads the devices list directly, with no copy.
        deviceAdapter = new TransferDeviceAdapter(getContext(), devices);
        deviceAdapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (getContext() == null) {
                    return;
                }
                // Positions outside the current list are ignored.
                if ((position >= 0) && (position < devices.size())) {
                    RemoteDevice device = devices.get(position);

                    FtpSession.FtpAccountStore session = FtpSession.getStore(getContext());
                    int record = session.findSavedSession(device);
                    // A record of 0 counts as no saved session and leads to the password prompt.
                    if (record != 0) {

                        openDeviceFragment(record);
                    } else {
                        showDevicePasswordDialog(device);
                    }
                }
            }
        });
        deviceList.setAdapter(deviceAdapter);

        loadSavedSettings();
        updateUi();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Application context, so the receiver and service binding are not tied to one activity
        // instance.
        context = activity.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops discovery and any scan; onResume restarts discovery but not the manual
        // scan.
        resetService(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Discovery restarts only with a network present and while the fragment is visible.
        if (isServerMode()) {
            if (!isHidden()) {
                startDiscovery();
            }
        }
    }


    @Override
    public void onFolderChanged(String folder) {
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Copies whatever the address view shows; in mode 2 it is empty, so nothing is copied.
     */
    private void copyIpAddress() {
        String address = ipAddressText.getText().toString();
        if (TextUtils.isEmpty(address)) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", address));
            Toast.makeText(getContext(), R.string.msg_text_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes one pair of surrounding double quotes, so an SSID of "Home" in quotes becomes Home,
     * while a lone quote character or an unquoted name comes back unchanged.
     */
    public static String stripQuotes(String string) {
        if (string == null) {
            return null;
        }
        int len = string.length();
        if (len > 1) {
            if (string.charAt(0) == '"') {
                if (string.charAt(len - 1) == '"') {
                    return string.substring(1, len - 1);
                }
            }
        }
        return string;
    }

    /**
     * Single callback for showing a text message.
     */
    public interface MessageListener {
        void showMessage(String message);
    }
}
