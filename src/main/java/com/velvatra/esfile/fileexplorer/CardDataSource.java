package com.velvatra.esfile.fileexplorer;

import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.FileCategory;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileStat;
import com.velvatra.esfile.fileexplorer.remote.MediaTypeResolver;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the storage analysis shows for one storage root: used and total space, sizes per file
 * category, the large files, the largest folders, the recycle bin and the app caches. One source
 * per root, loaded by a scan of the root's folder tree. The recycle-bin source lists the recycle
 * bin of every storage as its items.
 */
public class CardDataSource {
    /** Files of this size or more are large files. */
    public static final long LARGE_FILE_SIZE = 10L * 1024 * 1024;
    static final int MAX_ITEMS = 100;

    private static final Map<StorageLocation, CardDataSource> instances = new HashMap<>();
    private static CardDataSource recycleBinSource;

    /**
     * One file or folder of a card, its path relative to the root.
     */
    public static class AnalysisItem {
        private final String rootPath;
        private final String relativePath;
        private final long size;
        private final boolean directory;

        AnalysisItem(String rootPath, String relativePath, long size, boolean directory) {
            this.rootPath = rootPath;
            this.relativePath = relativePath;
            this.size = size;
            this.directory = directory;
        }

        public String getPath() {
            return rootPath == null ? relativePath : PathUtils.joinPath(rootPath, relativePath);
        }

        public String getRelativePath() {
            return relativePath;
        }

        public String getName() {
            return PathUtils.getFileNameChecked(getPath());
        }

        public long getSize() {
            return size;
        }

        public boolean isDirectory() {
            return directory;
        }
    }

    private static final Comparator<AnalysisItem> SIZE_DOWN = new Comparator<AnalysisItem>() {
        @Override
        public int compare(AnalysisItem a, AnalysisItem b) {
            return Long.compare(b.size, a.size);
        }
    };

    private final StorageLocation root;
    private final boolean recycleBin;
    private int users;
    private volatile boolean loaded;
    private volatile boolean outdated;

    private FileStat fileStat;
    private final Map<FileCategory, Long> categorySizes = new EnumMap<>(FileCategory.class);
    private final Map<String, Long> folderSizes = new HashMap<>();
    private final List<AnalysisItem> largeFiles = new ArrayList<>();
    private final List<AnalysisItem> folders = new ArrayList<>();
    private final List<AnalysisItem> recycleBinFiles = new ArrayList<>();
    private final List<AnalysisItem> cacheItems = new ArrayList<>();
    private long largeFilesSize;
    private long recycleBinSize;
    private long totalCacheSize;

    CardDataSource(StorageLocation root, boolean recycleBin) {
        this.root = root;
        this.recycleBin = recycleBin;
    }

    public static synchronized CardDataSource getInstance(StorageLocation root) {
        CardDataSource source = instances.get(root);
        if (source == null) {
            source = new CardDataSource(root, false);
            instances.put(root, source);
        }
        return source;
    }

    public static CardDataSource getDefault() {
        return getInstance(StorageLocation.MAIN_LOCATION);
    }

    public static synchronized CardDataSource recycleBin() {
        if (recycleBinSource == null) {
            recycleBinSource = new CardDataSource(StorageLocation.MAIN_LOCATION, true);
        }
        return recycleBinSource;
    }

    /**
     * The source of the storage root the item lies on.
     */
    public static CardDataSource forItem(FileItem item) {
        StorageLocation location = LocalManager.getInstance().findLocationForPath(item.getPath());
        return getInstance(location == null ? StorageLocation.MAIN_LOCATION : location);
    }

    /**
     * Analysis pages are numbered: 0 is main storage, 1 the SD card, then the other SD card
     * volumes in LocalManager's order.
     */
    public static StorageLocation getLocation(int index) {
        List<StorageLocation> roots = getRoots();
        return index >= 0 && index < roots.size() ? roots.get(index) : StorageLocation.MAIN_LOCATION;
    }

    public static int getIndexForRoot(StorageLocation root) {
        int index = getRoots().indexOf(root);
        return index < 0 ? 0 : index;
    }

    static List<StorageLocation> getRoots() {
        List<StorageLocation> roots = new ArrayList<>();
        roots.add(StorageLocation.MAIN_LOCATION);
        roots.add(StorageLocation.SDCARD_LOCATION);
        List<StorageLocation> volumes = LocalManager.getInstance().getAvailableSdcardVolumes();
        if (volumes != null) {
            roots.addAll(volumes);
        }
        return roots;
    }

    public static String getRootPath(StorageLocation root) {
        return root.getPath();
    }

    public StorageLocation getRoot() {
        return root;
    }

    public synchronized void register() {
        users++;
    }

