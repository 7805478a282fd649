package com.velvatra.esfile.fileexplorer.storage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.EventBus;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;

import java.io.File;
import java.io.IOException;

/**
 * What this device and its storage allow, beyond the API level.
 */
public class DeviceCapabilities {

    private static Boolean chromeOs;

    /** Android apps on a Chromebook (ARC). */
    public static synchronized boolean isChromeOs() {
        if (chromeOs == null) {
            Context context = EventBus.getInstance().getContext();
            chromeOs = (Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+"))
                    || (context != null && context.getPackageManager().hasSystemFeature("org.chromium.arc"));
        }
        return chromeOs;
    }

    /** A Chromebook reports its own USB drives: attaching one does not open the app. */
    public static boolean isUsbLaunchSuppressed() {
        return isChromeOs();
    }

    public static boolean isLowEndDevice() {
        Context context = EventBus.getInstance().getContext();
        ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    /** Launcher shortcuts take bitmap icons (ShortcutManager, Android 7.1 on). */
    public static boolean isBitmapIconSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /** Installing an APK from a content uri (Android 7 on). */
    public static boolean isInstallSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** KitKat took third-party apps' write access to removable storage. */
    public static boolean hasBrokenSecondaryStorage() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    /** The secondary storage the system announces is the primary storage under another name. */
    public static boolean hasFakeSecondaryStorage() {
        File secondary = getAnnouncedSecondary();
        if (secondary == null) {
            return false;
        }
        try {
            return secondary.getCanonicalPath().equals(Environment.getExternalStorageDirectory().getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /** The system announces a secondary storage that this app cannot see into. */
    public static boolean hasHiddenSecondaryStorage() {
        File secondary = getAnnouncedSecondary();
        return secondary != null && secondary.exists() && !secondary.canRead();
    }

    private static File getAnnouncedSecondary() {
        String env = System.getenv("SECONDARY_STORAGE");
        if (TextUtils.isEmpty(env)) {
            return null;
        }
        return new File(env.split(":")[0]);
    }

    /** Removable storage is read-only for apps without the system's media write permission. */
    public static boolean isSdcardReadOnly(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && context.checkCallingOrSelfPermission("android.permission.WRITE_MEDIA_STORAGE")
                != PackageManager.PERMISSION_GRANTED;
    }

    /** All-files access (Android 11) lets java.io write to every volume. */
    public static boolean hasUsbWriteAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }

    public static boolean hasDirectStorageAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }

    /** Whether java.io can write the location's root itself. */
    public static boolean canAccessDirectly(StorageLocation location) {
        if (location == null || location.getPath() == null) {
            return false;
        }
        File root = new File(location.getPath());
        return root.canRead() && root.canWrite();
    }
}
