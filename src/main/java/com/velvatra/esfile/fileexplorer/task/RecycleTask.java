/*
 * Moves a list of local items into the recycle bin on a background worker and reports the result.
 * The constructor acquires the file source and onComplete releases it. onLaunch sets count mode
 * and totals, then starts a RecycleWorker. The worker first makes sure the recycle-bin folders
 * exist, then moves each item through RecycleBin.moveToRecycleBin with the shared scan-stats
 * cache, recording one success or failure per item. Items that are already gone count as
 * successes, and several failure paths send error reports with storage diagnostics. onConclude
 * sets SUCCESS only when every item succeeded; onAbort cancels the worker.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.net.Uri;
import android.os.Build;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;
import com.velvatra.esfile.fileexplorer.remote.DocumentFileOps;
import com.velvatra.esfile.fileexplorer.remote.FileCountTask;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.LocalFileInfo;
import com.velvatra.esfile.fileexplorer.remote.RecycleBin;
import com.velvatra.esfile.fileexplorer.storage.TintUtils;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.util.List;
import java.util.Map;

public class RecycleTask extends FileOperation {

    private RecycleWorker recycleWorker;
    private FileSource location;

    private List<FileItem> files;
    /**
     * Last item the worker started on. getTargetPath returns its path, or an empty string before
     * the first item.
     */
    private FileItem currentFile;
    /**
     * Byte total supplied by the caller; onLaunch sets it as the progress total as is.
     */
    private long totalSize;
    /**
     * Scan statistics keyed by string, passed unchanged to each moveToRecycleBin call.
     */
    private Map<String, FileCountTask.ScanStats> fileInfoCache;


    private class RecycleWorker extends BackgroundTask<Void, Void, Integer> {

        public RecycleWorker() {
            super(TaskPriority.NORMAL);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Recycle-bin folders must exist before any move. If preparing them throws, no
                // item is processed and the worker stops with code 1.
                prepareRecycleBin();
            } catch(FileSystemException e) {
                // The report detail says whether the sdcard root exists. It reads "sdroot exists =
                // true" or "= false", "sdroot exists = exception" when the lookup throws, and
                // stays empty when the sdcard has no path.
                String sdcardexist="";
                String path = com.velvatra.esfile.fileexplorer.remote.StorageLocation.SDCARD_LOCATION.getPath();
                if(path!=null){
                    FileSource source = FileHelperFactory.getHelperForPath(path);
                    try {
                        sdcardexist= source.getFile(path).exists() + "";
                    }catch (FileSystemException e1){
                        sdcardexist = "exception";
                    }
                    sdcardexist="sdroot exists = " + sdcardexist;
                }
                ErrorReport errorReport = Reporter.getInstance();
                errorReport.begin();
                errorReport.setMessage("INIT RECYCLE BIN FOLDER FAIL!!");
                errorReport.setException(e);
                errorReport.setDetail(sdcardexist);
                errorReport.send();

                // No item gets a result on this path, so conclude sees zero successes and a
                // non-empty list ends as FAILURE.
                return 1;
            }

            // The cancel check runs only between items, so an item that has started always gets
            // its result; items left over get none.
            for (FileItem fileEntry: files) {
                if(isCancelled()) {
                    return 0;
                }

                currentFile = fileEntry;
                // The size comes from the entry passed in and is added to the done bytes only on
                // the success paths.
                long size = fileEntry.getSize();
                try {
                    // Existence is checked on the source before moving. The path returned by
                    // moveToRecycleBin is recorded through addSkippedPath.
                    if(location.getFile(fileEntry.getPath()).exists()){
                        String path = RecycleBin.moveToRecycleBin(location, fileEntry, fileInfoCache);
                        getProgress().addDoneBytes(size);
                        getProgress().addResult(OperationStats.Result.SUCCESS, 1);
                        getProgress().addSkippedPath(path);
                    }else{
                        // A missing item counts as a success with its full size, since there is
                        // nothing left to move. On API 21 and later, virtual entries are also cast
                        // to LocalFileInfo and send a report with their base location.
                        getProgress().addDoneBytes(size);
                        getProgress().addResult(OperationStats.Result.SUCCESS, 1);
                        if(FileUtils.isVirtualEntry(fileEntry)){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                LocalFileInfo recordFile = (LocalFileInfo)fileEntry;
                                ErrorReport reporter = Reporter.getInstance();
                                reporter.begin();
                                reporter.setMessage("DELETE RECYCLEBIN NOT EXIST");
                                reporter.setDetail(String.valueOf(recordFile.getBaseLocation()));
                                reporter.send();
                            }
                        }
                    }
                } catch(UnknownFailureException e) {
                    // An UnknownFailureException counts as a failure and records the item's name,
                    // with no handleException call and no report.
                    getProgress().addResult(OperationStats.Result.FAILURE, 1);
                    getProgress().addFailedPath(fileEntry.getName());

                } catch (FileSystemException e) {
                    e.printStackTrace();
                    // If this second lookup also throws, notExist stays false and the item takes
                    // the failure branch.
                    boolean notExist = false;
                    try{
                        notExist = !location.getFile(fileEntry.getPath()).exists();
                    }catch (FileSystemException notExist1){
                    }
                    if(notExist){
                        //UPDATE 文件已经不存在  已经移动成功了
                        if(FileUtils.isVirtualEntry(fileEntry)){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                LocalFileInfo recordFile = (LocalFileInfo)fileEntry;
                                ErrorReport reporter = Reporter.getInstance();
                                reporter.begin();
                                reporter.setMessage("DELETE RECYCLEBIN NOT EXIST AFTER MOVE???");
                                reporter.setException(e);
                                reporter.setDetail(String.valueOf(recordFile.getBaseLocation()));
                                reporter.send();
                            }
                        }
                        getProgress().addDoneBytes(size);
                        getProgress().addResult(OperationStats.Result.SUCCESS, 1);
                    }else{
                        // Non-virtual entries, and devices below API 21, skip the diagnostics
                        // below and only count the failure with the item's name.
                        handleException(e);
                        if(FileUtils.isVirtualEntry(fileEntry)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                LocalFileInfo recordFile = (LocalFileInfo)fileEntry;
                                // The detail starts as the base location's text, or "null" when
                                // there is none, and grows with each check that follows.
                                String detail;
                                if(recordFile.getBaseLocation() == null) {
                                    detail = "null";
                                }else {
                                    detail = recordFile.getBaseLocation().toString();
                                }
                                // Extra checks run only for items whose base location is of type
                                // SDCARD. They record whether the sdcard root path is null,
                                // whether the recycle-bin path exists both through the source and
                                // through java.io.File, and the bin's own base location.
                                if(recordFile.getBaseLocation() != null && recordFile.getBaseLocation().getType() == StorageLocation.SDCARD){
                                    detail = detail + ",rootpath null:" + (com.velvatra.esfile.fileexplorer.remote.StorageLocation.SDCARD_LOCATION.getPath() == null);
                                    try {
                                        String archivePath = RecycleBin.getRecycleBinPath(recordFile.getBaseLocation());
                                        LocalFileInfo source = (LocalFileInfo)location.getFile(archivePath);
                                        File existfile = new File(archivePath);
                                        detail=detail + ",recycleBinPath exists:" + source.exists() + ","+ existfile.exists()
                                                + "," + source.getBaseLocation().toString();
                                        // When the bin is missing, the detail adds whether the
                                        // sdcard root exists and, if it does, whether its Android
                                        // folder exists.
                                        if(!source.exists()){
                                            String path = com.velvatra.esfile.fileexplorer.remote.StorageLocation.SDCARD_LOCATION.getPath();
                                            if(path != null){
                                                LocalFileInfo sourceroot = (LocalFileInfo)location.getFile(path);
                                                detail=detail + ",root exist:" + sourceroot.exists() ;
                                                if(sourceroot.exists()){
                                                    LocalFileInfo android = (LocalFileInfo)location.getFile(path+"/Android");
                                                    detail=detail + ",android exist:" + android.exists();
                                                }
                                            }
                                            try{
                                                // Entries that need document access pass their
                                                // document Uri to TintUtils.grantAccess. A
                                                // FileSystemException there sends a separate report
                                                // saying whether the root exists and how many
                                                // children it has.
                                                if(source.needsDocumentAccess()) {
                                                    Uri documentUri = DocumentFileOps.getDocumentUri(source);
                                                    TintUtils.grantAccess(getContext(), documentUri);
                                                }
                                            }catch (FileSystemException source2){
                                                String existInfo = "existInfo";
                                                if(path != null){
                                                    existInfo = existInfo + ",sdcard not null";
                                                    try{
                                                        FileItem sourceroot = location.getFile(path);
                                                        existInfo = existInfo + ",sdcardrootexists:" + sourceroot.exists();
                                                        if(sourceroot.exists()){
                                                            List<FileItem> list = location.listFiles(sourceroot);
                                                            if(list != null){
                                                                existInfo = existInfo + ",root children:" + list.size();
                                                            }
                                                        }
                                                    }catch (FileSystemException filesystem){
                                                        // A failed root lookup or listing is written into
                                                        // the detail as its exception message, and the
                                                        // report is still sent.
                                                        existInfo = existInfo + ",exception:" + filesystem.getMessage();
                                                    }
                                                }
                                                ErrorReport reporter = Reporter.getInstance();
                                                reporter.begin();
                                                reporter.setMessage("DELETE TO RECYCLE BIN : DOCUMENT EXISTS");
                                                reporter.setException(source2);
                                                reporter.setDetail(existInfo);
                                                reporter.send();
                                            }
                                        }
                                    } catch (FileSystemException ex){
                                    }
                                    // A FileSystemException anywhere in the checks above ends them
                                    // silently and keeps the detail built so far. An
                                    // UnspecifiedException also adds whether the source item still
                                    // exists.
                                    if(e instanceof UnspecifiedException){
                                        try {
                                            LocalFileInfo source = (LocalFileInfo)location.getFile(fileEntry.getPath());
                                            detail = detail + ",source not exist??:" + source.exists();
                                        }catch (FileSystemException e1){
                                        }
                                    }
                                }
                                // The main failure report carries the original exception and the
                                // collected detail. It is sent for every virtual entry on API 21
                                // and later, SDCARD or not.
                                ErrorReport reporter = Reporter.getInstance();
                                reporter.begin();
                                reporter.setMessage("DELETE TO RECYCLEBIN FAILED");
                                reporter.setException(e);
                                reporter.setDetail(detail);
                                reporter.send();
                            }
                        }
                        // The failure is counted after handleException and any report, and the
                        // item's name is kept in the failed paths.
                        getProgress().addResult(OperationStats.Result.FAILURE, 1);
                        getProgress().addFailedPath(fileEntry.getName());
                    }
                }

                // Every item that starts is followed by one progress update, whichever branch it
                // took.
                notifyProgress(true);
            }

            return 0;
        }

        public void prepareRecycleBin() throws FileSystemException {
            // The main storage's bin folders are ensured whenever its path is known; a null path
            // skips this step without error.
            com.velvatra.esfile.fileexplorer.remote.StorageLocation storageLocation = com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION;
            String path = storageLocation.getPath();
            if(path != null){
                RecycleBin.ensureRecycleBinFolders(location, storageLocation, false);
            }
            boolean fromSdcard = false;
            // Every item is cast to LocalFileInfo, so an item of another type throws
            // ClassCastException here. The scan stops at the first sdcard item.
            for(FileItem fileItem : files){
                LocalFileInfo localFileInfo = (LocalFileInfo)fileItem;
                if(localFileInfo.isSdcard()){
                    fromSdcard = true;
                    break;
                }
            }
            // The sdcard bin is ensured only when at least one item is on the sdcard and the
            // sdcard path is known. A FileSystemException from either ensure call propagates to
            // doInBackground.
            if(fromSdcard){
                storageLocation = com.velvatra.esfile.fileexplorer.remote.StorageLocation.SDCARD_LOCATION;
                path = storageLocation.getPath();
                if(path != null) {
                    RecycleBin.ensureRecycleBinFolders(location, storageLocation, false);
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

                // The returned code is not read; conclude decides the outcome from the progress
                // counts.
                conclude();
        }

        @Override
        protected void onCancelled(Integer result) {
            // onAbort already set CANCELLED; the cancelled worker only delivers the result.
            notifyResult();
        }
    };

    public RecycleTask(Command.Callback callback, FileSource location,
                       List<FileItem> files, int command,  long totalSize,
                       Map<String, FileCountTask.ScanStats> infoCache) {
        super(callback);
        this.location = location;
        this.files = files;
        this.totalSize = totalSize;
        fileInfoCache = infoCache;
        location.acquire();
        addItem(this.location.getStorageLocation());
    }


    @Override
    protected void onAbort() {
        boolean isRunning = false;

        // A cancelled worker leaves notifyResult to its onCancelled. CANCELLED is set right after,
        // before cancel(), so that call delivers it.
        if(isRunning(recycleWorker)) {
            recycleWorker.cancel();
            isRunning = true;
        }
        setResult(Command.Outcome.CANCELLED);
        cancel();
        if(!isRunning) {
            // there was no running task. we should notify cancel immediately
            notifyResult();
        }
    }

    @Override
    protected void onConclude() {
        // Compares with the list size rather than a total count, so four items with three moved
        // give FAILURE. Items that were already missing count toward the successes.
        if (getProgress().getSuccessCount() == files.size()){
            setResult(Command.Outcome.SUCCESS);
        } else {
            setResult(Command.Outcome.FAILURE);
        }
        finish();
        notifyResult();
    }


    /**
     * Count mode and totals are set before start() so the first progress report already has them.
     * totalSize comes from the caller and is not summed from the files.
     */
    @Override
    public void onLaunch() {
        prepare();
        getProgress().setCountMode(true);
        getProgress().setTotalBytes(totalSize);
        getProgress().setTotalFiles(files.size());
        start();
        recycleWorker = new RecycleWorker();
        recycleWorker.execute();
    }

    @Override
    public void onBeforeResult() {
        // The event carries the outcome name, the location name, and the total count as its value.
        Command.Outcome outcome = getResult();
        String result = Analytics.AnalyticsUtil.getResultName(outcome);
        Analytics.EventBuilder builder = Analytics.getInstance()
                .newEvent("command", "file_recycle");
        builder.addParam("result", result);
        builder.addParam("loc", location.getLocation().getName());
        builder.setValue(getProgress().getTotalCount());
        builder.send();
    }

    @Override
    public void onComplete() {
        location.release();
    }

    @Override
    public String getTitle() {
        return getTargetDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.progress_moving_to_recycle_bin);
    }

    @Override
    public int getOperationType() {
        return 9;
    }

    @Override
    public String getSourcePath(){
        return "";
    }

    @Override
    public String getSourceName() {
        switch(getResult()) {
            // SUCCESS means every item succeeded, so a count of 1 means the list holds exactly one
            // item and files.get(0) names it. Larger counts use the plural string.
            case SUCCESS: {
                int count = getProgress().getSuccessCount();
                if(count == 1) {
                    return getContext().getResources().getString(R.string.msg_recycled_single_item, files.get(0).getName());
                }
                return getContext().getResources().getQuantityString(R.plurals.msg_recycled_items_plurals, count, count);
            }
            // FAILURE and CANCELLED give fixed messages; any other outcome yields null.
            case FAILURE:
                return getContext().getString(R.string.msg_move_failed);
            case CANCELLED:
                return getContext().getString(R.string.cancelled);
        }
        return null;
    }

    @Override
    protected String getTargetName() {
        switch(getResult()) {
            case FAILURE: {
                // On failure, getErrorText is passed true only when the source's location is
                // SDCARD.
                StorageLocation type = location.getLocation();
                if (type == StorageLocation.SDCARD) {
                    return getErrorText(true);
                } else {
                    return getErrorText(false);
                }
            }
        }
        return "";
    }

    @Override
    public String getTargetPath(){
        if(currentFile == null){
            return "";
        }else{
            return currentFile.getPath();
        }
    }
}