    public synchronized void unregister() {
        if (users > 0 && --users == 0) {
            clear();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isOutdated() {
        return outdated;
    }

    public void invalidate() {
        outdated = true;
    }

    public synchronized void clear() {
        loaded = false;
        outdated = false;
        fileStat = null;
        categorySizes.clear();
        folderSizes.clear();
        largeFiles.clear();
        folders.clear();
        recycleBinFiles.clear();
        cacheItems.clear();
        largeFilesSize = recycleBinSize = totalCacheSize = 0;
    }

    /**
     * Loads again; true when the data was (re)loaded, false when the scan failed.
     */
    public boolean reload() {
        try {
            load();
            return true;
        } catch (FileSystemException e) {
            return false;
        }
    }

    /**
     * Scans the root. An unreadable root fails with FileSystemException and leaves the source
     * not loaded.
     */
    public synchronized void load() throws FileSystemException {
        clear();
        if (recycleBin) {
            loadRecycleBin();
        } else {
            File rootDir = new File(root.getPath());
            if (!rootDir.isDirectory() || !rootDir.canRead()) {
                throw new FileSystemException("cannot read " + rootDir);
            }
            long total = rootDir.getTotalSpace();
            fileStat = new FileStat(total, total - rootDir.getFreeSpace());
            scan(rootDir, "");
            Collections.sort(largeFiles, SIZE_DOWN);
            Collections.sort(folders, SIZE_DOWN);
            trim(folders);
            scanCaches(rootDir);
            try {
                loadRecycleBin();
            } catch (FileSystemException e) {
                // no recycle bin on this storage: the card stays empty
            }
        }
        loaded = true;
    }

    private static void trim(List<AnalysisItem> items) {
        while (items.size() > MAX_ITEMS) {
            items.remove(items.size() - 1);
        }
    }

    /**
     * Adds up the folder's files by category and returns the folder's size.
     */
    private long scan(File dir, String relativePath) {
        File[] children = dir.listFiles();
        long size = 0;
        if (children == null) {
            return 0;
        }
        for (File child : children) {
            String childPath = relativePath.isEmpty() ? child.getName() : relativePath + "/" + child.getName();
            if (child.isDirectory()) {
                long childSize = scan(child, childPath);
                folderSizes.put(child.getAbsolutePath(), childSize);
                folders.add(new AnalysisItem(root.getPath(), childPath, childSize, true));
                size += childSize;
            } else {
                long length = child.length();
                size += length;
                FileCategory category = MediaTypeResolver.resolve(PathUtils.getExtensionLowerSimple(child.getName()));
                if (category.isDocument()) {
                    category = FileCategory.GROUP_DOCUMENT;
                }
                Long sum = categorySizes.get(category);
                categorySizes.put(category, (sum == null ? 0 : sum) + length);
                if (length >= LARGE_FILE_SIZE) {
                    largeFiles.add(new AnalysisItem(root.getPath(), childPath, length, false));
                    largeFilesSize += length;
                }
            }
        }
        return size;
    }

    /**
     * Each app's cache folder under Android/data/&lt;package&gt;/cache, largest first.
     */
    private void scanCaches(File rootDir) {
        File[] apps = new File(rootDir, "Android/data").listFiles();
        if (apps == null) {
            return;
        }
        for (File app : apps) {
            Long size = folderSizes.get(new File(app, "cache").getAbsolutePath());
            if (size != null) {
                cacheItems.add(new AnalysisItem(root.getPath(), "Android/data/" + app.getName(), size, true));
                totalCacheSize += size;
            }
        }
        Collections.sort(cacheItems, SIZE_DOWN);
    }

    private void loadRecycleBin() throws FileSystemException {
        FileSource source = FileHelperFactory.getOrCreateHelper(
                StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.RECYCLE_BIN,
                        recycleBin ? 0 : getIndexForRoot(root)));
        for (FileItem item : source.listFiles(source.getRootItem())) {
            recycleBinFiles.add(new AnalysisItem(null, item.getPath(), item.getSize(), item.isDirectory()));
            recycleBinSize += item.getSize();
        }
    }

    public FileStat getFileStat() {
        return fileStat;
    }

    /**
     * GROUP_DOCUMENT holds every document kind; OTHER every file of no listed category.
     */
    public long getCategorySize(FileCategory category) {
        if (category == FileCategory.OTHER) {
            long known = 0;
            for (Map.Entry<FileCategory, Long> e : categorySizes.entrySet()) {
                if (e.getKey() != FileCategory.OTHER) {
                    known += e.getValue();
                }
            }
            return fileStat == null ? 0 : Math.max(0, fileStat.usedBytes - known);
        }
        Long size = categorySizes.get(category);
        return size == null ? 0 : size;
    }

    public List<AnalysisItem> getLargeFiles() {
        return largeFiles;
    }

    public long getLargeFilesSize() {
        return largeFilesSize;
    }

    public List<AnalysisItem> getRecycleBinFiles() {
        return recycleBinFiles;
    }

    public long getRecycleBinSize() {
        return recycleBinSize;
    }

    public List<AnalysisItem> getCacheItems() {
        return cacheItems;
    }

    public long getTotalCacheSize() {
        return totalCacheSize;
    }

    public String getCachePath() {
        return PathUtils.joinPath(root.getPath(), "Android/data");
    }

    /**
     * The list a location shows: the recycled files for the recycle-bin source, the largest
     * folders otherwise.
     */
    public List<AnalysisItem> getItems() {
        return recycleBin ? recycleBinFiles : folders;
    }

    public long getTotalSize() {
        long size = 0;
        for (AnalysisItem item : getItems()) {
            size += item.getSize();
        }
        return size;
    }

    public String resolvePath(String relativePath) {
        return recycleBin ? relativePath : PathUtils.joinPath(root.getPath(), relativePath);
    }

    /**
     * A folder's size from the last scan; other items (and app-cache entries) give their own size.
     */
    public long getSizeOf(FileItem item) {
        if (item.getLocation() == com.velvatra.esfile.fileexplorer.StorageLocation.APP_CACHES) {
            // an app-cache entry is the app's folder, shown with the size of its cache
            return item.getSize();
        }
        Long size = folderSizes.get(item.getPath());
        return size == null ? item.getSize() : size;
    }
}
