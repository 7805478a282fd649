/*
 * A command that holds a source, the items to rename, a rename mode and the new names, and builds
 * a RenameJob from them. setup fills the source, the items, the mode and the callback, but not the
 * names, so setNames must also be called before createTask.
 */
package com.velvatra.esfile.fileexplorer.task;

import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;

import java.util.List;

public class RenameOperation extends Command {
    public enum RenameMode {
        SINGLE,
        BATCH
    }

    private FileSource source;
    private List<FileItem> items;
    private List<String> names;
    private RenameMode mode;

    public static RenameOperation create() {
        return new RenameOperation();
    }

    @Override
    public FileOperation createTask() {
        return new RenameJob(getCallback(), source, names, items, mode);
    }

    public void setup(FileSource source, List<FileItem> items, RenameMode mode, Callback callback) {
        this.source = source;
        this.items = items;
        this.mode = mode;
        setCallback(callback);
        setState(FillState.FILLED);
    }

    /**
     * The list must have one name per item, in the same order as the items.
     */
    public void setNames(List<String> names) {
        this.names = names;
    }
}
