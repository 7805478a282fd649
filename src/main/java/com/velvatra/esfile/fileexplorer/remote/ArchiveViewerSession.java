/*
 * Shows a zip archive, or one gzip or xz compressed file, as an in-memory tree of FolderNode
 * objects indexed by normalized path, so reads, lists and edits never walk the archive itself.
 * open or openPath records the source and calls load, which rebuilds the index from the zip's
 * entries and maps each unchanged file node to its original entry name in sourceEntries. Edits
 * only change the tree: new content goes to temp files in the cache folder, and deletions or moves
 * relink nodes. saveChanges streams the tree into a new zip, copies it over the source, then
 * reopens it; the synchronized methods share this state.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.NoSpaceException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.task.ZipCharsetDetector;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipUtils;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A zip archive (or a single .gz/.xz file) shown as a folder tree. Changes (new, replaced,
 * deleted, renamed entries) are kept aside until saveChanges writes the archive anew.
 * Archive types: 1 and 2 opened by path, 3 by file descriptor.
 */
public class ArchiveViewerSession extends FileHelperBase {
	/**
	 * Shared by all sessions: maps an archive uri's string form to a number handed out in order of
	 * first request.
	 */
	private static final Map<String, Integer> volumeIds = new HashMap<String, Integer>();

	private Uri archiveUri;
	private int archiveFileType;
	private int fileDescriptor;
	private String archiveName;
	private LocalFileInfo archiveFile;

	private ZipFile zipFile;
	private ParcelFileDescriptor descriptor;
	private final Map<String, FolderNode> nodes = new HashMap<String, FolderNode>();
	private final Map<FolderNode, String> sourceEntries = new IdentityHashMap<FolderNode, String>();
	private boolean modified;
	private int tempCount;
	private boolean loadFailed;

	/** One viewer index per archive uri, the same for the same archive. */
	public static synchronized int volumeIdOf(Uri uri) {
		String key = String.valueOf(uri);
		Integer id = volumeIds.get(key);
		if (id == null) {
			// Numbers start at 1 and grow with the map, so the first archive asked about gets 1
			// and the second gets 2; entries are never removed, so a number is never reused.
			id = volumeIds.size() + 1;
			volumeIds.put(key, id);
		}
		return id;
	}

	/** Opens the archive file (types 1 and 2); an archive already open stays as it is. */
	public synchronized void open(Uri uri, LocalFileInfo item, int type) {
		// A single compressed file has no ZipFile, so being open is judged by the archive name
		// instead; without this check the same gz file would be reloaded on every call.
		if (uri.equals(archiveUri) && zipFileOrSingle()) {
			return;
		}
		close();
		archiveUri = uri;
		archiveFile = item;
		archiveFileType = type;
		archiveName = item.getName();
		load();
	}

	/** Opens the archive through a file descriptor (type 3). */
	public synchronized void openPath(Uri uri, String name, int fd, int type) {
		if (uri.equals(archiveUri) && zipFileOrSingle()) {
			return;
		}
		close();
		archiveUri = uri;
		archiveName = name;
		fileDescriptor = fd;
		archiveFileType = type;
		load();
	}

	private boolean zipFileOrSingle() {
		return zipFile != null || isSingleFile();
	}

	private boolean isSingleFile() {
		return archiveName != null && (GzipUtils.isCompressedFilename(archiveName)
				|| XZUtils.isCompressedFilename(archiveName));
	}

	public Uri getArchiveUri() {
		return archiveUri;
	}

	public int getArchiveFileType() {
		return archiveFileType;
	}

	public int getFileDescriptor() {
		return fileDescriptor;
	}

	public String getArchiveName() {
		return archiveName;
	}

	public synchronized boolean isModified() {
		return modified;
	}

	private InputStream openArchiveStream() throws IOException, FileSystemException {
		if (archiveFileType == 3) {
			// fromFd works on a duplicate of the descriptor, so closing this stream leaves the
			// caller's descriptor open; the duplicate shares the file offset, which earlier reads
			// may have moved, hence the rewind to 0.
			ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(fileDescriptor);
			FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
			in.getChannel().position(0);
			return in;
		}
		if (archiveFile.isOpenable()) {
			return new ParcelFileDescriptor.AutoCloseInputStream(archiveFile.openDescriptor());
		}
		return new FileInputStream(archiveFile.getJavaFile());
	}

