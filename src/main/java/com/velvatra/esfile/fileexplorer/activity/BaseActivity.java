package com.velvatra.esfile.fileexplorer.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.esfile.fileexplorer.async.UiUtils;

/**
 * Base of the app's own screens: the app theme is applied before the content is created.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UiUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
    }
}
