/*
 * Keeps the running tallies for one FileOperation and turns them into display values: a count
 * text, a percent, a size text, a speed and the remaining time. The job updates the tallies
 * through the add and set methods as items finish. The title, message, hint and detail strings are
 * not stored here; they are read live from the owning task. The display helpers share state:
 * getTotalDisplay decides the unit that getDoneDisplay then uses.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.content.Context;
import android.os.SystemClock;

import com.velvatra.esfile.fileexplorer.remote.FileUtils;

import java.util.ArrayList;

/**
 * Progress counters for one FileOperation. With countMode set, progress is counted in items
 * (totalCount against totalFiles); otherwise it is counted in bytes (doneBytes against
 * totalBytes).
 */
public class OperationStats {
    /**
     * Raised only by addResult with SUCCESS, by the size passed in.
     */
    private int successCount;

    public int getSuccessCount() {
        return this.successCount;
    }

    private ArrayList<String> skippedPaths;

    public ArrayList<String> getSkippedPaths() {
        return this.skippedPaths;
    }

    private FileOperation task;

    public String getTitle() {
        return this.task.getTargetDisplay();
    }

    public String getMessage() {
        return this.task.getTargetPath();
    }

    private int totalFiles;

    public int getTotalFiles() {
        return this.totalFiles;
    }

    private long totalBytes;

    public long getTotalBytes() {
        return this.totalBytes;
    }

    private long startTime;

    /**
     * With countMode set this is items per second times 1000: 5 items in 2000 ms gives
     * 5*1000*1000/2000 = 2500. Otherwise it is bytes per second: 4096 bytes in 2000 ms gives 2048.
     * Returns 0 when no time has passed, which avoids dividing by zero.
     */
    public long getSpeed() {
        long elapsed = (SystemClock.uptimeMillis() - startTime);
        if (elapsed <= 0) {
            return 0;
        }
        if (countMode) {
            // countMode is the branch taken when the job counts items instead of bytes.
            return totalCount * 1000L * 1000 / elapsed;
        } else {
            return doneBytes * 1000 / elapsed;
        }
    }

    public void onTick(long elapsedInSeconds) {
    }

    public OperationStats(FileOperation task) {
        this.task = task;

        // Every counter starts at zero and both path lists start empty, so the getters never
        // return null lists.
        totalCount = 0;
        successCount = 0;
        failureCount = 0;
        skippedCount = 0;
        totalFiles = 0;
        totalBytes = 0;
        doneBytes = 0;
        countMode = false;
        failedPaths = new ArrayList<>();
        // markStart is not called here, so startTime stays 0 until it is; speed and elapsed time
        // only make sense after markStart.
        skippedPaths = new ArrayList<>();
    }

    private boolean countMode;
    private long doneBytes;
    private int totalCount;

    /**
     * expectedCount and processedCount are the pair that getCount and getTotal report instead of
     * totalCount and totalFiles while useProcessed is set.
     */
    private int expectedCount;
    private int processedCount;
    private int failureCount;
    private int skippedCount;
    private ArrayList<String> failedPaths;
    private boolean useProcessed;
    private boolean finished;
    /**
     * Set only as a side effect of getTotalDisplay and read by getDoneDisplay.
     */
    private boolean inKilobytes;

    public void setExpectedCount(int v) {
        expectedCount = v;
    }

