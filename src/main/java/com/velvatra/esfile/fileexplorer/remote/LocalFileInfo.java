/*
 * Wraps one local file or folder as a FileItem and caches its attributes (directory, readable,
 * writable, size, last modified, symbolic link, hidden, MIME type) in nullable fields, so each is
 * read from disk only on first query. When document access is enabled and the base location is not
 * ready for direct access, or the path lies under /Android/data on the main location, attributes
 * come from a document-provider query in refreshDocumentInfo, which overwrites several cached
 * fields at once. Entries are built from a File, copied from another entry, or built from a
 * document cursor row whose derived path must sit under the given parent. exists() runs
 * checkSdcardAccess, which can clear a stored tree URI and sends error reports on its failure
 * branches. The base location is resolved lazily from the path when no constructor received one.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.FileManagerApp;
import com.velvatra.esfile.fileexplorer.StorageVolumes;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.errors.NamedException;
import com.velvatra.esfile.fileexplorer.errors.RootCauseException;
import com.velvatra.esfile.fileexplorer.errors.StorageException;
import com.velvatra.esfile.fileexplorer.errors.ThrowableException;
import com.velvatra.esfile.fileexplorer.errors.UnspecifiedException;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.storage.DeviceCapabilities;
import com.velvatra.esfile.fileexplorer.storage.StorageUtils;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import util.check.Preconditions;

public class LocalFileInfo extends CachedFileEntry {
    private static final Logger sLogger = Logger.getLogger("FileManager.LocalFileInfo");

    /**
     * setVisibility treats every value other than VISIBLE as hidden.
     */
    public enum Visibility {
        VISIBLE,
        HIDDEN_OS,
        HIDDEN_DOTHIDDEN,
        HIDDEN_NOMEDIA,
        HIDDEN_DATA,
        HIDDEN_PARENT,
    }

    private StorageLocation baseLocation;
    /**
     * Cached result of checkSdcardAccess: null until exists() first runs. refreshAccess recomputes
     * it unconditionally.
     */
    private Boolean accessible;
    private Boolean hidden;
    /**
     * Null until isInAndroidData runs once, then holds its result for the life of the object.
     * androidDataPath is assigned only when this becomes true.
     */
    private Boolean androidDataChecked;
    private String androidDataPath;
    private BaseFileProvider owner;
    private Visibility visibility = Visibility.VISIBLE;
    /**
     * Tree URI for document access. It is set by the cursor and copy constructors, or resolved on
     * demand by getRootUriOrThrow.
     */
    private Uri rootUri;
    private String mimeType;
    /**
     * Set only by the constructor that takes two files. Every other constructor leaves it null.
     */
    File originalFile;
    protected File file;
    private String locationPath;
    private String path;
    /**
     * Set to true by loadChildCount's filter when any child name starts with "." and never reset
     * to false.
     */
    private boolean hasHiddenChild;
    /**
     * For these boxed attributes, null means not loaded yet. Getters fill them from the File on
     * demand, and refreshDocumentInfo may overwrite them with provider values.
     */
    private Boolean directory;
    private Boolean symbolicLink;
    private Boolean readable;
    private Boolean writable;
    private Long lastModified;
    private Long size;
    /**
     * Names the constructor that ran and is sent in the report from getBaseLocation. The two-file
     * and nine-argument constructors delegate to the first one and keep "constructor 1".
     */
    private String constructorTag="no_constructor";

    public LocalFileInfo(BaseFileProvider owner, File file, StorageLocation baseLocation) {
        super(owner);
        this.owner = owner;
        // The check comes before the getAbsolutePath call below, which would otherwise dereference
        // a null file.
        Preconditions.notNull(file);

        this.file = file;
        this.path = file.getAbsolutePath();
        this.baseLocation = baseLocation;
        if (baseLocation == null) {
            // initBaseLocation reads both path and file, so it must run after both are assigned.
            initBaseLocation();
        }
        constructorTag = "constructor 1";
    }

    public LocalFileInfo(BaseFileProvider owner, File originalFile, File file, StorageLocation baseLocation) {
        this(owner, file, baseLocation);
        this.originalFile = originalFile;
    }

    /**
     * The supplied attributes prefill the caches, so later getters return them without touching
     * the disk.
     */
    public LocalFileInfo(BaseFileProvider owner, File file, StorageLocation baseLocation,
                         boolean directory, boolean symbolicLink, boolean readable, boolean writable, long size,
                         long lastModified) {
        this(owner, file, baseLocation);

        this.directory = directory;
        this.symbolicLink = symbolicLink;
        this.readable = readable;
        this.writable = writable;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * Copies the cached attributes and the tree URI. accessible, hidden, visibility (back to
     * VISIBLE), mimeType, originalFile, the Android/data flags, locationPath and hasHiddenChild
     * start fresh and are recomputed on demand.
     */
    public LocalFileInfo(BaseFileProvider owner, LocalFileInfo info) {
        super(owner);
        this.owner = owner;
        this.rootUri = info.rootUri;
        this.file = info.file;
        this.path = info.path;
        this.directory = info.directory;
        this.symbolicLink = info.symbolicLink;
        this.readable = info.readable;
        this.writable = info.writable;
        this.size = info.size;
        this.lastModified = info.lastModified;
        this.baseLocation = info.baseLocation;
        // If the source had no base location, it is derived again from the copied path.
        if (baseLocation == null) {
            initBaseLocation();
        }
        constructorTag = "constructor 2";
    }

    /**
     * Derives this entry's path from the row's document id rather than from its display name, and
     * throws FileSystemException when that path is not under parent or clashes with the display
     * name on a row that needed no repair.
     */
    public LocalFileInfo(BaseFileProvider owner, Uri root, StorageLocation baseLocation, String parent,
                         Cursor cursor) throws FileSystemException {
        super(owner);
        this.owner = owner;
        DocumentCursorRow df = new DocumentCursorRow(cursor);
        String documentId = df.documentId;
        String path = null;
        boolean malformed = false;

        // The regex ".$" replaces only the last character, so an id such as "vol:dir/" becomes
        // "vol:dir_". The row is then flagged as malformed.
        if (documentId != null && documentId.endsWith("/")) {
            documentId = documentId.replaceAll(".$", "_");
            malformed = true;
        }

        // getRootId is called on baseLocation here, so this constructor needs a non-null
        // baseLocation.
        path = DocumentFileOps.documentIdToPath(baseLocation.getRootId(), documentId);

        if (!PathUtils.isSubdirectory(parent, path)) {
            ErrorReport report = Reporter.newReport();
            report.setTitle("invalid file local document file path");
            report.setDetail("parentPath:" + parent + ",docId:" + df.documentId);
            report.send();
            throw new FileSystemException("path problem");
        }

        // substring(1) drops the leading separator of the part below parent. For parent "/a" and
        // path "/a/b/c", the result is "b/c".
        String private_name = PathUtils.getSubPath(parent, path).substring(1);
        // fix path
        if (private_name.contains("/")) {
            // Flattening keeps the entry a direct child of parent. "b/c" becomes "b_c" and the
            // path becomes "/a/b_c". Only names longer than 12 characters are reported.
            private_name = private_name.replaceAll("/", "_");
            path = PathUtils.joinPath(parent, private_name);
            malformed = true;

            if (private_name.length()>12) {
                ErrorReport report= Reporter.newReport();
                report.markSevere();
                report.setTitle("LOCAL DOCUMENT FILE NAME FIXED UNUSUAL");
                report.includeStackTrace();
                report.setDetail("file:" + parent + "," + df.displayName + "," + df.documentId + ",root:"+root);
                report.send();
            }
        }

        // candidate is the path the display name implies. It stays null when the display name is
        // empty, and that case is reported but not rejected.
        String candidate = null;
        if (TextUtils.isEmpty(df.displayName)) {
            ErrorReport report = Reporter.newReport();
            report.markSevere();
            report.setTitle("empty local document displayname");
            report.setDetail("id:" + df.documentId + ",root:" + root + ",parent:" + parent);
            report.send();
        } else if (df.displayName.contains("/")) {
            candidate = PathUtils.joinPath(parent, df.displayName.replaceAll("/", "_"));
        } else {
            candidate = PathUtils.joinPath(parent, df.displayName);
        }

        // A mismatch with a clean row throws. When the path was already rewritten above, the
        // constructor calls AssertHelper.releaseFail and continues with the rewritten path. A path
        // of "/" skips the comparison.
        if (candidate!=null && !candidate.equals(path) && !("/".equals(path))) {
            FileManagerApp.log("LOCAL DOCUMENT FILE NAME CONFLICT:"+parent+","+df.displayName+","+candidate+","+path);
            if (!malformed) {
                ErrorReport report = Reporter.newReport();
                report.markSevere();
                report.setTitle("LOCAL DOCUMENT FILE NAME CONFLICT 1");
                report.includeStackTrace();
                report.setDetail("parent:"+parent+","+df.displayName+","+df.documentId+",root:"+root);
                report.send();
                throw new FileSystemException("path conflict");
            }
            AssertHelper.releaseFail("DOCUMENT PATH CONFLICT");
        }
        
        if (path==null) {
            ErrorReport report = Reporter.newReport();
            report.setTitle("LOCAL DOCUMENT FILE PATH NULL");
            report.setDetail("file:"+parent+","+df.displayName+","+candidate+","+path);
            report.send();
        }
        
        rootUri = root;
        file = new File(path);
        this.path = path;

        // All attributes come from the row, with no disk access. Readability is taken from whether
        // the row carries a MIME type, and symbolic links are never reported for provider rows.
        directory = df.isDirectory();
        symbolicLink = false;
        writable = df.isWritable();
        readable = df.hasMimeType();
        lastModified = df.lastModified;
        size = df.size;
        this.baseLocation = baseLocation;
        if (baseLocation == null) {
            initBaseLocation();
        }
        constructorTag = "constructor 3";
    }

    /**
     * Decides existence. "/" is always true. When document access is needed, a provider query
     * result r is tried first. If r stays null, the File check is used, with a SYSTEM fallback. If
     * r is false but the File sees the volume root, the stored tree URI may be cleared and true is
     * returned. Otherwise r is returned. newMethod marks failures after which a root that File can
     * list has its tree URI cleared.
     */
    private boolean checkSdcardAccess() {
        // the root path is always accessible
        if (isRootPath()) {
            return true;
        }
        
        boolean useDocumentOperation = needsDocumentAccess();
        // set when the stored root URI may have to be cleared
        boolean newMethod = false;
        
        Boolean r = null;
        if (useDocumentOperation) {
            try {
                // Besides the boolean, a successful query overwrites size, readable, writable,
                // directory and lastModified.
                r = refreshDocumentInfo();
            } catch(ThrowableException e) {
                newMethod = true;
            } catch(StorageException e) {
                
            }  catch(RootCauseException e) {
                // Build.VERSION_CODES.M is API 23. Below it, this failure always marks the root
                // URI for clearing.
                if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
                    newMethod = true;
                } else {
                    String volumeUuid = getBaseLocation().getRootId();
                    
                    if (volumeUuid!=null) {
                        String path = StorageVolumes.getVolumeName(getContext(), volumeUuid);
                        // From API 23 on, clearing is requested only when the volume name resolved
                        // from the root id is non-null and is neither in UUID format nor a short
                        // volume id.
                        if (!StorageUtils.isUuidFormat(path) && !StorageUtils.isShortVolumeId(path)  && path != null) {
                            ErrorReport report = Reporter.newReport();
                            report.markSevere();
                            report.setTitle("CLEAR ROOT URI OVER 23");
                            report.setDetail("location:"+getStorageLocation().getType().getName()+",base:"+getBaseLocation()+",path:"+volumeUuid+",exist:"+file.exists());
                            report.send();
                            newMethod = true;
                        }
                    }
                }
            } catch(UnspecifiedException e) {
                ErrorReport report = Reporter.newReport();
                report.markSevere();
                report.setEvent("SDCARD FILE NOT EXIST");
                report.setThrowable(e);
                report.setDetail("exist:"+file.exists());
                report.send();
            }catch(NamedException e) {
                // One retry is made. If it succeeds, r holds the retried result. If it fails, r
                // stays null and the File check below decides.
                try {
                    r = refreshDocumentInfo();
                    ErrorReport report = Reporter.newReport();
                    report.markSevere();
                    report.setEvent("SDCARD EXIST RETRY SUCCESS");
                    report.setDetail("exist:"+file.exists());
                    report.send();
                }catch(Exception e1) {
                    ErrorReport report = Reporter.newReport();
                    report.markSevere();
                    report.setEvent("SDCARD EXIST RETRY ERROR");
                    report.setThrowable(e1);
                    report.setDetail("exist:"+file.exists());
                    report.send();
                }
            }catch(Exception e) {
                e.printStackTrace();

                String fexist = "exist:"+file.exists()+",root:"+getStorageLocation().getRootId();
                if (getLocation()!=null) {
                    fexist += ",loc:"+getLocation().toString();
                }
                if (getBaseLocation()!=null) {
                    fexist += ",base:"+getBaseLocation().getIndex();
                }

                ErrorReport report = Reporter.newReport();
                report.markSevere();
                report.setEvent("SDCARD EXISTS UNKNOWN");
                report.setThrowable(e);
                report.setDetail(fexist);
                report.send();
            } 
        }
        
        // Evaluated after the document attempt, so it reflects the File view even when the query
        // ran.
        boolean exists = file.exists();
        String suffix = getAndroidDataSuffix();
        
        // r is null when no query ran, or when the query threw and the retry did not set it.
        if (r==null) {
            if (exists && newMethod) {
                 if (PathUtils.isRoot(this)) {
                     // A non-empty listing shows the volume root is readable through File, and
                     // only then is the tree URI for this location and suffix cleared.
                     String[] files = file.list();
                     if (files!=null && files.length>0) {
                         DocumentFileOps.clearTreeUri(getContext(), this.getBaseLocation(), suffix);
                         ErrorReport report = Reporter.newReport();
                         report.markSevere();
                         report.setEvent("CLEARING ROOT URI");
                         report.setDetail(file.getAbsolutePath()+","+this.getBaseLocation().toString());
                         report.send();
                     }
                 }
            }
            
            // For SYSTEM entries that File cannot see, FallbackFileOps decides existence when
            // LocalManager's flag is enabled.
            if (exists == false && getLocation() == com.velvatra.esfile.fileexplorer.StorageLocation.SYSTEM &&
                    LocalManager.getInstance().isFlagEnabled()) {
                return FallbackFileOps.exists(getPath());
            }
            else {
                return exists;
            }
        }
        else if (r == false && exists==true && PathUtils.isRoot(this)) {
            if (file.isDirectory()) {
                String rootIsName = "";
                
                try {
                    // rootIsName only labels the report, noting whether the document URI text
                    // contains the folder's name or which exception message was seen.
                    String rootName = DocumentFileOps.getDocumentUri(this).toString();
                   if (rootName.contains(file.getName())) {
                       rootIsName = "URI HAS NAME";
                   }
                   else {
                       rootIsName = "URI DO NOT HAVE NAME";
                   }
                }catch (FileSystemException e) {
                    rootIsName = "EX:"+e.getMessage();
                }
                
                String[] files = file.list();
                if (files!=null && files.length > 0) {
                    DocumentFileOps.clearTreeUri(getContext(), this.getBaseLocation(), suffix);
                    ErrorReport report = Reporter.newReport();
                    report.markSevere();
                    report.setEvent("SDCARD HAS CHANGED. CLEARING ROOT URI");
                    report.setDetail(rootIsName);
                    report.send();
                }
                else {
                    ErrorReport report = Reporter.newReport();
                    report.markSevere();
                    report.setEvent("SDCARD COULD NOT ACCESS ROOT");
                    report.setDetail(rootIsName+",not null:"+(files!=null));
                    report.send();
                }
            }
            else {
                ErrorReport report = Reporter.newReport();
                report.markSevere();
                report.setEvent("SDCARD NOT DIRECTORY?!");
                report.setDetail(file.getAbsolutePath());
                report.send();
            }
            // This branch returns true whether or not the tree URI was cleared.
            return true;
        } else {
            // Reached when r is true, or when r is false and either the File does not exist or
            // this is not the volume root. In that case false is returned even if the File exists.
            return r.booleanValue();
        }
    }

    /**
     * A normalized path is looked up through LocalManager.findLocation. Otherwise a report is sent
     * and getStorageLocation() is used instead.
     */
    private void initBaseLocation() {
        if (!PathUtils.isNormalized(path)) {
            ErrorReport report = Reporter.newReport();
            report.setTitle("GLFLFI 2:");
            report.markSevere();
            report.includeStackTrace();
            report.setDetail("location:"+getLocation()+",path:"+path+",name:"+file.getName()+","+file
                    .getAbsolutePath());
            report.send();
            baseLocation = getStorageLocation();
        } else {
            baseLocation = LocalManager.getInstance().findLocation(file.getAbsolutePath());
        }
    }

    @Override
    public int getChildCount(boolean hidden) {
        // loadChildCount does work only while the cached count is -1, so the hidden flag affects
        // only the first load. Later calls return the cached count whatever flag they pass.
        loadChildCount(hidden);
        return getCachedChildCount();
    }

    @Override
    public String getMimeType() {
        if (mimeType==null) {
            // The value is resolved once and cached. "application/octet-stream" is the default
            // handed to FileUtils.resolveMimeType.
            loadMimeType();
        }
        return mimeType;
    }
    
    private void loadMimeType() {
        mimeType = FileUtils.resolveMimeType(this, "application/octet-stream");
    }

    @Override
    public File getFile() {
        return getJavaFile();
    }

    @Override
    public String getParentPath() {
        return file.getParent();
    }

    @Override
    public ParcelFileDescriptor openDescriptor() throws FileSystemException {
        // Builds the document URI from the base location, the tree URI and this path, then opens
        // it read-only. getRootUriOrThrow throws StorageException when no tree URI can be found.
        Uri uri = DocumentFileOps.buildDocumentUri(getBaseLocation(), getRootUriOrThrow(), getPath());

        return DocumentFileOps.openFileDescriptor(getContext(), uri, "r");
    }

    /**
     * Only document-URI entries can be opened here. On the main location that means entries under
     * /Android/data. Elsewhere it means entries that File reports as empty but the provider sizes
     * as non-empty.
     */
    @Override
    public boolean isOpenable() {
        if (!isDocumentUri()) {
            return false;
        }

        if (getBaseLocation() == StorageLocation.MAIN_LOCATION) {
            return isInAndroidData();
        }

        return isEmptyDocument();

    }

    public boolean isDocumentUri() {
        // Returns false when no document access is needed, or when the device has direct storage
        // access that covers this base location. Otherwise it returns true only if a tree URI
        // resolves, and a StorageException counts as false.
        if (!needsDocumentAccess()) {
            return false;
        }
        if (DeviceCapabilities.hasDirectStorageAccess() && DeviceCapabilities.canAccessDirectly(getBaseLocation())) {
            return false;
        }

        boolean hasUri = false;
        try {
            hasUri = getRootUriOrThrow() != null;
        } catch (StorageException e) {
        }
        return hasUri;
    }

    @Override
    public int compareTo(FileItem another) {
        // A null argument and any non-LocalFileInfo item both return -1. Otherwise ordering
        // follows java.io.File.compareTo on the wrapped paths.
        if (another == null) {
            return -1;
        }
        try {
            return this.file.compareTo(((LocalFileInfo) another).file);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    public StorageLocation getBaseLocation() {
        // Every time the base location is found null here, it is resolved again and a report is
        // sent. If it is still null, the storage location becomes the base.
        if (baseLocation==null) {
            initBaseLocation();
            ErrorReport report = Reporter.newReport();
            report.setTitle("BASE LOCATION UNIT NULL 2");
            report.setDetail("loc:"+getStorageLocation()+",path:"+getPath()+",constructor:"+constructorTag+",retry:"+
                    (baseLocation!=null));
            report.send();
            if (baseLocation==null) {
                baseLocation = getStorageLocation();
            }
        }
        
        return baseLocation;
    }

    public String getTitle() {
        // Directories and other categories get an empty string. Files in the IMAGE category get
        // the cached resolution, and files in VIDEO or AUDIO get the cached duration.
        com.velvatra.esfile.fileexplorer.StorageLocation location = this.getLocation();
        if (location == com.velvatra.esfile.fileexplorer.StorageLocation.IMAGE) {

            if (!this.isDirectory()) {
                return getCachedImageResolution();
            }
            return "";
        } else if (location == com.velvatra.esfile.fileexplorer.StorageLocation.VIDEO || location == com.velvatra.esfile.fileexplorer.StorageLocation.AUDIO) {

            if (!this.isDirectory()) {
                return getCachedDuration();
            }
            return "";
        }
        return "";
    }

    public File getJavaFile() {
        return file;
    }

    public Visibility getVisibility() {
        return visibility;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    public String getDisplayPathCached() {
        // Computed on first call and never invalidated, so a later change to the directory flag is
        // not reflected.
        if (locationPath==null) {
            locationPath = PathUtils.resolvePath(getStorageLocation(), getPath(), isDirectory());
        }
        return locationPath;
    }

    /**
     * Returns "/Android/data" when this file lies in that directory, otherwise null.
     */
    public String getAndroidDataSuffix() {
        // androidDataPath is set only by isInAndroidData, which can be true only on the main
        // location.
        if (getBaseLocation() != StorageLocation.MAIN_LOCATION) {
            return null;
        }
        return isInAndroidData() ? androidDataPath : null;
    }

    @Override
    public String getPath() {
        return path;
    }

    public Uri getRootUriOrThrow() throws StorageException {
        // When document access is disabled and no URI is stored, this returns null instead of
        // throwing. Entries under /Android/data ask for the tree registered with that suffix, and
        // other entries ask for the volume's tree.
        if (rootUri == null && AppSettings.isDocumentAccessEnabled()) {
            String uriString;
            if (isInAndroidData()) {
                uriString = DocumentFileOps.getTreeUri(getContext(),
                        getBaseLocation(), getAndroidDataSuffix());
            } else {
                uriString = DocumentFileOps.getTreeUri(getContext(), getBaseLocation(), null);
            }

            // A null or empty stored tree string throws. A non-empty string is parsed once and
            // cached.
            if (TextUtils.isEmpty(uriString)) {
                throw new StorageException("RootUri is empty");
            }
            rootUri = Uri.parse(uriString);
        }
        return rootUri;
    }
    
    public boolean hasHiddenChild() {
        return hasHiddenChild;
    }

    /**
     * Tells whether the attributes this entry's type displays are already cached. Calling
     * isDirectory() fills directory, so for directories only readable and writable decide the
     * result. IMAGE entries need cachedImageResolution, and VIDEO and AUDIO entries need cachedDuration.
     */
    public boolean isSpecialEntry() {
        com.velvatra.esfile.fileexplorer.StorageLocation cat = getLocation();

        if (isDirectory()) {
            // isDirectory() has just filled directory, so only readable and writable can make this
            // false.
            return  directory==null||readable == null || writable == null ? false : true;
        }
        else if (cat==com.velvatra.esfile.fileexplorer.StorageLocation.IMAGE) {
            return cachedImageResolution==null ? false : true;
        }
        else if (cat==com.velvatra.esfile.fileexplorer.StorageLocation.VIDEO || cat==com.velvatra.esfile.fileexplorer.StorageLocation.AUDIO) {
            return cachedDuration==null ? false : true;
        }
        else {
            return  directory==null||readable == null || writable == null ? false : true;
        }
    }

    public boolean isCountKnown() {
        // For directories, any stored count other than -1 counts as known, including the -2
        // failure marker. For files, the answer is whether size is cached.
        if (isDirectory()) {
            return getCachedChildCount() == -1 ? false : true;
        } else {
            return this.size == null ? false : true;
        }

    }

    public boolean isSdcard() {
        return getBaseLocation().getType() == com.velvatra.esfile.fileexplorer.StorageLocation.SDCARD ? true : false;
    }

    public boolean isInAndroidData() {
        if (androidDataChecked == null) {
            // False is cached before the checks, so the early return below also stays cached. The
            // restriction setting is not consulted again on later calls.
            androidDataChecked = false;

            if (!AppSettings.isAndroidDataRestricted()) {
                return androidDataChecked;
            }

            if (getBaseLocation() == StorageLocation.MAIN_LOCATION) {
                String sdpath = getBaseDisplayPath();
                // For example, a display path of "/Android/data/org.example/files" sets the flag
                // and the suffix "/Android/data". Paths under the directory named after this
                // code's package are excluded.
                if (sdpath != null && sdpath.startsWith("/Android/data")
                        && !sdpath.startsWith("/Android/data/com.velvatra.esfile.fileexplorer")) {
                    androidDataChecked = true;
                    androidDataPath = "/Android/data";
                }
            }
        }
        return androidDataChecked;
    }

    private String getBaseDisplayPath() {
        if (getBaseLocation() != StorageLocation.MAIN_LOCATION) {
            // isInAndroidData calls this only for the main location, so the assertion guards any
            // other caller.
            AssertHelper.fail();
        }
        return PathUtils.resolvePath(getBaseLocation(), getPath(), isDirectory());
    }

    /**
     * Returns true only when document access is enabled, the entry is outside MAINSTORAGE,
     * document access is needed, File.length() is 0 and the cached size is non-zero. For example,
     * a file length of 0 with a provider size of 4096 gives true.
     */
    private boolean isEmptyDocument() {
        if (!AppSettings.isDocumentAccessEnabled()) {
            return false;
        }
        if (getLocation() == com.velvatra.esfile.fileexplorer.StorageLocation.MAINSTORAGE) {
            return false;
        }
        if (!needsDocumentAccess()) {
            return false;
        }

        if (size == null)
            getSize();
        return file.length() == 0 && this.size != 0 ? true : false;
    }

    @Override
    public boolean isDirectory() {
        if (directory == null) {
            // "/" is treated as a directory without any disk access.
            if (isRootPath()) {
                directory = true;
            }
            else {
                directory = file.isDirectory();
                // A SYSTEM entry that File cannot see is checked through FallbackFileOps, but only
                // while LocalManager's flag is enabled.
                if (directory==false && getLocation()==com.velvatra.esfile.fileexplorer.StorageLocation.SYSTEM
                        && !file.exists() && LocalManager.getInstance().isFlagEnabled()) {
                    directory = FallbackFileOps.isDirectory(getPath());
                }
            }
            
        }
        return directory;
    }

    @Override
    public boolean isHidden() {
        if (hidden == null) {
            // Uses File.isHidden unless setVisibility has already filled the cache.
            hidden = file.isHidden();
        }
        return hidden;
    }

    private boolean isRootPath() {
        return path != null && path.equals("/");
    }

    /**
     * A cached count of -1 means not loaded, and -2 marks a failed count. With depleted true,
     * every name except recycle-bin names is counted. With depleted false, dot names are skipped.
     * For children ".x" and "b" (neither a recycle-bin name), false gives 1, true gives 2, and
     * both set hasHiddenChild.
     */
    public void loadChildCount(final boolean depleted) {
        if (getCachedChildCount() == -1) {
            try {
                String[] arr = file.list(new FilenameFilter() {
                    public boolean accept(File file, String filename) {
                        if (filename != null) {
                            boolean vis = !filename.startsWith(".");

                            if (!vis) {
                                hasHiddenChild = true;
                            }

                            if (depleted) {
                                if (RecycleBin.isRecycleBinName(filename)) {
                                    return false;
                                }
                            } else if (!vis) {
                                return false;
                            }
                        }
                        return true;
                    }
                });

                // File.list returns null when the path cannot be listed, which triggers the SYSTEM
                // fallback or the document listing before giving up with -2.
                if (arr == null) {
                    if (getLocation()==com.velvatra.esfile.fileexplorer.StorageLocation.SYSTEM && LocalManager.getInstance().isFlagEnabled()) {
                        int t = FallbackFileOps.countChildren(getPath(), depleted);
                        // A negative fallback count is stored as -2 rather than as the raw value.
                        if (t<0) {
                            setCachedChildCount(-2);
                        }
                        else {
                            setCachedChildCount(t);
                        }
                    } else if (isDocumentUri()) {
                        try {
                            // The provider listing is counted unfiltered, so the depleted flag has
                            // no effect on this path.
                            List<FileItem> lfl = DocumentFileOps.listFiles(owner,this);
                            if (lfl!=null) {
                                setCachedChildCount(lfl.size());
                            }
                            else {
                                setCachedChildCount(-2);
                            }
                        } catch (FileSystemException e) {
                            setCachedChildCount(-2);
                        }
                    }
                    else {
                        setCachedChildCount(-2);
                    }
                } else {
                    setCachedChildCount(arr.length);
                }
            } catch (OutOfMemoryError e){
                setCachedChildCount(-2);
            }
        }
    }

    @Override
    public boolean canRead() {
        if (readable == null) {
            readable = file.canRead();

            // A false File answer is rechecked through the provider. The query also overwrites the
            // other cached attributes. A StorageException keeps the File value silently, and other
            // exceptions are reported.
            if (!readable && needsDocumentAccess()) {
                try {
                    refreshDocumentInfo();
                } catch (StorageException e) {

                } catch (Exception e) {
                    ErrorReport report = Reporter.newReport();
                    report.markSevere();
                    report.setEvent("DOCUMENT FILE CANREAD");
                    report.setThrowable(e);
                    report.setDetail(getLocation().getName());
                    report.send();
                }
            }
        }
        return readable;
    }
    
    /**
     * Document access is needed only when enabled. On the main location it depends on lying under
     * /Android/data. On other locations it applies when LocalManager does not report the location
     * ready.
     */
    public boolean needsDocumentAccess() {
        if (!AppSettings.isDocumentAccessEnabled()) {
            return false;
        }

        StorageLocation location = getBaseLocation();
        if (location == StorageLocation.MAIN_LOCATION) {
            return isInAndroidData();
        }
        else  {
            return !LocalManager.getInstance().isLocationReady(location);
        }
    }

    @Override
    public boolean canWrite() {
        if (this.writable == null) {
            writable = file.canWrite();

            // Mirrors canRead. A query that returns no row sets writable to false, and one that
            // finds a row replaces it with the provider's value.
            if (!writable && needsDocumentAccess()) {
                try {
                    refreshDocumentInfo();
                } catch (StorageException e) {
                } catch (Exception e) {
                    ErrorReport report = Reporter.newReport();
                    report.markSevere();
                    report.setEvent("DOCUMENT FILE CANWRITE");
                    report.setThrowable(e);
                    report.setDetail("loc:"+getStorageLocation().toString());
                    report.send();
                }
            }
        }
        return writable;
    }

    /**
     * update hidden value.
     * 
     * @param visibility
     */
    public void setVisibility(Visibility visibility) {
        // Overrides whatever File.isHidden would report, because the cached value is set directly.
        hidden = visibility == Visibility.VISIBLE ? false : true;
        this.visibility = visibility;
    }

    @Override
    public boolean exists() {
        // Computed once. Callers needing a fresh answer after storage changes use refreshAccess.
        if (accessible == null) {
            accessible = checkSdcardAccess();
        }
        return accessible;
    }

    public void refreshAccess() {
        accessible = checkSdcardAccess();
    }

    @Override
    public boolean isSymbolicLink() {
        if (this.symbolicLink == null) {
            try {
                // If FileUtils.isSymbolicLink throws IOException, the entry is treated as not a
                // link and that result is cached.
                this.symbolicLink = FileUtils.isSymbolicLink(file);
            } catch (IOException e) {
                symbolicLink = false;
            }
        }
        return symbolicLink;
    }

    @Override
    public long getSize() {
        if (size == null) {
            // Directories take File.length() with no document or fallback lookup.
            if (isDirectory()) {
                size = file.length();
            }
            else {
                try {
                    size = file.length();
                }catch(IllegalArgumentException e) {
                    // A File.length() failure is cached as -1.
                    size = -1L;
                }
                

                // A zero length is ambiguous (empty or not visible to File), so the provider is
                // asked when the size setting and document access allow it. Any exception keeps
                // the zero.
                if (size==0) {
                    if (AppSettings.isDocumentSizeEnabled() &&  needsDocumentAccess()) {
                        try {
                            refreshDocumentInfo();
                        } catch (Exception e) {
                        }
                    }
                    
                    // some system files
                    if (size==0) {
                        // Still zero on a SYSTEM entry that File cannot see, with LocalManager's
                        // flag enabled, so FallbackFileOps supplies the length.
                        if (getLocation()==com.velvatra.esfile.fileexplorer.StorageLocation.SYSTEM && file.exists()==false &&
                                LocalManager.getInstance().isFlagEnabled()) {
                            size = FallbackFileOps.length(getPath());
                        }    
                    } 
                }
            }
        }

        return size;
    }

    @Override
    public long getLastModified() {
        if (lastModified == null) {
            lastModified = file.lastModified();
            
            // java.io.File.lastModified returns 0 when the time cannot be read, which is the only
            // case that tries the SYSTEM fallback.
            if (lastModified==0) {
                if (getLocation()==com.velvatra.esfile.fileexplorer.StorageLocation.SYSTEM && file.exists()==false &&
                        LocalManager.getInstance().isFlagEnabled()) {
                    lastModified = FallbackFileOps.lastModified(getPath());
                } 
            }
        }
        return lastModified;
    }

    private boolean refreshDocumentInfo() throws FileSystemException {
        // When a row is found, five cached attributes are overwritten and the method returns true.
        // When none is found, size becomes 0, readable and writable become false, directory and
        // lastModified keep their values, and the method returns false.
        DocumentCursorRow doc = DocumentFileOps.queryDocument(getContext(), this);
        if (doc != null) {
            size = doc.size;
            readable = doc.hasMimeType();
            writable = doc.isWritable();
            directory = doc.isDirectory();
            lastModified = doc.lastModified;
            return true;
        } else {
            size = 0L;
            readable = false;
            writable = false;
            return false;
        }
    }
}
