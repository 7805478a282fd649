/*
 * Gives each pair of storage type and index one shared instance, created on demand by the
 * synchronized of() and found again by a linear search. equals and hashCode use only the type and
 * the index. getKey writes the pair as name, "#", index, and parse splits such a string and looks
 * the first token up by label. The path starts as the type's root path; when that is null, getPath
 * resolves it on first use for four types. setPath reports changes to the SD card root before
 * storing the new path.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

/**
 * A storage type together with an index; one shared instance per combination.
 */
public class StorageLocation {

	/**
	 * Must stay above the constants: static initializers run in textual order, so an "= null"
	 * placed after them would discard the list their of() calls filled.
	 */
	private static ArrayList<StorageLocation> instances = null;
	
	public static final StorageLocation MAIN_LOCATION = StorageLocation
			.of(com.velvatra.esfile.fileexplorer.StorageLocation.MAINSTORAGE, 0);
	public static final StorageLocation SDCARD_LOCATION = StorageLocation
			.of(com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD, 0);
	public static final StorageLocation SYSTEM_LOCATION = StorageLocation
			.of(com.velvatra.esfile.fileexplorer.StorageLocation.SYSTEM, 0);
	public static final StorageLocation DOWNLOAD_LOCATION = StorageLocation
			.of(com.velvatra.esfile.fileexplorer.StorageLocation.DOWNLOAD, 0);

	public static final StorageLocation USB_MOUNT_LOCATION = StorageLocation
			.of(com.velvatra.esfile.fileexplorer.StorageLocation.USBMOUNT, 0);
	public static final StorageLocation USB_LOCATION = StorageLocation
			.of(com.velvatra.esfile.fileexplorer.StorageLocation.USBSTORAGE, 0);
	private StorageLocation(
			com.velvatra.esfile.fileexplorer.StorageLocation type, int index) {
		this.type = type;
		this.index = index;
		this.path = type.getRootPath();
	}

	/**
	 * Because of() always returns the already listed instance for a known pair, instances obtained
	 * through it can also be compared with ==.
	 */
	public synchronized static StorageLocation of(
			com.velvatra.esfile.fileexplorer.StorageLocation type, int index) {
		if (instances == null)
			instances = new ArrayList<StorageLocation>();
		for (StorageLocation i : instances) {
			if (i.getType() == type && i.getIndex() == index) {
				return i;
			}
		}
		StorageLocation loc = new StorageLocation(type, index);
		instances.add(loc);
		return loc;
	}
	
	private static ArrayList<StorageLocation> allLocations = null;
	
	/**
	 * Built once, on first call, from the library types, all at index 0.
	 */
	public static List<StorageLocation> all() {
		if (allLocations == null) {
			allLocations = new ArrayList<StorageLocation>();
			for (com.velvatra.esfile.fileexplorer.StorageLocation i : com.velvatra.esfile.fileexplorer.StorageLocation.getLibraryTypes()) {
				StorageLocation l = of(i, 0);
				allLocations.add(l);
			}
		}
		return allLocations;
	}

	/**
	 * Exactly the six types with constants above count as roots; every other type gives false.
	 */
	public static boolean isStorageRoot(
			com.velvatra.esfile.fileexplorer.StorageLocation s) {
		switch (s) {
		case MAINSTORAGE:
		case SDCARD:
		case SYSTEM:
		case DOWNLOAD:
		case USBMOUNT:
		case USBSTORAGE:
			return true;
		}
		return false;
	}

	final private com.velvatra.esfile.fileexplorer.StorageLocation type;

	/**
	 * Distinguishes locations of the same type.
	 */
	final private int index;

	private String path;

	private static String SEPARATOR = "#";

