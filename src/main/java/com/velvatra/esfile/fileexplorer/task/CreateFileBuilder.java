package com.velvatra.esfile.fileexplorer.task;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;

/**
 * Command for a new folder or empty file: configure with the folder, the name dialog sets the
 * name, and the task creates it.
 */
public class CreateFileBuilder extends Command {
    private FileSource source;
    private String parentPath;
    private boolean directory;
    private String newName;

    public static CreateFileBuilder create() {
        return new CreateFileBuilder();
    }

    public void configure(FileSource source, String parentPath, boolean directory, Callback callback) {
        this.source = source;
        this.parentPath = parentPath;
        this.directory = directory;
        setCallback(callback);
        setState(FillState.FILLED);
    }

    public String getParentPath() {
        return parentPath;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    @Override
    public FileOperation createTask() {
        return new CreateTask(getCallback(), source, PathUtils.joinPath(parentPath, newName), directory);
    }

    static class CreateTask extends FileOperation {
        private final FileSource source;
        private final String path;
        private final boolean directory;
        private Worker worker;

        CreateTask(Callback callback, FileSource source, String path, boolean directory) {
            super(callback);
            this.source = source;
            this.path = path;
            this.directory = directory;
            source.acquire();
            addItem(source.getStorageLocation());
        }

        private class Worker extends BackgroundTask<Void, Void, Boolean> {
            Worker() {
                super(TaskPriority.HIGH);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    FileItem item = source.getFile(path);
                    if (item.exists()) {
                        return false;
                    }
                    if (directory) {
                        if (!source.createFolder(item, false)) {
                            setErrorCode(140);
                            return false;
                        }
                    } else {
                        source.createFile(item);
                    }
                    return true;
                } catch (FileSystemException e) {
                    handleException(e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                getProgress().addResult(success ? OperationStats.Result.SUCCESS : OperationStats.Result.FAILURE, 1);
                conclude();
            }

            @Override
            protected void onCancelled(Boolean result) {
                notifyResult();
            }
        }

        @Override
        public void onLaunch() {
            prepare();
            getProgress().setCountMode(true);
            getProgress().setTotalFiles(1);
            start();
            worker = new Worker();
            worker.execute();
        }

        @Override
        protected void onAbort() {
            boolean pending = false;
            if (isRunning(worker)) {
                worker.cancel();
                pending = true;
            }
            setResult(Command.Outcome.CANCELLED);
            cancel();
            if (!pending) {
                notifyResult();
            }
        }

        @Override
        protected void onConclude() {
            setResult(getProgress().getSuccessCount() == 1 ? Command.Outcome.SUCCESS : Command.Outcome.FAILURE);
            finish();
            notifyResult();
        }

        @Override
        public void onBeforeResult() {
        }

        @Override
        public void onComplete() {
            source.release();
        }

        @Override
        public String getTitle() {
            return getTargetDisplay();
        }

        @Override
        public String getSummary() {
            return getContext().getString(directory ? R.string.dialog_title_new_folder : R.string.dialog_title_new_file);
        }

        @Override
        protected String getSourceName() {
            switch (getResult()) {
                case SUCCESS:
                    return getContext().getString(R.string.msg_created_single_item, PathUtils.getFileName(path));
                case FAILURE:
                    return getContext().getString(directory ? R.string.msg_create_folder_failure : R.string.msg_create_file_failure);
                case CANCELLED:
                    return getContext().getString(R.string.cancelled);
                default:
                    return null;
            }
        }

        @Override
        protected String getTargetName() {
            return getResult() == Command.Outcome.FAILURE ? getErrorText(false) : "";
        }

        @Override
        public String getSourcePath() {
            return "";
        }

        @Override
        public String getTargetPath() {
            return path;
        }

        @Override
        public int getOperationType() {
            return 6;
        }
    }
}
