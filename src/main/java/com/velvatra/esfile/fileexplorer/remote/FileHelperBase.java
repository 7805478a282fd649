/*
 * Supplies shared behaviour for file system kinds: thumbnail streams, a folder search, default
 * answers, and write, delete, move and read operations that throw until a subclass overrides them.
 * A thumbnail request goes from openStream to getThumbnailStream, which picks a route by the
 * path's extension. Images are copied into a local cache file by openImage; videos get a frame
 * decoded by getVideoStream through a RemoteMediaDataSource. Both routes read through
 * getInputStream. They share activePaths: a load registers its path, and release removes it, which
 * its CancelCheck reads as cancellation. Paths that yield no stream go into failedPaths and are
 * skipped until clearFailedPaths. init must run before the storage getters, and subclasses supply
 * resolvePath and listFiles.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaDataSource;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.thumbnail.IconLoader;
import com.velvatra.esfile.fileexplorer.local.FileListCache;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.listener.SearchResultListener;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Base for file systems. It loads thumbnails with per-path cancellation, remembers paths that gave
 * no thumbnail, and runs a depth-first search over listFiles.
 */
abstract public class FileHelperBase implements FileSystem {

	/**
	 * Inner class bound to its helper: every stream it creates comes from that helper's
	 * getInputStream, so it can claim to be seekable.
	 */
	protected class ItemInputSource extends InputStreamSource {
		FileItem item;

		ItemInputSource(FileItem item) {
			this.item = item;
		}

		@Override
		public InputStream createInputStream(long offset)
				throws FileSystemException {
			// Each call opens a fresh stream starting at offset; nothing is kept between calls.
			return getInputStream(item, offset);
		}

		@Override
		public boolean isSeekable() {
			return true;
		}

		public com.velvatra.esfile.fileexplorer.remote.StorageLocation getStorage() {
			return getStorageLocation();
		}
	}


	/**
	 * Disconnects the host off the calling thread, at high priority, and only if it reports being
	 * connected; the result is always null.
	 */
	protected static class CloseIfConnectedTask extends BackgroundTask<Long, Long, Long> {
		FileHelperBase host;

		public CloseIfConnectedTask(FileHelperBase host) {
			super(TaskPriority.HIGH);
			this.host = host;
		}

		@Override
		protected Long doInBackground(Long... params) {
			if (host.isConnected()) {
				host.disconnect();
			}
			return null;
		}
	}

	/**
	 * Stays null until init, so getRootPath, getStorageIndex, getStorageType and getStoragePath
	 * throw NullPointerException if called earlier.
	 */
	private StorageLocation storageLocation;

	private Context context;

	// paths for which no thumbnail could be produced
	private Set<String> failedPaths = Collections
			.synchronizedSet(new HashSet<String>());

	// paths being loaded; removing a path cancels its load
	private Set<String> activePaths = Collections
			.synchronizedSet(new HashSet<String>());

	protected FileHelperBase() {

	}

	/**
	 * Returns a stream over the local cache copy, reusing the copy when it is up to date. Any
	 * other failure yields null; a cancelled copy throws UnknownFailureException.
	 */
	private InputStream openImage(final String path) throws UnknownFailureException {
		try {
			final FileItem item = resolvePath(path);
			final File cacheFile = item.getFile();

			// An up-to-date cache copy is reused without reading the remote item again.
			if (FileUtils.isFileUpToDate(cacheFile, item)) {
				FileUtils.touchFile(cacheFile);
			} else {
				// Registering the path lets release(path) stop the copy, because the CancelCheck
				// below only tests membership in activePaths.
				activePaths.add(path);
				try {
					InputStream input = this.getInputStream(item, 0L);
					StreamUtils.copyToFile(input, cacheFile, item.getSize(),
							new CancelCheck() {
								@Override
								public boolean isCancelled() {
									return !activePaths.contains(path);
								}
							}, null);
				} finally {
					// The finally block unregisters the path on success, failure or cancellation
					// alike, so it never stays registered.
					activePaths.remove(path);
				}
			}			
			return new FileInputStream(cacheFile);
		} catch (UnknownFailureException e) {
			// Rethrown so getThumbnailStream can treat it as a cancellation and leave the path out
			// of failedPaths.
			throw e;
		} catch (Exception e) {
			// Every other failure, including a failed resolvePath, becomes null, which
			// getThumbnailStream then records as a failed path.
			e.printStackTrace();
			return null;
		}
	}

