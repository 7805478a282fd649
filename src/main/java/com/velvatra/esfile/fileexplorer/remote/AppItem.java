package com.velvatra.esfile.fileexplorer.remote;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * An entry of a document tree (DocumentFileSystem), built from the provider's row; a path
 * without a row gives a placeholder that does not exist.
 */
public class AppItem extends FileItem {
	private final String path;
	private final DocumentCursorRow row;

	public AppItem(FileHelperBase helper, String parentPath, Cursor cursor) {
		super(helper);
		this.row = new DocumentCursorRow(cursor);
		Uri tree = getTreeUri();
		if (tree != null && row.documentId != null
				&& row.documentId.equals(DocumentsContract.getTreeDocumentId(tree))) {
			// the tree's own root row
			this.path = "/";
		} else {
			this.path = PathUtils.joinPath(parentPath, row.displayName);
		}
	}

	public AppItem(FileHelperBase helper, String path) {
		super(helper);
		this.path = path;
		this.row = null;
	}

	public Uri getTreeUri() {
		return ((DocumentFileSystem) getFileHelper()).getUri();
	}

	/** The provider's uri of this document (built from the path for placeholders). */
	public Uri getDocumentUri() {
		if (row != null) {
			return DocumentsContract.buildDocumentUriUsingTree(getTreeUri(), row.documentId);
		}
		return DocumentFileOps.buildDocumentUri(getStorageLocation(), getTreeUri(), path);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getName() {
		return row != null ? row.displayName : PathUtils.getFileName(path);
	}

	@Override
	public boolean isDirectory() {
		return row == null ? "/".equals(path) : row.isDirectory();
	}

	@Override
	public long getSize() {
		return row == null ? 0 : row.size;
	}

	@Override
	public long getLastModified() {
		return row == null ? 0 : row.lastModified;
	}

	@Override
	public boolean exists() {
		return row != null || "/".equals(path);
	}

	@Override
	public boolean canRead() {
		return row != null && row.hasMimeType();
	}

	@Override
	public boolean canWrite() {
		return row != null && row.isWritable();
	}

	@Override
	public String getMimeType() {
		if (row != null && row.hasMimeType() && !isDirectory()
				&& !FileUtils.isUnknownMime(row.mimeType)) {
			return row.mimeType;
		}
		return super.getMimeType();
	}
}
