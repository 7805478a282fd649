/*
 * Tracks which local storage locations (primary storage, secondary card, USB mount, raw USB device
 * and per-volume card, USB and document locations) are present, writable and where they live on
 * disk, and keeps recycle bin usage figures for them. initialize builds the single instance, and
 * init registers a media mount receiver, a USB attach/detach receiver and a storage volume
 * listener before the first refreshAll. Every refresh path records states through setStatus, which
 * queues only real changes in pendingChanges; sendStatusChanged then drains that queue into one
 * local broadcast. Volume lists from StorageVolumes are merged into storageList by updateStorages,
 * which assigns each volume a StorageLocation id and decides which ones are exposed through
 * locationStorages and the ordered locations list used by findLocation. Recycle bin sizes are
 * rescanned only when the bin's last-modified marker changes, under a shared lock, and cached per
 * location in usageCache.
 */
package com.velvatra.esfile.fileexplorer.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.ApplicationReporter;
import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.StorageVolumes;
import com.velvatra.esfile.fileexplorer.StorageVolumes.Volume;
import com.velvatra.esfile.fileexplorer.UsbStorageManager;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.LocalBroadcaster;
import com.velvatra.esfile.fileexplorer.async.PreferenceFlags;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileStat;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.remote.RecycleBin;
import com.velvatra.esfile.fileexplorer.remote.RecycleBinFileInfo;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.storage.DiskInfo;
import com.velvatra.esfile.fileexplorer.storage.ObjectHolder;
import com.velvatra.esfile.fileexplorer.storage.StorageCompat;
import com.velvatra.esfile.fileexplorer.storage.StorageManagerCompat;

import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import util.check.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

public class LocalManager {

    /**
     * Cached recycle bin figures for one location: lastSize holds the bin directory's
     * last-modified value used as a change marker, totalSize and fileCount come from the last
     * completed scan, and valid turns true once a scan has filled them in.
     */
    static class SpaceUsage {
        /**
         * Despite the name this stores getLastModified of the recycle bin path, compared in
         * updateUsageIfChanged to decide whether a rescan is needed; resetting it to 0 forces the
         * next comparison to differ.
         */
        long lastSize;
        long totalSize;
        long fileCount;
        boolean valid;
    }

    /**
     * Set only by initialize; getInstance reports a critical error but still returns null when it
     * is unset.
     */
    private static LocalManager instance;
    private static final Logger log = FileLog.logFor(LocalManager.class);
    /**
     * Gate for refreshUsbRaw and refreshUsb: each clears it before probing, and the mount
     * receiver, the USB receiver, the volume listener and onUsbRescanRequested set it again so the
     * next refreshAll re-probes for a raw USB device.
     */
    private boolean needsRefresh = true;

    /**
     * Set in setStatus when any USB mount, volume or document location becomes AVAILABLE; nothing
     * in this class clears it, so from then on a raw USB device is no longer reported as
     * available.
     */
    private boolean usbMountedSeen;
    /**
     * Cleared by the USB attach intent and set after a successful rescan disconnect; while true,
     * refreshUsb and refreshUsbRaw keep USB_LOCATION NOT_AVAILABLE.
     */
    private boolean usbAttached;
    private String mainStoragePath;
    private String sdcardPath;
    private String usbMountPath;
    /**
     * Starts true so a mount that was never probed counts as writable; refreshUsbMount and the
     * mount receiver overwrite it from FileUtils.isWritable.
     */
    private boolean usbMountWritable = true;
    /**
     * Maps a volume label to the id used in its StorageLocation; ids are kept for the instance's
     * lifetime, so a card that disappears and returns gets the same location.
     */
    private HashMap<String, Integer> uuidToId = new HashMap<String, Integer>();
    private Volume mainStorage;
    private Volume sdcardStorage;
    /**
     * Every volume ever seen; entries are never removed, only marked NOT_AVAILABLE with
     * description "unknown" when a later scan misses them.
     */
    private List<Volume> storageList = new ArrayList<Volume>();
    /**
     * The subset of volume locations exposed to callers (labels, writability, available volume
     * lists); main and secondary storage are not stored here.
     */
    private HashMap<StorageLocation, Volume> locationStorages = new HashMap<StorageLocation, Volume>();
    /**
     * Locations whose status changed since the last broadcast, guarded by its own monitor because
     * the receivers and refreshAll can both add and drain it.
     */
    private final ArrayList<StorageLocation> pendingChanges = new ArrayList<StorageLocation>();
    /**
     * A missing entry means the location was never refreshed; getStatus returns null for it and
     * isStatusAvailable uses that to trigger an on-demand refresh.
     */
    private final HashMap<StorageLocation, MediaState> locationStatus = new HashMap<StorageLocation, MediaState>();
    /**
     * -1 means no baseline yet for getRecycleBinDelta.
     */
    private long lastTotalBytes = -1;
    private HashMap<StorageLocation, SpaceUsage> usageCache = new HashMap<StorageLocation, SpaceUsage>();

    private boolean initialized;
    private Context context;
    /**
     * Ordered candidates for findLocation: the four defaults from ensureDefaultLocations first,
     * then card and USB volume locations appended by addUsbLocation; access goes through its own
     * monitor.
     */
    private final ArrayList<StorageLocation> locations = new ArrayList<StorageLocation>();
    /**
     * Serialises recycle bin scans in updateSpaceUsage with cleanup in cleanOldTrash.
     */
    private final Object lock = new Object();
    
    /**
     * Caches PreferenceFlags.isRooted for the instance's lifetime; null until isFlagEnabled first
     * runs.
     */
    private Boolean writableFlag;

    /**
     * Absolute roots of USBVOLUME volumes, filled by updateStorages so the mount receiver can
     * recognise their mount and unmount intents and only log them.
     */
    private HashSet<String> usbVolumePaths = new HashSet<String>();

    /**
     * Registers nothing and probes nothing; init does that, and only initialize calls it.
     */
    public LocalManager(Context context) {
        this.context = context;
        initialized = false;
    }

    /**
     * Does nothing unless storage volumes are supported; otherwise it first tries
     * StorageManagerCompat.registerListener and, only when that returns false on API R or later,
     * falls back to StorageCompat.registerVolumeCallback with the same listener.
     */
    private void registerVolumeListener() {
        if (!AppSettings.supportsStorageVolumes()) {
        } else {
            AppSettings.requireApiLevel(Build.VERSION_CODES.R);
            final StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            ObjectHolder listener = new ObjectHolder() {
                // Callbacks whose two state ints are equal are ignored; when the last int is 1, 2
                // or 3 all locations are refreshed, and when the boolean is also true the
                // StorageVolumes cache and the needsRefresh gate are invalidated first so the
                // refresh re-reads volumes and re-probes raw USB.
                @Override
                public void dispatchEvent(DiskInfo disk, int m, int s, boolean mic) {
                    log.fine("on volume state changed : " + m + "," + s + "," + mic);
                    if (s == m) {
                        return;
                    }
                    // only these volume states trigger a refresh
                    if (s == 1 || s == 2 || s == 3) {
                        if (mic) {
                            StorageVolumes.setNeedsRefresh();
                            needsRefresh = true;
                        }
                        refreshAll();
                    }

                }
            };
            if (!StorageManagerCompat.registerListener(manager, listener)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AppSettings.requireApiLevel(Build.VERSION_CODES.R);
                StorageCompat.registerVolumeCallback(context, manager, listener);
            }
        }
    }

