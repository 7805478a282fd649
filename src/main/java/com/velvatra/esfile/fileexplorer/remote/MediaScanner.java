/*
 * Runs one background scan that gathers device files from the media store, or walks main storage
 * when the store gives nothing. It groups the files by folder for each of five libraries, caches
 * those folder lists and the new-files list, and totals count and bytes per library. scan() keeps
 * a single running instance: a new one starts only when none exists or the last has finished, and
 * later callers just add their callback. doInBackground records the result or failure and releases
 * the latch in every case, so awaitResult works from other threads while the callbacks are told on
 * the main thread.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.content.Context;
import android.database.Cursor;
import android.os.StatFs;
import android.provider.MediaStore;

import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.local.FileListCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * Finds the pictures, videos, music, documents and archives on the device (from the media store,
 * or by walking main storage where the store answers nothing), fills the library lists (one
 * entry per folder) and the new-files list, and sums count and size per library. One scan runs
 * at a time; asking while one runs joins it.
 */
public class MediaScanner extends BackgroundTask<Void, Void, HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, MediaScanner.ScanResult>> {

	public interface ScanCallback {
		/**
		 * After a scan finishes, onScanResult comes first and then onScanFinished; after a cancel,
		 * only onScanFinished(false) is called.
		 */
		void onScanFinished(boolean mediaExists);

		void onScanResult(HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, ScanResult> result);
	}

	/** One library's totals; usedBytes and freeBytes are those of main storage. */
	public static class ScanResult {
		public int count;
		public long size;
		public long usedBytes;
		public long freeBytes;
	}

	/**
	 * Each library is scanned through its slot-0 helper and its own file category, in this order.
	 */
	private static final com.velvatra.esfile.fileexplorer.StorageLocation[] LIBRARIES = {
			com.velvatra.esfile.fileexplorer.StorageLocation.IMAGE,
			com.velvatra.esfile.fileexplorer.StorageLocation.VIDEO,
			com.velvatra.esfile.fileexplorer.StorageLocation.AUDIO,
			com.velvatra.esfile.fileexplorer.StorageLocation.DOCUMENT,
			com.velvatra.esfile.fileexplorer.StorageLocation.ARCHIVE };

	/**
	 * Read and replaced only inside the synchronized scan(), so two callers cannot both start a
	 * scan.
	 */
	private static MediaScanner running;
	/**
	 * Filled only from the media store query, never by the file walk. For example, with main root
	 * /storage/emulated/0, a file in /storage/emulated/0/Android/data/com.x/files adds
	 * /Android/data/com.x/files.
	 */
	private static final Set<String> visibleDataPaths = Collections.synchronizedSet(new HashSet<String>());

	private final Context context;
	/**
	 * Guarded by its own monitor, because scan() adds to it from other threads while onPostExecute
	 * copies it.
	 */
	private final List<ScanCallback> callbacks = new ArrayList<ScanCallback>();
	/**
	 * Counted down once in doInBackground's finally block, on success or failure.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	/**
	 * Written on the worker thread and read by awaitResult on whatever thread waits.
	 */
	private volatile HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, ScanResult> result;
	private volatile Throwable failure;
	/**
	 * Set on the worker thread when any library has a file, and read in onPostExecute.
	 */
	private boolean mediaExists;

	private MediaScanner(Context context) {
		super(TaskPriority.HIGH);
		this.context = context.getApplicationContext();
	}

	/**
	 * Starts a scan, or joins the running one; callback (may be null) hears the outcome on the
	 * main thread.
	 */
	public static synchronized MediaScanner scan(Context context, ScanCallback callback) {
		// A finished scan is never reused, so a caller after it gets fresh results rather than the
		// old totals.
		if (running == null || running.getStatus() == TaskStatus.FINISHED) {
			running = new MediaScanner(context);
			if (callback != null) {
				running.callbacks.add(callback);
			}
			// Not queued behind the listings that wait for it.
			running.executeParallel();
		} else if (callback != null) {
			synchronized (running.callbacks) {
				running.callbacks.add(callback);
			}
		}
		return running;
	}

