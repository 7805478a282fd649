/*
 * Finds the device's storage volumes, classifies each one, picks the root of the secondary storage
 * and reports whether a path is usable. Volume lists come from VolumeHelper and
 * StorageManagerCompat. resolveVolumeType settles a volume's type by trying a static cache, then
 * disk information, then /proc/mounts, and detectVolumeType fills that cache as it classifies.
 * getStorageRoot and getStorageState branch on the Android SDK level, and the older branches fall
 * back to fixed mount-point lists, the SECONDARY_STORAGE variable, /proc/mounts and
 * /system/etc/vold.fstab. Unexpected findings are sent through Reporter, and most lookups give
 * null or "unknown" when nothing fits.
 */
package com.velvatra.esfile.fileexplorer.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.system.Os;
import android.system.StructStat;
import android.text.TextUtils;

import androidx.collection.ArraySet;
import androidx.core.os.EnvironmentCompat;

import com.velvatra.esfile.fileexplorer.EventBus;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.local.MediaState;
import com.velvatra.esfile.fileexplorer.local.StorageVolume2;
import com.velvatra.esfile.fileexplorer.local.StorageVolume2.VolumeType;
import com.velvatra.esfile.fileexplorer.local.VolumeEntry;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Holds only static members; all state lives in the static lookup tables and the volume type cache
 * below.
 */
public class StorageUtils {

    private static final Logger logger = FileLog.logFor(StorageUtils.class);

    /**
     * Names that isKnownVolumeId accepts through knownVolumeIds, so findStorageForApi24 sends no
     * warning for them when they fit neither id format.
     */
    static String[] secondaryStorageNames = {
            "IPSM", "external_sd1", "external_sd2", "extsd",
            "external_sd", "fakeUuid"
    };

    /**
     * Tried in this order by findKnownSdCardPath; the first readable directory that is not the
     * primary storage wins.
     */
    static String[] storagePaths = {
            "/storage/sdcard1",
            "/storage/extSdCard",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/external_sd",
            "/storage/extsd",
            "/storage/ext_sdcard1"
    };

    /**
     * Fixed mount points that findLegacyStorage tries first, in this order, skipping any that
     * equals the primary storage path.
     */
    @SuppressLint("SdCardPath")
    static String[] sdCardPaths = {
            "/storage/sdcard1",
            "/storage/extSdCard",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/storage/external_sd",
            "/storage/extsd",
            "/mnt/ext_card",
            "/mnt/sdcard2",
            "/mnt/external1",
            "/mnt/sdcard-ext",
            "/mnt/extSdCard",
            "/mnt/sdextcard",
            "/mnt/external_sd",
            "/mnt/extsd",
    };

    /**
     * Paired by index with manufacturers: entry i is returned only when Build.MANUFACTURER equals
     * manufacturers[i] ignoring case, so both arrays must keep the same length and order.
     */
    @SuppressLint("SdCardPath")
    static String[] mntSdCardPaths = {
            "/mnt/sdcard/external_sd",
            "/mnt/sdcard/ext_sd",
            "/mnt/sdcard/_ExternalSD",
    };

    /**
     * Read only through the index of mntSdCardPaths, e.g. "/mnt/sdcard/external_sd" goes with
     * "samsung".
     */
    static String[] manufacturers = {
            "samsung",
            "htc",
            "lge"
    };

    /**
     * Wraps Environment.getExternalStorageDirectory. When that throws a NullPointerException or
     * ArrayIndexOutOfBoundsException, a fatal report is sent and null is returned, and the callers
     * in this class check for null before use.
     */
    public static File getPrimaryStorageDir() {
        try {
            return Environment.getExternalStorageDirectory();
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            ErrorReport r = Reporter.newReport();
            r.prepare();
            r.fatal("PRIMARY STORAGE FAILED");
            r.throwable(e);
            r.send();
            return null;
        }
    }

    /**
     * Builds the mount path from a volume id without checking it, e.g. "1234-ABCD" gives
     * "/storage/1234-ABCD".
     */
    public static String toStoragePath(String name) {
        return "/storage/" + name;
    }

    /**
     * Maps volumeKey(uuid, id) to the type found for that volume. registerVolumeType fills it and
     * resolveVolumeType reads it first. This class only adds entries and never removes them, so a
     * type once found is reused by later lookups.
     */
    static HashMap<String, VolumeType> volumeTypeCache = new HashMap<>();

    /**
     * Built once from secondaryStorageNames when the class loads; the set is a copy, so later
     * edits to the array do not change it.
     */
    static HashSet<String> knownVolumeIds = new HashSet<>(Arrays.asList(secondaryStorageNames));

    /**
     * Lists the entries of /storage as a comma-terminated string, leaving out emulated, self,
     * enc_emulated, Private and remote in any case. For example, the children emulated, self and
     * 1234-ABCD give "1234-ABCD,". An unlistable /storage gives "". The result only decides
     * whether a report is sent and fills its details.
     */
    static String listOtherStorageNames() {
        File[] f1 = new File("/storage").listFiles();
        String otherStorageNames = "";
        if (f1 != null) {
            for (File f : f1) {
                if (f == null) {
                    continue;
                }
                String name = f.getName();

                if ("emulated".equalsIgnoreCase(name)) {
                    continue;
                }
                if ("self".equalsIgnoreCase(name)) {
                    continue;
                }
                if ("enc_emulated".equalsIgnoreCase(name)) {
                    continue;
                }
                if ("Private".equalsIgnoreCase(name)) {
                    continue;
                }
                if ("remote".equalsIgnoreCase(name)) {
                    continue;
                }
                otherStorageNames += name + ",";
            }
        }
        return otherStorageNames;
    }

