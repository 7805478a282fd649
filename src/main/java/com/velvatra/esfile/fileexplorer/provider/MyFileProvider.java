package com.velvatra.esfile.fileexplorer.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.local.FileLocation;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.AppItem;
import com.velvatra.esfile.fileexplorer.remote.DocumentFileOps;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;

import java.io.File;
import java.util.List;

/**
 * The app's content uris for its files (roots as in xml/file_paths; "root" serves other readable
 * files, such as the installed apps' APKs). Entries that live only in
 * a document tree are handed out under their document uri.
 */
public class MyFileProvider extends FileProvider {
	public static final String AUTHORITY = "com.velvatra.esfile.fileexplorer.fileprovider";

	private static Context context() {
		return FileHelperFactory.getAppContext();
	}

	/** A file outside the provider's roots keeps its file uri. */
	public static Uri getUriForFile(File file) {
		try {
			return FileProvider.getUriForFile(context(), AUTHORITY, file);
		} catch (IllegalArgumentException e) {
			return Uri.fromFile(file);
		}
	}

	public static Uri getUriForFileItem(LocalFileInfo item) {
		try {
			return DocumentFileOps.getDocumentUri(item);
		} catch (FileSystemException e) {
			return getUriForFile(item.getJavaFile());
		}
	}

	public static Uri getUriForAppItem(AppItem item) {
		return item.getDocumentUri();
	}

	public static boolean isProviderUri(Uri uri) {
		return uri != null && "content".equals(uri.getScheme())
				&& AUTHORITY.equals(uri.getAuthority()) && rootOf(uri) != null;
	}

	/** An uri of this provider whose path is the file's absolute path (no named root). */
	public static boolean isLegacyProviderUri(Uri uri) {
		return uri != null && "content".equals(uri.getScheme())
				&& AUTHORITY.equals(uri.getAuthority()) && rootOf(uri) == null;
	}

	private static File rootOf(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty()) {
			return null;
		}
		Context context = context();
		switch (segments.get(0)) {
		case "external":
			return Environment.getExternalStorageDirectory();
		case "files":
			return context.getFilesDir();
		case "cache":
			return context.getCacheDir();
		case "external_files":
			return context.getExternalFilesDir(null);
		case "external_cache":
			return context.getExternalCacheDir();
		case "root":
			return new File("/");
		default:
			return null;
		}
	}

	/** The location and path of the file behind one of this provider's uris, or null. */
	public static FileLocation getFileLocation(Uri uri) {
		String path;
		if (isProviderUri(uri)) {
			File root = rootOf(uri);
			String encoded = uri.getEncodedPath();
			int slash = encoded.indexOf('/', 1);
			String relative = slash < 0 ? "" : Uri.decode(encoded.substring(slash + 1));
			path = new File(root, relative).getAbsolutePath();
		} else if (isLegacyProviderUri(uri)) {
			path = uri.getPath();
		} else {
			return null;
		}
		return new FileLocation(LocalManager.getInstance().findLocation(path), path);
	}
}
