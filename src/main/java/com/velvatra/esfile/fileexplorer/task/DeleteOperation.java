/*
 * Builds delete commands for a file listing and hands them to a DialogResultListener. deleteFiles
 * turns the user's choice, preferences and items into an action number. deleteWithConfirm turns
 * that number into a stored DeleteOperation and, in most cases, a DeleteFilesDialog;
 * emptyRecycleBin does the same for clearing the recycle bin. The listener's onFileOperationDone
 * gets the command either at once or after the dialog confirms with true. createTask later builds
 * a RecycleTask when recycle is set and a DeleteOperator otherwise; filterRecycleFiles, if called
 * first, rewrites the file lists for recycle-bin entries.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.content.Context;
import android.os.Bundle;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.browser.DialogResultListener;
import com.velvatra.esfile.fileexplorer.dialog.DeleteFilesDialog;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.remote.FileCountTask;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileStat;
import com.velvatra.esfile.fileexplorer.remote.RecycleBin;
import com.velvatra.esfile.fileexplorer.remote.RecycleBinFileInfo;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of one delete request until createTask turns it into the running task.
 */
public class DeleteOperation extends Command {

    /**
     * When true, createTask builds a RecycleTask instead of a DeleteOperator.
     */
    private boolean recycle;
    /**
     * Stays null for a command made by emptyRecycleBin, which never calls setUp; isEmptyRecycleBin
     * relies on this.
     */
    private FileSource listing;
    private List<FileItem> files;
    /**
     * count and totalSize are reset to 0 by setUp and are passed unchanged to whichever task
     * createTask builds.
     */
    private int count;
    private long totalSize;
    /**
     * True for action 4 and for emptyRecycleBin; DeleteOperator then cleans the recycle-bin index
     * after a run with no failures.
     */
    private boolean cleanIndex;
    /**
     * After filterRecycleFiles it is index-aligned with files: DeleteOperator deletes entry i
     * right after files item i.
     */
    private List<FileItem> originalFiles;
    /**
     * Only RecycleTask receives this map; the plain delete path ignores it.
     */
    private Map<String, FileCountTask.ScanStats> extraInfo;

    public static DeleteOperation create() {
        return new DeleteOperation();
    }

    /**
     * Resolves userChoice into action 1, 2 or 3 and passes it on with no custom title or message
     * (0, 0). Example: choice 0, confirmation on, local listing, recycle bin enabled, ample space
     * and no restricted items gives 2, so the recycle checkbox starts checked.
     */
    public static void deleteFiles(FileSource listing, List<FileItem> files,
                                   int userChoice, boolean showConfirmation,
                                   DialogResultListener listener,
                                   boolean cacheInBackground, Callback callback) {

        final int operation;

        // Choices 1 and 2 pass through unchanged. Otherwise: no confirmation or a remote listing gives 1. A disabled
        // recycle bin, little free space on an external volume, or any restricted item gives 3
        // (checkbox shown but off). Anything else gives 2 (checkbox shown and on).
        switch (userChoice) {

            case 1 :
                operation = 1;
                break;

            case 2 :
                // Choice 2 presumes a dialog will be shown.
                common.debug.Assert.assertTrue(showConfirmation);
                operation = 2;
                break;

            default :
                if (!showConfirmation || !listing.isLocal()) {
                    // the recycle bin holds local files only: a network or cloud item is deleted
                    operation = 1;
                } else if (!UserPrefs.isRecycleBinEnabled(listing.getContext()) || isSmallFile(listing) || containsLocked(files)) {
                    operation = 3;
                } else {
                    operation = 2;
                }
        }

        deleteWithConfirm(listener, listing, files, operation, cacheInBackground, 0, 0, callback);
    }

    /**
     * A null list counts as having no restricted items; the loop stops at the first restricted
     * one.
     */
    private static boolean containsLocked(List<FileItem> files) {
        if (files == null) {
            return false;
        }

        for (FileItem item : files) {
            if (RecycleBin.isRestricted(item)) {
                return true;
            }
        }

        return false;
    }

