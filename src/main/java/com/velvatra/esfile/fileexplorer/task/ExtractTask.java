/*
 * Extracts a ZIP, GZ or XZ archive into a destination folder of a FileSource by chaining
 * background tasks whose callbacks run on the main thread. onLaunch starts ArchiveOpenTask, which
 * makes sure the destination is a folder, opens the archive and, for ZIP, queues the entries to
 * extract. Its onPostExecute calls proceedToNext, which runs one EntryExtractTask per queued
 * entry, or a single one for GZ and XZ. An entry that meets an existing target opens
 * OverwriteDialog, and the user's choice re-runs that entry with a conflict action. ZIP runs
 * finish with DateApplyTask, onConclude sets the outcome from the counts, and onComplete releases
 * the source and closes the streams and descriptor.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.dialog.OverwriteDialog;
import com.velvatra.esfile.fileexplorer.errors.EncryptionException;
import com.velvatra.esfile.fileexplorer.errors.ErrorClassifier;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.remote.BaseFileProvider;
import com.velvatra.esfile.fileexplorer.remote.CachedFileEntry;
import com.velvatra.esfile.fileexplorer.remote.FileHelperBase;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.FolderNode;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.remote.SingleUseStreamSource;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;

import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;
import org.apache.commons.compress.compressors.gzip.GzipUtils;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.zip.ZipException;

/**
 * Extracts a ZIP archive entry by entry, or a GZ or XZ archive as one output file. onLaunch opens
 * the archive in the background, proceedToNext then runs one EntryExtractTask at a time, and ZIP
 * runs end with DateApplyTask.
 */
public class ExtractTask extends FileOperation {
	/**
	 * Set once the single GZ or XZ output has been started, so the next proceedToNext call
	 * concludes instead of starting it again.
	 */
	private boolean started = false;

	private String destDir;
	private ZipFile zipFile;

	private FileSource source;
	private CachedFileEntry archiveFile;
	private BackgroundTask<Void, Void, Boolean> openTask;
	private BackgroundTask<Void, Void, Integer> entryTask;
	/**
	 * Folders created for ZIP directory entries, each paired with its entry time; DateApplyTask
	 * reads this list after the last entry.
	 */
	private List<Map.Entry<FileItem, Long>> dateEntries = new ArrayList<>();

	private String archiveName;
	/**
	 * Normalized destination of the entry about to run; null marks a ZIP path rejected by
	 * isInsideDir, and the entry task then fails without touching the file system.
	 */
	private String entryPath;

	/**
	 * Written by the background entry task and read on the main thread by the dialog and
	 * getTargetPath, so it holds the last entry that was processed.
	 */
	private FileItem targetItem;

	/**
	 * Filled by collectArchiveEntries during the open task and polled one entry at a time by
	 * proceedToNext.
	 */
	private Queue<ZipArchiveEntry> pendingEntries;
	private List<FileItem> selectedItems;

	/**
	 * The user's last dialog choice; while applyToAll is set, later ZIP entries start with this
	 * action instead of NORMAL, so no further dialog appears for them.
	 */
	private ConflictAction conflictAction;
	private boolean applyToAll;
	/**
	 * Decompressing stream for GZ and XZ; extractFromStream sets it to null after closing it, so
	 * onComplete closes it only when no extraction ran.
	 */
	private CompressorInputStream archiveStream;
	private long archiveSize;
	private ParcelFileDescriptor descriptor;
	private ArchiveTaskBuilder.ArchiveType archiveType;
	/**
	 * True only when the ZipFile was opened from a java File; a descriptor-backed ZipFile is left
	 * to fileStream and descriptor, which onComplete closes.
	 */
	private boolean ownsZipFile;
	private Closeable fileStream;

	public ExtractTask(Command.Callback callback, ArchiveTaskBuilder.ArchiveType archiveType, String archiveName,
			ParcelFileDescriptor descriptor, CachedFileEntry archiveFile, FileSource
					source, String destDir, List<FileItem> selectedItems) {
		super(callback);
		this.source = source;
		this.selectedItems = selectedItems;

		this.destDir = destDir;
		this.archiveFile = archiveFile;
		this.descriptor = descriptor;

		// Paired with source.release in onComplete.
		source.acquire();
		this.archiveName = archiveName;
		this.archiveType = archiveType;

		addItem(this.source.getStorageLocation());
	}

