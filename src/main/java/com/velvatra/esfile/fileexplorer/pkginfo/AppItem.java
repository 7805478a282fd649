/*
 * Wraps one installed package's PackageInfo together with the PackageManager that produced it, and
 * exposes the package's label, icon, APK file, size, update time and flags. Label, size, update
 * time and APK file are fetched on first use and kept in fields, so the comparators, which call
 * the getters many times during a sort, reach the package manager or file system once per item for
 * those values. loadLabel can reuse a label cache keyed by package name, and comparatorByName
 * turns a sort key string into one of six comparators.
 */
package com.velvatra.esfile.fileexplorer.pkginfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;

public class AppItem {
    private PackageManager packageManager;
    private PackageInfo packageInfo;
    private File apkFile;

    private boolean selected;
    /**
     * Boxed types so that null means not yet computed; once set, these values are never refreshed.
     */
    private Long size;
    private Long lastUpdateTime;
    private String label;

    public AppItem(PackageManager pm, PackageInfo info) {
        packageManager = pm;
        packageInfo = info;
        selected = false;
    }

    // Returns true when the label had to be loaded from the package manager instead of the cache.
    public boolean loadLabel(HashMap<String, AppInfoHelper.LabelCacheEntry> labelCache) {
        if (label == null) {
            if (labelCache != null) {
                AppInfoHelper.LabelCacheEntry entry = labelCache.get(getPackageName());
                if (entry != null && entry.getLastUpdateTime() == getLastUpdateTime()) {
                    label = entry.getLabel();
                }
            }
            if (label == null) {
                label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                return true;
            }
        }
        return false;
    }

    public File getApkFile() {
        // The path comes from sourceDir and is built once per item.
        if (apkFile == null) {
            apkFile = new File(packageInfo.applicationInfo.sourceDir);
        }
        return apkFile;
    }

    public String getFormattedDate(Context context) {
        return DisplayUtils.formatDate(context, getLastUpdateTime());
    }

    public String getFormattedSize(Context context) {
        return FileUtils.formatFileSize(context, getSize());
    }

    public Drawable getIcon() {
        return packageInfo.applicationInfo.loadIcon(packageManager);
    }

    public long getLastUpdateTime() {
        if (lastUpdateTime == null) {
            lastUpdateTime = packageInfo.lastUpdateTime;
        }

        return lastUpdateTime;
    }

    public String getLabel() {
        if (label == null) {
            // Passing no cache forces the package-manager lookup on first call.
            loadLabel(null);
        }

        return label;
    }

    public String getPackageName() {
        return packageInfo.packageName;
    }

    public long getSize() {
        if (size == null) {
            // Size is the APK file's length in bytes, measured once.
            size = getApkFile().length();
        }

        return size;
    }

    public String getVersionName() {
        return packageInfo.versionName;
    }

    public long getDataSize() {
        return AppInfoHelper.getDataSize(packageInfo);
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isSystemApp() {
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
    }

    public boolean isRemovable() {
        // True when FLAG_SYSTEM is clear, or when FLAG_UPDATED_SYSTEM_APP is set even if
        // FLAG_SYSTEM is also set.
        int flags = packageInfo.applicationInfo.flags;
        return (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    /**
     * Keys are matched exactly and case-sensitively; any other key yields null.
     */
    public static Comparator<AppItem> comparatorByName(String sortBy) {
        Comparator<AppItem> comparator = null;
        if (sortBy.equals("NameUp")) {
            comparator = new NameUpComparator();
        } else if (sortBy.equals("NameDown")) {
            comparator = new NameDownComparator();
        } else if (sortBy.equals("SizeUp")) {
            comparator = new SizeUpComparator();
        } else if (sortBy.equals("SizeDown")) {
            comparator = new SizeDownComparator();
        } else if (sortBy.equals("DateUp")) {
            comparator = new DateUpComparator();
        } else if (sortBy.equals("DateDown")) {
            comparator = new DateDownComparator();
        }

        return comparator;
    }

    public static class NameUpComparator implements Comparator<AppItem> {
        Collator collator = Collator.getInstance();

        public NameUpComparator() {
            // Canonical decomposition lets precomposed and decomposed accented labels compare as
            // equal forms, while IDENTICAL strength still separates labels that differ only in
            // case or accents.
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(final AppItem lhs, final AppItem rhs) {
            return collator.compare(lhs.getLabel(), rhs.getLabel());
        }
    }

    public static class NameDownComparator implements Comparator<AppItem> {
        Collator collator = Collator.getInstance();

        public NameDownComparator() {
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            collator.setStrength(Collator.IDENTICAL);
        }

        @Override
        public int compare(final AppItem lhs, final AppItem rhs) {
            // The arguments are swapped relative to NameUpComparator, which reverses the order.
            return collator.compare(rhs.getLabel(), lhs.getLabel());
        }
    }

    public static class SizeUpComparator implements Comparator<AppItem> {
        @Override
        public int compare(final AppItem lhs, final AppItem rhs) {
            return (int) (lhs.getSize() - rhs.getSize());
        }
    }

    public static class SizeDownComparator implements Comparator<AppItem> {
        @Override
        public int compare(final AppItem lhs, final AppItem rhs) {
            return (int) (rhs.getSize() - lhs.getSize());
        }
    }

    public static class DateUpComparator implements Comparator<AppItem> {
        @Override
        public int compare(final AppItem lhs, final AppItem rhs) {
            long u1 = lhs.getLastUpdateTime();
            long u2 = rhs.getLastUpdateTime();
            // Three-way comparison of the long timestamps, for example 100 against 200 gives -1,
            // equal values give 0.
            return (u1 < u2) ? -1 : ((u1 == u2) ? 0 : 1);
        }
    }

    public static class DateDownComparator implements Comparator<AppItem> {
        @Override
        public int compare(final AppItem lhs, final AppItem rhs) {
            long u1 = lhs.getLastUpdateTime();
            long u2 = rhs.getLastUpdateTime();
            // Same comparison with the results inverted, so newer updates come first.
            return (u1 < u2) ? 1 : ((u1 == u2) ? 0 : -1);
        }
    }
}
