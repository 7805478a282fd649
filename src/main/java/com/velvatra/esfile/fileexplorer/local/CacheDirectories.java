/*
 * Builds the app's cache and temp directory paths and creates them on demand, and prunes old files
 * from them. Paths are made of a cache root, then the storage location's name and index, then the
 * hashCode of the item path. The root is the main cache dir, or the secondary one when
 * AppSettings.useLocalCacheDir() is on. CleanupTask runs the pruning off the main thread: first
 * this class's age-based sweep, then LocalManager's trash cleanup.
 */
package com.velvatra.esfile.fileexplorer.local;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.StorageVolumes;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;

import java.io.File;

public class CacheDirectories {

    /**
     * Low-priority background job. It keeps only the application context, so the task holds no
     * reference to whatever context the caller passed in.
     */
    public static class CleanupTask extends BackgroundTask<Void, Void, Void> {

        Context appContext;

        public CleanupTask(Context context) {
            super(TaskPriority.LOW);

            appContext = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cache and temp files are pruned before the trash cleanup runs. The task returns no
            // result.
            CacheDirectories.cleanOldFiles(appContext);
            LocalManager.getInstance().cleanOldTrash();
            return null;
        }
    }

    // Temp files expire after 3 hours, cached files after 14 days.
    private static void cleanOldFiles(Context context) {
        File tempDir = getTempDir(context);
        // Temp is swept first with the short threshold. The main cache sweep below reaches temp
        // again, but with the older threshold, so it finds nothing more to delete there.
        if (tempDir != null) {
            deleteOlderThan(tempDir, System.currentTimeMillis() - 10800000);
        }

        long deleteTime = System.currentTimeMillis() - 1209600000;

        File mainCacheDir = getMainCacheDir(context);

        if (mainCacheDir != null && mainCacheDir.exists()) {
            deleteOlderThan(mainCacheDir, deleteTime);
        }

        // The secondary dir is swept only while the setting is on. That matches getCategoryDir,
        // which writes there only in that case.
        if (AppSettings.useLocalCacheDir()) {
            File secondaryCacheDir = getSecondaryCacheDir(context);
            if (secondaryCacheDir != null && secondaryCacheDir.exists()) {
                deleteOlderThan(secondaryCacheDir, deleteTime);
            }
        }
    }

    /**
     * Walks the tree depth-first and deletes files whose lastModified is before threshold, an
     * epoch-millis cutoff. Directories are judged by content, not age: one is deleted only once it
     * is empty after its own sweep. The starting directory itself is never deleted. If listFiles
     * returns null (not a directory, or unreadable), the call does nothing.
     */
    public static void deleteOlderThan(File file, long threshold) {
        File[] list = file.listFiles();
        if (list == null) {
            return;
        }
        for (File child : list) {
            if (child.isDirectory()) {
                // Recursing before the emptiness check lets a directory emptied by this pass be
                // removed in the same pass.
                deleteOlderThan(child, threshold);

                String[] childList = child.list();
                if (childList != null && childList.length == 0) {
                    child.delete();
                }

            } else if (child.lastModified() < threshold) {
                child.delete();
            }
        }
    }

    /**
     * Gives each item its own temp folder, temp/<location name>/<storage index>/<path hashCode>.
     * For example, an item at index 1 gets temp/<name>/1/<hash>. The folder is created when
     * absent. The item's path must be non-null because its hashCode is taken.
     */
    public static File getItemTempDir(Context context, FileItem source) {
        String tempPath = getTempDir(context).getAbsolutePath();
        tempPath = PathUtils.joinPath(tempPath, source.getLocation().getName());
        tempPath = PathUtils.joinPath(tempPath, source.getStorageIndex() + "/" + source.getPath().hashCode());

        File result = new File(tempPath);

        if (!result.exists()) {
            result.mkdirs();
        }

        return result;
    }

    /**
     * subPath is resolved relative to the temp dir and may contain several levels. mkdirs creates
     * all of them when missing.
     */
    public static File getTempSubDir(Context context, String subPath) {
        File tempDir = getTempDir(context);
        File result = new File(tempDir, subPath);

        if (!result.exists()) {
            result.mkdirs();
        }

        return result;
    }

    /**
     * Temp lives inside the main cache dir, never the secondary one, whatever the setting says.
     */
    public static File getTempDir(Context context) {
        File mainCacheDir = getMainCacheDir(context);
        return new File(mainCacheDir, "temp");
    }

    public static File getMainCacheDir(Context context) {
        return StorageVolumes.getCacheDirOrFallback(context);
    }

    public static File getSecondaryCacheDir(Context context) {
        return StorageVolumes.getLocalCacheDir(context);
    }

    /**
     * Returns <root>/<location name>/<index>, creating it if missing. The root follows
     * useLocalCacheDir() at call time, so flipping that setting points later calls at a different
     * tree.
     */
    public static File getCategoryDir(Context context, StorageLocation source, int index) {
        String cacheRoot;

        if (AppSettings.useLocalCacheDir()) {
            cacheRoot = getSecondaryCacheDir(context).getAbsolutePath();
        } else {
            cacheRoot = getMainCacheDir(context).getAbsolutePath();
        }

        cacheRoot = PathUtils.joinPath(cacheRoot, source.getName());
        cacheRoot = PathUtils.joinPath(cacheRoot, String.valueOf(index));

        File cacheDir = new File(cacheRoot);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return cacheDir;
    }

    /**
     * Per-item cache folder: the category dir plus the decimal hashCode of the item's path,
     * created if missing.
     */
    public static File getItemDir(Context context, FileItem source) {
        File categoryDir = getCategoryDir(context, source.getLocation(), source.getStorageIndex());
        File result = new File(categoryDir, String.valueOf(source.getPath().hashCode()));

        if (!result.exists()) {
            result.mkdirs();
        }

        return result;
    }
}
