/*
 * Declares the operations the explorer needs from a file backend: connection state and access
 * requests, turning paths into FileItem values, listing and querying items, reading content as
 * streams, and deleting, copying, moving and writing files. Access requests report their outcome
 * through the nested Callback rather than a return value. Copy, move and write each take a
 * CancelCheck and an OverwritePolicy.
 */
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

public interface FileSystem {

	public void disconnect();

	/**
	 * Returns nothing, so the caller learns the outcome only through the listener's onResult or
	 * onCancelled.
	 */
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
	 * Unlike getInputStream, this takes a raw path with offset and length as strings, and fails
	 * with IOException rather than FileSystemException.
	 */
	public InputStream openStream(String path, String offset, String length)
			throws IOException;
			
	public boolean isConnected();		

	/**
	 * Returns an int as a Comparator does, so callers can order names by this backend's rules.
	 */
	public int compareNames(String name1, String name2);

	public void deleteFile(FileItem file) throws FileSystemException;

	public void deleteRecursively(FileItem file) throws FileSystemException;

	/**
	 * The copy destination is a folder, passed as targetFolder.
	 */
	public void copyFile(FileItem source, FileItem targetFolder, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException,
			UnknownFailureException;

	public InputStream getInputStream(FileItem file, long offset)
			throws FileSystemException;

	/**
	 * Size is a primitive long but lastModified a nullable Long, so a caller may leave the date
	 * unset.
	 */
	public void writeFile(FileItem target, InputStreamSource source, String name,
			long size, Long lastModified, boolean append, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException,
			UnknownFailureException;

	public void moveFile(FileItem source, FileItem target, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException,
			UnknownFailureException;

	public String getMediaPath(FileItem file);	

	/**
	 * Listener for requestAccess: onResult carries an outcome flag with an untyped key, and
	 * cancellation comes separately through onCancelled.
	 */
	public interface Callback {
		public void onResult(boolean result, Object key);
		public void onCancelled();
	}

}