    // true when the volume reports between 0 and 5 MB
    private static boolean isSmallFile(FileSource listing) {
        // Only external volumes are checked. A missing stat, a zero total or a stat error counts
        // as enough space. Example: 3 MB free returns true, which gives action 3.
        if (StorageLocation.isExternalVolume(listing.getLocation())) {
            try {
                FileStat stat = listing.getStat();
                if (stat != null && stat.totalBytes != 0 && stat.freeSpace > 0 && stat.freeSpace < 5 * 1024 * 1024) {
                    return true;
                }
            } catch (FileSystemException e) {
            }
            return false;
        } else {
            return false;
        }
    }


    /**
     * prefilledAction 2 starts with recycling checked and 3 shows the checkbox unchecked. 4 sets
     * cleanIndex. Any other value, such as 1, is a plain delete with no checkbox. titleId and
     * messageId of 0 leave the dialog's default texts.
     */
    public static void deleteWithConfirm(final DialogResultListener listener, FileSource listing,
                                         List<FileItem> files, final int prefilledAction,
                                         final boolean cacheInBackground, int titleId, int messageId,
                                         Callback callback) {


        final boolean defaultToRecycle;
        final boolean showRecycleCheckbox;
        final Context context = listing.getContext();

        final DeleteOperation cmd = DeleteOperation.create();
        // setUp resets recycle to false, so setRecycle has to come after it.
        cmd.setUp(listing, files, prefilledAction == 4, callback);
        defaultToRecycle = prefilledAction == 2;
        showRecycleCheckbox = (prefilledAction == 2 ||
                prefilledAction == 3 );
        cmd.setRecycle(defaultToRecycle);
        // The dialog is skipped only when recycling by default and the user has turned off recycle
        // confirmation. Every non-recycle action, 1 included, still goes through the dialog.
        if (!defaultToRecycle || UserPrefs.shouldConfirmRecycle(context)) {

            // The command is stored so the dialog can find it again by the "command_id" argument.
            CommandManager.store(cmd);
            final DeleteFilesDialog dialog = new DeleteFilesDialog();
            Bundle args = new Bundle();
            args.putLong("command_id", cmd.getId());
            args.putSerializable("location", listing.getLocation());
            args.putInt("location_key", listing.getStorageIndex());
            if (titleId != 0) {
                args.putInt("custom_title", titleId);
            }
            if (messageId != 0) {
                args.putInt("custom_message", messageId);
            }
            args.putBoolean("default_move_to_recycle_bin", defaultToRecycle);
            args.putBoolean("show_recycle_checkbox", showRecycleCheckbox);
            dialog.setArguments(args);
            dialog.setOnConfirmListener(new DeleteFilesDialog.OnConfirmListener() {
                @Override
                public void onConfirm(boolean moveToRecycleBin) {
                    // The command reaches the listener only when the dialog passes true.
                    if (moveToRecycleBin) {
                        listener.onFileOperationDone(cmd, cacheInBackground);
                    }
                }
            });
            // If the dialog cannot be shown, the stored command is removed again, since nothing
            // will confirm it.
            if (!listener.showDialog(dialog, "delete", true) ) {
                CommandManager.remove(cmd.getId());
            }

        } else {
            listener.onFileOperationDone(cmd, cacheInBackground);
        }

    }

    /**
     * The command gets no listing or files, so isEmptyRecycleBin holds for it. With a null
     * location the dialog gets no location arguments. A confirmed run is always handed over with
     * background caching on.
     */
    public static void emptyRecycleBin(final DialogResultListener listener, com.velvatra.esfile.fileexplorer.remote.StorageLocation location, Callback callback) {
        final DeleteOperation cmd = DeleteOperation.create();
        CommandManager.store(cmd);
        cmd.setCallback(callback);
        cmd.setCleanIndex(true);
        final DeleteFilesDialog dialog = new DeleteFilesDialog();
        Bundle args = new Bundle();
        args.putLong("command_id", cmd.getId());
        if (location != null) {
            args.putSerializable("location", location.getType());
            args.putInt("location_key", location.getIndex());
        }
        args.putInt("custom_title", R.string.menu_empty_recycle_bin);
        args.putInt("custom_message", R.string.empty_recycle_bin_message);
        dialog.setArguments(args);
        dialog.setOnConfirmListener(new DeleteFilesDialog.OnConfirmListener() {
            @Override
            public void onConfirm(boolean moveToRecycleBin) {
                if (moveToRecycleBin) {
                    listener.onFileOperationDone(cmd, true);
                }
            }
        });
        if (!listener.showDialog(dialog, "delete", true) ) {
            CommandManager.remove(cmd.getId());
        }

    }

