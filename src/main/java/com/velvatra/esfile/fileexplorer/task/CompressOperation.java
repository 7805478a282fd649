package com.velvatra.esfile.fileexplorer.task;

import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.errors.ErrorClassifier;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.UnknownFailureException;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.remote.SingleUseStreamSource;
import com.velvatra.esfile.fileexplorer.remote.StreamUtils;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Compresses the given items of one folder into "resultName.zip" beside them (a free name when
 * taken). The ZIP is written with commons-compress into a temporary file first, then stored
 * through the target source, so every location that can write a file can receive it.
 */
public class CompressOperation extends FileOperation {
    private final FileSource target;
    private final List<FileItem> files;
    private final String parentName;
    private final String resultName;
    private CompressTask task;
    private FileItem currentFile;
    private FileItem zipItem;
    private File tempFile;

    public CompressOperation(Command.Callback callback, FileSource target, List<FileItem> files,
                             String parentName, String resultName) {
        super(callback);
        this.target = target;
        this.files = files;
        this.parentName = parentName;
        this.resultName = resultName;
        // released in onComplete
        target.acquire();
        addItem(target.getStorageLocation());
    }

    /** A file or folder of the selection and its path inside the archive. */
    private static class Member {
        final FileItem item;
        final String entryName;

        Member(FileItem item, String entryName) {
            this.item = item;
            this.entryName = entryName;
        }
    }

    private class CompressTask extends BackgroundTask<Void, Void, Boolean> {

        CompressTask() {
            super(TaskPriority.NORMAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ZipArchiveOutputStream zip = null;
            if (files.isEmpty()) {
                return false;
            }
            try {
                // list every member first, for the totals
                List<Member> members = new ArrayList<Member>();
                for (FileItem file : files) {
                    collect(file, file.getName(), members);
                }
                start();

                tempFile = File.createTempFile("compress", ".zip", getContext().getCacheDir());
                zip = new ZipArchiveOutputStream(tempFile);
                zip.setEncoding("UTF-8");
                for (Member member : members) {
                    if (isCancelled()) {
                        return false;
                    }
                    currentFile = member.item;
                    addEntry(zip, member);
                    notifyProgress(false);
                }
                zip.finish();
                zip.close();
                zip = null;

                String name = resultName;
                if (TextUtils.isEmpty(name)) {
                    name = TextUtils.isEmpty(parentName) ? "archive" : parentName;
                }
                if (!name.toLowerCase().endsWith(".zip")) {
                    name = name + ".zip";
                }
                String folder = files.get(0).getParentPath();
                zipItem = target.getUniqueFile(target.getFile(PathUtils.joinPath(folder, name)), true);
                InputStream in = new FileInputStream(tempFile);
                try {
                    target.writeFile(zipItem, new SingleUseStreamSource(in, tempFile.length()), zipItem.getName(),
                            tempFile.length(), null, false, this, null);
                } finally {
                    StreamUtils.closeQuietly(in);
                }
                return true;
            } catch (FileSystemException e) {
                handleException(e);
            } catch (IOException e) {
                handleException(ErrorClassifier.mapError(currentFile != null ? currentFile.getPath() : "", e));
            } catch (UnknownFailureException e) {
                // cancelled
            } finally {
                StreamUtils.closeQuietly(zip);
            }
            return false;
        }

        private void collect(FileItem item, String entryName, List<Member> members)
                throws FileSystemException, UnknownFailureException {
            if (isCancelled()) {
                throw new UnknownFailureException();
            }
            members.add(new Member(item, entryName));
            if (item.isDirectory()) {
                List<FileItem> children = target.listFiles(item);
                if (children != null) {
                    for (FileItem child : children) {
                        collect(child, entryName + "/" + child.getName(), members);
                    }
                }
            } else {
                getProgress().addTotalBytes(item.getSize());
                getProgress().addFiles(1);
            }
        }

        private void addEntry(ZipArchiveOutputStream zip, Member member)
                throws IOException, FileSystemException, UnknownFailureException {
            FileItem item = member.item;
            ZipArchiveEntry entry = new ZipArchiveEntry(item.isDirectory() ? member.entryName + "/" : member.entryName);
            if (item.getLastModified() > 0) {
                entry.setTime(item.getLastModified());
            }
            zip.putArchiveEntry(entry);
            if (!item.isDirectory()) {
                InputStream in = target.openInputStream(item, 0);
                try {
                    StreamUtils.copyStream(in, zip, item.getSize(), this, new ProgressListener());
                } finally {
                    StreamUtils.closeQuietly(in);
                }
            }
            zip.closeArchiveEntry();
            if (!item.isDirectory()) {
                getProgress().addResult(OperationStats.Result.SUCCESS, 1);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                getProgress().addResult(OperationStats.Result.FAILURE, 1);
                if (currentFile != null) {
                    getProgress().addFailedPath(currentFile.getName());
                }
            }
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
        task = new CompressTask();
        task.execute();
    }

    @Override
    protected void onAbort() {
        boolean pending = false;
        if (isRunning(task)) {
            task.cancel();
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
        if (getProgress().getFailureCount() == 0 && getProgress().getSuccessCount() == getProgress().getTotalFiles()) {
            setResult(Command.Outcome.SUCCESS);
        } else {
            setResult(Command.Outcome.FAILURE);
        }
        finish();
        notifyResult();
    }

    @Override
    public void onBeforeResult() {
        Analytics.EventBuilder event = Analytics.getInstance().newEvent("command", "file_compress");
        event.addParam("result", Analytics.AnalyticsUtil.getResultName(getResult()));
        event.addParam("loc", target.getLocation().getName());
        event.setValue(getProgress().getTotalCount());
        event.send();
    }

    @Override
    public void onComplete() {
        target.release();
        if (tempFile != null) {
            tempFile.delete();
        }
    }

    @Override
    public String getTitle() {
        return getTargetDisplay();
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.progress_compressing);
    }

    @Override
    protected String getSourceName() {
        switch (getResult()) {
            case SUCCESS:
                return getContext().getString(R.string.msg_compress_complete, zipItem != null ? zipItem.getPath() : "");
            case FAILURE:
                return getContext().getString(R.string.msg_compress_failed);
            case CANCELLED:
                return getContext().getString(R.string.cancelled);
            default:
                return null;
        }
    }

    @Override
    protected String getTargetName() {
        if (getResult() == Command.Outcome.FAILURE) {
            return getErrorText(false);
        }
        return "";
    }

    @Override
    public String getSourcePath() {
        return currentFile == null ? "" : currentFile.getDisplayPath();
    }

    @Override
    public String getTargetPath() {
        return zipItem == null ? "" : zipItem.getDisplayPath();
    }

    @Override
    public int getOperationType() {
        return 2;
    }
}
