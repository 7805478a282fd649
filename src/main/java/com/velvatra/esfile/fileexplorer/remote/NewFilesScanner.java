package com.velvatra.esfile.fileexplorer.remote;

import android.net.Uri;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.local.FileListCache;
import com.velvatra.esfile.fileexplorer.local.LineReader;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class NewFilesScanner {
    private final NewFilesLocation location;

    private static class ScanRecord {
        boolean isDir;
        long lastModified;
        String path;

        private void clear() {
            this.isDir = false;
            this.path = null;
            this.lastModified = 0;
        }

        private void parse(String line) throws IOException {
            String[] parts = line.split("\u0000");
            clear();
            if (parts.length < 3) {
                throw new IOException("Scan file broken 1");
            }
            if ("D".equals(parts[0])) {
                this.isDir = true;
            } else if ("F".equals(parts[0])) {
                this.isDir = false;
            } else {
                throw new IOException("Scan file broken invalid type");
            }
            this.path = Uri.decode(parts[1]);
            if (this.path == null) {
                throw new IOException("Scan file broken path == null");
            }
            try {
                this.lastModified = Long.parseLong(parts[2]);
            } catch (NumberFormatException e) {
                AssertHelper.fail();
                throw new IOException("Scan file last modified broken");
            }
        }
    }

    static {
        Logger.getLogger("FileManager.NewFilesScan");
    }

    public NewFilesScanner(NewFilesLocation sc) {
        this.location = sc;
    }

    private void scanFromCache(List<MediaFileInfo> directories, List<FileItem> result, long scanTime, LineReader reader, Writer writer) throws IOException {
        ScanRecord record = new ScanRecord();
        int i = 0;
        while (i < directories.size()) {
            MediaFileInfo dirInfo = directories.get(i);
            File dir = dirInfo.getJavaFile();
            if (!(dirInfo.isHidden() || !NewFilesScanner.isModifiedAfter(dir, scanTime))) {
                String line = reader.peekLine();
                int c = -1;
                if (line != null) {
                    record.parse(line);
                    if (record.isDir) {
                        c = dir.getAbsolutePath().compareTo(record.path);
                    } else {
                        reader.release();
                        throw new IOException("scan file type does not match");
                    }
                }
                if (c == 0) {
                    if (record.lastModified == dir.lastModified()) {
                        writer.write(line + "\n");
                        reader.clearPeeked();
                        copyCachedEntries(dirInfo, result, scanTime, reader, writer);
                    } else {
                        reader.clearPeeked();
                        skipFileEntries(reader);
                        scanDirectory(dir, result, scanTime, dirInfo.getBaseLocation(), writer);
                    }
                } else if (c < 0) {
                    scanDirectory(dir, result, scanTime, dirInfo.getBaseLocation(), writer);
                } else {
                    reader.clearPeeked();
                    skipFileEntries(reader);
                    // compare the same directory against the next cached entry
                    continue;
                }
            }
            i++;
        }
    }

    private static boolean isModifiedAfter(File path, long scanTime) {
        return path.lastModified() >= scanTime;
    }

    private void copyCachedEntries(MediaFileInfo dir, List<FileItem> result, long scanTime, LineReader reader, Writer writer) throws IOException {
        ScanRecord record = new ScanRecord();
        while (true) {
            String line = reader.peekLine();
            if (line == null) {
                return;
            }
            record.parse(line);
            if (record.isDir) {
                return;
            }
            if (record.lastModified > scanTime) {
                File file = new File(record.path);
                result.add(new LocalFile(this.location, file, dir.getBaseLocation()));
                writer.write(line + "\n");
            }
            reader.clearPeeked();
        }
    }

    private void scanDirectory(File dir, List<FileItem> result, long scanTime, StorageLocation root, Writer writer) throws IOException {
        if (!NewFilesScanner.isModifiedAfter(dir, scanTime)) {
            return;
        }
        if (dir.isDirectory()) {
            if (!PathUtils.isDotOrDotDot(dir.getName())) {
                File[] children;
                try {
                    children = dir.listFiles();
                    if (children != null) {
                        if (dir.length() > 0) {
                            writeDirectoryEntry(writer, dir);
                            for (File child : children) {
                                if (!child.isDirectory()) {
                                    scanDirectory(child, result, scanTime, root, writer);
                                }
                            }
                            return;
                        }
                        return;
                    }
                    return;
                } catch (OutOfMemoryError e) {
                    ErrorReport report = Reporter.create();
                    report.setTag("searchNewFile : OutOfMemory");
                    report.submit();
                    return;
                }
            } else {
                return;
            }
        } else if (MediaTypeResolver.isMediaFileName(dir.getName())) {
            writeFileEntry(writer, dir);
            result.add(new LocalFile(this.location, dir, root));
            return;
        } else {
            return;
        }
    }

    private void skipFileEntries(LineReader reader) throws IOException {
        while (true) {
            String line = reader.peekLine();
            if (line != null && line.startsWith("F")) {
                reader.clearPeeked();
            } else {
                return;
            }
        }
    }

    private void writeDirectoryEntry(Writer writer, File dir) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("D").append("\u0000").append(Uri.encode(dir.getAbsolutePath())).append("\u0000").append(String.valueOf(dir.lastModified())).append("\n");
        if (writer != null) {
            writer.write(sb.toString());
        }
    }

    private void writeFileEntry(Writer writer, File file) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("F").append("\u0000").append(Uri.encode(file.getAbsolutePath())).append("\u0000").append(String.valueOf(file.lastModified())).append("\n");
        if (writer != null) {
            writer.write(sb.toString());
        }
    }

    public void updateCache(File cacheFile, HashMap<String, MediaFileInfo> startPaths) throws IOException {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            String p = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) {
                reader = new BufferedReader(new FileReader(p));
            }
            writer = new BufferedWriter(new FileWriter(p + ".tmp"));
            boolean useCache = false;
            String header = null;
            if (reader != null) {
                header = reader.readLine();
            }
            if ("1".equals(header)) {
                useCache = true;
            }
            if (!(useCache || reader == null)) {
                reader.close();
                reader = null;
                if (!(cacheFile == null || !cacheFile.exists())) {
                    cacheFile.delete();
                }
            }
            writer.write("1\n");
            LineReader lineReader = new LineReader(reader);
            List<MediaFileInfo> directories = new ArrayList(startPaths.values());
            Collections.sort(directories, new Comparator<FileItem>() {
                @Override
                public int compare(FileItem f1, FileItem f2) {
                    return f1.getPath().compareTo(f2.getPath());
                }
            });
            // start of the day ten days ago
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -10);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long scanTime = c.getTimeInMillis();
            List<FileItem> result = new ArrayList();
            scanFromCache(directories, result, scanTime, lineReader, writer);
            if (result.size() > 10000) {
                result = FileUtils.sortFiles(result, FileList.create("DateDown")).subList(0, 10000);
                FileListCache.getInstance().resizeCache(40960);
            }
            NewFilesLocation newFilesLocation = this.location;
            FileItem navigatedDir = newFilesLocation.resolvePath(newFilesLocation.getRootPath());
            FileListCache.getInstance().putItems(navigatedDir, result);
            if (reader != null) {
                reader.close();
                reader = null;
            }
            writer.close();
            if (!(cacheFile == null || !cacheFile.exists())) {
                cacheFile.delete();
            }
            new File(p + ".tmp").renameTo(cacheFile.getAbsoluteFile());
        } catch (Throwable th) {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
            throw th;
        }
    }
}
