package com.velvatra.esfile.fileexplorer.browser;

import android.annotation.TargetApi;
import android.os.Build;

import com.velvatra.esfile.fileexplorer.StorageLocation;

/**
 * TargetApi(M) only silences lint API checks. It adds no runtime version guard.
 */
@TargetApi(Build.VERSION_CODES.M)
public class SdcardDocumentFragment extends StorageStatusFragment {

    @Override
    public StorageLocation getLocation() {
        return StorageLocation.SDCARD_DOCUMENT;
    }
}
