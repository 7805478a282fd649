/*
 * Hands out one cached FileSource per storage location. On first request it builds the helper by
 * instantiating the location type's accessor class reflectively, initialising it with the
 * application context, and wrapping it in a FileSource. File and path lookups resolve to a
 * location first. Archive lookups reuse the cached helper and reopen it on the new archive.
 * removeHelper drops archive entries so the next request builds a fresh helper.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.content.Context;
import android.net.Uri;

import com.velvatra.esfile.fileexplorer.EventBus;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileHelperFactory {
    /**
     * Keyed by the remote StorageLocation, so one type at two indexes gets two separate helpers;
     * entries stay until removeHelper drops them.
     */
    private static Map<StorageLocation, FileSource> helperCache = new HashMap<>();
	private static Context appContext;

    public static FileSource getHelperForUri(StorageLocation location,
                                             Uri uri, LocalFileInfo item, int sortMode) {
        // The cast requires this location's accessor class to be an ArchiveViewerSession; a cached
        // helper is not rebuilt, only reopened on the new uri with the given item and sort mode.
        FileSource helper = getOrCreateHelper(location);
        ((ArchiveViewerSession)helper.getFileHelper()).open(uri, item, sortMode);
	    return helper;
    }

	public static FileSource getHelperForUriAndName(StorageLocation location, Uri uri,
                                                    String path, int parentSortMode,
                                                    int mode) {
		FileSource helper = getOrCreateHelper(location);
        ((ArchiveViewerSession)helper.getFileHelper()).openPath(uri, path, parentSortMode, mode);
		return helper;
	}

    public static Context getAppContext() {
        // Fetched from EventBus on the first call and kept afterwards, so every helper created
        // later shares the same context.
        if (appContext == null) {
            appContext = EventBus.getInstance().getContext();
        }
        return appContext;
    }

	public static FileSource getHelper(com.velvatra.esfile.fileexplorer.StorageLocation type, int index) {
        return getOrCreateHelper(StorageLocation.of(type, index));
    }

    public static FileSource getOrCreateHelper(StorageLocation location) {
        FileSource helper = helperCache.get(location);
        com.velvatra.esfile.fileexplorer.StorageLocation type = location.getType();
        if (helper == null) {
	        FileHelperBase h = null;
            // A type without an accessor class leaves h null and falls through to the exception
            // below.
            if (type.getAccessorClass() != null) {
                try {
                    h = (FileHelperBase) type.getAccessorClass().newInstance();
                    h.init(getAppContext(), location);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        	// Reached when the type has no accessor class and also when reflection failed, because
        	// those catches only print the trace and leave h null; nothing is cached then, so a
        	// later call tries again.
        	if (h == null) throw new RuntimeException("Not reachable : Not supported location");
            helper = new FileSource(getAppContext(), h);
            helperCache.put(location, helper);
        }
        return helper;
    }

    public static FileSource getHelperForFile(File file) {
        return getHelperForPath(file.getAbsolutePath());
    }

	public static FileSource getHelperForPath(String path) {
		// A path that is not normalised is reported with the path attached, then served by the
		// system-location helper instead of a location lookup.
		if (!PathUtils.isNormalized(path)) {
			ErrorReport r = Reporter.newReport();
			r.title("GLFONNP");
			r.attachStackTrace();
			r.detail(path);
			r.send();
			return getOrCreateHelper(StorageLocation.SYSTEM_LOCATION);
		}
		return getOrCreateHelper(LocalManager.getInstance().findLocation(path));
	}

    public static void removeHelper(com.velvatra.esfile.fileexplorer.StorageLocation type, int id) {
		// Only archive-viewer helpers may be dropped; type and id rebuild the same key that
		// getHelper uses, so the next request for it creates a new helper.
		common.debug.Assert.assertTrue(type == com.velvatra.esfile.fileexplorer.StorageLocation.ARCHIVE_VIEWER);
		StorageLocation sourceId = StorageLocation.of(type, id);
        helperCache.remove(sourceId);
    }
}
