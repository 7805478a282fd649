/*
 * Lists and finds storage volumes through StorageManagerCompat, wrapping each opaque volume object
 * it returns in a LegacyVolume whose getters all forward that object to the same helper. It
 * extends LegacyVolumeProvider only to take its place in the provider interface, overriding both
 * lookups.
 */
package com.velvatra.esfile.fileexplorer.storage;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;

import android.content.Context;
import android.os.storage.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MarshmallowVolumeProvider extends LegacyVolumeProvider {

	@Override
	public List<StorageStatus> listVolumes(StorageManager sm) {
		ArrayList<StorageStatus> myVolumes = new ArrayList<>();
		Object[] rawVolumes = StorageManagerCompat.getVolumeList(sm);
		// A null volume array gives an empty list, so callers get no null here.
		if (rawVolumes == null) {
			return myVolumes;
		}
		for (Object vol : rawVolumes) {
			myVolumes.add(new LegacyVolume(vol));
		}
		return myVolumes;
	}

	@Override
	public StorageStatus findVolume(StorageManager sm, File path) {
		Object rawVol = StorageManagerCompat.getStorageVolume(sm, path);
		// A path with no matching volume gives null rather than a wrapper around null.
		if (rawVol == null) {
			return null;
		}
		return new LegacyVolume(rawVol);
	}

	private static class LegacyVolume extends StorageStatus {

		/**
		 * Raw volume object handed to each StorageManagerCompat getter; set once at construction.
		 */
		Object handle;

		LegacyVolume(Object object) {
			handle = object;
		}

		@Override
		public String getDescription(Context context) {
			return StorageManagerCompat.getDescription(handle, context);
		}

		@Override
		protected int getStorageId(StorageManager manager) {
			return StorageManagerCompat.getStorageId(manager, this);
		}

		@Override
		public String getPath() {
			return StorageManagerCompat.getPath(handle);
		}

		@Override
		public String getState() {
			return StorageManagerCompat.getState(handle);
		}

		@Override
		public String getUuid() {
			return StorageManagerCompat.getUuid(handle);
		}

		@Override
		protected String getVolumeId() {
			// Any exception from the id lookup is reported through AssertHelper.failWithCause, and
			// then null is returned.
			try {
				return StorageManagerCompat.getVolumeId(handle);
			} catch (Exception e) {
				AssertHelper.failWithCause("Can't find volume Id", e);
				return null;
			}
		}

		@Override
		public boolean isPrimary() {
			return StorageManagerCompat.isPrimary(handle);
		}

		@Override
		public boolean isRemovable() {
			return StorageManagerCompat.isRemovable(handle);
		}

		@Override
		public String toString() {
			return handle.toString();
		}
	}
}