    /**
     * Callers must have called initialize first; when they have not, a critical report is sent and
     * null is returned, so the caller fails at its next dereference.
     */
    public static LocalManager getInstance() {
        if (instance == null) {
            ApplicationReporter.init(null);
            ErrorReport report = Reporter.newReport();
            report.setErrorMessage("LocalManager not initialized");
            report.markCritical();
            report.send();
        }
        return instance;
    }

    /**
     * Merges a freshly scanned volume list into storageList in three steps: extra secondary cards
     * are reclassified when the secondary storage is available, old Volume objects are updated in
     * place from their matches and unmatched new ones appended, and then every volume's location
     * gets a status and is put into or removed from locationStorages by type.
     */
    private void updateStorages(List<Volume> newList) {
        // sdcardInfo is the secondary storage volume (sdcardStorage), refreshed lazily by
        // getMainStorageInfo; its label and root are the reference for deciding whether another
        // card is a separate one.
        Volume sdcardInfo = getMainStorageInfo();

        if (sdcardInfo.status == MediaState.AVAILABLE) {
            int sdcardCountInNewList = 0;
            // check sd card count first
            for (Volume info : newList) {
                if (info.type == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD) {
                    sdcardCountInNewList++;
                }
            }

            // if sd card count is over 1 check sd card label was difference
            if (sdcardCountInNewList > 1) {
                // getCanonicalPath can throw IOException; the catch ends the whole
                // reclassification loop, so volumes not yet visited keep their SDCARD type.
                try {
                    for (Volume info : newList) {
                        if (info.type != com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD) {
                            continue;
                        }
                        // A missing label on either side makes the two cards impossible to
                        // compare, so the volume keeps its type.
                        if (TextUtils.isEmpty(sdcardInfo.label) || TextUtils.isEmpty(info.label)) {
                            continue;
                        }

                        if (!sdcardInfo.label.equals(info.label)) {
                            log.fine("multi sd card check!!" + sdcardInfo.label + " != " + info.label);
                            String mainStoragePath = getMainStoragePath();

                            if (info.root != null && mainStoragePath != null) {
                                // Four conditions must hold, e.g. main "/storage/emulated/0",
                                // secondary root "/storage/A", candidate "/storage/B": the
                                // candidate is not under the main path, the secondary root is
                                // known, the candidate is not under it as a string prefix and the
                                // canonical paths differ, so it becomes SDCARD_VOLUME.
                                if (!info.root.getAbsolutePath().startsWith(mainStoragePath)
                                        && (sdcardInfo.root != null)
                                        && (!info.root.getAbsolutePath().startsWith(sdcardInfo.root.getAbsolutePath()))
                                        && (!info.root.getCanonicalPath().equals(sdcardInfo.root.getCanonicalPath()))) {
                                    log.fine("multi sd card detected!!");
                                    info.type = com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD_VOLUME;
                                }
                            } else {
                                // Without a root or a main path the card can't be placed by path,
                                // so it is exposed as a document location only when SdcardDocument
                                // support is on; otherwise it stays SDCARD.
                                if (AppSettings.supportsSdcardDocument()) {
                                    info.type = com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD_DOCUMENT;
                                }
                            }
                        }

                    }
                } catch (IOException e) {
                }
            }
        }

        // copy previous info first
        for (Volume oldInfo : storageList) {
            // Matching is by label and type; the matched entry is removed from the passed list so
            // it is not appended again below, which keeps Volume object identity in storageList
            // stable across refreshes.
            Volume newInfo = findMatchingStorage(newList, oldInfo);
            if (newInfo == null) {
                // not detected this time, could be either temporary probe
                // failure or name changed
                oldInfo.status = MediaState.NOT_AVAILABLE;
                oldInfo.description = "unknown";
            } else {
                oldInfo.copyFrom(newInfo);
                newList.remove(newInfo);
            }
        }

        // add new list to existing list
        storageList.addAll(newList);

        for (Volume info : storageList) {
            // A volume without a type can't form a location; it is asserted and skipped.
            if (info.type == null) {
                AssertHelper.fail();
                continue;
            }
            StorageLocation location = getLocation(info);
            // The fixed main and secondary locations get their status only from
            // refreshMainStorage, refreshSdcard and the mount receiver, never from volume scans.
            if (location == StorageLocation.MAIN_LOCATION
                    || location == StorageLocation.SDCARD_LOCATION) {
                continue;
            }
            // The status is recorded before the type filtering below, so locations that are never
            // exposed still get an entry in locationStatus and can still queue a change.
            setStatus(location, info.status);
            if (info.type == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD_DOCUMENT
                    || info.type == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD_VOLUME) {
                if (info.label == null) {
                    continue;
                }

                // if there is no sd card ignore it
                if (sdcardInfo.status != MediaState.AVAILABLE) {
                    if (AppSettings.supportsSdcardDocument() && info.type == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD_DOCUMENT) {
                        locationStorages.put(location, info);
                    }
                    continue;
                }

                // A label different from the secondary card means a separate card: SDCARD_VOLUME
                // locations get their root as path and join locations so findLocation can resolve
                // paths under them.
                if (sdcardInfo.label != null && info.label != null && !sdcardInfo.label.equals(info.label)) {
                    log.fine("multi sd card added : " + location + "," + info.label);
                    if (info.type == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD_VOLUME) {
                        location.setPath(info.root.getAbsolutePath());
                        addUsbLocation(location);
                    }
                    locationStorages.put(location, info);
                } else {
                    // Same label as the secondary card means the card is already shown as
                    // SDCARD_LOCATION, so any earlier exposure is dropped.
                    log.fine("sd card document or volume is ignored");
                    locationStorages.remove(location);
                }
            } else if (info.type == com.velvatra.esfile.fileexplorer.StorageLocation.USBVOLUME) {
                // The volume root becomes the location path, is added to locations for path
                // lookup, and is remembered in usbVolumePaths so the mount receiver treats its
                // intents as already handled.
                String s = info.root.getAbsolutePath();
                location.setPath(s);
                addUsbLocation(location);
                usbVolumePaths.add(s);
                locationStorages.put(location, info);
            } else if (info.type == com.velvatra.esfile.fileexplorer.StorageLocation.USBDOCUMENT) {
                locationStorages.put(location, info);
            } else {
                if (isDocumentType(info.type)) { // chrome,
                    // odd, unknown
                    // document type
                    if (AppSettings.supportsDocumentStorage() && info.label != null) {
                        locationStorages.put(location, info);
                    }
                }
            }
        }
    }

