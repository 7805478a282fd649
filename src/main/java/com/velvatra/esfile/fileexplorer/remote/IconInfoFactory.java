package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.R;

/**
 * The small picture shown on a folder: a fixed icon for the well-known folders, or the icon of
 * the app whose package names a folder under Android/data, Android/obb or Android/media.
 */
public class IconInfoFactory {

	public static class IconInfo {
		/** A drawable resource, 0 when keys apply. */
		public final int iconRes;
		/** Package names whose app icon stands for the entry, or null. */
		public final String[] keys;

		IconInfo(int iconRes, String[] keys) {
			this.iconRes = iconRes;
			this.keys = keys;
		}
	}

	/** Null when the folder has no picture of its own. */
	public static IconInfo getFolderIcon(FileItem item) {
		String name = item.getName();
		if (name == null) {
			return null;
		}
		String parent = item.getParentPath();
		if (parent != null && (parent.endsWith("/Android/data") || parent.endsWith("/Android/obb")
				|| parent.endsWith("/Android/media"))) {
			return new IconInfo(0, new String[] { name });
		}
		switch (name) {
		case "Download":
			return new IconInfo(R.drawable.ic_folder_download, null);
		case "DCIM":
		case "Camera":
			return new IconInfo(R.drawable.ic_folder_camera, null);
		case "Pictures":
			return new IconInfo(R.drawable.ic_folder_image, null);
		case "Music":
			return new IconInfo(R.drawable.ic_folder_music, null);
		case "Movies":
			return new IconInfo(R.drawable.ic_folder_video, null);
		case "Documents":
			return new IconInfo(R.drawable.ic_folder_document, null);
		default:
			return null;
		}
	}

	/**
	 * An app's APK named by its package ("com.example.app.apk") shows that app's icon; other
	 * files have none.
	 */
	public static IconInfo getFileIcon(FileItem item) {
		String name = item.getName();
		if (name == null || !"apk".equals(item.getExtension())) {
			return null;
		}
		String packageName = name.substring(0, name.length() - 4);
		if (!packageName.contains(".")) {
			return null;
		}
		return new IconInfo(0, new String[] { packageName });
	}
}
