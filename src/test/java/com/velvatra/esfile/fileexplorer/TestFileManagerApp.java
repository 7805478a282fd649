package com.velvatra.esfile.fileexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.velvatra.esfile.fileexplorer.local.VolumeEntry;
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