    public void setFailureCount(int v) {
        failureCount = v;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setCountMode(boolean b) {
        countMode = b;
    }

    public void markStart() {
        startTime = SystemClock.uptimeMillis();
    }

    public void setDoneBytes(long bytes) {
        doneBytes = bytes;
    }

    public void setTotalFiles(int count) {
        totalFiles = count;
    }

    public void setTotalBytes(long bytes) {
        totalBytes = bytes;
    }

    public void setUseProcessed(boolean b) {
        useProcessed = b;
    }

    public void addProcessed(int size) {
        processedCount += size;
    }

    public void addFailedPath(String path) {
        failedPaths.add(path);
    }

    public enum Result {
        SUCCESS,
        FAILURE,
        SKIPPED
    }

    public void addResult(Result r, int size) {
        // totalCount grows for every result whatever its kind, so addResult(FAILURE, 2) adds 2 to
        // totalCount and 2 to failureCount.
        totalCount += size;
        switch (r) {
            case SUCCESS:
                successCount += size;
                break;
            case FAILURE:
                failureCount += size;
                break;
            case SKIPPED:
                skippedCount += size;
                break;
        }
    }

    public void addDoneBytes(long bytes) {
        doneBytes += bytes;
    }

    public void addSkippedPath(String path) {
        skippedPaths.add(path);
    }

    public void addFiles(int count) {
        totalFiles += count;
    }

    public void addTotalBytes(long bytes) {
        totalBytes += bytes;
    }

    public int getCount() {
        // With useProcessed set, processedCount is shown instead of totalCount, so getCountText
        // reads for example "3 / 10" from processedCount and expectedCount.
        return useProcessed ? processedCount : totalCount;
    }

    public int getTotal() {
        return useProcessed ? expectedCount : totalFiles;
    }

    public long getElapsedSeconds() {
        return (SystemClock.uptimeMillis() - startTime) / 1000;
    }

    public ArrayList<String> getFailedPaths() {
        return failedPaths;
    }

    /**
     * Gives text such as "3 / 10", with the pair chosen by getCount and getTotal.
     */
    public String getCountText() {
        return String.format("%1$d / %2$d", getCount(), getTotal());
    }

    public int getFailureCount() {
        return failureCount;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCountMode() {
        return countMode;
    }


    /**
     * In byte mode the unit depends on the last getTotalDisplay call, so call getTotalDisplay
     * first. With 2 MiB total and 524288 bytes done, the total shows 2048 and this returns 512,
     * both in KiB.
     */
    public int getDoneDisplay() {
        if (countMode) {
            return getTotalCount();
        }
        final long d = inKilobytes ? doneBytes / 1024 : doneBytes;
        return (int) d;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public long getDoneBytes() {
        return doneBytes;
    }

    /**
     * Scaling to KiB above 1 MiB keeps the value small enough for the int return, and it sets
     * inKilobytes so the done value is scaled the same way.
     */
    public int getTotalDisplay() {
        if (countMode) {
            return getTotalFiles();
        }
        long kbytes = getTotalBytes();
        // if total bytes > 1 MiB, scaled down to KiB
        if (kbytes > 0x100000) {
            kbytes /= 1024;
            inKilobytes = true;
        } else {
            inKilobytes = false;
        }
        return (int) kbytes;
    }

    public String getOperationTitle() {
        return this.task.getTitle();
    }

    public String getSizeText(Context context) {
        // A finished job shows no size text; RenameJob sets finished at launch, so its size text
        // is always empty.
        if (isFinished()) {
            return "";
        }
        // A total of -1 stands for an unknown total, so only the done size is shown, without " /
        // total".
        if (totalBytes == -1) {
            return String.format("%s", FileUtils.formatFileSize(context, getDoneBytes()));
        } else {
            return String.format("%1$s / %2$s",
                    FileUtils.formatFileSize(context, getDoneBytes()),
                    FileUtils.formatFileSize(context, getTotalBytes()));
        }
    }

    /**
     * 3 of 4 files in count mode gives "75.00%". A zero total gives "0%" and avoids dividing by
     * zero.
     */
    public String getPercentText() {
        final float ACCURACY = 100.F;
        String text;
        if (countMode) {
            if (totalFiles > 0) {
                text = String.format(
                        "%.2f%%",
                        (float) getTotalCount() / getTotalFiles() * ACCURACY);
            } else {
                text = String.format("%d%%", 0);
            }
        } else {
            if (totalBytes > 0) {
                text = String.format("%.2f%%",
                        (float) getDoneBytes() / getTotalBytes() * ACCURACY);
            } else {
                text = String.format("%d%%", 0);
            }
        }
        return text;
    }


    /**
     * Returns seconds, or -1 when the speed is still 0. With countMode set, the speed is scaled by
     * 1000, hence the extra factor: 10 items left at 2500 gives 10000/2500 = 4.
     */
    public long getRemainingTime() {
        long remainingTime;
        if (countMode) {
            long remaining = getTotalFiles() - getTotalCount();
            long speed = getSpeed();

            if (speed == 0) {
                remainingTime = -1;
            } else {
                // In byte mode, 1000000 bytes left at a speed of 2048 gives 1000000/2048 = 488
                // seconds.
                remainingTime = 1000 * remaining / speed;
            }
        } else {
            long remaining = getTotalBytes() - getDoneBytes();
            long speed = getSpeed();
            if (speed == 0) {
                remainingTime = -1;
            } else {
                remainingTime = remaining / speed;
            }
        }
        return remainingTime;
    }

    public int getSkippedCount() {
        return skippedCount;
    }


    public String getHint() {
        return this.task.getSourceDisplay();
    }

    public String getDetail() {
        return this.task.getSourcePath();
    }

}