	private class ArchiveOpenTask extends BackgroundTask<Void, Void, Boolean> {

		public ArchiveOpenTask() {
			super(TaskPriority.NORMAL);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// A missing destination is created; an existing non-folder or a failed creation
				// sets error code 140 and ends the run through conclude.
				FileItem targetDir = source.getFile(destDir);
				if (!targetDir.exists()) {
					if (!source.createFolder(targetDir, false)) {
						setErrorCode(140);
						return false;
					}
				} else {
					if (!targetDir.isDirectory()) {
						setErrorCode(140);
						return false;
					}
				}
			} catch (FileSystemException e) {
				handleException(e);
				return false;
			}
			switch (archiveType) {
			case ZIP:
				return openArchive();
			case GZ:
			case XZ:
				return openStreamArchive();
			default:
				AssertHelper.fail();
				return false;
			}
		}

		/**
		 * The input comes from the given descriptor, from a descriptor opened on archiveFile, or
		 * from the local java file, in that order; any exception yields false.
		 */
		private boolean openStreamArchive() {
			InputStream fis = null;
			try {
				if (descriptor != null) {
					fis = new FileInputStream(descriptor.getFileDescriptor());
				} else {
					if (archiveFile != null && archiveFile.isOpenable()) {
						try {
							descriptor = archiveFile.openDescriptor();
							if (descriptor == null) {
								return false;
							}
							fis = new FileInputStream(descriptor.getFileDescriptor());
						} catch (FileSystemException e) {
							return false;
						}
					} else if (archiveFile instanceof LocalFileInfo) {
						LocalFileInfo localArchive = (LocalFileInfo) archiveFile;
						fis = new FileInputStream(localArchive.getJavaFile());
						// Only this branch records the stream for onComplete; the descriptor
						// branches leave the descriptor field to be closed there.
						fileStream = fis;
					} else {
						return false;
					}
				}
				FileChannel channel = ((FileInputStream) fis).getChannel();
				// The compressed file size is the whole byte total, and the output counts as one
				// file.
				archiveSize = channel.size();
				// the stream stays open; it is read during the extraction
				if (archiveType == ArchiveTaskBuilder.ArchiveType.GZ) {
					archiveStream = new GzipCompressorInputStream(fis);
				} else if (archiveType == ArchiveTaskBuilder.ArchiveType.XZ) {
					archiveStream = new XZCompressorInputStream(fis);
				} else {
					AssertHelper.fail();
				}
				getProgress().addTotalBytes(archiveSize);
				getProgress().addFiles(1);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Exceptions while opening are printed and swallowed; the zipFile null check below turns
		 * them into a failed open.
		 */
		private boolean openArchive() {
			try {
				if (descriptor == null) {
					if (archiveFile != null && archiveFile.isOpenable()) {
						try {
							descriptor = archiveFile.openDescriptor();
							if (descriptor == null) {
								return false;
							}
							openZipFromDescriptor(descriptor);
						} catch (FileSystemException e) {
							return false;
						}
					} else if (archiveFile instanceof LocalFileInfo) {
						LocalFileInfo localArchive = (LocalFileInfo) archiveFile;
						File file = localArchive.getJavaFile();
						// The detected charset is the encoding ZipFile uses for entry names.
						Charset charset = ZipCharsetDetector.detect(file);
						archiveSize = file.length();
						zipFile = new ZipFile(file, charset.name());
						ownsZipFile = true;
					} else {
						AssertHelper.fail();
						return false;
					}
				} else {
					openZipFromDescriptor(descriptor);
				}
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			if (zipFile == null) {
				return false;
			}
			try {
				// This task is the cancel check, so cancelling the open stops queueing by throwing
				// UnknownFailureException.
				collectArchiveEntries(zipFile, this);
			} catch (UnknownFailureException e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onCancelled(Boolean result) {
			notifyResult();
		}

		/**
		 * ZipFile reads through the channel, so the stream must stay open; ownsZipFile is false
		 * because fileStream and the descriptor are what onComplete closes.
		 */
		private void openZipFromDescriptor(ParcelFileDescriptor pfd) throws IOException {
			Charset sjis = ZipCharsetDetector.detect(pfd.getFileDescriptor());
			FileInputStream fin = new FileInputStream(pfd.getFileDescriptor());
			fileStream = fin;
			FileChannel channel = fin.getChannel();
			archiveSize = channel.size();
			zipFile = new ZipFile(channel, sjis.name());
			ownsZipFile = false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Entries start only after the archive opened. A failed open goes straight to conclude
				// to settle the result.
				ExtractTask.this.start();
				proceedToNext();
			} else {
				conclude();
			}
		}
	}

	/**
	 * Returns 0 once result holds the outcome, 1 when a file already exists and the conflict is
	 * NORMAL, and 2 when an entry and an existing item differ in being a folder; for GZ and XZ the
	 * entry is null.
	 */
	private class EntryExtractTask extends BackgroundTask<Void, Void, Integer> {

		ZipArchiveEntry entry;
		String entryName;
		ConflictAction conflict;
		boolean directory;
		private OperationStats.Result result;

		EntryExtractTask(String entryName, ZipArchiveEntry ze, ConflictAction conflict) {
			super(TaskPriority.NORMAL);
			this.entry = ze;
			this.conflict = conflict;
			if (ze != null) {
				directory = ze.isDirectory();
			} else {
				directory = false;
			}
			this.entryName = entryName;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// A null path means isInsideDir rejected the entry, which then counts as a failure.
			if (entryPath == null) {
				result = OperationStats.Result.FAILURE;
				return 0;
			}
			try {
				targetItem = source.getFile(entryPath);
			} catch (FileSystemException e) {
				e.printStackTrace();
				targetItem = null;
			}
			if (targetItem == null) {
				result = OperationStats.Result.FAILURE;
				return 0;
			}
			notifyProgress(true);
			switch (archiveType) {
			case ZIP:
				if (entry == null) {
					AssertHelper.fail();
					result = OperationStats.Result.FAILURE;
					return 0;
				}
				break;
			case GZ:
			case XZ:
				if (archiveStream == null) {
					AssertHelper.fail();
					result = OperationStats.Result.FAILURE;
					return 0;
				}
				break;
			default:
				AssertHelper.fail();
				break;
			}
			try {
				// Proceeds when the parent is null, already exists or createFolder with true
				// succeeds; otherwise the entry fails.
				FileItem targetParent = source.getFile(targetItem.getParentPath());
				if (targetParent == null || targetParent.exists() || source.createFolder(targetParent, true)) {
				} else {
					result = OperationStats.Result.FAILURE;
					return 0;
				}
			} catch (FileSystemException e) {
				result = OperationStats.Result.FAILURE;
				return 0;
			}
			// An existing folder counts as success, an existing file returns 2, and a new folder
			// is recorded with its entry time for DateApplyTask.
			if (directory) {
				if (targetItem.exists()) {
					if (targetItem.isDirectory()) {
						result = OperationStats.Result.SUCCESS;
					} else {
						return 2;
					}
				} else {
					if (source.createFolder(targetItem, false)) {
						dateEntries.add(new AbstractMap.SimpleEntry<FileItem, Long>(targetItem, entry.getTime()));
						result = OperationStats.Result.SUCCESS;
					} else {
						result = OperationStats.Result.FAILURE;
					}
				}
			} else {
				try {
					if (targetItem.exists()) {
						if (targetItem.isDirectory()) {
							return 2;
						} else {
							// RENAME writes to a unique name, OVERWRITE deletes first and fetches
							// the item again, SKIP counts as skipped, and NORMAL returns 1 so the
							// user decides.
							switch (conflict) {
							case RENAME: {
								targetItem = source.getUniqueFile(targetItem, false);
							}
							break;
							case OVERWRITE: {
								try {
									source.delete(targetItem);
									targetItem = source.getFile(targetItem.getPath());
								} catch (FileSystemException e) {
									result = OperationStats.Result.FAILURE;
									return 0;
								}
							}
							break;
							case SKIP: {
								result = OperationStats.Result.SKIPPED;
								return 0;
							}
							case CANCEL: {
								execute();
								result = OperationStats.Result.SKIPPED;
								return 0;
							}
							case NORMAL:
								return 1;
							}
						}
					}

					extractEntry(targetItem, new ProgressListener());
					result = OperationStats.Result.SUCCESS;
				} catch (UnknownFailureException e) {
					try {
						source.delete(targetItem);
					} catch (FileSystemException ex) {
					}
					result = OperationStats.Result.FAILURE;
				} catch (FileSystemException e) {
					// Every file-system error is handled; all but EncryptionException are also
					// sent as a severe report.
					handleException(e);
					if (!(e instanceof EncryptionException)) {
						ErrorReport er = Reporter.newReport();
						er.markSevere();
						er.setTitle("EXERR:");
						er.setException(e);
						er.send();
					}
					e.printStackTrace();
					result = OperationStats.Result.FAILURE;
				}
			}
			return 0;
		}

		private void extractEntry(FileItem targetItem, OverwritePolicy callback) throws FileSystemException, UnknownFailureException {
			switch (archiveType) {
			case GZ:
			case XZ:
				extractFromStream(targetItem, callback);
				break;
			case ZIP:
				extractFromZip(targetItem, callback);
				break;
			default:
				AssertHelper.fail();
				break;
			}
		}

		/**
		 * A gzip modification time is passed on only when it is positive, and -1 marks the length
		 * as unknown.
		 */
		private void extractFromStream(FileItem targetItem, OverwritePolicy callback) throws FileSystemException, UnknownFailureException {
			InputStream is = null;
			try {
				Long time = null;
				if (archiveStream instanceof GzipCompressorInputStream) {
					GzipParameters metadata = ((GzipCompressorInputStream) archiveStream).getMetaData();
					if (metadata != null && metadata.getModificationTime() > 0) {
						time = metadata.getModificationTime();
					}
				}
				is = archiveStream;
				source.writeFile(targetItem, new SingleUseStreamSource(is, -1), targetItem.getName(), -1, time, false, this, callback);
			} catch (RuntimeException e) {
				ErrorReport er = Reporter.newReport();
				er.markSevere();
				er.setTitle("Uncompressor runtime error");
				er.setException(e);
				er.send();
				throw new FileSystemException(e);
			} finally {
				// The stream is closed after the write whether it succeeded or not; clearing the
				// field keeps onComplete from closing it again.
				if (is != null) {
					try {
						is.close();
						archiveStream = null;
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Each entry gets its own input stream from the ZipFile, closed in finally; IOExceptions
		 * go through ErrorClassifier and the other listed errors are reported and wrapped.
		 */
		private void extractFromZip(FileItem targetItem, OverwritePolicy callback) throws FileSystemException, UnknownFailureException {
			InputStream is = null;
			ZipArchiveEntry ze = entry;
			try {
				try {
					is = zipFile.getInputStream(ze);
					long s = ze.getSize();
					if (s == -1) {
						s = -1;
					}
					source.writeFile(targetItem, new SingleUseStreamSource(is, s), targetItem.getName(), s, ze.getTime(), false, this, callback);
				} catch (IllegalStateException e) {
					ErrorReport er = Reporter.newReport();
					er.setTitle("EXWRITE:");
					er.setDetail(e.getMessage() + ":" + getResult().name() + ":" + (pendingEntries == null));
					er.send();
					throw new FileSystemException(e);
				} catch (IOException e) {
					throw ErrorClassifier.mapError("extract write error", e);
				} catch (ArrayIndexOutOfBoundsException e) {
					ErrorReport er = Reporter.newReport();
					er.setTitle("EOWF:");
					er.setDetail(ze.getSize() + ":" + ze.getName());
					er.send();
					throw new FileSystemException(e);
				}

			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

		@Override
		protected void onCancelled(Integer result) {
			notifyResult();
		}

		/**
		 * Code 0 adds the result and any failed name, then error code 10 ends the run while other
		 * codes move to the next entry; codes 1 and 2 wait for the dialog, which continues the
		 * run.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case 0:
				getProgress().addResult(this.result, 1);
				if (this.result == OperationStats.Result.FAILURE) {
					if (!TextUtils.isEmpty(entryName)) {
						getProgress().addFailedPath(entryName);
					}
				}
				notifyProgress(true);
				if (getErrorCode() == 10) {
					conclude();
				} else {
					proceedToNext();
				}
				break;
			case 1:
			case 2:
				showConflictDialog(entryName, entry, result);
				break;

			}
		}
	}

	/**
	 * The output name comes from the archive name, for example "notes.txt.gz" becomes "notes.txt";
	 * the whole compressed size is ticked up front.
	 */
	private void startSingleStream() {
		String name;
		switch (archiveType) {
		case GZ:
			name = GzipUtils.getUncompressedFilename(archiveName);
			break;
		case XZ:
			name = XZUtils.getUncompressedFilename(archiveName);
			break;
		default:
			AssertHelper.fail();
			name = XZUtils.getUncompressedFilename(archiveName);
			break;
		}
		entryPath = PathUtils.normalizePath(PathUtils.concatRelativePath(destDir,
				name));
		getProgress().onTick(archiveSize);
		entryTask = newSingleFileTask(ConflictAction.NORMAL);
		entryTask.execute();
	}

	/**
	 * The entry name is joined to destDir and normalized; if that gives "/sdcard/x" for destDir
	 * "/sdcard/out", isInsideDir returns false and the null path makes the entry fail.
	 */
	private void extractEntry(ZipArchiveEntry entry) {
		entryPath = PathUtils.normalizePath(PathUtils.concatRelativePath(destDir,
				entry.getName()));
		if (entryPath != null && !isInsideDir(destDir, entryPath)) {
			entryPath = null;
		}
		getProgress().onTick(entry.getSize());
		if (applyToAll) {
			entryTask = newEntryTask(entry, conflictAction);
		} else {
			entryTask = newEntryTask(entry, ConflictAction.NORMAL);
		}
		entryTask.execute();
	}

	/**
	 * Only items that FileUtils.isVirtualEntry accepts get a time, and only when the helper is a
	 * BaseFileProvider; other items are left unchanged.
	 */
	private class DateApplyTask extends BackgroundTask<Void, Void, Integer> {

		DateApplyTask() {
			super(TaskPriority.NORMAL);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			for (Map.Entry<FileItem, Long> entry : dateEntries) {
				FileItem file = entry.getKey();
				Long time = entry.getValue();
				if (FileUtils.isVirtualEntry(file)) {
					FileHelperBase fileHelper = source.getFileHelper();
					if (fileHelper instanceof BaseFileProvider) {
						((BaseFileProvider) fileHelper).setLastModified((LocalFileInfo) file, time);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Finishes the run, and onConclude decides the final result.
			conclude();
		}
	}

	/**
	 * Called after the open, after each finished entry and after a skip; ZIP polls until the queue
	 * is empty and then applies dates, while GZ and XZ start once and conclude on the second call.
	 */
	private void proceedToNext() {
		switch (archiveType) {
		case ZIP:
			if (pendingEntries != null && !pendingEntries.isEmpty()) {
				extractEntry(pendingEntries.poll());
			} else {
				new DateApplyTask().execute();
			}
			break;
		case GZ:
		case XZ:
			if (!started) {
				startSingleStream();
				started = true;
			} else {
				conclude();
			}
			break;
		}
	}

	/**
	 * Old and new file details are added only for code 1; a ZIP entry supplies date and size,
	 * while gzip supplies dates only when its time is positive.
	 */
	private void showConflictDialog(final String name, final ZipArchiveEntry entry, int
			errCode) {
		OverwriteDialog dialog = new OverwriteDialog();
		Bundle args = new Bundle();
		args.putString("progressTypeString", getSummary());
		args.putString("fileName", name);
		args.putBoolean("applyToAll", true);
		args.putInt("errCode", errCode);
		if (errCode == 1 && targetItem != null) {
			if (entry != null) {
				args.putLong("new_file_date", entry.getTime());
				args.putLong("new_file_size", entry.getSize());
				args.putLong("old_file_date", targetItem.getLastModified());
				args.putLong("old_file_size", targetItem.getSize());
			} else if (isSingleStreamType()) {
				InputStream is = archiveStream;
				if (is instanceof GzipCompressorInputStream) {
					GzipParameters metadata = ((GzipCompressorInputStream) is).getMetaData();
					if (metadata != null) {
						long time = metadata.getModificationTime();
						if (time > 0) {
							args.putLong("new_file_date", time);
							args.putLong("old_file_date", targetItem.getLastModified());
						}
					}
				}
			}
		}
		dialog.setArguments(args);
		dialog.setChoiceListener(new OverwriteDialog.OverwriteChoiceListener() {
			@Override
			public void choose(ConflictAction action, boolean applyToAll) {
				// Stored before acting, so extractEntry applies the choice to later ZIP entries
				// when applyToAll is set.
				ExtractTask.this.applyToAll = applyToAll;
				ExtractTask.this.conflictAction = action;
				try {
					switch (action) {
					case CANCEL:
						abort();
						break;
					case OVERWRITE:
					case RENAME: {
						switch (archiveType) {
						case ZIP:
							// The same entry runs again, now with the chosen action instead of
							// NORMAL.
							entryTask = newEntryTask(entry, action);
							entryTask.execute();
							break;
						case GZ:
						case XZ:
							entryTask = newSingleFileTask(action);
							entryTask.execute();
							break;
						default:
							AssertHelper.fail();
							break;
						}

					}
						break;
					case SKIP:
						// Counted as skipped, so onConclude can still report success.
						getProgress().addResult(OperationStats.Result.SKIPPED, 1);
						proceedToNext();
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		getCommandService().showDialog(this, dialog);
	}

	/**
	 * For base "/d", "/d/a/b" passes, "/d" equals the root, and "/dx/a" fails the prefix check;
	 * any ".." segment after the prefix fails, and an empty root accepts every path without such a
	 * segment.
	 */
	private static boolean isInsideDir(String base, String path) {
		String root = base == null ? "" : PathUtils.normalizePath(base);
		if (root == null) {
			root = "";
		}
		String prefix = root.isEmpty() || root.endsWith("/") ? root : root + "/";
		if (!path.startsWith(prefix)) {
			return path.equals(root);
		}
		for (String part : path.substring(prefix.length()).split("/")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}

	private EntryExtractTask newEntryTask(ZipArchiveEntry entry, ConflictAction conflictAction) {
		return new EntryExtractTask(entry.getName(), entry, conflictAction);
	}

	private EntryExtractTask newSingleFileTask(ConflictAction conflictAction) {
		// The display name is empty when no path was set.
		String name = entryPath != null ? PathUtils.getFileNameChecked(entryPath) : "";
		return new EntryExtractTask(name, null, conflictAction);
	}

	/**
	 * With selectedItems, each item is walked as a FolderNode; otherwise every entry is queued,
	 * and each queued entry adds its size and one file to the totals.
	 */
	private void collectArchiveEntries(ZipFile zip, CancelCheck cancelCheck) throws
			UnknownFailureException {
		pendingEntries = new LinkedList<ZipArchiveEntry>();
		if (selectedItems != null) {
			for (FileItem item : selectedItems) {
				if (cancelCheck.isCancelled())
					throw new UnknownFailureException();
				collectEntries(zip, pendingEntries, (FolderNode) item);
			}
		} else {
			Enumeration<ZipArchiveEntry>
					entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				if (cancelCheck.isCancelled())
					throw new UnknownFailureException();
				ZipArchiveEntry entry = entries.nextElement();
				pendingEntries.add(entry);
				getProgress().addTotalBytes(entry.getSize());
				getProgress().addFiles(1);
			}
		}
	}

	/**
	 * A node's own entry is queued before its children, so a folder comes before its contents;
	 * children are visited only when the entry exists and is a directory.
	 */
	private void collectEntries(ZipFile zipFile, Queue<ZipArchiveEntry> queue, FolderNode node) {
		if (node == null) {
			return;
		}
		ZipArchiveEntry entry = zipFile.getEntry(node.getEntryPath());
		if (entry != null) {
			queue.add(entry);
			getProgress().addTotalBytes(entry.getSize());
			getProgress().addFiles(1);
		}
		if (entry != null && entry.isDirectory()) {
			List<FolderNode> children = node.getChildren();
			if (children != null) {
				for (FolderNode child : children) {
					collectEntries(zipFile, queue, child);
				}
			}
		}
	}

	@Override
	public String getTitle() {
		return getTargetDisplay();
	}

	@Override
	public String getSummary() {
		return getContext().getString(R.string.progress_extracting);
	}

	/**
	 * The success message uses the success count both to pick the plural form and as a format
	 * argument.
	 */
	@Override
	public String getSourceName() {
		switch (getResult()) {
		case SUCCESS: {
			int count = getProgress().getSuccessCount();
			return getContext().getResources()
					.getQuantityString(R.plurals.msg_extracted_items_plurals, count,
							getProgress().getSuccessCount(),
							destDir);
		}
		case FAILURE:
			return getContext().getResources().getString(R.string.msg_extract_failed,
					archiveName);
		case CANCELLED:
			return getContext().getResources().getString(R.string.cancelled);
		}
		return null;
	}

	@Override
	protected String getTargetName() {
		switch (getResult()) {
		case FAILURE:
			return getErrorText(false);
		}
		return "";
	}

	@Override
	public String getSourcePath() {
		return archiveFile == null ? "" : archiveFile.getPath();
	}

	@Override
	public String getTargetPath() {
		return targetItem == null ? "" : targetItem.getDisplayPath();
	}

	/**
	 * Each task cancelled here sends the result from its onCancelled, so count tracks whether any
	 * such callback will follow.
	 */
	@Override
	protected void onAbort() {
		int count = 0;
		if (isRunning(openTask)) {
			count += 1;
			openTask.cancel();
		}
		if (isRunning(entryTask)) {
			count += 1;
			entryTask.cancel();
		}
		setResult(Command.Outcome.CANCELLED);
		cancel();
		// With no task running, no onCancelled will follow, so the result is sent here.
		if (count == 0) {
			notifyResult();
		}
	}

	@Override
	protected void onConclude() {
		int total = getProgress().getTotalFiles();
		int success = getProgress().getSuccessCount();
		int skipped = getProgress().getSkippedCount();
		if (total != 0 && total == success + skipped) {
			setResult(Command.Outcome.SUCCESS);
		} else {
			setResult(Command.Outcome.FAILURE);
		}
		finish();
		notifyResult();
	}

	@Override
	public void onLaunch() {
		// applyToAll is reset so a choice from an earlier run does not carry over.
		prepare();
		applyToAll = false;
		openTask = new ArchiveOpenTask();
		openTask.execute();
	}

	@Override
	public void onBeforeResult() {
		String resultName = Analytics.AnalyticsUtil.getResultName(getResult());
		Analytics.EventBuilder b = Analytics.getInstance()
				.newEvent("command", "file_extract");
		b.addParam("result", resultName);
		b.addParam("loc", source.getLocation().getName());
		b.setValue(getProgress().getTotalCount());
		b.send();
	}

	@Override
	public void onComplete() {
		// Balances the acquire in the constructor; the ZipFile is closed only when it owns its
		// file, and every close error is ignored.
		source.release();
		applyToAll = false;
		if (pendingEntries != null) {
			pendingEntries = null;
		}
		try {
			if (ownsZipFile && zipFile != null) {
				zipFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (fileStream != null) {
			try {
				fileStream.close();
			} catch (IOException e) {
			}
		}
		if (archiveStream != null) {
			try {
				archiveStream.close();
			} catch (IOException e) {
			}
		}
		if (descriptor != null) {
			try {
				descriptor.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public int getOperationType() {
		return 3;
	}

	private boolean isSingleStreamType() {
		return archiveType == ArchiveTaskBuilder.ArchiveType.GZ || archiveType == ArchiveTaskBuilder.ArchiveType
				.XZ;
	}

}
