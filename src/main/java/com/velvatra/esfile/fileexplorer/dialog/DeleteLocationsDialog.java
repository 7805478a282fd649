/*
 * Confirms removing a list of storage locations and then removes each account in the background.
 * newInstance splits each location into a type and an index, stored as two parallel argument lists
 * that loadArguments reads back. After OK, a task shows an indeterminate progress dialog and
 * removes the accounts in order. It posts per-item progress to the main thread, then reports the
 * total to the target fragment if that fragment implements ProgressListener.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.listener.ProgressListener;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;

import java.util.ArrayList;
import java.util.List;

public class DeleteLocationsDialog extends BaseDialogFragment {

    /**
     * Parallel to keys: entry i of each list describes the same location.
     */
    private List<com.velvatra.esfile.fileexplorer.StorageLocation> files;
    private List<Integer> keys;

    /**
     * Each location is stored as its type plus its integer index, so both fit into a Bundle as a
     * serializable list and an integer list.
     */
    public static DeleteLocationsDialog newInstance(List<StorageLocation> locations) {
        DeleteLocationsDialog dialog = new DeleteLocationsDialog();
        Bundle args = new Bundle();
        ArrayList<com.velvatra.esfile.fileexplorer.StorageLocation> locationsList = new ArrayList<>();
        ArrayList<Integer> keysList = new ArrayList<>();

        for (StorageLocation location : locations) {
            locationsList.add(location.getType());
            keysList.add(location.getIndex());
        }

        args.putSerializable("locations", locationsList);
        args.putIntegerArrayList("keys", keysList);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();
        // The unchecked cast matches the ArrayList<com.velvatra.esfile.fileexplorer.StorageLocation> stored under "locations" by
        // newInstance.
        files = (List<com.velvatra.esfile.fileexplorer.StorageLocation>) getArguments().getSerializable("locations");
        keys = getArguments().getIntegerArrayList("keys");
    }

    @Override
    public Dialog createDialog() {
        // The count drives the plural message, for example 2 locations give the plural form for 2.
        int itemCount = files.size();
        String msg = getActivity().getResources()
                .getQuantityString(R.plurals.confirm_delete_items_plurals, itemCount, itemCount);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_delete);
        builder.setMessage(msg);
        // ConfirmOnceListener keeps a repeated OK click from starting a second removal task.
        builder.setPositiveButton(android.R.string.ok, new ConfirmOnceListener() {
            @Override
            public void onConfirm(DialogInterface dialogInterface, int which) {
                new DeleteLocationsTask().execute();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    // Main-thread handler for progress notifications
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Removes the accounts one by one on a background thread, with the progress dialog covering
     * the whole run.
     */
    private class DeleteLocationsTask extends BackgroundTask<Void, Void, Void> {

        private int deletedCount = 0;
        Context appContext;
        private ProgressDialog progressDialog;

        public DeleteLocationsTask() {
            super(TaskPriority.HIGH);
            // The application context is taken at construction, so removals do not hold on to the
            // activity during background work.
            appContext = getActivity().getApplicationContext();
            progressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show progress dialog
            progressDialog.setMessage(getString(R.string.deleting));
            progressDialog.setIndeterminate(true);
            progressDialog.show();

        }

        /**
         * Runs on the background thread but posts to the main-thread handler. The target fragment
         * is read when the post runs, so a target that is gone or not a ProgressListener is
         * skipped.
         */
        void notifyProgress(final com.velvatra.esfile.fileexplorer.StorageLocation location, final int key) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Object listener = getTargetFragment();
                    // Notify listener about progress
                    if (listener instanceof ProgressListener) {
                        ((ProgressListener) listener).onProgress(location, key);
                    }
                }
            });

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Relies on files and keys having the same length, as newInstance builds them.
            for (int i = 0; i < files.size(); i++) {
                com.velvatra.esfile.fileexplorer.StorageLocation location = files.get(i);
                int key = keys.get(i);
                CloudFileOps.get(appContext, location).removeAccount(key);
                notifyProgress(location, key);
                // Counts only locations whose removeAccount call returned.
                deletedCount++;
            }
            return null;
        }

        /**
         * Called on the main thread after the loop ends, so the total arrives after every per-item
         * progress post has been queued.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Dismiss progress dialog
            progressDialog.dismiss();

            // Notify the listener that deletion is complete
            Object listener = getTargetFragment();
            // onItemsDeleted receives the number of locations processed.
            if (listener instanceof ProgressListener) {
                ((ProgressListener) listener).onItemsDeleted(deletedCount);
            }
            // The base handler runs only after the progress dialog is dismissed and the listener
            // has been told.
            super.onPostExecute(result);
        }
    }


}
