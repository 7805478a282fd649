/*
 * Enumerates the kinds of place the app can open: disk volumes, media and file-type libraries,
 * network protocols, cloud accounts, document providers, analysis views and a few group or special
 * entries. Each constant carries a viewer fragment class, a file accessor class, a root path, a
 * lookup key, a parent group and a default sort-order name. Static lists group the constants, and
 * most static predicates answer by list membership, identity comparisons or the parent link.
 * Lookups go by label through a linear scan or by key through a lazily built map that also accepts
 * "dir_"-prefixed keys. Helpers that take the remote StorageLocation switch on its type and ask
 * LocalManager, StorageVolumes, FtpSession or CloudFileOps about availability and account names.
 */
package com.velvatra.esfile.fileexplorer;

import android.content.Context;
import android.os.Environment;

import com.velvatra.esfile.fileexplorer.browser.AppCacheFragment;
import com.velvatra.esfile.fileexplorer.browser.AppTabsFragment;
import com.velvatra.esfile.fileexplorer.browser.ArchiveViewerFragment;
import com.velvatra.esfile.fileexplorer.browser.BaseFileFragment;
import com.velvatra.esfile.fileexplorer.browser.BoxFragment;
import com.velvatra.esfile.fileexplorer.browser.ChromeDocumentFragment;
import com.velvatra.esfile.fileexplorer.browser.CloudListFragment;
import com.velvatra.esfile.fileexplorer.browser.DropboxBrowseFragment;
import com.velvatra.esfile.fileexplorer.browser.FtpBrowseFragment;
import com.velvatra.esfile.fileexplorer.browser.GoogleDriveBrowseFragment;
import com.velvatra.esfile.fileexplorer.browser.FileGridFragment;
import com.velvatra.esfile.fileexplorer.browser.LargeFilesFragment;
import com.velvatra.esfile.fileexplorer.browser.LargeFoldersFragment;
import com.velvatra.esfile.fileexplorer.browser.LibraryFragment;
import com.velvatra.esfile.fileexplorer.browser.NetworkFragment;
import com.velvatra.esfile.fileexplorer.browser.NewFilesFragment;
import com.velvatra.esfile.fileexplorer.browser.NextcloudFragment;
import com.velvatra.esfile.fileexplorer.browser.OddDocumentFragment;
import com.velvatra.esfile.fileexplorer.browser.OneDriveFragment;
import com.velvatra.esfile.fileexplorer.browser.OwnCloudFragment;
import com.velvatra.esfile.fileexplorer.browser.RecycleBinFragment;
import com.velvatra.esfile.fileexplorer.browser.RecycleBinFragment2;
import com.velvatra.esfile.fileexplorer.browser.SdcardDocumentFragment;
import com.velvatra.esfile.fileexplorer.browser.SearchResultFragment;
import com.velvatra.esfile.fileexplorer.browser.ServerFragment;
import com.velvatra.esfile.fileexplorer.browser.SftpFragment;
import com.velvatra.esfile.fileexplorer.browser.SmbBrowseFragment;
import com.velvatra.esfile.fileexplorer.browser.StorageAnalysisFragment;
import com.velvatra.esfile.fileexplorer.browser.StorageMountFragment;
import com.velvatra.esfile.fileexplorer.browser.UnknownDocumentFragment;
import com.velvatra.esfile.fileexplorer.browser.UsbDocumentFragment;
import com.velvatra.esfile.fileexplorer.browser.UsbStorageBrowseFragment;
import com.velvatra.esfile.fileexplorer.browser.WebDavBrowseFragment;
import com.velvatra.esfile.fileexplorer.browser.YandexBrowseFragment;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.AppCacheScanner;
import com.velvatra.esfile.fileexplorer.remote.ArchiveViewerSession;
import com.velvatra.esfile.fileexplorer.remote.BaseFileProvider;
import com.velvatra.esfile.fileexplorer.remote.BoxSession;
import com.velvatra.esfile.fileexplorer.remote.ChromeDocumentSession;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;
import com.velvatra.esfile.fileexplorer.remote.DropboxSession;
import com.velvatra.esfile.fileexplorer.remote.FileHelperBase;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FtpSession;
import com.velvatra.esfile.fileexplorer.remote.GoogleDriveSession;
import com.velvatra.esfile.fileexplorer.remote.LargeFileScanner;
import com.velvatra.esfile.fileexplorer.remote.LibraryFileHelper;
import com.velvatra.esfile.fileexplorer.remote.LocalFileSystem;
import com.velvatra.esfile.fileexplorer.remote.MediaFileInfo;
import com.velvatra.esfile.fileexplorer.remote.NewFilesLocation;
import com.velvatra.esfile.fileexplorer.remote.NextCloudFileHelper;
import com.velvatra.esfile.fileexplorer.remote.OddDocumentSession;
import com.velvatra.esfile.fileexplorer.remote.OneDriveSession;
import com.velvatra.esfile.fileexplorer.remote.OwnCloudFileSystem;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.velvatra.esfile.fileexplorer.remote.RecentFilesLocation;
import com.velvatra.esfile.fileexplorer.remote.RecycleBin;
import com.velvatra.esfile.fileexplorer.remote.SftpFileHelper;
import com.velvatra.esfile.fileexplorer.remote.SmbFileHelper;
import com.velvatra.esfile.fileexplorer.remote.UnknownDocumentSession;
import com.velvatra.esfile.fileexplorer.remote.UsbDocumentSession;
import com.velvatra.esfile.fileexplorer.remote.UsbStorageSession;
import com.velvatra.esfile.fileexplorer.remote.WebDavFileHelper;
import com.velvatra.esfile.fileexplorer.remote.YandexSession;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public enum StorageLocation {
    /**
     * Arguments in order: label, viewer fragment class, accessor class, root path, key, parent
     * group, three boolean flags (the first two stored as rootAccessible and visible), and a
     * sort-order name such as NameUp or DateDown.
     */
    HOME("home", FileGridFragment.class, null, null, null, null, true, false, false, null),

    /**
     * Group entry with no viewer, accessor or key; the disk entries below point to it as their
     * parent.
     */
    LOCAL("local", null, null, null, null, null, false, false, false, null),
    MAINSTORAGE("main", StorageMountFragment.class, BaseFileProvider.class, null, "local", LOCAL, false, true, true, "NameUp"),
    SDCARD("sdcard", StorageMountFragment.class, BaseFileProvider.class, null, "local", LOCAL, false, true, true, "NameUp"),
    DOWNLOAD("download", StorageMountFragment.class, BaseFileProvider.class, null, "local", LOCAL, false, true, false, "DateDown"),
    CAMERA("camera", StorageMountFragment.class, BaseFileProvider.class, null, "local", LOCAL, false, true, false, "DateDown"),
    /**
     * SYSTEM is the only disk entry with a fixed root "/"; getByKey forces both the shared "local"
     * key and "dir_local" to resolve here.
     */
    SYSTEM("system", StorageMountFragment.class, BaseFileProvider.class, "/", "local", LOCAL, false, true, false, "NameUp"),

    USBMOUNT("usbmount", StorageMountFragment.class, BaseFileProvider.class, null, "local", LOCAL, false, true, false, "NameUp"),
    USBVOLUME("usbvolume", StorageMountFragment.class, BaseFileProvider.class, null, "local", LOCAL, false, true, false, "NameUp"),
    SDCARD_VOLUME("sdcard_volume", StorageMountFragment.class, BaseFileProvider.class, null, "local", LOCAL, false, true, true, "NameUp"),

    /**
     * Parent group of the five library entries; like LOCAL it has nothing to open by itself.
     */
    LIBRARY("library", null, null, null, null, null, false, false, false, null),
    IMAGE("image", LibraryFragment.class, LibraryFileHelper.class, "/", "image", LIBRARY, false, true, false, "DateDown"),
    AUDIO("audio", LibraryFragment.class, LibraryFileHelper.class, "/", "audio", LIBRARY, false, true, false, "DateDown"),
    VIDEO("video", LibraryFragment.class, LibraryFileHelper.class, "/", "video", LIBRARY, false, true, false, "DateDown"),
    /**
     * DOCUMENT and ARCHIVE share the "local" key with the disk and analysis entries, so getByKey
     * never returns them; reach them by label or by constant.
     */
    DOCUMENT("document", LibraryFragment.class, LibraryFileHelper.class, "/", "local", LIBRARY, false, true, false, "DateDown"),
    ARCHIVE("archive", LibraryFragment.class, LibraryFileHelper.class, "/", "local", LIBRARY, false, true, false, "DateDown"),

    FAVORITE("favorite", null, null, null, null, null, false, false, false, "NameUp"),
    /**
     * NEW_FILES has no parent group and is the only entry whose sort name is TypeUp.
     */
    NEW_FILES("new_files", NewFilesFragment.class, NewFilesLocation.class, "/", "new_files", null, true, false, false, "TypeUp"),

    /**
     * Unlike LOCAL and LIBRARY, the REMOTE and CLOUD groups have list fragments of their own; all
     * their children are root-accessible and visible.
     */
    REMOTE("remote", NetworkFragment.class, null, null, null, null, false, false, false, null),
    FTP("FTP", FtpBrowseFragment.class, FtpSession.class, "/", "ftp", REMOTE, true, true, false, "NameUp"),
    SFTP("SFTP", SftpFragment.class, SftpFileHelper.class, "/", "sftp", REMOTE, true, true, false, "NameUp"),
    SMB("SMB", SmbBrowseFragment.class, SmbFileHelper.class, "/", "smb", REMOTE, true, true, false, "NameUp"),
    WEBDAV("webdav", WebDavBrowseFragment.class, WebDavFileHelper.class, "/", "webdav", REMOTE, true, true, false, "NameUp"),
    LOCAL_NETWORK("local_network", null, null, null, null, null, false, false, false, "NameUp"),

    CLOUD("cloud", CloudListFragment.class, null, null, null, null, false, false, false, null),

    DROPBOX("dropbox", DropboxBrowseFragment.class, DropboxSession.class, "/", "dropbox", CLOUD, true, true, false, "NameUp"),
    GOOGLEDRIVE("googledrive", GoogleDriveBrowseFragment.class, GoogleDriveSession.class, "/", "googledrive", CLOUD, true, true, false, "NameUp"),
    ONEDRIVE("onedrive", OneDriveFragment.class, OneDriveSession.class, "/", "onedrive", CLOUD, true, true, false, "NameUp"),
    YANDEX("yandexdisk", YandexBrowseFragment.class, YandexSession.class, "/", "yandex", CLOUD, true, true, false, "NameUp"),
    BOX("box", BoxFragment.class, BoxSession.class, "/", "box", CLOUD, true, true, false, "NameUp"),
    NEXTCLOUD("nextcloud", NextcloudFragment.class, NextCloudFileHelper.class, "/", "nextcloud", CLOUD, true, true, false, "NameUp"),
    OWNCLOUD("owncloud", OwnCloudFragment.class, OwnCloudFileSystem.class, "/", "owncloud", CLOUD, true, true, false, "NameUp"),

    APP("app", AppTabsFragment.class, null, "/", "apps", null, false, true, false, "NameUp"),

    SERVER("server", ServerFragment.class, null, null, null, null, false, false, false, null),

    /**
     * indexFor always maps this entry to position 0, whatever position the caller passes.
     */
    ARCHIVE_VIEWER("archiveviewer", ArchiveViewerFragment.class, ArchiveViewerSession.class, "/", "archiveviewer", null, false, true, false, "NameUp"),
    ADD_NETWORK("add_network", null, null, null, null, null, false, false, false, null),

    PREMIUM("premium", null, null, null, null, null, false, false, false, null),
    DEBUG("debug", null, null, null, null, null, false, false, false, null),

    /**
     * USBSTORAGE is in none of the static lists, so only the explicit comparisons in isUsbType,
     * isUsbOrSdcardVolume and isAvailable recognize it.
     */
    USBSTORAGE("usb", UsbStorageBrowseFragment.class, UsbStorageSession.class, "/", "usb", null, false, true, false, "NameUp"),
    USBDOCUMENT("usbdocument", UsbDocumentFragment.class, UsbDocumentSession.class, "/", "usbdoc", null, false, true, false, "NameUp"),
    SDCARD_DOCUMENT("sdcard_document", SdcardDocumentFragment.class, RecentFilesLocation.class, "/", "sdcarddoc", null, false, true, false, "NameUp"),
    ODD_DOCUMENT("odd_document", OddDocumentFragment.class, OddDocumentSession.class, "/", "odddoc", null, false, true, false, "NameUp"),
    CHROME_DOCUMENT("chrome_document", ChromeDocumentFragment.class, ChromeDocumentSession.class, "/", "chromedoc", null, false, true, false, "NameUp"),
    UNKNOWN_DOCUMENT("unknown_document", UnknownDocumentFragment.class, UnknownDocumentSession.class, "/", "unknowndoc", null, false, true, false, "NameUp"),

    /**
     * Parent of LARGE_FILES, LARGE_FOLDERS and APP_CACHES, which isAnalysis detects through that
     * link; those three are neither root-accessible nor visible.
     */
    STORAGE_ANALYSIS("storage_analysis", StorageAnalysisFragment.class, null, null, null, null, false, false, false, null),
    LARGE_FILES("large_files", LargeFilesFragment.class, LargeFileScanner.class, "/", "local", STORAGE_ANALYSIS, false, false, false, "SizeDown"),
    LARGE_FOLDERS("large_folders", LargeFoldersFragment.class, LocalFileSystem.class, "/", "local", STORAGE_ANALYSIS, false, false, false, "SizeDown"),
    APP_CACHES("app_cache", AppCacheFragment.class, AppCacheScanner.class, "/", "local", STORAGE_ANALYSIS, false, false, false, "SizeDown"),

    /**
     * RECYCLE_BIN_CARD has a fragment but no accessor or key, so getByKey cannot reach it;
     * RECYCLE_BIN is the keyed entry and the one isListable accepts.
     */
    RECYCLE_BIN("recycle_bin", RecycleBinFragment2.class, RecycleBin.class, "/", "recyclebin", null, false, false, false, "DateDown"),
    RECYCLE_BIN_CARD("recycle_bin_card", RecycleBinFragment.class, null, "/", null, null, false, false, false, null),
    /**
     * SEARCH_RESULT has no accessor class and uses the sort name "None".
     */
    SEARCH_RESULT("search_result", SearchResultFragment.class, null, "/", "search_result", null, true, false, false, "None"),

    /**
     * Terminal entry with no viewer, accessor or key, and a member of no group list.
     */
    LAST("", null, null, null, null, null, false, false, false, null);

    /**
     * Filled on the first getByKey call and read only there; that method's class lock keeps the
     * one-time fill from racing.
     */
    static HashMap<String, StorageLocation> lookupByKey = null;
    /**
     * Group lists behind the contains() predicates below; each is a fixed-size Arrays.asList, so a
     * check is a linear scan of at most eleven entries.
     */
    static final List<StorageLocation> accountBasedTypes = Arrays.asList(FTP, SFTP, SMB, WEBDAV, DROPBOX, GOOGLEDRIVE,
            ONEDRIVE, YANDEX, NEXTCLOUD, OWNCLOUD, BOX);
    static final List<StorageLocation> networkProtocols = Arrays.asList(FTP, SFTP, SMB, WEBDAV);
    /**
     * removableVolumes includes the SD and USB document entries but not DOWNLOAD, CAMERA or
     * SYSTEM; externalVolumes has those three but no document entries.
     */
    static final List<StorageLocation> removableVolumes = Arrays.asList(MAINSTORAGE, SDCARD, SDCARD_VOLUME, SDCARD_DOCUMENT, USBMOUNT, USBVOLUME, USBDOCUMENT);
    static final List<StorageLocation> externalVolumes = Arrays.asList(MAINSTORAGE, SDCARD, SDCARD_VOLUME, DOWNLOAD, CAMERA, SYSTEM, USBMOUNT, USBVOLUME);
    static final List<StorageLocation> mainStorages = Arrays.asList(MAINSTORAGE, SDCARD);
    static final List<StorageLocation> quickAccessTypes = Arrays.asList(IMAGE, VIDEO, AUDIO, SYSTEM, FTP, SFTP);
    /**
     * MAINSTORAGE is not a volume here, which is why resolveAccessible tests it separately and
     * isVolumeOrDocument rejects it.
     */
    static final List<StorageLocation> volumeTypes = Arrays.asList(SDCARD, SDCARD_VOLUME, USBMOUNT, USBVOLUME);
    static final List<StorageLocation> documentTypes = Arrays.asList(USBDOCUMENT, SDCARD_DOCUMENT, ODD_DOCUMENT, CHROME_DOCUMENT, UNKNOWN_DOCUMENT);
    static final List<StorageLocation> libraryTypes = Arrays.asList(IMAGE, VIDEO, AUDIO, DOCUMENT, ARCHIVE);
    static final List<StorageLocation> browsableTypes = Arrays.asList(MAINSTORAGE, SDCARD, DOWNLOAD, CAMERA, NEW_FILES, IMAGE, VIDEO, AUDIO, DOCUMENT, ARCHIVE);
    /**
     * Holds the REMOTE and CLOUD groups alongside the analysis entries, and, unlike isAnalysis, it
     * also covers STORAGE_ANALYSIS itself and both recycle-bin entries.
     */
    static final List<StorageLocation> storageAnalysisTypes = Arrays.asList(REMOTE, CLOUD, STORAGE_ANALYSIS, LARGE_FILES, LARGE_FOLDERS, APP_CACHES, RECYCLE_BIN_CARD, RECYCLE_BIN);

    private final String label;
    private String rootPath;
    private StorageLocation parent;
    private boolean rootAccessible;
    private boolean visible;
    private String key;
    private String sortOrder;
    private Class<? extends BaseFileFragment> viewerClass;
    private Class<? extends FileHelperBase> accessorClass;

    /**
     * Stores the arguments as given without checks; a null key leaves the entry out of getByKey,
     * and a null parent makes it match none of the parent-based predicates.
     */
    StorageLocation(final String label, final Class<? extends BaseFileFragment> fragment, final Class<? extends FileHelperBase> accessorClass,
            final String rootPath, final String key, final StorageLocation parent,
            final boolean rootAccessible, final boolean visible, final boolean single, final String sorting) {
        this.label = label;
        this.rootPath = rootPath;
        this.parent = parent;
        this.rootAccessible = rootAccessible;
        this.visible = visible;
        this.key = key;
        this.sortOrder = sorting;
        this.viewerClass = fragment;
        this.accessorClass = accessorClass;
    }

    private int getLabelResId() {
        return LocationIcons.getLabelRes(this);
    }

    private boolean isRootAccessible() {
        return rootAccessible;
    }

    /**
     * Returns the location itself for SD/USB volumes, MAINSTORAGE and document types. DOWNLOAD,
     * CAMERA and SYSTEM are replaced by the main location. Every other type yields null, so
     * callers must handle null.
     */
    public static com.velvatra.esfile.fileexplorer.remote.StorageLocation resolveAccessible(final com.velvatra.esfile.fileexplorer.remote.StorageLocation storage) {
        final StorageLocation type = storage.getType();
        // SDCARD counts as a volume here, so an SDCARD storage is returned unchanged, just like
        // SDCARD_VOLUME or USBMOUNT.
        if (isExternalVolume(type)) {
            if (isVolume(type))
                return storage;
            else if (MAINSTORAGE == type)
                return storage;
            else
                return com.velvatra.esfile.fileexplorer.remote.StorageLocation.MAIN_LOCATION;
        } else if (isDocumentType(type)) {
            return storage;
        } else {
            return null;
        }
    }

    /**
     * True only for children of STORAGE_ANALYSIS; the group itself has a null parent and gives
     * false.
     */
    public static boolean isAnalysis(final StorageLocation type) {
        final StorageLocation parent = type.getParent();
        return parent == STORAGE_ANALYSIS;
    }

    public static boolean isMainOrSdcard(final StorageLocation type) {
        return (type == MAINSTORAGE || type == SDCARD);
    }

    /**
     * Gives the same result as isVolumeOrDocument: SDCARD, SDCARD_VOLUME, USBMOUNT, USBVOLUME or
     * one of the five document types; MAINSTORAGE and USBSTORAGE give false.
     */
    public static boolean isStorageLike(final StorageLocation type) {
        return isVolumeOrDocument(type);
    }

    /**
     * Tests the parent link, so it is true for the seven providers under CLOUD but false for CLOUD
     * itself.
     */
    public static boolean isCloud(final StorageLocation type) {
        return type.getParent() == CLOUD;
    }

    public static boolean isNotAccountBased(final StorageLocation type) {
        return !isAccountBased(type);
    }

    /**
     * Lists the SD and USB volume and document entries plus USBSTORAGE; unlike isVolumeOrDocument
     * it excludes SDCARD itself.
     */
    public static boolean isUsbOrSdcardVolume(final StorageLocation type) {
        return (type == SDCARD_DOCUMENT || type == SDCARD_VOLUME || type == USBMOUNT || type == USBVOLUME || type == USBDOCUMENT
                || type == USBSTORAGE || type == ODD_DOCUMENT || type == CHROME_DOCUMENT || type == UNKNOWN_DOCUMENT);
    }

    public static boolean isVolumeOrDocument(final StorageLocation type) {
        return isVolume(type) ? true : isDocumentType(type);
    }

    public static boolean isDocumentType(final StorageLocation type) {
        return documentTypes.contains(type);
    }

    public static boolean isLibraryType(final StorageLocation type) {
        return libraryTypes.contains(type);
    }

    public static boolean isMediaRoot(final FileItem file) {
        // Items that are not a MediaFileInfo return false before the root test, so
        // PathUtils.isRoot only ever sees media items.
        if (!(file instanceof MediaFileInfo))
            return false;
        return PathUtils.isRoot(file);
    }

    public static boolean isVolume(final StorageLocation type) {
        return volumeTypes.contains(type);
    }

    public static boolean isExternalVolume(final StorageLocation type) {
        return externalVolumes.contains(type);
    }

    public static boolean isMainStorage(final StorageLocation type) {
        return mainStorages.contains(type);
    }

    public static boolean isExternalOrDocument(final StorageLocation type) {
        return isExternalVolume(type) || isDocumentType(type);
    }

    public static boolean isMediaType(final StorageLocation type) {
        return (type == IMAGE || type == VIDEO || type == AUDIO);
    }

    public static boolean isAccountBased(final StorageLocation type) {
        return accountBasedTypes.contains(type);
    }

    public static boolean isNetworkProtocol(final StorageLocation type) {
        return networkProtocols.contains(type);
    }

    /**
     * Only MAINSTORAGE and SDCARD consult LocalManager; every other entry reports false.
     */
    public boolean isSettingsEnabled() {
        if (this == MAINSTORAGE)
            return LocalManager.getInstance().isMainStorageWritable();
        else if (this == SDCARD)
            return LocalManager.getInstance().isSdcardSupported();
        return false;
    }

    /**
     * MAINSTORAGE checks the primary volume only when checkPrimary is set, the removable and
     * document cases ask LocalManager about that particular storage, and FTP asks its helper for a
     * connection; types not listed, such as SFTP, the clouds or UNKNOWN_DOCUMENT, fall to default
     * and count as available.
     */
    public static boolean isAvailable(final com.velvatra.esfile.fileexplorer.remote.StorageLocation storage, final boolean checkPrimary) {
        switch (storage.getType()) {
        case MAINSTORAGE:
            return checkPrimary ? StorageVolumes.isPrimaryAvailable() : true;
        case SDCARD:
            return LocalManager.getInstance().isRecycleBinAvailable();

        case USBSTORAGE:
        case USBMOUNT:
        case USBDOCUMENT:
        case USBVOLUME:
        case SDCARD_VOLUME:
        case SDCARD_DOCUMENT:
        case ODD_DOCUMENT:
        case CHROME_DOCUMENT:
            return LocalManager.getInstance().isStatusAvailable(storage);

        case FTP:
            // An FTP key that FtpSession does not report as configured yields true without
            // FileHelperFactory being called.
            return FtpSession.isConfigured(storage.getKey()) ? FileHelperFactory.getOrCreateHelper(storage).isConnected() : true;

        default:
            return true;
        }
    }

    public static boolean isSdcard(final StorageLocation type) {
        return (type == SDCARD || type == SDCARD_DOCUMENT || type == SDCARD_VOLUME);
    }

    public static boolean isMainStorageOnly(final StorageLocation type) {
        return type == MAINSTORAGE;
    }

    /**
     * Joins the cloud children with removableVolumes, so MAINSTORAGE and the document entries
     * count, while DOWNLOAD and the network protocols do not.
     */
    public static boolean isCloudOrExternal(final StorageLocation type) {
        return isCloud(type) || isRemovableVolume(type);
    }

    public static boolean isUsbMountOrDocument(final StorageLocation type) {
        return (type == USBMOUNT || type == USBVOLUME || type == USBDOCUMENT);
    }

    public static boolean isRemovableVolume(final StorageLocation type) {
        return removableVolumes.contains(type);
    }

    public static boolean isUsbType(final StorageLocation type) {
        return (type == USBMOUNT || type == USBVOLUME || type == USBDOCUMENT || type == USBSTORAGE);
    }

    /**
     * True for the external disk entries (including DOWNLOAD, CAMERA and SYSTEM) or the five
     * libraries; document providers and remote entries give false.
     */
    public static boolean isSyncable(final StorageLocation type) {
        return (isExternalVolume(type) || isLibraryType(type));
    }

    public static boolean isUsbVolumeOrDocument(final StorageLocation type) {
        return type == USBVOLUME || type == USBDOCUMENT;
    }

    public static boolean isBrowsable(final StorageLocation type) {
        return browsableTypes.contains(type);
    }

    public static boolean isUsbStorage(final StorageLocation type) {
        return isUsbType(type);
    }

    /**
     * Linear, case-sensitive scan over labels: "FTP" returns FTP but "ftp" finds nothing, and a
     * null or unknown label gives null.
     */
    public static StorageLocation findByLabel(final String label) {
        for (final StorageLocation type : StorageLocation.values()) {
            if (type.getName().equals(label)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isListable(final StorageLocation type) {
        // Covers the disk and library entries, NEW_FILES, the three analysis children and
        // RECYCLE_BIN; isSearchable builds on it.
        return isExternalVolume(type) || isLibraryType(type) || type == NEW_FILES || type == LARGE_FILES || type == LARGE_FOLDERS || type == RECYCLE_BIN || type == APP_CACHES;
    }

    /**
     * Tries the DCIM subfolders Camera, 100ANDRO and 100MEDIA in that order and returns the first
     * that exists; if none does, DCIM itself is returned without checking that it exists.
     */
    public static String getCameraDirectory() {
        final File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        final File file = new File(directory, "Camera");
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        final File file2 = new File(directory, "100ANDRO");
        if (file2.exists()) {
            return file2.getAbsolutePath();
        }
        final File file3 = new File(directory, "100MEDIA");
        if (file3.exists()) {
            return file3.getAbsolutePath();
        }
        return directory.getAbsolutePath();
    }

    public static boolean isSupportedRemote(final StorageLocation type) {
        // isCloudOrAccount accepts the eleven account-based entries and the five document types;
        // dropping ONEDRIVE leaves fifteen.
        return isCloudOrAccount(type) && type != StorageLocation.ONEDRIVE;
    }

    public static boolean isQuickAccess(final StorageLocation type) {
        return quickAccessTypes.contains(type);
    }

    public static boolean isMediaOrDocument(final StorageLocation type) {
        return isNetworkProtocol(type);
    }

    public static boolean isFtpOrSftp(final StorageLocation type) {
        return (type == FTP || type == SFTP);
    }

    /**
     * Root-accessible entries (HOME, NEW_FILES, the four network protocols, the seven cloud
     * providers and SEARCH_RESULT) pass for any file, and library entries pass only at the root,
     * so IMAGE with a non-root file gives false.
     */
    public static boolean canShowIn(final StorageLocation type, final FileItem file) {
        return type.isRootAccessible() || (PathUtils.isRoot(file) && isLibraryType(type));
    }

    public static String getDownloadDirectory() {
        // Any exception from the platform call is sent as an error report, and the result becomes
        // the primary storage path joined with "Download".
        try {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } catch (final Exception e) {
            final ErrorReport report = Reporter.newReport();
            report.prepare();
            report.message("DOWNLOAD PATH ERROR");
            report.exception(e);
            report.send();
            return PathUtils.joinPath(StorageVolumes.getPrimaryStoragePath(), "Download");
        }
    }

    /**
     * Does not read the parent link, yet it covers all seven cloud children because each is also
     * in accountBasedTypes; the five document types are accepted too.
     */
    public static boolean isCloudOrAccount(final StorageLocation type) {
        return isAccountBased(type) ? true : isDocumentType(type);
    }

    /**
     * Returns the shared static list itself, not a copy; being backed by Arrays.asList, it throws
     * on add or remove.
     */
    public static List<StorageLocation> getLibraryTypes() {
        return libraryTypes;
    }

    public static List<StorageLocation> getStorageAnalysisTypes() {
        return storageAnalysisTypes;
    }

    /**
     * Same linear label scan as findByLabel, run under the class lock.
     */
    public static synchronized StorageLocation getByLabel(final String label) {
        for (final StorageLocation type : StorageLocation.values()) {
            if (type.getName().equals(label)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Accepts a plain key or its "dir_" form, so "ftp" and "dir_ftp" both give FTP; unknown keys
     * and keyless entries give null.
     */
    public static synchronized StorageLocation getByKey(final String key) {
        if (lookupByKey == null) {
            lookupByKey = new HashMap<String, StorageLocation>();
            // A later entry overwrites an earlier one with the same key; after this loop alone,
            // "local" and "dir_local" would map to APP_CACHES, the last entry using that key.
            for (final StorageLocation type : StorageLocation.values()) {
                if (type.getKey() != null) {
                    lookupByKey.put(type.getKey(), type);
                    lookupByKey.put(type.getDirKey(), type);
                }
            }
            // the shared "local" key resolves to the system root
            lookupByKey.put("local", SYSTEM);
            // The "dir_local" form is pinned to SYSTEM as well, overriding the mapping the loop
            // left on APP_CACHES.
            lookupByKey.put(SYSTEM.getDirKey(), SYSTEM);
        }
        return lookupByKey.get(key);
    }

    public static int indexFor(final StorageLocation type, final int position) {
        if (type == ARCHIVE_VIEWER) {
            return 0;
        }
        return position;
    }

    /**
     * For a type that CloudFileOps recognizes, returns the path of the account at this location's
     * index; otherwise null, whereas getStorageDescription falls back to the label.
     */
    public static String getStorageLabel(final Context context, final com.velvatra.esfile.fileexplorer.remote.StorageLocation dir) {
        final CloudFileOps helper = CloudFileOps.get(context, dir.getType());
        if (helper != null) {
            return helper.getAccount(dir.getIndex()).getPath();
        }
        return null;
    }

    /**
     * Gives the account name for recognized types, else the localized label of the location.
     */
    public static String getStorageDescription(final Context context, final com.velvatra.esfile.fileexplorer.remote.StorageLocation dir) {
        final CloudFileOps helper = CloudFileOps.get(context, dir.getType());
        if (helper != null) {
            return helper.getAccount(dir.getIndex()).getName();
        }
        return dir.getLabel(context);
    }

    public StorageLocation getParent() {
        return parent;
    }

    public String getKey() {
        return key;
    }

    /**
     * Resolves the string resource that LocationIcons assigns to this entry.
     */
    public String getLabel(final Context context) {
        return context.getString(getLabelResId());
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * DROPBOX is the only cloud entry accepted; otherwise listable entries, volumes and document
     * types qualify, so MAINSTORAGE passes through isListable while FTP gives false.
     */
    public boolean isSearchable() {
        return (this == DROPBOX) ? true : (isListable(this) ? true : isVolumeOrDocument(this));
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Prefixes the key, so FTP gives "dir_ftp"; a keyless entry would give "dir_null", and
     * getByKey calls this only for entries that have a key.
     */
    public String getDirKey() {
        return "dir_" + key;
    }

    public Class<? extends FileHelperBase> getAccessorClass() {
        return accessorClass;
    }

    public Class<? extends BaseFileFragment> getViewerClass() {
        return viewerClass;
    }

    /**
     * Prints the label, the same value as getName, so YANDEX prints "yandexdisk" and FTP prints
     * "FTP".
     */
    @Override
    public String toString() {
        return label;
    }

    public String getName() {
        return label;
    }
}
