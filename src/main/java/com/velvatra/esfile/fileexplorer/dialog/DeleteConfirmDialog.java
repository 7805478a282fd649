/*
 * Asks the user to confirm removing a set of storage accounts and, on OK, removes them off the
 * main thread while an indeterminate progress dialog is shown. The factory splits each remote
 * location into a storage type and an index, which are stored as two parallel argument lists that
 * loadArguments restores. The background task walks both lists by position and calls removeAccount
 * for each pair. After each item it posts a progress callback to the target fragment on the main
 * thread, and when the loop ends it reports the total once the progress dialog is dismissed.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.listener.ProgressListener;
import com.velvatra.esfile.fileexplorer.remote.CloudFileOps;

import java.util.ArrayList;
import java.util.List;

public class DeleteConfirmDialog extends BaseDialogFragment
{
	/**
	 * Parallel to keys: entry i of each list describes the same account, so both lists must keep
	 * the same length and order.
	 */
	private List<StorageLocation> locations;
	private List<Integer> keys;

	/**
	 * Bound to the main looper so progress callbacks made from the worker thread reach the target
	 * fragment on the UI thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public static DeleteConfirmDialog newInstance(List<com.velvatra.esfile.fileexplorer.remote.StorageLocation> locations)
	{
		DeleteConfirmDialog f = new DeleteConfirmDialog();

		Bundle args = new Bundle();

		ArrayList<StorageLocation> file_locations = new ArrayList<>();
		ArrayList<Integer> keys= new ArrayList<>();
		for(com.velvatra.esfile.fileexplorer.remote.StorageLocation location : locations) {
			file_locations.add(location.getType());
			keys.add(location.getIndex());
		}

		args.putSerializable("locations", file_locations);
		args.putIntegerArrayList("keys", keys);
		f.setArguments(args);

		return f;
	}

	private class DeleteTask extends BackgroundTask< Void, Void, Void>
	{
		/**
		 * Counts the iterations whose removeAccount call returned; with three locations that all
		 * return, it ends at 3 and is passed to onItemsDeleted.
		 */
		private int deletedCount = 0;

		private Context appContext;
		private ProgressDialog progressDialog;

		public DeleteTask() {
			super(TaskPriority.HIGH);
			appContext = getActivity().getApplicationContext();
			progressDialog = new ProgressDialog(getActivity());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.setMessage(getString(R.string.deleting));
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		void notifyProgress(final StorageLocation location, final int key) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if( getTargetFragment() instanceof  ProgressListener) {
						((ProgressListener)getTargetFragment()).onProgress(location, key);
					}
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params)
		{

			for(int i = 0; i < locations.size(); i++)
			{
				StorageLocation location = locations.get(i);
				int key = keys.get(i);

				CloudFileOps.get(appContext, location).removeAccount(key);

				// Posted through mainHandler rather than called directly, because this runs on the
				// worker thread and the listener is a fragment.
				notifyProgress(location, key);

				deletedCount++;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			progressDialog.dismiss();
			if( getTargetFragment() instanceof ProgressListener) {
				((ProgressListener)getTargetFragment()).onItemsDeleted(deletedCount);
			}

			super.onPostExecute(aVoid);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void loadArguments() {
		super.loadArguments();
		locations = (List<StorageLocation>) getArguments().getSerializable("locations");
		keys = getArguments().getIntegerArrayList("keys");
	}

	@Override
	public Dialog createDialog()
	{
		// Relies on loadArguments having filled locations. The count both picks the plural form
		// and fills its placeholder, so 1 and 5 give differently worded messages.
		int count = locations.size();

		Resources resources = getActivity().getResources();
		String msg = resources.getQuantityString(R.plurals.confirm_delete_items_plurals, count, count);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_delete);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new ConfirmOnceListener()
		{
			@Override
			public void onConfirm(DialogInterface dialog, int which)
			{
				new DeleteTask().execute();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}
}
