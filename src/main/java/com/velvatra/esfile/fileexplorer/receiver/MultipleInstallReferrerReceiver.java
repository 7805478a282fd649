/*
 * Takes broadcasts and does nothing with them: onReceive has an empty body, so nothing is read or
 * changed.
 */
package com.velvatra.esfile.fileexplorer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MultipleInstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
