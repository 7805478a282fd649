package com.velvatra.esfile.fileexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.browser.FileListFragment;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.service.CommandService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Shared steps of the tests: the app's storage, files, starting the main screen, and waiting for
 * work that runs off the main thread.
 */
public final class TestApp {
    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Main storage, as the app sees it. */
    public static File mainStorage() {
        return Environment.getExternalStorageDirectory();
    }

    public static void grantStoragePermission() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static File write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The main screen started from the launcher, with storage permission granted. */
    public static MainActivity startMain() {
        grantStoragePermission();
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (work on other threads posts its results
     * there); fails after thirty seconds (a loaded machine is slow).
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric binds services only to what it is given: the app's CommandService. */
    public static void bindCommandService() {
        CommandService service = Robolectric.setupService(CommandService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), CommandService.class), service.onBind(null));
    }

    /**
     * A process keeps its first Application in the statics of these classes (and of the file
     * helpers and LocalManager); each test has a new one: they are forgotten and local storage is
     * watched anew.
     */
    public static void forgetEarlierApplications(Class<?>... more) throws Exception {
        List<Class<?>> classes = new ArrayList<>(java.util.Arrays.asList(more));
        classes.add(LocalManager.class);
        classes.add(FileHelperFactory.class);
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof Map) ((Map<?, ?>) f.get(null)).clear();
                    else f.set(null, null);
                }
            }
        }
        LocalManager.initialize(app());
    }

    /** The names of a file list's rows. */
    public static List<String> names(AbsListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((FileItem) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A file of that size that takes no room (sparse). */
    public static File sized(File file, long bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        return file;
    }

    /** A USB stick: mass storage (class 8), SCSI, bulk-only, with a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice usbStick() {
        UsbInterface storage = new UsbInterface(0, 0, "storage", 8, 6, 80);
        storage.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new Parcelable[]{storage});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "Maker", "Stick", "1.0",
                new UsbConfiguration[]{config}, "123", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "123";
                    }
                });
    }

    /** The item list of the popup menu shown last. */
    public static ListView popupList() {
        return listIn(shadowOf(app()).getLatestPopupWindow().getContentView());
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Shows the folder of main storage in the main screen's list and waits for its listing. */
    /** Deletes the list's first item, file, with the bottom menu's delete and its dialog's OK (to the recycle bin by default). */
    public static void deleteFirst(FileListFragment f, File file) {
        f.getListView().getOnItemLongClickListener().onItemLongClick(f.getListView(), null, 0, 0);
        idle();
        f.getView().findViewById(R.id.bottom_menu_delete).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !file.exists());
    }

    public static FileListFragment openFolder(MainActivity activity, File dir) {
        activity.navigateTo(0, com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION,
                dir.getAbsolutePath(), true, false);
        idle();
        final FileListFragment f = (FileListFragment) activity.getCurrentFragment();
        f.openPath(dir.getAbsolutePath());
        waitFor(() -> f.getContextFile() != null && f.getContextFile().getPath().equals(dir.getAbsolutePath())
                && f.getListView().getAdapter().getCount() == dir.list().length);
        return f;
    }
}
