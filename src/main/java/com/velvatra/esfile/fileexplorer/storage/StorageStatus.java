package com.velvatra.esfile.fileexplorer.storage;

import android.content.Context;
import android.os.storage.StorageManager;

/**
 * One storage volume as VolumeHelper lists it, over whichever platform volume type the API
 * level offers.
 */
public abstract class StorageStatus {

    public abstract String getDescription(Context context);

    public abstract String getPath();

    /** Environment's volume state, e.g. "mounted". */
    public abstract String getState();

    public abstract String getUuid();

    public abstract boolean isPrimary();

    public abstract boolean isRemovable();

    /** The platform's volume id, e.g. "public:179,1". */
    protected abstract String getVolumeId();

    protected abstract int getStorageId(StorageManager manager);

    public String getId() {
        return getVolumeId();
    }

    /** The flags of the volume's disk, or -1 when unknown. */
    public int getDiskFlags(StorageManager manager) {
        return getStorageId(manager);
    }
}
