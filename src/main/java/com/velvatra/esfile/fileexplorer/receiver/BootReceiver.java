/*
 * Runs StorageCheckReceiver.checkStorage with its flag set to true on each broadcast this receiver
 * gets.
 */
package com.velvatra.esfile.fileexplorer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        StorageCheckReceiver.checkStorage(context, true);
    }
}
