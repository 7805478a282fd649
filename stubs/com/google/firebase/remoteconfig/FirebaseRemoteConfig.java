// Stand-in of the outside library Firebase Remote Config (com.google.firebase.remoteconfig),
// written from the callers. No value is ever fetched: every key reads as a static value, so the
// callers fall back to their own defaults, and fetchAndActivate fails.
package com.google.firebase.remoteconfig;

import java.io.IOException;

public class FirebaseRemoteConfig {

    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Fails: no remote config server is asked in this build. */
    public com.google.android.gms.tasks.Task<Boolean> fetchAndActivate() {
        return com.google.android.gms.tasks.Task.forException(
                new IOException("Remote config is not available in this build"));
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new StaticValue();
    }

    /** The value of a key that has neither a remote nor a default value: "" / 0 / false. */
    private static final class StaticValue implements FirebaseRemoteConfigValue {
        @Override
        public long asLong() {
            return 0L;
        }

        @Override
        public boolean asBoolean() {
            return false;
        }

        @Override
        public String asString() {
            return "";
        }

        @Override
        public int getSource() {
            return VALUE_SOURCE_STATIC;
        }
    }
}
