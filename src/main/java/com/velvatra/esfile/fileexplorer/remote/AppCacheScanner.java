package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;

import java.util.List;

/**
 * The apps' folders under Android/data with the size of their caches, largest first.
 */
public class AppCacheScanner extends LargeFileScanner {

	/** An app's folder right below Android/data, shown with the app's icon. */
	public static boolean isCacheItem(FileItem item) {
		String parent = item.getParentPath();
		return item.isDirectory() && parent != null && parent.endsWith("/Android/data");
	}

	@Override
	List<CardDataSource.AnalysisItem> getAnalysisItems(CardDataSource analysis) {
		return analysis.getCacheItems();
	}

	/** Empties the app's cache folder; the app's folder itself stays. */
	@Override
	public void deleteFile(FileItem file) throws FileSystemException {
		if (!isCacheItem(file)) {
			super.deleteFile(file);
			return;
		}
		FileItem cache = resolvePath(PathUtils.joinPath(file.getPath(), "cache"));
		for (FileItem child : listFiles(cache)) {
			deleteRecursively(child);
		}
	}
}
