/*
 * Keeps one shared pending transfer between picking items and choosing a destination.
 * setupTransfer records selected files for a copy or move, or setupSave records an intent with
 * source entries. setupPaste then adds a destination directory and marks the state filled.
 * createTask builds a CopyCommand for a save or a CopyMoveTask otherwise, then resets. Each file
 * source acquired during setup is released in reset2, and source descriptors are closed only when
 * no task was created.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.content.Intent;

import com.velvatra.esfile.fileexplorer.remote.FileCategory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.MediaTypeResolver;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;

import java.util.List;

import static util.check.Preconditions.checkArgument;

public class TransferState extends Command {
    public enum TransferMode {
        COPY, MOVE, SAVE
    }

    /**
     * reset2 does not clear the mode, so isMove and isSave keep answering for the last setup after
     * a reset.
     */
    private TransferMode mode;

    private FileSource targetFs;
    private FileItem target;
    private List<FileItem> sources;

    private List<CopyCommand.SourceEntry> items;
    private Intent intent;
    private FileSource destinationFs;
    private FileItem destination;
    /**
     * True only between createTask and its own reset2 call, which stops reset2 from closing
     * descriptors the new CopyCommand now holds.
     */
    private boolean started;
    /**
     * Set by setupPaste and cleared by reset2; hasPendingItems uses it to tell whether a
     * destination is still missing.
     */
    private boolean prepared;

    private static TransferState instance;

    public static TransferState getInstance() {
        if (instance == null) {
            instance = new TransferState();
        }

        return instance;
    }

    @Override
    public FileOperation createTask() {
        FileOperation task;


        if (mode == TransferMode.SAVE) {
            task = new CopyCommand(getCallback(), intent, items, destinationFs, destination);

        } else {
            task = new CopyMoveTask(
                    getCallback(),
                    sources,
                    targetFs,
                    destinationFs,
                    destination,
                    isMove()
            );
        }

        // started must be set before reset2 so that reset2 leaves the entries' descriptors open.
        started = true;
        reset2();
        return task;
    }

    public boolean isValidTarget(FileItem item) {
        // Returns false only for a move where both items are non-null and share the source and
        // path, for example moving files back into the folder they came from.
        return target == null || item == null || !isMove()
                || !FileUtils.isEquivalentSource(target, item)
                || !PathUtils.isSamePath(target.getPath(), item.getPath());
    }

    public void reset2() {
        intent = null;
        // descriptors are only closed here if no task took ownership of them
        if (items != null && !started) {
            for (CopyCommand.SourceEntry entry : items) {
                entry.closeDescriptor();
            }
        }
        started = false;
        items = null;
        sources = null;
        target = null;
        destination = null;
        prepared = false;
        if (targetFs != null) {
            targetFs.release();
            targetFs = null;
        }

        if (destinationFs != null) {
            destinationFs.release();
            destinationFs = null;
        }
    }

    public void setupTransfer(
            FileSource fs, FileItem parent, List<FileItem> selected, boolean move) {
        // Resetting here also drops any earlier destination, so setupPaste has to be called after
        // this.
        reset2();

        targetFs = fs;
        targetFs.acquire();
        target = parent;
        sources = selected;
        if (move) {
            mode = TransferMode.MOVE;
        } else {
            mode = TransferMode.COPY;
        }
        started = false;
    }

    public void setupSave(Intent i,final List<CopyCommand.SourceEntry> entries) {
        reset2();

        intent = i;
        items = entries;

        mode = TransferMode.SAVE;
        started = false;
    }

    public void setupPaste(
            FileSource fs, FileItem dest, Callback callback) {
        // The destination must be a directory.
        checkArgument(dest.isDirectory());
        destinationFs = fs;
        destinationFs.acquire();
        destination = dest;

        setCallback(callback);

        prepared = true;
        setState(FillState.FILLED);
    }

    public boolean canAccept(FileCategory type) {
        if (isSave()) {
            if (items == null) {
                return false;
            }

            for (CopyCommand.SourceEntry entry : items) {
                // The value holds the lowercased file extension, not a MIME type; every entry must
                // match the category.
                String mimeType = PathUtils.getExtensionLower(entry.getName());
                if (!MediaTypeResolver.matchesCategory(mimeType, type)) {
                    return false;
                }
            }

            return true;
        } else {
            if (sources == null) {
                return false;
            }

            for (FileItem item : sources) {
                // A directory in the selection means the transfer does not fit any category.
                if (item.isDirectory()
                        || !MediaTypeResolver.matchesCategory(item.getMimeType(), type)) {
                    return false;
                }
            }

            return true;
        }
    }

    public boolean hasItems() {
        // A save counts as having items whenever an intent is set, even with no entries; a copy or
        // move needs at least one selected file.
        return intent != null || (sources != null && sources.size() > 0);
    }

    public boolean isMove() {
        return mode == TransferMode.MOVE;
    }

    public boolean isSave() {
        return mode == TransferMode.SAVE;
    }

    public boolean hasPendingItems() {
        return hasItems() && !prepared;
    }
}