    /**
     * Turns a volume into a non-negative id: reserved types and unlabelled volumes use 0 (an
     * unlabelled volume asserts unless it is main storage); otherwise a known label reuses its id,
     * and a new label starts at the absolute value of its hashCode and moves up past ids already
     * taken, e.g. hash -5 gives 5, or 6 if another label already holds 5.
     */
    private int getVolumeId(Volume info) {
        if (info.label == null) {
            if (info.type == com.velvatra.esfile.fileexplorer.StorageLocation.MAINSTORAGE) {
               
            } else {
                AssertHelper.failWithMessage("no uuid : " + info.type);
            }
            return 0;
        }

        // static storage location needs to use reserved id's
        if (info.type != null && isReservedType(info.type)) {
            return 0;
        }

        String uuid = info.label;
        Integer id = uuidToId.get(uuid);
        if (id == null) {
            // find new one
            id = Math.abs(uuid.hashCode());
            while (uuidToId.containsValue(id)) {
                id++;
            }
            uuidToId.put(uuid, id);
        }
        return id;
    }

    /**
     * Pairs the volume type with its id; two volumes of the same type and label map to the same
     * location.
     */
    private StorageLocation getLocation(Volume info) {
        int id = getVolumeId(info);
        return StorageLocation.of(info.type, id);
    }

    /**
     * Unlabelled volumes match another unlabelled volume of the same type; labelled ones need an
     * equal label and type. The first match in list order wins, so duplicate labels of one type
     * collapse onto one old entry.
     */
    private Volume findMatchingStorage(List<Volume> newList,
            Volume info) {
        String uuid = info.label;
        for (Volume newInfo : newList) {
            if (uuid == null && newInfo.label == null
                    && info.type == newInfo.type) {
                return newInfo;
            }
            if (uuid != null && uuid.equals(newInfo.label)
                    && info.type == newInfo.type) {
                return newInfo;
            }
        }
        return null;
    }

    /**
     * Looks only at volumes already merged into storageList, so refreshUsb calls refreshUsbVolumes
     * before using it.
     */
    private boolean hasAvailableRemovable() {
        for (Volume info : storageList) {
            if (com.velvatra.esfile.fileexplorer.StorageLocation.isUsbType(info.type)) {
                if (info.status == MediaState.AVAILABLE) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The initialized flag makes a second call a no-op, so receivers and the listener are
     * registered once; they are registered before the first refreshAll so no mount event after the
     * initial scan is missed.
     */
    private void init() {
        if (initialized == false) {
            initialized = true;
        } else {
            return;
        }
        registerMountReceiver();
        registerUsbReceiver();
        registerVolumeListener();
        refreshAll();
    }

    /**
     * Not synchronized; the first caller's context is kept and later calls, with any context, do
     * nothing.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new LocalManager(context);
            instance.init();
        }
    }

    /**
     * Callers hold the locations monitor. The order matters because findLocation returns the first
     * location whose path is a prefix, so main storage is tested before the secondary card and USB
     * paths.
     */
    private void ensureDefaultLocations() {
        if (locations.size() == 0) {
            // add in fixed order of PrimaryStorage, SecondaryStorage,
            // MountDetectedUsb,
            // DetectedUsbVolume
            locations.add(StorageLocation.MAIN_LOCATION);
            locations.add(StorageLocation.SDCARD_LOCATION);
            locations.add(StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.USBMOUNT, 0));
            locations.add(StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.USBVOLUME, 0));

        }
    }

    /**
     * Only the odd, Chrome and unknown document types count here; SDCARD_DOCUMENT and USBDOCUMENT
     * are handled by their own branches.
     */
    private boolean isDocumentType(com.velvatra.esfile.fileexplorer.StorageLocation type) {
        if (type == com.velvatra.esfile.fileexplorer.StorageLocation.ODD_DOCUMENT
                || type == com.velvatra.esfile.fileexplorer.StorageLocation.CHROME_DOCUMENT
                || type == com.velvatra.esfile.fileexplorer.StorageLocation.UNKNOWN_DOCUMENT) {
            return true;
        }
        return false;
    }

    /**
     * Probes the secondary storage on first use and afterwards returns the flag from the last
     * refresh.
     */
    private boolean isSdcardWritable() {
        if (sdcardStorage == null) {
            refreshSdcard();
        }
        return sdcardStorage.writable;
    }

    /**
     * Probes the mount only when its status was never recorded; afterwards the cached flag is
     * returned, kept current by refreshUsbMount and the mount receiver.
     */
    private boolean isUsbMountWritable() {
        if (getStatus(StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.USBMOUNT, 0)) == null) {
            refreshUsbMount();
        }
        return usbMountWritable;
    }

    /**
     * Appends once, relying on StorageLocation equality; used for card volumes as well as USB
     * volumes.
     */
    private void addUsbLocation(StorageLocation newLocation) {
        synchronized (locations) {
            ensureDefaultLocations();
            if (!locations.contains(newLocation)) {
                locations.add(newLocation);
            }
        }
    }

    /**
     * An unknown location triggers a volume scan first; if the scan doesn't expose it, the result
     * is false.
     */
    private boolean isUsbVolumeWritable(StorageLocation location) {
        if (locationStorages.containsKey(location) == false) {
            refreshUsbVolumes();
        }
        return isWritableLocation(location);
    }

    /**
     * Drains every queued location into one broadcast carrying their keys under CHANGED_STORAGES;
     * an empty queue sends nothing, so callers may invoke it after any refresh.
     */
    private void sendStatusChanged() {
        synchronized (pendingChanges) {
            if (pendingChanges.size() > 0) {
                ArrayList<String> list = new ArrayList<String>();
                for (StorageLocation location : pendingChanges) {
                    list.add(location.getKey());
                }
                pendingChanges.clear();
                Intent intent = new Intent("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");
                intent.putStringArrayListExtra("CHANGED_STORAGES", list);
                LocalBroadcaster.getInstance().sendBroadcast(intent);
                log.fine("Local Storage Status Changed : Send Broadcast " + list.size() + " locations");
            }
        }
    }

    /**
     * Locations not exposed through locationStorages count as not writable.
     */
    private boolean isWritableLocation(StorageLocation location) {
        Volume info = locationStorages.get(location);
        return info == null ? false : info.writable;
    }

    /**
     * Dispatches an on-demand refresh by type; all card volume and document types go through
     * refreshSdcardVolumes, which does nothing unless all storage volumes are used. No broadcast
     * is sent here, so changes stay queued until the next sendStatusChanged.
     */
    private void refreshLocation(StorageLocation location) {
        switch (location.getType()) {
        case USBMOUNT:
            refreshUsbMount();
            break;
        case USBSTORAGE:
            refreshUsb();
            break;
        case MAINSTORAGE:
            refreshMainStorage();
            break;
        case SDCARD:
            refreshSdcard();
            break;
        case USBVOLUME:
            refreshUsbVolumes();
            break;
        case USBDOCUMENT:
            refreshUsbVolumes();
            break;
        case SDCARD_VOLUME:
        case SDCARD_DOCUMENT:
        case ODD_DOCUMENT:
        case CHROME_DOCUMENT:
        case UNKNOWN_DOCUMENT:
            refreshSdcardVolumes();
            break;
        default:
            AssertHelper.fail();
            break;
        }
    }

    /**
     * Returns null for a location never refreshed; types outside the checked set (recycle bin,
     * system, download and others) trigger an assertion first.
     */
    public MediaState getStatus(StorageLocation location) {
        checkType(location.getType());
        return locationStatus.get(location);
    }

