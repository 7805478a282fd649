package com.velvatra.esfile.fileexplorer.listener;

/**
 * Told when an app package was installed, changed or removed.
 */
public interface AppItemListener {
    void onPackageChanged(String packageName);
}