	public static String getUri(FileItem item) {
		return FileUtils.toEntryUri(item);
	}

	private InputStream thumbnailStream(MediaDataSource mds) {

		// Requests a thumbnail bitmap with 512 as the size argument; null means no frame could be
		// produced.
		final Bitmap bitmap = DisplayUtils.createThumbnail(mds, 512);
		if (bitmap == null) {
			return null;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);
		// PNG is lossless, so the quality argument 0 has no effect; the 32 KB buffer is only a
		// starting size and grows as needed.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
		return new ByteArrayInputStream(out.toByteArray());			
	}

	private InputStream getVideoStream(final String path) throws UnknownFailureException  {

		InputStream answer = null;
		try {
			final FileItem item = resolvePath(path);
			// As in openImage, registering the path lets release(path) cancel the decode;
			// RemoteMediaDataSource checks this before every read.
			activePaths.add(path);
			final CancelCheck cancel = new CancelCheck() {
				
				@Override
				public boolean isCancelled() {
					return !activePaths.contains(path);
				}
			};
			answer = thumbnailStream(new RemoteMediaDataSource(this, item, cancel));
			// A null result only counts as a cancellation when the path was released meanwhile;
			// otherwise null is returned and the caller records the path as failed.
			if (answer == null && cancel.isCancelled()) {
				// report the cancellation to the caller
				throw new UnknownFailureException();
			}
		} catch (FileSystemException e) {
			// resolvePath or the stream failing with FileSystemException gives null, which is also
			// recorded as failed.
			answer = null;
		} finally {
			// Runs on every exit, including the cancellation throw above.
			activePaths.remove(path);			
		}
		return answer;
	}

	public String getRootPath() {
		return storageLocation.getPath();
	}

	public InputStreamSource getInputSource(FileItem item) {
		return new ItemInputSource(item);
	}

	public int getStorageIndex() {
		return storageLocation.getIndex();
	}

	public com.velvatra.esfile.fileexplorer.StorageLocation getStorageType() {
		return storageLocation.getType();
	}

	public com.velvatra.esfile.fileexplorer.remote.StorageLocation getStorageLocation() {
		return storageLocation;
	}

	public String getStoragePath() {
		return storageLocation.getPath();
	}

	/**
	 * Must be called before any storage getter or getContext returns something useful.
	 */
	public void init(Context context,
			StorageLocation storageLocation) {
		this.context = context;
		this.storageLocation = storageLocation;
	}

	/**
	 * Images with a recognised image extension qualify if the extension is "dng" or IconLoader
	 * returns an icon for the entry uri. Images whose extension is not recognised qualify at once.
	 * Videos qualify only while the video thumbnail setting is on, and every other category is
	 * refused.
	 */
	protected boolean canCreateThumbnail(FileItem fileItem) {
		FileCategory category = fileItem.getCategory();
		if (FileCategory.IMAGE == category) {
			final String ext = fileItem.getExtension();
			if (MediaTypeResolver.isImageExtension(ext)) {
				if ("dng".equals(ext)) {
					return true;
				}
				String uri = FileUtils.toEntryUri(fileItem);
				return IconLoader.loadIcon(getContext(), uri) != null;
			}
			return true;
		}
		if (FileCategory.VIDEO == category) {
			if (AppSettings.isVideoThumbnailEnabled()) {
				return true;
			}

		}
		return false;
	}

	protected InputStream getThumbnailStream(String uriString, String path) {
		// A disconnected file system gets no thumbnail and, because the method returns early, the
		// path is not marked as failed either.
		if (!isConnected()) {
			return null;
		}
		// A path that once gave no stream is skipped until clearFailedPaths is called.
		if (failedPaths.contains(path)) {
			return null;
		}

		InputStream is = null;
		final String ext = PathUtils.getExtensionLowerSimple(path);
		// The route is chosen by extension alone, so a file named "clip.mp4" goes down the video
		// route whatever its actual content is.
		FileCategory category = MediaTypeResolver.resolve(ext);
		try {
			if (category == FileCategory.IMAGE) {
				is = openImage(path);
			} else if (category == FileCategory.VIDEO) {
				if (AppSettings.isVideoThumbnailEnabled()) {
					is = getVideoStream(path);
				} else {
					AssertHelper.failWithMessage("not reachable");
				}
			} else {
				String mimeType = FileUtils.getMimeTypeOrDefault(ext, "");
				if (!MediaTypeResolver.isImageMime(mimeType)
						&& !MediaTypeResolver.isVideoMime(mimeType)) {
					AssertHelper.fail();
				}
			}
			// Any null result lands here, including the branches where only AssertHelper is
			// called. A cancellation leaves through the catch first, so a cancelled path can be
			// tried again.
			if (is == null) {
				failedPaths.add(path);
			}
		} catch (UnknownFailureException e) {
			// cancel. ignore.
			return null;
		}
		return is;
	}

