/*
 * Keeps the navigation drawer's storage roots and a per-root state for each. The state holds an
 * enabled flag (1 or 0) and an optional count, labels and progress. initRoots seeds the state map
 * with fixed categories and the volumes LocalManager reports. orderedRoots is a snapshot of that
 * map's keys and backs the index-based getters. Because the keys come from a HashMap, that order
 * is hash order, not insertion order. buildRootList assembles the displayed list separately,
 * registering any newly seen volumes. updateRootFlags recomputes the flags for volume, camera and
 * system roots.
 */
package com.velvatra.esfile.fileexplorer.local;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationRoots {

    /**
     * Keys are remote StorageLocation values built with of(type, index). A lookup finds a state
     * only for a key equal to one stored here.
     */
    private Map<com.velvatra.esfile.fileexplorer.remote.StorageLocation, RootState> rootStates;
    /**
     * Rebuilt from rootStates' keys only in initRoots and when registerRoots finds a new root.
     */
    private List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> orderedRoots;
    private boolean cameraEnabled;
    private boolean systemEnabled;
    private Map<StorageLocation, StorageEntry> categoryStates;


    /**
     * Returns -1 when the root is not in the snapshot.
     */
    public int indexOfRoot(com.velvatra.esfile.fileexplorer.remote.StorageLocation root) {
        return orderedRoots.indexOf(root);
    }

    public int getRootCount() {
        return orderedRoots.size();
    }

    public com.velvatra.esfile.fileexplorer.remote.StorageLocation getRootAt(int index) {
        return orderedRoots.get(index);
    }

    public void putStorageEntry(StorageLocation location, long freeSpace, long totalSpace) {
        categoryStates.put(location, new StorageEntry(freeSpace, totalSpace));
    }

    public static class StorageEntry {
        StorageEntry(long freeSpace, long totalSpace) {
        }
    }

    /**
     * state is 1 for enabled and 0 for disabled, as isRootEnabled reads it. The boxed fields stay
     * null until updateRootState fills them.
     */
    public static class RootState {
        RootState(int state) {
            this.state = state;
        }

        int state;
        Integer count;
        Long usedSpace;
        String shortLabel;
        String longLabel;
        Float progress;
    }

    private void addExternalRoots(List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> result) {
        List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> usbStorages = LocalManager.getInstance().getAvailableUsbLocations();
        if (usbStorages != null) {
            result.addAll(usbStorages);
            registerRoots(usbStorages);
        }
    }

    /**
     * Replaces any existing state for that key, which discards its count, labels and progress.
     */
    private void putRootState(StorageLocation location, int option, int state) {
        rootStates.put(com.velvatra.esfile.fileexplorer.remote.StorageLocation.of(location, option), new RootState(state));
    }

    /**
     * The context argument is not used. All setup happens in initRoots.
     */
    public NavigationRoots(Context context) {
        initRoots();
    }

    private void addExtraRoots(List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> result) {
        List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> extraStorages = LocalManager.getInstance().getAvailableUsbVolumes();
        if (extraStorages != null) {
            result.addAll(extraStorages);
            registerRoots(extraStorages);
        }
    }

    /**
     * Unseen roots get an enabled state. The ordered snapshot is rebuilt only when at least one
     * root was new, so calling this again with known roots is cheap.
     */
    private void registerRoots(List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> roots) {

        boolean foundNew = false;

        for (com.velvatra.esfile.fileexplorer.remote.StorageLocation root : roots) {
            RootState state = this.rootStates.get(root);
            if (state == null) {
                this.putRootState(root.getType(), root.getIndex(), 1);
                foundNew = true;
            }
        }

        if (foundNew) {
            this.orderedRoots = new ArrayList<>(this.rootStates.keySet());
        }
    }

    private void addRoot(List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> result, StorageLocation location, int option) {
        result.add(com.velvatra.esfile.fileexplorer.remote.StorageLocation.of(location, option));
    }

    /**
     * Volume roots follow their current availability. Camera and system roots follow the
     * cameraEnabled and systemEnabled fields. All other roots keep whatever state they have.
     */
    public synchronized void updateRootFlags() {

        for (com.velvatra.esfile.fileexplorer.remote.StorageLocation root : rootStates.keySet()) {
            if (StorageLocation.isUsbOrSdcardVolume(root.getType())) {
                RootState state = rootStates.get(root);
                if (StorageLocation.isAvailable(root, false)) {
                    state.state = 1;
                } else {
                    state.state = 0;
                }
            } else if (root.getType() == StorageLocation.CAMERA) {
                RootState state = rootStates.get(root);
                if (cameraEnabled) {
                    state.state = 1;
                } else {
                    state.state = 0;
                }
            } else if (root.getType() == StorageLocation.SYSTEM) {
                RootState state = rootStates.get(root);
                if (systemEnabled) {
                    state.state = 1;
                } else {
                    state.state = 0;
                }
            }
        }
    }

    /**
     * Builds the display list in a fixed order: main storage, the generic SD card entry, per-card
     * volumes, extra and external volumes, then the categories and the remote roots. The generic
     * SD card entry is added in every branch except the removable-only one.
     */
    public List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> buildRootList() {
        List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> result = new ArrayList<>();
        addRoot(result, StorageLocation.MAINSTORAGE, 0);

        if (LocalManager.getInstance().isRecycleBinAvailable()) {
            addRoot(result, StorageLocation.SDCARD, 0);
        } else if (LocalManager.getInstance().isRemovableOnly()) {
        } else if (LocalManager.getInstance().isSdcardFallbackNeeded()) {
            addRoot(result, StorageLocation.SDCARD, 0);
        } else {
            addRoot(result, StorageLocation.SDCARD, 0);
        }

        // Per-card volumes and the generic SD card entry are not meant to be shown together. When
        // cards were added and there is no recycle bin, the generic entry is removed if secondary
        // storage is available. Otherwise the assertion helper reports the combination.
        if (addSdCardRoots(result) && !LocalManager.getInstance().isRecycleBinAvailable()) {
            if (AppSettings.isSecondaryStorageAvailable()) {
                result.remove(com.velvatra.esfile.fileexplorer.remote.StorageLocation.SDCARD_LOCATION);
            } else {
                AssertHelper.failWithMessage("MULTI SDCARD USED WHEN SECONDARY STORAGE NOT AVAILABLE");
            }
        }

        addExtraRoots(result);
        addExternalRoots(result);

        addRoot(result, StorageLocation.DOWNLOAD, 0);

        // The camera root is not added to this list, and cameraEnabled is cleared, so the next
        // updateRootFlags disables its state.
        this.cameraEnabled = false;

        addRoot(result, StorageLocation.IMAGE, 0);
        addRoot(result, StorageLocation.AUDIO, 0);
        addRoot(result, StorageLocation.VIDEO, 0);
        addRoot(result, StorageLocation.DOCUMENT, 0);

        addRoot(result, StorageLocation.APP, 0);
        addRoot(result, StorageLocation.NEW_FILES, 0);

        addRoot(result, StorageLocation.CLOUD, 0);
        addRoot(result, StorageLocation.REMOTE, 0);
        addRoot(result, StorageLocation.SERVER, 0);

        if (UserPrefs.isDebugMode()) {
            addRoot(result, StorageLocation.DEBUG, 0);
        }


        return result;
    }


    /**
     * Returns true whenever the setting is on and LocalManager returns a non-null list, even an
     * empty one. In that case the generic SD card entry may still be removed.
     */
    private boolean addSdCardRoots(List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> result) {
        if (!AppSettings.isMultiSdcardEnabled()) {
            return false;
        } else {
            List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> sdcardVolumes = LocalManager.getInstance().getAvailableSdcardVolumes();
            if (sdcardVolumes != null) {
                result.addAll(sdcardVolumes);
                registerRoots(sdcardVolumes);
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * A fixed list that does not query LocalManager or register volumes. Unlike buildRootList, it
     * includes the generic USB storage entry.
     */
    public List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> buildBasicRootList() {
        List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> result = new ArrayList<>();
        addRoot(result, StorageLocation.MAINSTORAGE, 0);
        addRoot(result, StorageLocation.USBSTORAGE, 0);
        addRoot(result, StorageLocation.DOWNLOAD, 0);
        addRoot(result, StorageLocation.IMAGE, 0);
        addRoot(result, StorageLocation.AUDIO, 0);
        addRoot(result, StorageLocation.VIDEO, 0);
        addRoot(result, StorageLocation.DOCUMENT, 0);
        if (UserPrefs.isDebugMode()) {
            addRoot(result, StorageLocation.DEBUG, 0);
        }
        return result;
    }


    /**
     * Returns 0 when the root is unknown or has no progress yet. Use hasProgress to tell that
     * apart from a real 0.
     */
    public float getProgress(com.velvatra.esfile.fileexplorer.remote.StorageLocation r) {
        RootState state = rootStates.get(r);
        if (state != null && state.progress != null) {
            return state.progress;
        }
        return 0.0F;
    }

    public boolean hasProgress(com.velvatra.esfile.fileexplorer.remote.StorageLocation r) {
        RootState state = rootStates.get(r);
        return state != null && state.progress != null;
    }

    /**
     * Resets all state. Categories seeded with 0 (images, audio, video, documents, new files,
     * server, debug) start disabled. The recycle-bin root is added after the volumes, so the final
     * rebuild is what puts it into orderedRoots.
     */
    public synchronized void initRoots() {
        this.rootStates = new HashMap<>();
        this.categoryStates = new HashMap<>();
        this.putRootState(StorageLocation.MAINSTORAGE, 0, 1);
        this.putRootState(StorageLocation.SDCARD, 0, 1);

        this.putRootState(StorageLocation.DOWNLOAD, 0, 1);

        this.putRootState(StorageLocation.SYSTEM, 0, 1);

        putRootState(StorageLocation.IMAGE, 0, 0);
        putRootState(StorageLocation.AUDIO, 0, 0);
        putRootState(StorageLocation.VIDEO, 0, 0);
        putRootState(StorageLocation.DOCUMENT, 0, 0);

        putRootState(StorageLocation.APP, 0, 1);
        putRootState(StorageLocation.NEW_FILES, 0, 0);

        putRootState(StorageLocation.CLOUD, 0, 1);
        putRootState(StorageLocation.REMOTE, 0, 1);
        this.putRootState(StorageLocation.SERVER, 0, 0);


        if (UserPrefs.isDebugMode()) {
            this.putRootState(StorageLocation.DEBUG, 0, 0);
        }

        List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> sdcardVolumes = LocalManager.getInstance().getAvailableSdcardVolumes();
        if (sdcardVolumes != null) {
            registerRoots(sdcardVolumes);
        }

        List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> extraStorages = LocalManager.getInstance().getAvailableUsbVolumes();
        if (extraStorages != null) {
            registerRoots(extraStorages);
        }

        List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> usbStorages = LocalManager.getInstance().getAvailableUsbLocations();
        if (usbStorages != null) {
            registerRoots(usbStorages);
        }

        this.putRootState(StorageLocation.RECYCLE_BIN_CARD, 0, 1);

        this.orderedRoots = new ArrayList<>(this.rootStates.keySet());
    }

    /**
     * Despite the parameter name, true picks longLabel and false picks shortLabel, with no case
     * change. A positive count is appended: a label "Images" with count 12 gives "Images (12)".
     * Unknown roots yield "".
     */
    public String getRootLabel(com.velvatra.esfile.fileexplorer.remote.StorageLocation r, boolean lowercase) {
        RootState state = rootStates.get(r);
        if (state != null) {
            String label = lowercase ? state.longLabel : state.shortLabel;
            if (label == null) {
                label = "";
            }
            if (state.count != null && state.count > 0) {
                label = String.format("%s (%d)", label, state.count);
            }

            return label;
        }
        return "";
    }

    /**
     * Puts in a fresh enabled state, then recomputes flags so volume, camera and system roots get
     * their proper value instead of a forced 1.
     */
    public synchronized void resetRoot(com.velvatra.esfile.fileexplorer.remote.StorageLocation root) {
        this.putRootState(root.getType(), root.getIndex(), 1);
        this.updateRootFlags();
    }

    
    /**
     * The freeSpaceSize argument is stored in usedSpace. Roots without a state are ignored, so
     * this never adds a root.
     */
    public void updateRootState(com.velvatra.esfile.fileexplorer.remote.StorageLocation storageRoot, int count, long freeSpaceSize, float progress, String shortLabel, String longLabel) {
        RootState state = rootStates.get(storageRoot);
        if (state != null) {
            state.count = count;
            state.usedSpace = freeSpaceSize;
            state.shortLabel = shortLabel;
            state.longLabel = longLabel;
            state.progress = progress;
        }
    }

    /**
     * index must be valid for orderedRoots. Since the snapshot is built from rootStates' keys,
     * each position normally has a state to read.
     */
    public boolean isRootEnabled(int index) {
        return rootStates.get(getRootAt(index)).state == 1;
    }
}
