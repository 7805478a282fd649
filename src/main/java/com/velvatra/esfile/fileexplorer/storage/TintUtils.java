package com.velvatra.esfile.fileexplorer.storage;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Window and progress bar colours, and uri grants.
 */
public class TintUtils {

    public static void setWindowColor(Window window, int color) {
        window.setBackgroundDrawable(new ColorDrawable(color));
        window.setNavigationBarColor(color);
    }

    public static void setStatusBarColor(Window window, int color) {
        window.setStatusBarColor(color);
    }

    public static void setProgressTint(ProgressBar bar, ColorStateList tint) {
        bar.setProgressTintList(tint);
    }

    public static void setTrackTint(ProgressBar bar, ColorStateList tint) {
        bar.setProgressBackgroundTintList(tint);
    }

    /** Keeps read and write access to a document tree the user granted, across restarts. */
    public static void grantAccess(Context context, Uri treeUri) {
        context.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
}
