/*
 * Acts as a trampoline: for two accepted actions it starts the main screen via FileIntents with
 * the incoming data and extras, then it always finishes.
 */
package com.velvatra.esfile.fileexplorer.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.esfile.fileexplorer.remote.FileIntents;

public class LaunchActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    String action = intent.getAction();
    if ("com.example.android.uamp.open_ui".equals(action) || Intent.ACTION_VIEW.equals(action)) {
      intent = FileIntents.createMainIntent(this, action, intent.getData());
      // Copies the incoming intent's extras onto the new intent, so the main screen gets them
      // along with the action and data.
      intent.putExtras(getIntent());
      startActivity(intent);
    }
    // Finishes even when no action matched, so this activity never stays on screen.
    finish();
  }
}
