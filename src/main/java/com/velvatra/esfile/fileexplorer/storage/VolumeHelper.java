/*
 * Picks one volume provider by platform level when the class loads and forwards both static
 * lookups to it: N and above use StorageVolumeProvider, M uses MarshmallowVolumeProvider, and
 * anything older uses LegacyVolumeProvider.
 */
package com.velvatra.esfile.fileexplorer.storage;

import android.os.Build;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.List;

public class VolumeHelper {

	static interface VolumeProvider {
		abstract StorageStatus findVolume(StorageManager sm, File file);

		abstract List<StorageStatus> listVolumes(StorageManager sm);
	}

	/**
	 * Set once in the static block and shared by every caller.
	 */
	static VolumeProvider impl;

	static {
		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt >= Build.VERSION_CODES.N) {
			impl = new StorageVolumeProvider();
		} else if (sdkInt >= Build.VERSION_CODES.M) {
			impl = new MarshmallowVolumeProvider();
		} else {
			impl = new LegacyVolumeProvider();
		}
	}

	public static StorageStatus getVolume(StorageManager sm, File path) {
		return impl.findVolume(sm, path);
	}

	public static List<StorageStatus> getVolumes(StorageManager sm) {
		return impl.listVolumes(sm);
	}
}
