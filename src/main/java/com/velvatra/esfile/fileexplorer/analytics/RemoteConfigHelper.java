/*
 * Reads boolean, int and long settings from Firebase Remote Config, falling back to the local
 * defaults map. init stores the defaults. When Play services are available and the device model is
 * supported, it then creates the config, starts an asynchronous fetchAndActivate and marks the
 * helper initialized. Each getter uses the remote value only when the helper is initialized,
 * config exists, and the value came from the remote source and parses; otherwise it reads
 * defaults. A failure during setup is sent as an error report with strings built from the package
 * signatures attached.
 */
package com.velvatra.esfile.fileexplorer.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.velvatra.esfile.fileexplorer.async.DisplayUtils;
import com.velvatra.esfile.fileexplorer.FileLog;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;

import java.util.HashMap;
import java.util.Set;
import java.util.logging.Logger;

public class RemoteConfigHelper {
    private static final Logger logger = FileLog.logFor(RemoteConfigHelper.class);

    /**
     * Must hold a Boolean for each key read with getBoolean and a Long for each key read with
     * getInt or getLong; a missing key or another type fails on the cast or unboxing.
     */
    HashMap<String, Object> defaults;
    private FirebaseRemoteConfig config;
    private boolean initialized;
    private boolean playServicesAvailable;

    public boolean getBoolean(String key) {
        if (initialized) {
            if (config != null) {
                FirebaseRemoteConfigValue value = config.getValue(key);
                // Static or default source: use the local default instead
                if (value.getSource() == 0 || value.getSource() == 1) {
                    return (Boolean) defaults.get(key);
                }
                try {
                    // asBoolean throws IllegalArgumentException for text it cannot read as a
                    // boolean, which falls back to the default.
                    return value.asBoolean();
                } catch (IllegalArgumentException ignored) {
                    return (Boolean) defaults.get(key);
                }
            }
        }
        return (Boolean) defaults.get(key);
    }

    public int getInt(String key) {
        if (initialized) {
            if (config != null) {
                FirebaseRemoteConfigValue value = config.getValue(key);
                if (value.getSource() == 0 || value.getSource() == 1) {
                    return ((Long) defaults.get(key)).intValue();
                }
                try {
                    // The long is narrowed to int, keeping its low 32 bits: a remote 4294967297
                    // returns 1.
                    return (int) value.asLong();
                } catch (IllegalArgumentException ignored) {
                    return ((Long) defaults.get(key)).intValue();
                }
            }
        }
        return ((Long) defaults.get(key)).intValue();
    }

    public long getLong(String key) {
        if (initialized) {
            if (config != null) {
                FirebaseRemoteConfigValue value = config.getValue(key);
                if (value.getSource() == 0 || value.getSource() == 1) {
                    return (Long) defaults.get(key);
                }
                try {
                    return value.asLong();
                } catch (IllegalArgumentException ignored) {
                    return (Long) defaults.get(key);
                }
            }
        }
        return (Long) defaults.get(key);
    }

    public void init(Context context, HashMap<String, Object> defaults) {
        // Defaults are replaced on every call, but setup runs only while config is still null, so
        // a call after a successful setup changes only the defaults.
        this.defaults = defaults;

        try {
            if (config == null) {
                int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                // 0 means Google Play services are available
                if (available != 0) {
                    playServicesAvailable = false;
                } else {
                    playServicesAvailable = true;
                }

                // When setup is skipped, config stays null and initialized stays false, so a later
                // init tries again and the getters keep using defaults.
                if (playServicesAvailable && isSupportedDevice()) {
                    FirebaseApp.initializeApp(context);
                    config = FirebaseRemoteConfig.getInstance();
                    // The fetch completes asynchronously; until it activates new values, getValue
                    // reports the earlier source, so the getters may keep returning defaults.
                    config.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                logger.fine("Dynamic config fetch succeeded");
                            } else {
                                logger.fine("Dynamic config fetch failed");
                            }

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (DisplayUtils.isThreadGuardEnabled("GoogleApiHandler")) {
                                        logger.fine("ThreadGuard : GoogleApiHandler Delay");
                                    }
                                }
                            }, 2000);
                        }
                    });

                    if (DisplayUtils.isThreadGuardEnabled("GoogleApiHandler")) {
                        logger.fine("ThreadGuard : GoogleApiHandler");
                    }

                    // initialized is set before the fetch finishes, so the getters consult config
                    // right away.
                    initialized = true;
                    return;
                } else {
                    initialized = false;
                    return;
                }
            }
        } catch (RuntimeException | VerifyError e) {
            // If the exception comes after config was assigned, initialized stays false, so the
            // getters ignore config, and a later init skips setup because config is no longer
            // null.
            e.printStackTrace();
            String sign = null;
            try {
                Set<String> signs = DisplayUtils.toSignatureSet(
                        context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
                // Signature strings are joined with a trailing separator, e.g. entries a and b
                // give "sign:a:::b:::"; if reading the signatures fails, the details stay null.
                sign = "sign:";
                for (String s : signs) {
                    sign += s + ":::";
                }
            } catch (Exception ignored2) {
            }
            ErrorReport report = Reporter.newReport();
            report.begin();
            report.setMessage("FIREBASE INIT ERROR");
            report.setThrowable(e);
            report.setDetails(sign);
            report.send();
        }
    }

    /**
     * Returns false for exactly one model string and true for every other device.
     */
    public boolean isSupportedDevice() {
        return !"LG-E615f".equals(Build.MODEL);
    }
}
