/*
 * Maps between file paths and MediaStore content Uris, and searches MediaStore for files by name
 * under a folder. Each method runs one content-resolver query and reads only the first row, or
 * every row in the search. Query exceptions are swallowed and become null or an empty list.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velvatra.esfile.fileexplorer.storage.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class MediaUriUtils {

	/**
	 * Reads column 1 of the projection (the DATA path) from the first row. It returns null for an
	 * empty result, a null cursor or any exception.
	 */
	public static String getFilePathFromUri(Context context, Uri mediauri) {
        String path = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = { MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DATA };

            Cursor cursor = resolver.query(mediauri, projection, null, null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(1);
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return path;
    }
	
	/**
	 * The category comes from the lowercase extension, and only video, image and audio have a
	 * media table; anything else gives null. The _data column must equal the path exactly. The -1
	 * sentinel means no row was found. A found id of 42 on the images table gives that table's Uri
	 * with /42 appended.
	 */
	public static Uri getMediaUriForPath(Context context, String filePath) {
        FileCategory fc = MediaTypeResolver.resolve(PathUtils.getExtensionLowerSimple(filePath));
        if (fc == null) {
            return null;
        }
        if (AppSettings.needsMediaAccessCheck()) {
            AppSettings.ensureVersion(Build.VERSION_CODES.R, Build.VERSION_CODES.Q);
        }
        long id = -1;
        Uri mediaUri;
        switch (fc) {
            case VIDEO:
                mediaUri = MediaStore.Video.Media.getContentUri("external");
                break;
            case IMAGE:
                mediaUri = MediaStore.Images.Media.getContentUri("external");
                break;
            case AUDIO:
                mediaUri = MediaStore.Audio.Media.getContentUri("external");
                break;
            default:
                return null;
        }

        try {
            Cursor cursor = context.getContentResolver().query(
                    mediaUri,
                    new String[]{"_id", "_data"},
                    "_data = ?",
                    new String[]{filePath},
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            return null;
        }
        if (id == -1) {
            return null;
        } else {
            return ContentUris.withAppendedId(mediaUri, id);
        }
    }
	
	/**
	 * Finds MediaStore file paths below the given folder whose display name matches, sorted by
	 * path ascending. An empty or null name returns an empty list at once. The path pattern folder
	 * + "/%" matches any depth below the folder.
	 */
	public static List<String> searchFilesByName(Context context, FileItem file, String name) {
        List<String> files = new ArrayList<String>();
        if (TextUtils.isEmpty(name)) {
            return files;
        }

        Cursor cursor = null;

        try {
            String path = file.getPath();
            Uri uri = MediaStore.Files.getContentUri("external");
            // '*' acts as a wildcard, otherwise match the name anywhere
            if (name.contains("*")) {
                name = name.replace("*", "%");
            } else {
                name = '%' + name + '%';
            }
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?1 AND " + MediaStore.MediaColumns.DATA + " LIKE ?2", new String[]{
                            name, path + '/' + '%'}, MediaStore.MediaColumns.DATA + " asc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String p = cursor.getString(0);
                    // The folder's own row is left out. A row with a null path is still added as
                    // null.
                    if (p == null || !p.equals(path)) {
                        files.add(p);
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return files;
    }
}
