/*
 * Collects a file source and a list of files for a download, and creates a DownloadTask from them
 * once setSourceFiles has marked the builder FILLED.
 */
package com.velvatra.esfile.fileexplorer.task;

import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class DownloadTaskBuilder extends Command {

    private FileSource location;
    private List<FileItem> files;

    public static DownloadTaskBuilder create() {
        return new DownloadTaskBuilder();
    }

    @Override
    public FileOperation createTask() {
        return new DownloadTask(getCallback(), location, files);
    }

    public void setSourceFiles(FileSource location, List<FileItem> files, Callback callback) {
        this.location = location;
        setCallback(callback);

        // Copies the list into a new one and drops null entries, so the task gets no null item.
        // Each null sends its own report, and the size in it counts the list passed in, nulls
        // included. For three items with one null, the task gets two and the report says size:3.
        this.files = new ArrayList<FileItem>();
        for(FileItem item: files) {
            if(item == null) {
                ErrorReport errorReport = Reporter.getInstance();
                errorReport.begin();
                errorReport.setMessage("FileInfo == null");
                errorReport.attachStack();
                errorReport.setDetail("Location:" + location.getLocation().getName()+",size:" + files.size());
                errorReport.send();
                continue;
            }
            this.files.add(item);
        }

        setState(FillState.FILLED);
    }
}
