/*
 * Hosts the default-apps settings screen: it sets up the toolbar with a title and a back arrow
 * that closes the activity, places a DefaultAppsFragment in the fragment container, and logs a
 * screen view each time the activity becomes visible.
 */
package com.velvatra.esfile.fileexplorer.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.browser.DefaultAppsFragment;

public class DefaultsSettingsActivity extends AppCompatActivity {

	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_fragment);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// getSupportActionBar() is non-null here because setSupportActionBar ran just before;
		// moving these calls above it would fail.
		getSupportActionBar().setTitle(R.string.settings_default_apps);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Add the fragment only once; on recreation the fragment manager restores it
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, new DefaultAppsFragment());
			transaction.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, not only on first creation, so returning to this screen logs it
		// again.
		Analytics.getInstance().logScreen(getClass().getSimpleName());
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
