package com.velvatra.esfile.fileexplorer.browser;

import android.annotation.TargetApi;

import com.velvatra.esfile.fileexplorer.StorageLocation;

/**
 * TargetApi(23) only silences lint API checks. It adds no runtime version guard.
 */
@TargetApi(23)
public class SdcardDocumentFragment extends StorageStatusFragment {

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.SDCARD_DOCUMENT;
    }
}
