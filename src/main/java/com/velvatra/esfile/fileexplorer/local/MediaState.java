/*
 * Names three states a storage device can be in.
 */
package com.velvatra.esfile.fileexplorer.local;

public enum MediaState {
    NO_DEVICE,
    AVAILABLE,
    NOT_AVAILABLE;
}
