/*
 * Receives content-picking requests and hands each accepted one to the main screen along with the
 * calling app's package, then finishes without showing anything.
 */
package com.velvatra.esfile.fileexplorer.activity;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.esfile.fileexplorer.remote.FileIntents;

public class PickerActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Read before relaunching; it is null unless the caller started this activity for a
		// result.
		String callingPackage = getCallingPackage();
		String action = intent.getAction();

		if (Intent.ACTION_GET_CONTENT.equals(action)) {
			// GET_CONTENT, OPEN_DOCUMENT and PICK all take this same path, passing the original
			// intent unchanged.
			FileIntents.relaunchMainWithIntent(this, getIntent(), callingPackage);
		} else if (Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
			FileIntents.relaunchMainWithIntent(this, getIntent(), callingPackage);
		} else if (Intent.ACTION_PICK.equals(action)) {
			FileIntents.relaunchMainWithIntent(this, getIntent(), callingPackage);
		} else {
			RingtoneManager.ACTION_RINGTONE_PICKER.equals(intent.getAction());
		}

		// Finishes for every action, so no other action starts anything from here.
		finish();
	}
}
