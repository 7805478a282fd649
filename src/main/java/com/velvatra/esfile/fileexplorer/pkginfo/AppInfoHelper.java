package com.velvatra.esfile.fileexplorer.pkginfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.velvatra.esfile.fileexplorer.EventBus;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.async.LocalBroadcaster;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The installed apps (the APPS location and the app manager): the list, its two pages
 * (APPS_DOWNLOADED: apps the user installed or updated, APPS_ALL), sizes, the APK backups and
 * the labels, cached per package and last update time.
 */
public class AppInfoHelper {

    public static final String PAGE_DOWNLOADED = "APPS_DOWNLOADED";
    public static final String PAGE_ALL = "APPS_ALL";

    private static final Pattern APP_PATH = Pattern.compile(".*/Android/(?:data|obb|media)/([^/]+)/?$");
    private static final Pattern APP_SUBPATH = Pattern.compile(".*/Android/(?:data|obb|media)/([^/]+)(?:/.*)?$");

    private static AppInfoHelper instance;

    private final Context context;
    private final HashMap<String, LabelCacheEntry> labelCache = new HashMap<>();
    private List<AppItem> apps;

    /** A loaded label, valid while the package's last update time stays the same. */
    public static class LabelCacheEntry {
        private final String label;
        private final long lastUpdateTime;

        LabelCacheEntry(String label, long lastUpdateTime) {
            this.label = label;
            this.lastUpdateTime = lastUpdateTime;
        }

        public String getLabel() {
            return label;
        }

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }
    }

    /** Loads the app list off the main thread, then tells the screens that sizes changed. */
    public static class ScanTask extends BackgroundTask<Void, Void, Void> {
        private final Context context;

        public ScanTask(Context context) {
            super(TaskPriority.LOW);
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getInstance(context).load();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // the home grid reloads the cards of the listed locations
            ArrayList<String> changed = new ArrayList<>();
            changed.add(StorageLocation.of(com.velvatra.esfile.fileexplorer.StorageLocation.APP, 0).getKey());
            Intent intent = new Intent("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED");
            intent.putStringArrayListExtra("CHANGED_STORAGES", changed);
            LocalBroadcaster.getInstance().sendBroadcast(intent);
        }
    }

    private AppInfoHelper(Context context) {
        this.context = context.getApplicationContext();
        // an installed, updated or removed package makes the list stale
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // read again (the home card shows the new figures once the scan ends)
                refresh();
                new ScanTask(c).execute();
                EventBus.getInstance().postPackageChanged(intent.getData().getSchemeSpecificPart());
            }
        }, filter);
    }

    public static synchronized AppInfoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfoHelper(context);
        }
        return instance;
    }

    /** Reads the installed packages and their labels again. Blocking. */
    public void load() {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        List<AppItem> items = new ArrayList<>();
        for (PackageInfo info : packages) {
            if (info.applicationInfo == null) {
                continue;
            }
            AppItem item = new AppItem(pm, info);
            synchronized (labelCache) {
                if (item.loadLabel(labelCache)) {
                    labelCache.put(item.getPackageName(), new LabelCacheEntry(item.getLabel(), item.getLastUpdateTime()));
                }
            }
            items.add(item);
        }
        synchronized (this) {
            apps = Collections.unmodifiableList(items);
        }
    }

    /** Drops the list: the next reader loads it again. */
    public synchronized void refresh() {
        apps = null;
    }

    public synchronized boolean isScanRequired() {
        return apps == null;
    }

    private List<AppItem> getApps() {
        List<AppItem> list;
        synchronized (this) {
            list = apps;
        }
        while (list == null) {
            load();
            synchronized (this) {
                list = apps;
            }
        }
        return list;
    }

    public synchronized boolean isCached(String pageKey) {
        return apps != null;
    }

    /** The apps of a page; a new list the caller may sort. */
    public List<AppItem> getAppItems(String pageKey) {
        return filter(getApps(), PAGE_ALL.equals(pageKey));
    }

    private static List<AppItem> filter(List<AppItem> all, boolean includeSystem) {
        List<AppItem> items = new ArrayList<>();
        if (all != null) {
            for (AppItem item : all) {
                if (includeSystem || item.isRemovable()) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /** Number of apps known so far (0 before the first scan); system apps count as hidden. */
    public int getCount(boolean showHidden) {
        List<AppItem> list;
        synchronized (this) {
            list = apps;
        }
        return filter(list, showHidden).size();
    }

    /** Total APK size of the apps known so far. */
    public long getTotalSize(boolean showHidden) {
        List<AppItem> list;
        synchronized (this) {
            list = apps;
        }
        long total = 0;
        for (AppItem item : filter(list, showHidden)) {
            total += item.getSize();
        }
        return total;
    }

    public AppItem getAppItem(String packageName) {
        if (packageName == null) {
            return null;
        }
        for (AppItem item : getApps()) {
            if (packageName.equals(item.getPackageName())) {
                return item;
            }
        }
        return null;
    }

    // -- backups

    public File getBackupFolder() {
        return new File(LocalManager.getInstance().getMainStoragePath() + "/backups/apps");
    }

    /** Where the app's APK is backed up (the folder is made if missing). */
    public File backupFile(AppItem item) {
        File folder = getBackupFolder();
        folder.mkdirs();
        return new File(folder, item.getPackageName() + ".apk");
    }

    /** The packages of the backed-up APKs, by package name. */
    public Map<String, PackageInfo> getPackageInfos() {
        Map<String, PackageInfo> infos = new HashMap<>();
        File[] files = getBackupFolder().listFiles();
        if (files != null) {
            PackageManager pm = context.getPackageManager();
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".apk")) {
                    PackageInfo info = pm.getPackageArchiveInfo(f.getAbsolutePath(), 0);
                    if (info != null) {
                        infos.put(info.packageName, info);
                    }
                }
            }
        }
        return infos;
    }

    /** The package's version code: a backup older than the installed app has a smaller one. */
    @SuppressWarnings("deprecation")
    public static long getDataSize(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /** The label, version and path of an APK file, or null when it does not parse. */
    public static PackageTexts loadPackageTexts(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        PackageTexts texts = new PackageTexts();
        texts.title = info.applicationInfo.loadLabel(pm).toString();
        texts.subtitle = info.packageName + (info.versionName != null ? " " + info.versionName : "");
        texts.path = apkPath;
        return texts;
    }

    // -- paths

    /** Whether the path is an app's own folder under Android/data, obb or media. */
    public static boolean isAppPath(String path) {
        return path != null && APP_PATH.matcher(path).matches();
    }

    /** The package of an app folder path (or of a path under it); a plain name is returned as is. */
    public static String extractPackageName(String path) {
        if (path == null) {
            return null;
        }
        Matcher m = APP_SUBPATH.matcher(path);
        if (m.matches()) {
            return m.group(1);
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * The package of an installed APK path (/data/app/[~~x==/]&lt;package&gt;-&lt;suffix&gt;/base.apk),
     * or the uri-encoded path where it is not one.
     */
    public static String encodeLocation(String apkPath) {
        File dir = apkPath == null ? null : new File(apkPath).getParentFile();
        if (dir != null && apkPath.startsWith("/data/app/")) {
            String name = dir.getName();
            int dash = name.indexOf('-');
            return dash > 0 ? name.substring(0, dash) : name;
        }
        return Uri.encode(apkPath);
    }
}
