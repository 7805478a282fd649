/*
 * A command that collects a source, a local file, a target source and a destination folder in
 * setup, then builds a FileUploadTask from them. Call setup before createTask, because createTask
 * reads the fields setup fills.
 */
package com.velvatra.esfile.fileexplorer.task;

import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;

import java.io.File;

public class CreateFileOperation2 extends Command {
    private FileSource source;
    private FileSource targetSource;
    private FileItem folder;
    private File file;

    public static CreateFileOperation2 create() {
        return new CreateFileOperation2();
    }

    @Override
    public FileOperation createTask() {
        return new FileUploadTask(getCallback(), source, file, targetSource, folder);
    }

    public void setup(FileSource source, File file, FileSource targetSource, FileItem folder, Callback callback) {
        this.source = source;
        this.file = file;
        this.targetSource = targetSource;
        this.folder = folder;
        setCallback(callback);
        // Marking the command FILLED comes after every field and the callback have been stored.
        setState(FillState.FILLED);
    }
}
