/*
 * Serves the file views of one media category on top of the base file provider. Files are wrapped
 * as MediaFileInfo carrying the category's extension filter, and listings drop names that the
 * filter rejects. The category is resolved lazily from the storage type and selects one of the
 * shared filters built at class load. The root listing comes from a media scan through the shared
 * FileListCache. Moves, writes and deletes then patch that cached root list or mark affected
 * directories for a recount. For directory stream and count requests, a directory is swapped for a
 * representative file inside it.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.annotation.SuppressLint;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.local.FileListCache;
import com.velvatra.esfile.fileexplorer.listener.OverwritePolicy;
import com.velvatra.esfile.fileexplorer.listener.SearchResultListener;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

/**
 * Lists local files of one media category, filtered by file extension.
 */
public class LibraryFileHelper extends BaseFileProvider {
    private static final Logger logger = Logger.getLogger("FileManager.LibraryFileHelper");
    private FileCategory fileType;

    /**
     * One filter per category, built once and shared by every instance; a category with no entry
     * yields a null filter, which listFiles treats as accepting every child.
     */
    private static final Map<FileCategory, MediaTypeFilter> filtersByType;

    static {
        new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        filtersByType = new HashMap<FileCategory, MediaTypeFilter>();
        filtersByType.put(FileCategory.IMAGE, new MediaTypeFilter(FileCategory.IMAGE));
        filtersByType.put(FileCategory.VIDEO, new MediaTypeFilter(FileCategory.VIDEO));
        filtersByType.put(FileCategory.AUDIO, new MediaTypeFilter(FileCategory.AUDIO));
        filtersByType.put(FileCategory.TEXT, new MediaTypeFilter(FileCategory.TEXT));
        filtersByType.put(FileCategory.PRESENTATION, new MediaTypeFilter(FileCategory.PRESENTATION));
        filtersByType.put(FileCategory.SPREADSHEET, new MediaTypeFilter(FileCategory.SPREADSHEET));
        filtersByType.put(FileCategory.ARCHIVE, new MediaTypeFilter(FileCategory.ARCHIVE));
        filtersByType.put(FileCategory.GROUP_DOCUMENT, new MediaTypeFilter(FileCategory.GROUP_DOCUMENT));
    }

    /**
     * Copies the cached listing of the helper's root and stores the copy back only if the file was
     * removed from it. If no listing is cached, nothing happens. For MediaFileInfo items, removal
     * matches by absolute path.
     */
    public static void removeFromList(FileHelperBase helper, FileItem file) throws FileSystemException {
        FileItem root = helper.resolvePath(helper.getRootPath());
        List<FileItem> cache = FileListCache.getInstance().getItems(root);
        if (cache != null) {
            List<FileItem> newList = new ArrayList<FileItem>(cache);
            if (newList.remove(file)) {
                FileListCache.getInstance().putItems(root, newList);
            }
        }
    }

    private FileItem findFirstFile(FileItem dir) {
        MediaTypeFilter filter = filtersByType.get(getFileType());
        // dir must be a MediaFileInfo, since this cast fails for any other FileItem.
        MediaFileInfo libInfo = (MediaFileInfo) dir;

        // prefer the labelled file, else the newest matching file
        String label = libInfo.getLabel();
        final StorageLocation type = libInfo.getBaseLocation();
        // The label names a file inside dir and is used only if that file exists on disk;
        // otherwise the directory scan below runs.
        if (label != null) {
            File file = new File(libInfo.getJavaFile(), label);
            if (file.exists()) {
                return new MediaFileInfo(this, file, filter, type);
            }
        }

        logger.fine("WARN : GetFirstFileInfoFromDirectory ListFiles");
        // listFiles gives null when dir cannot be listed, and the method then returns null.
        File[] files = libInfo.getJavaFile().listFiles(filter);
        if (files == null) {
            return null;
        }

        List<FileItem> result = new ArrayList<FileItem>();
        for (File newFile : files) {
            result.add(new MediaFileInfo(this, newFile, filter, type));
        }

        // Sorted in the "DateDown" order so that element 0 is taken as the newest; a folder with
        // no matching files ends with null.
        List<FileItem> sorted = FileUtils.sortFiles(result, FileList.create("DateDown"));
        if (sorted != null && sorted.size() > 0) {
            return sorted.get(0);
        }

        return null;
    }

    /**
     * Linear search of the cached root list by exact path string, so a path spelled differently,
     * such as with a trailing slash, is not found; a missing cache also gives null.
     */
    private MediaFileInfo findFileByName(String name) {
        MediaFileInfo root = (MediaFileInfo) resolvePath(getRootPath());
        List<FileItem> items = FileListCache.getInstance().getItems(root);
        if (items != null) {
            for (FileItem file: items) {
                if (file.getPath().equals(name)) {
                    return (MediaFileInfo) file;
                }
            }
        }
        return null;
    }

