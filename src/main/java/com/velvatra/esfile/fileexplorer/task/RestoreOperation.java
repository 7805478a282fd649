/*
 * A command that restores recycle-bin entries by building a RestoreJob from a source and a list of
 * entries. scan is the entry point from paths: a background task looks up each path in the recycle
 * bin and collects the entries it finds. When at least one is found, it fills a new
 * RestoreOperation and hands it to the dialog listener.
 */
package com.velvatra.esfile.fileexplorer.task;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.browser.DialogResultListener;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.RecycleBin;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class RestoreOperation extends Command {

    private List<FileItem> items;
    private FileSource source;

    public static RestoreOperation create() {
        return new RestoreOperation();
    }

    public static void scan(DialogResultListener listener, FileSource source, List<String> paths, Callback callback) {
        // Runs the lookup in the background; the listener hears back only from onPostExecute.
        new RestoreScanTask(listener, source, paths, callback).execute();
    }

    @Override
    public FileOperation createTask() {
        return new RestoreJob(getCallback(), source, items);
    }

    public void setup(FileSource source, List<FileItem> items, Callback callback) {
        setCallback(callback);

        this.source = source;
        this.items = items;
        setState(FillState.FILLED);
    }

    static class RestoreScanTask extends BackgroundTask<Void, Void, List<FileItem>> {
        FileSource source;
        DialogResultListener listener;
        List<String> paths;
        Callback callback;

        RestoreScanTask(DialogResultListener listener, FileSource source, List<String> paths, Callback callback) {
            super(TaskPriority.HIGH);
            this.listener = listener;
            this.source = source;
            this.callback = callback;
            this.paths = paths;
        }

        @Override
        protected List<FileItem> doInBackground(Void... params) {
            // The recycle bin helper is fetched through the helper factory with index 0, and the
            // cast requires it to be a RecycleBin.
            RecycleBin recycleBin = (RecycleBin) FileHelperFactory.getHelper(StorageLocation.RECYCLE_BIN, 0).getFileHelper();

            ArrayList<FileItem> items = new ArrayList<>();
            for (final String path : paths) {
                try {
                    items.add(recycleBin.getRecycledFileByPath(path));
                } catch (FileSystemException e) {
                    final ErrorReport report = Reporter.getInstance();
                    report.reset();
                    report.setMessage("RESTORE TASK BUILD INFO");
                    report.setException(e);
                    report.send();
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<FileItem> result) {
            // When no path resolved, the listener is never called and no restore starts.
            if (result.size() > 0) {
                final RestoreOperation restore = RestoreOperation.create();
                restore.setup(source, result, callback);
                // Passes the filled command with true to the listener, which is expected to run
                // it.
                listener.onFileOperationDone(restore, true);
            }
        }
    }
}
