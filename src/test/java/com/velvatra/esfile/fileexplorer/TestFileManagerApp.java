package com.velvatra.esfile.fileexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.velvatra.esfile.fileexplorer.local.VolumeEntry;
import com.velvatra.esfile.fileexplorer.remote.MediaScanner;
import com.velvatra.esfile.fileexplorer.storage.StorageUtils;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The app under Robolectric (robolectric.properties names it). Main storage is mounted, at one
 * folder for the whole test JVM, emptied before each test (the app keeps storage paths in static
 * state, as on a device); Robolectric's separate app-files folder, which the volume scan takes for
 * an SD card, is reported removed (Robolectric gives such folders no state, where a device says
 * "unknown" at least); the app is known under its uid.
 */
public class TestFileManagerApp extends FileManagerApp {
    private static Path storage;

    @Override
    public void onCreate() {
        try {
            if (storage == null) {
                storage = Files.createTempDirectory("main-storage");
            }
            clear(storage.toFile());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the state of the folder itself, which the volume scan asks, is kept apart from the above
        ShadowEnvironment.setExternalStorageState(storage.toFile(), Environment.MEDIA_MOUNTED);
        // the platform's all-files-access check reads the first external folder
        ShadowEnvironment.addExternalDir("external-storage");
        // and looks the app up by its uid
        shadowOf(getPackageManager()).setPackagesForUid(getApplicationInfo().uid, getPackageName());
        // a media scan of the previous test never finishes: its result was posted to that test's
        // main looper, which no longer runs; a device has one looper for the process
        try {
            java.lang.reflect.Field running = MediaScanner.class.getDeclaredField("running");
            running.setAccessible(true);
            running.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        EventBus.getInstance().setContext(this);
        VolumeEntry secondary = StorageUtils.getStorageRoot();
        if (secondary != null && secondary.name != null) {
            ShadowEnvironment.setExternalStorageState(new File(secondary.name), Environment.MEDIA_REMOVED);
        }
        super.onCreate();
    }

    private static void clear(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                clear(child);
                child.delete();
            }
        }
    }
}
