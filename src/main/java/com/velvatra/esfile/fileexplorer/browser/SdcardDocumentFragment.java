package com.velvatra.esfile.fileexplorer.browser;

import android.annotation.TargetApi;

import com.velvatra.esfile.fileexplorer.LocationType;

/**
 * TargetApi(23) only silences lint API checks. It adds no runtime version guard.
 */
@TargetApi(23)
public class SdcardDocumentFragment extends StorageStatusFragment {

    @Override
    public LocationType getLocation() {
        return LocationType.SDCARD_DOCUMENT;
    }
}
