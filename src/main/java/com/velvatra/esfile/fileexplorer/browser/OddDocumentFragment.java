/*
 * A StorageStatusFragment that reports ODD_DOCUMENT as its location; TargetApi(M) tells lint that
 * its code targets Android M (API 23).
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.annotation.TargetApi;
import android.os.Build;

import com.velvatra.esfile.fileexplorer.StorageLocation;

@TargetApi(Build.VERSION_CODES.M)
public class OddDocumentFragment extends StorageStatusFragment {
    @Override
    public StorageLocation getLocation() {
        return StorageLocation.ODD_DOCUMENT;
    }
}
