/*
 * Static helpers for a file browser. They classify FileItem entries, build string URIs from a
 * location, a storage index, a path and a last-modified fragment, sort and filter listings, format
 * byte counts according to the user's size-unit preference, and map between file extensions and
 * MIME types. All state is static: a fixed extension-to-MIME table and its reverse, built once at
 * class load; a per-path writability cache; and locale-dependent number formats that the medium
 * size formatter reuses. Several methods send a report through Reporter when they meet an
 * unexpected condition, then carry on with a fallback result instead of throwing.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.PatternMatcher;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.pkginfo.AppInfoHelper;
import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.socialnmobile.commons.reporter.ReportBuilder;
import com.socialnmobile.commons.reporter.Reporter;

import util.check.Preconditions;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {

    @SuppressWarnings("unused")
    private static final Logger log = Logger.getLogger("FileManager.FileUtils");

    /**
     * Chooses the formatter that formatFreeSpace and formatSizePair use: SHORT picks
     * formatShortFileSize, MEDIUM picks formatMediumFileSize, and NORMAL or any other value, null
     * included, picks formatFileSize.
     */
    public static enum SizeStyle {NORMAL, MEDIUM, SHORT};

    /**
     * Returns true at the first directory it finds; an empty list gives false.
     */
    public static boolean containsDirectory(List<FileItem> list) {
        for (FileItem info : list) {
            if (info.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the package manager which activities would handle ACTION_VIEW for this file's share URI
     * and MIME type. It answers true only when some matched filter declares a path pattern whose
     * text contains the extension. Activities that match by type alone, with no path patterns, do
     * not count.
     */
    public static boolean canOpenWithViewer(Context context, FileItem info) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String extension = info.getExtension();
        // Without an extension there is nothing to compare against filter paths, so the method
        // returns before querying.
        if (TextUtils.isEmpty(extension)) {
            return false;
        }

        Uri uri = FileIntents.getShareUri(context,  info.getFile());
        intent.setDataAndType(uri, info.getMimeType());

        // GET_RESOLVED_FILTER makes each ResolveInfo carry the filter that matched, which the loop
        // below inspects. MATCH_DEFAULT_ONLY keeps only activities that accept the default
        // category, the same ones a plain startActivity could launch.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER | PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && list.size() > 0) {
            for (ResolveInfo info2 : list) {
                if (info2.filter != null) {
                    Iterator<PatternMatcher> it2 = info2.filter.pathsIterator();
                    if (it2 != null) {
                        while (it2.hasNext()) {
                            PatternMatcher matcher = it2.next();
                            String path = matcher.getPath();
                            // This is a plain substring test, so the extension "doc" also matches
                            // a pattern whose text contains "docx".
                            if (path != null && path.contains(extension)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * These scheme checks are case-sensitive, and a null scheme gives false.
     */
    public static boolean isContentScheme(String scheme) {
        return ContentResolver.SCHEME_CONTENT.equals(scheme);
    }

    public static boolean isFileScheme(String scheme) {
        return ContentResolver.SCHEME_FILE.equals(scheme);
    }

    public static boolean isHttpScheme(String scheme) {
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * The local copy counts as current when it exists, has exactly the remote size, and is not
     * older at whole-second resolution. Dividing both times by 1000 ignores millisecond
     * differences: a local time of 1700000000500 and a remote time of 1700000000999 both become
     * 1700000000, so the check passes.
     */
    public static boolean isFileUpToDate(File local, FileItem remote) {
        return local.exists() && local.length() == remote.getSize() && local.lastModified() / 1000 >= remote.getLastModified() / 1000;
    }

    /**
     * Locations are compared by reference, so both entries need the same StorageLocation constant
     * as well as the same storage index.
     */
    public static boolean isSameSource(FileItem info1, FileItem info2) {
        return info1.getLocation() == info2.getLocation() &&
            info1.getStorageIndex() == info2.getStorageIndex();
    }

    /**
     * Two LocalFileInfo entries count as equivalent even when their locations or indices differ.
     */
    public static boolean isEquivalentSource(FileItem info1, FileItem info2) {
        return isSameSource(info1, info2) || (isVirtualEntry(info1) && isVirtualEntry(info2));
    }

    public static boolean isVirtualEntry(FileItem info) {
        return info instanceof LocalFileInfo;
    }

    public static boolean isSpecialEntry(FileItem file) {
        return file instanceof CachedFileEntry;
    }

    public static boolean isDirectoryMime(String mimeType) {
        return "application/x-directory".equals(mimeType);
    }

    /**
     * The key must not be null, because startsWith is called on it directly.
     */
    public static boolean isDirectoryKey(String key) {
        return key.startsWith("dir_");
    }

    /**
     * Refers to the AppItem class in this package by its full name; it is a different class from
     * the imported pkginfo AppItem that toAppInfoUri takes.
     */
    public static boolean isPlaceholderEntry(FileItem info) {
        return info instanceof com.velvatra.esfile.fileexplorer.remote.AppItem;
    }

    public static boolean isMediaUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        if (uri.getHost() != null && uri.getHost().contains("media")) {
            return true;
        }
        return false;
    }

    /**
     * Only the parent is made canonical before the comparison. A canonical form that differs from
     * the absolute form therefore comes from the final name component alone, not from links higher
     * up the path.
     */
    public static boolean isSymbolicLink(File file) throws IOException {
        if (file.getParent() != null) {
            File parent = file.getParentFile().getCanonicalFile();
            file = new File(parent, file.getName());
        }
        return !file.getCanonicalFile().equals(file.getAbsoluteFile());
    }

    /**
     * A null type, an empty type and the generic octet-stream type all count as unknown.
     */
    public static boolean isUnknownMime(String mimeType) {
        return TextUtils.isEmpty(mimeType) || "application/octet-stream".equals(mimeType);
    }

    public static String toAppUri(StorageLocation location, FileItem info) {
        String pkg = AppInfoHelper.encodeLocation(PathUtils.resolvePath(location, info.getPath(), true));
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(com.velvatra.esfile.fileexplorer.StorageLocation.APP.getKey());
        builder.authority("app");
        builder.path("/" + pkg);
        builder.fragment(String.valueOf(info.getLastModified()));
        return builder.build().toString();
    }

    /**
     * An entry outside a media location is reported once as severe but is still converted. The
     * scheme is then the location's dir key, or null when the location itself is null.
     */
    public static String toMediaUri(FileItem entry) {
        if (!com.velvatra.esfile.fileexplorer.StorageLocation.isMediaType(entry.getLocation())) {
            if (entry.getLocation() != null) {
                ReportBuilder report = Reporter.reportError();
                report.markSevere();
                report.withSummary("NO MEDIA FILE INFO?");
                report.markOnce();
                report.withMessage(entry.getLocation().getName());
                report.send();
            } else {
                ReportBuilder report = Reporter.reportError();
                report.markSevere();
                report.withSummary("NO MEDIA FILE INFO?");
                report.markOnce();
                report.withMessage("null");
                report.send();
            }
        }
        String scheme = entry.getLocation() != null ? entry.getLocation().getDirKey() : null;
        return FileUtils.buildUri(entry.getPath(), scheme, entry.getStorageIndex(), entry.getLastModified(), null);
    }

    public static String buildLocationUri(StorageLocation location, String path) {
        return buildLocationUriWithQuery(location, path, null);
    }

    public static String buildLocationUriWithQuery(StorageLocation location, String path, String query) {
        // A path that is not normalized is only reported; the URI is still built from it.
        if (!PathUtils.isNormalized(path)) {
            ReportBuilder report = Reporter.reportError();
            report.withTag("MAKE LOCATION URI INVALID PATH");
            report.markSevere();
            report.markOnce();
            report.withMessage("location:" + location.getType().getName() + ",path:" + path);
            report.send();
        }
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(location.getType().getName());
        builder.authority(String.valueOf(location.getIndex()));
        builder.path(path);
        if (query != null) {
            builder.query(query);
        }
        return builder.build().toString();
    }

    public static String toLocalUri(FileItem entry) {
        // Only valid for LocalFileInfo entries. The scheme is always "local" and the authority is
        // always 0, whatever the entry's own index.
        Preconditions.check(isVirtualEntry(entry));
        return buildUri(entry.getPath(), "local", 0, entry.getLastModified(), null);
    }

    public static String toRemoteUri(FileItem file) {
        // Anything other than a RecycleBinFileInfo fails this cast with ClassCastException. The
        // URI uses the index path instead of getPath, and the location key instead of its name.
        RecycleBinFileInfo info = (RecycleBinFileInfo) file;
        return buildUri(info.getIndexPath(), info.getLocation().getKey(), info.getStorageIndex(), info.getLastModified(), null);
    }

    /** The entry's location uri (as FileLocation.fromUri reads it) with lastModified as fragment. */
    public static String toEntryUri(FileItem entry) {
        // Uses the location's name as the scheme, whereas buildUriWithQuery and toRemoteUri use
        // the location's key.
        return buildUri(entry.getPath(), entry.getLocation().getName(), entry.getStorageIndex(), entry.getLastModified(), null);
    }

    public static String buildUri(String path, String scheme, int id, long lastModified, String query) {
        Uri.Builder builder = new Uri.Builder();
        builder.path(path);
        builder.scheme(scheme);
        builder.authority(String.valueOf(id));
        if (query != null) {
            builder.encodedQuery(query);
        }
        builder.fragment(String.valueOf(lastModified));
        return builder.build().toString();
    }

    public static String buildUriWithQuery(FileItem entry, String query) {
        return FileUtils.buildUri(entry.getPath(), entry.getLocation().getKey(), entry.getStorageIndex(), entry.getLastModified(), query);
    }

    /**
     * Returns null for a null list, and the same list object when no FileList is given; otherwise
     * it returns a new list. With folders first, directories and files are sorted separately and
     * then joined, so every directory comes before every file whatever the comparator does.
     */
    public static List<FileItem> sortFiles(List<FileItem> files, FileList fileList) {
        if (files == null) {
            return null;
        }
        if (fileList == null) {
            return files;
        }
        // A null comparator leaves each group in its input order.
        Comparator<FileItem> comparator = fileList.getComparator();

        if (fileList.isFoldersFirst()) {
            List<FileItem> folder = new ArrayList<FileItem>();
            List<FileItem> file = new ArrayList<FileItem>();
            for (FileItem info : files) {
                if (info.isDirectory()) {
                    folder.add(info);
                } else {
                    file.add(info);
                }
            }
            List<FileItem> sorted = new ArrayList<FileItem>();
            // folder sort
            if (comparator != null) {
                // Collections.sort throws IllegalArgumentException when the comparator breaks its
                // contract. In that case the ascending and descending name comparators are retried
                // with the matching collator-based comparator; a failure of that retry is ignored,
                // and the list keeps whatever order it was left in.
                try {
                    Collections.sort(folder, comparator);
                } catch (IllegalArgumentException e) {
                    if (comparator instanceof FileList.NameUpComparator) {
                        try {
                            Collections.sort(folder, FileList.create("CollatorNameUp").getComparator());
                        } catch (IllegalArgumentException e2) {
                        }
                    } else if (comparator instanceof FileList.NameDownComparator) {
                        try {
                            Collections.sort(folder, FileList.create("CollatorNameDown").getComparator());
                        } catch (IllegalArgumentException e2) {
                        }
                    }
                    // The report names the first folder's location and the comparator class; an
                    // empty group has no location to name, so it sends a shorter report.
                    if (folder.size() > 0) {
                        FileItem info = folder.get(0);
                        ReportBuilder report = Reporter.reportError();
                        report.withSummary("FUSORT1!!!:");
                        report.markSevere();
                        report.withThrownException(e);
                        report.withMessage(info.getLocation().getName() + ":" + comparator.getClass().getName());
                        report.send();
                    } else {
                        ReportBuilder report = Reporter.reportError();
                        report.withSummary("FUSORT2!!!:");
                        report.withMessage(comparator.getClass().getName());
                        report.send();
                    }
                }
            }
            // file sort
            if (comparator != null) {
                try {
                    Collections.sort(file, comparator);
                } catch (IllegalArgumentException e) {
                    if (comparator instanceof FileList.NameUpComparator) {
                        try {
                            Collections.sort(file, FileList.create("CollatorNameUp").getComparator());
                        } catch (IllegalArgumentException e2) {
                        }
                    } else if (comparator instanceof FileList.NameDownComparator) {
                        try {
                            Collections.sort(file, FileList.create("CollatorNameDown").getComparator());
                        } catch (IllegalArgumentException e2) {
                        }
                    }
                    if (file.size() > 0) {
                        FileItem info = file.get(0);
                        // When an ascending-name sort fails on fewer than 30 files, every name is
                        // joined with a trailing comma into an extra report, for example "a,b,c,".
                        if (comparator instanceof FileList.NameUpComparator && file.size() < 30) {
                            String names = "";
                            for (FileItem info2 : file) {
                                names += info2.getName() + ",";
                            }
                            ReportBuilder report = Reporter.reportError();
                            report.markSevere();
                            report.withTag("ALPHANUM SORT");
                            report.withMessage(names);
                            report.send();
                        }
                        ReportBuilder report = Reporter.reportError();
                        report.withSummary("FUSORT3!!!:");
                        report.markSevere();
                        report.withThrownException(e);
                        report.withMessage(info.getLocation().getName() + ":" + comparator.getClass().getName());
                        report.send();
                    } else {
                        ReportBuilder report = Reporter.reportError();
                        report.withSummary("FUSORT4!!!:");
                        report.withMessage(comparator.getClass().getName());
                        report.send();
                    }
                }
            }
            sorted.addAll(folder);
            sorted.addAll(file);
            return sorted;
        }
        // The copy keeps the caller's list in its order. If the sort fails here there is no
        // collator retry, and the copy is returned in whatever order the sort left it.
        List<FileItem> sorted = new ArrayList<FileItem>(files);
        if (comparator != null) {
            try {
                Collections.sort(sorted, comparator);
            } catch (IllegalArgumentException e) {
                ReportBuilder report = Reporter.reportError();
                report.markSevere();
                report.withSummary("FUSORT5!!!:");
                report.withMessage(comparator.getClass().getName() + ":" + e.getMessage());
                report.send();
            }
        }
        return sorted;
    }

    /**
     * An empty list gives true.
     */
    public static boolean allVirtualEntries(List<FileItem> lst) {
        for (FileItem f : lst) {
            if (!(f instanceof LocalFileInfo)) {
                return false;
            }
        }
        return true;

    }


    /**
     * Only moves the modification time forward; a file stamped later than the current clock is
     * left as it is. The result of setLastModified is not checked.
     */
    public static void touchFile(File file) {
        long time = file.lastModified();
        long current = System.currentTimeMillis();
        if (time < current) {
            file.setLastModified(current);
        }
    }

    /**
     * Extensions that are checked before the platform MimeTypeMap in getMimeTypeForExtension. The
     * keys are lowercase because lookups lowercase the extension first.
     */
    private static HashMap<String, String> mimeTypeByExtension = new HashMap<String, String>();
    private static HashMap<String, String> extensionByMimeType = new HashMap<String, String>();

    static {
        mimeTypeByExtension.put("mkv", "video/x-matroska");
        mimeTypeByExtension.put("flv", "video/x-flv");
        mimeTypeByExtension.put("m2ts", "video/MP2P");
        mimeTypeByExtension.put("mts", "video/MP2P");
        mimeTypeByExtension.put("md", "text/markdown");
        mimeTypeByExtension.put("fountain", "text/fountain");
        mimeTypeByExtension.put("ini", "text/ini");
        mimeTypeByExtension.put("opus", "audio/opus");
        mimeTypeByExtension.put("json", "text/x-json");
        mimeTypeByExtension.put("heic", "image/heic");
        mimeTypeByExtension.put("heif", "image/heif");
        mimeTypeByExtension.put("srt", "text/srt");
        mimeTypeByExtension.put("webm", "video/webm");
        mimeTypeByExtension.put("gz", "application/x-gzip");
        mimeTypeByExtension.put("xz", "application/x-xz");
        mimeTypeByExtension.put("rmvb", "application/vnd.rn-realmedia-vbr");
        mimeTypeByExtension.put("csv", "text/csv");

        // Must run after every put above; the reverse map is built only once.
        buildReverseMimeMap();
    }

    /**
     * Where two extensions share a type, as m2ts and mts share video/MP2P, the reverse map keeps
     * whichever one the HashMap iterates last, so which of the two getExtensionForMime returns is
     * not fixed.
     */
    private static void buildReverseMimeMap() {
        for (String key : mimeTypeByExtension.keySet()) {
            extensionByMimeType.put(mimeTypeByExtension.get(key), key);
        }
    }

    /**
     * Keyed by the exact path string, so "/a" and "/a/" are probed and cached separately; entries
     * stay until clearWritableCache is called.
     */
    private static HashMap<String, Boolean> writableCache = new HashMap<String, Boolean>();

    /**
     * Probes by creating a marker file in the directory and deleting it again. The result is true
     * only if the file exists afterwards and the delete succeeds; any exception during creation
     * leaves it false.
     */
    public static boolean isWritable(String path) {
        if (path == null) {
            return false;
        }
        if (writableCache.containsKey(path)) {
            return writableCache.get(path);
        }
        boolean writable = false;
        File dir = new File(path);
        File file = new File(dir, ".filemanger_wite_test");
        try {
            file.createNewFile();
            if (file.exists()) {
                writable = file.delete();
            }
        } catch (Exception e) {
        }
        // The result is cached only when the directory reports itself readable and writable, so
        // any other directory is probed again on every call.
        if (dir.canRead() && dir.canWrite()) {
            writableCache.put(path, writable);
        }
        return writable;
    }

    public static boolean isSameFile(FileItem file1, FileItem file2) {
        // Two LocalFileInfo entries are compared by BaseFileProvider even when their sources
        // differ.
        if (isVirtualEntry(file1) && isVirtualEntry(file2)) {
            return BaseFileProvider.isSameVirtualEntry(file1, file2);
        }
        if (!isSameSource(file1, file2)) {
            return false;
        }
        if (FileUtils.isVirtualEntry(file1)) {
            return BaseFileProvider.isSameVirtualEntry(file1, file2);
        }
        com.velvatra.esfile.fileexplorer.StorageLocation type = file1.getLocation();
        // SMB entries also need the same server. For every other location, the same location and
        // index is enough: paths are not compared here.
        if (type == com.velvatra.esfile.fileexplorer.StorageLocation.SMB) {
            return !SmbFileHelper.isSameServer(file1, file2) ? false : true;
        }
        return true;
    }

    public static void clearWritableCache() {
        writableCache.clear();
    }

    public static String commonMimeType(List<FileItem> files) {
        String common = null;
        for (FileItem file : files) {
            String mimeType = file.getMimeType();
            // One entry with a null or empty type makes the whole selection generic.
            if (TextUtils.isEmpty(mimeType)) {
                return "application/octet-stream";
            }
            if (common == null) {
                common = mimeType;
                continue;
            } else if (!common.equals(mimeType)) {
                String commonMain = topLevelMimeType(common);
                String mainType = topLevelMimeType(mimeType); 
                if (commonMain.equals(mainType)) {
                    common = commonMain + "/*";
                    continue;
                }
                // Cannot find a common mime type
                return "application/octet-stream";
            }
        }
        // Only an empty list reaches here with common still null.
        if (common == null) {
            return "application/octet-stream"; // empty select
        } else {
            return common;
        }
    }


    /**
     * Returns the part before the first slash, so "image/png" gives "image"; a string with no
     * slash comes back whole.
     */
    private static String topLevelMimeType(String mimeType) {
        if (!mimeType.contains("/")) {
            return mimeType;
        }
        int pos = mimeType.indexOf('/');
        return mimeType.substring(0, pos);
    }

    @SuppressLint("DefaultLocale")
    public static List<FileItem> filterFiles(List<FileItem> fileList, String pattern, boolean showHiddenFiles, boolean hideSystem) {
        if (fileList == null)  {
            return null;
        }

        // A null or empty pattern turns the name test off, so only the hidden-file rules apply.
        boolean isFilter = !TextUtils.isEmpty(pattern);
        String filterPattern = pattern != null ? pattern.toLowerCase() : null;
        PatternMatcher matcher = null; 
        if (pattern != null && pattern.contains("*")) {
            // Dots are escaped and each '*' becomes ".*" for PATTERN_SIMPLE_GLOB, so "*.txt"
            // becomes ".*\.txt". That matches "report.txt", which the substring test alone would
            // reject.
            String patternString = filterPattern.replace(".", "\\.").replace("*", ".*");
            matcher = new PatternMatcher(patternString, PatternMatcher.PATTERN_SIMPLE_GLOB);
        }
        List<FileItem> filterList = new ArrayList<FileItem>();
        for (FileItem item : fileList) {
            String fileName = isFilter ? item.getName().toLowerCase() : null;
            if (isFilter && !fileName.contains(filterPattern)) {
                if (matcher == null || !matcher.match(fileName)) {
                    continue;
                }
            }
            if (!item.isHidden()) {
                filterList.add(item);
                continue;
            }
            if (!showHiddenFiles) {
                continue;
            }
            if (!hideSystem) {
                filterList.add(item);
                continue;
            }
            if (RecycleBin.isInRecycleBin(item)) {
                continue;
            } else if (".android_secure".equals(item.getName())) {
                continue;
            } else {
                filterList.add(item);
            }
        }
        return filterList;
    }

    public static String formatFileSize(Context context, long size) {
        // Negative sizes are shown as "-".
        if (size < 0 ) {
            return "-";
        }
        // Size-unit mode 1 skips the platform Formatter and uses FileSizeFormatter with the flag
        // false.
        if (UserPrefs.getSizeUnitMode(context) == 1) {
            return FileSizeFormatter.format(size, false);
        }
        try {
            return Formatter.formatFileSize(context, size);
        } catch (RuntimeException e) {
            ReportBuilder report = Reporter.reportError();
            report.withSummary("FORMAT FILE SIZE RUNTIME");
            report.markSevere();
            report.withThrownException(e);
            report.withMessage("country:" + Locale.getDefault().getCountry() + ":" + Locale.getDefault().getLanguage());
            report.send();
            return FileSizeFormatter.format(size, AppSettings.useSiUnits());
        }
    }

    /**
     * Rebuilt by formatMediumFileSize whenever the default locale changes; that method is
     * synchronized so that callers do not share these fields while they are being replaced.
     */
    private static NumberFormat numberFormat;
    private static Locale cachedLocale;
    private static DecimalFormat decimalFormat;
    private static char decimalSeparator;
    

    /**
     * Starts from the platform string. When its leading number has two or more digits after the
     * decimal separator, it re-parses that number and prints it with the "#.#" pattern, keeping
     * the unit suffix. For example, "12.34 MB" gives "12.3 MB", and "12.04 MB" gives "12 MB",
     * because "#.#" drops a trailing zero.
     */
    public static synchronized String formatMediumFileSize(Context context, long size) {
        // early out
        if ( UserPrefs.getSizeUnitMode(context) == 1 ) {
            return FileSizeFormatter.formatMedium(size, false);
        }

        try {
            String fsize = Formatter.formatFileSize(context, size);
            // Rebuilding on a locale change keeps the separator and the parser matched to the
            // language Formatter used.
            if (cachedLocale == null || !cachedLocale.equals(Locale.getDefault())) {
                cachedLocale = Locale.getDefault();
                numberFormat = NumberFormat.getInstance();
                decimalFormat = new DecimalFormat("#.#");
                DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();
                decimalSeparator = dfs.getDecimalSeparator();
            }
            Matcher match;
            // The regex is anchored at the start and needs at least two digits after the
            // separator; \d* also accepts a number with nothing before the separator.
            if (decimalSeparator == ',') {
                match = Pattern.compile("^\\d*[,]\\d{2,}").matcher(fsize);
            } else {
                match = Pattern.compile("^\\d*[\\.]\\d{2,}").matcher(fsize);
            }
            boolean found = match.find();
            if ( found ) {
                try {
                    int s = match.start();
                    int e = match.end();
                    String number = fsize.substring(s, e);
                    String unit = fsize.substring(e);
                    // NumberFormat parses in the current locale, so "12,34" reads as 12.34 where
                    // the comma is the decimal separator.
                    float length = numberFormat.parse(number).floatValue();
                    return String.format("%s%s", decimalFormat.format(length), unit);
                } catch (Exception e) {
                    // something bad happened, early out
                    return formatShortFileSize(context, size);
                }
            }
            // No match, as with "900 B" or "1.5 MB", returns the short form.
            return formatShortFileSize(context, size);
        } catch (RuntimeException e) {
            // early out
            return FileSizeFormatter.formatMedium(size, AppSettings.useSiUnits());
        }
    }

    /**
     * Same order as formatFileSize: unit mode 1 first, then the platform short formatter, then
     * FileSizeFormatter with the app's SI-unit setting if that throws.
     */
    public static String formatShortFileSize(Context context, long size) {
        if (UserPrefs.getSizeUnitMode(context) == 1) {
            return FileSizeFormatter.formatShort(size, false);
        }

        try {
            return Formatter.formatShortFileSize(context, size);
        } catch (RuntimeException e) {
            return FileSizeFormatter.formatShort(size, AppSettings.useSiUnits());
        }
    }

    public static String formatFreeSpace(Context context, long size, SizeStyle style) {
        // Puts the size, formatted in the chosen style, into the free_size string resource.
        return context.getString(R.string.free_size,
                style == SizeStyle.SHORT ? formatShortFileSize(context, size)
                : style == SizeStyle.MEDIUM ? formatMediumFileSize(context, size)
                : FileUtils.formatFileSize(context, size));
    }

    /**
     * Free space comes first and total second, joined as "free / total", both in the same style.
     */
    public static String formatSizePair(Context context, long total, long free, SizeStyle style) {
        if (style == SizeStyle.SHORT) {
            return String.format("%s / %s", 
                    formatShortFileSize(context, free),
                    formatShortFileSize(context, total));
        } else if (style == SizeStyle.MEDIUM ) {
            return String.format("%s / %s", 
                    formatMediumFileSize(context, free),
                    formatMediumFileSize(context, total));
        } else {
            return String.format("%s / %s", 
                    FileUtils.formatFileSize(context, free),
                    FileUtils.formatFileSize(context, total));
        }
    }

    /**
     * Adds the "extension/" prefix, for example "xyz" becomes "extension/xyz"; getExtensionForMime
     * removes it again.
     */
    public static String toExtensionKey(String extension) {
        return "extension/" + extension;
    }

    public static long getDirectorySize(File folder, FilenameFilter filter) {
        // A non-directory gives its own length; File.length reports 0 for a path that does not
        // exist.
        if (!folder.isDirectory()) {
            try {
                return folder.length();
            } catch (Exception e) {
                ReportBuilder report = Reporter.reportError();
                report.markSevere();
                report.withTag("GET DIR SIZE");
                report.withThrownException(e);
                report.send();
                return 0;
            }
        } else {
            long size = 0;
            // Walks the tree with an explicit stack instead of recursion. The filter applies at
            // every level, so rejecting a directory also drops everything under it. Any entry
            // whose name starts with "." is skipped, whether file or directory, and a directory
            // that cannot be listed adds nothing.
            Stack<File> stack = new Stack<File>();
            stack.push(folder);
            while (stack.size() > 0) {
                File dir = stack.pop();
                File[] files = dir.listFiles(filter);
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.getName().startsWith(".")) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        stack.push(file);
                    } else {
                        size += file.length();
                    }
                }
            };
            return size;
        }
    }

    /**
     * Resolves the item's path through PathUtils and counts its levels with countPathLevels.
     */
    public static int getPathDepth(FileItem item) {
        String path = PathUtils.resolvePath(item.getStorageLocation(), item.getPath(), item.isDirectory());
        int level = countPathLevels(path);
        return level;
    }

    /**
     * Returns the number of '/' characters minus one: "/" gives 0, "/a/b" gives 1, "/a/b/" gives
     * 2, and both "" and null give -1.
     */
    public static int countPathLevels(String path) {
        int level = -1;
        if (path == null) {
            return -1;
        }
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                level += 1;
            }
        }
        return level;
    }

    /**
     * Lookup order: the platform MimeTypeMap first, then keys that toExtensionKey built, then the
     * reverse of the local table; null if all three miss.
     */
    public static String getExtensionForMime(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null) {
            return extension;
        }
        if (mimeType.startsWith("extension/")) {
            return mimeType.substring("extension/".length());
        }
        return extensionByMimeType.get(mimeType);
    }

    /**
     * Directories always get the directory type. Otherwise a type found from the extension
     * replaces the one passed in, which is returned unchanged only when there is no extension or
     * the extension is not known.
     */
    public static String resolveMimeType(FileItem info, String mimeType) {
        if (info.isDirectory()) {
            return "application/x-directory";
        }
        String extension = info.getExtension();
        if (extension != null) {
            String expect = getMimeTypeForExtension(extension);
            if (null != expect) {
                mimeType = expect;
            }
        }
        return mimeType;
    }

    public static String getMimeTypeForExtension(String extension) {
        // Lowercasing first makes "MKV" match "mkv"; a null extension throws here.
        extension = extension.toLowerCase();
        // The local table wins over the platform map, so "json" always gives text/x-json.
        String mimeType = mimeTypeByExtension.get(extension);
        if (mimeType != null) {
            return mimeType;
        }

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static String getMimeTypeOrDefault(String extension, String defaultMimeType) {
        String mt = getMimeTypeForExtension(extension);
        if (mt == null) {
            return defaultMimeType;
        }
        return mt;
    }

    public static String getMimeTypeForPath(String path) {
        // Uses PathUtils' lowercase extension for the path.
        return getMimeTypeForExtension(PathUtils.getExtensionLowerSimple(path));
    }

    public static int countFiles(File folder, FilenameFilter filter) {
        // A non-directory, even one that does not exist, counts as 1.
        if (!folder.isDirectory()) {
            return 1;
        }   
        int count = 0;
        // Same stack walk as getDirectorySize. Only non-directory entries are counted, and names
        // starting with "." are skipped along with everything under them.
        Stack<File> stack = new Stack<File>();
        stack.push(folder);
        while (stack.size() > 0) {
            File dir = stack.pop();
            File[] files = dir.listFiles(filter);
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.getName().startsWith(".")) {
                    continue;
                }   
                if (file.isDirectory()) {
                    stack.push(file);
                } else {    
                    count += 1;
                }
            }
        }
        return count;
    }

    public static ResolvedInfo queryFileInfo(Context context, Uri uri) {
        return queryFileInfoWithType(context, uri, null);
    }

    /**
     * Reads the display name and size from the provider, plus the DATA column for media URIs. Any
     * RuntimeException from the query is ignored, so the size stays -1, the real path stays null
     * and the name falls back to the URI path. When a name has no dot, an extension is added from
     * ext or, if ext is null, from the resolver's reported type.
     */
    public static ResolvedInfo queryFileInfoWithType(Context context, Uri uri, String ext) {
        long size = -1;
        String name = null;
        String realpath = null;
        String[] projection = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        boolean isMediaUri = FileUtils.isMediaUri(uri);
        if (isMediaUri) {
            projection = new String[] { 
                OpenableColumns.DISPLAY_NAME, 
                OpenableColumns.SIZE, MediaStore.MediaColumns.DATA 
            };
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            Cursor cursor = resolver.query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row is read.
                    if(cursor.moveToFirst()) {
                        name = cursor.getString(0);
                        if (!TextUtils.isEmpty(name) && !name.contains(".")) {
                            if (ext == null) {
                                ext = resolver.getType(uri);
                                ext = getExtensionForMime(ext);
                            }
                            if (ext != null) {
                                name += "." + ext;
                            }
                        }
                        // A display name containing '/' is cut down to its last component.
                        if (name != null && name.contains("/")) {
                            name = PathUtils.getFileName(name);
                        }
                        // Column indices follow the projection order: 0 for name, 1 for size, 2
                        // for data.
                        if (!cursor.isNull(1)) {
                            size = cursor.getLong(1);
                        }
                        if (isMediaUri && !cursor.isNull(2)) {
                            realpath = cursor.getString(2);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (RuntimeException e) {
        }

        // Improve if name == null
        if (TextUtils.isEmpty(name)) {
            // Used when the provider gave no name; the extension is added only if the path's last
            // component has none.
            name = PathUtils.getFileNameChecked(uri.getPath());
            if (TextUtils.isEmpty(PathUtils.getExtension(name))) {
                if (ext == null) {
                    ext = resolver.getType(uri);
                    ext = getExtensionForMime(ext);
                }
                if (ext != null) {
                    name += "." + ext;
                }
            }
        }

        return new ResolvedInfo(name, size, realpath);
    }

    /**
     * Tries the directory path followed by ".0.tmp", ".1.tmp" and so on, and returns the first
     * candidate that does not exist. For the directory path /a/b the candidates are /a/b.0.tmp,
     * /a/b.1.tmp and onward. Nothing is created; the loop ends only on a return or a
     * FileSystemException from getFile.
     */
    public static FileItem createTempFile(FileSource fileSource, FileItem curdir) throws FileSystemException {
        int i = 0;
        while (true) {
            String path = curdir.getPath();
            FileItem item = fileSource.getFile(path + "." + String.valueOf(i) + ".tmp");
            i += 1;
            if (!item.exists()) {
                return item;
            }
        }
    }

    /**
     * A selected item gives an "apk" authority with the APK's absolute path; any other item gives
     * "app" with its package name. In both cases the fragment is the last update time.
     */
    static public String toAppInfoUri(AppItem item) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(com.velvatra.esfile.fileexplorer.StorageLocation.APP.getKey());
        if (item.isSelected()) {
            builder.authority("apk");
            builder.path(item.getApkFile().getAbsolutePath());
        } else {
            builder.authority("app");
            builder.path("/" + item.getPackageName());
        }
        builder.fragment(String.valueOf(item.getLastUpdateTime()));
        return builder.build().toString();
    }
}
