/*
 * Process-wide cache of folder listings, keyed by folder URI. It also holds a plain map of AppItem
 * lists keyed by path. Listings sit in an LruCache whose size is counted in items, and each
 * listing expires 30 minutes after it was stored. Expired entries are removed lazily, when a
 * lookup finds them. Removal methods return the removed list, which lets invalidateRecursive
 * follow child URIs down the tree. Every public method except getMaxSize synchronizes on the
 * single instance.
 */
package com.velvatra.esfile.fileexplorer.local;

import android.os.SystemClock;
import android.util.LruCache;

import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FileListCache {
  
    /**
     * Capacity is a total item budget, not an entry count. sizeOf counts an empty listing as 1, so
     * it still uses budget and can be evicted.
     */
    private LruCache<String, CachedList> itemCache = new LruCache<String, CachedList>(20480) {
        
        @Override
        protected int sizeOf(String key, CachedList value) {
            return Math.max(1, value.items.size());
        }
    };

    /**
     * No expiry and no size limit. Entries stay until clearPathLists is called or the same path is
     * overwritten.
     */
    private ConcurrentHashMap<String, List<AppItem>> pathListCache = new ConcurrentHashMap<>();

    private static FileListCache instance;

    static class CachedList {
        List<FileItem> items;
        long timestamp;

        CachedList(List<FileItem> items) {
            this.items = items;
            // uptimeMillis is monotonic and unaffected by wall-clock changes, so age is measured
            // from uptime.
            this.timestamp = SystemClock.uptimeMillis();
        }

        // Entries expire after 30 minutes.
        boolean isExpired() {
            return SystemClock.uptimeMillis() - this.timestamp > 1800000L;
        }
    }

    
    /**
     * Grows only for a large request that is also above 3/4 of the current max. With the default
     * 20480, the threshold is 15360. A request of 20000 resizes to 40960, a request of 35000 to
     * 81920, and a request of 15000 does nothing. resizeCache may still refuse, because of the
     * setting or because the cache is already larger.
     */
    public synchronized void growCache(int maxGrowCapacity) {
        if (maxGrowCapacity > 15360 && maxGrowCapacity > getInstance().getMaxSize() * 3 / 4) {
            if (maxGrowCapacity < 30720) {
                getInstance().resizeCache(40960);
            } else {
                getInstance().resizeCache(81920);
            }
        }
    }

    private FileListCache() {
    }

    public static synchronized FileListCache getInstance() {
        if (instance == null) {
            instance = new FileListCache();
        }

        return instance;
    }

    public synchronized void putPathList(String path, List<AppItem> list) {
        pathListCache.put(path, list);
    }

    public synchronized List<AppItem> getPathList(String path) {
        return pathListCache.get(path);
    }

    public synchronized void clearPathLists() {
        if (pathListCache != null) {
            pathListCache.clear();
        }
    }

    public synchronized void clearItems() {
        if (itemCache != null) {
            itemCache.evictAll();
        }
    }

    public synchronized boolean hasItems(FileItem folder) {
        return getItems(folder) != null;
    }

    /**
     * Folders without a URI cannot be cached, so they always miss.
     */
    public synchronized List<FileItem> getItems(FileItem folder) {
        String folderPath = folder.getUri();
        if (folderPath == null) {
            return null;
        }

        return getItemsForPath(folderPath);
    }

    public synchronized List<FileItem> getItemsForPath(String folderPath) {
        CachedList cachedItems = this.itemCache.get(folderPath);
        if (cachedItems == null) {
            return null;
        }

        // Expiry is checked on read. An expired entry is dropped here, so hasItems can also remove
        // entries.
        if (cachedItems.isExpired()) {
            itemCache.remove(folderPath);
            return null;
        }

        return cachedItems.items;
    }

    public int getMaxSize() {
        return this.itemCache.maxSize();
    }

    /**
     * Nothing is stored when the URI or the list is null. On success the folder's cached child
     * count is updated to the list size. The list is kept by reference, not copied.
     */
    public synchronized void putItems(FileItem folderPath, List<FileItem> items) {
        String key = folderPath.getUri();
        if (key != null && items != null) {
            CachedList cachedItems = new CachedList(items);
            this.itemCache.put(key, cachedItems);
            folderPath.setCachedChildCount(items.size());
        }
    }

    public synchronized List<FileItem> removeItems(FileItem folderPath) {
        if (folderPath == null) {
            return null;
        }

        return removeItemsForPath(folderPath.getUri());
    }

    public synchronized List<FileItem> removeItemsByRoot(StorageLocation root, String rootRelativeFolderPath) {
        return removeItemsForPath(FileUtils.buildLocationUri(root, rootRelativeFolderPath));
    }

    /**
     * Returns the evicted listing, or null when nothing was cached, so callers can inspect the
     * removed children.
     */
    public synchronized List<FileItem> removeItemsForPath(String folderPath) {
        if (folderPath == null) {
            return null;
        } else {
            CachedList cachedItems = this.itemCache.remove(folderPath);
            return cachedItems == null ? null : cachedItems.items;
        }
    }

    public synchronized void invalidateItem(FileItem folderPath) {
        String path = folderPath.getUri();
        invalidateRecursive(path);
    }

    public synchronized void invalidatePath(StorageLocation root, String rootRelativeFolderPath) {
        String path = FileUtils.buildLocationUri(root, rootRelativeFolderPath);
        invalidateRecursive(path);
    }

    /**
     * Removes the listing for prefix, then recurses into each child's URI. The walk stops at any
     * child that has no cached listing, so entries below an uncached child are not reached.
     * Despite the parameter name, matching is by exact key, not by string prefix.
     */
    public synchronized void invalidateRecursive(String prefix) {
        if (prefix == null) {
            return;
        }

        List<FileItem> items = removeItemsForPath(prefix);
        if (items == null) {
            return;
        }
        for (FileItem fileHolder : items) {
            String itemPath = fileHolder.getUri();
            invalidateRecursive(itemPath);
        }

    }

    /**
     * Removes the folder's own listing plus its direct children's listings, one level only.
     */
    public synchronized void removeChildItems(FileItem folder) {
        if (folder == null) {
            return;
        }
        List<FileItem> items = removeItems(folder);
        if (items == null) {
            return;
        }
        for (FileItem fileHolder : items)
            removeItems(fileHolder);
    }

    /**
     * Only ever grows the cache, and only when growth is enabled in settings. A smaller newMax is
     * ignored.
     */
    public synchronized void resizeCache(int newMax) {
        if (!AppSettings.isCacheGrowthEnabled()) {
            return;
        }

        if (itemCache.maxSize() < newMax) {
            this.itemCache.resize(newMax);
        }
    }

    
    public synchronized void trimMemory(int level) {
        if (!AppSettings.isCacheGrowthEnabled()) {
            return;
        }

        // Levels of 256 and above raise the max to 40960 if it is smaller. This call enlarges the
        // cache rather than trimming it.
        if (level >= 256) {
            resizeCache(40960);
        }
    }
}
