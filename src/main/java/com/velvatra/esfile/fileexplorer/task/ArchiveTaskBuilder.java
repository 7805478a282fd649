/*
 * Collects the parameters for an archive job and turns them into an ExtractTask. setParameters
 * must run first: it stores every value, attaches the callback and marks the builder FILLED. After
 * that, createTask passes the stored values and the callback to the task's constructor.
 * detectArchiveType picks the format from a file name's extension.
 */
package com.velvatra.esfile.fileexplorer.task;

import android.os.ParcelFileDescriptor;

import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.remote.CachedFileEntry;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;

import java.util.List;

public class ArchiveTaskBuilder extends Command {

    public enum ArchiveType {
        ZIP, XZ, GZ
    }

    private ArchiveType archiveType;
    private String targetName;
    private List<FileItem> files;
    private ParcelFileDescriptor descriptor;
    private CachedFileEntry destination;
    private FileSource location;
    private String destDir;


    /**
     * Maps the extension to a format: "xz" or "txz" give XZ, "gz" or "tgz" give GZ, and any other
     * value falls back to ZIP. So "logs.tgz" yields GZ and "photos.rar" yields ZIP. Only lowercase
     * literals are compared.
     */
    public static ArchiveType detectArchiveType(String name) {
        String ext = PathUtils.getExtensionLower(name);
        if("xz".equals(ext) || "txz".equals(ext)) {
            return ArchiveType.XZ;
        } else if("gz".equals(ext) || "tgz".equals(ext)) {
            return ArchiveType.GZ;
        }

        return ArchiveType.ZIP;
    }

    public static ArchiveTaskBuilder create() {
        return new ArchiveTaskBuilder();
    }

    @Override
    public FileOperation createTask() {
        return new ExtractTask(getCallback(), archiveType, targetName, descriptor, destination, location, destDir, files);
    }

    public void setParameters(ArchiveType archiveType, String targetName,
            ParcelFileDescriptor archiveDescriptor,
            CachedFileEntry destination,
            FileSource location,
            String destDir,
            List<FileItem> files, Callback callback) {
        // At least one of the descriptor and the cached destination entry must be given. When both
        // are null, AssertHelper.fail() is called before anything is stored.
        if(archiveDescriptor == null && destination == null) {
            AssertHelper.fail();
        }
        this.archiveType = archiveType;
        this.descriptor = archiveDescriptor;
        this.destination = destination;
        this.targetName = targetName;
        this.location = location;
        this.destDir = destDir;
        this.files = files;
        setCallback(callback);
        setState(FillState.FILLED);
    }

}
