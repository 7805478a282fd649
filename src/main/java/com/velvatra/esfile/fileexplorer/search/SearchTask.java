/*
 * Runs one keyword search below a directory of a storage location and reports through the
 * listener. The task also serves as the CancelCheck passed to the source's search. search acquires
 * the file source, resolves the start item, reads the show-hidden setting for that folder and
 * delegates to the source. The source is released in every outcome. cancel and isCancelled are
 * synchronized so that another thread can stop a running search.
 */
package com.velvatra.esfile.fileexplorer.search;

import android.content.Context;

import com.velvatra.esfile.fileexplorer.async.CancelCheck;
import com.velvatra.esfile.fileexplorer.errors.FileSystemException;
import com.velvatra.esfile.fileexplorer.listener.SearchResultListener;
import com.velvatra.esfile.fileexplorer.remote.FileHelperFactory;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.remote.FileSource;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.user.SettingsStore;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

public class SearchTask implements CancelCheck {

    Context context;
    boolean cancelled;
    StorageLocation location;
    private SearchResultListener callback;

    public SearchTask(Context context, StorageLocation location, SearchResultListener callback) {
        this.context = context;
        this.location = location;
        this.callback = callback;
    }

    synchronized public boolean cancel() {
        this.cancelled = true;
        return true;
    }

    /**
     * A null path means the location's own path.
     */
    public void search(String path, String keyword) {
        FileSource source = FileHelperFactory.getOrCreateHelper(location);
        source.acquire();
        if (path == null) {
            path = location.getPath();
        }

        // Reset at the start, so a cancel issued before search begins has no effect.
        cancelled = false;
        try {
            FileItem item = source.getFile(path);
            // A missing item and a non-directory both end in onError, and the non-directory case
            // also sends a report; neither calls onCancelled.
            if (item == null) {
                throw new FileSystemException();
            }
            boolean showHidden = SettingsStore.getShowHidden(context, location.getType(), location.getIndex(), item.getPath(), false);
            if (!item.isDirectory()) {
                ErrorReport report = Reporter.getInstance();
                report.setTitle("SEARCH NOT DIRECTORY");
                report.setDetail(location.toString() + ":" + path);
                report.send();
                throw new FileSystemException();
            }

            source.search(item, keyword, showHidden, callback, this);

            // onCancelled is called only after the source's search returns, and only if cancel was
            // called before that.
            if (isCancelled()) {
                callback.onCancelled();
            }
        } catch (FileSystemException ex) {
            callback.onError();
        } finally {
            // Pairs with the acquire call above so that the helper is released on errors too.
            source.release();
        }
    }

    @Override
    synchronized public boolean isCancelled() {
        return cancelled;
    }

}
