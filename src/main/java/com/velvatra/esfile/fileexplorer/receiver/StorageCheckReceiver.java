/*
 * Warns when the main storage passes the user's fullness threshold. The receiver, woken by the
 * daily alarm, and both static entry points end in the location check. That check reads usage from
 * LocalManager, compares it with the threshold from UserPrefs and either cancels or posts a single
 * notification under a fixed id. Only the boolean overload sets the repeating alarm that
 * broadcasts back to this receiver.
 */
package com.velvatra.esfile.fileexplorer.receiver;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velvatra.esfile.fileexplorer.R;
import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.local.LocalManager;
import com.velvatra.esfile.fileexplorer.remote.FileIntents;
import com.velvatra.esfile.fileexplorer.remote.StorageLocation;
import com.velvatra.esfile.fileexplorer.user.UserPrefs;

/**
 * Checks once a day (and when asked) whether the main storage is fuller than the settings'
 * threshold, and then shows a notification that opens the storage analysis. Below the
 * threshold the notification is taken away.
 */
public class StorageCheckReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "storage_check";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        checkStorage(context, StorageLocation.MAIN_LOCATION);
    }

    /** Checks the main storage; with schedule, also sets the daily check (after boot). */
    public static void checkStorage(Context context, boolean schedule) {
        if (schedule) {
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarms != null) {
                // Request code 0 and the same explicit intent each time make a repeated call
                // replace the existing alarm instead of adding a second one.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                        new Intent(context, StorageCheckReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                // The first check comes a day after scheduling; RTC does not wake the device, and
                // the inexact repeat lets the system shift delivery.
                alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                        AlarmManager.INTERVAL_DAY, pi);
            }
        }
        checkStorage(context, StorageLocation.MAIN_LOCATION);
    }

    public static void checkStorage(Context context, StorageLocation location) {
        LocalManager manager = LocalManager.getInstance();
        if (context == null || location == null || manager == null) {
            return;
        }
        float usedPercent = manager.getUsagePercent(location);
        NotificationManagerCompat notifications = NotificationManagerCompat.from(context);
        // Only a value strictly below the threshold clears an earlier warning, and a value equal
        // to it notifies: with a threshold of 90, 89.9 cancels while 90.0 posts.
        if (usedPercent < UserPrefs.getStorageFullThreshold(context)) {
            notifications.cancel(NOTIFICATION_ID);
            return;
        }
        // Channels exist only from API 26; creating an existing one again is harmless, so this
        // runs on every posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.noti_storage_full), NotificationManager.IMPORTANCE_LOW));
        }
        PendingIntent open = PendingIntent.getActivity(context, 0,
                FileIntents.createAnalysisIntent(context, location), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_folder_full_s)
                .setContentTitle(context.getString(R.string.noti_storage_full))
                .setContentText(context.getString(R.string.storage_is_full, location.getLabel(context),
                        DisplayUtils.formatPercent(usedPercent)))
                .setContentIntent(open)
                .setAutoCancel(true);
        // The fixed id makes a new posting replace the previous one, and the cancel above removes
        // it.
        notifications.notify(NOTIFICATION_ID, builder.build());
    }
}
