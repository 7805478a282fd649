/*
 * Maps file extensions and MIME types to FileCategory values and picks icons from them. An
 * extension is first checked against fixed sets for APK, archives, documents, spreadsheets and
 * presentations. When none of these sets matches, the MIME type that FileUtils gives for it
 * decides, by prefix or by exact value, and an unknown type ends as OTHER. matchesCategory and
 * forLocation let library screens filter by category, with GROUP_DOCUMENT standing for every
 * document kind. The media helpers and icon methods build on the same resolve step.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.velvatra.esfile.fileexplorer.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sorts files into categories by extension or MIME type (types from FileUtils' tables and the
 * platform's MimeTypeMap).
 */
public class MediaTypeResolver {
	/**
	 * Read only through getMediaExtensions; resolve never looks at this list, so adding an
	 * extension here changes no category.
	 */
	private static final List<String> MEDIA_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png",
			"gif", "bmp", "webp", "heic", "heif", "dng", "mp4", "mkv", "webm", "3gp", "avi", "mov",
			"m4v", "ts", "flv", "wmv", "mpg", "mpeg");
	/**
	 * These sets are checked before any MIME lookup, so their extensions get a fixed category
	 * whatever the MIME table says; for example, "xlsx" is always SPREADSHEET.
	 */
	private static final Set<String> ARCHIVE_EXTENSIONS = new HashSet<String>(Arrays.asList(
			"zip", "rar", "7z", "tar", "gz", "tgz", "xz", "bz2", "jar"));
	private static final Set<String> DOCUMENT_EXTENSIONS = new HashSet<String>(Arrays.asList(
			"pdf", "doc", "docx", "odt", "rtf", "hwp", "epub"));
	private static final Set<String> SPREADSHEET_EXTENSIONS = new HashSet<String>(Arrays.asList(
			"xls", "xlsx", "ods", "csv"));
	private static final Set<String> PRESENTATION_EXTENSIONS = new HashSet<String>(Arrays.asList(
			"ppt", "pptx", "odp", "pps", "ppsx"));

	/** The category of a lower-case extension. */
	public static FileCategory resolve(String extension) {
		// Null and empty both mean a name without an extension.
		if (extension == null || extension.length() == 0) {
			return FileCategory.OTHER;
		}
		// Lowering lets callers that pass "PDF" still hit the lower-case sets: "PDF" becomes "pdf"
		// and returns DOCUMENT.
		extension = extension.toLowerCase();
		if ("apk".equals(extension)) {
			return FileCategory.APK;
		}
		if (ARCHIVE_EXTENSIONS.contains(extension)) {
			return FileCategory.ARCHIVE;
		}
		if (DOCUMENT_EXTENSIONS.contains(extension)) {
			return FileCategory.DOCUMENT;
		}
		if (SPREADSHEET_EXTENSIONS.contains(extension)) {
			return FileCategory.SPREADSHEET;
		}
		if (PRESENTATION_EXTENSIONS.contains(extension)) {
			return FileCategory.PRESENTATION;
		}
		// Only extensions outside every set reach this line. If the lookup gives, for example,
		// "audio/mpeg", the result is AUDIO, and a null result gives OTHER.
		return categoryOfMime(FileUtils.getMimeTypeForExtension(extension));
	}

	/**
	 * The prefix and exact comparisons are case-sensitive, so a type matches only if it is already
	 * in lower case.
	 */
	private static FileCategory categoryOfMime(String mimeType) {
		if (mimeType == null) {
			return FileCategory.OTHER;
		}
		if (mimeType.startsWith("image/")) {
			return FileCategory.IMAGE;
		}
		if (mimeType.startsWith("video/")) {
			return FileCategory.VIDEO;
		}
		if (mimeType.startsWith("audio/")) {
			return FileCategory.AUDIO;
		}
		if (mimeType.startsWith("text/")) {
			return FileCategory.TEXT;
		}
		if ("application/vnd.android.package-archive".equals(mimeType)) {
			return FileCategory.APK;
		}
		if ("application/zip".equals(mimeType) || "application/x-gzip".equals(mimeType)
				|| "application/x-xz".equals(mimeType) || "application/x-tar".equals(mimeType)
				|| "application/x-7z-compressed".equals(mimeType)
				|| "application/x-rar-compressed".equals(mimeType)) {
			return FileCategory.ARCHIVE;
		}
		if ("application/pdf".equals(mimeType) || "application/msword".equals(mimeType)) {
			return FileCategory.DOCUMENT;
		}
		return FileCategory.OTHER;
	}

	/**
	 * Whether an extension or a MIME type (anything with a "/") belongs to category;
	 * GROUP_DOCUMENT takes every document kind.
	 */
	public static boolean matchesCategory(String extensionOrMime, FileCategory category) {
		if (extensionOrMime == null) {
			return false;
		}
		// Anything with a slash is taken as a MIME type, so "image/png" goes to categoryOfMime
		// while "png" goes through resolve.
		FileCategory found = extensionOrMime.contains("/") ? categoryOfMime(extensionOrMime)
				: resolve(extensionOrMime);
		// Neither resolve nor categoryOfMime ever returns GROUP_DOCUMENT, so this case asks the
		// found category instead of comparing with it.
		if (category == FileCategory.GROUP_DOCUMENT) {
			return found.isDocument();
		}
		return found == category;
	}

	/** The category a library location shows; OTHER for other locations. */
	public static FileCategory forLocation(com.velvatra.esfile.fileexplorer.StorageLocation location) {
		if (location == null) {
			return FileCategory.OTHER;
		}
		switch (location) {
		case IMAGE:
			return FileCategory.IMAGE;
		case VIDEO:
			return FileCategory.VIDEO;
		case AUDIO:
			return FileCategory.AUDIO;
		case DOCUMENT:
			// The library document view maps to the group, so matchesCategory with this result
			// accepts every kind that isDocument accepts.
			return FileCategory.GROUP_DOCUMENT;
		case ARCHIVE:
			return FileCategory.ARCHIVE;
		default:
			return FileCategory.OTHER;
		}
	}

	public static boolean isImageExtension(String extension) {
		return resolve(extension) == FileCategory.IMAGE;
	}

	public static boolean isImageMime(String mimeType) {
		return mimeType != null && mimeType.startsWith("image/");
	}

	public static boolean isVideoMime(String mimeType) {
		return mimeType != null && mimeType.startsWith("video/");
	}

	/** Pictures and videos: the kinds with thumbnails and a viewer. */
	public static boolean isMediaFile(FileItem item) {
		// Folders are excluded before the category is read.
		if (item.isDirectory()) {
			return false;
		}
		FileCategory category = item.getCategory();
		return category == FileCategory.IMAGE || category == FileCategory.VIDEO;
	}

	/** Pictures and videos, and with includeAudio music too. */
	public static boolean isMediaItem(FileItem item, boolean includeAudio) {
		if (isMediaFile(item)) {
			return true;
		}
		// Audio counts only when includeAudio is set, and only for files.
		return includeAudio && !item.isDirectory() && item.getCategory() == FileCategory.AUDIO;
	}

	public static boolean isMediaFileName(String name) {
		// Unlike isMediaFile, this also counts audio, and it works from the name alone without a
		// FileItem.
		FileCategory category = resolve(PathUtils.getExtensionLowerSimple(name));
		return category == FileCategory.IMAGE || category == FileCategory.VIDEO
				|| category == FileCategory.AUDIO;
	}

	public static boolean isFileItem(FileItem item) {
		return !item.isDirectory();
	}

	/** Extensions of pictures and videos, lower case. */
	public static List<String> getMediaExtensions() {
		return MEDIA_EXTENSIONS;
	}

	/**
	 * category must not be null, because a switch on a null enum throws NullPointerException.
	 * DOCUMENT, PRESENTATION and SPREADSHEET share one icon, and every other value, OTHER and
	 * GROUP_DOCUMENT included, gets the plain file icon.
	 */
	public static int getFileIconRes(FileCategory category, boolean large) {
		switch (category) {
		case IMAGE:
			return large ? R.drawable.icon_file_image : R.drawable.icon_file_image_s;
		case VIDEO:
			return large ? R.drawable.icon_file_video : R.drawable.icon_file_video_s;
		case AUDIO:
			return large ? R.drawable.icon_file_audio : R.drawable.icon_file_audio_s;
		case TEXT:
			return large ? R.drawable.icon_file_text : R.drawable.icon_file_text_s;
		case DOCUMENT:
		case PRESENTATION:
		case SPREADSHEET:
			return large ? R.drawable.icon_file_document : R.drawable.icon_file_document_s;
		case ARCHIVE:
			return large ? R.drawable.icon_file_archive : R.drawable.icon_file_archive_s;
		case APK:
			return large ? R.drawable.icon_file_apk : R.drawable.icon_file_apk_s;
		default:
			return large ? R.drawable.icon_file : R.drawable.icon_file_s;
		}
	}

	public static Drawable getFileIcon(Context context, String path, boolean large) {
		// The category comes only from the path's extension, so a folder path gets whatever icon
		// its name's extension suggests.
		FileCategory category = resolve(PathUtils.getExtensionLowerSimple(path));
		return ContextCompat.getDrawable(context, getFileIconRes(category, large));
	}
}
