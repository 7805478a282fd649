package com.velvatra.esfile.fileexplorer.activity;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.storage.DeviceCapabilities;

/**
 * Shows no UI of its own. It opens the main screen or does nothing, and finishes either way.
 * 300000 ms of elapsedRealtime is five minutes since boot, counting sleep.
 */
public class UsbAttachActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only open the main screen when not suppressed and at least five minutes after boot
        if (DeviceCapabilities.isUsbLaunchSuppressed() || SystemClock.elapsedRealtime() < 300000) {
            finish();
        } else {
            FileIntents.startMainActivity(this);
            finish();
        }
    }

}
