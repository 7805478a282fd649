/*
 * Holds an app list and callback, marked filled by fill, until createTask passes them to a new
 * AppBackupTask.
 */
package com.velvatra.esfile.fileexplorer.task;

import com.velvatra.esfile.fileexplorer.pkginfo.AppItem;

import java.util.List;

public class AppBackupState extends Command {
    private List<AppItem> items;

    public static AppBackupState create() {
        return new AppBackupState();
    }

    public void clear() {
        items = null;
    }

    public void fill(List<AppItem> appItems, Callback callback) {
        items = appItems;
        setCallback(callback);
        setState(FillState.FILLED);
    }

    @Override
    public FileOperation createTask() {
        AppBackupTask task = new AppBackupTask(getCallback(), items);
        // The list now belongs to the task, so the state keeps no reference to it.
        clear();
        return task;
    }
}
