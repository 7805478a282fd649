package com.velvatra.esfile.fileexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.velvatra.esfile.fileexplorer.local.VolumeEntry;
import com.velvatra.esfile.fileexplorer.storage.StorageUtils;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The app under Robolectric (robolectric.properties names it): main storage mounted, and
 * Robolectric's separate app-files folder, which the volume scan takes for an SD card, reported
 * removed (Robolectric gives such folders no state, where a device says "unknown" at least),
 * and the app known under its uid.
 */
public class TestFileManagerApp extends FileManagerApp {
    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
}