	/** Blocks until the scan is done and gives its totals. */
	public HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, ScanResult> awaitResult()
			throws InterruptedException, ExecutionException {
		done.await();
		// An IOException from scanAll also leaves result null, and the callbacks then get null
		// totals.
		if (failure != null) {
			throw new ExecutionException(failure);
		}
		return result;
	}

	/** Folders below /Android/data (relative to main storage) that hold media. */
	public static Set<String> getVisibleDataPaths() {
		return visibleDataPaths;
	}

	/** Forgets the lists of the last scan, so the next one starts afresh. */
	public static void clearCache(Context context) {
		visibleDataPaths.clear();
		newFilesCacheFile(context).delete();
		// Drops each library's cached root listing, so the lists are rebuilt on the next visit. A
		// failure for one library is skipped so the others are still cleared.
		for (com.velvatra.esfile.fileexplorer.StorageLocation type : LIBRARIES) {
			FileHelperBase helper = FileHelperFactory.getOrCreateHelper(StorageLocation.of(type, 0)).getFileHelper();
			try {
				FileListCache.getInstance().invalidateItem(helper.resolvePath(helper.getRootPath()));
			} catch (Exception e) {
				// nothing cached
			}
		}
	}

	private static File newFilesCacheFile(Context context) {
		return new File(context.getCacheDir(), "new_files_scan");
	}

	@Override
	protected HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, ScanResult> doInBackground(Void... params) {
		try {
			result = scanAll();
			return result;
		} catch (RuntimeException e) {
			failure = e;
			throw e;
		} catch (IOException e) {
			failure = e;
			return null;
		} finally {
			done.countDown();
		}
	}

