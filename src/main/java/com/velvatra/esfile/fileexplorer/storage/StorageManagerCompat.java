package com.velvatra.esfile.fileexplorer.storage;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The StorageManager and volume members that are hidden or came late, reached by reflection.
 * Where a member is missing or refused, the lookup gives null (false, -1).
 */
public class StorageManagerCompat {

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = target.getClass().getMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    private static Object invoke(Object target, String name) throws Exception {
        return invoke(target, name, new Class<?>[0]);
    }

    private static Object call(Object target, String name) {
        try {
            return invoke(target, name);
        } catch (Exception e) {
            return null;
        }
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static Object[] getVolumeList(StorageManager sm) {
        return (Object[]) call(sm, "getVolumeList");
    }

    public static Object getStorageVolume(StorageManager sm, File path) {
        try {
            return invoke(sm, "getStorageVolume", new Class<?>[]{File.class}, path);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDescription(Object volume, Context context) {
        try {
            return (String) invoke(volume, "getDescription", new Class<?>[]{Context.class}, context);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPath(Object volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && volume instanceof StorageVolume) {
            File dir = ((StorageVolume) volume).getDirectory();
            return dir == null ? null : dir.getPath();
        }
        return (String) call(volume, "getPath");
    }

    public static String getState(Object volume) {
        return (String) call(volume, "getState");
    }

    public static String getUuid(Object volume) {
        return (String) call(volume, "getUuid");
    }

    public static boolean isPrimary(Object volume) {
        return Boolean.TRUE.equals(call(volume, "isPrimary"));
    }

    public static boolean isRemovable(Object volume) {
        return Boolean.TRUE.equals(call(volume, "isRemovable"));
    }

    /** The platform's volume id (e.g. "public:179,1"); throws when the platform refuses it. */
    public static String getVolumeId(Object volume) throws Exception {
        return (String) invoke(volume, "getId");
    }

    /** The flags of the disk under the volume, or -1. */
    public static int getStorageId(StorageManager sm, StorageStatus volume) {
        DiskInfo di = getDiskInfo(sm, volume);
        return di == null ? -1 : di.getFlags();
    }

    /** The public volumes that sit on a disk (SD card, USB drive). */
    public static List<DiskInfo> getDiskInfos(StorageManager sm) {
        try {
            List<?> volumes = (List<?>) invoke(sm, "getVolumes");
            List<DiskInfo> disks = new ArrayList<>();
            for (Object vol : volumes) {
                DiskInfo di = toDiskInfo(vol);
                if (di != null) {
                    disks.add(di);
                }
            }
            return disks;
        } catch (Exception e) {
            return null;
        }
    }

    public static DiskInfo getDiskInfo(StorageManager sm, StorageStatus volume) {
        try {
            String id = volume.getId();
            if (id == null) {
                return null;
            }
            Object vol = invoke(sm, "findVolumeById", new Class<?>[]{String.class}, id);
            return vol == null ? null : toDiskInfo(vol);
        } catch (Exception e) {
            return null;
        }
    }

    private static DiskInfo toDiskInfo(Object volumeInfo) throws Exception {
        Object disk = invoke(volumeInfo, "getDisk");
        if (disk == null) {
            return null;
        }
        int flags = (Integer) field(disk, "flags");
        int state = (Integer) field(volumeInfo, "state");
        String uuid = (String) field(volumeInfo, "fsUuid");
        String path = (String) field(volumeInfo, "path");
        return new DiskInfo(flags, state, uuid, path, (String) field(disk, "label"));
    }

    /**
     * The hidden StorageEventListener is an abstract class that cannot be stood in for at run
     * time, so no listener is registered here; false tells the caller to use StorageCompat.
     */
    public static boolean registerListener(StorageManager sm, ObjectHolder listener) {
        return false;
    }
}
