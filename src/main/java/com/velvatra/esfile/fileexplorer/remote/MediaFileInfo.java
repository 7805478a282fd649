/*
 * Extends a local file entry with a category filter, an optional label and a cached size, and
 * provides static checks that decide whether a media path is hidden. getHiddenType strips a
 * storage prefix off the path and settles app data folders itself. It then defers to
 * resolveHiddenType, which checks the file's directory and then its ancestors below the prefix for
 * the OS hidden flag, a .nomedia file or a .hidden listing. Answers are stored per directory in
 * the caller's map, so repeated calls over one tree reuse earlier results. Child counts go through
 * the filter, and equality is by absolute path.
 */
package com.velvatra.esfile.fileexplorer.remote;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Scanner;

public class MediaFileInfo extends LocalFileInfo {
    private Long cachedSize;
    private String label;
    private LibraryFileHelper.MediaTypeFilter filter;

    public MediaFileInfo(LibraryFileHelper helper, File file, LibraryFileHelper.MediaTypeFilter filter, StorageLocation platformLocation) {
        super(helper, file, platformLocation);
        this.filter = filter;
    }

    public MediaFileInfo(BaseFileProvider helper, LocalFileInfo fileInfo, LibraryFileHelper.MediaTypeFilter filter) {
        super(helper, fileInfo);
        this.filter = filter;
    }

    /**
     * The prefix is the location's own path, or "/sdcard" or "/storage/emulated/0" when the path
     * starts with one of those instead.
     */
    public static Visibility getHiddenType(StorageLocation type, File file, HashMap<String, Visibility> cache) {

        String path = file.getAbsolutePath();
        String nomedia = null;
        String prefix = type.getPath();

        try {
            if (file.isHidden()) {
                return Visibility.HIDDEN_OS;
            }

            if (path.startsWith(prefix)) {
                nomedia = path.substring(prefix.length());
            } else if (path.startsWith("/sdcard")) {
                nomedia = path.substring("/sdcard".length());
                prefix = "/sdcard";
            } else if (path.startsWith("/storage/emulated/0")) {
                nomedia = path.substring("/storage/emulated/0".length());
                prefix = "/storage/emulated/0";
            } else {
                // A path under none of the prefixes is reported, then examined in full with the
                // location's prefix kept for the ancestor walk.
                com.socialnmobile.commons.reporter.ErrorReport reporter = com.socialnmobile.commons.reporter.Reporter.newReport();
                reporter.prepare();
                reporter.setMessage("Invalid Hidden Media Path problem!");
                reporter.setDetail(path + ":" + prefix);
                reporter.send();

                nomedia = path;
            }

            // app data folders stay hidden unless the media scanner lists them
            if (nomedia.startsWith("/Android/data")) {
                // For example, "/storage/emulated/0/Android/data/x/files" under prefix
                // "/storage/emulated/0" leaves "/Android/data/x/files", which must appear exactly
                // in the scanner's set to stay visible.
                if (MediaScanner.getVisibleDataPaths().contains(nomedia)) {
                    return Visibility.VISIBLE;
                } else {
                    return Visibility.HIDDEN_DATA;
                }
            }

            return resolveHiddenType(file, prefix, cache);
        } catch (StringIndexOutOfBoundsException e) {
            com.socialnmobile.commons.reporter.ErrorReport r = com.socialnmobile.commons.reporter.Reporter.newReport();
            r.setMessage("IsHidenMedia Path problem!");
            r.setDetail(path + ":" + prefix);
            r.send();
        }

        return Visibility.VISIBLE;
    }

