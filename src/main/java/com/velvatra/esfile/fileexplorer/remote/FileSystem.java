package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Failures in listing, resolving, deleting and copying arrive as exceptions, while exists,
 * isDirectory and isWritable return plain booleans, so a false from them cannot tell a missing
 * file from a failed check.
 */
public interface FileSystem {

	public void disconnect();

	public void requestAccess(Activity activity, Fragment fragment,
			final Callback listener);

	public FileItem resolvePath(String path) throws FileSystemException;

	public List<FileItem> listFiles(FileItem parent)
			throws FileSystemException;

	public boolean exists(FileItem file);

	public boolean isDirectory(FileItem file);

	public boolean canWrite(FileItem file);

	public boolean isReadOnly();

	/**
	 * Offset and length are strings here, not numbers, so any formatting or parsing falls to
	 * caller and implementation.
	 */
	public InputStream openStream(String path, String offset, String length)
			throws IOException;
			
	public boolean isConnected();		

	public int compareNames(String name1, String name2);

	public void deleteFile(FileItem file) throws FileSystemException;

	public void deleteRecursively(FileItem file) throws FileSystemException;

	public void copyFile(FileItem target, FileItem source2, CancelCheck cancelCheck,
			OverwritePolicy overwrite) throws FileSystemException,
			UnknownFailureException;

	public InputStream getInputStream(FileItem source, long sourceSize)
			throws FileSystemException;

	/**
	 * Size is a primitive long but offset a nullable Long, so a caller may leave the offset unset.
	 */
	public void writeFile(FileItem file, InputStreamSource source, String mimeType,
			long size, Long offset, boolean length, CancelCheck out,
			OverwritePolicy parentFolder) throws FileSystemException,
			UnknownFailureException;

	public void moveFile(FileItem source0, FileItem file, CancelCheck cancelCheck,
			OverwritePolicy overwrite) throws FileSystemException,
			UnknownFailureException;

	public String getMediaPath(FileItem filesize);	

	/**
	 * Listener for requestAccess: onResult carries an outcome flag with an untyped key, and
	 * cancellation comes separately through onCancelled.
	 */
	public interface Callback {
		public void onResult(boolean result, Object key);
		public void onCancelled();
	}

}
