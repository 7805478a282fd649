/*
 * Keeps a process-wide, static picture of the device's storage: a primary volume, one secondary
 * volume, a list of USB volumes, and cached app cache and files directories. refreshStorage builds
 * the primary and secondary Volume records from StorageUtils, Environment and file-system probes,
 * and stores them in static fields. The public getters build those records lazily while they are
 * still null. getPrimaryStorage, getSecondaryStorage and getUsbVolumes first compare the stored
 * state string with a freshly queried one and rebuild only when they differ. A separate path
 * search over /storage, /mnt and other roots finds removable or USB directories and remembers a
 * hit in secondaryPath.
 */
package com.velvatra.esfile.fileexplorer;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.PermissionUtil;
import com.velvatra.esfile.fileexplorer.local.MediaState;
import com.velvatra.esfile.fileexplorer.local.StorageVolume2.VolumeType;
import com.velvatra.esfile.fileexplorer.local.VolumeEntry;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.storage.DeviceCapabilities;
import com.velvatra.esfile.fileexplorer.storage.StorageStatus;
import com.velvatra.esfile.fileexplorer.storage.StorageUtils;
import com.velvatra.esfile.fileexplorer.storage.VolumeHelper;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Detects storage volumes and tracks their state.
 */
public class StorageVolumes {
    /**
     * Snapshot of one storage volume as built by refreshStorage or createVolume. state holds the
     * raw state string used for change detection, and status holds the MediaState derived from it.
     * root may be null when no directory was found, and a null type marks a volume that the list
     * builders drop.
     */
    public static class Volume {
        public File root;
        public MediaState status;
        public boolean removable;
        public String state;
        public boolean writable;
        public String label;
        public String description;
        public StorageLocation type;

        /**
         * Copies the mount-related fields from src, while root, label and type keep this object's
         * values, so an existing record gets the new status without changing which volume it
         * describes.
         */
        public void copyFrom(Volume src) {
            removable = src.removable;
            state = src.state;
            status = src.status;
            writable = src.writable;
            description = src.description;
        }
    }

    private final static Logger logger = FileLog.logFor(StorageVolumes.class);
    /**
     * Directory whose last-modified time serves as a cheap signal that mounts under it changed;
     * see storageLastModified.
     */
    private static File getStorageDirectory() {
        return new File("/storage");
    }

    /**
     * Last non-null secondary directory seen by refreshStorage, kept even after a later refresh
     * finds no secondary, so isSecondaryStateChanged can still query the state of that path.
     */
    private static File secondaryRoot;
    private static Volume secondaryStorage;
    private static Volume primaryStorage;
    /**
     * Last-modified time of /storage, recorded at the end of each refreshStorage;
     * isSecondaryStateChanged re-reads the volume entry only when the current value differs.
     */
    private static long storageLastModified;
    private static boolean secondaryHidden = false;
    /**
     * Starts true, so the first isUsbStateChanged call reports a change and builds the USB list;
     * the flag is cleared when consumed and set again by setNeedsRefresh.
     */
    private static boolean needsRefresh = true;
    private static String secondaryPath;

    /**
     * Shared between threads; iteration over it happens inside synchronized(usbVolumes) blocks,
     * because the synchronized wrapper only guards single calls.
     */
    private static final List<Volume> usbVolumes = Collections
            .synchronizedList(new ArrayList<Volume>());

    /**
     * Rebuilds the USB list only when isUsbStateChanged reports a difference, then returns a copy
     * made under the list's lock, so callers can iterate while another thread clears and refills
     * the shared list.
     */
    public static final List<Volume> getUsbVolumes() {
        if (isUsbStateChanged()) {
            // The log line is written only when volumes were already listed, so a build that
            // starts from an empty list stays quiet.
            if (usbVolumes.size() != 0) {
                logger.fine("USB VOLUME STATUS CHANGED!!!!");
            }
            refreshUsbVolumes();
        }
        synchronized (usbVolumes) {
            final ArrayList<Volume> list = new ArrayList<Volume>(usbVolumes);
            return list;
        }
    }

    /**
     * Lazily filled caches: once a non-null directory is stored it is reused for the rest of the
     * process, while a null result is retried on the next call.
     */
    private static File externalCacheDir;
    private static File externalFilesDir;

    /**
     * Delegates to the cached lookup, so it returns null rather than falling back when external
     * storage gives no cache directory.
     */
    public static final File getExternalCache(Context context) {
        return getExternalCacheDir(context);
    }