	/**
	 * Any failure gives null: a null value, an unknown label, a missing "#index" part or a
	 * non-numeric index, as in "X#two".
	 */
	public static StorageLocation parse(String value) {
		try {
			String[] tokens = value.split(SEPARATOR);
			com.velvatra.esfile.fileexplorer.StorageLocation type = com.velvatra.esfile.fileexplorer.StorageLocation
					.getByLabel(tokens[0]);
			if (type == null)
				return null;
			return of(type, Integer.parseInt(tokens[1]));
		} catch (Exception e) {
			return null;
		}
	}

	public int getIndex() {
		return this.index;
	}

	public com.velvatra.esfile.fileexplorer.StorageLocation getType() {
		return this.type;
	}

	/**
	 * Only MAINSTORAGE, SDCARD, DOWNLOAD and CAMERA are resolved here, and the result is cached;
	 * other types keep a null path until setPath.
	 */
	public String getPath() {
		if (path == null) {
			switch (type) {
			case MAINSTORAGE:
				path = LocalManager.getInstance().getMainStoragePath();
				break;
			case SDCARD:
				path = LocalManager.getInstance().getSdcardPath();
				break;
			case DOWNLOAD:
				path = com.velvatra.esfile.fileexplorer.StorageLocation.getDownloadDirectory(); 
				break;
			case CAMERA:
				path = com.velvatra.esfile.fileexplorer.StorageLocation.getCameraDirectory(); 
				break;
			}			
		}
		return path;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StorageLocation)) {
			return false;
		}
		return this.type == ((StorageLocation) o).type
				&& this.index == ((StorageLocation) o).index;
	}

	public String getLabel(Context context) {
		// While the storage API setting is on, the five document and volume types prefer the label
		// LocalManager gives for this location, when it is non-empty; every other case uses the
		// type's label.
		if (AppSettings.isStorageApiEnabled()) {
			if (type == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD_VOLUME
					|| type == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD_DOCUMENT	
					|| type == com.velvatra.esfile.fileexplorer.StorageLocation.UNKNOWN_DOCUMENT
					|| type == com.velvatra.esfile.fileexplorer.StorageLocation.USBDOCUMENT
					|| type == com.velvatra.esfile.fileexplorer.StorageLocation.USBVOLUME) {
				String l = LocalManager.getInstance().getLocationLabel(this);
				if (!TextUtils.isEmpty(l)) {
					return l;
				}				
			}
		}
		return type.getLabel(context);
	}



	@Override
	public int hashCode() {
		// Consistent with equals, since it is built only from type and index.
		return type.hashCode()+index;
	}

	public void setPath(String path) {
		// Reports only when an SD card location already has a path and receives a different
		// non-null one; the report title depends on whether the new path contains "usb" in any
		// letter case. The path is stored in every case.
		if (type == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD)
			if (path != null && this.path != null && !path.equals(this.path)) {
				if (path.toLowerCase().contains("usb")) {
					ErrorReport report = Reporter.getReport();
					report.reset();
					report.setTitle("!!SDCARD ROOT CHANGE USB?!?");
					report.addLine("old:" + this.path + ", new:" + path);
					report.send();

				} else {
					ErrorReport report = Reporter.getReport();
					report.reset();
					report.setSummary("SDCARD ROOT CHANGE");
					report.addLine("old:" + this.path + ", new:" + path);
					report.send();
				}
		}
		this.path = path;
	}

	/**
	 * The volume id that document trees use: "primary" for main storage, else the volume's
	 * folder name (e.g. "1234-ABCD"); null while the path is unknown.
	 */
	public String getRootId() {
		// For example, a location whose path is "/storage/1234-ABCD" yields "1234-ABCD", while a
		// path of "/" yields null.
		if (type == com.velvatra.esfile.fileexplorer.StorageLocation.MAINSTORAGE) {
			return "primary";
		}
		String p = getPath();
		if (p == null || "/".equals(p)) {
			return null;
		}
		return PathUtils.getFileName(p);
	}

	public String getKey() {
		// For an index of 0 the key ends in "#0"; toString returns the same string.
		return type.getName() + SEPARATOR + getIndex();
	}

	@Override
	public String toString() {
		return getKey();
	}

	
}
