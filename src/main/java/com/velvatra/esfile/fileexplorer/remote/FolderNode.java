package com.velvatra.esfile.fileexplorer.remote;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry inside an archive (ArchiveViewerSession): its path in the viewer ("/dir/a.txt"), the
 * archive's entry name ("dir/a.txt", folders end in "/") and, once changed, a local file with
 * the new content.
 */
public class FolderNode extends FileItem {
	private final String path;
	private final boolean directory;
	private long size;
	private long lastModified;
	private boolean exists;
	private File content;
	private List<FolderNode> children;

	FolderNode(ArchiveViewerSession session, String path, boolean directory, long size,
			long lastModified, boolean exists) {
		super(session);
		this.path = path;
		this.directory = directory;
		this.size = size;
		this.lastModified = lastModified;
		this.exists = exists;
		if (directory) {
			children = new ArrayList<FolderNode>();
		}
	}

	/** The entry name in the archive; "" for the root. */
	public String getEntryPath() {
		if ("/".equals(path)) {
			return "";
		}
		String name = path.substring(1);
		return directory ? name + "/" : name;
	}

	/** Null for files. */
	public List<FolderNode> getChildren() {
		return children;
	}

	File getContent() {
		return content;
	}

	void setContent(File content, long lastModified) {
		this.content = content;
		this.size = content.length();
		this.lastModified = lastModified;
		this.exists = true;
	}

	void setExists(boolean exists) {
		this.exists = exists;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getName() {
		return "/".equals(path) ? "" : PathUtils.getFileName(path);
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}

	@Override
	public boolean exists() {
		return exists;
	}

	@Override
	public boolean canWrite() {
		return !getFileHelper().isReadOnly();
	}

	@Override
	public int getChildCount(boolean showHidden) {
		if (!directory) {
			return -2;
		}
		int count = 0;
		for (FolderNode child : children) {
			if (showHidden || !child.isHidden()) {
				count++;
			}
		}
		return count;
	}
}
