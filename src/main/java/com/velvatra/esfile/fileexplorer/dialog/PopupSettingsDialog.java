/*
 * Shows a cancelable popup that hosts a SelectionSettingsFragment for the location of the file
 * fragment that opened it. newInstance records that fragment as the target and copies its location
 * and layout id into the arguments, and setupContent forwards both to the child fragment. refresh
 * lets the settings invalidate the parent's action mode, and the popup dismisses itself whenever
 * it is paused.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.StorageLocation;
import com.velvatra.esfile.fileexplorer.browser.BaseFileFragment;
import com.velvatra.esfile.fileexplorer.browser.SelectionSettingsFragment;

public class PopupSettingsDialog extends BaseDialogFragment implements Refreshable
{

	public static PopupSettingsDialog newInstance(BaseFileFragment parent)
	{
		PopupSettingsDialog f = new PopupSettingsDialog();

		Bundle args = new Bundle();
		args.putSerializable("location", parent.getLocation());
		// The layout id is stored under "locationKey" and read back under that name in
		// setupContent.
		args.putInt("locationKey", parent.getLayoutId());
		f.setTargetFragment(parent, 0);
		f.setArguments(args);
		return f;
	}

	@Override
	public void refresh() {
		Fragment targetFragment = getTargetFragment();
		if( targetFragment instanceof BaseFileFragment) {
			((BaseFileFragment)targetFragment).invalidateActionMode();
		}
	}

	@Override
	public void setupContent()
	{
		Fragment f = new SelectionSettingsFragment();
		Bundle args = new Bundle();
		StorageLocation location = (StorageLocation) getArguments().getSerializable("location");
		args.putSerializable("location", location);
		args.putInt("locationKey", getArguments().getInt("locationKey"));
		f.setArguments(args);

		// The child fragment manager is used so the settings fragment belongs to this popup rather
		// than to the activity.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.content, f);
		ft.commit();
	}

	@Override
	public Dialog createDialog()
	{
		Dialog dialog = new AppCompatDialog(getContext());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		return dialog;
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		View view = inflater.inflate(R.layout.fragment_popup_settings, container, false);
		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The popup is closed at this lifecycle step
		dismissAllowingStateLoss();
	}
}
