/*
 * Serves local storage through java.io.File and switches to DocumentFileOps on a granted document
 * tree when direct file access fails or is refused. Most operations try the plain File call first
 * and only then fall back to the document route when the item is a document uri. The static
 * helpers decide whether a location is reachable, which items lack write permission, which paths
 * are closed by scoped storage, and when two items may move as documents. It also makes thumbnail
 * streams for images and videos, counts folder entries and copies single files.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.StatFs;
import android.provider.MediaStore;

import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.AccessDeniedException;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Local storage through java.io.File (main storage, SD card, system, USB mounts, Download and
 * Camera). Where the platform refuses direct access, a granted document tree is used instead.
 */
public class BaseFileProvider extends FileHelperBase {

	@Override
	public FileItem resolvePath(String path) {
		// Items made from a bare path have no base location; listFiles passes the parent's base
		// location down to each child it returns.
		return new LocalFileInfo(this, new File(path), null);
	}

	/**
	 * An unreadable folder throws AccessDeniedException, a missing one FileSystemException.
	 */
	@Override
	public List<FileItem> listFiles(FileItem dir) throws FileSystemException {
		LocalFileInfo local = (LocalFileInfo) dir;
		File[] files = local.getJavaFile().listFiles();
		// listFiles returns null for both a missing and an unreadable folder, so existence is
		// checked afterwards to pick AccessDeniedException or FileSystemException.
		if (files == null) {
			if (local.isDocumentUri()) {
				List<FileItem> documents = DocumentFileOps.listFiles(this, local);
				if (documents != null) {
					return documents;
				}
			}
			if (local.getJavaFile().exists()) {
				throw new AccessDeniedException(local.getPath());
			}
			throw new FileSystemException("not found: " + local.getPath());
		}
		StorageLocation base = local.getBaseLocation();
		List<FileItem> result = new ArrayList<FileItem>(files.length);
		for (File f : files) {
			result.add(new LocalFileInfo(this, f, base));
		}
		return result;
	}

	@Override
	public void createDirectory(FileItem dir) throws FileSystemException {
		LocalFileInfo local = (LocalFileInfo) dir;
		// mkdir is tried first; the document tree is used only when it fails.
		if (local.getJavaFile().mkdir()) {
			return;
		}
		if (local.isDocumentUri()) {
			DocumentFileOps.createDirectory(getContext(), local);
			return;
		}
		throw new FileSystemException("mkdir failed: " + dir.getPath());
	}

	@Override
	public void deleteFile(FileItem file) throws FileSystemException {
		LocalFileInfo local = (LocalFileInfo) file;
		if (local.getJavaFile().delete()) {
			return;
		}
		if (local.isDocumentUri()) {
			DocumentFileOps.delete(this, local);
			return;
		}
		// A file that was already gone counts as deleted and raises no error.
		if (!local.getJavaFile().exists()) {
			return;
		}
		throw new FileSystemException("delete failed: " + file.getPath());
	}

	/**
	 * A rename within one volume; the caller copies across volumes.
	 */
	@Override
	public void moveFile(FileItem source, FileItem target, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
		File from = ((LocalFileInfo) source).getJavaFile();
		File to = ((LocalFileInfo) target).getJavaFile();
		// An existing target is allowed only when both paths match ignoring case, which lets
		// "a.txt" be renamed to "A.txt" where exists() sees the same file under both names.
		if (to.exists() && !PathUtils.isEqualIgnoreCase(from.getAbsolutePath(), to.getAbsolutePath())) {
			throw new FileSystemException("target exists: " + target.getPath());
		}
		if (!from.renameTo(to)) {
			throw new FileSystemException("rename failed: " + source.getPath());
		}
	}