	/**
	 * Removing the path makes the CancelCheck of an in-progress openImage or getVideoStream for it
	 * report cancelled; with no load running for that path this has no effect.
	 */
	public void release(String path) {
		final Set<String> paths = activePaths;
		paths.remove(path);
	}

	public void clearFailedPaths() {
		failedPaths.clear();
	}

	public void requestAccess(FileSystem.Callback callback) {
		requestAccess(null, null, callback);
	}

	/**
	 * Writes a zero-byte entry named after the item itself with append set, through writeFile.
	 * With the base writeFile, which always throws FileSystemException, this returns false unless
	 * a subclass overrides writeFile.
	 */
	protected boolean createEmpty(FileItem dir) {
		if (FileUtils.isSpecialEntry(dir)) {
			return false;
		}
		try {
			InputStreamSource empty = StreamUtils.fromBytes(new byte[0]);
			writeFile(dir, empty, dir.getName(), 0L, null, true, null, null);
			return true;
		} catch (FileSystemException e) {
			e.printStackTrace();
			return false;
		} catch (UnknownFailureException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Depth-first walk with an explicit stack. Each popped folder is listed, sorted and passed to
	 * loadFilteredList, and its subfolders are pushed for later visits; the cancel check runs once
	 * per folder.
	 */
	void search(FileItem searchRoot, String query,
			boolean showHidden, SearchResultListener listener,
			CancelCheck cancelCheck) {

		final Stack<FileItem> stack = new Stack<FileItem>();
		stack.push(searchRoot);

		while (!stack.isEmpty()) {
			FileItem root = stack.pop();
			if (cancelCheck.isCancelled()) {
				return;
			}

			try {

				List<FileItem> files = null;

				// Only folders that canShowIn accepts use FileListCache; a cache miss lists the
				// folder and stores the result, so a later search of the same folder reuses it.
				if (com.velvatra.esfile.fileexplorer.StorageLocation.canShowIn(root.getLocation(), root)) {
					files = FileListCache.getInstance().getItems(root);
					if (files == null) {
						files = listFiles(root);
						FileListCache.getInstance().putItems(root, files);
					}
				} else {
					files = listFiles(root);
				}

				// A null listing ends the whole search, not just this folder.
				if (files == null) {
					return;
				}

				// Sorting happens before filtering, so each folder's results reach the listener in
				// sorted order.
				files = FileUtils.sortFiles(files,
						FileList.create("Search"));

				final boolean isVirtual = FileUtils.isVirtualEntry(root);
				// Subfolders are chosen without the query, using only the showHidden and virtual
				// flags, so a folder is descended into whether or not its name matches.
				List<FileItem> allFiles = FileUtils.filterFiles(files, null,
						showHidden, isVirtual);

				for (FileItem item : allFiles) {
					if (item.isDirectory()) {
						stack.push(item);
					}
				}

				// last is stack.isEmpty() after this folder's subfolders were pushed. For example,
				// a search root with no subfolders produces a single call with last true, while a
				// root with two subfolders reports last false.
				loadFilteredList(root, files, stack.isEmpty(), query, showHidden, listener);

			} catch (FileSystemException e) {
				// A folder whose listing fails is skipped, and the walk continues with the rest of
				// the stack.
				e.printStackTrace();
			}
		}
	}

	public Context getContext() {
		return context;
	}

	public boolean isCacheable() {
		return true;
	}

	public boolean supportsThumbnails() {
		return false;
	}

	public boolean isSupported(FileItem f) {
		return true;
	}
	
	public FileStat getStat() throws FileSystemException {
		return null;
	}

	public boolean requiresAccess() {
		return false;
	}
	
	public boolean canRead(FileItem file) {
		return file.canRead();
	}

	public boolean canWrite(FileItem file) {
		return file.canWrite();
	}

	public boolean exists(FileItem file) {
		return file.exists();
	}

	public boolean isDirectory(FileItem file) {
		return file.isDirectory();
	}

	public boolean isReadOnly() {
		return false;
	}

	/**
	 * getThumbnailStream checks this first, so subclasses that report false get no thumbnails.
	 */
	public boolean isConnected() {
		return true;
	}

	/** Whether entries are plain local files; network kinds answer false. */
	public boolean isLocal() {
		return true;
	}

	public boolean canMoveDirectly(FileItem file) {
		return true;
	}

	/**
	 * True where the list shows entries that are deleted as single units (libraries, analysis
	 * lists, recycle bin), not walked as folder trees.
	 */
	public boolean usesFileList() {
		return false;
	}

	public void disconnect() {
	}

	/**
	 * Local kinds need no sign-in, so access is granted at once.
	 */
	public void requestAccess(Activity activity, Fragment fragment, FileSystem.Callback callback) {
		if (callback != null) {
			callback.onResult(true, null);
		}
	}

	public int compareNames(String name1, String name2) {
		// Plain String.compareTo, so the order is case-sensitive and "B" sorts before "a".
		return name1.compareTo(name2);
	}

	/**
	 * The uri under which pictures, music and videos get their thumbnails; null for the rest.
	 */
	public String getMediaPath(FileItem file) {
		FileCategory category = file.getCategory();
		if (category == FileCategory.IMAGE || category == FileCategory.AUDIO
				|| category == FileCategory.VIDEO) {
			return FileUtils.toEntryUri(file);
		}
		return null;
	}

	/**
	 * Hands the entries of parent that match term to the listener; last tells whether the
	 * search is done after them.
	 */
	protected void loadFilteredList(FileItem parent, List<FileItem> source, boolean last,
			String term, boolean showHidden, SearchResultListener listener) {
		listener.onResults(FileUtils.filterFiles(source, term, showHidden,
				FileUtils.isVirtualEntry(parent)), last);
	}

	/**
	 * Serves the thumbnail of path (uriString names the entry); null when there is none.
	 */
	public InputStream openStream(String uriString, String path, String mimeType) {
		return getThumbnailStream(uriString, path);
	}

	public void createDirectory(FileItem dir) throws FileSystemException {
		throw new FileSystemException("create directory not supported");
	}

	public void deleteFile(FileItem file) throws FileSystemException {
		throw new FileSystemException("delete not supported");
	}

	/**
	 * Children first, then the item itself.
	 */
	public void deleteRecursively(FileItem file) throws FileSystemException {
		// Recursion depth follows the folder depth, and deleteFile must succeed for children
		// before the folder itself is attempted; the first exception aborts the rest.
		if (file.isDirectory()) {
			for (FileItem child : listFiles(file)) {
				deleteRecursively(child);
			}
		}
		deleteFile(file);
	}

	public InputStream getInputStream(FileItem file, long offset) throws FileSystemException {
		throw new FileSystemException("read not supported");
	}

	public void writeFile(FileItem target, InputStreamSource source, String name, long size,
			Long lastModified, boolean append, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
		throw new FileSystemException("write not supported");
	}

	/**
	 * Copies within this file system by reading the source and writing it into the target
	 * folder under the same name.
	 */
	public void copyFile(FileItem source, FileItem targetFolder, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
		// The target is resolved from the folder path joined with the source name, so an existing
		// entry of that name is what writeFile receives.
		FileItem target = resolvePath(PathUtils.joinPath(targetFolder.getPath(), source.getName()));
		// Streams the source through an ItemInputSource with append off, passing its size and
		// modification time, and leaves conflicts to writeFile and the given OverwritePolicy.
		writeFile(target, getInputSource(source), source.getName(), source.getSize(),
				source.getLastModified(), false, cancelCheck, progress);
	}

	public void moveFile(FileItem source, FileItem target, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
		throw new FileSystemException("move not supported");
	}

	/**
	 * Maps a path string to an item of this file system; openImage, getVideoStream and copyFile
	 * rely on it.
	 */
	public abstract FileItem resolvePath(String path) throws FileSystemException;

	/**
	 * Lists a folder's direct children; search and deleteRecursively both walk folders through it.
	 */
	public abstract List<FileItem> listFiles(FileItem dir) throws FileSystemException;

}
