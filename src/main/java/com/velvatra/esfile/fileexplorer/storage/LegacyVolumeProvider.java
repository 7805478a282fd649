/*
 * Fills the provider slot for the oldest platform levels; both lookups call AssertHelper.fail and
 * then return null instead of a list or volume.
 */
package com.velvatra.esfile.fileexplorer.storage;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;

import android.os.storage.StorageManager;

import java.io.File;
import java.util.List;

public class LegacyVolumeProvider implements VolumeHelper.VolumeProvider {

	@Override
	public List<StorageStatus> listVolumes(StorageManager sm) {
		AssertHelper.fail();
		return null;
	}

	@Override
	public StorageStatus findVolume(StorageManager sm, File path) {
		AssertHelper.fail();
		return null;
	}
}
