/*
 * Presents a file on a USB storage device, read through a libaums UsbFile, as a FileItem. The
 * constructor copies the directory flag, size and modification time from the UsbFile once, and
 * those getters return the stored values. Only getChildCount queries the device again. A null
 * UsbFile marks a path that does not exist, which exists and getChildCount report.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.UsbStorageManager;
import com.github.mjdev.libaums.fs.UsbFile;
import com.socialnmobile.commons.reporter.ReportBuilder;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.io.IOException;

public class UsbFileEntry extends FileItem {

	private String path;
    private String name;
    private boolean directory;
    private boolean writable;
    private boolean readable;
    private long lastModified;
    private long size;
    private UsbFile usbFile;

	public UsbFileEntry(UsbStorageSession host, String path, UsbFile file) {
		super(host);

        this.path = normalizePath(path);
        // Readable and writable are set to true here rather than read from the device.
        this.writable = true;
        this.readable = true;
        this.lastModified = 0;
        this.size = 0;

        if (file != null) {
            this.usbFile = file;
            directory = file.isDirectory();
            // The root path gets no modification time or size; both stay 0.
            if (!PathUtils.isRootPath(getStorageLocation(), this.path)) {
                lastModified = file.lastModified();
                // Size is read only for regular files; directories keep 0.
                if (!this.usbFile.isDirectory()){
                    this.size = file.length();
                }
            }
        }
        initName();
	}

    /** The device's file behind this entry, null when the path does not exist on it. */
    UsbFile getUsbFile() {
        return usbFile;
    }

    private void initName() {
        // The field holds the MIME type from FileUtils, which getMimeType returns; getName derives
        // the name from the path instead.
        name = FileUtils.resolveMimeType(this, "");
    }

    private String normalizePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return File.separator;
        } else {
            // Drops everything before the first slash, so "usb0:/Music/a.mp3" becomes
            // "/Music/a.mp3" before normalizing. A non-empty path must contain a slash, since
            // substring(-1) throws.
            return PathUtils.normalizePath(path.substring(path.indexOf("/")));
        }
    }

    @Override
    public int getChildCount(boolean ignoreRestrictions) {
        // Return codes: -1000 means the file is missing, -2 means it is not a directory, and -1
        // means listing failed. Otherwise the result is the cached count (where -1 means none is
        // cached) or the listing length.
        if (usbFile == null) {
            return -1000;
        }
        if (!usbFile.isDirectory()) {
            return -2;
        }
        if (getCachedChildCount() != -1) {
            return getCachedChildCount();
        }

        String[] children = null;
        try {
            children = usbFile.list();
        } catch (IOException e) {
            e.printStackTrace();
            // If the manager still claims to be ready, its state is refreshed. Only a failure that
            // leaves the device ready after the refresh is sent as an event.
            if (UsbStorageManager.getInstance().isReady()) {
                UsbStorageManager.getInstance().refreshState(getContext());
                if (UsbStorageManager.getInstance().isReady()) {
                    ReportBuilder report = Reporter.create();
                    report.asEvent();
                    report.title("!!USB NUM CHILDREN!!");
                    report.exception(e);
                    report.send();
                }
            }
        }

        return children != null ? children.length : -1;
    }

    @Override
	public String getMimeType() {
		return name;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getParentPath() {
		return PathUtils.getParentPath(path);
    }

    @Override
    public int compareTo(FileItem another) {
        try {
            // Any FileItem that is not a UsbFileEntry makes this return -1, whichever side of the
            // comparison it is on.
            return path.compareTo(((UsbFileEntry) another).path);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    @Override
	public String getName() {
		return PathUtils.getFileNameChecked(path);
	}

	public String getAbsolutePath() {
		return path;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isHidden() {
		// Any name starting with a dot counts as hidden.
		return getName().startsWith(".");
	}

	@Override
	public boolean canRead() {
		return readable;
	}

	@Override
	public boolean canWrite() {
		return writable;
	}

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public boolean exists() {
        return usbFile != null;
    }

    @Override
	public long getSize() {
		return size;
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}

}
