// Stand-in of the outside library Firebase Remote Config (com.google.firebase.remoteconfig),
// written from the callers.
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {

    long asLong() throws IllegalArgumentException;

    boolean asBoolean() throws IllegalArgumentException;

    String asString();

    /** FirebaseRemoteConfig.VALUE_SOURCE_STATIC, VALUE_SOURCE_DEFAULT or VALUE_SOURCE_REMOTE. */
    int getSource();
}
