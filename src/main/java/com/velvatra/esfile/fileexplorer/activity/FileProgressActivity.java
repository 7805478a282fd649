/*
 * Lists the file operations held by CommandService and lets the user open one. The activity binds
 * to the service in onCreate. Once the connection arrives, it attaches itself as the host and
 * builds the adapter over the service's operations list. refreshAdapter and updateItemProgress
 * move their work onto the UI thread, so they may be called from any thread. onDestroy detaches
 * and unbinds.
 */
package com.velvatra.esfile.fileexplorer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.task.FileOperation;
import com.velvatra.esfile.fileexplorer.service.CommandService;
import com.velvatra.esfile.fileexplorer.listener.ItemClickListener;
import com.velvatra.esfile.fileexplorer.widget.FileProgressAdapter;

public class FileProgressActivity extends AppCompatActivity implements ActivityHost {
	private Toolbar toolbar;

	private FileProgressAdapter adapter;
	private ListView listView;
	private TextView emptyView;

	/**
	 * Tracks whether bindService has been called, so unbindCommandService unbinds at most once;
	 * unbinding a connection that was never bound throws.
	 */
	private boolean bound;
	private CommandService commandService;
	/**
	 * The adapter is created only in this callback, so it is null until the service connects.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			CommandService.LocalBinder binder = (CommandService.LocalBinder) iBinder;
			commandService = binder.getService();
			commandService.attach(FileProgressActivity.this);

			adapter = new FileProgressAdapter(FileProgressActivity.this, commandService.getOperations());
			listView.setAdapter(adapter);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes openItem and onResume skip the service until it
			// reconnects; the adapter and its list stay as they are.
			commandService = null;
		}
	};

	private void bindCommandService() {
		bound = true;
		Intent i = new Intent(this, CommandService.class);
		bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void openItem(int position) {
		if (commandService == null) {
			return;
		}
		// Ignores stale positions, e.g. with three operations, position 3 or -1 returns without
		// acting.
		if (position < 0 || position >= commandService.getOperations().size()) {
			return;
		}

		FileOperation operation = commandService.getOperations().get(position);

		commandService.handleOperationClick(this, operation, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_progress);
		// The screen stays on while this window is shown, so progress keeps updating without the
		// device sleeping.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		listView = (ListView) findViewById(R.id.file_progress_lv_list);
		emptyView = (TextView) findViewById(R.id.file_progress_tv_empty);
		// The empty text shows whenever the list has no adapter or the adapter has zero rows,
		// which includes the time before the service connects.
		listView.setEmptyView(emptyView);

		listView.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
				openItem(position);
			}
		});

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Binding is asynchronous; the list fills in later, in onServiceConnected.
		bindCommandService();
	}

	@Override
	protected void onDestroy() {
		// Detaches and unbinds before the superclass tears the activity down.
		unbindCommandService();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume the connection callback may not have run yet, so refresh is skipped
		// until the service is set.
		if (commandService != null) {
			commandService.refresh();
		}
	}

	public void unbindCommandService() {
		if (bound) {
			bound = false;
			if (commandService != null) {
				// Detach happens while the reference is still valid, before the connection is
				// released.
				commandService.detach(this);
			}
			unbindService(serviceConnection);
		}
	}

	public void refreshAdapter() {
		// runOnUiThread runs at once on the UI thread and otherwise posts, so callers on worker
		// threads are handled too.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void updateItemProgress(final FileOperation operation, final int position, boolean operationChanged) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only rows currently on screen have a view to update
				int relativePosition = position - listView.getFirstVisiblePosition();
				// Converts the adapter position to a child index among the rows on screen, e.g.
				// first visible 5 and position 7 give child 2; rows scrolled away give null and
				// are skipped.
				View view = listView.getChildAt(relativePosition);
				if (view == null) {
					return;
				}

				// The row view carries its view holder as its tag, so the visible row is rebound
				// in place without rebuilding the list.
				FileProgressAdapter.ProgressViewHolder holder = (FileProgressAdapter.ProgressViewHolder) view.getTag();

				holder.bind(operation, position);
			}
		});
	}

	@Override
	public boolean isReady() {
		// Returns false once the activity's state is saved, after which fragment transactions can
		// no longer be committed normally.
		return !getSupportFragmentManager().isStateSaved();
	}

	@Override
	public AppCompatActivity getActivity() {
		return this;
	}
}
