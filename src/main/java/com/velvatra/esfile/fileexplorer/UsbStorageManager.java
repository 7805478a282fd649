/*
 * Tracks at most one USB mass storage device, and the file system of its first partition, through
 * a process-wide singleton. init finds devices, takes the first one if USB permission is held for
 * it, initializes it and opens the first partition's file system. release closes the device and
 * caches the last free space and capacity, so getFreeSpace and getCapacity keep answering until
 * resetSpace zeroes them. The ready flag is written by init, refreshState and release, and isReady
 * also requires a non-null device. Only getInstance is synchronized; the other fields are read and
 * written without locking.
 */
package com.velvatra.esfile.fileexplorer;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.velvatra.esfile.fileexplorer.errors.CodedException;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.RootCauseException;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps the connected USB mass storage device and the file system of its first partition.
 */
public class UsbStorageManager {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static UsbStorageManager instance;

    /**
     * The mass storage device that has been found or null.
     */
    com.github.mjdev.libaums.UsbMassStorageDevice massStorage;

    /**
     * The file system that has been opened or null.
     */
    com.github.mjdev.libaums.fs.FileSystem fileSystem;

    /**
     * Snapshots taken by release just before the device is closed. They are returned whenever
     * fileSystem is null, and are zero before the first release or after resetSpace.
     */
    long savedFreeSpace, savedCapacity;

    /**
     * Set by init and refreshState and cleared by release. isReady also checks massStorage, so
     * this flag alone is not enough.
     */
    boolean ready;

    public static synchronized UsbStorageManager getInstance() {
        if (instance == null) {
            instance = new UsbStorageManager();
        }
        return instance;
    }

