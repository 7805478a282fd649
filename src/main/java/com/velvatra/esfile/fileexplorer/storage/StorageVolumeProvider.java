/*
 * Lists and finds volumes through the platform StorageManager volume API, wrapping each
 * StorageVolume in a StorageVolumeInfo whose getters mostly call the StorageVolume directly. Path
 * and volume id go through StorageManagerCompat instead, and in strict mode both first run
 * AppSettings.checkApiLevel with R.
 */
package com.velvatra.esfile.fileexplorer.storage;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageVolumeProvider extends MarshmallowVolumeProvider {

	/**
	 * Public so other code can wrap a StorageVolume; null in gives null out.
	 */
	public static StorageStatus wrap(StorageVolume volume) {
		if (volume == null) {
			return null;
		}
		return new StorageVolumeInfo(volume);
	}

	@Override
	public List<StorageStatus> listVolumes(StorageManager sm) {
		ArrayList<StorageStatus> result = new ArrayList<>();
		try {
			for (StorageVolume v : sm.getStorageVolumes()) {
				StorageVolumeInfo wrapped = new StorageVolumeInfo(v);
				result.add(wrapped);
			}
		} catch (NullPointerException e) {
		}
		return result;
	}

	@Override
	public StorageStatus findVolume(StorageManager sm, File path) {
		// wrap turns a path with no matching volume into null.
		StorageVolume v = sm.getStorageVolume(path);
		return wrap(v);
	}

	private static class StorageVolumeInfo extends StorageStatus {

		StorageVolume volume;

		StorageVolumeInfo(StorageVolume wrapped) {
			volume = wrapped;
		}

		@Override
		public String getDescription(Context context) {
			return volume.getDescription(context);
		}

		@Override
		protected int getStorageId(StorageManager manager) {
			return StorageManagerCompat.getStorageId(manager, this);
		}

		@Override
		public String getPath() {
			// In strict mode checkApiLevel(R) runs before the path lookup.
			if (AppSettings.isStrictMode()) {
				AppSettings.checkApiLevel(Build.VERSION_CODES.R);
			}
			return StorageManagerCompat.getPath(volume);
		}

		@Override
		public String getState() {
			return volume.getState();
		}

		@Override
		public String getUuid() {
			return volume.getUuid();
		}

		@Override
		protected String getVolumeId() {
			try {
				// The level check sits inside the try, so an exception it throws is reported
				// through failWithCause and null is returned, as for a failed id lookup.
				if (AppSettings.isStrictMode()) {
					AppSettings.checkApiLevel(Build.VERSION_CODES.R);
				}
				return StorageManagerCompat.getVolumeId(volume);
			} catch (Exception e) {
				AssertHelper.failWithCause("Can't find volume Id", e);
				return null;
			}
		}

		@Override
		public boolean isPrimary() {
			return volume.isPrimary();
		}

		@Override
		public boolean isRemovable() {
			return volume.isRemovable();
		}

		@Override
		public String toString() {
			return volume.toString();
		}
	}
}
