package com.velvatra.esfile.fileexplorer.remote;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.listener.SearchResultListener;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * The one entry to a location's file helper. Users acquire it before work and release it after;
 * when the last user releases a remote source, its connection is closed in the background.
 */
public class FileSource {
	private final Context context;
	private final FileHelperBase fileHelper;
	private int useCount = 0;
	private volatile boolean aborted = false;

	public FileSource(Context context, FileHelperBase fileHelper) {
		this.context = context;
		this.fileHelper = fileHelper;
	}

	public synchronized void acquire() {
		useCount++;
	}

	public synchronized void release() {
		if (useCount > 0) {
			useCount--;
		}
		if (useCount == 0 && !fileHelper.isLocal() && fileHelper.isConnected()) {
			new FileHelperBase.CloseIfConnectedTask(fileHelper).execute();
		}
	}

	public synchronized int getUseCount() {
		return useCount;
	}

	public FileHelperBase getFileHelper() {
		return fileHelper;
	}

	public Context getContext() {
		return context;
	}

	/** The location type. */
	public com.velvatra.esfile.fileexplorer.StorageLocation getLocation() {
		return fileHelper.getStorageType();
	}

	public StorageLocation getStorageLocation() {
		return fileHelper.getStorageLocation();
	}

	public int getStorageIndex() {
		return fileHelper.getStorageIndex();
	}

	public String getRootPath() {
		return fileHelper.getRootPath();
	}

	/**
	 * The path under which the app's HTTP server serves path of this source:
	 * "/&lt;location label&gt;/&lt;index&gt;&lt;path&gt;" (FileServeHandler looks the label up).
	 */
	public String toServerPath(String path) throws FileSystemException {
		if (path == null) {
			throw new FileSystemException("no path");
		}
		return "/" + getLocation().getName() + "/" + getStorageIndex() + path;
	}

	public boolean isLocal() {
		return fileHelper.isLocal();
	}

	public boolean isReadOnly() {
		return fileHelper.isReadOnly();
	}

	public boolean isConnected() {
		return fileHelper.isConnected();
	}

	/**
	 * Signs in where the location needs it; the callback (may be null) hears the outcome.
	 */
	public void connect(FileSystem.Callback callback) {
		fileHelper.requestAccess(null, null, callback);
	}

	public void disconnect() {
		fileHelper.disconnect();
	}

	/** Makes the running listings and searches of this source stop. */
	public void abort() {
		aborted = true;
	}

	public void resetAbort() {
		aborted = false;
	}

	public boolean isAborted() {
		return aborted;
	}

	public FileItem getFile(String path) throws FileSystemException {
		return fileHelper.resolvePath(path);
	}

	public FileItem getRootItem() throws FileSystemException {
		return getFile(getRootPath());
	}

	public List<FileItem> listFiles(FileItem dir) throws FileSystemException {
		if (aborted) {
			throw new FileSystemException("aborted");
		}
		return fileHelper.listFiles(dir);
	}

	/**
	 * Creates the folder; with createParents, missing parent folders first. False on failure.
	 */
	public boolean createFolder(FileItem dir, boolean createParents) {
		try {
			if (createParents && !PathUtils.isRoot(dir)) {
				FileItem parent = getFile(dir.getParentPath());
				if (!parent.exists() && !createFolder(parent, true)) {
					return false;
				}
			}
			fileHelper.createDirectory(dir);
			return true;
		} catch (FileSystemException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Creates an empty file. */
	public void createFile(FileItem file) throws FileSystemException {
		try {
			fileHelper.writeFile(file, new SingleUseStreamSource(StreamUtils.emptyStream(), 0),
					file.getName(), 0L, null, false, null, null);
		} catch (UnknownFailureException e) {
			throw new FileSystemException(e.getMessage());
		}
	}

	public void delete(FileItem file) throws FileSystemException {
		fileHelper.deleteFile(file);
	}

	public void deleteRecursively(FileItem file) throws FileSystemException {
		fileHelper.deleteRecursively(file);
	}

	/** Renames or moves within this source. */
	public void moveFile(FileItem source, FileItem target, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
		fileHelper.moveFile(source, target, cancelCheck, progress);
	}

	/**
	 * Moves source to target of targetSource: a direct move within one source, else a copy
	 * followed by deleting the source.
	 */
	public void moveFile(FileItem source, FileSource targetSource, FileItem target,
			boolean append, CancelCheck cancelCheck, OverwritePolicy progress)
			throws FileSystemException, UnknownFailureException {
		if (targetSource.getFileHelper() == fileHelper) {
			fileHelper.moveFile(source, target, cancelCheck, progress);
		} else {
			copyFile(source, targetSource, target, true, append, cancelCheck, progress);
			fileHelper.deleteFile(source);
		}
	}

	/**
	 * Copies the content of source into target of targetSource; keepDate carries the source's
	 * modification time over.
	 */
	public void copyFile(FileItem source, FileSource targetSource, FileItem target,
			boolean keepDate, boolean append, CancelCheck cancelCheck, OverwritePolicy progress)
			throws FileSystemException, UnknownFailureException {
		targetSource.getFileHelper().writeFile(target, fileHelper.getInputSource(source),
				target.getName(), source.getSize(), keepDate ? source.getLastModified() : null,
				append, cancelCheck, progress);
	}

	/**
	 * Copies the entry into a local file, keeping its date; cancelling leaves no partial file.
	 */
	public void download(FileItem file, File target, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
		InputStream in = fileHelper.getInputStream(file, 0L);
		try {
			StreamUtils.copyToFile(in, target, file.getSize(), cancelCheck, progress);
		} catch (UnknownFailureException e) {
			target.delete();
			throw e;
		}
		if (file.getLastModified() > 0) {
			target.setLastModified(file.getLastModified());
		}
	}

	public InputStream openInputStream(FileItem file, long offset) throws FileSystemException {
		return fileHelper.getInputStream(file, offset);
	}

	public void writeFile(FileItem target, InputStreamSource source, String name, long size,
			Long lastModified, boolean append, CancelCheck cancelCheck, OverwritePolicy progress)
			throws FileSystemException, UnknownFailureException {
		fileHelper.writeFile(target, source, name, size, lastModified, append, cancelCheck,
				progress);
	}

	/**
	 * Returns file if nothing exists at its path, else the first free "name (n).ext" beside it.
	 */
	public FileItem getUniqueFile(FileItem file, boolean keepExtension) throws FileSystemException {
		if (!file.exists()) {
			return file;
		}
		String name = file.getName();
		String ext = "";
		if (!file.isDirectory() || keepExtension) {
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				ext = name.substring(dot);
				name = name.substring(0, dot);
			}
		}
		for (int i = 1; ; i++) {
			FileItem candidate = getFile(PathUtils.joinPath(file.getParentPath(),
					name + " (" + i + ")" + ext));
			if (!candidate.exists()) {
				return candidate;
			}
		}
	}

	public boolean usesFileList() {
		return fileHelper.usesFileList();
	}

	public boolean canMoveDirectly(FileItem file) {
		return fileHelper.canMoveDirectly(file);
	}

	public FileStat getStat() throws FileSystemException {
		return fileHelper.getStat();
	}

	public void search(FileItem root, String query, boolean showHidden,
			SearchResultListener listener, CancelCheck cancelCheck) {
		fileHelper.search(root, query, showHidden, listener, cancelCheck);
	}
}