	private HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, ScanResult> scanAll() throws IOException {
		// A null list means the media store gave nothing, so main storage is walked instead; an
		// empty list from the store does not happen, since zero rows also give null.
		List<File> files = queryMediaStore();
		if (files == null) {
			files = new ArrayList<File>();
			String root = StorageLocation.MAIN_LOCATION.getPath();
			if (root != null) {
				walk(new File(root), files, 0);
			}
		}
		String mainRoot = StorageLocation.MAIN_LOCATION.getPath();
		long used = 0;
		long free = 0;
		if (mainRoot != null) {
			try {
				StatFs stat = new StatFs(mainRoot);
				free = stat.getAvailableBytes();
				// used is the total minus all free blocks, while free counts only the bytes
				// available to apps. With 64 GB total, 10 GB free and 9.5 GB available, used is 54
				// GB and free is 9.5 GB, so the two need not add up to the total.
				used = stat.getTotalBytes() - stat.getFreeBytes();
			} catch (IllegalArgumentException e) {
				// no statistics
			}
		}

		HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, ScanResult> totals =
				new HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, ScanResult>();
		HashMap<String, MediaFileInfo> mediaFolders = new HashMap<String, MediaFileInfo>();
		for (com.velvatra.esfile.fileexplorer.StorageLocation type : LIBRARIES) {
			ScanResult sum = new ScanResult();
			sum.usedBytes = used;
			sum.freeBytes = free;
			totals.put(type, sum);

			LibraryFileHelper helper = (LibraryFileHelper) FileHelperFactory
					.getOrCreateHelper(StorageLocation.of(type, 0)).getFileHelper();
			FileCategory category = MediaTypeResolver.forLocation(type);
			Map<String, List<File>> byFolder = new HashMap<String, List<File>>();
			// Every file is tested against each library, so a file whose extension fits two
			// categories counts in both.
			for (File file : files) {
				if (MediaTypeResolver.matchesCategory(PathUtils.getExtensionLowerSimple(file.getName()), category)) {
					String dir = file.getParent();
					List<File> list = byFolder.get(dir);
					if (list == null) {
						list = new ArrayList<File>();
						byFolder.put(dir, list);
					}
					list.add(file);
					sum.count++;
					sum.size += file.length();
				}
			}
			List<FileItem> folders = new ArrayList<FileItem>();
			for (Map.Entry<String, List<File>> entry : byFolder.entrySet()) {
				File dir = new File(entry.getKey());
				// The folder entry shows the name of its newest file, plus the summed size and
				// count of its matching files. On equal times the file listed first stays.
				MediaFileInfo folder = (MediaFileInfo) helper.createFileInfo(dir,
						com.velvatra.esfile.fileexplorer.local.LocalManager.getInstance().findLocation(dir.getAbsolutePath()));
				File newest = null;
				long size = 0;
				for (File f : entry.getValue()) {
					size += f.length();
					if (newest == null || f.lastModified() > newest.lastModified()) {
						newest = f;
					}
				}
				// newest is never null here, because a folder gets a list only when a file is
				// added to it.
				folder.setLabel(newest.getName());
				folder.setCachedSize(size);
				folder.setCachedChildCount(entry.getValue().size());
				folders.add(folder);
				if (type != com.velvatra.esfile.fileexplorer.StorageLocation.DOCUMENT
						&& type != com.velvatra.esfile.fileexplorer.StorageLocation.ARCHIVE) {
					// Only image, video and audio folders feed the new-files list. A folder found
					// by several of these libraries ends with the entry of the last one.
					mediaFolders.put(entry.getKey(), folder);
				}
			}
			if (sum.count > 0) {
				mediaExists = true;
			}
			// Each library's folder list is cached under its root path, so listing that root can
			// be served from the cache.
			FileListCache.getInstance().putItems(helper.resolvePath(helper.getRootPath()), folders);
		}

		NewFilesLocation newFiles = (NewFilesLocation) FileHelperFactory.getOrCreateHelper(
				StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.NEW_FILES, 0)).getFileHelper();
		new NewFilesScanner(newFiles).updateCache(newFilesCacheFile(context), mediaFolders);
		return totals;
	}

	/** Paths of every file the media store knows; null when it answers nothing. */
	private List<File> queryMediaStore() {
		Cursor cursor = null;
		try {
			// Asks for the path column of every file in external storage.
			cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				return null;
			}
			String mainRoot = StorageLocation.MAIN_LOCATION.getPath();
			List<File> files = new ArrayList<File>(cursor.getCount());
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path == null) {
					continue;
				}
				File file = new File(path);
				// Rows whose path no longer names a regular file, such as deleted files or
				// folders, are skipped.
				if (!file.isFile()) {
					continue;
				}
				files.add(file);
				if (mainRoot != null && PathUtils.isSubdirectory(PathUtils.joinPath(mainRoot, "Android/data"), file.getParent())) {
					visibleDataPaths.add(file.getParent().substring(mainRoot.length()));
				}
			}
			return files;
		} catch (RuntimeException e) {
			return null;
		} finally {
			StreamUtils.closeQuietly(cursor);
		}
	}

	/** Collects the files below dir, leaving out hidden folders and Android/. */
	private void walk(File dir, List<File> out, int depth) {
		// Stops past 32 levels, and as soon as the scan is cancelled, keeping whatever has been
		// collected so far.
		if (depth > 32 || isCancelled()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			// The dot check comes before the directory check, so hidden files are left out as well
			// as hidden folders.
			if (child.getName().startsWith(".")) {
				continue;
			}
			if (child.isDirectory()) {
				// Only the top-level Android folder is skipped; folders named Android deeper down
				// are walked.
				if (depth == 0 && "Android".equals(child.getName())) {
					continue;
				}
				walk(child, out, depth + 1);
			} else {
				out.add(child);
			}
		}
	}

	@Override
	protected void onPostExecute(HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, ScanResult> totals) {
		List<ScanCallback> list;
		synchronized (callbacks) {
			// The list is copied under the lock and the callbacks run outside it, so a callback
			// that starts a new scan cannot deadlock on it.
			list = new ArrayList<ScanCallback>(callbacks);
		}
		for (ScanCallback callback : list) {
			callback.onScanResult(totals);
			callback.onScanFinished(mediaExists);
		}
	}

	@Override
	protected void onCancelled(HashMap<com.velvatra.esfile.fileexplorer.StorageLocation, ScanResult> totals) {
		List<ScanCallback> list;
		synchronized (callbacks) {
			list = new ArrayList<ScanCallback>(callbacks);
		}
		for (ScanCallback callback : list) {
			callback.onScanFinished(false);
		}
	}
}
