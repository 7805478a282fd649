/*
 * Pairs a storage, meaning a provider plus a numeric index, with a path, and turns a Uri into that
 * pair: the scheme names the provider and the host carries the index. fromUri throws on exactly
 * the input isValidUri rejects, using the same two checks. Two StorageLocation types meet here:
 * the top-level one is the provider, the remote one wraps provider and index.
 */
package com.velvatra.esfile.fileexplorer.local;

import android.net.Uri;

import com.velvatra.esfile.fileexplorer.remote.FileUtils;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;

public class FileLocation {

    StorageLocation storage;
    String path;

    public FileLocation(StorageLocation loc, String path) {
        storage = loc;
        this.path = path;
    }

    /**
     * Example: a scheme naming a known provider, host "2" and path "/docs/a.txt" give index 2 and
     * path "/docs/a.txt". A missing host makes parseInt fail and is reported as
     * IllegalArgumentException as well.
     */
    public static FileLocation fromUri(Uri uri) {
        com.velvatra.esfile.fileexplorer.StorageLocation provider = com.velvatra.esfile.fileexplorer.StorageLocation
                .findByLabel(uri.getScheme());
        if (provider == null)
            throw new IllegalArgumentException("Not valid uri : " + uri);
        int index;
        try {
            index = Integer.parseInt(uri.getHost());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not valid uri : " + uri);
        }

        String path = uri.getPath();
        return new FileLocation(StorageLocation.of(provider, index), path);
    }

    /**
     * Same tests as fromUri, but answers false instead of throwing.
     */
    public static boolean isValidUri(Uri uri) {
        com.velvatra.esfile.fileexplorer.StorageLocation provider = com.velvatra.esfile.fileexplorer.StorageLocation
                .findByLabel(uri.getScheme());
        if (provider == null)
            return false;
        try {
            int index = Integer.parseInt(uri.getHost());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public static boolean hasScheme(Uri uri, com.velvatra.esfile.fileexplorer.StorageLocation loc) {
        return schemeMatches(uri.getScheme(), loc);
    }

    /**
     * Compares against the provider's name, while fromUri and isValidUri look the provider up by
     * label. A null scheme gives false.
     */
    public static boolean schemeMatches(String scheme, com.velvatra.esfile.fileexplorer.StorageLocation loc) {
        return loc.getName().equals(scheme);
    }

    public com.velvatra.esfile.fileexplorer.StorageLocation getProvider() {
        return storage.getType();
    }

    public int getIndex() {
        return storage.getIndex();
    }

    public StorageLocation getStorage() {
        return storage;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return FileUtils.buildLocationUri(storage, path);
    }
}