	private void load() {
		// Every load starts from an empty index with only the root, and it clears the modified
		// flag, so any pending change is dropped here.
		nodes.clear();
		sourceEntries.clear();
		modified = false;
		loadFailed = false;
		FolderNode root = new FolderNode(this, "/", true, 0, 0, true);
		nodes.put("/", root);
		try {
			if (isSingleFile()) {
				// The single child is named after the file with its compression suffix removed;
				// for example "notes.txt.gz" gives the node "/notes.txt".
				String name = GzipUtils.isCompressedFilename(archiveName)
						? GzipUtils.getUncompressedFilename(archiveName)
						: XZUtils.getUncompressedFilename(archiveName);
				addNode(new FolderNode(this, "/" + name, false, 0, 0, true));
				return;
			}
			if (archiveFileType != 3 && !archiveFile.isOpenable()) {
				File file = archiveFile.getJavaFile();
				// A plain file is opened by path; the character set for entry names is guessed
				// from the file's contents.
				zipFile = new ZipFile(file, ZipCharsetDetector.detect(file).name());
			} else {
				// The descriptor is kept in a field because the ZipFile reads through its channel
				// until close() releases both.
				descriptor = archiveFileType == 3 ? ParcelFileDescriptor.fromFd(fileDescriptor)
						: archiveFile.openDescriptor();
				FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
				FileChannel channel = in.getChannel();
				zipFile = new ZipFile(channel, ZipCharsetDetector.detect(descriptor.getFileDescriptor()).name());
			}
			Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				String path = PathUtils.normalizePath("/" + entry.getName());
				// Names that normalize to the root are skipped, and when two entries normalize to
				// the same path only the first one is kept.
				if ("/".equals(path) || nodes.containsKey(path)) {
					continue;
				}
				FolderNode node = new FolderNode(this, path, entry.isDirectory(),
						entry.isDirectory() ? 0 : Math.max(entry.getSize(), 0), entry.getTime(), true);
				addNode(node);
				if (!entry.isDirectory()) {
					// Only file nodes are mapped to their entry name, which getInputStream and
					// writeEntries later use to find the original data.
					sourceEntries.put(node, entry.getName());
				}
			}
		} catch (IOException e) {
			// A failed load keeps whatever nodes were already added and marks the session
			// read-only through isReadOnly.
			loadFailed = true;
			e.printStackTrace();
		} catch (FileSystemException e) {
			loadFailed = true;
			e.printStackTrace();
		}
	}

	/** Adds the node and the folders above it that the archive does not list. */
	private void addNode(FolderNode node) {
		// Missing parents are created recursively and take the child's time; for example a lone
		// entry "a/b/c.txt" also creates "/a" and "/a/b". The recursion relies on the root always
		// being in the index.
		String parentPath = PathUtils.getParentPath(node.getPath());
		FolderNode parent = nodes.get(parentPath);
		if (parent == null) {
			parent = new FolderNode(this, parentPath, true, 0, node.getLastModified(), true);
			addNode(parent);
		}
		parent.getChildren().add(node);
		nodes.put(node.getPath(), node);
	}

	private void removeNode(FolderNode node) {
		if (node.isDirectory()) {
			// The children list is copied first because unlinkNode removes each child from it
			// during the loop; children go before their parent.
			for (FolderNode child : new ArrayList<FolderNode>(node.getChildren())) {
				removeNode(child);
			}
		}
		unlinkNode(node);
	}

	/** Takes the node alone out of its parent, the index and the source entries. */
	private void unlinkNode(FolderNode node) {
		FolderNode parent = nodes.get(PathUtils.getParentPath(node.getPath()));
		if (parent != null) {
			parent.getChildren().remove(node);
		}
		nodes.remove(node.getPath());
		sourceEntries.remove(node);
		// References held elsewhere to the removed node then report that it no longer exists.
		node.setExists(false);
	}

	private void close() {
		if (zipFile != null) {
			ZipFile.closeQuietly(zipFile);
			zipFile = null;
		}
		StreamUtils.closeQuietly(descriptor);
		descriptor = null;
	}

	@Override
	public boolean isReadOnly() {
		// A compressed single file and an archive that failed to load accept no edits.
		return isSingleFile() || loadFailed;
	}

	@Override
	public synchronized FileItem resolvePath(String path) {
		path = PathUtils.normalizePath(path);
		FolderNode node = nodes.get(path);
		if (node != null) {
			return node;
		}
		// A path not in the tree gets a new placeholder that does not exist and is not added to
		// the index.
		return new FolderNode(this, path, false, 0, 0, false);
	}

	@Override
	public synchronized List<FileItem> listFiles(FileItem dir) throws FileSystemException {
		FolderNode node = nodes.get(dir.getPath());
		if (node == null || !node.isDirectory()) {
			throw new FileSystemException("not a folder: " + dir.getPath());
		}
		return new ArrayList<FileItem>(node.getChildren());
	}

	@Override
	public synchronized InputStream getInputStream(FileItem file, long offset) throws FileSystemException {
		FolderNode node = nodes.get(file.getPath());
		if (node == null || node.isDirectory()) {
			throw new FileSystemException("not a file: " + file.getPath());
		}
		try {
			InputStream in;
			// Data is taken in this order: a temp file written by writeFile, then the whole
			// decompressed single file, then the original zip entry.
			if (node.getContent() != null) {
				in = new FileInputStream(node.getContent());
			} else if (isSingleFile()) {
				InputStream raw = openArchiveStream();
				in = GzipUtils.isCompressedFilename(archiveName) ? new GzipCompressorInputStream(raw)
						: new XZCompressorInputStream(raw);
			} else {
				ZipArchiveEntry entry = zipFile.getEntry(sourceEntries.get(node));
				if (entry == null) {
					throw new FileSystemException("entry missing: " + file.getPath());
				}
				in = zipFile.getInputStream(entry);
			}
			// skip may move fewer bytes than asked, so it is repeated; for an offset of 100 it
			// might skip 60 and then 40. A skip of 0 or less ends the loop, so an offset past the
			// end leaves the stream at its end.
			long skipped = 0;
			while (skipped < offset) {
				long n = in.skip(offset - skipped);
				if (n <= 0) {
					break;
				}
				skipped += n;
			}
			return in;
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

	private synchronized File newTempFile() {
		File dir = new File(getContext().getCacheDir(), "archive_" + getStorageIndex());
		dir.mkdirs();
		// The counter is never reset, not even by load, so each temp file of the session gets its
		// own name: entry0, entry1 and so on.
		return new File(dir, "entry" + (tempCount++));
	}

	@Override
	public void writeFile(FileItem target, InputStreamSource source, String name, long size,
			Long lastModified, boolean append, CancelCheck cancelCheck, OverwritePolicy progress)
			throws FileSystemException, UnknownFailureException {
		if (isReadOnly()) {
			throw new FileSystemException("read only archive");
		}
		File temp = newTempFile();
		// The copy runs before taking the lock so a long transfer does not block other calls on
		// this session.
		StreamUtils.copyToFile(source.openStream(), temp, size, cancelCheck, progress);
		synchronized (this) {
			FolderNode node = nodes.get(target.getPath());
			if (node == null) {
				node = new FolderNode(this, target.getPath(), false, 0, 0, true);
				addNode(node);
			}
			node.setContent(temp, lastModified != null && lastModified > 0 ? lastModified
					: System.currentTimeMillis());
			// Dropping the source entry makes the node read from its temp file from now on, both
			// when opened and when saved.
			sourceEntries.remove(node);
			modified = true;
		}
	}

	@Override
	public synchronized void createDirectory(FileItem dir) throws FileSystemException {
		// Creating a path that already exists, as a file or a folder, fails.
		if (isReadOnly() || nodes.containsKey(dir.getPath())) {
			throw new FileSystemException("cannot create " + dir.getPath());
		}
		addNode(new FolderNode(this, dir.getPath(), true, 0, System.currentTimeMillis(), true));
		modified = true;
	}

	@Override
	public synchronized void deleteFile(FileItem file) throws FileSystemException {
		FolderNode node = nodes.get(file.getPath());
		if (isReadOnly() || node == null || "/".equals(node.getPath())) {
			throw new FileSystemException("cannot delete " + file.getPath());
		}
		removeNode(node);
		modified = true;
	}

	/** Renames or moves an entry (with its subtree) to the path of target. */
	@Override
	public synchronized void moveFile(FileItem source, FileItem target, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException {
		FolderNode node = nodes.get(source.getPath());
		// The target path must be free; moving onto any existing node fails.
		if (isReadOnly() || node == null || nodes.containsKey(target.getPath())) {
			throw new FileSystemException("cannot move " + source.getPath());
		}
		moveNode(node, target.getPath());
		modified = true;
	}

	private void moveNode(FolderNode node, String newPath) {
		// A new node is built at newPath rather than changing the old one; its temp content and
		// source entry are carried over so its data stays reachable.
		FolderNode moved = new FolderNode(this, newPath, node.isDirectory(), node.getSize(),
				node.getLastModified(), true);
		if (node.getContent() != null) {
			moved.setContent(node.getContent(), node.getLastModified());
		}
		String entry = sourceEntries.get(node);
		// Children are taken before unlinking, and the moved folder is added before them, so each
		// child's addNode finds its new parent already in the index.
		List<FolderNode> children = node.isDirectory()
				? new ArrayList<FolderNode>(node.getChildren()) : null;
		unlinkNode(node);
		addNode(moved);
		if (entry != null) {
			sourceEntries.put(moved, entry);
		}
		if (children != null) {
			for (FolderNode child : children) {
				moveNode(child, PathUtils.joinPath(newPath, child.getName()));
			}
		}
	}

	/**
	 * Writes the archive anew with the changes and replaces the original (nothing to do when
	 * unchanged); a full disk throws NoSpaceException.
	 */
	public synchronized boolean saveChanges() throws FileSystemException {
		// With no pending change the archive is left untouched and the call succeeds at once.
		if (!modified) {
			return true;
		}
		File out = new File(getContext().getCacheDir(), "archive_" + getStorageIndex() + ".zip");
		ZipArchiveOutputStream zos = null;
		try {
			zos = new ZipArchiveOutputStream(out);
			writeEntries(zos, nodes.get("/"));
			zos.finish();
			zos.close();
			// Setting zos to null after close keeps the finally block from closing it a second
			// time.
			zos = null;
			// Unchanged entries are read from the open zipFile while writing, so closing and
			// reloading must wait until the new archive is written and copied.
			replaceArchive(out);
		} catch (IOException e) {
			// A full disk is recognized by the ENOSPC text in the exception message; other I/O
			// errors become FileSystemException.
			if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
				throw new NoSpaceException(e);
			}
			throw new FileSystemException(e);
		} finally {
			StreamUtils.closeQuietly(zos);
			// The temp zip is deleted whether the save worked or not.
			out.delete();
		}
		close();
		// Reloading rebuilds the index from the saved archive and clears the modified flag.
		load();
		return true;
	}

	private void writeEntries(ZipArchiveOutputStream zos, FolderNode dir) throws IOException {
		for (FolderNode node : dir.getChildren()) {
			// Entries are written depth first, each folder before its contents, in the order of
			// the tree's child lists.
			ZipArchiveEntry entry = new ZipArchiveEntry(node.getEntryPath());
			if (node.getLastModified() > 0) {
				entry.setTime(node.getLastModified());
			}
			zos.putArchiveEntry(entry);
			if (!node.isDirectory()) {
				InputStream in = node.getContent() != null ? new FileInputStream(node.getContent())
						: zipFile.getInputStream(zipFile.getEntry(sourceEntries.get(node)));
				try {
					byte[] buffer = new byte[64 * 1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						zos.write(buffer, 0, read);
					}
				} finally {
					in.close();
				}
			}
			zos.closeArchiveEntry();
			if (node.isDirectory()) {
				writeEntries(zos, node);
			}
		}
	}

	private void replaceArchive(File newArchive) throws IOException, FileSystemException {
		OutputStream out;
		if (archiveFileType != 3 && !archiveFile.isOpenable()) {
			out = new FileOutputStream(archiveFile.getJavaFile());
		} else {
			ParcelFileDescriptor pfd = archiveFileType == 3 ? ParcelFileDescriptor.fromFd(fileDescriptor)
					: archiveFile.openDescriptor();
			FileOutputStream fos = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
			// Truncating to 0 first means a new archive shorter than the old one leaves none of
			// the old bytes at the end.
			fos.getChannel().truncate(0);
			fos.getChannel().position(0);
			out = fos;
		}
		InputStream in = new FileInputStream(newArchive);
		try {
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	@Override
	public void disconnect() {
		synchronized (this) {
			// A session with unsaved changes keeps its archive and tree open so those changes can
			// still be saved.
			if (!modified) {
				close();
				archiveUri = null;
			}
		}
	}
}
