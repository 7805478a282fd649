/*
 * Browses a Google Drive account, and every connection attempt waits on the accounts permission.
 * The permission is requested when the activity is created and again whenever the fragment is
 * shown. connectRemote does nothing until permissionChecked is set, which happens at once when
 * checks are off or the permission is held, or after a grant through showAccountAfterDelay. A
 * failed connection whose result is an Intent or an AuthResult starts an authorization or
 * account-picker activity, and onActivityResult then reconnects or ends the attempt; any other
 * failure shows a toast and closes the fragment.
 */
package com.velvatra.esfile.fileexplorer.browser;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.Analytics.EventBuilder;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.activity.MainActivity;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.remote.GoogleDriveSession;
import com.velvatra.esfile.fileexplorer.remote.GoogleDriveSession.AuthResult;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.velvatra.esfile.fileexplorer.async.PermissionUtil;
import com.google.android.material.snackbar.Snackbar;

// Request codes: 11 authorization, 12 account picker, 22 accounts permission, 33 app settings
public class GoogleDriveBrowseFragment extends FileListFragment {

	@Override
	public StorageLocation getLocation(){
		return StorageLocation.GOOGLEDRIVE;
	}

	@Override
	protected String getHeaderTitle(){
		Context context = getAppContext();
		return GoogleDriveSession.getStore(context).getAccount(getLayoutId()).getName();
	}
	
	/**
	 * Stays false until the permission is known to be held or checks are disabled; nothing here
	 * sets it back to false.
	 */
	private boolean permissionChecked;
	/**
	 * Counts account_permission events sent; each event reports the value before incrementing, so
	 * the first carries 0.
	 */
	private int permissionDenyCount;
	/**
	 * The snackbar currently shown, kept so that hiding or detaching the fragment can dismiss it.
	 */
	private Snackbar permissionSnackbar;
	/**
	 * Set when openAccount() runs while getActivity() is null. onAttach then navigates and clears it.
	 */
	boolean pendingOpen = false;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructed
	 * the fragment.
	 */
	private Handler handler = new Handler();
	
	private void requestAccountPermission(){
		// When checks are off or the permission is already held, connecting is unblocked with no
		// prompt; otherwise the request is made with code 22 and answered in
		// onRequestPermissionsResult.
		if(!AppSettings.isPermissionCheckEnabled() || PermissionUtil.hasAccountsPermission(getAppContext())) {
			permissionChecked = true;
		} else
			PermissionUtil.requestAccountsPermission(this, 22);
	}

