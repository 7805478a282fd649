// Stand-in for libaums (com.github.mjdev.libaums, USB mass storage access, not served here), under
// its real names. It reads no USB device: a mass-storage device that the UsbManager lists (under
// Robolectric, one added through its USB shadow) is presented with ONE partition whose file system
// is a folder on this machine, chosen with UsbMassStorageDevice.presentFolder(File). Nothing is
// presented by default.
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbMassStorageDevice {
    private static volatile File presentedFolder;

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private final File folder;
    private List<Partition> partitions;
    private boolean initialized;

    /** Chooses the folder that every listed mass-storage device presents as its one partition. */
    public static void presentFolder(File folder) {
        presentedFolder = folder;
    }

    private UsbMassStorageDevice(UsbManager usbManager, UsbDevice usbDevice, File folder) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        this.folder = folder;
    }

    /** The listed devices with a mass-storage interface (class 8), each over the presented folder. */
    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        File folder = presentedFolder;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || folder == null) {
            return new UsbMassStorageDevice[0];
        }
        List<UsbMassStorageDevice> result = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == 8) {
                    result.add(new UsbMassStorageDevice(usbManager, device, folder));
                    break;
                }
            }
        }
        return result.toArray(new UsbMassStorageDevice[0]);
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /** Opens the device; needs the user's permission for it. */
    public void init() throws IOException {
        if (!usbManager.hasPermission(usbDevice)) {
            throw new IllegalStateException("Missing permission to access usb device: " + usbDevice);
        }
        if (!folder.isDirectory()) {
            throw new UsbCommunicationException("device does not answer");
        }
        partitions = new ArrayList<>();
        partitions.add(new Partition(new FileSystem(folder)));
        initialized = true;
    }

    public List<Partition> getPartitions() {
        return partitions == null ? Collections.<Partition>emptyList() : partitions;
    }

    /** True when the device answered but carries partitions that no file system driver reads. */
    public boolean hasUnsupportedPartitions() {
        return initialized && (partitions == null || partitions.isEmpty());
    }

    /** Releases the claimed interface, keeping the partitions. */
    public void releaseInterface() {
    }

    public void close() {
        initialized = false;
        partitions = null;
    }
}
