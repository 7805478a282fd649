/*
 * Holds the state of one content-picking request: a title, the intent action, whether results must
 * be local, whether several items may be chosen, and a MIME prefix for testing candidate types.
 * setMimeType reduces the requested type to a prefix and matches tests types against it. reset
 * returns every field to its idle value, so isPicking reports false again.
 */
package com.velvatra.esfile.fileexplorer;

import android.content.Intent;
import android.text.TextUtils;

public class MimeFilter {

    private String title;
    private String action;

    private String mimePrefix;
    private boolean localOnly;
    private boolean multiple;

    private String toMimePrefix(String mime) {
        if ("*/*".equals(mime)) {
            return null;
        }
        if ("image/*".equals(mime)) {
            return "image/";
        }
        if ("audio/*".equals(mime)) {
            return "audio/";
        }
        if ("video/*".equals(mime)) {
            return "video/";
        }
        if ("text/*".equals(mime)) {
            return "text/";
        }
        if (TextUtils.isEmpty(mime)) {
        }
        return null;
    }

    public void reset() {
        title = null;
        action = null;
        multiple = false;
        mimePrefix = null;
        localOnly = false;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLocalOnly() {
        return localOnly;
    }

    public boolean isOpenDocument() {
        if (Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
            return true;
        }
        return false;
    }

    /**
     * True while a picking request is being served (from setAction until reset).
     */
    public boolean isPicking() {
        return action != null;
    }

    public boolean isMultiple() {
        return multiple;
    }

    /**
     * With prefix "image/", both "image/jpeg" and "video/mp4" pass, while "audio/mpeg" and a null
     * type fail. With no prefix, every type passes, including null.
     */
    public boolean matches(String mime) {
        if (mimePrefix == null) {
            return true;
        }
        if (mime == null) {
            return false;
        }
        if (mime.startsWith(mimePrefix)) {
            return true;
        }
        // an image filter also accepts videos
        if ("image/".equals(mimePrefix)
                && mime.startsWith("video/")) {
            return true;
        }
        return false;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMimeType(String mimeType) {
        this.mimePrefix = toMimePrefix(mimeType);
    }

    public void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

}