	@Override
	public InputStream getInputStream(FileItem file, long offset) throws FileSystemException {
		LocalFileInfo local = (LocalFileInfo) file;
		// Openable items, and document items the app cannot read directly, are read through the
		// content resolver; the offset is passed on there.
		if (local.isOpenable() || (!local.getJavaFile().canRead() && local.isDocumentUri())) {
			return DocumentFileOps.openInputStream(getContext(), local, offset);
		}
		try {
			FileInputStream in = new FileInputStream(local.getJavaFile());
			if (offset > 0) {
				// The channel is moved to the offset instead of reading and dropping the skipped
				// bytes.
				in.getChannel().position(offset);
			}
			return in;
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

	/**
	 * Writes source into target; the folder must exist. The date is set afterwards when given.
	 */
	@Override
	public void writeFile(FileItem target, InputStreamSource source, String name, long size,
			Long lastModified, boolean addFileInfo, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
		LocalFileInfo local = (LocalFileInfo) target;
		File file = local.getJavaFile();
		// The document route is taken only for a new file whose folder is not writable directly;
		// an existing file is overwritten with a FileOutputStream.
		if (!file.exists() && !file.getParentFile().canWrite() && local.isDocumentUri()) {
			DocumentFileOps.writeFile(this, local, source, size, lastModified, addFileInfo,
					cancelCheck, progress);
			return;
		}
		InputStream in = source.openStream();
		OutputStream out = null;
		boolean done = false;
		try {
			out = new FileOutputStream(file);
			StreamUtils.copyStream(in, out, size, cancelCheck, progress);
			done = true;
		} catch (IOException e) {
			throw new FileSystemException(e);
		} finally {
			StreamUtils.closeQuietly(out);
			StreamUtils.closeQuietly(in);
			// When the copy fails or throws, the partly written file is deleted so no truncated
			// file is left behind.
			if (!done) {
				file.delete();
			}
		}
		// The date is set after the stream is closed, because closing the written stream could
		// change it again.
		if (lastModified != null && lastModified > 0) {
			file.setLastModified(lastModified);
		}
	}

	public void setLastModified(LocalFileInfo file, long time) {
		file.getJavaFile().setLastModified(time);
	}

	@Override
	public boolean canMoveDirectly(FileItem file) {
		return !(file instanceof LocalFileInfo) || !((LocalFileInfo) file).isDocumentUri();
	}

	@Override
	public FileStat getStat() throws FileSystemException {
		String root = getRootPath();
		if (root == null) {
			throw new FileSystemException("no root");
		}
		try {
			StatFs stat = new StatFs(root);
			long total = stat.getTotalBytes();
			long free = stat.getAvailableBytes();
			// The second value is total minus all free blocks, the third is the bytes this app may
			// use; for example 64 GB total, 10 GB free and 9 GB available give 54 GB and 9 GB.
			return new FileStat(total, total - stat.getFreeBytes(), free);
		} catch (IllegalArgumentException e) {
			throw new FileSystemException(e);
		}
	}

	@Override
	public InputStream openStream(String key, String path, String mimeType) {
		// The key is not used; the lower-case extension of the path selects the kind of picture.
		return openFileStream(path, PathUtils.getExtensionLowerSimple(path), mimeType);
	}

	/**
	 * The picture for a local file: the file itself for images, a frame for videos, null for
	 * the rest. ext and mimeType name the content where the path has no fitting extension.
	 */
	protected InputStream openFileStream(String path, String ext, String mimeType) {
		FileCategory category = MediaTypeResolver.resolve(ext);
		if (category == FileCategory.IMAGE || MediaTypeResolver.isImageMime(mimeType)) {
			try {
				// An image is returned as the file itself, left for the caller to decode.
				return new FileInputStream(path);
			} catch (IOException e) {
				return null;
			}
		}
		if (category == FileCategory.VIDEO || MediaTypeResolver.isVideoMime(mimeType)) {
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			if (bitmap == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);
			// PNG is lossless, so the quality value 0 has no effect on the result.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
			return new ByteArrayInputStream(out.toByteArray());
		}
		return null;
	}

	/** The number of entries of the folder at path; 0 for files and unreadable folders. */
	public int countChildren(String key, String path) {
		// File.list returns null for files, missing paths and unreadable folders, and each of
		// these counts as 0.
		String[] names = new File(path).list();
		return names == null ? 0 : names.length;
	}

	/** Copies the local file at path to targetPath: 0 on success, -1 on failure. */
	public int copyFile(String targetPath, String path) {
		return copyFromPath(targetPath, path, FileUtils.getMimeTypeForPath(path));
	}

	protected int copyFromPath(String targetPath, String path, String mimeType) {
		try {
			// Any exception, including a missing source, ends up as -1 rather than being thrown.
			StreamUtils.copyToFile(new FileInputStream(path), new File(targetPath), -1, null, null);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Whether the app may use the location: its root is readable directly or through a granted
	 * document tree.
	 */
	public static boolean isAccessible(Context context, StorageLocation location, Object unused) {
		String path = location.getPath();
		if (path == null) {
			return false;
		}
		// Direct access needs both a readable root and a ready location; otherwise the document
		// setting must be on and a tree must have been granted for the location.
		if (new File(path).canRead() && LocalManager.getInstance().isLocationReady(location)) {
			return true;
		}
		return AppSettings.isDocumentAccessEnabled()
				&& DocumentFileOps.getTreeUri(context, location, null) != null;
	}

	/** The first item whose folder the app may not write, or null. */
	public static FileItem findFileWithoutPermission(StorageLocation location, List<FileItem> items) {
		for (FileItem item : items) {
			if (!(item instanceof LocalFileInfo)) {
				continue;
			}
			LocalFileInfo local = (LocalFileInfo) item;
			File parent = local.getJavaFile().getParentFile();
			// Items reached through a document tree are skipped, since their writes do not depend
			// on the folder's file permission.
			if (parent != null && !parent.canWrite() && !local.isDocumentUri()) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Android/data and Android/obb of main storage, which scoped storage closes to other apps.
	 */
	public static boolean isRestrictedPath(FileItem item) {
		if (!(item instanceof LocalFileInfo)) {
			return false;
		}
		LocalFileInfo local = (LocalFileInfo) item;
		// Only main storage is checked; the same folders on other volumes are not treated as
		// restricted.
		if (local.getBaseLocation() != StorageLocation.MAIN_LOCATION) {
			return false;
		}
		String root = StorageLocation.MAIN_LOCATION.getPath();
		String path = local.getPath();
		return PathUtils.isSubdirectory(PathUtils.joinPath(root, "Android/data"), path)
				|| PathUtils.isSubdirectory(PathUtils.joinPath(root, "Android/obb"), path);
	}

	/** A document can move between two folders served by the same document tree. */
	public static boolean canMoveDocument(FileItem source, FileItem target) {
		if (!(source instanceof LocalFileInfo) || !(target instanceof LocalFileInfo)) {
			return false;
		}
		LocalFileInfo src = (LocalFileInfo) source;
		LocalFileInfo dst = (LocalFileInfo) target;
		// Both items must be document uris on the same base location.
		return src.isDocumentUri() && dst.isDocumentUri()
				&& src.getBaseLocation() == dst.getBaseLocation();
	}

	public static boolean isSameVirtualEntry(FileItem file1, FileItem file2) {
		// Both items must be LocalFileInfo, or the cast throws ClassCastException; the absolute
		// paths are compared with exact case, unlike moveFile's check.
		File f1 = ((LocalFileInfo) file1).getJavaFile();
		File f2 = ((LocalFileInfo) file2).getJavaFile();
		return f1.getAbsolutePath().equals(f2.getAbsolutePath());
	}
}
