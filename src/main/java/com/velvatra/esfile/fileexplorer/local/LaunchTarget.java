package com.velvatra.esfile.fileexplorer.local;

import android.content.ComponentName;

public class LaunchTarget {

    public LaunchType type;
    public String primaryKey;
    public String secondaryKey;
    public String extra;
    public ComponentName component;
    public boolean enabled;

    /**
     * Argument names differ from field names: defaultPreferenceKey goes to primaryKey,
     * preferenceKey to secondaryKey, apkPackageName to extra, and fromOwnApp to enabled.
     */
    public static LaunchTarget create(LaunchType type,
                                      String defaultPreferenceKey,
                                      String preferenceKey,
                                      String apkPackageName,
                                      ComponentName component,
                                      boolean fromOwnApp) {
        LaunchTarget target = new LaunchTarget();

        target.type = type;
        target.primaryKey = defaultPreferenceKey;
        target.secondaryKey = preferenceKey;
        target.extra = apkPackageName;
        target.component = component;
        target.enabled = fromOwnApp;

        return target;
    }

    /**
     * Inverse of serialize. Input needs exactly six ':'-separated fields in the same order,
     * otherwise IllegalArgumentException, as for an unknown type. A field containing ':' changes
     * the count, and split drops trailing empty fields, so such values do not round-trip.
     */
    public static LaunchTarget parse(String str) {
        String[] segments = str.split(":");
        if (segments.length != 6) {
            throw new IllegalArgumentException();
        }

        LaunchTarget query = new LaunchTarget();

        query.type = LaunchType.fromValue(segments[0]);
        if (query.type == null) {
            throw new IllegalArgumentException();
        }

        query.primaryKey = segments[1];
        query.secondaryKey = segments[2];
        query.extra = segments[3];
        // Null when the text has no '/' separator.
        query.component = ComponentName.unflattenFromString(segments[4]);
        // Only "true", in any case, gives true.
        query.enabled = Boolean.valueOf(segments[5]);

        return query;
    }

    /**
     * type and component must be non-null. Null strings are written as "null" and come back as the
     * text "null".
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.type.getValue());
        sb.append(":");
        sb.append(this.primaryKey);
        sb.append(":");
        sb.append(this.secondaryKey);
        sb.append(":");
        sb.append(this.extra);
        sb.append(":");
        sb.append(this.component.flattenToString());
        sb.append(":");
        sb.append(this.enabled);
        return sb.toString();
    }

    public enum LaunchType {
        GENERAL("general"),
        PLAY_VIDEO_IN_IMAGE_VIEWER("playvideo");

        private String value;

        private LaunchType(String value) {
            this.value = value;
        }

        /**
         * Case-sensitive; unknown text gives null.
         */
        public static LaunchType fromValue(String value) {
            for (LaunchType t : values()) {
                if (t.value.equals(value)) {
                    return t;
                }
            }

            return null;
        }

        public String getValue() {
            return this.value;
        }
    }
}
