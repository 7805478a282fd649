/*
 * Counts files, directories and total bytes under a list of entries in a background task. Running
 * totals go to a ScanListener, and on completion it also gets a breakdown per entry, keyed by
 * path. doInBackground walks each entry with scanTree, which adds to both the task-wide counters
 * and that entry's ScanStats. Progress is throttled and delivered through onProgressUpdate.
 * Cancelling aborts the FileSource and makes the walk throw, which ends the scan early. Entries
 * that do not exist are tallied, and if there are any, an event reporting the missing share is
 * sent.
 */
package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.socialnmobile.commons.reporter.ReportBuilder;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class FileCountTask extends BackgroundTask<Void, Void, Void> {
    public static class ScanStats {
        public int fileCount;
        public int dirCount;
        public long byteCount;
    }

    public static interface ScanListener {
    	void onProgress(int dirCount, int fileCount, long totalSize);
    	void onComplete(int dirCount, int fileCount, long totalSize, Map<String, ScanStats> stats);
    }

    FileSource host;

    private ScanListener listener;
    private List<FileItem> files;
    private int dirCount;
    private int fileCount;
    private long totalSize;
    private boolean skipHidden;

    private Map<String,ScanStats> statsByPath = new HashMap<String, ScanStats>();

	public FileCountTask(FileSource host, List<FileItem> files, boolean skipHidden, ScanListener listener) {
		super(BackgroundTask.TaskPriority.NORMAL);
		this.host = host;
		this.listener = listener;
		this.files = files;
		this.skipHidden = skipHidden;
	}

    /**
     * Uses an explicit stack rather than recursion, so deep trees do not grow the call stack.
     * Children are popped in the reverse of their listing order.
     */
    private void scanTree(FileItem item, ScanStats stats) throws UnknownFailureException {
        Stack<FileItem> stack = new Stack<FileItem>();
        stack.push(item);
        while (!stack.isEmpty()) {
            FileItem current = stack.pop();
            // Cancellation is checked once per popped item. The exception unwinds to
            // doInBackground, which returns early, so the counters keep whatever partial values
            // they had reached.
            if (isCancelled()) {
                throw new UnknownFailureException();
            }

            if (!current.isDirectory()) {
            	long size = current.getSize();

                fileCount ++;
                stats.fileCount ++;
                totalSize += size;
                stats.byteCount += size;

                publishProgressIfDue();
            } else {
            	dirCount ++;
            	stats.dirCount ++;
                publishProgressIfDue();
                try {
                    for(FileItem child : host.listFiles(current)) {
                        // With skipHidden set, children that RecycleBin reports as in the recycle
                        // bin are skipped, and so is their whole subtree.
                        if (skipHidden && RecycleBin.isInRecycleBin(child)) {
                            continue;
                        } else {
                            stack.push(child);
                        }
                    }
                } catch (FileSystemException e) {
                    // A directory that fails to list still counts as one directory with nothing
                    // under it, and the walk goes on.
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * Starts at 0, so the first counted item always publishes.
	 */
	private long lastProgressTime;
	// Throttles progress updates to at most one every 100 ms
	private void publishProgressIfDue() {
		long now = System.currentTimeMillis();
		if (now - lastProgressTime > 100) {
			lastProgressTime = now;
			publishProgress();
		}
	}

    @Override
    protected void onPreExecute() {
        // Clears the host's abort state before scanning, since onCancelled of an earlier task may
        // have left it set.
        host.resetAbort();
    }

    @Override
    protected void onCancelled(Void result) {
        host.abort();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            int issue = 0;
            for (FileItem entry : files) {
                // Entries that do not exist are still scanned; they are only counted for the report
                // below.
                if (!entry.exists()) {
                    issue ++;
                }
                ScanStats stats = new ScanStats();
                scanTree(entry, stats);
                // Two entries with the same path overwrite each other's stats here, though the
                // task-wide totals still include both.
                statsByPath.put(entry.getPath(), stats);
            }
            // A final publish, so the listener also sees counts that the 100 ms throttle held
            // back.
            publishProgress();
            if (issue > 0) {
                String deleteKey = host.getLocation().getName();
                String errorName;
                // Integer division sets the thresholds. With 10 entries and 6 missing, 6 > 5 gives
                // "over 50%"; with 3 missing, 3 > 2 gives "over 20%". With 4 entries and 1
                // missing, 4/5 is 0, so 1 > 0 gives "over 20%".
                if (issue == files.size()) {
                    errorName = deleteKey + ",100%";
                } else if (issue > files.size() / 2) {
                    errorName = deleteKey + ",over 50%";
                } else if (issue > files.size() / 5) {
                    errorName = deleteKey + ",over 20%";
                } else {
                    errorName = deleteKey + ",under 20%";
                }
                ReportBuilder report = Reporter.create();
                report.asEvent();
                report.title("DELETE SOURCE NOT EXIST?");
                report.detail(errorName);
                report.send();
            }
        } catch (UnknownFailureException e) {
            return null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        host.resetAbort();
    	listener.onComplete(dirCount, fileCount, totalSize, statsByPath);
    }

    @Override
    protected void onProgressUpdate(Void... params) {
    	listener.onProgress(dirCount, fileCount, totalSize);
    }
}