    /**
     * Resets every per-run field and marks the command FILLED. Counts, size and extra info must be
     * set again afterwards if needed.
     */
    public void setUp(FileSource listing, List<FileItem> files, boolean cleanIndex, Callback callback) {
        setCallback(callback);

        this.listing  = listing;
        recycle = false;
        count = 0;
        totalSize = 0;
        this.files = files;
        this.originalFiles = new ArrayList<FileItem>();
        extraInfo = null;
        this.cleanIndex = cleanIndex;
        setState(Command.FillState.FILLED);
    }


    /**
     * True for the command emptyRecycleBin made, until the dialog has loaded its files: it has no
     * listing yet and cleans the index.
     */
    public boolean isEmptyRecycleBin() {
        return listing == null && cleanIndex;
    }

    public boolean isRecycle() {
        return recycle;
    }

    public List<FileItem> getFiles() {
        return files;
    }

    public boolean isCleanIndex() {
        return cleanIndex;
    }

    /**
     * False when there is no listing. Its value becomes DeleteOperator's skipRecycleItems flag.
     */
    public boolean isRecycleBinLocation() {
        boolean ret = false;

        if (listing == null) {
            return ret;
        }

        if (listing.getLocation() == StorageLocation.RECYCLE_BIN) {
            ret = true;
        }

        return ret;
    }

    public void setExtraInfo(Map<String, FileCountTask.ScanStats> info) {
        this.extraInfo = info;
    }

    public void setCleanIndex(boolean clean) {
        this.cleanIndex = clean;
    }

    public void setRecycle(boolean recycle) {
        this.recycle = recycle;
    }

    public void setCount(int fileCount) {
        this.count = fileCount;
    }

    public void setTotalSize(long totalBytes) {
        this.totalSize = totalBytes;
    }

    @Override
    public FileOperation createTask() {
        if (recycle) {
            return new RecycleTask(getCallback(), listing, files, count, totalSize, extraInfo);
        } else {
            return new DeleteOperator(getCallback(), listing, files, originalFiles, count, totalSize, isRecycleBinLocation(), cleanIndex);
        }
    }

    /**
     * Expects every item to be a RecycleBinFileInfo; only FileSystemException is caught, and such
     * an entry is dropped. Example: three entries whose index-path files are missing, valid, and
     * valid but with no stored part give files = [second's stored part] and originalFiles =
     * [second's index file], and the third's index file is deleted.
     */
    public void filterRecycleFiles() {
        ArrayList<FileItem> filtered = new ArrayList<FileItem>();
        ArrayList<FileItem> originals = new ArrayList<FileItem>();
        for (FileItem i : files) {
            try {
                RecycleBinFileInfo file = (RecycleBinFileInfo)i;
                FileItem original = listing.getFile(file.getIndexPath());
                if (!original.exists()) {
                    continue;
                }

                FileItem recyclePart = listing.getFile(file.getIndexName());
                // Only a stored part that exists under the .$recycle_bin$ folder is kept.
                // Otherwise the dangling index file is removed here and the entry is not deleted
                // later.
                if (recyclePart.exists() && recyclePart.getPath().contains(".$recycle_bin$")) {
                    filtered.add(recyclePart);
                    originals.add(original);
                } else {
                    listing.delete(original);
                }
            } catch (FileSystemException e) {
                continue;
            }
        }

        files = filtered;
        originalFiles = originals;
    }
}
