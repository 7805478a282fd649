package com.velvatra.esfile.fileexplorer.storage;

/**
 * A public volume of the platform's hidden VolumeInfo list together with its disk (the hidden
 * DiskInfo): what kind of disk it is, and the volume's state, uuid and path. Read through
 * reflection by StorageManagerCompat.
 */
public class DiskInfo {

    // android.os.storage.DiskInfo flags
    static final int FLAG_ADOPTABLE = 1;
    static final int FLAG_SD = 1 << 2;
    static final int FLAG_USB = 1 << 3;

    private final int flags;
    private final int state;
    private final String uuid;
    private final String path;
    /** The disk's label (vendor name), or null. */
    public final String description;

    DiskInfo(int flags, int state, String uuid, String path, String description) {
        this.description = description;
        this.flags = flags;
        this.state = state;
        this.uuid = uuid;
        this.path = path;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isAdoptable() {
        return (flags & FLAG_ADOPTABLE) != 0;
    }

    public boolean isSd() {
        return (flags & FLAG_SD) != 0;
    }

    public boolean isUsb() {
        return (flags & FLAG_USB) != 0;
    }

    /** VolumeInfo state: 0 unmounted, 1 checking, 2 mounted, 3 mounted read-only, ... */
    public int getState() {
        return state;
    }

    /** The file system uuid, e.g. "1234-ABCD". */
    public String getUuid() {
        return uuid;
    }

    public String getPath() {
        return path;
    }
}
