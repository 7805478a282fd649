package com.velvatra.esfile.fileexplorer;

import android.content.Context;
import android.os.Bundle;

import com.velvatra.esfile.fileexplorer.analytics.AnalyticsTracker;
import com.velvatra.esfile.fileexplorer.remote.FileItem;
import com.velvatra.esfile.fileexplorer.task.Command;

import java.util.List;

/**
 * App-wide analytics entry. Events are built with newEvent and handed to the AnalyticsTracker on
 * send. Nothing is sent while usage diagnostics are off.
 */
public class Analytics {
    private static final Analytics instance = new Analytics();

    private final AnalyticsTracker tracker = new AnalyticsTracker();
    private volatile boolean enabled = true;

    public static Analytics getInstance() {
        return instance;
    }

    public void init(Context context, boolean usageDiagnostics) {
        tracker.init(context);
        setUsageDiagnosticsEnabled(usageDiagnostics);
    }

    public void setUsageDiagnosticsEnabled(boolean enabled) {
        this.enabled = enabled;
        tracker.setCollectionEnabled(enabled);
    }

    public EventBuilder newEvent(String category, String action) {
        return new EventBuilder(this, category, action);
    }

    public void logScreen(String screenName) {
        newEvent("screen", screenName).send();
    }

    void log(String name, Bundle params) {
        if (enabled) {
            tracker.logEvent(name, params);
        }
    }

    /**
     * One event: its name is category_action; params travel as a Bundle.
     */
    public static class EventBuilder {
        private final Analytics analytics;
        private final String name;
        private final Bundle params = new Bundle();

        EventBuilder(Analytics analytics, String category, String action) {
            this.analytics = analytics;
            this.name = category + "_" + action;
        }

        public EventBuilder addParam(String key, String value) {
            params.putString(key, value);
            return this;
        }

        public EventBuilder addParam(String key, long value) {
            params.putLong(key, value);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.putLong("value", value);
            return this;
        }

        public void send() {
            analytics.log(name, params);
        }
    }

    public static class AnalyticsUtil {
        public static String getResultName(Command.Outcome outcome) {
            return outcome == null ? "unknown" : outcome.name().toLowerCase();
        }
    }

    public static class EventTypeHelper {
        /**
         * "folder" when every item is a folder, "file" when none is, "mixed" otherwise.
         */
        public static String getType(List<? extends FileItem> items) {
            int folders = 0;
            for (FileItem item : items) {
                if (item.isDirectory()) {
                    folders++;
                }
            }
            return folders == 0 ? "file" : folders == items.size() ? "folder" : "mixed";
        }
    }
}
