/*
 * Supplies one id per app install. The first call reads .deviceinfo in the app's files directory.
 * If that file is missing or unreadable, it builds a name-based UUID from the Android ID, or a
 * random UUID if that fails, then writes it back. The result is kept in a static field, so later
 * calls touch neither disk nor settings.
 */
package com.velvatra.esfile.fileexplorer.user;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/** Persistent, device-scoped identifier. */
public class DeviceIdProvider {

    private static String cachedDeviceId;

    /** Returns the persistent device id (cached after first call). */
    public static String getDeviceId(Context context) {
        if (cachedDeviceId != null) {
            return cachedDeviceId;
        }
        cachedDeviceId = loadOrCreateDeviceId(
                context, new File(context.getFilesDir(), ".deviceinfo"));
        return cachedDeviceId;
    }

    /**
     * Synchronized on the class, so two callers cannot create different ids for the same file at
     * once. The file is a parameter, so callers can point it elsewhere.
     */
    static synchronized String loadOrCreateDeviceId(Context context, File file) {
        try {
            String accountData = null;
            if (file.exists()) {
                accountData = readFileText(file);
            }
            // Whatever text the file holds is returned as the id, without any check.
            if (accountData != null) return accountData;
            String uuid = null;
            try {
                String androidId = Settings.Secure.getString(
                        context.getContentResolver(), "android_id");
                if (androidId != null) {
                    // nameUUIDFromBytes gives the same UUID for the same Android ID. A reinstall
                    // that loses the file therefore recreates the same id while the Android ID is
                    // unchanged.
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes()).toString();
                }
            } catch (Exception ignored) {}

            if (uuid != null) {
                writeFileText(file, uuid);
                return uuid;
            }

            // If the write below fails, this random id is still returned, but the next process run
            // cannot read it back and draws a different one.
            uuid = UUID.randomUUID().toString();
            writeFileText(file, uuid);
            return uuid;
        } catch (Exception e) {
            // Wraps anything thrown outside the Android ID lookup in an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole file in one buffer sized from its length. Returns null on I/O or security
     * errors so the caller falls back to creating a new id.
     */
    static String readFileText(File file) {
        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            byte[] data = new byte[(int) f.length()];
            f.readFully(data);
            f.close();
            return new String(data);
        } catch (IOException | SecurityException ex) {
            return null;
        }
    }

    /**
     * Replaces any existing content. Failures are printed and not thrown, so callers cannot tell
     * whether the write succeeded.
     */
    static void writeFileText(File file, String text) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(text.getBytes());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
