/*
 * Wraps one FirebaseAnalytics instance created once by init; setCollectionEnabled and logEvent do
 * nothing until that instance exists. init turns collection on only when UserPrefs reports a first
 * launch and off otherwise, logging INIT_EVENT in the first-launch case.
 */
package com.velvatra.esfile.fileexplorer.analytics;

import android.content.Context;
import android.os.Bundle;

import com.velvatra.esfile.fileexplorer.user.UserPrefs;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    private FirebaseAnalytics analytics;

    public void setCollectionEnabled(boolean enabled) {
        if (analytics != null) {
            analytics.setAnalyticsCollectionEnabled(enabled);
        }
    }

    public void init(Context context) {
        if (analytics == null) {
            // Failures below are swallowed. If one occurs after getInstance returned, analytics
            // stays set and later init calls will not retry the setup.
            try {
                boolean firstLaunch = UserPrefs.isFirstLaunch(context);
                analytics = FirebaseAnalytics.getInstance(context);
                analytics.setUserProperty("navigation_type", UserPrefs.getNavigationType());
                setCollectionEnabled(firstLaunch);
                if (firstLaunch) {
                    analytics.logEvent("INIT_EVENT", new Bundle());
                }
            } catch (IllegalStateException ignored) {
            } catch (IllegalArgumentException ignored) {
            } catch (NullPointerException ignored) {
            } catch (SecurityException ignored) {
            }
        }
    }

    public void logEvent(String name, Bundle params) {
        if (analytics != null) {
            analytics.logEvent(name, params);
        }
    }
}