	/**
	 * The permission was just granted. Connecting is unblocked and attempted 3000 ms later; the
	 * runnable checks isAdded() again because state can differ after the delay.
	 */
	private void showAccountAfterDelay(){
		permissionChecked = true;
		if(isAdded()) {
			setRefreshing(true);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!isAdded()) return;
				connectRemote();
			}
		}, 3000L);
	}

	/**
	 * With accountPicker false the click asks for the permission again under code 22; with true it
	 * opens the app settings screen, whose return is handled under code 33.
	 */
	private void showPermissionSnackbar(final boolean accountPicker){
		permissionSnackbar = PermissionUtil.showSnackbar(
				getActivity().findViewById(android.R.id.content), R.string.request_account_permissions, new ClickListener() {
					@Override
					public void onSingleClick(View view) {
						if(!accountPicker)
							PermissionUtil.requestAccountsPermission(GoogleDriveBrowseFragment.this, 22);
						else
							PermissionUtil.openAppSettings(GoogleDriveBrowseFragment.this, 33);
					}
				});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		requestAccountPermission();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// On a successful authorization the state is reset to NOT_CONNECTED before connecting
		// again; otherwise the connecting view is hidden and the attempt ends with no message.
		if(requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				setConnectionState(ConnectionState.NOT_CONNECTED);
				connectRemote();
			} else {
				hideConnecting();
				finishConnect(false, null);
			}
		} else if(requestCode == 12) {
			// returns here once the user selects an account
			if(resultCode == Activity.RESULT_OK && data!=null && data.getExtras()!=null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if(accountName!=null) {
					// The chosen account is saved for this layout id before reconnecting.
					GoogleDriveSession.getStore(getAppContext()).setAccount(getLayoutId(), accountName);
					setConnectionState(ConnectionState.NOT_CONNECTED);
					connectRemote();
				} else {
					String msg=getAppContext().getString(R.string.could_not_access_account);
					hideConnecting();
					finishConnect(false, msg);
				}
			} else {
				// A cancelled picker, missing extras or a null account name all end the attempt
				// with the same could_not_access_account message.
				String msg=getAppContext().getString(R.string.could_not_access_account);
				hideConnecting();
				finishConnect(false, msg);
			}
		} else if(requestCode==33){
			// On return from app settings the permission is checked again, because the user may or
			// may not have granted it there.
			String result;
			if(PermissionUtil.hasAccountsPermission(getAppContext())) {
				showAccountAfterDelay();
				result = "details_granted";
			} else {
				showPermissionSnackbar(true);
				result="details_denied";
			}
			EventBuilder b = Analytics.getInstance().newEvent("permission", "account_permission_app_details");
			b.addParam("result", result);
			b.send();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The flag is cleared before navigating, so one deferred openAccount leads to one
		// updateLocation.
		if(pendingOpen) {
			pendingOpen = false;
			((MainActivity) activity).updateLocation(getLocation(), getLayoutId());
		}
	}

	public void openAccount() {
		// The path bar title is set at once, even when navigation has to wait until attach.
		pathBar.setRootTitle(getHeaderTitle());
		if(getActivity()!=null)
			((MainActivity) getActivity()).updateLocation(getLocation(), getLayoutId());
		else
			pendingOpen = true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(permissionSnackbar!=null) {
			permissionSnackbar.dismiss();
			permissionSnackbar=null;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			requestAccountPermission();
		} else {
			if(permissionSnackbar!=null) {
				permissionSnackbar.dismiss();
				permissionSnackbar = null;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode==22) {
			String result=null;
			// The three outcomes store permission states 1 for granted, 2 for denied with
			// rationale and 3 for blocked.
			if (PermissionUtil.allGranted(grantResults)) {
				UserPrefs.setPermissionState(getContext(), 1);
				showAccountAfterDelay();
				result="granted";
			} else if (PermissionUtil.shouldShowRationale(this)) {
				UserPrefs.setPermissionState(getContext(), 2);
				showPermissionSnackbar(false);
				result="denied";
			} else {
				//getting permission blocked
				if(UserPrefs.getPermissionState(getContext())!=3) {
					UserPrefs.setPermissionState(getContext(), 3);
					result = "blocked";
				}
				showPermissionSnackbar(true);
			}

			// After the first blocked answer the stored state is already 3, so result stays null
			// and no event is sent, though the snackbar still shows; the count advances only when
			// an event goes out.
			if(result!=null) {
				EventBuilder b = Analytics.getInstance().newEvent("permission", "account_permission");
				b.addParam("result", result);
				b.addParam("count", permissionDenyCount++);
				b.send();
			}
		}
	}

	@Override
	protected void connectRemote() {
		// Every connect path here, including activity results and the delayed runnable, goes
		// through this check.
		if(permissionChecked)
			super.connectRemote();
	}

	@Override
	protected void onStateChanged(boolean connected, Object result) {
		if(!isAdded()) return;
		String event_result=null;
		if(connected) {
			restoreListing();
			event_result="success";
		} else {
			// An Intent result is started as the authorization activity under code 11, with the
			// state set to CONNECTING; this path sends no connect_cloud event.
			if(result instanceof Intent) {
				try {
					//returns via onActivityResult
					setConnectionState(ConnectionState.CONNECTING);
					startActivityForResult((Intent) result, 11);
				} catch (ActivityNotFoundException a) {
					Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
					finishSelf("on_connect_result");
					event_result="failure";
				}
			} else if (result instanceof AuthResult) {
				try {
					AuthResult auth = ((AuthResult)result);
					setConnectionState(ConnectionState.CONNECTING);
					Intent accountPickerIntent = GoogleDriveSession.getStore(getAppContext()).createAccountIntent(auth.accountName);
					startActivityForResult(accountPickerIntent, 12);
				} catch (ActivityNotFoundException a) {
					Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
					finishSelf("on_connect_result");
					event_result = "failure";
				}
			} else {
				String msg;
				// A String result is shown as is; a Throwable adds its message only when the
				// error-details preference is on.
				if(result instanceof String) {
					msg = (String)result;
				} else if(result instanceof Throwable && UserPrefs.showErrorDetails(getAppContext())) {
					Throwable t = (Throwable)result;
					msg = getString(R.string.msg_connection_failed, StorageLocation.GOOGLEDRIVE) + " : " + t.getMessage();
				} else {
					msg = getString(R.string.msg_connection_failed, StorageLocation.GOOGLEDRIVE);
				}
				
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				finishSelf("on_connect_result");
				event_result="failure";
			}
		}

		// event_result stays null while an authorization or picker activity is being started, so
		// only outcomes reached here without starting an activity are logged.
		if(event_result!=null) {
			EventBuilder b = Analytics.getInstance().newEvent("network", "connect_cloud");
			b.addParam("loc", getLocation().getName());
			b.addParam("result", event_result);
			b.send();
		}
	}
}
