/*
 * Lists a storage's large files at the root of this view, taken from that storage's analysis,
 * which is loaded on first use. Deeper paths are listed by the base provider. Each entry is a
 * local file info, with size and folder flag from the analysis and permissions and time read from
 * disk. Deleting goes through the base class and then removes the matching row from the loaded
 * analysis list.
 */
package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The large files of a storage (from its analysis) as a list; below the list, plain local files.
 */
public class LargeFileScanner extends BaseFileProvider {

	CardDataSource getAnalysis() {
		return CardDataSource.getInstance(CardDataSource.getLocation(getStorageIndex()));
	}

	List<CardDataSource.AnalysisItem> getAnalysisItems(CardDataSource analysis) {
		return analysis.getLargeFiles();
	}

	@Override
	public boolean usesFileList() {
		return true;
	}

	@Override
	public List<FileItem> listFiles(FileItem dir) throws FileSystemException {
		if (!PathUtils.isRoot(dir)) {
			return super.listFiles(dir);
		}
		CardDataSource analysis = getAnalysis();
		if (!analysis.isLoaded()) {
			// Loading here runs on the caller's thread, so the first root listing waits for the
			// analysis.
			analysis.load();
		}
		List<FileItem> result = new ArrayList<FileItem>();
		for (CardDataSource.AnalysisItem item : getAnalysisItems(analysis)) {
			File file = new File(item.getPath());
			result.add(new LocalFileInfo(this, file, null, item.isDirectory(), false, file.canRead(),
					file.canWrite(), item.getSize(), file.lastModified()));
		}
		return result;
	}

	/** Deletes the file and drops it from the analysis list. */
	@Override
	public void deleteFile(FileItem file) throws FileSystemException {
		super.deleteFile(file);
		CardDataSource analysis = getAnalysis();
		if (!analysis.isLoaded()) {
			return;
		}
		List<CardDataSource.AnalysisItem> items = getAnalysisItems(analysis);
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).getPath().equals(file.getPath())) {
				// Only the first row with the same path is removed. If the analysis is not loaded,
				// nothing is removed, since a later load reads fresh data.
				items.remove(i);
				break;
			}
		}
	}
}