    /**
     *
     * @return null below Android N
     */
    private static List<com.velvatra.esfile.fileexplorer.local.StorageVolume2> getVolumeInfoList() {
        List<com.velvatra.esfile.fileexplorer.local.StorageVolume2> list = null;
        // Only N and above query StorageUtils; earlier versions keep the list null, which
        // getAllVolumes treats as a failure.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            list = StorageUtils.getStorageVolumes();
        }
        return list;
    }

    private static String getStateForName(String name) {
        return StorageUtils.getVolumeState(name);
    }

    /**
     * @return an empty list when the volume list is not supported or not available
     */
    public static List<Volume> getAllVolumes() {
        // Builds one Volume per platform volume through createVolume with probing enabled. Entries
        // whose type maps to null are skipped, so the result can be shorter than the platform
        // list.
        final List<Volume> volumes = new ArrayList<Volume>();
        if (!AppSettings.supportsVolumeList()) {
            logger.severe("THIS DEVICE DOES NOT SUPPORT VOLUME LIST");
            return volumes;
        }

        List<com.velvatra.esfile.fileexplorer.local.StorageVolume2> list = getVolumeInfoList();
        // A null list here means the feature flag claims support but no list came back; the
        // assertion records that, and callers still get an empty list.
        if (list == null) {
            AssertHelper.fail();
            return volumes;
        }
        for (com.velvatra.esfile.fileexplorer.local.StorageVolume2 vol : list) {
            Volume vv = createVolume(vol, true);
            if (vv.type == null)
                continue;
            volumes.add(vv);
        }
        return volumes;
    }

    /**
     * True only when the settings require all-files access and that access is granted; when the
     * requirement is off, the result is false whatever the permission.
     */
    public static boolean isUsbAvailable() {
        if (!AppSettings.requiresAllFilesAccess())
            return false;

        return PermissionUtil.hasAllFilesAccess();
    }

    /**
     * Returns false for emulated paths, and for /storage/sdcard0 when it looks like the same
     * directory as /storage/emulated/0; every other path gives true. refreshStorage uses the
     * result as the secondary volume's removable flag.
     */
    private static boolean isSdcard0Internal(String path) {
        if (StorageUtils.isEmulatedPath(path)) {
            return false;
        }

        if ("/storage/sdcard0".equals(path)) {

            File f1 = new File("/storage/emulated/0");
            File f2 = new File(path);
            File child1 = new File(f1, "Android");
            File child2 = new File(f2, "Android");
            // The two paths count as the same directory when /storage/emulated/0 exists and both
            // the roots and their Android children report equal last-modified times; such a match
            // is also sent as an event report.
            if (f1.exists() && (f1.lastModified() == f2.lastModified()) && (child1.lastModified() == child2.lastModified())) {
                final ErrorReport report = Reporter.newReport();
                report.event("Secondary storage is internal sdcard0");
                report.send();
                return false;
            }
            return true;
        }

        return true;
    }

    /**
     * Builds the records on first use, but after that it reads the cached status without checking
     * whether the mount changed, unlike getPrimaryStorage.
     */
    public static final boolean isPrimaryAvailable() {
        if (primaryStorage == null)
            refreshStorage();
        return primaryStorage.status == MediaState.AVAILABLE;
    }

    /**
     * The threshold depends on total size: above 3 GiB, free space must exceed a fifth of the
     * total; below 1 GiB it must exceed 200 MiB; otherwise 500 MiB. Example: a 10 GiB total needs
     * more than 2 GiB free, and a total of exactly 3 GiB falls to the 500 MiB rule.
     */
    public static boolean hasEnoughSpace(long freeSpaceSize, long totalSize) {
        // The trailing L makes the last multiplication long; 3*1024*1024 still fits in an int
        // before that step.
        if (totalSize > 3 * 1024 * 1024 * 1024L) {
            return freeSpaceSize > (totalSize / 5);
        }

        if (totalSize < 1024 * 1024 * 1024L) {
            return freeSpaceSize > 200 * 1024 * 1024L;
        }
        return freeSpaceSize > 500 * 1024 * 1024L;
    }

    /**
     * Paths added by registerUsbPath; isUsbPath checks them before the name test, so a mount whose
     * path lacks "usb" can still be recognized.
     */
    private static final java.util.Set<String> usbPaths = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

    public static final boolean isSecondaryHidden() {
        return secondaryHidden;
    }

    /**
     * Remembers a USB mount path LocalManager found, so that isUsbPath knows it.
     */
    public static void registerUsbPath(String path) {
        usbPaths.add(path);
    }

    /**
     * Matches a registered path exactly, or any path containing "usb" in any letter case; for
     * example "/storage/UsbDisk1" lowercases to "/storage/usbdisk1" and matches. A null path that
     * was not registered throws NullPointerException at the lowercase step.
     */
    public static boolean isUsbPath(String path) {
        if (usbPaths.contains(path))
            return true;
        path = path.toLowerCase();
        if (path.contains("usb"))
            return true;
        return false;
    }

    /**
     * Rebuilds primaryStorage and secondaryStorage from scratch and replaces both static
     * references near the end. It also updates secondaryRoot, secondaryHidden, the volume-type
     * registry and storageLastModified. Several public getters call it lazily while a record is
     * null, and the change-checking getters call it when a stored state differs.
     */
    private static void refreshStorage() {

        File primaryDir;
        String primaryState;
        boolean primaryRemovable;
        MediaState primaryStatus;
        File secondaryDir;
        String secondaryState;
        boolean secondaryRemovable;
        boolean secondaryWritable;

        primaryDir = StorageUtils.getPrimaryStorageDir();

        String secondaryName = null;
        MediaState secondaryStatus = MediaState.NO_DEVICE;
        String description = null;

        // The volume entry's name is taken as the secondary directory path. When volume
        // descriptions are supported, its state supplies the uuid used as label and the id used as
        // description.
        VolumeEntry ve = getVolumeInfo();
        if (ve != null && ve.name != null) {
            secondaryDir = new File(ve.name);
            secondaryStatus = getMountState(ve.name);
            if (AppSettings.supportsVolumeDescription()) {
                if (ve.state != null) {
                    secondaryName = ve.state.getUuid();
                    description = ve.state.getId();
                }
            }
        } else {
            secondaryDir = null;
        }

        // no primary storage: report it as missing
        if (primaryDir != null) {
            // From Lollipop on, state and removability are asked for the specific primary
            // directory; older versions use the no-argument calls for the default external
            // storage.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                primaryState = Environment.getExternalStorageState(primaryDir);
                try {
                    primaryRemovable = Environment.isExternalStorageRemovable(primaryDir);
                } catch (IllegalArgumentException e) {
                    // Both exceptions fall back to not removable, so the refresh still completes.
                    primaryRemovable = false;
                } catch (NullPointerException e) {
                    primaryRemovable = false;
                }
            } else {
                primaryState = Environment.getExternalStorageState();
                try {
                    primaryRemovable = Environment.isExternalStorageRemovable();
                } catch (IllegalArgumentException e) {
                    primaryRemovable = false;
                    ErrorReport report = Reporter.newReport();
                    report.highPriority();
                    report.summary("RefreshStorage 2 isExternalStorageRemovable");
                    report.detail(primaryState + ":" + primaryDir.getAbsolutePath());
                    report.send();
                }
            }
            // Only MEDIA_MOUNTED counts as available; any other state string, shared or read-only
            // included, becomes NOT_AVAILABLE.
            primaryStatus = Environment.MEDIA_MOUNTED.equals(primaryState) ? MediaState.AVAILABLE
                    : MediaState.NOT_AVAILABLE;
        } else {
            primaryStatus = MediaState.NO_DEVICE;
            primaryState = "unknown";
            primaryRemovable = false;
            ErrorReport report = Reporter.newReport();
            report.highPriority();
            report.error("MAIN STORAGE NOT DETECTED!!!!");
            report.send();
        }

        if (secondaryDir != null) {
            String path = secondaryDir.getAbsolutePath();

            // Partition display name on Android M or above
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Context context = EventBus.getInstance().getContext();
                if (context == null)
                    AssertHelper.releaseFail("context null");
                // A label taken from the volume entry wins; getVolumeName is asked only when none
                // was set, and it can fall back to a path segment.
                if (secondaryName == null) {
                    secondaryName = getVolumeName(context, path);
                }
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                secondaryState = Environment.getExternalStorageState(secondaryDir);
                try {
                    secondaryRemovable = Environment.isExternalStorageRemovable(secondaryDir);
                } catch (IllegalArgumentException e) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        System.getenv("SECONDARY_STORAGE");
                    }
                    // When the platform rejects the directory, removability is decided from the
                    // path by isSdcard0Internal instead.
                    secondaryRemovable = isSdcard0Internal(path);
                }
            } else {
                secondaryRemovable = isSdcard0Internal(path);
                // Before Lollipop there is no per-directory state, so the stored state is
                // "unknown", and isSecondaryStateChanged computes the same value on those
                // versions.
                secondaryState = "unknown";
            }

            // Writability is decided by the first check that fails: basic directory access; then a
            // read-only sdcard on a non-emulated path without direct access; then missing
            // all-files access together with no USB write access; and finally a real write probe
            // through FileUtils.isWritable. When the setting is off, the volume is assumed
            // writable.
            if (AppSettings.checksSecondaryWritable()) {
                if (!secondaryDir.canWrite() || !secondaryDir.canRead() || !secondaryDir.exists()
                        || !secondaryDir.isDirectory()) {
                    secondaryWritable = false;
                } else {
                    final Context context = EventBus.getInstance().getContext();
                    if (!StorageUtils.isEmulatedPath(path) && !AppSettings.hasDirectSdcardAccess()
                            && DeviceCapabilities.isSdcardReadOnly(context)) {
                        secondaryWritable = false;
                    } else if (AppSettings.requiresAllFilesAccess() && !isUsbAvailable()
                            && !DeviceCapabilities.hasUsbWriteAccess()) {
                        secondaryWritable = false;
                    } else {
                        if (!FileUtils.isWritable(path)) {
                            secondaryWritable = false;
                        } else {
                            secondaryWritable = true;
                        }
                    }
                }
            } else {
                secondaryWritable = true;
            }
        } else {
            secondaryState = "unknown";
            // With no secondary directory, the removable flag is set to the opposite of the
            // primary's.
            secondaryRemovable = !primaryRemovable;
            secondaryWritable = false;
        }

        Volume p = new Volume();
        p.root = primaryDir;
        p.status = primaryStatus;
        p.removable = primaryRemovable;
        p.state = primaryState;
        // Primary is marked writable here whatever its status turned out to be.
        p.writable = true;
        p.type = StorageLocation.MAINSTORAGE;
        p.label = "primary";
        primaryStorage = p;

        Volume d = new Volume();
        d.root = secondaryDir;
        d.status = secondaryStatus;
        d.removable = secondaryRemovable;
        d.state = secondaryState;
        d.writable = secondaryWritable;
        d.label = secondaryName;
        d.type = StorageLocation.SDCARD;
        secondaryStorage = d;

        // Registration needs both the uuid and the id, so a label that came only from
        // getVolumeName registers nothing.
        if (secondaryName != null && description != null) {
            VolumeType type = VolumeType.SDCARD;
            StorageUtils.registerVolumeType(secondaryName, description, type);
        }

        // secondaryRoot is only overwritten with a real directory, which keeps the last known one
        // when the secondary disappears.
        if (secondaryDir != null) {
            secondaryRoot = secondaryDir;
        }

        // Hidden only when no secondary device is present, the feature is supported and
        // StorageUtils reports expanded storage; any present device clears the flag.
        if (secondaryStorage.status != MediaState.NO_DEVICE || !AppSettings.supportsHiddenSecondary()) {
            secondaryHidden = false;
        } else {
            final Context context = EventBus.getInstance().getContext();
            secondaryHidden = StorageUtils.hasExpandedStorage(context);
        }

        // Recorded after the rebuild, so isSecondaryStateChanged can tell whether /storage changed
        // since this snapshot.
        storageLastModified = getStorageDirectory().lastModified();

        logger.fine("SecondaryStorageStatus:" + secondaryStorage.status);
        logger.fine("SecondaryStorageRemovable:" + secondaryStorage.removable);
        logger.fine("SecondaryStorageState:" + secondaryStorage.state);
    }

    public static void forceRefresh() {
        // Rebuilds unconditionally, skipping the state comparison the getters make.
        refreshStorage();
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    private static void refreshUsbVolumes() {
        // The list is cleared on both branches, so stale entries do not survive a refresh; without
        // support it stays empty.
        if (!AppSettings.supportsUsbVolumes()) {
            usbVolumes.clear();
            logger.severe("THIS DEVICE DOES NOT SUPPORT USB VOLUME");
            return;
        }

        // Because the list is cleared before the query, a concurrent getUsbVolumes copy can
        // briefly see it empty.
        usbVolumes.clear();

        final List<com.velvatra.esfile.fileexplorer.local.StorageVolume2> list = getUsbVolumeInfos();
        if (list != null) {
            for (com.velvatra.esfile.fileexplorer.local.StorageVolume2 vol : list) {
                Volume vo = createVolume(vol, true);
                // Volumes whose type maps to no StorageLocation are left out of the USB list.
                if (vo.type == null)
                    continue;
                usbVolumes.add(vo);

                logger.fine("UsbVolumeRoot:" + vo.root);
                logger.fine("UsbVolumeStatus:" + vo.status);
                logger.fine("UsbVolumeRemovable:" + vo.removable);
                logger.fine("UsbVolumeState:" + vo.state);
            }
        } else {
            logger.fine("UsbVolumeState: no USB");
        }
    }

    /**
     * Sets a known secondary storage path; empty values are ignored.
     */
    public static void setSecondaryPath(String secondaryPath) {
        // An empty or null value leaves both the path and the cached detection result untouched. A
        // real path also marks removable storage as found, so detectRemovableStorage is not run
        // later.
        if (!TextUtils.isEmpty(secondaryPath)) {
            StorageVolumes.secondaryPath = secondaryPath;
            removableStorageFound = true;
        }

    }

    public static void setNeedsRefresh() {
        // Makes the next isUsbStateChanged call report a change, so the next getUsbVolumes
        // rebuilds the list.
        needsRefresh = true;
    }

    public static boolean isRemovableStorageFound() {
        // Detection runs at most once and its result is cached in the Boolean; null means not yet
        // computed, and setSecondaryPath can set it to true first.
        if (removableStorageFound == null) {
            removableStorageFound = detectRemovableStorage();
        }
        return removableStorageFound;
    }

    /**
     * @param check
     *            whether to probe the volume directory for access
     */
    private static Volume createVolume(
            com.velvatra.esfile.fileexplorer.local.StorageVolume2 vol, boolean check) {
        // Maps one platform volume to a Volume. A primary volume gets the primary storage
        // directory, or a null root when the primary is hidden. For any other volume, when check
        // is set, the fsType value is tried as a directory first, then the path converted by
        // StorageUtils.toStoragePath; the first that exists, is a directory and is readable
        // becomes root.
        final Volume vo = new Volume();
        boolean exists = false;

        boolean writable = false;
        if (vol.type == VolumeType.PRIMARY) {
            if (AppSettings.hidesPrimaryVolume()) {
                AppSettings.checkApiLevel(android.os.Build.VERSION_CODES.P);
                vo.root = null;
                writable = false;
            } else {
                vo.root = StorageUtils.getPrimaryStorageDir();
                writable = true;
            }
        } else {

            if (check) {
                String state;
                File dir = null;
                if (vol.fsType != null) {
                    dir = new File(vol.fsType);
                    // The mounted or unknown constant only records whether the probe passed; it is
                    // not stored on the volume.
                    state = dir.exists() && dir.isDirectory() && dir.canRead() ? Environment.MEDIA_MOUNTED
                            : Environment.MEDIA_UNKNOWN;
                    exists = state.equals(Environment.MEDIA_MOUNTED);
                }
                String path = vol.fsType;
                if (!exists) {
                    // try again
                    path = StorageUtils.toStoragePath(vol.path);
                    dir = new File(path);
                    state = dir.exists() && dir.isDirectory() && dir.canRead() ? Environment.MEDIA_MOUNTED
                            : Environment.MEDIA_UNKNOWN;
                    exists = state.equals(Environment.MEDIA_MOUNTED);
                }
                // Writable needs a found directory, File.canWrite and a real write probe; dir
                // refers to whichever candidate was tried last.
                writable = exists && dir.canWrite() && FileUtils.isWritable(path);
                if (exists) {
                    vo.root = dir;
                }
            } else {
                // Without probing, root stays null, so toStorageType maps a USB volume to
                // USBDOCUMENT.
                writable = false;
            }
        }
        vo.writable = writable;

        // Fields are copied as StorageVolume2 names them: label from path, description from uuid
        // and state from label. That state string then decides status, and only MEDIA_MOUNTED
        // gives AVAILABLE.
        vo.label = vol.path;
        vo.description = vol.uuid;
        vo.removable = vol.removable;
        vo.state = vol.label;
        // The second argument is whether a root directory was found, which picks between USBVOLUME
        // and USBDOCUMENT for USB volumes.
        vo.type = toStorageType(vol, vo.root != null);

        if (Environment.MEDIA_MOUNTED.equals(vo.state)) {
            vo.status = MediaState.AVAILABLE;
        } else {
            vo.status = MediaState.NOT_AVAILABLE;
        }

        return vo;
    }

    private static boolean isPrimaryStateChanged() {
        // A null record counts as changed, so the first getPrimaryStorage call builds it.
        // Otherwise the stored state string is compared with a fresh one, and a null root yields
        // "unknown", which matches a record also stored as "unknown".
        if (primaryStorage == null) {
            return true;
        }

        String newState;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            File dir = primaryStorage.root;
            if (dir != null) {
                try {
                    newState = Environment.getExternalStorageState(dir);
                } catch (NullPointerException e) {
                    // On this failure the state is treated as unchanged, so the cached record is
                    // kept.
                    ErrorReport report = Reporter.newReport();
                    report.highPriority();
                    report.error("CHROMEOS 9 NULL POINTER");
                    report.exception(e);
                    report.detail("root exist:" + primaryStorage.root.exists());
                    report.send();
                    return false;
                }
            } else {
                newState = "unknown";
            }
        } else {
            newState = Environment.getExternalStorageState();
        }
        if (primaryStorage.state.equals(newState)) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean isSecondaryStateChanged() {
        // A two-stage check. First it compares the state string, queried for the current root,
        // else for the last known secondaryRoot, else "unknown". Then it compares the MediaState
        // from getMountState. Either difference makes getSecondaryStorage rebuild.
        if (secondaryStorage == null) {
            return true;
        }

        String newState;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                File dir = secondaryStorage.root;
                if (dir != null) {
                    newState = Environment.getExternalStorageState(dir);
                } else if (secondaryRoot != null) {
                    newState = Environment.getExternalStorageState(secondaryRoot);
                } else {
                    newState = "unknown";
                }
            } catch (NullPointerException e) {
                final ErrorReport report = Reporter.newReport();
                report.highPriority();
                report.error("getExternalStorageState null pointer");
                report.exception(e);
                report.send();
                return false;
            }
        } else {
            // Before Lollipop the fresh value is always "unknown", matching what refreshStorage
            // stores, so only the mount-state stage can report a change.
            newState = "unknown";
        }
        if (!secondaryStorage.state.equals(newState)) {
            return true;
        }

        String path = null;
        if (secondaryStorage.root != null) {
            path = secondaryStorage.root.getAbsolutePath();
        } else {
            // With no known root, the volume entry is looked up again only when /storage's
            // last-modified time has moved; otherwise path stays null and getMountState is asked
            // about null.
            long lm = getStorageDirectory().lastModified();
            // only look up the volume again when /storage has changed
            if (storageLastModified != lm) {
                final VolumeEntry ve = getVolumeInfo();
                if (ve != null && ve.name != null) {
                    path = ve.name;
                }
            }
        }

        MediaState secondaryStatus = getMountState(path);

        // If a newly found entry's path yields a status other than the stored one, for instance
        // after a card appears while NO_DEVICE is stored, this reports a change.
        if (secondaryStorage.status != secondaryStatus) {
            return true;
        }
        return false;
    }

    private static boolean isUsbStateChanged() {
        // Returns false when USB volumes are unsupported. Otherwise a pending needsRefresh wins
        // and is consumed. After that, each listed volume with a label has its stored state
        // compared with StorageUtils.getVolumeState for that label, and the first mismatch reports
        // a change.
        if (!AppSettings.supportsUsbVolumes()) {
            return false;
        }

        if (needsRefresh) {
            // Clearing before returning means one setNeedsRefresh causes one forced rebuild.
            needsRefresh = false;
            return true;
        }

        synchronized (usbVolumes) {
            for (Volume vol : usbVolumes) {
                if (vol.label == null)
                    continue;

                // The lookup is by label, which createVolume filled from the platform volume's
                // path field.
                String newState = getStateForName(vol.label);
                if (!vol.state.equals(newState)) {
                    return true;
                }
            }

            return false;
        }

    }

    // Clears "unknown" states so that the next state check triggers a refresh
    public static void clearUnknownStates() {
        // Trace: with a null root, isPrimaryStateChanged computes "unknown", which equals a stored
        // "unknown", so no refresh happens. After this method the stored value is empty and no
        // longer equal, so the next getter call refreshes.
        if (secondaryStorage != null && "unknown".equals(secondaryStorage.state)) {
            // force secondary storage refresh
            secondaryStorage.state = "";
        }

        if (primaryStorage != null && "unknown".equals(primaryStorage.state)) {
            // force primary storage refresh
            primaryStorage.state = "";
        }

        // The USB list is walked under its lock because other threads may clear or refill it.
        synchronized (usbVolumes) {
            for (Volume vol : usbVolumes) {
                if (vol != null && "unknown".equals(vol.state)) {
                    // force USB status refresh
                    vol.state = "";
                }
            }
        }

    }

    private static final VolumeEntry getVolumeInfo() {
        VolumeEntry entry = StorageUtils.getStorageRoot();
        return entry;
    }

    private static MediaState getMountState(String path) {
        MediaState state = StorageUtils.getStorageState(path);
        return state;
    }

    private static List<com.velvatra.esfile.fileexplorer.local.StorageVolume2> getUsbVolumeInfos() {
        List<com.velvatra.esfile.fileexplorer.local.StorageVolume2> ll = StorageUtils
                .getUsbStorageVolumes();
        return ll;
    }

    /**
     * Tri-state cache: null until detectRemovableStorage runs or setSecondaryPath supplies a path.
     */
    private static Boolean removableStorageFound;

    /**
     * @return true if a removable or USB storage directory is found
     */
    private static boolean detectRemovableStorage() {
        // On devices that support the volume list, the path search is skipped and the result is
        // false.
        if (AppSettings.supportsVolumeList()) {
            return false;
        }

        // The search stops at the first hit, in this order: the known secondaryPath, USB-named
        // entries under /storage, then under /mnt when enabled, a mount point from
        // StorageUtils.findUsbMountPoint, /Removable and /storage/removable. Only the mount-point
        // case stores the found path in secondaryPath.
        if (secondaryPath != null) {
            final File SDCARD = new File(secondaryPath);
            if (SDCARD.exists()) {
                return true;
            }
        }

        // With USB volume support, the directory scan is skipped, though secondaryPath was still
        // checked above.
        if (AppSettings.supportsUsbVolumes()) {
            return false;
        }

        // The filter accepts any entry whose absolute path passes isUsbPath, plain files included.
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (StorageVolumes.isUsbPath(f.getAbsolutePath())) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        File root = new File("/storage");
        if (root.exists()) {
            File[] exists = root.listFiles(filter);
            if (exists != null && exists.length > 0) {
                return true;
            }
        }

        if (AppSettings.scansMntDirectory()) {
            File mnt = new File("/mnt");
            if (mnt.exists()) {
                File[] exists = mnt.listFiles(filter);
                if (exists != null && exists.length > 0) {
                    return true;
                }
            }
        }

        String path = StorageUtils.findUsbMountPoint();
        if (path != null) {
            File dir = new File(path);
            if (dir.exists()) {
                secondaryPath = dir.getAbsolutePath();
                return true;
            }
        }

        root = new File("/Removable");
        if (root.exists()) {
            File[] exists = root.listFiles(filter);
            if (exists != null && exists.length > 0) {
                return true;
            }
        }

        root = new File("/storage/removable");
        if (root.exists()) {
            File[] exists = root.listFiles(filter);
            if (exists != null && exists.length > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries, in order, the remembered secondaryPath, /storage, /mnt when enabled, the USB mount
     * point, /Removable and /storage/removable. Directory hits must be readable and writable,
     * while the mount point only needs to exist. Each hit after the first step is stored in
     * secondaryPath, so later calls return it directly while it stays accessible.
     */
    public static File getWritableSecondaryDir() {
        if (secondaryPath != null) {
            File dir = new File(secondaryPath);
            if (dir.canWrite() && dir.canRead()) {
                return dir;
            }
        }

        File dir = findWritableChildDir(new File("/storage"));
        if (dir != null) {
            secondaryPath = dir.getAbsolutePath();
            return dir;
        }

        if (AppSettings.scansMntDirectory()) {
            dir = findWritableChildDir(new File("/mnt"));
            if (dir != null) {
                secondaryPath = dir.getAbsolutePath();
                return dir;
            }
        }

        String path = StorageUtils.findUsbMountPoint();
        if (path != null) {
            File d = new File(path);
            if (d.exists()) {
                secondaryPath = d.getAbsolutePath();
                return d;
            }
        }

        dir = findWritableChildDir(new File("/Removable"));
        if (dir != null) {
            secondaryPath = dir.getAbsolutePath();
            return dir;
        }

        dir = findWritableChildDir(new File("/storage/removable"));
        if (dir != null) {
            secondaryPath = dir.getAbsolutePath();
            return dir;
        }
        return null;
    }

    /**
     * @return the first readable and writable USB directory, searched up to two levels deep
     */
    static private File findWritableChildDir(File root) {
        // Searches depth first: each USB-named directory directly under root, then its
        // subdirectories, then theirs, returning the first that is readable and writable. Only the
        // top level is filtered by isUsbPath; deeper levels accept any directory. Example: if
        // /storage/usb1 is not writable but /storage/usb1/part1 is, part1 is returned before any
        // other top-level entry is tried.
        if (!root.exists()) {
            return null;
        }

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                if (!StorageVolumes.isUsbPath(f.getAbsolutePath())) {
                    return false;
                }

                if (!f.isDirectory()) {
                    return false;
                }

                return true;
            }
        };

        FileFilter dirFilter = new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }
        };

        // listFiles returns null when root is not a readable directory, which makes the method
        // return null.
        File[] exists = root.listFiles(filter);
        if (exists != null) {
            for (File ex : exists) {
                if (ex.canRead() && ex.canWrite()) {
                    return ex;
                }

                File[] subs = ex.listFiles(dirFilter);
                if (subs != null) {
                    for (File sub : subs) {
                        if (sub.canWrite() && sub.canRead()) {
                            return sub;
                        }

                        File[] subs2 = sub.listFiles(dirFilter);
                        if (subs2 != null) {
                            for (File sub2 : subs2) {
                                if (sub2.canRead() && sub2.canWrite()) {
                                    return sub2;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    public static final File getCacheDirOrFallback(Context context) {
        // Prefers the cached external cache directory and falls back to the app's internal cache
        // directory when external storage gives none.
        File dir = getExternalCacheDir(context);
        if (dir != null) {
            return dir;
        } else {
            return context.getCacheDir();
        }
    }

    public static int getStorageFullThreshold(Context context) {
        return UserPrefs.getStorageFullThreshold(context);
    }

    public static int getMaxCacheCount(Context context) {
        return UserPrefs.getStorageFullThreshold(context);
    }

    private static File getExternalCacheDir(Context context) {
        // Each of the three caught exceptions yields null without caching anything, so a later
        // call tries again.
        try {
            if (externalCacheDir == null)
                externalCacheDir = context.getExternalCacheDir();
            return externalCacheDir;
        } catch (NullPointerException e) {
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static File getLocalCacheDir(Context context) {
        // Creates .localcache under primary storage with an empty .nomedia marker, which the
        // Android media scanner treats as a request to skip the folder. The results of mkdirs and
        // createNewFile are not checked, and the directory is returned either way. Without primary
        // storage, the cache fallback is used instead.
        File dir = StorageUtils.getPrimaryStorageDir();
        if (dir != null) {
            dir = new File(dir, ".localcache");
            if (!dir.exists())
                dir.mkdirs();

            File nomedia = new File(dir, ".nomedia");
            if (!nomedia.exists())
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    // we ignore failure
                }

            return dir;
        } else {
            return getCacheDirOrFallback(context);
        }
    }

    private static File getExternalFilesDirCached(Context context) {
        // Same caching and exception handling as getExternalCacheDir, applied to the external
        // files directory with a null type.
        try {
            if (externalFilesDir == null)
                externalFilesDir = context.getExternalFilesDir(null);
            return externalFilesDir;
        } catch (NullPointerException e) {
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static final File getFilesDirOrFallback(Context context) {
        File dir = getExternalFilesDirCached(context);
        if (dir != null) {
            return dir;
        } else {
            return context.getFilesDir();
        }
    }

    private static StorageLocation toStorageType(
            com.velvatra.esfile.fileexplorer.local.StorageVolume2 vol, boolean writable) {
        // Maps each VolumeType to a StorageLocation, and USB splits on the second argument, which
        // callers pass as whether a root directory was found. Any other type returns null, and the
        // list builders skip those volumes.
        switch (vol.type) {
        case PRIMARY:
            return StorageLocation.MAINSTORAGE;
        case SDCARD:
            return StorageLocation.SDCARD;
        case SDCARD_DOCUMENT:
            return StorageLocation.SDCARD_DOCUMENT;
        case ODD:
            return StorageLocation.ODD_DOCUMENT;
        case CHROMEOS:
            return StorageLocation.CHROME_DOCUMENT;
        case UNKNOWN_STORAGE:
            return StorageLocation.UNKNOWN_DOCUMENT;
        case USB:
            if (writable)
                return StorageLocation.USBVOLUME;
            else
                return StorageLocation.USBDOCUMENT;
        }
        return null;
    }

    public static final String getStorageStatusText(Context context) {
        // Picks one of four strings from whether primary storage is removable and whether its
        // state is MEDIA_SHARED. Any other state, mounted included, gives the no-card or no-mount
        // text.
        if (primaryStorage == null) {
            refreshStorage();
        }

        String state = primaryStorage.state;
        String text;
        if (primaryStorage.removable) {
            if (Environment.MEDIA_SHARED.equals(state)) {
                text = context.getString(R.string.sdcard_used_as_mass_storage);
            } else {
                text = context.getString(R.string.no_sdcard);
            }
        } else {
            if (Environment.MEDIA_SHARED.equals(state)) {
                text = context.getString(R.string.usb_storage_used_as_mass_storage);
            } else {
                text = context.getString(R.string.usb_storage_no_mount);
            }
        }

        return text;
    }

    /**
     * Returns the primary storage, refreshing it when its state has changed.
     */
    public static final Volume getPrimaryStorage() {
        // A change found in the primary state rebuilds both records, since refreshStorage always
        // replaces both; the log line is skipped on the first build.
        if (isPrimaryStateChanged()) {
            if (primaryStorage != null) {
                logger.fine("PRIMARY STORAGE STATUS CHANGED!!!!");
            }
            refreshStorage();
        }
        return primaryStorage;
    }

    public static final String getPrimaryStoragePath() {
        // Builds the record on first use without checking for changes. A null root is reported
        // together with what StorageUtils currently returns, and "/" is returned so callers still
        // get a non-null path.
        if (primaryStorage == null) {
            refreshStorage();
        }
        File root = primaryStorage.root;
        if (root != null) {
            return root.getAbsolutePath();
        } else {
            File dir = StorageUtils.getPrimaryStorageDir();
            if (dir == null) {
                final ErrorReport report = Reporter.newReport();
                report.summary("GET MAIN STORAGE PATH FAILED");
                report.detail(String.valueOf(dir));
                report.send();
            } else {
                // here we report dir path for more information
                final ErrorReport report = Reporter.newReport();
                report.summary("GET MAIN STORAGE PATH FAILED");
                report.detail(dir.getAbsolutePath());
                report.send();
            }
            return "/";
        }
    }

    public static String getVolumeName(Context context, String path) {
        // Prefers the uuid of the StorageStatus that VolumeHelper finds for the path. Without a
        // context or a match, it uses the third slash-separated segment. Example:
        // "/storage/1A2B-3C4D" splits into "", "storage", "1A2B-3C4D" and yields "1A2B-3C4D",
        // while "/storage" alone has two segments and yields null.
        String name = null;

        if (context != null) {
            final StorageManager storageManager = (StorageManager) context
                    .getSystemService(Context.STORAGE_SERVICE);
            final StorageStatus volume = VolumeHelper.getVolume(storageManager, new File(path));
            if (volume != null) {
                name = volume.getUuid();
            }
        }

        if (name == null) {
            String[] pathSegs = path.split("/");
            if (pathSegs.length > 2) {
                name = pathSegs[2];
            }
        }
        return name;
    }

    public static String getSdcardTypeLabel(Context context) {
        if (secondaryStorage == null || primaryStorage == null)
            refreshStorage();

        String[] sdcardTypeStrings = context.getResources().getStringArray(
                R.array.dev_settings_sdcard_type_string);
        MediaState sdcardState = secondaryStorage.status;
        // Index by case: a NO_DEVICE secondary with a removable primary gives 3 when the primary
        // is available, else 4; with a non-removable primary it gives 0 or 5; a present secondary
        // gives 1 when AVAILABLE, else 2. So the string array needs at least six entries.
        int index = 0;
        if (sdcardState == MediaState.NO_DEVICE) {
            if (primaryStorage.removable) {
                index = (primaryStorage.status == MediaState.AVAILABLE) ? 3 : 4;
            } else {
                index = (primaryStorage.status == MediaState.AVAILABLE) ? 0 : 5;
            }
        } else {
            index = (sdcardState == MediaState.AVAILABLE) ? 1 : 2;
        }
        return sdcardTypeStrings[index];
    }

    public static final Volume getSecondaryStorage() {
        // Returns the cached record, rebuilding both records first when isSecondaryStateChanged
        // reports a difference.
        if (isSecondaryStateChanged()) {
            if (secondaryStorage != null) {
                logger.fine("SECONDARY STORAGE STATUS CHANGED!!!!");
            }
            refreshStorage();
        }
        return secondaryStorage;
    }

    public static final String getSecondaryStoragePath() {
        // Builds lazily but does not check for changes; the result is null when no secondary
        // directory was found.
        if (secondaryStorage == null) {
            refreshStorage();
        }
        File root = secondaryStorage.root;
        if (root != null) {
            return root.getAbsolutePath();
        } else {
            return null;
        }
    }

    public static final MediaState getSecondaryStorageState() {
        // Reads the cached status, building the records only while they are still null.
        if (secondaryStorage == null) {
            refreshStorage();
        }
        return secondaryStorage.status;
    }

    /**
     * @return 95: up to 8G, 96: up to 16G, 97: up to 32G or unknown, 98: above 32G
     */
    public static int getStorageSizeCategory() {
        // The thresholds are inclusive and are compared with File.getTotalSpace of the primary
        // directory, which returns 0 for a missing path; a null directory and 0 both give 97.
        // Example: 12 GiB total is above 8 GiB and at most 16 GiB, so the result is 96.
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;

        final File dir = StorageUtils.getPrimaryStorageDir();
        if (dir == null)
            return 97;

        final long blockSize = dir.getTotalSpace();
        if (blockSize == 0)
            return 97;

        if (blockSize <= 8 * gb)
            return 95;

        if (blockSize <= 16 * gb)
            return 96;

        if (blockSize <= 32 * gb)
            return 97;

        return 98;
    }

    // 50MB
    private static final long LARGE_FILE_SIZE = (1L << 20) * 50;

    /**
     * Strictly greater than LARGE_FILE_SIZE, which is 1,048,576 × 50 = 52,428,800 bytes, so a file
     * of exactly that size is not large.
     */
    public static boolean isLargeFile(long size) {
        return size > LARGE_FILE_SIZE;
    }

}
