/*
 * Builds intents that open files in the app's own image viewer, text editor and video player,
 * checks whether any installed app can view a file, and starts intents from an activity or
 * fragment. Image and video lists are not put into the intent: the image list goes into the
 * ViewerCache singleton under a string key carried as an extra, and the video list goes into the
 * ViewerModel singleton. launchIntent and launchIntentFromFragment both go through
 * launchIntentInternal, which turns launch failures into a toast and a false result.
 */
package com.velvatra.esfile.fileexplorer.remote;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.texteditor.TextEditorActivity;
import com.velvatra.esfile.fileexplorer.viewer.ImageViewerActivity;
import com.velvatra.esfile.fileexplorer.viewer.VideoPlayerActivity;
import com.velvatra.esfile.fileexplorer.viewer.ViewerCache;
import com.velvatra.esfile.fileexplorer.viewer.ViewerModel;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class IntentHelper {
    /**
     * Tries each share URI of the item in turn and returns true at the first whose view intent
     * resolves; a null mimeType falls back to the item's own type, and an empty URI list gives
     * false.
     */
    public static boolean hasViewerApp(Context context, FileItem fileItem, String mimeType) {
        if (mimeType == null) {
            mimeType = fileItem.getMimeType();
        }
        for (Uri uri : FileIntents.getShareUris(context, fileItem)) {
            if (isIntentResolvable(context, FileIntents.createViewIntent(uri, mimeType, true))) {
                return true;
            }
        }
        return false;
    }

    public static Intent createImageViewerIntent(Context context, StorageLocation storageLocation, String str, List<FileItem> list, int i) {
        com.velvatra.esfile.fileexplorer.StorageLocation location = storageLocation.getType();
        int keyIndex = storageLocation.getIndex();
        // The key is prefixed with the location's name and index so that equal keys from different
        // storages stay apart, e.g. name "Local", index 0 and "/a" give "Local0/a".
        str = location.getName() + keyIndex + str;
        // The list and start position travel through the cache rather than the intent; the viewer
        // finds them again through EXTRA_VIEWER_KEY.
        ViewerCache.getInstance().put(str, list, i);
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("location", location);
        intent.putExtra("location_key", keyIndex);
        intent.putExtra(ImageViewerActivity.EXTRA_VIEWER_KEY, str);
        return intent;
    }

    public static Intent createTextEditorIntent(Context context, AppItem app) {
        Intent i = new Intent(context, TextEditorActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(app.getPath()), "text/plain");
        return i;
    }

    public static Intent createTextEditorIntentForItem(Context context, LocalFileInfo item) {
        Intent i = new Intent(context, TextEditorActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(FileIntents.toLocalFileUri(item.getFile()), "text/plain");
        return i;
    }

    public static Intent createOpenIntent(Context context, FileItem fileItem) {
        // Only special entries get an intent; any other item triggers AssertHelper.fail and yields
        // null, which launchIntentInternal turns into a false result.
        if (FileUtils.isSpecialEntry(fileItem)) {
            return createDirectVideoIntent(context, FileIntents.resolveItemUri(fileItem), true);
        }
        AssertHelper.fail();
        return null;
    }

    public static Intent createVideoPlayerIntent(Context context, Uri uri, ArrayList<ViewerModel.ViewerItem> list, boolean z) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        boolean found = false;
        // Checks the whole list without stopping early, so found is true if any item's URI equals
        // the requested one.
        for (int i = 0; i < list.size(); i++) {
            Uri itemUri = list.get(i).uri;
            if (itemUri != null && itemUri.equals(uri)) {
                found = true;
            }
        }
        // The list is published to ViewerModel only when it contains the URI; otherwise the
        // mismatch is reported and a single-item intent is built instead.
        if (found) {
            intent.putExtra("detect_subtitle", z);
            ViewerModel.getInstance().setItems(list);
            return intent;
        }
        ErrorReport report = Reporter.create();
        report.reset();
        report.setMessage("List does not contain URI");
        report.addDetail("listsize:" + list.size() + "," + (uri == null));
        report.submit();
        return createDirectVideoIntent(context, uri, z);
    }

    private static Intent createDirectVideoIntent(Context context, Uri uri, boolean z) {
        // Clears the shared model so that a list left by an earlier call is not kept alongside a
        // single-video intent.
        ViewerModel.getInstance().clear();
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.putExtra("detect_subtitle", z);
        return intent;
    }

    private static boolean isIntentResolvable(Context context, Intent intent) {
        boolean z = false;
        try {
            // resolveActivity returns null when no activity matches; a NullPointerException from
            // this call is reported and counted as unresolvable.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                z = true;
            }
            return z;
        } catch (NullPointerException e) {
            ErrorReport report = Reporter.create();
            report.reset();
            report.setMessage("RESOLVE ACTIVITY NULL");
            report.addThrowable(e);
            report.submit();
            return false;
        }
    }

    public static boolean launchIntent(Activity activity, Intent intent, int request, boolean chooser) {
        return launchIntentInternal(activity, null, intent, request, chooser);
    }

    public static boolean launchIntentFromFragment(Fragment fragment, Intent intent, int requestCode, boolean chooser) {
        return launchIntentInternal(fragment.getActivity(), fragment, intent, requestCode, chooser);
    }

    /**
     * A null intent returns false at once. With chooser set, the intent is wrapped in a chooser
     * titled with the "open with" string. A non-zero requestCode uses startActivityForResult, and
     * 0 uses a plain start; when a fragment is given, it is the one that starts the intent.
     */
    private static boolean launchIntentInternal(Activity activity, Fragment fragment, Intent intent, int requestCode, boolean chooser) {
        if (intent != null) {
            try {
                if (chooser) {
                    intent = Intent.createChooser(intent, activity.getString(R.string.menu_open_with));
                }
                if (requestCode != 0) {
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivityForResult(intent, requestCode);
                    }
                } else if (fragment != null) {
                    fragment.startActivity(intent);
                } else {
                    activity.startActivity(intent);
                }
                return true;
            } catch (ActivityNotFoundException e) {
                // No matching app shows the "no application" toast; security and null-pointer
                // failures show the generic error toast instead, and both return false.
                Toast.makeText(activity, R.string.no_application, Toast.LENGTH_LONG).show();
                return false;
            } catch (SecurityException | NullPointerException e) {
                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return false;
    }
}
