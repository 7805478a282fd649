/*
 * Bookmarks are built by the factories, which all go through of except fromCursor and copyOf. of
 * stamps the current time and makes fileId equal to the path. fromCursor reads one
 * BookmarkProvider row by column name. toJson and parseList round-trip a list through Gson, which
 * reads and writes the private fields directly and can build instances through the private
 * no-argument constructor. Equality of place is decided by matchesLocation and isSameAs, which
 * look only at category, locationKey and path.
 */
package com.velvatra.esfile.fileexplorer.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.cache.LocationIcons;
import com.velvatra.esfile.fileexplorer.local.FileLocation;
import com.velvatra.esfile.fileexplorer.local.LocalManager;

import java.util.List;

/**
 * A place to go back to: a location (type and index) and optionally a folder or file in it. Rows of
 * BookmarkProvider (type 2 favourites, 3 history, 4 legacy recent locations) and the drawer's
 * recent locations (kept as JSON by BookmarkManager2) are bookmarks. A timestamp of -5 marks a
 * pinned recent location.
 */
public class Bookmark {

    public static final int TYPE_FAVORITE = 2;
    public static final int TYPE_HISTORY = 3;
    public static final int TYPE_LEGACY = 4;

    private long id;
    private String displayName;
    private int type;
    private StorageLocation category;
    private int locationKey;
    private String path;
    private String fileId;
    /**
     * Defaults to true. Only the five-argument create and fromCursor can set it to false (copyOf
     * carries it over), so every other factory yields a folder bookmark.
     */
    private boolean directory = true;
    private long timestamp;

    private Bookmark() {
    }

    /**
     * Leaves id at 0, type at 0 and displayName null. fileId starts equal to path, so a bookmark
     * built here has the same file id as its path.
     */
    private static Bookmark of(StorageLocation category, int index, String path) {
        Bookmark b = new Bookmark();
        b.category = category;
        b.locationKey = index;
        b.path = path;
        b.fileId = path;
        b.timestamp = System.currentTimeMillis();
        return b;
    }

    /** The location itself, at its root. */
    public static Bookmark forLocation(Context context, StorageLocation category) {
        return forLocation(context, category, 0);
    }

    /**
     * A null path stands for the location's root, so two such bookmarks of the same type and index
     * are the same for isSameAs.
     */
    public static Bookmark forLocation(Context context, StorageLocation category, int index) {
        return of(category, index, null);
    }

    public static Bookmark forVolume(Context context, com.velvatra.esfile.fileexplorer.remote.StorageLocation volume) {
        return of(volume.getType(), volume.getIndex(), null);
    }

    /** A storage at its root folder. */
    public static Bookmark forStorageRoot(Context context, com.velvatra.esfile.fileexplorer.remote.StorageLocation storage) {
        return of(storage.getType(), storage.getIndex(), storage.getPath());
    }

    /** The app backups folder of the main storage. */
    public static Bookmark create(Context context) {
        // The path is the main storage path with "/backups" appended, e.g. "/storage/emulated/0"
        // gives "/storage/emulated/0/backups". The type stays 0, neither favourite nor history.
        return of(StorageLocation.MAINSTORAGE, 0, LocalManager.getInstance().getMainStoragePath() + "/backups");
    }

    /** A favourite (type 2) of a folder or file. */
    public static Bookmark create(String displayName, StorageLocation category, String path, String fileId,
                                  boolean directory) {
        // The index is fixed at 0, and fileId is overwritten after of has set it to the path, so a
        // favourite's id may differ from its path.
        Bookmark b = of(category, 0, path);
        b.type = TYPE_FAVORITE;
        b.displayName = displayName;
        b.fileId = fileId;
        b.directory = directory;
        return b;
    }

    /** A history entry (type 3) of a visited folder. */
    public static Bookmark forHistory(StorageLocation category, int index, String path) {
        Bookmark b = of(category, index, path);
        b.type = TYPE_HISTORY;
        return b;
    }

