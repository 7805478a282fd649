/*
 * Describes one storage volume by type, path, identifier, label, file-system type and
 * removability, with static helpers that classify a volume type.
 */
package com.velvatra.esfile.fileexplorer.local;

public class StorageVolume2 {
    public VolumeType type;
    public String path;
    public String uuid;
    public String label;
    public String fsType;
    public boolean removable;

    public StorageVolume2(VolumeType type, String path, String uuid, String label, String fsType, boolean removable) {
        this.type = type;
        this.path = path;
        this.uuid = uuid;
        this.label = label;
        this.fsType = fsType;
        this.removable = removable;
    }

    public enum VolumeType {
        PRIMARY, SDCARD, USB, SDCARD_DOCUMENT, ODD, CHROMEOS, IGNORE, UNKNOWN_STORAGE, UNKNOWN
    }

    /**
     * True for every type except SDCARD and UNKNOWN, so IGNORE and UNKNOWN_STORAGE count as
     * usable.
     */
    public static boolean isUsable(VolumeType type) {
        return type != VolumeType.SDCARD && type != VolumeType.UNKNOWN;
    }

    public static boolean isSdCard(VolumeType type) {
        return type == VolumeType.SDCARD;
    }

    public static boolean isUsb(VolumeType type) {
        return type == VolumeType.USB;
    }
}
