/*
 * Describes an item held in a recycle bin, built from a stored file whose name encodes type,
 * modification time and size, plus an index entry read through RecycleBin.readRecycleIndex.
 * Parsing happens once in the constructor, which throws FileSystemException when the index entry
 * is invalid. When the recycled flag is set, the overridden getters report the original item (its
 * path, name, parent, directory flag, size, time and child count). Otherwise they defer to
 * LocalFileInfo for the stored file itself.
 */
package com.velvatra.esfile.fileexplorer.remote;

import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import java.util.logging.Logger;

public class RecycleBinFileInfo extends LocalFileInfo {
    private static final Logger LOGGER = Logger.getLogger("FileManager.RecycleBinFileInfo");
    private String name;
    private String originalPath;
    private String indexName;
    private boolean directory2;
    private long modifiedTime;
    private long size2;
    private boolean recycled = false;
    private String indexPath;

    /**
     * The indexFile argument sets recycled mode. The stored file's own path goes into indexPath
     * because getPath may later return the original path instead. parseIndexFile runs after super
     * because it reads getBaseLocation.
     */
    public RecycleBinFileInfo(RecycleBin recycleBin, LocalFileInfo savedFile, StorageLocation baseLocation,
            boolean indexFile) throws FileSystemException {
        super(recycleBin, savedFile.getJavaFile(), baseLocation);
        this.recycled = indexFile;
        this.indexPath = savedFile.getPath();
        parseIndexFile(savedFile);
    }

    // Stored file name is "<D|F>_<lastModified>_<size>_...".
    private void parseIndexFile(FileItem savedFile) throws FileSystemException {
        String indexName = savedFile.getName();
        // Each field ends at the next underscore. For "D_123_4096_abc" this gives isDir "D",
        // lastTime "123" and size "4096".
        int typeFinish = indexName.indexOf("_");
        String isDir = indexName.substring(0, typeFinish);

        String indexNameSub1 = indexName.substring(typeFinish + 1);
        typeFinish = indexNameSub1.indexOf("_");
        String lastTime = indexNameSub1.substring(0, typeFinish);

        String indexNameSub2 = indexNameSub1.substring(typeFinish + 1);
        typeFinish = indexNameSub2.indexOf("_");
        String size = indexNameSub2.substring(0, typeFinish);

        // A non-numeric time or size leaves the field at its default of 0.
        try {
            this.modifiedTime = Long.valueOf(lastTime);
        } catch (NumberFormatException e) {
            ; // just ignore;
        }
        try {
            this.size2 = Long.valueOf(size);
        } catch (NumberFormatException e) {
            ; // just ignore;
        }
        // Any prefix other than "D" is treated as a file.
        if ("D".equals(isDir)) {
            this.directory2 = true;
        } else {
            this.directory2 = false;
        }
        // read index file
        RecycleBin.RecycleIndexEntry indexEntry = RecycleBin.readRecycleIndex(savedFile,getBaseLocation());
        if (!indexEntry.isValid()) {
            LOGGER.fine("INVALID INDEX : " + indexEntry.version + ","
                    + indexEntry.originalPath);
            // The error message carries the base location and the stored file's size, or only the
            // size when there is no base location.
            String path = getBaseLocation() != null?getBaseLocation().toString()+","+savedFile.getSize():""+savedFile.getSize();
            throw new FileSystemException("Invalid RecycleBin Index File : "+path);
        }
        this.originalPath = indexEntry.originalPath;
        this.indexName = indexEntry.indexPath;
        // With no original path, name stays null, so getName returns null in recycled mode.
        if (this.originalPath != null) {
            this.name = PathUtils.getFileNameChecked(this.originalPath);
        }
    }

    @Override
    public int getChildCount(boolean countHidden) {
        // In recycled mode the count is only a marker: 1 when the recorded size is positive,
        // otherwise -1.
        if(recycled) {
            if(size2 > 0) {
                return 1;
            }
            return -1;
        }
        return super.getChildCount(countHidden);
    }

    public String getIndexName() {
        return this.indexName;
    }

    public boolean isRecycled() {
        return recycled;
    }

    @Override
    public String getParentPath() {
        if (recycled) {
            return PathUtils.getParentPath(this.originalPath);
        } else {
            return super.getParentPath();
        }
    }

    @Override
    public String getName() {
        if (recycled) {
            return this.name;
        } else {
            return super.getName();
        }
    }

    @Override
    public String getPath() {
        if (recycled) {
            return this.originalPath;
        } else {
            return super.getPath();
        }
    }


    @Override
    public boolean isDirectory() {
        if (recycled) {
            return this.directory2;
        } else {
            return super.isDirectory();
        }
    }


    @Override
    public long getSize() {
        if (recycled) {
            return this.size2;
        } else {
            return super.getSize();
        }
    }

    /**
     * The stored file's path is always returned here, whatever the mode.
     */
    public String getIndexPath() {
        return this.indexPath;
    }

    @Override
    public long getLastModified() {
        if (recycled) {
            return this.modifiedTime;
        } else {
            return super.getLastModified();
        }
    }

    public String getOriginalPath() {
        return this.originalPath;
    }
}
