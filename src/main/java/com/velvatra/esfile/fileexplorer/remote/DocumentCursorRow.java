/*
 * Holds one row of a document listing read from a content-provider cursor whose columns follow
 * PROJECTION. It derives directory and writability checks from the row's MIME type and flags.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.database.Cursor;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

public class DocumentCursorRow {
    /**
     * Order matters here: the cursor constructor reads by position, so a query feeding it must use
     * exactly this projection.
     */
    public static final String[] PROJECTION = {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_SIZE,
            Document.COLUMN_FLAGS
    };

    public final String documentId;
    public final String displayName;
    public final String mimeType;
    public final long lastModified;
    public final long size;
    public final int flags;

    /**
     * Builds a synthetic directory row with no timestamp, size or flags. With flags 0, checkFlags
     * reaches no true branch, so isWritable returns false for it.
     */
    public DocumentCursorRow(String documentId, String displayName) {
        this.documentId = documentId;
        this.displayName = displayName;
        this.mimeType = Document.MIME_TYPE_DIR;
        this.lastModified = 0;
        this.size = 0;
        flags = 0;
    }

    /**
     * Reads columns 0 to 5 in PROJECTION order. A null last-modified, size or flags column becomes
     * 0, while id, name and MIME type keep whatever the cursor returns, including null.
     */
    public DocumentCursorRow(Cursor cursor) {
        int col = 0;
        documentId = cursor.getString(col++);
        displayName = cursor.getString(col++);
        mimeType = cursor.getString(col++);
        if (cursor.isNull(col)) lastModified = 0;
        else lastModified = cursor.getLong(col); ++col;
        if (cursor.isNull(col)) size = 0;
        else size = cursor.getLong(col); ++col;
        if (cursor.isNull(col)) flags = 0;
        else flags = cursor.getInt(col); ++col;
    }

    // return true if this row is writable, otherwise false
    static boolean checkFlags(String mimeType, int flags) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        } else if ((flags & Document.FLAG_SUPPORTS_DELETE) != 0) {
            return true;
        } else if (Document.MIME_TYPE_DIR.equals(mimeType) &&
                (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
            return true;
        } else {
            if (!TextUtils.isEmpty(mimeType)
                    && (flags & Document.FLAG_SUPPORTS_WRITE) != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMimeType() {
        return !TextUtils.isEmpty(mimeType);
    }

    public boolean isWritable() {
        return checkFlags(mimeType, flags);
    }

    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(mimeType);
    }
}