    /**
     * Scans /proc/mounts for a public vold block device whose raw line contains the volume's uuid
     * and classifies the volume from the device name. Any exception is caught and printed, and
     * null is left, including the NullPointerException that contains throws for a null uuid.
     */
    private static VolumeType findVolumeFromProcMounts(StorageStatus vol) {
        String uuid = vol.getUuid();
        Scanner scanner = null;
        VolumeType result = null;
        try {
            scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String rawLine = scanner.nextLine();
                String line = rawLine.trim().toLowerCase(Locale.US);
                if (line.startsWith("/dev/block/vold/public")) {

                    // the uuid is matched against the line as it is, not lower-cased
                    if (!rawLine.contains(uuid)) {
                        continue;
                    }

                    // The first whitespace field is the device, and substring(16) strips the
                    // 16-character "/dev/block/vold/" prefix, e.g. "/dev/block/vold/public:8,1"
                    // gives "public:8,1".
                    String volumeId = line.split("\\s+")[0];
                    volumeId = volumeId.substring(16);
                    logger.fine("StorageVolume Id (/proc/mounts) : " + volumeId);

                    // detectVolumeType also caches any type it finds. When it gives null, the scan
                    // goes on to later lines and null survives to the end.
                    result = detectVolumeType(vol, uuid, volumeId, null);
                    if (result != null) {
                        return result;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the file on every exit, including the early return inside
            // the loop.
            if (scanner != null) scanner.close();
        }
        return result;
    }

    /**
     * Classifies the volume from its own id and passes any disk info along; only when the id is
     * null does it fall back to the disk info alone. Exceptions from the disk lookup or the
     * classification are swallowed and give null.
     */
    private static VolumeType findVolumeFromVolumeInfo(StorageManager sm, StorageStatus vol) {
        VolumeType result = null;
        try {
            DiskInfo di = StorageManagerCompat.getDiskInfo(sm, vol);
            if (vol.getId() != null) {
                result = detectVolumeType(vol, vol.getUuid(), vol.getId(), di);
            }  else if  (di != null) {
                result = detectVolumeTypeFromInfo(vol.getUuid(), di);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Tries the cache, then findVolumeFromVolumeInfo, then findVolumeFromProcMounts, and gives
     * VolumeType.UNKNOWN when all three fail. UNKNOWN itself is not cached, so such a volume is
     * looked up again on every call.
     */
    private static VolumeType resolveVolumeType(StorageManager sm, StorageStatus vol) {

        VolumeType type;
        // The key pairs the uuid with the volume id, the same pair that findVolumeFromVolumeInfo
        // hands to detectVolumeType, which registers its result under it.
        type = volumeTypeCache.get(volumeKey(vol.getUuid(), vol.getId()));
        if (type != null) {
            return type;

        }
        if (vol != null) {
            type = findVolumeFromVolumeInfo(sm, vol);
            if (type != null) {
                return type;
            }
        }
        // Reached when the volume info gives no type, e.g. when detectVolumeType returns null for
        // an unrecognised id.
        type = findVolumeFromProcMounts(vol);
        if (type != null) {
            return type;
        }
        return VolumeType.UNKNOWN;
    }

    /**
     * Lists the storage volumes together with their detected types.
     */
    public static List<StorageVolume2> getStorageVolumes() {
        // Reads the volume list once through the shared application context; without a
        // StorageManager the list comes back empty.
        Context f = EventBus.getInstance().getContext();
        List<StorageVolume2> list = new ArrayList<>();
        StorageManager sm = (StorageManager) f.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return list;
        }
        // Becomes true after the first primary volume is listed, so only that volume is entered as
        // PRIMARY.
        boolean primary = false;
        for (StorageStatus vol : VolumeHelper.getVolumes(sm)) {

            vol.getId();

            String path = vol.getPath();

            String volumeId = vol.getUuid();

            String desc = vol.getDescription(f);

            String state = vol.getState();

            boolean removable = vol.isRemovable();

            VolumeType type;

            if (vol.isPrimary()) {

                // A later primary volume is classified. A non-USB one is dropped, while a USB one
                // falls through to the id filters below and is listed with its type.
                if (primary) {
                    // further primary volumes are only listed when they are USB
                    type = resolveVolumeType(sm, vol);

                    if (type != VolumeType.USB) {
                        continue;
                    }
                } else {
                    // The first primary volume is listed as PRIMARY without classification, even
                    // with a null uuid, before the id filters below apply.
                    primary = true;
                    StorageVolume2 e = new StorageVolume2(
                            VolumeType.PRIMARY, volumeId, desc, state,
                            path, removable);

                    list.add(e);
                    continue;
                }
            }

            // Volumes without a uuid, and the one named Private in any case, are left out.
            if (volumeId == null) {
                continue;
            }
            if ("Private".equalsIgnoreCase(volumeId)) {
                continue;
            }

            type = resolveVolumeType(sm, vol);

            StorageVolume2 e = new StorageVolume2(type, volumeId, desc, state,
                    path, removable);

            list.add(e);
        }

        // When AppSettings says disk info is supported, this adds USB disks the volume list
        // lacked. Each disk must be USB, have state 2, carry a short or UUID-format id and not be
        // listed yet. Such entries are marked mounted and removable.
        if (AppSettings.supportsDiskInfo()) {
            List<DiskInfo> disks = StorageManagerCompat.getDiskInfos(sm);
            if (disks != null) {
                for (DiskInfo di : disks) {

                    if (!di.isUsb()) {
                        continue;
                    }

                    if (di.getState() != 2) {
                        continue;
                    }

                    String vid = di.getUuid();
                    if (vid == null) {
                        continue;
                    }

                    if (!(isShortVolumeId(vid) || isUuidFormat(vid))) {
                        continue;
                    }

                    // containsVolumeId matches the disk id against the path of each entry already
                    // in the list.
                    if (containsVolumeId(list, vid)) {
                        continue;
                    }

                    // Gives USB here, because isUsb held above, unless the disk also reports isSd,
                    // which detectVolumeTypeFromInfo checks first and which gives SDCARD.
                    final VolumeType type  = detectVolumeTypeFromInfo(vid, di);

                    StorageVolume2 e = new StorageVolume2(type, vid, di.description, "mounted",
                            di.getPath(), true);

                    list.add(e);
                }
            }
        }
        return list;
    }


    /**
     * Returns the state string of the non-primary volume whose uuid equals id. It gives "unknown"
     * when that state is null, when nothing matches, or when anything throws; the last case also
     * sends an error report.
     */
    public static String getVolumeState(String id) {
        try {
            StorageManager sm = (StorageManager) EventBus.getInstance().getContext().getSystemService(
                    Context.STORAGE_SERVICE);
            for (StorageStatus vol : VolumeHelper.getVolumes(sm)) {
                if (vol.isPrimary()) {
                    continue;
                }

                String id2 = vol.getUuid();
                if (id2 == null) {
                    continue;
                }

                if ("Private".equalsIgnoreCase(id2)) {
                    continue;
                }
                if (id2.equals(id)) {
                    String state = vol.getState();
                    if (state == null) {
                        return "unknown";
                    }
                    return state;
                }
            }
            // Android 6.0: fall back to the USB volumes found in /proc/mounts
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
                    && (getUsbVolumeIds().contains(id))) {
                return "mounted";
            }

            return "unknown";

        } catch (Exception e) {
            ErrorReport r = Reporter.newReport();
            r.prepare();
            r.error("GET VOLUME STATE EXCEPTION");
            r.throwable(e);
            r.send();

        }
        return "unknown";
    }


    /**
     * Returns true as soon as an entry's path string equals vid; an empty list gives false.
     */
    private static boolean containsVolumeId(List<StorageVolume2> list, String vid) {

        for (StorageVolume2 v : list) {
            if (vid.equals(v.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only paths below "/storage/emulated/", e.g. "/storage/emulated/0";
     * "/storage/emulated" itself does not match, and a null path throws.
     */
    public static boolean isEmulatedPath(String path) {
        return path.startsWith("/storage/emulated/");
    }

    /**
     * Accepts the short id form: nine characters with a dash at index 4, e.g. "1234-ABCD". The
     * other characters are not checked, and null gives false.
     */
    public static boolean isShortVolumeId(String id) {
        if (id == null) {
            return false;
        }
        if (id.length() != 9) {
            return false;
        }

        if (id.charAt(4) == '-') {
            return true;
        }
        return false;
    }


    /**
     * True only for an exact, case-sensitive match in knownVolumeIds.
     */
    public static boolean isKnownVolumeId(String id) {
        return knownVolumeIds.contains(id);
    }

    /**
     * Decides whether two directories are the same storage. With Os.stat, it compares inode
     * numbers when the first path has one; otherwise it rejects pairs whose modification times, or
     * nonzero devices, differ and falls through. The fallback compares lastModified of the
     * directories and of their Android and .android_secure children. It accepts /storage/sdcard0
     * against the emulated paths, and finally accepts equal child counts. Both outcomes of that
     * last step send a warning.
     */
    static boolean isSameStorage(File a, File b) {
        if (a == null) {
            return false;
        }
        if (b == null) {
            return false;
        }

        // Any exception from Os.stat, such as for a missing path, is ignored, and the file-time
        // checks below decide.
        if (AppSettings.supportsOsStat()) {
            try {
                StructStat sta = Os.stat(a.getAbsolutePath());
                StructStat stb = Os.stat(b.getAbsolutePath());
                // A nonzero inode on the first path settles the answer alone: equal inode numbers
                // mean the same storage, and different ones mean not.
                if (sta.st_ino != 0) {
                    return sta.st_ino == stb.st_ino;
                }
                // without an inode, compare modification time and device
                if (sta.st_mtime != stb.st_mtime) {
                    return false;
                }
                long dev = sta.st_dev;
                if (dev != 0) {
                    if (dev != stb.st_dev) {
                        return false;
                    }
                }

            } catch (Exception ignored) {

            }
        }

        // File.lastModified gives 0 for a missing file, so two missing paths pass this check and
        // the similar ones below.
        long ta = a.lastModified();
        long tb = b.lastModified();
        if (ta != tb) {
            return false;
        }

        // has to be same
        File f1 = new File(a, "Android");
        File f2 = new File(b, "Android");
        if (f1.lastModified() != f2.lastModified()) {
            return false;
        }

        // This pair is accepted before the .android_secure and listing checks run.
        if ("/storage/sdcard0".equals(a.getAbsolutePath())) {
            if ("/storage/emulated/0".equals(b.getAbsolutePath()) ||
                    "/storage/emulated/legacy".equals(b.getAbsolutePath())) {
                return true;
            }
        }
        File f3 = new File(a, ".android_secure");
        File f4 = new File(b, ".android_secure");
        if (f3.lastModified() != f4.lastModified()) {
            return false;
        }

        String list[] = a.list();
        String list2[] = b.list();
        // Equal, non-null child counts count as the same storage; a null listing on either side,
        // or differing counts, gives false.
        if (list != null && list2 != null && list.length == list2.length) {
            ErrorReport r = Reporter.newReport();
            r.prepare();
            r.warning("SAME FOLDER CHECK 1?");
            r.details(a.getAbsolutePath() + "," + b.getAbsolutePath());
            r.send();
            return true;
        }

        ErrorReport r = Reporter.newReport();
        r.prepare();
        r.warning("SAME FOLDER CHECK 2?");
        r.details(a.getAbsolutePath() + "," + b.getAbsolutePath());
        r.send();

        return false;
    }

    /* Long Volume Id */
    public static boolean isUuidFormat(String uuid) {
        if (uuid == null) {
            return false;
        }
        if (uuid.matches("[0-9A-Z]{16}")) {
            return true;
        }
        // 36 characters: 8-4-4-4-12
        if (uuid.length() == 36) {
            if (uuid.charAt(8) != '-') {
                return false;
            }
            if (uuid.charAt(13) != '-') {
                return false;
            }
            if (uuid.charAt(18) != '-') {
                return false;
            }
            if (uuid.charAt(23) != '-') {
                return false;
            }
            return true;
        }
        if (uuid.matches("[0-9A-Z]{40}")) {
            return true;
        }
        return false;
    }


    /**
     * Takes a path and looks up the volume holding it through VolumeHelper. Returns whether the
     * volume's resolved type passes StorageVolume2.isUsb; a null context, no volume or a null uuid
     * give false.
     */
    private static boolean isRemovableVolume(Context f, String volumeId) {
        if(f == null) {
            return false;
        }

        StorageManager sm = (StorageManager) f.getSystemService(Context.STORAGE_SERVICE);
        StorageStatus vol = VolumeHelper.getVolume(sm, new File(volumeId));

        if (vol == null) {
            return false;
        }

        if (vol.getUuid() == null)  {
            return false;
        }

        VolumeType t = resolveVolumeType(sm, vol);
        return (StorageVolume2.isUsb(t));
    }

    /**
     * Joins the two parts with ':', e.g. ("1234-ABCD", "public:179,1") gives
     * "1234-ABCD:public:179,1"; a null part becomes the text "null".
     */
    private static String volumeKey(String volumeId, String desc) {
        return volumeId + ":" + desc;
    }

    /**
     * Stores or overwrites the type for the pair. detectVolumeType and detectVolumeTypeFromInfo
     * call it for every type they find except IGNORE and null.
     */
    public static void registerVolumeType(String volumeId, String desc, VolumeType type) {
        volumeTypeCache.put(volumeKey(volumeId, desc), type);
    }

    /**
     * Sends one of three warnings for an unrecognised volume id, chosen by removableMedia first
     * and chromeOs second, and only when UserPrefs allows reporting. Null ids and ids under
     * /media/fuse/crostini send nothing, and the flags are 0 without disk info.
     */
    private static void logUnknownVolume(String volumeId, String label, String path, DiskInfo disk, boolean chromeOs, boolean removableMedia) {
        if (!UserPrefs.isReportingEnabled()) {
            return;
        }

        if (volumeId == null) {
            return;
        }

        if(volumeId.startsWith("/media/fuse/crostini")) {
            return;
        }

        int flags = 0;
        if (disk != null) {
            flags = disk.getFlags();
        }

        if (removableMedia) {
            ErrorReport r = Reporter.newReport();
            r.prepare();
            r.warning("Unknown Volume Id format chrome 1:");
            // getVolumeId shortens the id in the details, e.g. "public:42,1" becomes "public:42".
            r.details("volumeId:" + getVolumeId(volumeId) +",desc:" + label + ",path:" + path + ",flags:" + flags);
            r.send();
        } else if (chromeOs) {
            ErrorReport r = Reporter.newReport();
            r.prepare();
            r.warning("Unknown Volume Id format chrome 2:");
            r.details("volumeId:" + getVolumeId(volumeId) +",desc:" + label + ",path:" + path + ",flags:" + flags);
            r.send();
        } else {
            ErrorReport r = Reporter.newReport();
            r.prepare();
            r.warning("Unknown Volume Id format 3:");
            r.details("volumeId:" + getVolumeId(volumeId) +",desc:" + label + ",path:" + path + ",flags:" + flags);
            r.send();
        }
    }

    /**
     * Reduces a volume id to its leading key. If desc contains ',', '_', '.' or '-', the text
     * before the first one is returned, e.g. "public:8,1" gives "public:8". Otherwise desc is cut
     * before a second ':'. Failing that, a leading digit allows a cut at the first ':', e.g.
     * "179:33" gives "179". Anything else, "" included, comes back unchanged, and null throws.
     */
    static String getVolumeId(String desc) {
        String ids[] = desc.split("[,_.-]");
        if(!desc.equals(ids[0])) {
            return ids[0];
        }

        // cut at the second ':'
        int index = DisplayUtils.ordinalIndexOf(desc, ':', 2);
        if(index != -1){
            return desc.substring(0, index);
        }

        if(desc.length() > 0) {
            if(isDigit(desc.charAt(0))) {
                ids = desc.split("[,_:]");
                desc = desc.equals(ids[0])? desc:ids[0];
            }
        }
        return desc;
    }

    /**
     * True when some disk is an adoptable SD card whose path starts with /mnt/expand; a null disk
     * list gives false. Unlike most lookups here, it uses the passed context.
     */
    public static boolean hasExpandedStorage(Context f) {
        StorageManager sm = (StorageManager) f.getSystemService(Context.STORAGE_SERVICE);
        List<DiskInfo> disks = StorageManagerCompat.getDiskInfos(sm);
        if (disks != null) {
            for (DiskInfo di : disks) {

                if (!di.isSd()) {
                    continue;
                }
                if (!di.isAdoptable()) {
                    continue;
                }

                String path = di.getPath();
                if (path == null) {
                    continue;
                }
                if (path.startsWith("/mnt/expand")) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Picks a secondary storage root from the app's per-volume external files directories, e.g.
     * "/storage/1234-ABCD/Android/data/<package>/files" gives "/storage/1234-ABCD". Directories
     * under the primary storage or under any ignore prefix are skipped, as are emulated roots that
     * isSameStorage matches to the primary storage. The first existing directory becomes the
     * candidate, a later "/storage/sdcard1" replaces it, and null means none was found.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static final String findExternalStorageCandidate(List<String> ignore) {
        List<File> files = getSecondaryExternalDirs();

        if (files == null || files.size() == 0) {
            return null;
        }

        String candidate = null;

        File primary = getPrimaryStorageDir();

        int size = files.size();
        for (int i = 0; i < size; i++) {

            File f = files.get(i);

            String path = f.getAbsolutePath();
            if (primary != null) {
                if (path.startsWith(primary.getAbsolutePath())) {
                    continue;
                }
            }

            // skip the paths to be ignored
            if (ignore != null) {
                boolean ignored = false;
                for (String s : ignore) {
                    // A prefix match, so an ignore entry "/storage/1234-ABCD" also covers every
                    // path below it.
                    if (path.startsWith(s)) {
                        ignored = true;
                        break;
                    }
                }

                if (ignored) {
                    continue;
                }

            }


            String prefix = path;

            // The text before the first "/Android" is taken as the volume root.
            int index = prefix.indexOf("/Android");

            // unexpected
            if (index == -1) {
                ErrorReport r = Reporter.newReport();
                r.error("ERROR STORAGE PATH");
                r.details(path);
                r.send();
                continue;
            }

            prefix = prefix.substring(0, index);

            File g = new File(prefix);
            // isSameStorage gives false for a null primary, so primary is non-null whenever this
            // body runs.
            if (isEmulatedPath(prefix) && isSameStorage(primary, g)) {
                if (!"/storage/sdcard0".equals(primary.getAbsolutePath())) {
                    ErrorReport r = Reporter.newReport();
                    r.prepare();
                    r.warning("EMULATED STORAGE IS ACTULLAY PRIMARY STORAGE");
                    r.details("index:" + size + ",path:" + prefix
                            + ",external:" + primary.getAbsolutePath());
                    r.send();
                }
                continue;
            }

            if (g.exists() && g.isDirectory()) {

                if (candidate == null) {
                    candidate = prefix;
                    continue;
                }

                // /storage/sdcard1 is preferred over other candidates
                if ("/storage/sdcard1".equals(prefix)) {
                    candidate = prefix;
                    continue;
                }

                continue;
            }

        }

        return candidate;
    }

    /**
     * Returns the secondary storage root for the running SDK level. API 23 and above use
     * volume-based searches that may return null. Older levels wrap a path, possibly null, in a
     * VolumeEntry with no volume.
     */
    public final static VolumeEntry getStorageRoot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return findStorageForApi24();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return findStorageForApi23();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new VolumeEntry(findSecondaryStorageDefault(), null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new VolumeEntry(findSecondaryStorage(null), null);
        }

        return new VolumeEntry(findLegacyStorage(), null);
    }

    /**
     * Finds a secondary storage for levels below KitKat. It tries the fixed sdCardPaths, then the
     * mount tables, then the manufacturer paths, and returns null when none exists. Only the first
     * step also requires the directory to be readable.
     */
    private final static String findLegacyStorage() {

        String path = null;

        File f = getPrimaryStorageDir();
        String primary = null;
        if (f != null) {
            primary = f.getAbsolutePath();
        }

        // check known mount points directly
        for (String dir: sdCardPaths) {
            if (primary != null) {
                if (primary.equals(dir)) {
                    continue;
                }
            }
            File g = new File(dir);
            if (g.exists() && g.isDirectory() && g.canRead()) {
                return dir;
            }
        }

        path = findSecondaryStorageFromMounts();
        if (path != null) {
            File g = new File(path);
            if (g.exists() && g.isDirectory()) {
                return path;
            }

        }


        // manufacturer specific paths
        for (int i = 0 ; i < mntSdCardPaths.length; i++) {
            String mntPath = mntSdCardPaths[i];
            String manu = manufacturers[i];

            File g = new File(mntPath);
            if (g.exists() && g.isDirectory()) {

                if (manu.equalsIgnoreCase(Build.MANUFACTURER)) {
                    return mntPath;
                }
            }
        }


        return null;
    }

    /**
     * Looks for a secondary storage in SECONDARY_STORAGE, /proc/mounts and vold.fstab.
     */
    private final static String findSecondaryStorageFromMounts() {
        // Sources are tried in this order: the SECONDARY_STORAGE variable, which wins outright,
        // then /proc/mounts filtered against /system/etc/vold.fstab.
        Scanner scanner = null;
        try {
            List<String> mounts = new ArrayList<>();
            List<String> vold = new ArrayList<>();

            // SECONDARY_STORAGE holds paths separated by File.pathSeparator, ':' on Android; the
            // first existing directory among them is returned before any file is read.
            String secondaryStorage = System.getenv("SECONDARY_STORAGE");

            if (!TextUtils.isEmpty(secondaryStorage)) {
                String[] paths = secondaryStorage.split(File.pathSeparator);

                for (String s : paths) {
                    File f = new File(s);
                    if (f.exists() && f.isDirectory()) {
                        return s;
                    }
                }

            }

            // Keeps the mount points of vold-managed devices that exist as directories and are not
            // the primary storage, skipping lines that mention asec in any case. The mount point
            // is the second field of the raw line, e.g. "/dev/block/vold/179:1 /storage/extSdCard
            // vfat ..." gives "/storage/extSdCard".
            scanner = new Scanner(new File("/proc/mounts"));

            File primary = getPrimaryStorageDir();

            while (scanner.hasNext()) {
                String rawLine = scanner.nextLine();
                String line = rawLine.toLowerCase(Locale.US);
                if (!line.contains("/vold/")) {
                    continue;
                }

                if (line.contains("asec")) {
                    continue;
                }

                String[] parts = rawLine.split("\\s+");

                if (parts.length < 2) {
                    continue;
                }

                String mount = parts[1];

                // Ignore Primary Storage
                if (primary != null) {
                    if (mount.equals(primary.getAbsolutePath())) {
                        continue;
                    }
                }

                File mountFile = new File(mount);

                if (mountFile.exists() && mountFile.isDirectory()) {
                    mounts.add(mount);
                }
            }

            scanner.close();

            // Collects the third field of each dev_mount line with any ":..." suffix removed, e.g.
            // "dev_mount sdcard /storage/sdcard1:auto 24 ..." gives "/storage/sdcard1". A missing
            // file throws an IOException, which drops the mounts found so far and returns null.
            scanner = new Scanner(new File("/system/etc/vold.fstab"));
            while (scanner.hasNext()) {
                String line = scanner.nextLine();
                if (!line.startsWith("dev_mount")) {
                    continue;
                }

                String[] parts = line.split("\\s+");
                if (parts.length > 2) {
                    parts[2] = parts[2].replaceAll(":.*$", "");
                    vold.add(parts[2]);
                }
            }

            scanner.close();

            // keep only mounts that vold.fstab declares
            for (int i = 0; i < mounts.size(); i++) {
                if (!(vold.contains(mounts.get(i)))) {
                    mounts.remove(i--);
                }
            }

            // Returns the first surviving mount whose path has no "usb" in any case; otherwise
            // null.
            for (String mount : mounts) {
                if (!mount.toLowerCase().contains("usb")) {
                    return mount;
                }
            }

            return null;

        }  catch (IOException e) {
        }  catch (RuntimeException e) {
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return null;
    }


    /**
     * Chooses the secondary storage path. A fixed known path, or else the external files
     * candidate, is weighed against SECONDARY_STORAGE. Without that variable the candidate wins,
     * and without both the legacy search runs.
     */
    private final static String findSecondaryStorage(List<String> ignores) {

        String candidate = findKnownSdCardPath();

        if (candidate == null) {
            candidate = findExternalStorageCandidate(ignores);
        }

        final String secondaryStorage = System.getenv("SECONDARY_STORAGE");

        if (!TextUtils.isEmpty(secondaryStorage)) {

            String[] paths = secondaryStorage.split(File.pathSeparator);

            // with several entries, prefer the candidate, else the last non-USB entry
            String others = null;
            // Among several entries, a non-USB one equal to the candidate is returned at once;
            // otherwise others ends as the last non-USB entry. A single entry leaves others null.
            if (paths.length > 1) {
                for (String p: paths) {
                    if (p.toLowerCase().contains("usb")) {
                        continue;
                    }
                    if (p.equals(candidate)) {
                        return p;
                    }
                    others = p;
                }
            }

            if (paths.length > 0) {
                // For example, "/storage/extSdCard:/storage/usbdisk" with no matching candidate
                // gives bestGuess "/storage/extSdCard", which is returned if it exists. A guess
                // that does not exist yields to the candidate when there is one.
                String bestGuess = others == null ? paths[0] : others;
                File primary = getPrimaryStorageDir();

                File g = new File(bestGuess);
                // An emulated guess is used only when isSameStorage says it differs from the
                // primary storage. If it matches, control falls through to the candidate and then
                // to the legacy search.
                if (isEmulatedPath(bestGuess)) {

                    try {
                        if (!isSameStorage(primary, g)) {
                            if (g.exists()) {
                                return bestGuess;
                            } else {
                                return candidate == null ? bestGuess : candidate;
                            }
                        }
                    } catch (Exception ignored) {

                    }
                } else {
                    if (g.exists()) {
                        return bestGuess;
                    } else {
                        return candidate == null ? bestGuess : candidate;
                    }
                }
            }
        }

        if (candidate != null) {
            return candidate;
        }

        return findLegacyStorage();
    }

    /**
     * The same as findSecondaryStorage with no ignore prefixes.
     */
    private final static String findSecondaryStorageDefault() {
        return findSecondaryStorage(null);
    }

    /**
     * Takes the external files candidate unless isRemovableVolume flags it, in which case that
     * root joins the ignore list. It then tries findMountedVolumeFallback, and lastly
     * findSecondaryStorage with the ignore list, accepting that path only if it exists; otherwise
     * null.
     */
    private final static VolumeEntry findStorageForApi23()  {
        List<String> ignores = null;
        String path = findExternalStorageCandidate(ignores);
        if (path != null) {
            if (!isRemovableVolume(EventBus.getInstance().getContext(), path)) {
                return new VolumeEntry(path, null);
            } else {
                if (ignores == null) {
                    ignores = new ArrayList<>();
                }
                ignores.add(path);
            }
        }
        // fallback
        VolumeEntry result = findMountedVolumeFallback();
        if (result != null) {
            return result;
        }


        path = findSecondaryStorage(ignores);

        if (path != null) {
            try {
                File f = new File(path);
                if (f.exists()) {
                    return new VolumeEntry(path, null);
                }
            } catch (Exception e) {}
        }

        return null;
    }

    /**
     * Walks the non-primary volumes that have a non-empty uuid other than Private, skipping those
     * whose type passes StorageVolume2.isUsable, and returns the first fit at /storage/<uuid>.
     * Long-id volumes must be mounted, readable directories. The first short-id volume is returned
     * even when its directory is missing, once a known sdcard path has been tried. Any exception
     * is reported and gives null.
     */
    public static final VolumeEntry findMountedVolumeFallback() {
        try {

            Context f = EventBus.getInstance().getContext();
            StorageManager sm = (StorageManager) f.getSystemService(Context.STORAGE_SERVICE);
            for (StorageStatus vol : VolumeHelper.getVolumes(sm)) {

                if (vol.isPrimary()) {
                    continue;
                }

                String vid = vol.getUuid();
                if (TextUtils.isEmpty(vid)) {
                    continue;
                }
                if ("Private".equalsIgnoreCase(vid)) {
                    continue;
                }

                VolumeType type = resolveVolumeType(sm, vol);


                if (StorageVolume2.isUsable(type)) {
                    continue;
                }

                vol.getId();

                String desc = vol.getDescription(f);

                // The path is built from the uuid rather than taken from the volume.
                String path = toStoragePath(vid);

                if (getPrimaryStorageDir() != null) {
                    if (path.equals(getPrimaryStorageDir().getAbsolutePath())) {
                        continue;
                    }
                }

                File g = new File(path);

                // Non-short ids, in UUID format or not, must be mounted, existing, readable
                // directories, or the next volume is tried. A non-UUID id that passes still sends
                // a warning.
                if (!isShortVolumeId(vid)) {
                    String state = vol.getState();
                    if ("mounted".equals(state)
                            && g.exists() && g.isDirectory()) {

                        if (!isUuidFormat(vid)) {
                            ErrorReport r = Reporter.newReport();
                            r.prepare();
                            r.warning("INVALID UUID HAS FILE?? V23");
                            r.details("uuid=" + vid + ",desc=" + desc + ",read=" + g.canRead() + ",state=" + state);
                            r.send();
                        }

                        if (g.canRead()) {
                            return new VolumeEntry(path, vol);
                        }
                    }

                    continue;
                }

                // The id here is short, e.g. "1234-ABCD". A missing directory first yields to a
                // known sdcard path. Failing that, the constructed path is returned anyway, with a
                // report listing the other entries of /storage when there are any.
                String fallback = null;

                if (!g.exists()) {
                    fallback = findKnownSdCardPath();
                    if (fallback != null) {
                        return new VolumeEntry(fallback, null);
                    }

                    String otherStorageNames = listOtherStorageNames();
                    if (!TextUtils.isEmpty(otherStorageNames)) {

                        ErrorReport r = Reporter.newReport();
                        r.prepare();
                        r.warning("UUID is OK but File Not Found. More Info V23");
                        r.details(otherStorageNames + ",desc:" + desc);
                        r.send();
                    }
                }
                return new VolumeEntry(path, vol);
            }

        } catch (Exception e11) {
            ErrorReport r1 = Reporter.newReport();
            r1.prepare();
            r1.error("6.0 HIDDEN API EXCEPTION");
            r1.throwable(e11);
            r1.send();
        }

        return null;
    }

    /**
     * On API 24 and above, returns the first suitable non-primary volume. For each volume it
     * settles a path, sets aside volumes whose type passes StorageVolume2.isUsable, and skips one
     * at the primary storage path. It then accepts the volume by id form, much as
     * findMountedVolumeFallback does. When no volume is accepted, it falls back to the external
     * files candidate, ignoring the set-aside paths, and rejects a candidate on a USB volume. Null
     * means none was found.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private final static VolumeEntry findStorageForApi24() {

        Context f = EventBus.getInstance().getContext();

        StorageManager sm = (StorageManager) f.getSystemService(Context.STORAGE_SERVICE);

        List<StorageStatus> vols = VolumeHelper.getVolumes(sm);

        List<String> usbOnly = new ArrayList<>();

        // Set when a non-primary volume sits at the primary storage path. Without such a volume,
        // devices flagged by DeviceCapabilities get null instead of the fallback search.
        boolean hasPrimary = false;
        for (StorageStatus vol: vols) {

            if (vol.isPrimary()) {
                continue;
            }

            String vid = vol.getUuid();
            if (TextUtils.isEmpty(vid)) {
                continue;
            }
            // Only the exact spelling Private is skipped here.
            if ("Private".equals(vid)) {
                continue;
            }

            // Holds the volume id, which getRemovablePath uses below on ChromeOS.
            String desc = vol.getId();

            VolumeType type = resolveVolumeType(sm, vol);

            String path = vol.getPath();

            File fsdcard = (path == null) ? null : new File(path);

            // set when the volume is to be returned even though it cannot be read
            boolean isTermination = false;

            // On ChromeOS, an sdcard volume keeps its own path if readable. Otherwise it takes the
            // /storage/removable_ path from getRemovablePath if that exists, or else its own path
            // if it merely exists. Each of these marks it for return even when unreadable. If none
            // exists, a fatal report is sent and the volume is retyped SDCARD_DOCUMENT at
            // /storage/<uuid>.
            if (DeviceCapabilities.isChromeOs() && type == VolumeType.SDCARD) {

                if (fsdcard != null && fsdcard.exists() && fsdcard.canRead()) {
                    isTermination = true;
                } else {

                    String removable = getRemovablePath(desc);

                    if (removable != null && new File(removable).exists()) {
                        path = removable;
                        isTermination = true;
                    } else if (fsdcard != null && fsdcard.exists()) {
                        isTermination = true;
                    } else {
                        ErrorReport r = Reporter.newReport();
                        r.prepare();
                        r.fatal("ChromeOS sd file not exist");
                        r.details("path:" + path + "," + removable);
                        r.send();
                        type = VolumeType.SDCARD_DOCUMENT;

                        path = toStoragePath(vid);
                    }
                }
            } else {

                // Elsewhere a missing or unreadable volume path is replaced by /storage/<uuid>.
                if (fsdcard == null || !fsdcard.exists() || !fsdcard.canRead()) {
                    path = toStoragePath(vid);
                }
            }

            // These paths become ignore prefixes for the external files candidate search after the
            // loop.
            if (StorageVolume2.isUsable(type)) {

                usbOnly.add(path);
                continue;
            }

            String label  = vol.getDescription(f);

            File primary = getPrimaryStorageDir();
            if (primary != null) {
                // path is never null here, since each branch above either keeps an existing path
                // or builds one from the uuid.
                if (path.equals(primary.getAbsolutePath())) {
                    hasPrimary = true;
                    continue;
                }
            }

            File g = new File(path);

            // For long ids, a mounted existing directory is returned if readable, or if marked
            // above even when it is not. Sdcard types then get one more try through
            // findVolumePathByUuid before the next volume.
            if (!isShortVolumeId(vid))  {
                String state = vol.getState();
                if ("mounted".equals(state) && g.exists() && g.isDirectory()) {

                    // knownVolumeIds suppresses the warning for the fixed names such as "extsd".
                    if (!isUuidFormat(vid) && !isKnownVolumeId(vid))  {
                        ErrorReport r = Reporter.newReport();
                        r.prepare();
                        r.warning("INVALID UUID HAS FILE??");
                        r.details("uuid=" + vid + ",desc=" + label + ",state=" + vol.getState()
                                + ",read=" + g.canRead()
                                + ",path=" + path );
                        r.send();
                    }

                    if (g.canRead()) {
                        return new VolumeEntry(path, vol);
                    }

                    if (isTermination) {
                        return new VolumeEntry(path, vol);
                    }
                }

                if (StorageVolume2.isSdCard(type)) {
                    String found = findVolumePathByUuid(f, vid);
                    if (found != null) {
                        return new VolumeEntry(found, vol);
                    }
                }


                continue;
            }

            // Short id: a missing directory is first searched for under /storage by uuid, then
            // through a known sdcard path. Failing both, the path is returned anyway, with a
            // report listing the entries of /storage when any exist.
            String fallback = null;

            if (!g.exists()) {
                String found = findVolumePathByUuid(f, vid);
                if (found != null) {
                    return new VolumeEntry(found, vol);
                }

                fallback = findKnownSdCardPath();
                if (fallback != null) {
                    return new VolumeEntry(fallback, null);
                }

                String otherStorageNames = listOtherStorageNames();
                if (!TextUtils.isEmpty(otherStorageNames)) {

                    ErrorReport r = Reporter.newReport();
                    r.prepare();
                    r.warning("UUID is OK but File Not Found. More Info v24");
                    r.details("uuid:" + vid + ",children:" + otherStorageNames  + ",type:" + type + ",desc:" + label + ",path:" + path);
                    r.send();
                }
            }


            return new VolumeEntry(path, vol);
        }

        if (!hasPrimary) {
            if (DeviceCapabilities.isChromeOs() || DeviceCapabilities.hasBrokenSecondaryStorage()
                    || DeviceCapabilities.hasFakeSecondaryStorage()
                    || DeviceCapabilities.hasHiddenSecondaryStorage()) {
                return null;
            }

        }

        // Reached only when the loop returned no volume.
        String secondary = findExternalStorageCandidate(usbOnly);
        if (secondary == null) {
            return null;
        }

        // The primary emulated path is returned without a volume lookup.
        if ((secondary != null) && ("/storage/emulated/0".equals(secondary))) {
            return new VolumeEntry(secondary, null);
        }

        // Finds the volume that holds the candidate path; a candidate with no such volume is
        // returned below with a null volume.
        StorageStatus usb = VolumeHelper.getVolume((StorageManager) f.getSystemService(Context.STORAGE_SERVICE), new File(secondary));

        if (usb != null) {
            usb.getUuid();
        }

        String mediaPath = null;
        if (usb != null) {
            // The volume id, e.g. "public:8,1", is tested by prefix below.
            mediaPath = usb.getId();
        }


        // A candidate on a USB volume, or on a non-primary volume whose type passes isUsable,
        // gives null.
        if (usb != null) {
            VolumeType type = resolveVolumeType(sm, usb);

            if (type == VolumeType.USB) {
                return null;
            }

            if (!usb.isPrimary() && StorageVolume2.isUsable(type)) {
                return null;
            }
        }

        // This is a prefix test, so any id beginning with public:8 gives null, whatever follows.
        if (mediaPath != null) {
            // public:8 is a USB device
            if (mediaPath.startsWith("public:8")) {
                return null;
            }
        }


        return new VolumeEntry(secondary, usb);

    }

    /**
     * Maps a path to a MediaState for the running SDK level. API 21 and above share
     * getStateFromEnvironment, API 19 uses EnvironmentCompat, and older levels only test the
     * directory. A null path gives NO_DEVICE in every branch.
     */
    public static MediaState getStorageState(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getStateApi24(path);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getStateApi23(path);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getStateApi21(path);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getStateApi19(path);
        }
        return getStateLegacy(path);
    }

    /**
     * AVAILABLE only for an existing, readable directory; otherwise NOT_AVAILABLE.
     */
    private final static MediaState getStateLegacy(String path) {
        if (path == null) {
            return MediaState.NO_DEVICE;
        }
        File f = new File(path);

        if (f.exists() && f.isDirectory() && f.canRead()) {
            return MediaState.AVAILABLE;
        }

        return MediaState.NOT_AVAILABLE;
    }

    /**
     * Makes the same decisions as getStateFromEnvironment, but takes the state from
     * EnvironmentCompat.getStorageState.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private final static MediaState getStateApi19(String path) {
        if (path == null) {
            return MediaState.NO_DEVICE;
        }
        File f = new File(path);
        String state = EnvironmentCompat.getStorageState(f);

        if ("mounted".equals(state)) {
            return MediaState.AVAILABLE;
        }

        if ("mounted_ro".equals(state)) {
            return MediaState.AVAILABLE;
        }

        if ("unknown".equals(state)) {
            if (f.exists() && f.isDirectory() && f.canRead()) {
                return MediaState.AVAILABLE;
            }

            return MediaState.NOT_AVAILABLE;
        }

        // not reported as mounted, but the directory may still be readable
        if (f.exists() && f.isDirectory() && f.canRead()) {

            String[] list = f.list();
            // len is -1 when listing fails, which, like an empty directory, gives NOT_AVAILABLE
            // below.
            int len = (list == null) ? -1 : list.length;
            File android = new File(f, "Android");

            // The warning is skipped for the ejecting and checking states and is sent only for a
            // non-empty directory.
            if (!"ejecting".equals(state)) {
                if (!"checking".equals(state)) {
                    if (len > 0) {
                        ErrorReport r = Reporter.newReport();
                        r.prepare();
                        r.warning("UNEXPECTED SDCARD AVAILABLE 2");
                        r.details("path:" + path + ",state:" + state + ",canWrite:"
                                + f.canWrite() + ",children:" + (len > 0)
                                + ",android:" + android.exists());
                        r.send();
                    }
                }
            }

            if (len > 0) {
                return MediaState.AVAILABLE;
            }

            return MediaState.NOT_AVAILABLE;

        }
        return MediaState.NOT_AVAILABLE;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final static MediaState getStateApi21(String path) {
        return getStateFromEnvironment(path);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private final static MediaState getStateApi23(String path) {
        return getStateFromEnvironment(path);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private final static MediaState getStateApi24(String path) {

        return getStateFromEnvironment(path);
    }


    /**
     * Returns the first readable directory from storagePaths other than the primary storage path,
     * or null. A null primary path matches none of them, and exceptions are swallowed and give
     * null.
     */
    private final static String findKnownSdCardPath() {

        File primary = getPrimaryStorageDir();
        String primaryPath = null;
        if (primary != null) {
            primaryPath = primary.getAbsolutePath();
        }

        try {
            for (String path : storagePaths) {

                if (path.equals(primaryPath)) {
                    continue;
                }

                File f = new File(path);
                if (f.exists() && f.isDirectory() && f.canRead()) {

                    return path;
                }
            }

        } catch (Exception e) {
        }

        return null;
    }


    /**
     * Mounted and mounted_ro states give AVAILABLE, and an unknown state falls back to a
     * readable-directory test. Any other state still gives AVAILABLE when the directory is
     * readable and has at least one child, with a warning unless the state is ejecting or
     * checking. For example, "unmounted" with a readable directory holding "Android" gives
     * AVAILABLE plus a warning. Everything else is NOT_AVAILABLE.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final static MediaState getStateFromEnvironment(String path) {
        if (path == null) {
            return MediaState.NO_DEVICE;
        }

        // This starting value matches none of the states compared below, so a NullPointerException
        // from the lookup leads to the directory checks.
        String state = "chrome os 9 null pointer error";

        try {
            state = Environment.getExternalStorageState(new File(path));
        } catch (NullPointerException e) {/* */}

        if ("mounted".equals(state)) {
            return MediaState.AVAILABLE;
        }

        if ("mounted_ro".equals(state)) {
            return MediaState.AVAILABLE;
        }

        if ("unknown".equals(state)) {
            File f = new File(path);
            if (f.exists() && f.isDirectory() && f.canRead()) {
                return MediaState.AVAILABLE;
            }

            return MediaState.NOT_AVAILABLE;
        }

        // not reported as mounted, but the directory may still be readable
        File f = new File(path);
        if (f.exists() && f.isDirectory() && f.canRead()) {

            String[] list = f.list();
            int len = (list == null) ? -1 : list.length;
            File android = new File(f, "Android");

            if (!"ejecting".equals(state)) {
                if (!"checking".equals(state)) {
                    if (len > 0) {
                        ErrorReport r = Reporter.newReport();
                        r.prepare();
                        r.warning("UNEXPECTED SDCARD AVAILABLE");
                        r.details("path:" + path + ",state:" + state + ",canWrite:"
                                + f.canWrite() + ",children:" + (len > 0)
                                + ",android:" + android.exists());
                        r.send();
                    }
                }
            }

            if (len > 0) {
                return MediaState.AVAILABLE;
            }

            return MediaState.NOT_AVAILABLE;
        }

        return MediaState.NOT_AVAILABLE;
    }

    /**
     * Returns the mount point of the first /proc/mounts line whose device is exactly
     * /dev/block/vold/8 before any ',', '_' or ':', skipping mounts under /mnt/media_rw. Gives
     * null when AppSettings skips /proc/mounts or nothing fits.
     */
    public static String findUsbMountPoint() {
        if (AppSettings.skipsProcMounts()) {
            return null;
        }
        Scanner scanner = null;
        try {

            scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String rawLine = scanner.nextLine();

                String line = rawLine.trim().toLowerCase(Locale.US);

                if (line.startsWith("/dev/block/vold/8")) {

                    // For example, "/dev/block/vold/8:1 /mnt/usbdisk vfat ..." yields
                    // "/dev/block/vold/8" and is kept, while "/dev/block/vold/80:1 ..." yields
                    // "/dev/block/vold/80" and is skipped.
                    String volumeId = line.split("[,_:]")[0];

                    if (!volumeId.equals("/dev/block/vold/8")) {
                        continue;
                    }

                    String[] parts = rawLine.split("\\s+");
                    if (parts.length < 2) {
                        continue;
                    }

                    // Taken from the raw line, so the mount path keeps its case.
                    String mount = parts[1];

                    if (mount.startsWith("/mnt/media_rw")) {
                        continue;
                    }
                    return mount;
                }


            }
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }

        }
        return null;
    }


    /**
     * Collects the names that PathUtils.getFileNameChecked gives for the mount points of public:8
     * vold devices in /proc/mounts. A name is kept when it is a short or UUID-format id, or when
     * the mount lies under /mnt/media_rw/ and a /storage directory of that name exists. Read
     * errors are printed, and what was gathered so far is returned.
     */
    private static Set<String> getUsbVolumeIds() {
        Set<String> result = new ArraySet<>();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new File("/proc/mounts"));
            while (scanner.hasNext()) {
                String rawLine = scanner.nextLine();
                String line = rawLine.trim().toLowerCase(Locale.US);
                if (!line.startsWith("/dev/block/vold/public:8")) {
                    continue;
                }

                // For example, "/dev/block/vold/public:8,1 ..." gives "public:8,1", and
                // getVolumeId then makes it "public:8". That rejects ids such as "public:80,1",
                // which passed the prefix test.
                String volumeId = line.split("\\s+")[0].substring(16);

                if (!"public:8".equals(StorageUtils.getVolumeId(volumeId))) {
                    continue;
                }

                String[] parts = rawLine.split("\\s+");
                if (parts.length < 2) {
                    continue;
                }

                String mount = parts[1];

                String fileName = PathUtils.getFileNameChecked(mount);
                if (StorageUtils.isShortVolumeId(fileName)) {
                    result.add(fileName);
                    continue;
                }

                if (StorageUtils.isUuidFormat(fileName)) {
                    result.add(fileName);
                    continue;
                }

                if (mount.startsWith("/mnt/media_rw/")
                        && (new File(toStoragePath(fileName)).exists())) {
                    result.add(fileName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return result;
    }

    /**
     * Lists the mounted USB volumes.
     * @return USB volumes
     */
    public static List<StorageVolume2> getUsbStorageVolumes() {
        // Lists only mounted volumes whose resolved type passes StorageVolume2.isUsb, each marked
        // removable. Any exception sends a report and returns what was gathered so far.
        List<StorageVolume2> result = new ArrayList<>();
        try {
            Context f = EventBus.getInstance().getContext();
            StorageManager sm = (StorageManager) f.getSystemService(Context.STORAGE_SERVICE);
            String desc;
            for (StorageStatus vol : VolumeHelper.getVolumes(sm)) {

                if (vol.isPrimary()) {
                    continue;
                }
                String volumeId = vol.getUuid();
                if (volumeId == null) {
                    continue;
                }

                if ("Private".equalsIgnoreCase(volumeId)) {
                    continue;
                }

                VolumeType type = resolveVolumeType(sm, vol);

                if (!StorageVolume2.isUsb(type)) {
                    continue;
                }

                String state = vol.getState();
                if ("mounted".equals(state)) {
                    String path = vol.getPath();
                    desc = vol.getDescription(f);

                    logger.fine("USB VOLUME DETECTED : " + volumeId + "," + path  + "," + desc);

                    result.add(new StorageVolume2(type, volumeId, desc,
                            state, path, true));
                }
            }

            // Android 6.0: use the volume ids from /proc/mounts instead
            if ((result.size() == 0) && (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)) {
                // These entries carry no path, the localized USB storage label and the state
                // mounted.
                for (String volumeId : getUsbVolumeIds()) {
                    desc = f.getString(R.string.location_usbstorage);

                    result.add(new StorageVolume2(VolumeType.USB, volumeId, desc,
                            "mounted", null, true));
                }
            }

            return result;
        } catch (Exception e) {
            ErrorReport r = Reporter.newReport();
            r.prepare();
            r.error("6.0 HIDDEN API EXCEPTION");
            r.throwable(e);
            r.send();
        }
        return result;
    }


    /**
     * Classifies a volume from its id desc, reduced by getVolumeId and lower-cased, and caches
     * each result through registerVolumeType. An SD disk gives SDCARD unless the key is public:8.
     * Otherwise the keys 8, 179, 253 and 11, with or without "public:", give USB, SDCARD, SDCARD
     * and ODD, while 200 gives an uncached IGNORE. ChromeOS has its own rules ending in
     * UNKNOWN_STORAGE. Elsewhere a USB disk gives USB, and anything else is logged and gives null,
     * as does a null desc.
     */
    static VolumeType detectVolumeType(StorageStatus vol, String uuid, String desc,
                                                   DiskInfo di) {
        // The volume id names the block device major number,
        // e.g. public:8 (USB) or public:179 (MMC / sdcard).
        if (desc == null) {
            return null;
        }

        // For example, "public:179,1" gives the key "public:179".
        String key = (getVolumeId(desc)).toLowerCase();
        if (di != null && di.isSd()) {

            if ("public:8".equals(key)) {
                VolumeType t = VolumeType.USB;
                registerVolumeType(uuid, desc, t);
                return t;
            }
            VolumeType t = VolumeType.SDCARD;
            registerVolumeType(uuid, desc, t);
            return t;
        }

        if ("public:8".equals(key) || "8".equals(key)) {
            VolumeType t = VolumeType.USB;
            registerVolumeType(uuid, desc, t);
            return t;
        }

        if ("public:179".equals(key) || "179".equals(key)) {
            VolumeType t = VolumeType.SDCARD;
            registerVolumeType(uuid, desc, t);
            return t;
        }

        if ("public:253".equals(key) || "253".equals(key)) {
            VolumeType t = VolumeType.SDCARD;
            registerVolumeType(uuid, desc, t);
            return t;
        }

        if ("public:200".equals(key) || "200".equals(key)) {

            try {
                String label = vol.getDescription(EventBus.getInstance().getContext());
                // The report is skipped when the label is null or starts with "U+"; any exception
                // here is ignored and IGNORE is still returned.
                if (label != null && !label.startsWith("U+")) {
                    ErrorReport r = Reporter.newReport();
                    r.prepare();
                    r.fatal("Unknown Volume Id 200:");
                    r.details("volumeId:" + getVolumeId(desc) +",desc:" + label);
                    r.send();
                }
            } catch (Exception e) {
            }

            return VolumeType.IGNORE;
        }

        if ("public:11".equals(key) || "11".equals(key)) {
            VolumeType t = VolumeType.ODD;
            registerVolumeType(uuid, desc, t);
            return t;
        }

        if (DeviceCapabilities.isChromeOs()) {

            Context f = EventBus.getInstance().getContext();

            String label = vol.getDescription(f);
            String path = vol.getPath();

            // Under /media/removable/, cdrom keys or a usb_dsd desc give ODD, and keys containing
            // usb or a USB disk give USB. The rest are logged as removable media and typed
            // UNKNOWN_STORAGE.
            if (key.startsWith("/media/removable/")) {

                if (key.startsWith("/media/removable/cdrom") || desc.toLowerCase().startsWith("/media/removable/usb_dsd")) {
                    VolumeType t = VolumeType.ODD;
                    registerVolumeType(uuid, desc, t);
                    return t;
                }

                if (key.contains("usb")) {
                    VolumeType t = VolumeType.USB;
                    registerVolumeType(uuid, desc, t);
                    return t;
                }

                if (di != null && di.isUsb()) {
                    VolumeType t = VolumeType.USB;
                    registerVolumeType(uuid, desc, t);
                    return t;
                }

                try {
                    logUnknownVolume(desc, label, path, di, true, true);
                } catch (Exception e) {}


                VolumeType t =  VolumeType.UNKNOWN_STORAGE;
                registerVolumeType(uuid, desc, t);
                return t;
            }

            // MyFiles ids and paths give CHROMEOS. Other ChromeOS volumes give USB when the disk
            // says so, or are otherwise logged and typed UNKNOWN_STORAGE, so on ChromeOS a
            // non-null desc never yields null.
            if ("/home/chronos/user/MyFiles".equals(desc)) {
                VolumeType t = VolumeType.CHROMEOS;
                registerVolumeType(uuid, desc, t);
                return t;
            }

            if (("/storage/MyFiles".equals(path))) {
                VolumeType t = VolumeType.CHROMEOS;
                registerVolumeType(uuid, desc, t);
                return t;
            }


            if (di != null && di.isUsb()) {
                VolumeType t = VolumeType.USB;
                registerVolumeType(uuid, desc, t);
                return t;
            }


            try {
                logUnknownVolume(desc, label, path, di, true, false);
            } catch (Exception e) {
            }


            VolumeType t =  VolumeType.UNKNOWN_STORAGE;
            registerVolumeType(uuid, desc, t);
            return t;
        }


        if (di != null && di.isUsb()) {
            VolumeType t = VolumeType.USB;
            registerVolumeType(uuid, desc, t);
            return t;
        }

        try {
            Context f = EventBus.getInstance().getContext();

            String label = vol.getDescription(f);
            String path = vol.getPath();

            logUnknownVolume(desc, label, path, di, false, false);
        } catch (Exception e) {
        }

        // Null is not cached, so resolveVolumeType can go on to /proc/mounts for this volume.
        return null;
    }

    /**
     * Types a disk as SDCARD if isSd, else USB if isUsb, and caches it under the key vid + ":". A
     * null disk, or one that is neither, gives null.
     */
    private static VolumeType detectVolumeTypeFromInfo(String vid, DiskInfo di) {

        if (di != null) {
            if (di.isSd()) {
                VolumeType t = VolumeType.SDCARD;
                registerVolumeType(vid, "", t);
                return t;
            } else if (di.isUsb()) {
                VolumeType t = VolumeType.USB;
                registerVolumeType(vid, "", t);
                return t;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the absolute path of the first /storage entry whose volume, found through
     * VolumeHelper.getVolume, has a uuid equal to uuid. Gives null when none matches or /storage
     * cannot be listed.
     */
    private static final String findVolumePathByUuid(Context f, String uuid) {
        StorageManager sm = (StorageManager) f.getSystemService(Context.STORAGE_SERVICE);
        File[] storage = new File("/storage").listFiles();

        if (storage != null) {
            for(File g: storage) {
                StorageStatus vol = VolumeHelper.getVolume(sm, g);
                if (vol != null) {
                    if (vol.getUuid() != null) {
                        if (vol.getUuid().equals(uuid)) {
                            return g.getAbsolutePath();
                        }
                    }
                }
            }
        }

        return null;
    }


    /**
     * For ids under /media/removable, returns "/storage/removable_" followed by what
     * PathUtils.getFileNameChecked gives for desc; other non-null ids give null. A null desc skips
     * the prefix test and reaches getFileNameChecked as it is.
     */
    private static final String getRemovablePath(String desc) {

        if (desc != null) {
            if (!desc.startsWith("/media/removable")) {
                return null;
            }
        }

        return "/storage/removable_" + PathUtils.getFileNameChecked(desc);
    }

    /**
     * Returns the app's external files directories on volumes other than the primary storage, from
     * Context.getExternalFilesDirs(null). A NullPointerException or SecurityException gives an
     * empty list, and null entries, which the platform returns for unavailable volumes, are
     * skipped.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static List<File> getSecondaryExternalDirs() {
        List<File> result = new ArrayList<>();
        File files[] = null;
        try {
            files = EventBus.getInstance().getContext().getExternalFilesDirs(null);
        } catch (NullPointerException e1) {
        } catch (SecurityException e) {
        }


        if (files == null) {
            return result;
        }

        for (File file : files) {
            if (file == null) {
                continue;
            }

            // A null primary keeps every entry.
            File primary = StorageUtils.getPrimaryStorageDir();
            // remove Primary Storage
            if (primary != null) {
                if (file.getAbsolutePath().startsWith(primary.getAbsolutePath())) {
                    continue;
                }
            }

            result.add(file);
        }

        return result;
    }

    /**
     * Only the ASCII characters '0' to '9' count, unlike Character.isDigit.
     */
    private final static boolean isDigit(char c) {
        if(c >= '0' && c <= '9') {
            return true;
        }
        return false;
    }
}
