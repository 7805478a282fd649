/*
 * String helpers for paths in a normalized form: non-empty, starting with the separator, and with
 * no trailing separator unless the path is the root "/". Most methods assert that form through
 * Preconditions. Many first send a Reporter error report, so a bad path is recorded before the
 * assertion runs. In non-debug builds, several getters skip the assertion and return a best-effort
 * result for malformed input. The class also sanitizes file names, extracts and strips extensions,
 * tests whether one path lies under another, and maps absolute paths to display paths relative to
 * a StorageLocation root.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.AppConfig;
import com.velvatra.esfile.fileexplorer.CardDataSource;
import com.velvatra.esfile.fileexplorer.StorageVolumes;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;
import util.check.Preconditions;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathUtils {
    /**
     * The platform file separator, "/" on Android. Some methods below compare against a literal
     * '/' instead.
     */
    public static final String SEPARATOR  = File.separator;

    /**
     * True only when sanitizeFileName would leave the name unchanged. Null gives false. "." and
     * ".." also give false, because sanitizing turns them into "(invalid)".
     */
    public static boolean isSanitized(String fileName)
    {
        if (fileName == null)
            return false;
        return fileName.equals(sanitizeFileName(fileName));
    }

    /**
     * Adds at most one separator. An empty string becomes "/".
     */
    public static String addTrailingSeparator(String path) {
        if (path.endsWith(SEPARATOR)) {
            return path;
        } else {
            return path + SEPARATOR;
        }
    }


    /**
     * Both parts must be normalized, so fileName already starts with "/". A root parent returns
     * fileName alone to avoid "//". For example, "/a" and "/b" give "/a/b".
     */
    public static String concatPath(String parent, String fileName)
    {
        Preconditions.assertTrue(PathUtils.isNormalized(parent));
        Preconditions.assertTrue(PathUtils.isNormalized(fileName));
        if (SEPARATOR.equals(parent)) {
            return fileName;
        } else {
            return parent + fileName;
        }
    }


    /**
     * Performs no normalization checks. It drops one leading "/" from fileName and makes sure
     * exactly one separator joins the parts. For example, "/a/" and "/b" give "/a/b".
     */
    public static String concatRelativePath(String parent, String fileName)
    {
        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }
        if (parent.endsWith(SEPARATOR)) {
            return parent + fileName;
        }
        return parent + SEPARATOR + fileName;
    }


    /**
     * fileName must be relative. A leading slash is reported (MPTH1) before the assertion fires,
     * so the offending pair appears in the report. For example, "/" and "x" give "/x", and "/a"
     * and "x" give "/a/x".
     */
    public static String joinPath(String parent, String fileName)
    {
        Preconditions.assertTrue(PathUtils.isNormalized(parent));
        if (fileName.startsWith("/")) {
            ErrorReport er = Reporter.newReport();
            er.message("MPTH1:");
            er.attachStackTrace();
            er.extra(parent + ":" + fileName);
            er.send();
        }
        Preconditions.assertFalse(fileName.startsWith("/"));
        String path;
        if (SEPARATOR.equals(parent)) {
            path = SEPARATOR + fileName;
        } else {
            path = parent + SEPARATOR + fileName;
        }
        // Catches a fileName with a trailing separator, such as "x/", which would make the joined
        // path non-normalized.
        if (!PathUtils.isNormalized(path)) {
            ErrorReport er = Reporter.newReport();
            er.message("!!!!MPTH2");
            er.attachStackTrace();
            er.extra(parent + ":" + fileName);
            er.send();
        }
        Preconditions.assertTrue(PathUtils.isNormalized(path));
        return path;
    }


    /**
     * Removes at most one trailing separator. The length check keeps the root "/" intact. A result
     * that is still not normalized, such as a relative input, is reported but returned as is.
     */
    public static String removeTrailingSeparator(String path)
    {
        Preconditions.assertNotNull(path);
        String removed = path;
        if (path.endsWith(SEPARATOR) && path.length() > 1) {
            removed = path.substring(0, path.length() - 1);
        }
        if (!isNormalized(removed)) {
            ErrorReport er = Reporter.newReport();
            er.markImportant();
            er.message("RLSISNOT!!:");
            er.attachStackTrace();
            er.extra(path);
            er.send();
        }
        return removed;
    }

    public static String toLowerCaseOrNull(String s) {
        if (s == null) {
            return null;
        } else {
            return s.toLowerCase();
        }
    }

    /**
     * Adds a missing leading separator and removes one trailing separator. For example, "a/b/"
     * becomes "/a/b" and "" becomes "/". Input with doubled trailing separators, such as "a//",
     * yields "/a/", which is reported.
     */
    public static String normalizePath(String path)
    {
        Preconditions.assertNotNull(path);
        String adjusted = path;
        if (!path.startsWith(SEPARATOR)) {
            adjusted = SEPARATOR + path;
        }
        if (adjusted.endsWith(SEPARATOR) && adjusted.length() > 1) {
            adjusted = adjusted.substring(0, adjusted.length() - 1);
        }
        if (!isNormalized(adjusted)) {
            ErrorReport er = Reporter.newReport();
            er.markImportant();
            er.message("NFPISNOT!!:");
            er.attachStackTrace();
            er.extra(path);
            er.send();
        }
        return adjusted;
    }

    /**
     * Strips every trailing separator before adding the leading one, so "a//" becomes "/a" and
     * "///" becomes "/". The length check stops the loop at a single "/".
     */
    public static String trimTrailingSeparators(String path)
    {
        Preconditions.assertNotNull(path);
        String adjusted = path;
        while (adjusted.endsWith(SEPARATOR) && adjusted.length() > 1) {
            adjusted = adjusted.substring(0, adjusted.length() - 1);
        }
        if (!adjusted.startsWith(SEPARATOR)) {
            adjusted = SEPARATOR + adjusted;
        }
        if (!isNormalized(adjusted)) {
            ErrorReport er = Reporter.newReport();
            er.markImportant();
            er.message("NFPISNOT 2 !!:");
            er.attachStackTrace();
            er.extra(path);
            er.send();
        }
        return adjusted;
    }

    /**
     * Prefixes a normalized path with the location's base directory, and maps the root to the base
     * directory itself. For example, base "/sdcard" and "/x" give "/sdcard/x". A location without
     * a path gives null.
     */
    public static String getRootedPath(StorageLocation storageLocation, String path)
    {
        Preconditions.assertTrue(PathUtils.isNormalized(path));
        String baseDir = storageLocation.getPath();
        if (baseDir == null) {
            return null;
        }
        if ("/".equals(path)) {
            return baseDir;
        } else {
            return baseDir + path;
        }
    }

    /**
     * The leading separator is removed before splitting so the result has no empty first element.
     * For example, "/a/b" gives ["a", "b"], and the root gives an empty array.
     */
    public static String[] splitPath(String path)
    {
        Preconditions.assertTrue(PathUtils.isNormalized(path));
        if (path.equals(SEPARATOR)) {
            return new String[0];
        } else {
            String[] split = path.substring(1).split(SEPARATOR);
            return split;
        }
    }


    // Control characters, DEL and characters reserved in file names are not allowed
    private static boolean isValidFileNameChar(char c) {
        if (c >= 0 && c <= 31) {
            return false;
        }
        switch (c) {
            case 127:
                return false;
            case '"':
            case '*':
            case '/':
            case ':':
            case '<':
            case '>':
            case '?':
            case '\\':
            case '|':
                return false;
            default:
                return true;
        }
    }

    // Removes characters from the middle until the encoded name fits, then marks the cut with "..."
    private static void truncateToBytes(StringBuilder buf, int maxBytes) {
        byte[] encoded = buf.toString().getBytes(Charset.defaultCharset());
        if (encoded.length > maxBytes) {
            // The target is three bytes below the limit to leave room for the "..." marker. For
            // example, a 300-byte name with limit 255 loses middle characters until it is at most
            // 252 bytes, then gets "..." inserted in the middle.
            int overBytes = maxBytes - 3;
            while (encoded.length > overBytes) {
                buf.deleteCharAt(buf.length() / 2);
                encoded = buf.toString().getBytes(Charset.defaultCharset());
            }
            buf.insert(buf.length() / 2, "...");
        }
    }


    /**
     * Compares extensions case-sensitively. getExtension never returns null, so names without an
     * extension are compared as "". An empty list gives true.
     */
    public static boolean haveSameExtension(List<String> paths) {

        String scanExt = null;
        for (String path : paths) {
            String ext = getExtension(path);
            if (scanExt == null) {
                scanExt = ext;
            } else {
                if (!scanExt.equals(ext)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces each disallowed character with '_', one for one, then caps the encoded length at
     * 255 bytes. For example, "a:b?.txt" becomes "a_b_.txt". Null, empty, "." and ".." become
     * "(invalid)".
     */
    public static String sanitizeFileName(String display)
    {
        if (TextUtils.isEmpty(display) || ".".equals(display) || "..".equals(display)) {
            return "(invalid)";
        }

        final StringBuilder buf = new StringBuilder(display.length());

        for (int i = 0; i < display.length(); i++) {
            final char c = display.charAt(i);
            if (isValidFileNameChar(c)) {
                buf.append(c);
            } else {
                buf.append('_');
            }
        }

        truncateToBytes(buf, 255);

        return buf.toString();
    }

    /**
     * Checks only the nine reserved punctuation characters, not the control characters that
     * isValidFileNameChar also rejects. The pattern is compiled on each call.
     */
    public static boolean hasInvalidChars(String name)
    {
        String pat = "([\\\\/:*?\"<>|])";
        Pattern ptn = Pattern.compile(pat);
        final Matcher m = ptn.matcher(name);
        return m.find();
    }


    /**
     * The dot must come after the last '/', so "/dir.v/file" has no extension. Other examples:
     * "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and a trailing dot gives "". A null name is
     * reported and gives "".
     */
    public static String getExtension(String filename)
    {
        if (filename == null) {
            ErrorReport er = Reporter.newReport();
            er.message("EXTREXT!!!: ");
            er.attachStackTrace();
            er.send();
            return "";
        }
        int dot = filename.lastIndexOf('.');
        int slash = filename.lastIndexOf('/');
        String extension = "";
        if ((dot >= 0) && (dot > slash)) {
            extension = filename.substring(dot + 1);
        }
        return extension;
    }


    /**
     * Cuts at the last dot, so "a.tar.gz" gives "a.tar" and ".bashrc" gives "".
     */
    public static String stripExtension(String filename)
    {
        Preconditions.assertTrue(PathUtils.isSingleSegment(filename));
        int dot = filename.lastIndexOf('.');
        if (dot >= 0) {
            return filename.substring(0, dot);
        }
        return filename;
    }

    /**
     * In debug builds, or for normalized paths, returns the text after the last separator. For
     * example, "/a/b" gives "b" and "/" gives "". In other builds a malformed path is reported: an
     * empty one is returned as is, and any other gets the same best-effort extraction without the
     * assertion.
     */
    public static String getFileNameChecked(String path)
    {
        if (AppConfig.isDebugBuild() || PathUtils.isNormalized(path)) {
            Preconditions.assertTrue(PathUtils.isNormalized(path));
            if (path.endsWith(SEPARATOR)) {
                path = path.substring(0, path.length() - 1);
            }
            return path.substring(path.lastIndexOf(SEPARATOR) + 1);
        } else {
            if (TextUtils.isEmpty(path)) {
                ErrorReport er = Reporter.newReport();
                er.markImportant();
                er.message("ENF1:");
                er.attachStackTrace();
                er.extra("PATH:" + path);
                er.send();
                return path;
            }
            if (!PathUtils.isNormalized(path)) {
                ErrorReport er = Reporter.newReport();
                er.markImportant();
                er.message("ENF2:");
                er.attachStackTrace();
                er.extra("PATH:" + path);
                er.send();
                if (path.endsWith(SEPARATOR)) {
                    path = path.substring(0, path.length() - 1);
                }
                return path.substring(path.lastIndexOf(SEPARATOR) + 1);
            }
        }
        return path;
    }

    /**
     * Performs no checks. It strips one trailing separator, so "a/b/" gives "b" and a name with no
     * separator is returned whole.
     */
    public static String getFileName(String path)
    {
        if (path.endsWith(SEPARATOR)) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf(SEPARATOR) + 1);
    }


    /**
     * In non-debug builds a name that contains a separator is reported (ENEX) but still processed,
     * instead of failing the assertion.
     */
    public static String getExtensionLower(String fileName)
    {
        if (AppConfig.isDebugBuild() || PathUtils.isSingleSegment(fileName)) {
            Preconditions.assertTrue(PathUtils.isSingleSegment(fileName));
            return getExtension(fileName).toLowerCase();
        } else {
            ErrorReport er = Reporter.newReport();
            er.message("ENEX:");
            er.extra(fileName);
            er.send();
            return getExtension(fileName).toLowerCase();
        }
    }


    public static String getExtensionLowerSimple(String fileName)
    {
        return getExtension(fileName).toLowerCase();
    }

    /**
     * Only a dot in the last segment counts. For example, "/a/c.txt" gives "/a/c", while "/a.b/c"
     * is unchanged.
     */
    public static String stripExtensionInPath(String path)
    {
        Preconditions.assertTrue(PathUtils.isNormalized(path));
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if ((dot >= 0) && (dot > slash)) {
            return path.substring(0, dot);
        }
        return path;
    }


    /**
     * Throws IllegalArgumentException for any non-normalized path. For example, "/a/b" gives "a/b"
     * and "/" gives "".
     */
    public static String removeLeadingSeparator(String path)
    {
        if (!isNormalized(path)) {
            throw new IllegalArgumentException("extractPathWithoutStartingSeparator path is not normalized");
        }
        if (path.startsWith(SEPARATOR)) {
            return path.substring(1);
        } else {
            return path;
        }
    }

    /**
     * True for any string without a separator, including "".
     */
    public static boolean isSingleSegment(String path)
    {
        return path.indexOf(SEPARATOR) < 0;
    }

    /**
     * The rule every assertion in this class relies on. For example, "/" and "/a" pass, while "",
     * "a" and "/a/" fail.
     */
    public static boolean isNormalized(String path)
    {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (!path.startsWith(SEPARATOR)) {
            return false;
        }
        if (path.endsWith(SEPARATOR) && path.length() > 1) {
            return false;
        }
        return true;
    }

    public static boolean isDotOrDotDot(String filename)
    {
        return ".".equals(filename) || "..".equals(filename);
    }


    /**
     * A null item is reported and treated as not a root.
     */
    public static boolean isRoot(FileItem fileItem)
    {
        if (fileItem == null) {
            ErrorReport er = Reporter.newReport();
            er.message("ISROOT:");
            er.attachStackTrace();
            er.send();
            return false;
        }
        return isRootPath(fileItem.getStorageLocation(), fileItem.getPath());
    }

    /**
     * Compares exact strings against the location's path. A location without a path is reported
     * together with the secondary storage state, and the result is false.
     */
    public static boolean isRootPath(StorageLocation location, String path)
    {
        String rootPath = location.getPath();
        if (TextUtils.isEmpty(rootPath)) {
            ErrorReport er = Reporter.newReport();
            er.markImportant();
            er.message("ISROOT2");
            er.attachStackTrace();
            er.reason("getRootPath == null");
            er.extra(location.toString() + "," + rootPath + "," + StorageVolumes.getSecondaryStorageState());
            er.send();
            return false;
        }
        return rootPath.equals(path);
    }

    public static boolean isEqualIgnoreCase(String folder1, String folder2)
    {
        return folder1.equalsIgnoreCase(folder2);
    }


    /**
     * Each non-normalized argument is reported before the assertions run, so the offending path is
     * recorded. The comparison is case-sensitive.
     */
    public static boolean isSamePath(String folder1, String folder2)
    {
        if (!PathUtils.isNormalized(folder1)) {
            ErrorReport er = Reporter.newReport();
            er.message("ISFP 1:");
            er.attachStackTrace();
            er.extra(folder1);
            er.send();
        }

        if (!PathUtils.isNormalized(folder2)) {
            ErrorReport er = Reporter.newReport();
            er.message("ISFP 2:");
            er.attachStackTrace();
            er.extra(folder2);
            er.send();
        }

        Preconditions.assertTrue(PathUtils.isNormalized(folder1));
        Preconditions.assertTrue(PathUtils.isNormalized(folder2));
        return folder1.equals(folder2);
    }


    /**
     * Requires a separator at the boundary, so "/ab" is not under "/a" and equal paths give false.
     * For example, parent "/a" and sub "/a/b" leave "/b", which gives true. A root parent contains
     * every path, including "/" itself.
     */
    public static boolean isSubdirectory(String parent, String sub)
    {
        Preconditions.assertTrue(PathUtils.isNormalized(parent));
        if (!PathUtils.isNormalized(sub)) {
            throw new IllegalArgumentException("isSubdirectory sub path is not normalized : " + sub);
        }
        if (sub.startsWith(parent)) {
            if (parent.equals(SEPARATOR)) {
                return true;
            }
            if (sub.substring(parent.length(), sub.length()).startsWith(SEPARATOR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With ignoreCase set, both paths are lowercased before the containment check.
     */
    public static boolean isSubdirectoryWithCase(String parent, String sub, boolean ignoreCase)
    {
        if (ignoreCase) {
            return isSubdirectory(parent.toLowerCase(), sub.toLowerCase());
        }
        return isSubdirectory(parent, sub);
    }

    /**
     * Strips parent from sub. For example, "/a" and "/a/b/c" give "/b/c", and a root parent
     * returns sub unchanged. If containment fails, the method retries with only the parent
     * lowercased. On success it reports ESP1 and keeps the lowercased parent, whose length is then
     * used for the cut. Otherwise it reports ESP2 and calls AssertHelper.failWithMessage.
     */
    public static String getRelativePath(String parent, String sub, boolean ignoreCase)
    {
        Preconditions.assertTrue(PathUtils.isNormalized(parent));
        if (!isNormalized(sub)) {
            throw new IllegalArgumentException("extractSubPath path is not normalized");
        }
        if (!isSubdirectoryWithCase(parent, sub, ignoreCase)) {
            if (isSubdirectory(parent.toLowerCase(), sub)) {
                parent = parent.toLowerCase();
                ErrorReport er = Reporter.newReport();
                er.message("ESP1:");
                er.attachStackTrace();
                er.extra(parent + ":" + sub);
                er.send();
            } else {
                ErrorReport er = Reporter.newReport();
                er.message("!!ESP2:");
                er.attachStackTrace();
                er.extra(parent + ":" + sub);
                er.send();
                AssertHelper.failWithMessage("NOT SUB DIRECTORY");
            }
        }
        if (parent.equals(SEPARATOR)) {
            return sub;
        }
        String subpath = sub.substring(parent.length(), sub.length());
        Preconditions.assertTrue(PathUtils.isNormalized(subpath));
        return subpath;
    }

    /**
     * Case-sensitive form of getRelativePath.
     */
    public static String getSubPath(String parent, String sub)
    {
        return getRelativePath(parent, sub, false);
    }


    /**
     * Keeps the first level + 1 segments. Splitting "/a/b/c" gives ["", "a", "b", "c"], so level 0
     * gives "/a" and level 1 gives "/a/b". Level 2 or more returns the whole path.
     */
    public static String getPathPrefix(String path, int level)
    {
        String[] splitted = path.split(File.separator);
        int limit = level + 2;
        if (limit >= splitted.length) {
            return path;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < limit; i++) {
            sb.append(SEPARATOR);
            sb.append(splitted[i]);
        }
        return sb.toString();
    }

    /**
     * Cuts at the last separator, and an empty result becomes the root. For example, "/a/b" gives
     * "/a", while "/a" and "/" both give "/". In non-debug builds an empty path is reported and
     * returned as is. Another malformed path, such as "a", is reported and gets the same
     * extraction, which gives "/".
     */
    public static String getParentPath(String path)
    {
        if (AppConfig.isDebugBuild() || PathUtils.isNormalized(path)) {
            Preconditions.assertTrue(PathUtils.isNormalized(path));
            if (path.endsWith(SEPARATOR)) {
                path = path.substring(0, path.length() - 1);
            }
            String parentPath = path.substring(0, Math.max(path.lastIndexOf(SEPARATOR), 0));
            return !parentPath.isEmpty() ? parentPath : SEPARATOR;
        } else {
            if (TextUtils.isEmpty(path)) {
                ErrorReport er = Reporter.newReport();
                er.message("GPP1:");
                er.extra(path);
                er.send();
                return path;
            }
            if (!PathUtils.isNormalized(path)) {
                ErrorReport er = Reporter.newReport();
                er.markImportant();
                er.message("GPP2:");
                er.attachStackTrace();
                er.extra(path);
                er.send();
                if (path.endsWith(SEPARATOR)) {
                    path = path.substring(0, path.length() - 1);
                }
                String parentPath = path.substring(0, Math.max(path.lastIndexOf(SEPARATOR), 0));
                return !parentPath.isEmpty() ? parentPath : SEPARATOR;
            }
        }
        return path;
    }


    /**
     * Chooses the storage root for each kind of entry. Analysis entries look up storage by index
     * and pass true as the library flag. Library entries that are the main or SD-card root become
     * "/" plus their own name. Other library and virtual entries use the location LocalManager
     * finds for the path. All other entries use their own storage location.
     */
    public static String getFilePath(FileItem fileItem)
    {
        StorageLocation storageLocation;

        if (com.velvatra.esfile.fileexplorer.StorageLocation.isAnalysis(fileItem.getLocation())) {
            storageLocation = CardDataSource.getLocation(fileItem.getStorageIndex());
            return resolvePath(storageLocation, fileItem.getPath(), true);
        }
        else if (com.velvatra.esfile.fileexplorer.StorageLocation.isLibraryType(fileItem.getLocation())) {
            String path = fileItem.getPath();
            if (path.equals(StorageLocation.MAIN_LOCATION.getPath()) ||
                    path.equals(StorageLocation.SDCARD_LOCATION.getPath())) {
                String result = "/" + getFileNameChecked(path);
                return result;
            }
            storageLocation = LocalManager.getInstance().findLocation(path);
            return resolvePath(storageLocation, path, fileItem.isDirectory());
        }
        else if (FileUtils.isVirtualEntry(fileItem)) {
            storageLocation = LocalManager.getInstance().findLocation(fileItem.getPath());
            return resolvePath(storageLocation, fileItem.getPath(), fileItem.isDirectory());
        }
        else {
            return resolvePath(fileItem.getStorageLocation(), fileItem.getPath(), fileItem.isDirectory());
        }
    }

    /**
     * Turns an absolute path into a display path under the location's root. A non-normalized or
     * null input is reported and returned unchanged, and a location without a path gives null. For
     * a library location, the root gives "/". Otherwise the result is "/name" when
     * useLibraryRefactor is set, or "/parentName/name" when it is not. For example,
     * "/x/Music/a.mp3" gives "/Music/a.mp3".
     */
    public static String resolvePath(StorageLocation storageLocation,
                                     String relativePath, boolean useLibraryRefactor)
    {
        if (!PathUtils.isNormalized(relativePath)) {
            ErrorReport er = Reporter.newReport();
            er.markImportant();
            er.message("Broken Path : relativePath");
            er.attachStackTrace();
            er.extra(relativePath);
            er.send();
            return relativePath;
        }

        if (relativePath == null) {
            return null;
        }
        String rootPath = storageLocation.getPath();
        if (rootPath == null) {
            return null;
        }
        if (com.velvatra.esfile.fileexplorer.StorageLocation.isLibraryType(storageLocation.getType())) {
            if (relativePath.equals(rootPath)) {
                return "/";
            }
            else {
                if (useLibraryRefactor) {
                    return "/" + getFileNameChecked(relativePath);
                }
                return "/" + getFileNameChecked(getParentPath(relativePath)) + "/" +
                        getFileNameChecked(relativePath);
            }
        }
        else {
            // For other locations, the root prefix is removed. Root "/sdcard" and "/sdcard/a" give
            // "/a". When the root ends with "/", one character less is cut, so the leading "/"
            // stays. Paths outside the root are returned unchanged.
            if (relativePath.equals(rootPath)) {
                return "/";
            }
            if (relativePath.startsWith(rootPath)) {
                if (rootPath.endsWith("/"))
                    return relativePath.substring(rootPath.length() - 1);
                else
                    return relativePath.substring(rootPath.length());
            }
            else {
                return relativePath;
            }
        }
    }
}
