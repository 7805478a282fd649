/*
 * Describes how to launch a file: a launch type, scheme, MIME type, extension, target component
 * and a boolean flag. It round-trips through a six-field colon-separated string, written by
 * serialize and read back by parse.
 */
package com.velvatra.esfile.fileexplorer.local;

import android.content.ComponentName;

public class LaunchTarget {

    public LaunchType launchType;
    public String scheme;
    public String mimeType;
    public String extension;
    public ComponentName componentName;
    public boolean useFileUriPlugin;

    /**
     * Argument names differ from field names: defaultPreferenceKey goes to scheme,
     * preferenceKey to mimeType, apkPackageName to extension, and fromOwnApp to useFileUriPlugin.
     */
    public static LaunchTarget create(LaunchType type,
                                      String defaultPreferenceKey,
                                      String preferenceKey,
                                      String apkPackageName,
                                      ComponentName component,
                                      boolean fromOwnApp) {
        LaunchTarget target = new LaunchTarget();

        target.launchType = type;
        target.scheme = defaultPreferenceKey;
        target.mimeType = preferenceKey;
        target.extension = apkPackageName;
        target.componentName = component;
        target.useFileUriPlugin = fromOwnApp;

        return target;
    }

    /**
     * Expects exactly six ":"-separated fields, in serialize's order, for example
     * "general:content:image/png:png:com.a/.B:false". A colon inside any field changes the count
     * and throws IllegalArgumentException. The last field becomes true only for "true"
     * (case-insensitive) and false for anything else.
     */
    public static LaunchTarget parse(String str) {
        String[] segments = str.split(":");
        if (segments.length != 6) {
            throw new IllegalArgumentException();
        }

        LaunchTarget query = new LaunchTarget();

        // An unknown type token also throws, so only the enum's value strings are accepted.
        query.launchType = LaunchType.fromValue(segments[0]);
        if (query.launchType == null) {
            throw new IllegalArgumentException();
        }

        query.scheme = segments[1];
        query.mimeType = segments[2];
        query.extension = segments[3];
        // ComponentName.unflattenFromString returns null when the text has no "/", so
        // componentName can be null after parsing.
        query.componentName = ComponentName.unflattenFromString(segments[4]);
        query.useFileUriPlugin = Boolean.valueOf(segments[5]);

        return query;
    }

    /**
     * launchType and componentName must be non-null. Null strings are written as "null" and come back as the
     * text "null".
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.launchType.getValue());
        sb.append(":");
        sb.append(this.scheme);
        sb.append(":");
        sb.append(this.mimeType);
        sb.append(":");
        sb.append(this.extension);
        sb.append(":");
        sb.append(this.componentName.flattenToString());
        sb.append(":");
        sb.append(this.useFileUriPlugin);
        return sb.toString();
    }

    /**
     * Each constant's value string is the token that serialize writes and parse reads. Changing a
     * value breaks strings already saved.
     */
    public enum LaunchType {
        GENERAL("general"),
        PLAY_VIDEO_IN_IMAGE_VIEWER("playvideo");

        private String value;

        private LaunchType(String value) {
            this.value = value;
        }

        /**
         * Linear, case-sensitive match on the value strings. Returns null instead of throwing when
         * nothing matches.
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
