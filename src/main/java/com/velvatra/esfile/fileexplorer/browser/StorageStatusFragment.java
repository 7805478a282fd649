/*
 * Base for file lists whose storage can disappear or deny access. A local broadcast receiver lives
 * from onAttach to onDetach. It closes the location through the FileActivity when a status change
 * leaves the storage unavailable. When the state check fails, the fragment shows an access-denied
 * title and retries the storage access request. It gives up and finishes itself once the retry
 * count reaches five, and tapping the empty view resets the count.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.activity.ExplorerActivity;
import com.velvatra.esfile.fileexplorer.activity.FileActivity;
import com.velvatra.esfile.fileexplorer.async.LocalBroadcaster;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.DocumentFileOps;

@TargetApi(Build.VERSION_CODES.M)
public abstract class StorageStatusFragment extends FileListFragment {

    /**
     * Number of access attempts since the count was last reset; retryAccess increases it and the
     * empty-view click resets it to zero.
     */
    private int retryCount;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any status-change broadcast triggers a re-check, and the check itself decides whether to
        // close.
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onStorageStatusChanged();
            }
        };
        LocalBroadcaster.getInstance().registerReceiver("local.intent.action.LOCAL_STORAGE_STATUS_CHANGED", storageReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (storageReceiver != null) {
            LocalBroadcaster.getInstance().unregisterReceiver(storageReceiver);
            storageReceiver = null;
        }
    }

    private void onStorageStatusChanged() {
        if (!isAdded()) {
            return;
        }
        // An unavailable storage ends the action mode first, then asks the host activity to close
        // this location.
        if (!isStorageAvailable()) {
            finishActionMode();
            ((FileActivity) getActivity()).closeWith(getLocation(), getLayoutId(), getLocation().name());
        }
    }

    @Override
    protected void onStateChanged(boolean success, Object mode) {
        if (success) {
            restoreListing();
            setEmptyClickListener(null);
        } else {
            setTitles(R.string.error_access_denied, 0);
            // A tap on the empty view starts a fresh round of attempts by resetting the counter
            // before retrying.
            setEmptyClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryCount = 0;
                    retryOrGiveUp();
                }
            });
            retryOrGiveUp();
        }
    }

    @Override
    protected String getHeaderTitle() {
        return null;
    }

    private boolean isStorageAvailable() {
        return LocalManager.getInstance().isStatusAvailable(getCurrentLocation());
    }

    private void retryAccess() {
        // No new request is made while the activity already has one pending, and in that case the
        // counter is not increased.
        if (((ExplorerActivity) getActivity()).isRequestingAccess()) {
            return;
        }
        retryCount++;
        // The count is increased even when the location has no UUID, so such failures still lead
        // toward giving up. A request is made only for the fragment currently shown; if the
        // request is not started, the folder is reopened directly.
        if (LocalManager.getInstance().getLocationUuid(getCurrentLocation()) != null) {
            if (getBaseActivity().getCurrentFragment() != this) {
                return;
            }
            if (!DocumentFileOps.requestStorageAccess(getActivity(), getCurrentLocation(), null)) {
                openFolder(getCurrentLocation(), false);
            }
        }
    }

    // gives up after five failed attempts
    private void retryOrGiveUp() {
        // Example: after five counted attempts retryCount is 5, so the pending request is
        // cancelled and the fragment finishes with "etc".
        if (retryCount >= 5) {
            ((ExplorerActivity) getActivity()).cancelAccessRequest();
            finishSelf("etc");
        } else {
            retryAccess();
        }
    }


    BroadcastReceiver storageReceiver;

}
