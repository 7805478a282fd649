/*
 * Shows DevSettingsFragment as the whole content of the window, titled with the debug string,
 * using the platform fragment manager rather than the support one.
 */
package com.velvatra.esfile.fileexplorer.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.user.DevSettingsFragment;

public class DevSettingsActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.debug);

    FragmentManager fragmentManager = getFragmentManager();
    DevSettingsFragment pref = new DevSettingsFragment();
    FragmentTransaction xac = fragmentManager.beginTransaction();
    // android.R.id.content is the window's root content view, so no layout is needed; this
    // replaces the fragment on every creation, including recreation.
    xac.replace(android.R.id.content, pref);
    xac.commit();
  }
}
