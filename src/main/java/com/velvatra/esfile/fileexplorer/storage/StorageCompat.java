/*
 * Registers one StorageVolumeCallback on the main executor. On each change it maps the volume's
 * state string to a number, remembers the last number per volume in a map owned by that
 * registration, and passes old and new state to the listener.
 */
package com.velvatra.esfile.fileexplorer.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.annotation.RequiresApi;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Volume state changes through StorageManager.registerStorageVolumeCallback (API 30), passed on
 * as the VolumeInfo states the listener knows (1 checking, 2 mounted, 3 read-only, 0 other).
 */
public class StorageCompat {

    @RequiresApi(Build.VERSION_CODES.R)
    public static void registerVolumeCallback(Context context, StorageManager manager, final ObjectHolder listener) {
        // Created per registration and captured by the callback, so each registration keeps its
        // own state history.
        final Map<String, Integer> states = new HashMap<>();
        try {
            // A failure is reported through AssertHelper instead of being thrown to the caller.
            registerCallback(context, manager, listener, states);
        } catch (RuntimeException e) {
            // No storage service to listen to: volume changes then show on the next refresh.
            AssertHelper.failWithCause("registerStorageVolumeCallback", e);
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private static void registerCallback(Context context, StorageManager manager, final ObjectHolder listener,
                                         final Map<String, Integer> states) {
        // The main executor makes onStateChanged and dispatchEvent run on the main thread.
        manager.registerStorageVolumeCallback(context.getMainExecutor(), new StorageManager.StorageVolumeCallback() {
            @Override
            public void onStateChanged(StorageVolume volume) {
                // A volume without a uuid is keyed by its primary flag, so the primary storage
                // keys as "true".
                String key = volume.getUuid() != null ? volume.getUuid() : String.valueOf(volume.isPrimary());
                int newState = toVolumeState(volume.getState());
                Integer oldState;
                synchronized (states) {
                    // put returns the previous state, which is null for the first event of a
                    // volume.
                    oldState = states.put(key, newState);
                }
                // Example: a card's first mount gives -1 to 2, and a later unmount gives 2 to 0.
                listener.dispatchEvent(null, oldState == null ? -1 : oldState, newState, true);
            }
        });
    }

    private static int toVolumeState(String state) {
        if (Environment.MEDIA_CHECKING.equals(state)) {
            return 1;
        } else if (Environment.MEDIA_MOUNTED.equals(state)) {
            return 2;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return 3;
        }
        // Unmounted, removed, ejecting and every other state not matched above map to 0.
        return 0;
    }
}
