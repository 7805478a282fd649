/*
 * Serves local files by path and replaces the root listing with entries from a per-storage
 * analysis data source. At the root, listFiles loads the analysis when needed and builds an entry
 * for each stored item. Each entry uses the analysis size and directory flag, with permissions and
 * modification time taken from disk. deleteFile drops the matching analysis item after the real
 * delete so the cached root list stays in step. Other directories use the base listing.
 */
package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.CardDataSource.AnalysisItem;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFileSystem extends BaseFileProvider {

    public LocalFileSystem() {
    }

    @Override
    public String getMediaPath(FileItem file) {
        if (file == null) {
            return null;
        }
        return FileUtils.toLocalUri(file);
    }

    @Override
    public boolean usesFileList() {
        return true;
    }

    @Override
    public FileItem resolvePath(String path) {
        // No disk access happens here; the path is only wrapped, so missing files still resolve.
        return new LocalFileInfo(this, new File(path), null);
    }

    @Override
    public void deleteFile(FileItem file) throws FileSystemException {
        // The base delete runs first, and if it throws, the analysis items are left as they were.
        super.deleteFile(file);

        CardDataSource analysis = CardDataSource.getInstance(CardDataSource.getLocation(getStorageIndex()));
        // An unloaded analysis has no items to update.
        if (analysis.isLoaded() == false)
            return;
        List<AnalysisItem> infos = analysis.getItems();
        // Each stored relative path is resolved and compared with the deleted file's full path;
        // only the first match is removed.
        for (int i = 0; i < infos.size(); ++i) {
            if (analysis.resolvePath(infos.get(i).getRelativePath()).equals(file.getPath())) {
                infos.remove(i);
                break;
            }
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem dir) throws FileSystemException {
        if (PathUtils.isRoot(dir)) {
            CardDataSource analysis = CardDataSource.getInstance(CardDataSource.getLocation(getStorageIndex()));
            // Loading happens lazily on the first root listing.
            if (analysis.isLoaded() == false)
                analysis.load();
            List<AnalysisItem> infos = analysis.getItems();
            // A load that still yields no item list is reported as an unspecified failure.
            if (infos == null) {
                throw new UnspecifiedException();
            }
            List<FileItem> objects = new ArrayList<FileItem>();
            for (AnalysisItem info : infos) {
                // Relative paths are resolved to full paths before each entry is built; the entry
                // carries the folder's total size from the analysis.
                File file = new File(analysis.resolvePath(info.getRelativePath()));
                objects.add(new LocalFileInfo(this, file, null, info.isDirectory(), false,
                        file.canRead(), file.canWrite(), info.getSize(), file.lastModified()));
            }

            return objects;
        }

        return super.listFiles(dir);
    }
}
