/*
 * Checks and requests the storage and GET_ACCOUNTS runtime permissions for a fragment and reads
 * the grant results. It offers the app's settings page or an indefinite snackbar when asking again
 * is needed. Storage counts as granted through Android 11 all-files access or through the legacy
 * write permission.
 */
package com.velvatra.esfile.fileexplorer.async;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;

/**
 * Runtime permissions: storage and accounts.
 */
public class PermissionUtil {

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        // Parsed as (allFiles && R or later) || write permission: below Android 11
        // hasAllFilesAccess is true but the version test fails, so only WRITE_EXTERNAL_STORAGE
        // decides.
        return hasAllFilesAccess() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                || isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Android 11's all-files access; earlier versions have no such switch. */
    public static boolean hasAllFilesAccess() {
        // Returns true below Android 11, so callers need no version check there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
    }

    public static void requestStoragePermission(Fragment fragment, int requestCode) {
        // Both storage permissions go in one request; the answer arrives in the fragment's
        // onRequestPermissionsResult with requestCode.
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

    public static boolean hasAccountsPermission(Context context) {
        return isGranted(context, Manifest.permission.GET_ACCOUNTS);
    }

    public static void requestAccountsPermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, requestCode);
    }

    /** Whether the system would still ask again (not denied for good) for one of these permissions. */
    public static boolean shouldShowRationale(Fragment fragment) {
        return fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || fragment.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS);
    }

    public static boolean allGranted(int[] grantResults) {
        // An empty result means the request was interrupted, so it counts as denied.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The app's page in the system settings, where a permission denied for good can be given. */
    public static void openAppSettings(Fragment fragment, int requestCode) {
        // Builds package:<this app's package name>, the form the app-details screen expects.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", fragment.requireContext().getPackageName(), null));
        fragment.startActivityForResult(intent, requestCode);
    }

    /** An indefinite snackbar explaining the permission, with an action that asks for it. */
    public static Snackbar showSnackbar(View view, int messageId, ClickListener action) {
        // LENGTH_INDEFINITE keeps the snackbar shown until it is dismissed or its action is taken;
        // the action is labelled with the platform OK string.
        Snackbar snackbar = Snackbar.make(view, messageId, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(android.R.string.ok, action);
        snackbar.show();
        return snackbar;
    }
}