    /** From a location uri "&lt;type&gt;://&lt;index&gt;&lt;path&gt;" (local.FileLocation). */
    public static Bookmark fromUri(Context context, Uri uri) {
        FileLocation location = FileLocation.fromUri(uri);
        return of(location.getStorage().getType(), location.getIndex(), location.getPath());
    }

    /** From a row with the columns of BookmarkProvider.PROJECTION. */
    public static Bookmark fromCursor(Cursor c) {
        Bookmark b = new Bookmark();
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
        // cursor must carry every column named in BookmarkProvider.PROJECTION.
        b.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        b.displayName = c.getString(c.getColumnIndexOrThrow("display_name"));
        b.type = c.getInt(c.getColumnIndexOrThrow("type"));
        // The category is looked up from the label text stored in the row, not from a number.
        b.category = StorageLocation.getByLabel(c.getString(c.getColumnIndexOrThrow("location_name")));
        b.locationKey = c.getInt(c.getColumnIndexOrThrow("location_key"));
        b.path = c.getString(c.getColumnIndexOrThrow("path"));
        b.fileId = c.getString(c.getColumnIndexOrThrow("file_id"));
        // Any non-zero value reads as a folder.
        b.directory = c.getInt(c.getColumnIndexOrThrow("is_directory")) != 0;
        b.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
        return b;
    }

    public static Bookmark copyOf(Bookmark other) {
        Bookmark b = new Bookmark();
        b.id = other.id;
        b.displayName = other.displayName;
        b.type = other.type;
        b.category = other.category;
        b.locationKey = other.locationKey;
        b.path = other.path;
        b.fileId = other.fileId;
        b.directory = other.directory;
        b.timestamp = other.timestamp;
        return b;
    }

    public static String toJson(List<Bookmark> list) {
        return new Gson().toJson(list);
    }

    /** Null when the text is not a bookmark list. */
    public static List<Bookmark> parseList(String json) {
        try {
            // The anonymous TypeToken subclass keeps the generic type List<Bookmark>, so Gson
            // builds Bookmark elements rather than maps. An empty text makes Gson return null,
            // which is returned as it is.
            List<Bookmark> list = new Gson().fromJson(json, new TypeToken<List<Bookmark>>() {
            }.getType());
            if (list != null) {
                // Walks backward so that remove(i) does not shift entries still to be checked.
                // Null elements and elements whose category did not parse are dropped, e.g. [a,
                // null, b] becomes [a, b].
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i) == null || list.get(i).category == null) {
                        list.remove(i);
                    }
                }
            }
            return list;
        } catch (JsonParseException e) {
            return null;
        }
    }

    public long getId() {
        return id;
    }

    /** The location type. */
    public StorageLocation getCategory() {
        return category;
    }

    /** The location: type and index. */
    public com.velvatra.esfile.fileexplorer.remote.StorageLocation getLocation() {
        // A new location object is built on each call from category and locationKey.
        return com.velvatra.esfile.fileexplorer.remote.StorageLocation.of(category, locationKey);
    }

    public int getLocationKey() {
        return locationKey;
    }

    /** The folder or file path, or null for the location's root. */
    public String getPath() {
        return path;
    }

    public String getFileId() {
        return fileId;
    }

    public boolean isDirectory() {
        return directory;
    }

    public int getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isVisible() {
        return category != null && category.isVisible();
    }

    public boolean matchesLocation(StorageLocation category, int index) {
        // category is compared by identity, and the index must match exactly.
        return this.category == category && this.locationKey == index;
    }

    /** Same location and same folder. */
    public boolean isSameAs(Bookmark other) {
        // Two null paths match, and a null path never matches a non-null one. fileId, type,
        // displayName and timestamp are ignored, so a favourite and a history entry of the same
        // folder count as the same.
        return other != null && matchesLocation(other.category, other.locationKey)
                && (path == null ? other.path == null : path.equals(other.path));
    }

    public Drawable getIcon(Context context) {
        // Files get the generic file icon whatever their location; folders take their location's
        // icon.
        if (!directory) {
            return ContextCompat.getDrawable(context, R.drawable.icon_file);
        }
        return LocationIcons.getLocationIcon(context, category, false);
    }
}
