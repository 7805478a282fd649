/*
 * Keeps the document trees the user granted in the "document_trees" preferences, keyed by a
 * location's key plus an optional sub-folder suffix, and turns the local-style paths of entries
 * into Storage Access Framework document ids and uris under such a tree. Each file operation
 * resolves the entry's document uri first (AppItem rows carry their own, LocalFileInfo entries go
 * through their location's tree) and then calls DocumentsContract or the ContentResolver. Provider
 * failures are mapped the same way throughout: SecurityException to RootCauseException,
 * FileNotFoundException to UnspecifiedException, UnsupportedOperationException to
 * ThrowableException. A tree must be saved with saveTreeUri before the paths below it can be
 * resolved.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.activity.ExplorerActivity;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.dialog.DocumentTreeGuideDialog;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.NamedException;
import com.velvatra.esfile.fileexplorer.errors.RootCauseException;
import com.velvatra.esfile.fileexplorer.errors.ThrowableException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.local.LocalManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage Access Framework work: the document trees the user granted per location, and file
 * operations on documents of such a tree, addressed by the local-style path of the entry.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentFileOps {
	private static final String PREFS = "document_trees";

	/**
	 * A null suffix gives the bare location key; a suffix "/DCIM" gives the key followed by
	 * "/DCIM", so the whole volume and each of its sub-folders keep separate entries.
	 */
	private static String treeKey(StorageLocation location, String suffix) {
		return location.getKey() + (suffix == null ? "" : suffix);
	}

	/** The granted tree of the location (or of its sub folder suffix), null if none. */
	public static String getTreeUri(Context context, StorageLocation location, String suffix) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getString(treeKey(location, suffix), null);
	}

	/**
	 * The suffix comes from the tree document id after its colon: "primary:DCIM" is stored under
	 * key + "/DCIM", while "primary:" (colon last) or an id without a colon is stored under the
	 * bare key. getTreeUri and clearTreeUri find it only when given the same suffix.
	 */
	public static void saveTreeUri(Context context, StorageLocation location, Uri treeUri) {
		String suffix = null;
		String treeId = DocumentsContract.getTreeDocumentId(treeUri);
		int colon = treeId.indexOf(':');
		if (colon >= 0 && colon < treeId.length() - 1) {
			suffix = "/" + treeId.substring(colon + 1);
		}
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(treeKey(location, suffix), treeUri.toString()).apply();
	}

	public static void clearTreeUri(Context context, StorageLocation location, String suffix) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.remove(treeKey(location, suffix)).apply();
	}

	/** Whether a stored tree exists and the app still holds its permission. */
	public static boolean hasTreePermission(Context context, StorageLocation location, String suffix) {
		// A grant only counts when its uri string equals the stored one exactly and it allows
		// writing; a read-only grant gives false.
		String uri = getTreeUri(context, location, suffix);
		if (uri == null) {
			return false;
		}
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
			if (permission.getUri().toString().equals(uri) && permission.isWritePermission()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the guide to the tree picker for the location (its OK starts the picker); false when
	 * the context cannot show it.
	 */
	public static boolean requestStorageAccess(Context context, StorageLocation location, Object unused) {
		// Needs an ExplorerActivity for its fragment manager; the third argument is not read.
		if (!(context instanceof ExplorerActivity)) {
			return false;
		}
		// These keys carry the location's type, index and path to the guide dialog.
		Bundle args = new Bundle();
		args.putSerializable("LOCATION", location.getType());
		args.putInt("LOCATION_KEY", location.getIndex());
		args.putString("TREE_PATH", location.getPath());
		DocumentTreeGuideDialog guide = new DocumentTreeGuideDialog();
		guide.setArguments(args);
		guide.show(((ExplorerActivity) context).getSupportFragmentManager(), "document_tree_guide");
		return true;
	}

	/**
	 * "primary:DCIM/a.jpg" gives main storage's path + "/DCIM/a.jpg"; other volumes resolve by
	 * their id. A document id without a volume is taken below the rootId volume.
	 */
	public static String documentIdToPath(String rootId, String documentId) {
		String volume = rootId;
		String relative = documentId;
		// Example "XYZ:Music": the volume is "XYZ" and the relative part is "Music". Without a
		// colon the whole id is relative to rootId's volume, and "XYZ:" with nothing after the
		// colon gives the volume path itself.
		int colon = documentId.indexOf(':');
		if (colon >= 0) {
			volume = documentId.substring(0, colon);
			relative = documentId.substring(colon + 1);
		}
		String root = volumePath(volume);
		if (TextUtils.isEmpty(relative)) {
			return root;
		}
		return PathUtils.joinPath(root, relative);
	}

	private static String volumePath(String volumeId) {
		// "primary" maps to main storage; otherwise the first known location whose root id matches
		// wins, and an unmatched id falls back to "/storage/" plus the id.
		if ("primary".equals(volumeId)) {
			return StorageLocation.MAIN_LOCATION.getPath();
		}
		for (StorageLocation location : LocalManager.getInstance().getKnownLocations()) {
			if (volumeId != null && volumeId.equals(location.getRootId())) {
				return location.getPath();
			}
		}
		return "/storage/" + volumeId;
	}

	/**
	 * The document uri of path inside the tree granted for location.
	 */
	public static Uri buildDocumentUri(StorageLocation location, Uri treeUri, String path) {
		String rootPath = location.getPath();
		String relative = path;
		// The location's own path is stripped from path unless it is "/". Example: location
		// "/storage/emulated/0" and path "/storage/emulated/0/DCIM/a.jpg" give "DCIM/a.jpg".
		if (rootPath != null && !"/".equals(rootPath) && PathUtils.isSubdirectory(rootPath, path)) {
			relative = path.substring(rootPath.length());
		}
		relative = PathUtils.removeLeadingSeparator(relative == null ? "" : relative);
		String treeId = DocumentsContract.getTreeDocumentId(treeUri);
		String documentId;
		int colon = treeId.indexOf(':');
		// With a volume prefix only that prefix is kept, so the relative part counts from the
		// volume root: tree "primary:DCIM" and "DCIM/a.jpg" give "primary:DCIM/a.jpg". A tree id
		// without a colon has the relative part appended after a "/".
		if (colon >= 0) {
			documentId = treeId.substring(0, colon + 1) + relative;
		} else {
			documentId = relative.length() == 0 ? treeId : treeId + "/" + relative;
		}
		return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
	}

	/** The document uri of a local entry (through its location's tree) or of a document row. */
	public static Uri getDocumentUri(FileItem file) throws FileSystemException {
		if (file instanceof AppItem) {
			return ((AppItem) file).getDocumentUri();
		}
		// Any entry that is not an AppItem is cast to LocalFileInfo, so other FileItem types fail
		// here with a ClassCastException.
		LocalFileInfo local = (LocalFileInfo) file;
		return buildDocumentUri(local.getBaseLocation(), local.getRootUriOrThrow(), local.getPath());
	}

	public static ParcelFileDescriptor openFileDescriptor(Context context, Uri uri, String mode)
			throws FileSystemException {
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, mode);
			// A null descriptor from the resolver becomes a FileSystemException, so callers always
			// get a usable descriptor or an exception.
			if (pfd == null) {
				throw new FileSystemException("no descriptor: " + uri);
			}
			return pfd;
		} catch (FileNotFoundException e) {
			throw new UnspecifiedException(e);
		} catch (SecurityException e) {
			throw new RootCauseException(e);
		}
	}

	/**
	 * The row of a local entry: null when the provider has no such document. A refused
	 * permission throws RootCauseException, a missing document UnspecifiedException, a provider
	 * without the call ThrowableException, other provider failures NamedException.
	 */
	public static DocumentCursorRow queryDocument(Context context, LocalFileInfo file)
			throws FileSystemException {
		return queryRow(context, getDocumentUri(file));
	}

	private static DocumentCursorRow queryRow(Context context, Uri uri) throws FileSystemException {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, DocumentCursorRow.PROJECTION, null, null, null);
			// No cursor, or an empty one, means the provider has no such document; the cursor is
			// still closed in the finally block.
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			return new DocumentCursorRow(cursor);
		} catch (SecurityException e) {
			throw new RootCauseException(e);
		} catch (UnsupportedOperationException e) {
			throw new ThrowableException(e);
		} catch (IllegalArgumentException e) {
			// Some providers report a missing document as an IllegalArgumentException whose
			// message names FileNotFoundException; only that case is treated as a missing entry.
			if (e.getMessage() != null && e.getMessage().contains("FileNotFoundException")) {
				throw new UnspecifiedException(e);
			}
			throw new NamedException(String.valueOf(e.getMessage()));
		} catch (RuntimeException e) {
			throw new NamedException(String.valueOf(e.getMessage()));
		} finally {
			StreamUtils.closeQuietly(cursor);
		}
	}

	/** Entries of a folder read from the provider; null when the provider gives no listing. */
	public static List<FileItem> listFiles(FileHelperBase helper, FileItem dir) throws FileSystemException {
		Uri dirUri = getDocumentUri(dir);
		Uri treeUri = treeOf(dir);
		// The children are queried through the same tree as the folder, by the folder's document
		// id.
		Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
				DocumentsContract.getDocumentId(dirUri));
		Cursor cursor = null;
		try {
			cursor = helper.getContext().getContentResolver().query(childrenUri,
					DocumentCursorRow.PROJECTION, null, null, null);
			if (cursor == null) {
				return null;
			}
			List<FileItem> result = new ArrayList<FileItem>(cursor.getCount());
			while (cursor.moveToNext()) {
				// Children take the folder's kind: under a LocalFileInfo they are built as
				// LocalFileInfo, which requires helper to be a BaseFileProvider, otherwise as
				// AppItem rows under the folder's path.
				if (dir instanceof LocalFileInfo) {
					LocalFileInfo local = (LocalFileInfo) dir;
					result.add(new LocalFileInfo((BaseFileProvider) helper, treeUri,
							local.getBaseLocation(), local.getPath(), cursor));
				} else {
					result.add(new AppItem(helper, dir.getPath(), cursor));
				}
			}
			return result;
		} catch (SecurityException e) {
			throw new RootCauseException(e);
		} catch (IllegalArgumentException e) {
			// Here any IllegalArgumentException is taken as a missing folder, unlike queryRow,
			// which checks the message.
			throw new UnspecifiedException(e);
		} finally {
			StreamUtils.closeQuietly(cursor);
		}
	}

	private static Uri treeOf(FileItem file) throws FileSystemException {
		if (file instanceof AppItem) {
			return ((AppItem) file).getTreeUri();
		}
		return ((LocalFileInfo) file).getRootUriOrThrow();
	}

	private static Uri parentUri(FileItem file) throws FileSystemException {
		FileHelperBase helper = file.getFileHelper();
		// Costs a resolvePath of the parent through the helper before the parent's uri can be
		// built.
		return getDocumentUri(helper.resolvePath(file.getParentPath()));
	}

	/** The document uri when the entry exists (with filesOnly, only for files), else null. */
	public static Uri findDocumentUri(FileHelperBase helper, FileItem file, boolean filesOnly)
			throws FileSystemException {
		Uri uri = getDocumentUri(file);
		DocumentCursorRow row = queryRow(helper.getContext(), uri);
		// With filesOnly a folder at the path counts as absent.
		if (row == null || (filesOnly && row.isDirectory())) {
			return null;
		}
		return uri;
	}

	private static Uri create(Context context, FileItem file, String mimeType) throws FileSystemException {
		try {
			// The new document is named after the entry and created in the folder found by
			// parentUri.
			Uri uri = DocumentsContract.createDocument(context.getContentResolver(),
					parentUri(file), mimeType, file.getName());
			if (uri == null) {
				throw new FileSystemException("create failed: " + file.getPath());
			}
			return uri;
		} catch (FileNotFoundException e) {
			throw new UnspecifiedException(e);
		} catch (SecurityException e) {
			throw new RootCauseException(e);
		}
	}

	public static void createDirectory(Context context, FileItem dir) throws FileSystemException {
		create(context, dir, DocumentsContract.Document.MIME_TYPE_DIR);
	}

	public static void delete(FileHelperBase helper, FileItem file) throws FileSystemException {
		try {
			// A false result from deleteDocument becomes a FileSystemException carrying the
			// entry's path.
			if (!DocumentsContract.deleteDocument(helper.getContext().getContentResolver(),
					getDocumentUri(file))) {
				throw new FileSystemException("delete failed: " + file.getPath());
			}
		} catch (FileNotFoundException e) {
			throw new UnspecifiedException(e);
		} catch (SecurityException e) {
			throw new RootCauseException(e);
		}
	}

	public static InputStream openInputStream(Context context, FileItem file, long offset)
			throws FileSystemException {
		ParcelFileDescriptor pfd = openFileDescriptor(context, getDocumentUri(file), "r");
		// AutoCloseInputStream closes the descriptor when the stream is closed; on a failed seek
		// the stream is closed here so the descriptor is released before throwing.
		FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
		try {
			if (offset > 0) {
				in.getChannel().position(offset);
			}
		} catch (IOException e) {
			StreamUtils.closeQuietly(in);
			throw new FileSystemException(e);
		}
		return in;
	}

	/** Creates the document when it does not exist yet; append keeps its content. */
	public static OutputStream openOutputStream(FileHelperBase helper, FileItem file, boolean append)
			throws FileSystemException {
		Context context = helper.getContext();
		Uri uri = findDocumentUri(helper, file, false);
		// A missing document is created first, with the mime type of its extension or
		// "application/octet-stream".
		if (uri == null) {
			uri = create(context, file, FileUtils.getMimeTypeOrDefault(file.getExtension(),
					"application/octet-stream"));
		}
		try {
			// "wa" appends to the existing content, while "wt" truncates it first.
			OutputStream out = context.getContentResolver().openOutputStream(uri, append ? "wa" : "wt");
			if (out == null) {
				throw new FileSystemException("no output stream: " + file.getPath());
			}
			return out;
		} catch (FileNotFoundException e) {
			throw new UnspecifiedException(e);
		} catch (SecurityException e) {
			throw new RootCauseException(e);
		}
	}

	/**
	 * Writes source into the document of target (created when missing). The provider keeps its
	 * own date, so lastModified cannot be applied.
	 */
	public static void writeFile(FileHelperBase helper, FileItem target, InputStreamSource source,
			long size, Long lastModified, boolean append, CancelCheck cancelCheck,
			OverwritePolicy progress) throws FileSystemException, UnknownFailureException {
		OutputStream out = openOutputStream(helper, target, false);
		InputStream in = null;
		try {
			in = source.openStream();
			StreamUtils.copyStream(in, out, size, cancelCheck, progress);
			// Closing here lets a failed flush surface as a FileSystemException; out is then set
			// to null so the finally block does not close it a second time.
			out.close();
			out = null;
		} catch (IOException e) {
			throw new FileSystemException(e);
		} finally {
			StreamUtils.closeQuietly(in);
			StreamUtils.closeQuietly(out);
		}
	}

	/** Moves source into the folder target on the same volume. */
	@TargetApi(Build.VERSION_CODES.N)
	public static void moveInVolume(Context context, FileItem source, FileItem target,
			CancelCheck cancelCheck, OverwritePolicy progress) throws FileSystemException {
		moveDocument(context, source, target, cancelCheck, progress);
	}

	@TargetApi(Build.VERSION_CODES.N)
	public static void moveDocument(Context context, FileItem source, FileItem target,
			CancelCheck cancelCheck, OverwritePolicy progress) throws FileSystemException {
		// DocumentsContract.moveDocument needs the source's current parent as well as the target
		// folder, and runs only on Android N and later.
		try {
			Uri moved = DocumentsContract.moveDocument(context.getContentResolver(),
					getDocumentUri(source), parentUri(source), getDocumentUri(target));
			if (moved == null) {
				throw new FileSystemException("move failed: " + source.getPath());
			}
		} catch (FileNotFoundException e) {
			throw new UnspecifiedException(e);
		} catch (SecurityException e) {
			throw new RootCauseException(e);
		} catch (UnsupportedOperationException e) {
			throw new ThrowableException(e);
		}
	}

	/** Copies source into the folder target, then deletes source. */
	public static void copyAndDelete(FileHelperBase helper, FileItem source, FileItem target,
			CancelCheck cancelCheck, OverwritePolicy progress) throws FileSystemException {
		try {
			// The copy is named after the source inside the target folder.
			FileItem copy = helper.resolvePath(PathUtils.joinPath(target.getPath(), source.getName()));
			helper.writeFile(copy, helper.getInputSource(source), source.getName(), source.getSize(),
					source.getLastModified(), false, cancelCheck, progress);
		} catch (UnknownFailureException e) {
			// The source is deleted only after writeFile has returned, so a failed or cancelled
			// copy leaves the source in place.
			throw new FileSystemException("cancelled");
		}
		delete(helper, source);
	}

	/** Total and free bytes of the tree's root, from the provider's roots table. */
	public static FileStat queryRoot(Context context, StorageLocation location, Uri treeUri)
			throws FileSystemException {
		if (treeUri == null) {
			throw new FileSystemException("no tree");
		}
		String treeId = DocumentsContract.getTreeDocumentId(treeUri);
		int colon = treeId.indexOf(':');
		// The root id is the tree id up to its colon, or the whole id when there is none.
		String rootId = colon >= 0 ? treeId.substring(0, colon) : treeId;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			// The roots table of the tree's authority is read; "capacity_bytes" is requested by
			// its literal column name.
			cursor = resolver.query(DocumentsContract.buildRootsUri(treeUri.getAuthority()),
					new String[] { DocumentsContract.Root.COLUMN_ROOT_ID,
							DocumentsContract.Root.COLUMN_AVAILABLE_BYTES,
							"capacity_bytes" }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				if (rootId.equals(cursor.getString(0))) {
					// A missing value counts as 0. Example: available 30 and capacity 100 give
					// FileStat(100, 70, 30), the used bytes being total minus free.
					long free = cursor.isNull(1) ? 0 : cursor.getLong(1);
					long total = cursor.isNull(2) ? 0 : cursor.getLong(2);
					return new FileStat(total, total - free, free);
				}
			}
		} catch (RuntimeException e) {
			throw new FileSystemException(e);
		} finally {
			StreamUtils.closeQuietly(cursor);
		}
		// Reached when no row matches, including when the query returns no cursor at all.
		throw new FileSystemException("root not found: " + rootId);
	}
}
