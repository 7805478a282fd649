/*
 * Prompts for the name of a new file or folder and keeps the dialog open until a name passes every
 * check. While the user types, afterTextChanged gives live feedback. The OK button and the
 * keyboard's Done or Enter key both route to submit, which trims the name and rejects empty names
 * or invalid characters. It then asks the NameValidator given to newInstance. Only a validator
 * that returns true dismisses the dialog and sets confirmed, after which any further submit does
 * nothing.
 */
package com.velvatra.esfile.fileexplorer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.listener.ClickListener;
import com.velvatra.esfile.fileexplorer.remote.PathUtils;
import com.google.android.material.textfield.TextInputLayout;

public class NewFileDialog extends BaseDialogFragment
{

	private boolean directory;

	private NameValidator callback;
	private TextInputLayout inputLayout;
	EditText nameField;
	/**
	 * Once true, submit returns at once, so another tap after a successful validation cannot call
	 * the validator a second time.
	 */
	boolean confirmed = false;
	private String emptyNameError;

	public interface NameValidator
	{

		/** Validates the name of the new file */
		boolean validate(String name);
	}

	public static NewFileDialog newInstance(boolean folder, NameValidator callback)
	{
		NewFileDialog dialog = new NewFileDialog();
		Bundle args = new Bundle();
		args.putBoolean("isDirectory", folder);
		dialog.setArguments(args);
		dialog.setCallback(callback);

		return dialog;
	}

	@Override
	public void loadArguments() {
		super.loadArguments();

		// The flag only picks the title and the empty-name message; the same input checks run for
		// files and folders.
		directory = getArguments().getBoolean("isDirectory");
		if (directory) {
			emptyNameError = getString(R.string.folder_name_cannot_be_empty);
		} else {
			emptyNameError = getString(R.string.file_name_cannot_be_empty);
		}
	}

	private void submit()
	{
		if (confirmed)
			return;

		// The name is trimmed here but not in afterTextChanged, so "  " clears the live error yet
		// is rejected here as empty.
		String name = nameField.getText().toString().trim();
		if (TextUtils.isEmpty(name))
		{
			inputLayout.setError(emptyNameError);
			return;
		}

		if (PathUtils.hasInvalidChars(name)) {
			inputLayout.setError(getString(R.string.contains_special_characters));
			return;
		}

		// With no callback, a name that passes both checks neither dismisses the dialog nor shows
		// an error.
		if (callback != null)
		{
			confirmed = callback.validate(name);
			if (confirmed != true)
			{
				inputLayout.setError(getString(R.string.msg_file_exists));
			}
			else
			{
				dismissAllowingStateLoss();
			}
		}
	}

	@Override
	public Dialog createDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(directory ? R.string.dialog_title_new_folder
				: R.string.dialog_title_new_file);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View container = inflater.inflate(R.layout.dialog_filename_input, null, false);

		inputLayout = (TextInputLayout) container.findViewById(R.id.filename_layout);

		nameField = (EditText) container.findViewById(R.id.file_name);
		nameField.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if(TextUtils.isEmpty(s.toString()))
				{
					inputLayout.setError(emptyNameError);
				}
				else if (PathUtils.hasInvalidChars(s.toString())) {
					inputLayout.setError(getString(R.string.contains_special_characters));
				} else
				{
					inputLayout.setError(null);
					inputLayout.setErrorEnabled(false);
				}
			}
		});

		nameField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Support hard keyboards
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE)
				{
					// A hardware key press arrives as a down event and an up event. The up event
					// is consumed without submitting, so one press submits only once.
					if (event != null && event.getAction() == KeyEvent.ACTION_UP)
						return true;

					// Reached for Enter from a hardware keyboard or for the soft keyboard's Done
					// action, since && binds tighter than || in the condition above.
					submit();
					return true;
				}

				return false;
			}
		});

		try
		{
			nameField.requestFocus();
		}
		catch (RuntimeException ignored)
		{
			// Focus request failures are ignored
		}

		builder.setView(container);
		builder.setNegativeButton(android.R.string.cancel, null);
		// No listener is given here; the real one is attached in onShow, because a builder
		// listener would close the dialog even when submit rejects the name.
		builder.setPositiveButton(android.R.string.ok, null);

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		// Opens the soft keyboard together with the dialog and pans the window so the name field
		// stays visible.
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
		return dialog;
	}

	public void setCallback(NameValidator callback)
	{
		this.callback = callback;
	}
}
