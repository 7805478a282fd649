/*
 * Storage status screen for the UNKNOWN_DOCUMENT location; all behaviour comes from
 * StorageStatusFragment, and the class is annotated for Android M.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.annotation.TargetApi;
import android.os.Build;

import com.velvatra.esfile.fileexplorer.StorageLocation;

@TargetApi(Build.VERSION_CODES.M)
public class UnknownDocumentFragment extends StorageStatusFragment {

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.UNKNOWN_DOCUMENT;
    }
}
