/*
 * Hosts the settings screen. It sets up a toolbar whose up arrow finishes the activity, tints the
 * window black in night mode where tinting is supported, and places a SettingsFragment in the
 * container.
 */
package com.velvatra.esfile.fileexplorer.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.velvatra.esfile.fileexplorer.Analytics;
import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.UiUtils;
import com.velvatra.esfile.fileexplorer.browser.SettingsFragment;
import com.velvatra.esfile.fileexplorer.storage.AppSettings;
import com.velvatra.esfile.fileexplorer.storage.TintUtils;

public class SettingsActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_fragment);

        // The black window tint applies only when both conditions hold; otherwise the theme's
        // window color stays.
        if (AppSettings.isWindowTintSupported() && UiUtils.isNightModeOn(this)) {
            TintUtils.setWindowColor(getWindow(), Color.BLACK);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.menu_settings);
        ab.setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only when the container is empty; otherwise the screen would hold two copies.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, new SettingsFragment());
            ft.commit();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logs the screen as "SettingsActivity" on every start, including returns from the
        // background.
        Analytics.getInstance().logScreen(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
