package com.velvatra.esfile.fileexplorer.browser;

import android.annotation.TargetApi;

import com.velvatra.esfile.fileexplorer.StorageLocation;

/**
 * This fragment is marked for API 23 and only supplies its location.
 */
@TargetApi(23)
public class UnknownDocumentFragment extends StorageStatusFragment {

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.UNKNOWN_DOCUMENT;
    }
}