    /**
     * Tells why the file's directory, or one of its ancestors below the prefix,
     * is hidden (OS hidden flag, .nomedia or a .hidden entry), or VISIBLE.
     * A .nomedia file in the prefix directory itself is ignored.
     */
    private static Visibility resolveHiddenType(File file, String prefix, HashMap<String, Visibility> cache) {
        String dirPath = null;
        if (file.isDirectory()) {
            dirPath = file.getAbsolutePath();
        } else {
            dirPath = file.getParent();
        }

        File dir;

        // A null cache is replaced by a local map, so in that case results last only for this
        // call.
        if (cache != null && cache.containsKey(dirPath)) {
            return cache.get(dirPath);
        }
        if (cache == null) {
            cache = new HashMap<String, Visibility>();
        }

        dir = new File(dirPath);

        // notEmpty is true when the directory is the prefix itself, which exempts it from the
        // .nomedia check only.
        boolean notEmpty = prefix.equals(dirPath);
        File nomedia = new File(dirPath, ".nomedia");
        if (dir.isHidden()) {
            Visibility result = Visibility.HIDDEN_OS;
            cache.put(dirPath, result);
            return result;
        } else if (!notEmpty && nomedia.exists()) {
            Visibility result = Visibility.HIDDEN_NOMEDIA;
            cache.put(dirPath, result);
            return result;
        } else if (isDotHidden(dir)) {
            Visibility result = Visibility.HIDDEN_DOTHIDDEN;
            cache.put(dirPath, result);
            return result;
        } else if (dirPath.equals(File.separator)) {
            Visibility result = Visibility.VISIBLE;
            cache.put(dirPath, result);
            return result;
        }

        // walk every ancestor longer than the prefix, caching each result
        String[] parts = PathUtils.splitPath(dirPath);
        String checked = File.separator;
        for (String part : parts) {
            checked = PathUtils.joinPath(checked, part);
            // Only paths longer than the prefix are examined, so the prefix directory and
            // everything above it never hide a file.
            if (checked.length() > prefix.length()) {
                if (cache != null && cache.containsKey(checked)) {
                    Visibility result = cache.get(checked);
                    // A cached non-VISIBLE ancestor hides dirPath as HIDDEN_PARENT; a cached
                    // VISIBLE one lets the walk continue.
                    if (result != Visibility.VISIBLE) {
                        cache.put(dirPath, Visibility.HIDDEN_PARENT);
                        return Visibility.HIDDEN_PARENT;
                    }
                } else {
                    File pfile = new File(checked);
                    File pnomedia = new File(checked, ".nomedia");
                    if (pfile.isHidden()) {
                        cache.put(checked, Visibility.HIDDEN_OS);
                        cache.put(dirPath, Visibility.HIDDEN_PARENT);
                        return Visibility.HIDDEN_PARENT;
                    } else if (pnomedia.exists()) {
                        cache.put(checked, Visibility.HIDDEN_NOMEDIA);
                        cache.put(dirPath, Visibility.HIDDEN_PARENT);
                        return Visibility.HIDDEN_PARENT;
                    } else if (isDotHidden(pfile)) {
                        cache.put(checked, Visibility.HIDDEN_DOTHIDDEN);
                        cache.put(dirPath, Visibility.HIDDEN_PARENT);
                        return Visibility.HIDDEN_PARENT;
                    } else {
                        // Ancestors that pass are cached as VISIBLE, but dirPath itself gets no
                        // cache entry when the walk finishes.
                        cache.put(checked, Visibility.VISIBLE);
                    }
                }
            }
        }

        return Visibility.VISIBLE;
    }

    // true if the parent's .hidden file lists this file's name on a line
    public static boolean isDotHidden(File file) {

        // Reads the parent's .hidden file and matches each whole line exactly against the file's
        // name, so surrounding spaces prevent a match; a missing .hidden gives false.
        File dparent = file.getParentFile();
        File dothidden = new File(dparent, ".hidden");
        if (!dothidden.exists()) {
            return false;
        }
        Scanner lines = null;
        try {
            lines = new Scanner(dothidden);
            while (lines.hasNext()) {
                String fileName = lines.nextLine();
                if (file.getName().equals(fileName)) {
                    return true;
                }
            }
        } catch (FileNotFoundException e) {

        } finally {
            if (lines != null) {
                lines.close();
            }
        }

        return false;
    }

    public String getLabel() {
        return label;
    }

    public void setCachedSize(long length) {
        cachedSize = length;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        // Only MediaFileInfo objects compare equal, and only when their absolute paths match.
        if (!(object instanceof MediaFileInfo)) {
            return false;
        }

        String myPath = getJavaFile().getAbsolutePath();
        String subjectPath = ((MediaFileInfo) object).getJavaFile().getAbsolutePath();
        return myPath.equals(subjectPath);
    }

    @Override
    public void loadChildCount(boolean applyFilter) {
        // Counts only when the cached value is -1 or -3. The unfiltered branch still applies the
        // category filter but also drops names starting with a dot. A failed list stores -1, so
        // the next call tries again.
        if (getCachedChildCount() == -1 || getCachedChildCount() == -3) {
            if (applyFilter) {
                String[] list = file.list(filter);
                setCachedChildCount(list == null ? -1 : list.length);
            } else {
                String[] list = file.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename != null && filename.startsWith(".")) {
                            return false;
                        }
                        return filter.accept(dir, filename);
                    }
                });
                setCachedChildCount(list == null ? -1 : list.length);
            }
        }
    }

    public LibraryFileHelper.MediaTypeFilter getFilter() {
        return filter;
    }
}