    /**
     * Rescans a location's recycle bin only when its last-modified marker moved: item sizes from
     * listFiles are summed and counted into the cache. A bin that doesn't exist leaves the
     * previous figures and valid flag untouched, and a FileSystemException is swallowed with the
     * same effect.
     */
    private void updateSpaceUsage(StorageLocation loc) {
        synchronized (lock) {
            if (!updateUsageIfChanged(loc)) {
                return;
            }
            SpaceUsage usage = getUsage(loc);

            // update usage space
            long fileCount = 0;
            // Sizes are accumulated locally and written only after listing succeeds, so a failing
            // scan never leaves half-summed figures.
            long totalSize = 0;

            // A location without a path has no bin, so it is recorded as empty but valid.
            if (loc.getPath() == null) {
                usage.totalSize = 0;
                usage.fileCount = 0;
                usage.valid = true;
                return;
            }

            // recycleBinOf maps the storage root to its recycle bin location through
            // CardDataSource's index for that root.
            FileSource rfh = FileHelperFactory.getOrCreateHelper(
                    recycleBinOf(loc));
            try {
                FileItem rbFile = rfh.getFile(rfh.getRootPath());
                if (rbFile.exists()) {
                    // get all files in Recycle Bin
                    List<FileItem> items = rfh.listFiles(rbFile);
                    if (items != null) {
                        for (FileItem fi : items) {
                            totalSize += fi.getSize();
                            fileCount++;
                        }
                    }
                    usage.totalSize = totalSize;
                    usage.fileCount = fileCount;
                    usage.valid = true;
                }
            } catch (FileSystemException e) {
            }
        }
    }

    /**
     * Lazily creates the entry; callers reach it both inside and outside the lock.
     */
    SpaceUsage getUsage(StorageLocation loc) {
        if (!usageCache.containsKey(loc)) {
            usageCache.put(loc, new SpaceUsage());
        }
        return usageCache.get(loc);
    }

    /**
     * Stores the bin path's last-modified value in lastSize and reports whether it differs from
     * the previous one; e.g. after reset lastSize is 0, the bin reports 1200, so this returns true
     * and stores 1200, and a second call with 1200 returns false. Read errors count as a change so
     * a rescan is attempted.
     */
    boolean updateUsageIfChanged(StorageLocation loc) {
        SpaceUsage usage = getUsage(loc);
        FileSource rfh = FileHelperFactory.getOrCreateHelper(
                recycleBinOf(loc));
        try {
            long size;
            if (loc.getPath() == null) {
                size = 0;
            } else {
                size = rfh.getFile(
                        RecycleBin.getRecycleBinPath(loc)).getLastModified();
            }
            if (size == usage.lastSize) {
                return false;
            }
            usage.lastSize = size;
            return true;
        } catch (FileSystemException e) {
            // assume it's changed
            return true;
        }
    }

    /**
     * The path is written onto the shared MAIN_LOCATION object, which is what findLocation matches
     * against.
     */
    private void refreshMainStorage() {
        mainStorage = StorageVolumes.getPrimaryStorage();
        mainStoragePath = StorageVolumes.getPrimaryStoragePath();
        StorageLocation.MAIN_LOCATION.setPath(mainStoragePath);
        setStatus(StorageLocation.MAIN_LOCATION, mainStorage.status);
    }

    /**
     * Records the new state and queues the location only when it differs from the previous one;
     * the first call for a location always queues it because the old value is null. An AVAILABLE
     * USB mount, volume or document also sets usbMountedSeen.
     */
    private void setStatus(StorageLocation location, MediaState state) {
        MediaState old = locationStatus.put(location, state);
        if (state == MediaState.AVAILABLE) {
            switch (location.getType()) {
            case USBMOUNT:
            case USBVOLUME:
            case USBDOCUMENT:
                usbMountedSeen = true;
            default:
                break;
            }
        }
        if (old != state) {
            log.fine("Local Storage Status Changed : " + location + ":" + old + " -> " + state);
            // reported when there is an actual change
            synchronized (pendingChanges) {
                pendingChanges.add(location);
            }
        }
    }

    /**
     * The path is updated only when the card has a root; otherwise sdcardPath and the location
     * path keep their previous values while the status is still updated.
     */
    private void refreshSdcard() {
        sdcardStorage = StorageVolumes.getSecondaryStorage();
        if (sdcardStorage.root != null) {
            sdcardPath = sdcardStorage.root.getAbsolutePath();
            StorageLocation.SDCARD_LOCATION.setPath(sdcardPath);
        }
        setStatus(StorageLocation.SDCARD_LOCATION, sdcardStorage.status);
    }

    private void checkType(com.velvatra.esfile.fileexplorer.StorageLocation type) {
        switch (type) {
        case USBMOUNT:
        case USBSTORAGE:
        case MAINSTORAGE:
        case SDCARD:
        case USBVOLUME:
        case USBDOCUMENT:
        case SDCARD_VOLUME:
        case SDCARD_DOCUMENT:
        case ODD_DOCUMENT:
        case CHROME_DOCUMENT:
        case UNKNOWN_DOCUMENT:
            break;
        default:
            AssertHelper.fail();
        }
    }

    /**
     * When a removable storage is found and a writable secondary directory exists, that directory
     * becomes the USB mount: its path and writability are recorded, it is marked AVAILABLE while
     * the raw device, volume 0 and document 0 locations become NOT_AVAILABLE, and the change is
     * broadcast at once.
     */
    private void refreshUsbMount() {
        if (StorageVolumes.isRemovableStorageFound()) {
            // update path for ease
            File newFile = StorageVolumes.getWritableSecondaryDir();
            if (newFile != null) {
                usbMountPath = newFile.getAbsolutePath();
                StorageLocation loc = StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.USBMOUNT, 0);
                loc.setPath(usbMountPath);
                // check if mount available with write privilege as well
                // it just updates current state of path
                if (FileUtils.isWritable(usbMountPath)) {
                    usbMountWritable = true;
                } else {
                    usbMountWritable = false;
                }

                StorageLocation usbVolume = StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.USBVOLUME,
                        0);
                StorageLocation usbDocument = StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.USBDOCUMENT,
                        0);