    private FileItem findFirstImage(FileItem dir) {
        MediaTypeFilter filter = filtersByType.get(FileCategory.IMAGE);
        LocalFileInfo fileBrowser = (MediaFileInfo) dir;
        // files[0] is whichever entry File.listFiles happens to return first; no sort is applied.
        File[] files = fileBrowser.getJavaFile().listFiles(filter);
        if (files != null && files.length > 0) {
            return new MediaFileInfo(LibraryFileHelper.this, files[0], filter, fileBrowser.getBaseLocation());
        }
        return null;
    }

    /**
     * Only entries present in the cached root list are touched. Setting -3 makes their next
     * loadChildCount recount, since that method recounts only at -1 or -3.
     */
    private void invalidateFileInfo(String cachePath) {
        FileItem file = findFileByName(cachePath);
        if (file != null) {
            file.setCachedChildCount(-3);
        }
    }

    public FileItem findFirstPlayable(FileItem fileInfo) {
        FileItem firstFileInfo = findFirstFile(fileInfo);
        // For audio storage, the chosen file is probed by opening a stream; the stream is closed
        // at once, because only whether it opens matters.
        if (getStorageType() == com.velvatra.esfile.fileexplorer.StorageLocation.AUDIO && firstFileInfo != null) {
            InputStream in = openFileStream(firstFileInfo.getPath(), firstFileInfo.getExtension(), null);
            if (in == null) {
                // no readable stream, fall back to the first image
                firstFileInfo = findFirstImage(fileInfo);
            } else {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            return firstFileInfo;
        }
        return firstFileInfo;
    }

    public FileItem createFileInfo(File f, StorageLocation fileType) {
        // The filter comes from this helper's category, while the given StorageLocation becomes
        // the item's base location.
        return new MediaFileInfo(this, f, filtersByType.get(getFileType()), fileType);
    }

    public FileCategory getFileType() {
        // Computed once from the storage type and then kept for the helper's lifetime.
        if (fileType == null) {
            fileType = MediaTypeResolver.forLocation(getStorageType());
        }

        return fileType;
    }

    @Override
    protected void loadFilteredList(FileItem parent, List<FileItem> source, boolean cacheRoot, String term, boolean truncate, SearchResultListener listener) {
        // Text filtering runs first; a null result ends the call without notifying the listener.
        List<FileItem> result = FileUtils.filterFiles(source, term, truncate, true);
        if (result == null) {
            return;
        }

        // A MediaFileInfo parent's filter then removes names whose extension is outside the
        // category; a parent of any other type is reported through the assertion helper and skips
        // this step.
        if (parent instanceof MediaFileInfo) {
            MediaFileInfo fileBrowser = (MediaFileInfo) parent;
            MediaTypeFilter filter = fileBrowser.getFilter();
            if (filter != null) {
                Iterator<FileItem> it = result.iterator();
                while (it.hasNext()) {
                    FileItem file = it.next();
                    if (!filter.matches(file.getName())) {
                        it.remove();
                    }
                }
            }
        } else {
            AssertHelper.fail();
        }

        listener.onResults(result, cacheRoot);
    }

    @Override
    public InputStream openStream(String method, String path, String args) {
        // Directory keys are redirected to a representative file: the cached entry for the path if
        // present, else a freshly resolved one, then findFirstPlayable. With no such file, an
        // empty stream is returned instead of null.
        if (method != null && FileUtils.isDirectoryKey(method)) {
            MediaFileInfo file = findFileByName(path);
            if (file == null) {
                file = (MediaFileInfo) resolvePath(path);
            }
            FileItem first = findFirstPlayable(file);
            if (first != null) {
                return super.openStream(method, first.getPath(), args);
            }
            return StreamUtils.emptyStream();
        }
        return super.openStream(method, path, args);
    }

    @Override
    public void moveFile(FileItem sourceFile, FileItem targetFile, CancelCheck cancelCheck, OverwritePolicy overwritePolicy) throws FileSystemException, UnknownFailureException {
        super.moveFile(sourceFile, targetFile, cancelCheck, overwritePolicy);

        // A move within one parent acts as a rename. The cached root list swaps the old entry for
        // one resolved at the new path, so no rescan is needed. Otherwise both parents are marked
        // for recount.
        if (sourceFile.getParentPath().equals(targetFile.getParentPath())) {
            FileItem root = resolvePath(getRootPath());
            List<FileItem> items = FileListCache.getInstance().getItems(root);
            if (items != null && items.contains(sourceFile)) {
                List<FileItem> newList = new ArrayList<FileItem>(items);
                newList.remove(sourceFile);
                newList.add(resolvePath(targetFile.getPath()));
                FileListCache.getInstance().putItems(root, newList);
            }
        } else {
            invalidateFileInfo(sourceFile.getParentPath());
            invalidateFileInfo(targetFile.getParentPath());
        }
    }

    @Override
    public int countChildren(String method, String path) {
        // Same redirection as openStream, so a directory's count is taken from its representative
        // file, or 0 when there is none.
        if (method != null && FileUtils.isDirectoryKey(method)) {
            MediaFileInfo file = findFileByName(path);
            if (file == null) {
                file = (MediaFileInfo) resolvePath(path);
            }
            FileItem first = findFirstPlayable(file);
            if (first != null) {
                return super.countChildren(method, first.getPath());
            }
            return 0;
        }
        return super.countChildren(method, path);
    }

    @Override
    public List<FileItem> listFiles(FileItem parent) throws FileSystemException {
        MediaFileInfo fileBrowser = (MediaFileInfo) parent;
        List<FileItem> result = new ArrayList<FileItem>();
        // The root is not read from disk: a media scan is run and awaited, and the list it leaves
        // in FileListCache is returned. That list can be null when nothing was stored. An
        // interrupted or failed scan returns the empty list.
        if (PathUtils.isRoot(parent)) {
            try {
                MediaScanner.scan(getContext(), null).awaitResult();
                return FileListCache.getInstance().getItems(parent);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return result;
            } catch (ExecutionException e) {
                e.printStackTrace();
                return result;
            }
        }
        List<FileItem> children = super.listFiles(fileBrowser);
        if (children != null) {
            MediaTypeFilter filter = fileBrowser.getFilter();
            for (FileItem child : children) {
                if (filter == null || filter.matches(child.getName())) {
                    // Each matching child is rewrapped so that it carries this directory's filter.
                    result.add(new MediaFileInfo(this, (LocalFileInfo) child, filter));
                }
            }
        }
        return result;
    }

    @Override
    public String getMediaPath(FileItem file) {
        // Null for non-media storage types; directories map to a media URI and files to a local
        // one.
        if (!com.velvatra.esfile.fileexplorer.StorageLocation.isMediaType(getStorageType())) {
            return null;
        } else if (file.isDirectory()) {
            return FileUtils.toMediaUri(file);
        }
        return FileUtils.toLocalUri(file);
    }

    @Override
    public void writeFile(FileItem target, InputStreamSource source, String name,
                          long size, Long lastModified, boolean append, CancelCheck cancelCheck, OverwritePolicy progress)
            throws FileSystemException, UnknownFailureException {
        super.writeFile(target, source, name, size, lastModified, append, cancelCheck, progress);
        // Runs after the base write succeeds, so a failed write leaves the parent's cached count
        // untouched.
        invalidateFileInfo(target.getParentPath());
    }

    @Override
    public boolean usesFileList() {
        return true;
    }

    @Override
    public FileItem resolvePath(String path) {
        // Resolved items have a null base location, unlike those built by createFileInfo.
        return new MediaFileInfo(this, new File(path), filtersByType.get(getFileType()), null);
    }

    @Override
    public void deleteFile(FileItem source) throws FileSystemException {

        if (source.isDirectory()) {
            // listFiles applies the category filter here, so a folder that holds only files of
            // other types counts as empty and is dropped from the cached root list.
            List<FileItem> children = listFiles(source);
            if (children.size() == 0) {
                removeFromList(this, source);
            }

            if (source instanceof LocalFileInfo) {
                LocalFileInfo local = (LocalFileInfo) source;
                // The base location directory itself is never deleted: the method returns after
                // the cache update.
                if (source.getPath().equals(local.getBaseLocation().getPath())) {
                    return;
                }
            }
        } else {
            // Deleting a file marks its parent directory for a recount.
            invalidateFileInfo(source.getParentPath());
        }
        super.deleteFile(source);
    }

    /**
     * Matches only names that PathUtils.isSingleSegment accepts and whose lowercased extension
     * MediaTypeResolver places in the category.
     */
    static class MediaTypeFilter implements FilenameFilter {
        FileCategory category;

        public MediaTypeFilter(FileCategory category) {
            this.category = category;
        }

        public boolean matches(String path) {
            if (!PathUtils.isSingleSegment(path)) {
                return false;
            }

            return MediaTypeResolver.matchesCategory(PathUtils.getExtensionLower(path), category);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public boolean accept(File dir, String filename) {
            return matches(filename);
        }
    }
}
