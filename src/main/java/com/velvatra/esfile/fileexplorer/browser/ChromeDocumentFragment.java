/*
 * Storage status screen bound to StorageLocation.CHROME_DOCUMENT, with all other behaviour
 * inherited from StorageStatusFragment.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.annotation.TargetApi;
import android.os.Build;

import com.velvatra.esfile.fileexplorer.StorageLocation;

@TargetApi(Build.VERSION_CODES.M)
public class ChromeDocumentFragment extends StorageStatusFragment {
    @Override
    public StorageLocation getLocation() {
        return StorageLocation.CHROME_DOCUMENT;
    }
}