    /**
     * Matches by device id against the system's current device list. Returns false at once when no
     * device has been initialized.
     */
    public boolean isDeviceAttached(Context context) {
        if (massStorage == null) {
            return false;
        }
        UsbDevice device = massStorage.getUsbDevice();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> deviceList = new ArrayList<UsbDevice>();
        for (UsbDevice match : usbManager.getDeviceList().values()) {
            if (match.getDeviceId() == device.getDeviceId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only re-checks attachment and does not reopen anything, so ready can become true again only
     * while massStorage is still set.
     */
    public void refreshState(Context context) {
        ready = isDeviceAttached(context);
    }

    public void resetSpace() {
        savedFreeSpace = 0;
        savedCapacity = 0;
    }

    /**
     * Space is read before close so that the cached values come from the still-open file system.
     * With no device this does nothing, and the cached values stay as they were.
     */
    public void release() {
        if (massStorage != null) {
            savedFreeSpace = getFreeSpace();
            savedCapacity = getCapacity();
            massStorage.close();
            massStorage = null;
            fileSystem = null;
            ready = false;
        }
    }

    /**
     * A previously opened device is released first, which captures its space values. Returns true
     * whenever a device was initialized, even if no file system was opened, so isReady can be true
     * while fileSystem is null.
     */
    public boolean init(Context context) throws FileSystemException {
        if (massStorage != null) {
            release();
        }

        // search for connected devices
        com.github.mjdev.libaums.UsbMassStorageDevice[] devices = com.github.mjdev.libaums.UsbMassStorageDevice.getMassStorageDevices(context);

        boolean result = false;

        if (devices != null && devices.length > 0) {

            // if any found, we are using the first one
            com.github.mjdev.libaums.UsbMassStorageDevice massStorage_ = devices[0];
            // Without permission no device is opened and init returns false; permission is not
            // requested here.
            if (!hasPermission2(context, massStorage_.getUsbDevice())) {
                massStorage = null;
            } else {
                try {
                    // before interacting with the device it must be initialized
                    massStorage_.init();
                    // Assigned only after init() succeeds, so an exception from init() leaves
                    // massStorage null and the method returns false.
                    massStorage = massStorage_;
                    // Only uses the first partition on the device
                    List<com.github.mjdev.libaums.partition.Partition> partitions = massStorage.getPartitions();
                    // Only partition index 0 is opened. If there are no partitions, init either
                    // throws a CodedException when unsupported partitions exist, or keeps the
                    // device open without a file system.
                    if (partitions != null && !partitions.isEmpty()) {
                        com.github.mjdev.libaums.partition.Partition partition = partitions.get(0);
                        if (partition != null) {
                            fileSystem = partition.getFileSystem();
                        }
                    } else if (massStorage.hasUnsupportedPartitions()) {
                        throw new CodedException(7);
                    }
                } catch (com.github.mjdev.libaums.UsbCommunicationException | com.github.mjdev.libaums.partition.PartitionTableFactory.UnsupportedPartitionTableException e) {
                    // Communication and partition-table failures are the only ones rethrown,
                    // wrapped as a RootCauseException. The other caught exceptions below are
                    // reported and swallowed, and init then returns according to whether
                    // massStorage was set.
                    e.printStackTrace();
                    throw new RootCauseException(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    // isDeviceAttached needs massStorage to be set. So an IOException thrown by
                    // init() itself is never reported; only one thrown after massStorage is
                    // assigned can be reported.
                    if (isDeviceAttached(context)) {
                        ErrorReport report = Reporter.getInstance();
                        report.reset();
                        report.setMessage("!!UsbStorage Init 3!!");
                        report.setThrowable(e);
                        report.send();
                    }
                } catch (NullPointerException e) {
                    ErrorReport report = Reporter.getInstance();
                    report.reset();
                    report.setMessage("!!UsbStorage Init!!");
                    report.setThrowable(e);
                    report.send();
                } catch (IllegalArgumentException e) {
                    ErrorReport report = Reporter.getInstance();
                    report.reset();
                    report.setMessage("!!UsbStorage Init 2!!");
                    report.setThrowable(e);
                    report.send();
                } catch (IllegalStateException e) {
                    ErrorReport report = Reporter.getInstance();
                    report.reset();
                    report.setMessage("!!UsbStorage Init 4!!");
                    report.setThrowable(e);
                    report.send();
                }
            }
        } else {
            massStorage = null;
        }

        // ready mirrors the return value, so a failed init also clears any earlier ready state.
        if (massStorage != null) {
            result = true;
        }
        ready = result;
        return result;
    }

    /**
     * Does not use init or the stored device. It scans the live device list and returns the first
     * device that has a mass storage interface with the listed subclass and protocol, plus both a
     * bulk OUT and a bulk IN endpoint. Returns null if there is none.
     */
    public UsbDevice findUsbDevice(Context context) {

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList;
        // A NullPointerException from the USB service call is treated as no device found.
        try {
            deviceList = usbManager.getDeviceList();
        } catch (NullPointerException ex) {
            return null;
        }
        for (UsbDevice device : deviceList.values()) {
            // a device can have multiple interface descriptors
            // (configurations - but android only supports one, the active
            // one)
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                // we are interested in mass storage devices that only have
                // the bulk-only (BOT) protocol, for that the interface
                // class, subclass and protocol must match the values
                // specified in the specification
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE && intf.getInterfaceSubclass() == 6
                        && intf.getInterfaceProtocol() == 80) {
                    // there are two endpoints, an IN and an OUT endpoint
                    UsbEndpoint endIn = null;
                    UsbEndpoint endOut = null;
                    int endpointCount = intf.getEndpointCount();
                    // iterate through the endpoints and store a reference
                    // for them
                    for (int j = 0; j < endpointCount; j++) {
                        UsbEndpoint ep = intf.getEndpoint(j);

                        // Only bulk endpoints count, and any bulk endpoint that is not OUT is
                        // taken as IN. A later endpoint in the same direction replaces an earlier
                        // one.
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                endOut = ep;
                            } else {
                                endIn = ep;
                            }
                        }
                    }
                    // if both endpoints have been found, we are finished
                    if (endIn != null && endOut != null) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Always returns true. The cached space values survive, so getFreeSpace and getCapacity keep
     * returning them.
     */
    public boolean disconnect() {
        release();
        return true;
    }

    /**
     * Falls back to the value cached by release, or 0 if nothing was cached. Callers therefore
     * cannot tell a detached drive from an attached one by this value alone.
     */
    public long getFreeSpace() {
        if (fileSystem != null) {
            return fileSystem.getFreeSpace();
        }
        return savedFreeSpace;
    }

    public long getCapacity() {
        if (fileSystem != null) {
            return fileSystem.getCapacity();
        }
        return savedCapacity;
    }

    /**
     * Returns the root directory of the open file system, or null when none is open.
     */
    public com.github.mjdev.libaums.fs.UsbFile getFileSystemInfo() {
        if (fileSystem == null) {
            return null;
        } else {
            return fileSystem.getRootDirectory();
        }
    }

    /**
     * A null device returns false without querying the USB service.
     */
    public boolean hasPermission2(Context context, UsbDevice device) {
        if (device == null) {
            return false;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager.hasPermission(device);
    }

    public boolean isReady() {
        return (massStorage != null) && ready;
    }

    /**
     * Releases the device's USB interface but leaves massStorage, fileSystem and ready unchanged,
     * so isReady can stay true afterwards; release is the call that clears that state.
     */
    public void closeDevice() {
        if (massStorage == null) {
            return;
        }
        massStorage.releaseInterface();
    }

}
