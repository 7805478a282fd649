package com.velvatra.esfile.fileexplorer.remote;

import android.os.ParcelFileDescriptor;

import com.velvatra.esfile.fileexplorer.errors.FileSystemException;

public abstract class CachedFileEntry extends FileItem {

	protected String cachedPath;
	protected String cachedName;
	protected String cachedTitle;

	public CachedFileEntry(FileHelperBase host) {
		super(host);
	}

	public abstract boolean isOpenable();
	public abstract ParcelFileDescriptor openDescriptor() throws FileSystemException;

	/**
	 * Computed on first call. A null result is not kept, so the lookup runs again on later calls.
	 */
	public String getCachedPath() {
		if (cachedPath == null) {
			cachedPath = MediaInfoUtils.getMediaDuration(this);
		}
		return cachedPath;
	}

	public String getCachedName() {
		if (cachedName == null) {
			cachedName = MediaInfoUtils.getImageResolution(this);
		}
		return cachedName;
	}

	public String getCachedTitle() {
		if (cachedTitle == null) {
			cachedTitle = MediaInfoUtils.getVideoResolution(this);
		}
		return cachedTitle;
	}

}