                setStatus(StorageLocation.USB_MOUNT_LOCATION, MediaState.AVAILABLE);
                setStatus(StorageLocation.USB_LOCATION, MediaState.NOT_AVAILABLE);
                setStatus(usbVolume, MediaState.NOT_AVAILABLE);
                setStatus(usbDocument, MediaState.NOT_AVAILABLE);
                sendStatusChanged();
            } else {
                setStatus(StorageLocation.USB_MOUNT_LOCATION, MediaState.NOT_AVAILABLE);
            }
        } else {
            setStatus(StorageLocation.USB_MOUNT_LOCATION, MediaState.NOT_AVAILABLE);
        }
    }

    /**
     * Raw probe used when all storage volumes are scanned; it runs at most once per needsRefresh
     * cycle.
     */
    private void refreshUsbRaw() {
        if (!needsRefresh) {
            return;
        }
        needsRefresh = false;
        // if usbMounted or usbIntent recognized
        // don't set raw to detected
        if ((usbMountedSeen || usbAttached)) {
            // A seen mount or a recorded attach means the device is reached another way, so the
            // raw location stays hidden.
            setStatus(StorageLocation.USB_LOCATION,
                    MediaState.NOT_AVAILABLE);
        } else {
            if (UsbStorageManager.getInstance().findUsbDevice(context) != null) {
                log.fine("USB RAW DETECTED");
                setStatus(StorageLocation.USB_LOCATION,
                        MediaState.AVAILABLE);
            } else {
                setStatus(StorageLocation.USB_LOCATION,
                        MediaState.NOT_AVAILABLE);
            }
        }
    }

    /**
     * Same gate as refreshUsbRaw, but when the mount is already available it returns without
     * touching USB_LOCATION, so refreshAll must run refreshUsbMount before this.
     */
    private void refreshUsb() {

        if (AppSettings.usesAllStorageVolumes()) {
            AssertHelper.releaseFail("not reachable anymore");
            refreshStorages();
            refreshUsbRaw();
            return;
        }
        
        if (!needsRefresh) {
            return;
        }
        needsRefresh = false;
        if (getStatus(StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.USBMOUNT, 0)) == MediaState.AVAILABLE) {
            // mount is already refreshed - so keep it
            return;
        }

        UsbMode mode = null;
        MediaState status = MediaState.NOT_AVAILABLE;

        // A mounted removable volume takes precedence over a raw device; without storage volume
        // support only the raw device probe is possible.
        if (AppSettings.supportsStorageVolumes()) {
            // update storage volume list first
            refreshUsbVolumes();
            if (hasAvailableRemovable()) {
                mode = UsbMode.USB_VOLUMEDOCUMENT;
            } else if (UsbStorageManager.getInstance().findUsbDevice(context) != null) {
                mode = UsbMode.USB_RAW;
            } else {
                log.fine("NO USB DETECTED");
            }

        } else {
            if (UsbStorageManager.getInstance().findUsbDevice(context) != null) {
                mode = UsbMode.USB_RAW;
            }
        }

        // if usbMounted or usbIntent recognized
        // don't set raw to detected
        if (mode == UsbMode.USB_RAW && !usbAttached && !usbMountedSeen) {
            // Only the raw mode makes USB_LOCATION available; in volume mode it stays
            // NOT_AVAILABLE because each volume location carries its own status.
            status = MediaState.AVAILABLE;
            log.fine("USB RAW DETECTED");
        }

        setStatus(StorageLocation.USB_LOCATION, status);

    }

    /**
     * Must only run where storage volumes are supported; either all volumes or just USB volumes
     * are merged, depending on the settings.
     */
    private void refreshUsbVolumes() {
        if (!AppSettings.supportsStorageVolumes()) {
            AssertHelper.fail();
            return;
        }

        if (AppSettings.usesAllStorageVolumes()) {
            refreshStorages();
        } else {
            updateStorages(StorageVolumes.getUsbVolumes());
        }
    }

    private void refreshStorages() {
        updateStorages(StorageVolumes.getAllVolumes());
    }

    /**
     * Card volumes are only known from the full scan, so without it there is nothing to refresh.
     */
    private void refreshSdcardVolumes() {
        if (AppSettings.usesAllStorageVolumes()) {
            refreshStorages();
        }
    }

    /**
     * Synchronized on the instance so the receivers, the volume listener and the delayed USB
     * runnable can't interleave refreshes. Main and secondary storage come first because
     * updateStorages compares volumes against them, and all changes go out in one broadcast at the
     * end.
     */
    public synchronized void refreshAll() {
        if (AppSettings.usesAllStorageVolumes()) {
            refreshMainStorage();
            refreshSdcard();
            refreshStorages();
            refreshUsbRaw();
        } else {
            refreshMainStorage();
            refreshSdcard();
            refreshUsbMount();
            refreshUsb();
        }

        sendStatusChanged();
    }

    /**
     * The "file" data scheme is required for media mount intents to match the filter. Each intent
     * first triggers a full refresh and a MOUNT_CHANGED action, then the intent path adjusts
     * individual statuses, and queued changes are broadcast.
     */
    private void registerMountReceiver() {
        BroadcastReceiver mountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Clearing unknown states and re-opening the needsRefresh gate makes the refresh
                // re-read volumes and re-probe raw USB.
                StorageVolumes.clearUnknownStates();
                needsRefresh = true;
                refreshAll();

                // Sent even when the intent carries no data, before the path checks below can
                // return early.
                LocalBroadcaster.getInstance().sendAction("local.intent.action.MOUNT_CHANGED");

                String action = intent.getAction();
                if (intent.getData() == null) {
                   return;
                }
                String path = intent.getData().getPath();
                
                if (path == null) {
                    return;
                }
                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    // USB volumes are already handled by updateStorages during the refresh above,
                    // so their intents are only logged.
                    if (usbVolumePaths.contains(path)) {
                        log.fine("Usb Volume Mounted");
                    } else if (StorageVolumes.isUsbPath(path)) {
                        // unknown is true only when no mount path was known before, so the
                        // unusual-location report below fires at most for the first such mount.
                        boolean unknown = usbMountPath == null;
                        usbMountPath = path;
                        StorageLocation loc = StorageLocation.of(
                                com.velvatra.esfile.fileexplorer.StorageLocation.USBMOUNT, 0);
                        loc.setPath(usbMountPath);
                        if (FileUtils.isWritable(usbMountPath)) {
                            usbMountWritable = true;
                        } else {
                            usbMountWritable = false;
                        }

                        StorageVolumes.registerUsbPath(path);
                        setStatus(StorageLocation.USB_MOUNT_LOCATION, MediaState.AVAILABLE);
                        setStatus(StorageLocation.USB_LOCATION, MediaState.NOT_AVAILABLE);

                        final String parentPath = PathUtils.getParentPath(path);
                        // A mount whose parent directory is neither /storage nor /mnt, e.g. one
                        // nested under /mnt/media_rw, is reported as an event when it is the first
                        // known mount.
                        if ("/storage".equals(parentPath) == false
                                && "/mnt".equals(parentPath) == false) {
                            if (unknown) {
                                ErrorReport report = Reporter.newReport();
                                report.markEvent();
                                report.setEventMessage("UNKNOWN USB MOUNT!!");
                                report.addDetail(path);
                                report.send();
                            }
                        }

                    } else if (path.equals(StorageVolumes
                            .getSecondaryStoragePath())) {
                        sdcardPath = path;
                        StorageLocation.SDCARD_LOCATION.setPath(sdcardPath);
                        setStatus(StorageLocation.SDCARD_LOCATION,
                                MediaState.AVAILABLE);
                    } else if (path.equals(StorageVolumes
                            .getPrimaryStoragePath())) {
                        setStatus(StorageLocation.MAIN_LOCATION,
                                MediaState.AVAILABLE);
                    }
                } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                    // Unmount paths are checked in this order and the first match wins; a USB
                    // volume unmount is only logged because the refresh already updated it.
                    if (path.equals(sdcardPath)) {
                        setStatus(StorageLocation.SDCARD_LOCATION,
                                MediaState.NOT_AVAILABLE);
                    } else if (path.equals(mainStoragePath)) {
                        setStatus(StorageLocation.MAIN_LOCATION,
                                MediaState.NOT_AVAILABLE);
                    } else if (usbVolumePaths.contains(path)) {
                        log.fine("Usb Volume Unmounted");
                    } else if (path.equals(usbMountPath)) {
                        setStatus(StorageLocation.USB_MOUNT_LOCATION,
                                MediaState.NOT_AVAILABLE);
                    }
                }
                sendStatusChanged();
            }

        };

        IntentFilter mountFilter = new IntentFilter();
        mountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mountFilter.addDataScheme("file");
        context.registerReceiver(mountReceiver, mountFilter);
    }

    /**
     * Returns the live list, so callers iterate it while holding the same monitor, as findLocation
     * does.
     */
    private List<StorageLocation> getLocations() {
        synchronized (locations) {
            ensureDefaultLocations();
            return locations;
        }
    }

    /**
     * USB attach and detach both lead to a refresh; when volumes or a removable storage may take a
     * while to appear, the refresh is delayed and bracketed by detecting-started and
     * detecting-ended actions.
     */
    private void registerUsbReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // An intent carrying a device resets the cached USB space figures before any
                // refresh.
                UsbDevice usbDevice = intent.getParcelableExtra("device");
                if (usbDevice != null) {
                    UsbStorageManager.getInstance().resetSpace();
                }

                boolean attach = false;
                // Attaching clears usbAttached so a raw device can be reported again; detaching
                // leaves it unchanged.
                if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                    usbAttached = false;
                    attach = true;
                }
                
                
                if (AppSettings.supportsStorageVolumes() || StorageVolumes.isRemovableStorageFound()) {
                    // there is two case
                    // 1. when there is no usb but removable on preLollipop
                    // 2. always on Lollipop
                    // for this situation, it needs to delay to get new value
                    int detectingTime;
                    // Delays: 6000 ms on attach when storage volumes are supported or the
                    // manufacturer check matches, 4000 ms on other attaches, 1500 ms on detach.
                    if (attach) {
                        if (AppSettings.supportsStorageVolumes() || LocalManager.this.isSamsungDevice()) {
                            detectingTime = 6000;
                        } else {
                            detectingTime = 4000;
                        }
                    } else {
                        detectingTime = 1500;
                    }

                    // Posted to the main looper; the ended action goes out before the refresh, and
                    // the started action below is sent immediately, before the delay runs out.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LocalBroadcaster.getInstance().sendAction("local.intent.action.USB_DETECTING_ENDED");

                            StorageVolumes.clearUnknownStates();
                            needsRefresh = true;
                            refreshAll();
                        }
                    }, detectingTime);

                    LocalBroadcaster.getInstance().sendAction("local.intent.action.USB_DETECTING_STARTED");
                } else {
                    // Without volumes or a removable storage there is nothing to wait for, so the
                    // refresh runs at once.
                    needsRefresh = true;
                    refreshAll();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        context.registerReceiver(receiver, filter);
    }

    /**
     * The path must be absolute. Returns the system root when no known location path is a prefix.
     */
    public StorageLocation findLocation(String path) {
        // Paths are compared as plain string prefixes in list order, so the four defaults win over
        // volume locations appended later; locations without a path are skipped.
        Preconditions.checkState(new File(path).isAbsolute());
        synchronized (locations) {
            for (StorageLocation location : getLocations()) {
                if (location.getPath() != null && path.startsWith(location.getPath())) {
                    return location;
                }
            }
        }
        return StorageLocation.SYSTEM_LOCATION;
    }

    /** The location whose path is a prefix of the path (see findLocation). */
    public StorageLocation findLocationForPath(String path) {
        return findLocation(path);
    }

    /** The recycle bin of a storage root (null: of the main storage). */
    private static StorageLocation recycleBinOf(StorageLocation root) {
        return StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.RECYCLE_BIN,
                root == null ? 0 : CardDataSource.getIndexForRoot(root));
    }

    /** The types with a fixed location (MAIN_LOCATION, SDCARD_LOCATION ...): always index 0. */
    private static boolean isReservedType(com.velvatra.esfile.fileexplorer.StorageLocation type) {
        switch (type) {
            case MAINSTORAGE:
            case SDCARD:
            case SYSTEM:
            case DOWNLOAD:
            case USBMOUNT:
            case USBSTORAGE:
                return true;
            default:
                return false;
        }
    }

    /**
     * The secondary card's label comes from sdcardStorage; other locations only have one when
     * exposed through locationStorages, otherwise null.
     */
    public String getLocationLabel(StorageLocation location) {
        if (location.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD) {
            if (sdcardStorage != null) {
                return sdcardStorage.label;
            }
        } else {
            Volume info = locationStorages.get(location);
            if (info != null) {
                return info.label;
            }
        }
        return null;
    }

    /**
     * Returns a new list, or null rather than an empty list when no volume location is exposed.
     */
    public List<StorageLocation> getKnownLocations() {
        if (locationStorages.size() > 0) {
            return new ArrayList<StorageLocation>(locationStorages.keySet());
        }
        return null;
    }

    /**
     * Unlike getLocationLabel, main storage is answered from mainStorage; null when the relevant
     * volume was never loaded or the location isn't exposed.
     */
    public String getLocationUuid(StorageLocation location) {
        if (location.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD) {
            if (sdcardStorage != null) {
                return sdcardStorage.label;
            }
        } else if (location.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.MAINSTORAGE) {
            if (mainStorage != null) {
                return mainStorage.label;
            }
        } else {
            Volume info = locationStorages.get(location);
            if (info != null) {
                return info.label;
            }
        }
        return null;
    }

    /**
     * Classification used only inside refreshUsb to decide whether a raw device counts as
     * available.
     */
    public enum UsbMode {
        USB_RAW, USB_VOLUMEDOCUMENT
    }

    /**
     * An unknown status triggers a refresh for that location; if it is still unknown,
     * NOT_AVAILABLE is recorded so later calls don't refresh again, and false is returned either
     * way.
     */
    public boolean isStatusAvailable(StorageLocation location) {
        MediaState status = getStatus(location);
        if (status == null) {
            refreshLocation(location);
            status = getStatus(location);
            if (status == null) {
                // just assume it's not available
                setStatus(location, MediaState.NOT_AVAILABLE);
            }
        }
        return status == MediaState.AVAILABLE;
    }

    /**
     * Only the secondary card, card volumes, USB volumes and the USB mount are checked for
     * writability; every other type counts as ready.
     */
    public boolean isLocationReady(StorageLocation location) {
        com.velvatra.esfile.fileexplorer.StorageLocation type = location.getType();

        switch (type) {
        case SDCARD:
            return isSdcardWritable();
        case SDCARD_VOLUME:
            return isWritableLocation(location);
        case USBVOLUME:
            return isUsbVolumeWritable(location);
        case USBMOUNT:
            return isUsbMountWritable();
        }
        return true;
    }

    /**
     * isSamsungDevice
     *
     * @return true if samsung
     */
    boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Gets the total bytes used by the Recycle Bin of the given StorageLocation, can be null for both storage
     */
    public long getRecycleBinUsedBytes(StorageLocation location) {
        // With a null location the main bin is rescanned and, when the secondary card is
        // available, its bin too and both totals are summed; unsupported locations are reported
        // and yield -1.
        if (location == null) {
            // check main storage first
            updateSpaceUsage(StorageLocation.MAIN_LOCATION);
            // sdcard if available
            if (getInstance().isRecycleBinAvailable()) {
                updateSpaceUsage(StorageLocation.SDCARD_LOCATION);
                return getUsage(StorageLocation.MAIN_LOCATION).totalSize + getUsage(StorageLocation.SDCARD_LOCATION).totalSize;
            } else {
                return getUsage(StorageLocation.MAIN_LOCATION).totalSize;
            }
        } else if (location.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.MAINSTORAGE) {
            // main storage only
            updateSpaceUsage(StorageLocation.MAIN_LOCATION);
            return getUsage(StorageLocation.MAIN_LOCATION).totalSize;
        } else if (location.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD) {
            // sdcard
            updateSpaceUsage(StorageLocation.SDCARD_LOCATION);
            return getUsage(StorageLocation.SDCARD_LOCATION).totalSize;
        } else {
            ErrorReport report = Reporter.newReport();
            report.setErrorMessage("INVALID RECYCLE BIN LOCATION 1");
            report.addDetail(location.toString());
            report.send();
            return -1;
        }
    }

    /**
     * Gets the total bytes used by both Main and SDcard, if available, Recycle Bins
     * @param location Location can be leave null to count for both Main and SDcard.
     */
    public long getUsedSpace(StorageLocation location) {
        // Reads the cache only, without rescanning; -1 means a needed entry has never been filled
        // by a scan. Locations are matched by identity with MAIN_LOCATION and SDCARD_LOCATION.
        if (location == null) {
            if (getUsage(StorageLocation.MAIN_LOCATION).valid == false) {
                return -1;
            }
            if (!getInstance().isRecycleBinAvailable()) {
                return getUsage(StorageLocation.MAIN_LOCATION).totalSize;
            } else {
                if (getUsage(StorageLocation.SDCARD_LOCATION).valid == false) {
                    return -1;
                }
                return getUsage(StorageLocation.MAIN_LOCATION).totalSize + getUsage(StorageLocation.SDCARD_LOCATION).totalSize;
            }
        } else if (location == StorageLocation.MAIN_LOCATION) {
            if (getUsage(StorageLocation.MAIN_LOCATION).valid == false) {
                return -1;
            }
            return getUsage(StorageLocation.MAIN_LOCATION).totalSize;
        } else if (location == StorageLocation.SDCARD_LOCATION) {
            if (getUsage(StorageLocation.SDCARD_LOCATION).valid == false) {
                return -1;
            }
            return getUsage(StorageLocation.SDCARD_LOCATION).totalSize;
        } else {
            ErrorReport report = Reporter.newReport();
            report.setErrorMessage("INVALID RECYCLE BIN LOCATION 2");
            report.addDetail(location.toString());
            report.send();
            return -1;
        }
    }

    /**
     * Cached item counts only; unsupported locations are reported and counted as 0.
     */
    public long getRecycleBinSize(StorageLocation location) {
        if (location == null) {
            if (getInstance().isRecycleBinAvailable() == false) {
                return getUsage(StorageLocation.MAIN_LOCATION).fileCount;
            }
            return getUsage(StorageLocation.MAIN_LOCATION).fileCount + getUsage(StorageLocation.SDCARD_LOCATION).fileCount;
        } else if (location == StorageLocation.MAIN_LOCATION) {
            return getUsage(StorageLocation.MAIN_LOCATION).fileCount;
        } else if (location == StorageLocation.SDCARD_LOCATION) {
            return getUsage(StorageLocation.SDCARD_LOCATION).fileCount;
        } else {
            ErrorReport report = Reporter.newReport();
            report.setErrorMessage("INVALID RECYCLE BIN LOCATION 3");
            report.addDetail(location.toString());
            report.send();
            return 0;
        }
    }

    /**
     * Gets the difference between the last known and the current Recycle Bin usage.
     *
     * After the method call the difference is available and the
     * last known value changes to the current one.
     * @return The difference of the used bytes, if available, of main and sdcard
     * Recycle Bins. Can return both positive and negative too. 0 if not available.
     */
    public long getRecycleBinDelta() {
        // Example: the first call with 500 cached bytes sets the baseline and returns 0; the next
        // with 800 returns 300 and moves the baseline to 800; a -1 reading returns 0 and makes -1
        // the baseline, so the call after it only sets a new baseline again.
        long diff = 0;
        long totalBytes = getUsedSpace(null);

        if (lastTotalBytes == -1 || totalBytes == -1) {
            lastTotalBytes = totalBytes;
        } else {
            diff = totalBytes - lastTotalBytes;
            lastTotalBytes = totalBytes;
        }

        return diff;
    }

    /**
     * Resets the cached recycle bin usage information, so the code reads it again.
     */
    public void resetRecycleBinSize() {
        // Zeroing the marker makes the next updateUsageIfChanged report a change, unless the bin's
        // last-modified value is itself 0.
        getUsage(StorageLocation.MAIN_LOCATION).lastSize = 0;
        if (getInstance().isRecycleBinAvailable()) {
            getUsage(StorageLocation.SDCARD_LOCATION).lastSize = 0;
        }
    }

    public float getMainStorageUsagePercent() {
        return getUsagePercent(StorageLocation.MAIN_LOCATION);
    }

    /**
     * Lazily refreshes and returns sdcardStorage.
     */
    public Volume getMainStorageInfo() {
        if (sdcardStorage == null) {
            refreshSdcard();
        }

        return sdcardStorage;
    }

    public String getMainStoragePath() {
        if (mainStoragePath == null) {
            refreshMainStorage();
        }
        return mainStoragePath;
    }

    /**
     * Compares the main storage usage percent with the configured threshold; a failed stat yields
     * -1, which is below any non-negative threshold.
     */
    public boolean hasEnoughMainSpace(Context context) {
        return getMainStorageUsagePercent() >= StorageVolumes.getStorageFullThreshold(context);
    }

    /**
     * Read once and cached, so later changes to the underlying flag are not picked up by this
     * instance.
     */
    public boolean isFlagEnabled() {
        if (writableFlag == null) {
            writableFlag = PreferenceFlags.isRooted();
        }
        return writableFlag;
    }

    /**
     * Lazily refreshes and returns the removable flag of the main storage volume.
     */
    public boolean isMainStorageWritable() {
        if (mainStorage == null) {
            refreshMainStorage();
        }
        return mainStorage.removable;
    }

    /**
     * True only when that main storage flag is set, the secondary storage reports NO_DEVICE and
     * the secondary volume isn't removable.
     */
    public boolean isRemovableOnly() {
        return getInstance().isMainStorageWritable() &&
                !getInstance().hasSdcard() &&
                !getInstance().isSdcardSupported();
    }

    /**
     * Driven by the secondary card's status, refreshed on demand through isStatusAvailable.
     */
    public boolean isRecycleBinAvailable() {
        return isStatusAvailable(StorageLocation.SDCARD_LOCATION);
    }

    /**
     * Only NO_DEVICE counts as absent; NOT_AVAILABLE or any other state, including one still
     * unknown after the refresh, counts as present.
     */
    public boolean hasSdcard() {
        MediaState status = getStatus(StorageLocation.SDCARD_LOCATION);
        if (status == null) {
            refreshSdcard();
            status = getStatus(StorageLocation.SDCARD_LOCATION);
        }

        if (status == MediaState.NO_DEVICE) {
            return false;
        }
        return true;
    }

    /**
     * Uses the secondary card usage percent against the same threshold as main storage.
     */
    public boolean hasEnoughSdcardSpace(Context context) {
        return getRecycleUsagePercent() >= StorageVolumes.getStorageFullThreshold(context);
    }

    public float getRecycleUsagePercent() {
        return getUsagePercent(StorageLocation.SDCARD_LOCATION);
    }	

    /**
     * Needed only when the setting allows it, the secondary storage reports NO_DEVICE and
     * StorageVolumes considers the secondary storage hidden.
     */
    public boolean isSdcardFallbackNeeded() {
        if (!AppSettings.isSdcardFallbackEnabled()) {
            // return if fallback disabled
            return false;
        }

        if (LocalManager.getInstance().hasSdcard()) {
            return false;
        }
        return StorageVolumes.isSecondaryHidden();
    }

    /**
     * Connects the location's helper if needed and derives the percent from its stat, e.g. 30 used
     * of 120 total bytes gives 25.0; a zero total or a FileSystemException yields -1.
     */
    public float getUsagePercent(StorageLocation location) {
        try {
            FileSource rfh = FileHelperFactory.getOrCreateHelper(location);
            if (!rfh.isConnected()) {
            	rfh.connect(null);
            }
            
            FileStat stat = rfh.getStat();
            long used = stat.usedBytes;
            long total = stat.totalBytes;
            if (total != 0) {
                return (float) (used * 100.0 / total);
            }
        } catch (FileSystemException e) {
        }
        return -1;
    }

    public boolean isSdcardSupported() {
        if (sdcardStorage == null) {
            refreshSdcard();
        }
        return sdcardStorage.removable;
    }

    /**
     * Refreshes once if the card was never loaded; still null if no refresh ever found a root.
     */
    public String getSdcardPath() {
        if (sdcardStorage == null) {
            refreshSdcard();
        }
        return sdcardPath;
    }

    /**
     * Works only on the main storage bin: entries older than 60 days (5,184,000,000 ms) are
     * collected, but deleted only when all entries together reach 2 GiB (2,147,483,648 bytes).
     * Each deletion removes the index file and then the indexed path recursively, and any
     * FileSystemException ends the whole pass.
     */
    public void cleanOldTrash() {
        synchronized (lock) {
            FileSource rfh = FileHelperFactory.getOrCreateHelper(
                    recycleBinOf(null));
            try {
                List<RecycleBinFileInfo> deleteInfos = new ArrayList<RecycleBinFileInfo>();
                FileItem rbFile = rfh.getFile(rfh.getRootPath());
                if (!rbFile.exists()) {
                    return;
                }
                List<FileItem> items = rfh.listFiles(rbFile);

                long totalSize = 0;

                if (items != null) {
                    for (FileItem fi : items) {
                        if (fi instanceof RecycleBinFileInfo) {
                            RecycleBinFileInfo rfi = (RecycleBinFileInfo) fi;
                            totalSize += rfi.getSize();
                            long lastModified = rfi.getLastModified();

                            // older than 60 days
                            if ((System.currentTimeMillis()
                                    - lastModified) > (1000L * 60 * 60 * 24 * 60)) {
                                rfi.getSize();
                                deleteInfos.add(rfi);
                            }
                        } else {
                            // Non-recycle-bin items are asserted but their sizes are not counted
                            // toward the 2 GiB total.
                            AssertHelper.fail();
                        }
                    }
                }

                // only clean up when the Recycle Bin holds 2 GiB or more
                if (totalSize >= (1024L * 1024 * 1024 * 2)) {
                    for (RecycleBinFileInfo rfi : deleteInfos) {
                        FileItem indexfile = rfh.getFile(rfi.getIndexName());
                        FileItem indexPath = rfh.getFile(rfi.getIndexPath());
                        rfh.delete(indexfile);
                        rfh.deleteRecursively(indexPath);
                    }
                }
            } catch (FileSystemException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes only when the USB manager actually disconnected; marking usbAttached keeps the raw
     * device hidden during that refresh.
     */
    public void onUsbRescanRequested() {
        boolean disconnected = UsbStorageManager.getInstance().disconnect();
        if (disconnected) {
            usbAttached = true;
            needsRefresh = true;
            refreshAll();
        }
    }

    /**
     * Returns only exposed odd, Chrome and unknown document locations that are AVAILABLE, and only
     * when document storage is supported; null when none qualify.
     */
    public List<StorageLocation> getAvailableUsbVolumes() {
        List<StorageLocation> result = null;

        for (StorageLocation i: locationStorages.keySet()) {
            if (AppSettings.supportsDocumentStorage() && isDocumentType(i.getType())) {
                if (getStatus(i) == MediaState.AVAILABLE) {
                    if (result == null) {
                        result = new ArrayList<StorageLocation>();
                    }
                    result.add(i);
                }
            }
        }
        return result;
    }

    /**
     * Exposed card volume and card document locations that are AVAILABLE, or null when none
     * qualify.
     */
    public List<StorageLocation> getAvailableSdcardVolumes() {
        List<StorageLocation> result = null;

        for (StorageLocation i: locationStorages.keySet()) {
            if (i.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD_DOCUMENT ||
                    i.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD_VOLUME) {
                if (getStatus(i) == MediaState.AVAILABLE) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    result.add(i);
                }
            }
        }
        return result;
    }

    /**
     * Picks one kind of USB access in order of precedence: the USB mount alone when available,
     * otherwise every available USB volume and document, and only when none of those exist the raw
     * USB storage location; null when nothing is available.
     */
    public List<StorageLocation> getAvailableUsbLocations() {
        List<StorageLocation> result = null;

        StorageLocation raw = StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.USBMOUNT, 0);
        StorageLocation rawusbfs = StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.USBSTORAGE, 0);

        if (getStatus(raw) == MediaState.AVAILABLE) {
            result = new ArrayList<StorageLocation>();
            result.add(raw);
        } else {
            // check volumes otherwise
            for (StorageLocation i: locationStorages.keySet()) {
                if (i.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.USBVOLUME ||
                        i.getType() == com.velvatra.esfile.fileexplorer.StorageLocation.USBDOCUMENT) {
                    if (getStatus(i) == MediaState.AVAILABLE) {
                        if (result == null) {
                            result = new ArrayList<StorageLocation>();
                        }
                        result.add(i);
                    }
                }
            }
            if (result == null && getStatus(rawusbfs) == MediaState.AVAILABLE) {
                result = new ArrayList<StorageLocation>();
                result.add(rawusbfs);
            }
        }
        return result;
    }
}
