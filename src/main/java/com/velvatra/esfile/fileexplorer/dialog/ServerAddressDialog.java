/*
 * Asks for the address of a NextCloud or OwnCloud server and checks it before reporting it to the
 * host activity. submit validates the typed text as a web URL, strips one trailing slash, and
 * starts a ConnectTask unless one is already running. The task disables OK while the
 * service-specific status check runs in the background, then re-enables the button. On success it
 * passes the service and address to the activity's ServerListener and closes the dialog; otherwise
 * it shows a network or address error inside the dialog.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.async.AssertHelper;
import com.velvatra.esfile.fileexplorer.async.BackgroundTask;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.remote.NextCloudFileHelper;
import com.velvatra.esfile.fileexplorer.remote.OwnCloudFileSystem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerAddressDialog extends BaseDialogFragment
{
	/**
	 * Outcome of a server check: SUCCESS closes the dialog, while NETWORK_ERROR and ERROR each
	 * show their own message.
	 */
	public static enum ConnectResult {
		SUCCESS,
		NETWORK_ERROR,
		ERROR
	}

	public interface ServerListener
	{
		void onServerAdded(StorageLocation service, String address);
	}

	private StorageLocation serviceType;
	private EditText addressField;
	private TextView errorView;
	/**
	 * Kept so submit can tell whether a check is still in flight.
	 */
	private ConnectTask connectTask;

	private ServerListener listener;

	public static ServerAddressDialog newInstance(StorageLocation serviceType)
	{
		ServerAddressDialog f = new ServerAddressDialog();

		Bundle args = new Bundle();
		args.putSerializable("location", serviceType);
		f.setArguments(args);

		return f;
	}

	class ConnectTask extends BackgroundTask<Void, Void, ConnectResult> {
		String address;
		Button okButton;

		ConnectTask(String httpURL)
		{
			super(TaskPriority.NORMAL);

			this.address = httpURL;

			// The OK button is looked up when the task is built. When there is no dialog it stays
			// null, and both the disable and the re-enable steps are skipped.
			if(getDialog() != null) {
				final AlertDialog dialog = (AlertDialog) getDialog();
				okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (okButton != null)
			{
				okButton.setEnabled(false);
			}
		}

		@Override
		protected ConnectResult doInBackground(Void... params)
		{
			// Dispatches on the service type read from the arguments; any other type reaches the
			// ERROR return below.
			if (serviceType == StorageLocation.NEXTCLOUD)
			{
				return NextCloudFileHelper.checkServerStatus(address, true);
			}
			else if(serviceType == StorageLocation.OWNCLOUD)
			{
				return OwnCloudFileSystem.getErrorStatus(address, true);
			}
			else {
				AssertHelper.fail();
			}

			return ConnectResult.ERROR;
		}

		@Override
		protected void onPostExecute(ConnectResult connectResult)
		{
			// When getActivity() is null the result is dropped and the button is not re-enabled.
			if(getActivity() == null) {
				return;
			}

			if (okButton != null)
			{
				okButton.setEnabled(true);
			}

			if (connectResult == ConnectResult.SUCCESS)
			{
				if (listener != null)
				{
					listener.onServerAdded(serviceType, address);
				}

				dismissAllowingStateLoss();
			}
			else {
				if(connectResult == ConnectResult.NETWORK_ERROR) {
					errorView.setText(R.string.error_network);
				}
				else
				{
					errorView.setText(R.string.error_invalid_address);
				}
			}

		}
	}

	void submit() {
		if(getActivity() == null) {
			return;
		}

		// The keyboard is hidden before validation, so it closes on every OK tap, including taps
		// whose input is rejected.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(addressField.getWindowToken(), 0);

		final String httpURL = addressField.getText().toString().trim();
		if (TextUtils.isEmpty(httpURL))
		{
			errorView.setText(R.string.error_invalid_address);
			return;
		}

		// Patterns.WEB_URL must match the whole string, so "files.example.org" passes but "files
		// example" fails.
		if (!isValidUrl(httpURL))
		{
			errorView.setText(R.string.error_invalid_address);
			return;
		}

		String address = httpURL;
		if (address.endsWith("/"))
		{
			address = address.substring(0, address.length() - 1);
		}

		// Taps made while a check is running are ignored rather than queued.
		if(!BackgroundTask.isRunning(connectTask)) {
			connectTask = new ConnectTask(address);
			connectTask.execute();
		}
	}

	private boolean isValidUrl(String url)
	{
		Pattern p = Patterns.WEB_URL;
		Matcher m = p.matcher(url);
		return m.matches();
	}

	@Override
	public void loadArguments() {
		super.loadArguments();

		serviceType = (StorageLocation) getArguments().getSerializable("location");

		// The listener is taken only from the host and only here. Without it, success just calls
		// dismissAllowingStateLoss().
		if (getActivity() instanceof ServerListener)
		{
			listener = (ServerListener) getActivity();
		}
	}

	@Override
	public Dialog createDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		LinearLayout addressLayout = (LinearLayout) layoutInflater.inflate(R.layout.dialog_server_address, null);

		addressField = (EditText) addressLayout.findViewById(R.id.address);
		addressField.requestFocus();
		errorView = (TextView) addressLayout.findViewById(R.id.error_message);

		// The title stays empty when the type is neither of the two cloud services.
		String title = "";
		if (serviceType == StorageLocation.NEXTCLOUD)
		{
			title = serviceType.getLabel(getContext());
		}
		else if (serviceType == StorageLocation.OWNCLOUD) {
			title = serviceType.getLabel(getContext());
		} else
		{
			AssertHelper.fail();
		}

		builder.setView(addressLayout);
		builder.setTitle(title);
		// Left without a listener; the click handler is attached in onShow so a failed check keeps
		// the dialog open.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickListener()
				{
					@Override
					public void onSingleClick(View v)
					{
						submit();
					}
				});
			}
		});

		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}
}
