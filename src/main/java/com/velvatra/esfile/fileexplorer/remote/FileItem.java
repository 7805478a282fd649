package com.velvatra.esfile.fileexplorer.remote;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;

import com.velvatra.esfile.fileexplorer.local.CacheDirectories;

import java.io.File;

/**
 * One entry of a file system. Subclasses supply path, name, type, size and date; the rest has
 * defaults built on those. A child count of -1 means not counted yet, -2 not a directory.
 */
public abstract class FileItem implements Comparable<FileItem> {
	private final FileHelperBase fileHelper;
	private int cachedChildCount = -1;

	public FileItem(FileHelperBase fileHelper) {
		this.fileHelper = fileHelper;
	}

	public abstract String getPath();

	public abstract String getName();

	public abstract boolean isDirectory();

	public abstract long getSize();

	public abstract long getLastModified();

	public boolean exists() {
		return true;
	}

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return true;
	}

	public boolean isHidden() {
		String name = getName();
		return name != null && name.startsWith(".");
	}

	public boolean isSymbolicLink() {
		return false;
	}

	public int getChildCount(boolean showHidden) {
		return isDirectory() ? cachedChildCount : -2;
	}

	public int getCachedChildCount() {
		return cachedChildCount;
	}

	public void setCachedChildCount(int count) {
		this.cachedChildCount = count;
	}

	public String getMimeType() {
		return FileUtils.resolveMimeType(this, "application/octet-stream");
	}

	public String getParentPath() {
		return PathUtils.getParentPath(getPath());
	}

	/** Lower-case extension of the name, "" when it has none. */
	public String getExtension() {
		return PathUtils.getExtensionLowerSimple(getName());
	}

	public FileCategory getCategory() {
		if (isDirectory()) {
			return FileCategory.OTHER;
		}
		return MediaTypeResolver.resolve(getExtension());
	}

	public FileHelperBase getFileHelper() {
		return fileHelper;
	}

	/** The location type (root enum). */
	public com.velvatra.esfile.fileexplorer.StorageLocation getLocation() {
		return fileHelper.getStorageType();
	}

	public StorageLocation getStorageLocation() {
		return fileHelper.getStorageLocation();
	}

	public int getStorageIndex() {
		return fileHelper.getStorageIndex();
	}

	public Context getContext() {
		return fileHelper.getContext();
	}

	/** The entry's uri: scheme of the location, index as authority, path, date as fragment. */
	public String getUri() {
		return FileUtils.toEntryUri(this);
	}

	/** The path as the user sees it inside its location. */
	public String getDisplayPath() {
		return PathUtils.getFilePath(this);
	}

	/**
	 * A local file holding this entry's content: the local file itself for local entries, else
	 * the copy in the cache directory (which may not be filled yet).
	 */
	public File getFile() {
		return new File(CacheDirectories.getItemDir(getContext(), this), getName());
	}

	/** Folders: their item count ("" until counted); files: their size. */
	public String getSizeText(boolean showHidden) {
		Context context = getContext();
		if (isDirectory()) {
			int count = getChildCount(showHidden);
			if (count < 0) {
				return "";
			}
			return context.getResources().getQuantityString(R.plurals.num_items_plurals, count, count);
		}
		return FileUtils.formatFileSize(context, getSize());
	}

	/** Date and time of the last change, "" when unknown. */
	public String getDateText() {
		long time = getLastModified();
		if (time <= 0) {
			return "";
		}
		return DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
	}

	/** The day of the last change, heading a group of entries changed that day. */
	public String getSectionLabel() {
		return DateUtils.formatDateTime(getContext(), getLastModified(), DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
	}

	/** Folder icon, or the icon of the file's kind. */
	public int getIconResource() {
		if (isDirectory()) {
			return R.drawable.icon_folder_full;
		}
		return MediaTypeResolver.getFileIconRes(getCategory(), true);
	}

	public Drawable getIcon(Context context) {
		if (isDirectory()) {
			return LocationIcons.getItemIcon(context, this, getCachedChildCount() != 0, true);
		}
		return ContextCompat.getDrawable(context, getIconResource());
	}

	@Override
	public int compareTo(FileItem another) {
		return getPath().compareTo(another.getPath());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FileItem)) {
			return false;
		}
		FileItem other = (FileItem) o;
		return getStorageLocation() == other.getStorageLocation()
				&& getPath() != null && getPath().equals(other.getPath());
	}

	@Override
	public int hashCode() {
		String path = getPath();
		return path == null ? 0 : path.hashCode();
	}

	@Override
	public String toString() {
		return getPath();
	}
}
