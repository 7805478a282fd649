/*
 * Abstract base for file entries that can be opened as a ParcelFileDescriptor. Each media getter
 * asks MediaInfoUtils once and keeps the returned string in its field for later calls.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.os.ParcelFileDescriptor;

import com.velvatra.esfile.fileexplorer.errors.FileSystemException;

public abstract class CachedFileEntry extends FileItem {

	protected String cachedDuration;
	protected String cachedImageResolution;
	protected String cachedVideoResolution;

	public CachedFileEntry(FileHelperBase host) {
		super(host);
	}

	public abstract boolean isOpenable();
	public abstract ParcelFileDescriptor openDescriptor() throws FileSystemException;

	public String getCachedDuration() {
		// A null result from MediaInfoUtils is not kept, so the lookup runs again on the next
		// call; the same holds for the other two getters.
		if (cachedDuration == null) {
			cachedDuration = MediaInfoUtils.getMediaDuration(this);
		}
		return cachedDuration;
	}

	public String getCachedImageResolution() {
		if (cachedImageResolution == null) {
			cachedImageResolution = MediaInfoUtils.getImageResolution(this);
		}
		return cachedImageResolution;
	}

	public String getCachedVideoResolution() {
		if (cachedVideoResolution == null) {
			cachedVideoResolution = MediaInfoUtils.getVideoResolution(this);
		}
		return cachedVideoResolution;
	}

}
