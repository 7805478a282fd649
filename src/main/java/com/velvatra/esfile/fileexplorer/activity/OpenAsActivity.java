/*
 * Returns RESULT_OK with a SHOW_OPEN_AS flag set to true to its caller and finishes at once,
 * without showing any UI.
 */
package com.velvatra.esfile.fileexplorer.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OpenAsActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = new Intent();
    intent.putExtra("SHOW_OPEN_AS", true);
    setResult(RESULT_OK, intent);
    finish();
  }
}
