/*
 * Brings the app's notification channels in line with an array of ChannelSpec values. syncChannels
 * first deletes each existing channel whose id is not in the array, keeping "miscellaneous". It
 * then creates each listed channel that is missing or whose name, description or importance
 * differs from its spec. The list read during deletion is reused for that comparison; if reading
 * it failed, the list stays null and every spec is created again.
 */
package com.velvatra.esfile.fileexplorer.cache;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.List;
import java.util.Objects;

public class NotificationChannelHelper {

    /**
     * id must be non-null because findChannel calls equals on it. A null description or
     * vibrationPattern and a lightColor of 0 are skipped when the channel is built.
     */
    public static class ChannelSpec {
        public String id;
        public String name;
        public String description;
        public int importance;

        public boolean enableLights;
        public int lightColor;
        public boolean enableVibration;
        public long[] vibrationPattern;
        public boolean playSound;
        public boolean showBadge;
    }

    /**
     * Only description, name and importance are compared, so a change to lights, vibration, sound
     * or badge alone does not cause re-creation. Objects.equals treats two nulls as equal.
     */
    private static boolean isChannelChanged(NotificationChannel current, ChannelSpec spec) {
        if (!Objects.equals(spec.description, current.getDescription())) {
            return true;
        }
        if (!Objects.equals(spec.name, current.getName())) {
            return true;
        }
        if (spec.importance != current.getImportance()) {
            return true;
        }

        return false;
    }

    private static void createChannel(NotificationManager manager, ChannelSpec spec) {
        NotificationChannel channel = new NotificationChannel(
                spec.id,
                spec.name,
                spec.importance);

        if (spec.description != null) {
            channel.setDescription(spec.description);
        }

        channel.enableLights(spec.enableLights);
        if (spec.lightColor != 0) {
            channel.setLightColor(spec.lightColor);
        }
        channel.enableVibration(spec.enableVibration);
        if (spec.vibrationPattern != null) {
            channel.setVibrationPattern(spec.vibrationPattern);
        }
        // With playSound false the channel's sound is set to null; otherwise it is left unchanged.
        if(!spec.playSound) {
            channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
        }
        channel.setShowBadge(spec.showBadge);

        // Also called for ids that already exist, to apply a changed spec to them.
        manager.createNotificationChannel(channel);
    }

    /**
     * Returns null for a null list or when no id matches, and syncChannels treats both as a
     * channel to create.
     */
    private static NotificationChannel findChannel(List<NotificationChannel> currentChannels, String channelId) {
        if (currentChannels == null) {
            return null;
        }

        for (NotificationChannel channel: currentChannels) {
            if (channelId.equals(channel.getId())) {
                return channel;
            }
        }
        return null;
    }

    /**
     * A null spec array matches no id.
     */
    private static boolean containsChannelId(ChannelSpec[] registeredChannels, String channelId) {
        if (registeredChannels == null) {
            return false;
        }

        for (ChannelSpec channel: registeredChannels) {
            if (channelId.equals(channel.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * registeredChannels must not be null, since the create loop iterates it directly. Does
     * nothing when the notification service is unavailable.
     */
    public static void syncChannels(Context context, ChannelSpec[] registeredChannels) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        List<NotificationChannel> currentChannels = null;

        // DELETE CHANNELS NOT IN REGISTERED CHANNEL LIST
        try {
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            if (channels != null) {
                for (NotificationChannel channel : channels) {
                    String channelId = channel.getId();
                    if (!containsChannelId(registeredChannels, channelId)) {
                        // Null ids and the "miscellaneous" channel are never deleted, even when
                        // they are not registered.
                        if (channelId != null && !"miscellaneous".equals(channelId)) {
                            notificationManager.deleteNotificationChannel(channelId);
                        }
                    }
                }
            }
            // Assigned only after the delete loop finishes, so an exception leaves currentChannels
            // null.
            currentChannels = channels;
        } catch (NullPointerException e) {
            // ignored
        } catch (Exception e) {
            // A NullPointerException is dropped silently. Any other exception is sent as an
            // important report, and syncing goes on to the create loop.
            ErrorReport report = Reporter.newReport();
            report.markImportant();
            report.title("Delete Channel Error");
            report.exception(e);
            report.send();
        }


        for (ChannelSpec spec: registeredChannels) {
            NotificationChannel current = findChannel(currentChannels, spec.id);
            if (current != null) {
                // An existing channel is rewritten only when isChannelChanged finds a difference;
                // unchanged channels are left alone.
                if (isChannelChanged(current, spec)) {
                    createChannel(notificationManager, spec);
                }
            } else {
                createChannel(notificationManager, spec);
            }
        }
    }
}
